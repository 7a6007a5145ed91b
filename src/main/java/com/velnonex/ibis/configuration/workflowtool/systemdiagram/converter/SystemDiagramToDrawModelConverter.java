/*
 * Builds an editor DrawModel from a system-diagram workflow, the reverse of
 * DrawModelToSystemDiagramConverter. Each static convert creates a converter for one call; the
 * two-argument one also fetches bpd workflows sharing the workflow's tag from the workflow panel,
 * except in server mode, where it passes null. The instance convert adds a draw element per
 * module, then connection lines between those elements, optionally link markers from other
 * diagrams, then grouping. The static createResourceLinkValue helpers turn the module property
 * keys written by the reverse converter back into a ResourceLinkValue.
 */
package com.velnonex.ibis.configuration.workflowtool.systemdiagram.converter;

import com.velnonex.ibis.configuration.IBISConfigurationSuite;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.workflowtool.bpd.BPDUtil;
import com.velnonex.ibis.configuration.workflowtool.designer.DefaultDrawModel;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawModel;
import com.velnonex.ibis.configuration.workflowtool.designer.converter.WorkflowToDrawModelConverter;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLineLabel;
import com.velnonex.ibis.configuration.workflowtool.links.LinkData;
import com.velnonex.ibis.configuration.workflowtool.links.WorkflowLinkParentDrawElement;
import com.velnonex.ibis.configuration.workflowtool.links.shapes.WorkflowLink;
import com.velnonex.ibis.configuration.workflowtool.processmap.ProcessMapUtil;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.SystemDiagramDrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.SystemDiagramElementFactory;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.partnermanagement.model.PartnerManagementSettings;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.shapes.ResourceLink;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.shapes.ResourceLinkParentDrawElement;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.shapes.ResourceLinkValue;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.shapes.SDConnectionLine;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.ListProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.property.type.StringProperty;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.I_WorkflowDrawObject;
import com.velnonex.ibis.utils.workflow.I_WorkflowModule;
import com.velnonex.ibis.utils.workflow.I_WorkflowTransition;
import com.velnonex.ibis.utils.workflow.ModuleSelectorFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;

public class SystemDiagramToDrawModelConverter extends WorkflowToDrawModelConverter {

	private static final IBISTracer Tracer = IBISTracer.
	getTracer( SystemDiagramToDrawModelConverter.class );
	
	/**
	 * Lists the diagram types searched for workflows that may link to this one; only bpd is
	 * listed.
	 */
	public static final String[] ALL_DIAGRAMTYPES_WITH_POSSIBLE_WORKFLOW_LINKS =
		new String[] {"bpd"};

	
	private SystemDiagramToDrawModelConverter(
			I_Workflow workflow, 
			boolean processLinksFromOtherDiagrams,
			Collection<I_Workflow> allOtherDiagramsWithLinksToThisDiagram ) {
		super(
				workflow, 
				processLinksFromOtherDiagrams,
				allOtherDiagramsWithLinksToThisDiagram );
	}
	
	public static DrawModel convert(
			I_Workflow workflow,
			boolean processLinksFromOtherDiagrams ) {
		Tracer.debug( 
				"convert(workflow=..., processLinksFromOtherDiagrams=" + processLinksFromOtherDiagrams + ")" );
		Collection<I_Workflow> allOtherDiagramsWithLinksToThisDiagram = null;
		if( !IBISConfigurationSuite.ToolsetInServerMode ) {
			allOtherDiagramsWithLinksToThisDiagram =
				BasePanel.getWorkflowPanel().getServerWorkflowTree().getAllWorkflows(
						ALL_DIAGRAMTYPES_WITH_POSSIBLE_WORKFLOW_LINKS, workflow.getTag() );
		}
		return convert(workflow, processLinksFromOtherDiagrams, allOtherDiagramsWithLinksToThisDiagram);
	}
	
	public static DrawModel convert(
			I_Workflow workflow,
			boolean processLinksFromOtherDiagrams,
			Collection<I_Workflow> allOtherDiagramsWithLinksToThisDiagram ) {
		Tracer.debug( 
				"convert(workflow=..., processLinksFromOtherDiagrams=" + processLinksFromOtherDiagrams + ", allOtherDiagramsWithLinksToThisDiagram=...)" );
		SystemDiagramToDrawModelConverter converter = new SystemDiagramToDrawModelConverter(
				workflow, 
				processLinksFromOtherDiagrams,
				allOtherDiagramsWithLinksToThisDiagram );
		return converter.convert();
	}
	
	/**
	 * A null workflow yields an empty DefaultDrawModel instead of an error.
	 */
	public DrawModel convert() {
		DrawModel drawModel = new DefaultDrawModel();
		
		if( this.workflowToConvert != null ) {
			// Pool links are fetched by name and tag before any element exists, because each
			// element is checked against them as it is added; they are only used when
			// processLinksFromOtherDiagrams is true.
			Hashtable<String, ArrayList<LinkData>> poolLinks =
				BPDUtil.getPoolLinks(this.workflowToConvert.getName() , this.workflowToConvert.getTag());
			
			this.addDrawElements( 
					this.workflowToConvert.getModules(), 
					drawModel, poolLinks);
			this.addConnectionLines( 
					this.workflowToConvert.getTransitions(), 
					drawModel );
			if( this.processLinksFromOtherDiagrams ) {
				this.addLinkInformationsFromOtherDiagrams(
						drawModel );
			}
			groupDrawElements( 
					this.workflowToConvert.getModules(), 
					drawModel );
		}
		return drawModel;
	}
	
	/**
	 * Creates elements in module order, skipping Image modules and modules for which the factory
	 * returns no element. Each created element gets its data and value and is registered under the
	 * value id in modulesById. It then receives its label, its resource link and any
	 * partner-management workflow link. When links from other diagrams are processed, it also gets
	 * its pool link and a WorkflowLink marker if its value holds workflow links. Afterwards one
	 * image element carrying process-map links may be added.
	 */
	private void addDrawElements(
			Collection<I_WorkflowModule> modules, 
			DrawModel drawModel, Hashtable<String, 
			ArrayList<LinkData>> poolLinks) {
		if( (modules != null) && !modules.isEmpty() ) {
			for( I_WorkflowModule module : modules ) {
				if ("Image".equals(module.getType())) {
					continue;
				}
				
				//create the right DrawElement for the type of module
				DrawElement drawElement = 
					SystemDiagramElementFactory.createDrawElementForWorkflowModule( module );
				
				if( drawElement != null ) {
					//if there are element that should be grouped, we must remember them
					this.cacheModules(module, drawElement);
					this.setDrawElementData(
							module, drawElement );
					
					SystemDiagramDrawElementValue drawElementValue = 
						SystemDiagramElementFactory.getFilledDrawElementValue( module );
					
					drawElement.setDrawElementValue( drawElementValue );
					
					drawModel.add( drawElement );
					// modulesById is keyed by the filled value's id; if two modules share an id,
					// only the later element stays under that key.
					modulesById.put(drawElementValue.getId(), drawElement);
					this.addElementLabel(
							drawModel,
							drawElement, 
							drawElementValue,
							module );
					
					//ResourceLink
					this.processResourceLink(
							module, drawElement, drawModel);
					addTWFWorkflowLink(drawModel, drawElement, drawElementValue);
					if( this.processLinksFromOtherDiagrams ) {
						BPDUtil.processPoolLink(poolLinks, drawElement, drawModel);
						if( (drawElement instanceof WorkflowLinkParentDrawElement)
								&& (drawElementValue.getWorkflowLinkDataContainer().hasWorkflowLinks()) ) {
							WorkflowLink workflowLink = new WorkflowLink( drawElement );
							drawModel.add( workflowLink );
						}
					}
				}
			}
			
			// Process-map links are looked up for six module types whatever
			// processLinksFromOtherDiagrams is, and only when the workflow has modules.
			Hashtable<String, ArrayList<LinkData>> sdUserLinks =
				ProcessMapUtil.getProcessMapLinks(this.workflowToConvert.getName(), ModuleSelectorFactory.onlyOfType("sdUserTask"), "systemdiagram");
			Hashtable<String, ArrayList<LinkData>> sdComunicationLinks =
				ProcessMapUtil.getProcessMapLinks(this.workflowToConvert.getName(), ModuleSelectorFactory.onlyOfType("sdCommunicationCloud"), "systemdiagram");
			Hashtable<String, ArrayList<LinkData>> sdRCLinks =
				ProcessMapUtil.getProcessMapLinks(this.workflowToConvert.getName(), ModuleSelectorFactory.onlyOfType("sdVelnonexRC"), "systemdiagram");
			Hashtable<String, ArrayList<LinkData>> sdISLinks =
				ProcessMapUtil.getProcessMapLinks(this.workflowToConvert.getName(), ModuleSelectorFactory.onlyOfType("sdVelnonexIS"), "systemdiagram");
			Hashtable<String, ArrayList<LinkData>> sdExtLinks =
				ProcessMapUtil.getProcessMapLinks(this.workflowToConvert.getName(), ModuleSelectorFactory.onlyOfType("sdExtSystem"), "systemdiagram");
			Hashtable<String, ArrayList<LinkData>> sdPartnerLinks =
				ProcessMapUtil.getProcessMapLinks(this.workflowToConvert.getName(), ModuleSelectorFactory.onlyOfType("sdPartner"), "systemdiagram");
			// Merging into one table lets later putAll calls win on equal keys. Partner links
			// overwrite external-system links, which overwrite IS, then RC, then
			// communication-cloud entries, and all of them overwrite user-task entries with the
			// same key.
			sdComunicationLinks.putAll(sdRCLinks);
			sdComunicationLinks.putAll(sdISLinks);
			sdComunicationLinks.putAll(sdExtLinks);
			sdComunicationLinks.putAll(sdPartnerLinks);
			sdUserLinks.putAll(sdComunicationLinks);
			if(sdUserLinks.size()>0) {
				DrawElement drawElements = null;
				
				// One image element stands for all collected links; it is built from an Image
				// module with an empty id obtained from workflowToConvert.createModule and given a
				// fresh empty value.
				drawElements = SystemDiagramElementFactory.createDrawElementForWorkflowModule( workflowToConvert.createModule("", "Image"));
				DrawElementValue drawElementValue = new SystemDiagramDrawElementValue(); 
				ProcessMapUtil.addLinkedElements(
						drawElements, 
						drawModel,
						drawElementValue);
				ProcessMapUtil.addElements(
						drawElements,sdUserLinks,
						"systemdiagram");
			}
		}
	}
	
	/**
	 * Adds a workflow link to the draw model if the element's partner management
	 * settings reference any workflows.
	 * @param drawModel
	 * @param drawElement
	 * @param drawElementValue
	 * @return the added workflow link, or null if none was added
	 */
	public static WorkflowLink addTWFWorkflowLink(
			DrawModel drawModel, 
			DrawElement drawElement, 
			DrawElementValue drawElementValue) {
		if( PartnerManagementSettings.existSettings(drawElementValue) ) {
			PartnerManagementSettings partnerManagementSettings =
				new PartnerManagementSettings(drawElementValue);
			if( !partnerManagementSettings.getReferencableWorkflows().isEmpty() ){
				WorkflowLink workflowLink = 
					new WorkflowLink(drawElement);
				drawModel.add( workflowLink );
				return workflowLink;
			}
		}
		return null;
	}

	/**
	 * Adds a ResourceLink anchored to the element only when the element can host one and the
	 * module's properties yield a value, meaning they contain a ResourceType entry.
	 */
	private static void processResourceLink(
			I_WorkflowModule module,
			DrawElement resourceLinkPartner,
			DrawModel drawModel ) {
		if( resourceLinkPartner instanceof ResourceLinkParentDrawElement ) {
			ResourceLinkValue resourceLinkValue = 
				createResourceLinkValue(module);
			
			if( resourceLinkValue != null ) {
				ResourceLink resourceLink =
					new ResourceLink(resourceLinkPartner);
				resourceLink.setDrawElementValue(resourceLinkValue);
				
				drawModel.add( resourceLink );
			}
		}
	}
	
	public static ResourceLinkValue createResourceLinkValue(
			I_WorkflowModule module ) {
		if( (module != null) && module.hasProperties() ) {
			return createResourceLinkValue(
					module.getProperties( ).toMapProperty() );
		}
		return null;
	}
	
	/**
	 * Reads the four entries written by DrawModelToSystemDiagramConverter.addResourceData. Each is
	 * cast to its expected type, so an entry of another type throws ClassCastException. Without
	 * ResourceType, null is returned; the other three may be missing.
	 */
	public static ResourceLinkValue createResourceLinkValue(
			MapProperty resourceLinkProperties ) {
		StringProperty resourceTypeProperty = 
			(StringProperty) resourceLinkProperties.get("ResourceType");
		MapProperty resourceSettingsProperty =
			(MapProperty) resourceLinkProperties.get("ResourceSettings");
		ListProperty resourcesLinkedProperty = 
			(ListProperty) resourceLinkProperties.get("ResourcesLinked");
		MapProperty rules =
			(MapProperty) resourceLinkProperties.get("Rules");
		
		if( resourceTypeProperty == null ) { return null; }
		
		return createResourceLinkValue( 
				resourceTypeProperty, 
				resourceSettingsProperty, 
				resourcesLinkedProperty, 
				rules );
	}
	
	/**
	 * Expects a non-null resourceTypeProperty; the settings map is stored as given, even when
	 * null. Linked resources keep list order, and only each entry's string value is used, so the
	 * Module names written by the other converter are dropped. An absent list leaves linked
	 * resources unset.
	 */
	public static ResourceLinkValue createResourceLinkValue(
			StringProperty resourceTypeProperty,
			MapProperty resourceSettingsProperty,
			ListProperty resourcesLinkedProperty,
			MapProperty rules ) {
		ResourceLinkValue resourceLinkValue =
			new ResourceLinkValue();
		resourceLinkValue.setResourceType( resourceTypeProperty.getStringValue( ) );
		resourceLinkValue.setProperties( resourceSettingsProperty );
		if( resourcesLinkedProperty != null ) {
			IBISProperty[] ibisProperties = 
				resourcesLinkedProperty.getPropertyArray( );
			ArrayList<String> linkedResources = new ArrayList();
			for( IBISProperty ibisProperty : ibisProperties ) {
				linkedResources.add( ibisProperty.getStringValue( ) );
			}
			resourceLinkValue.setLinkedResources( linkedResources );
		}
		if( rules != null ) {
			resourceLinkValue.setProcessingRuleList(
					rules.toMap() );
		}
		return resourceLinkValue;
	}
	
	/**
	 * Adds an SDConnectionLine for each transition whose source and target both resolve to draw
	 * elements, copying junctures, line type, thickness and arrow types from the style sheet.
	 * Transitions with a missing module or an unresolved element are logged and skipped, so the
	 * model may hold fewer lines than the workflow has transitions.
	 */
	private void addConnectionLines(
			Collection<I_WorkflowTransition> transitions, 
			DrawModel drawModel ) {
		if( (transitions != null) && !transitions.isEmpty() ) {
			for( I_WorkflowTransition transition : transitions ) {
				
				I_WorkflowDrawObject sourceModule = transition.getSource();
				I_WorkflowDrawObject targetModule = transition.getTarget();
				
				if( (sourceModule != null) && (targetModule != null) ) {
				
					DrawElement source = getDrawElement( sourceModule );
					DrawElement target = getDrawElement( targetModule );
	
					if( (source != null) && (target != null) ) {
						DrawElementValue drawElementValue = 
							SystemDiagramElementFactory.getFilledDrawElementValue( transition );
						
						SDConnectionLine connectionLine = new SDConnectionLine( source, target );
						connectionLine.setJunctures(transition.getStyleSheet().getJunctures() );
						connectionLine.setLineType(transition.getStyleSheet().getLineType());
						connectionLine.setLineThickness(transition.getStyleSheet().getLineThickness());
						connectionLine.setSourceArrowType(transition.getStyleSheet().getSourceArrowType());
						connectionLine.setTargetArrowType(transition.getStyleSheet().getTargetArrowType());
						connectionLine.setDrawElementValue(drawElementValue);
						
						drawModel.add( connectionLine );
						
						// A label is added only for named transitions. Its position is the
						// transitionLabelPos stored by DrawModelToSystemDiagramConverter, which is
						// -1.0 when the original line had no label.
						if( drawElementValue.hasName() ) {
							ConnectionLineLabel connectionLineLabel = 
								new ConnectionLineLabel(
										connectionLine,
										transition.getStyleSheet().getTransitionLabelPos() );
							drawModel.add( connectionLineLabel );
						}
					}
					else {
						Tracer.error(
								"addConnectionLines(...) Could not add a connection line, source or target is null! " +
								"source:" + source + ", " +
								"target:" + target );
					}
				}
				else {
					Tracer.error(
							"addConnectionLines() could not add a connection line, source or target is null! " +
							"sourceModule:" + sourceModule + ", " +
							"targetModule:" + targetModule );
				}
			}
		}
	}

}
