/*
 * Turns a system-diagram DrawModel into an I_Workflow, the reverse of
 * SystemDiagramToDrawModelConverter. The static convert wraps both objects in a single-use
 * converter and runs the instance convert. That method first empties the target workflow, then
 * fills it in a fixed order: modules from shape elements, transitions from connection lines among
 * the remaining elements, resource-link data onto the modules, and finally grouping. The
 * transition and resource steps find modules by draw element through getWorkflowModule, which
 * follows the cacheModules calls made while modules are added.
 */
package com.velnonex.ibis.configuration.workflowtool.systemdiagram.converter;

import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawModel;
import com.velnonex.ibis.configuration.workflowtool.designer.converter.DrawModelToWorkflowConverter;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.Comments;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLineLabel;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.Frames;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.RepositoryImage;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.TextDrawElement;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.SystemDiagramDrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.shapes.CommunicationCloud;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.shapes.ExtSystem;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.shapes.Firewall;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.shapes.VelnonexIS;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.shapes.VelnonexRC;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.shapes.Partner;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.shapes.ResourceLink;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.shapes.ResourceLinkParentDrawElement;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.shapes.ResourceLinkValue;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.shapes.SDConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.shapes.UserTask;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.ListProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.property.type.StringProperty;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.I_WorkflowModule;
import com.velnonex.ibis.utils.workflow.I_WorkflowObject;
import com.velnonex.ibis.utils.workflow.I_WorkflowTransition;

import java.util.ArrayList;
import java.util.Collection;

public class DrawModelToSystemDiagramConverter extends DrawModelToWorkflowConverter {
	
	private static final IBISTracer Tracer = IBISTracer.
		getTracer( DrawModelToSystemDiagramConverter.class );

	
	private final DrawModel fromDrawModel;
	
	private final I_Workflow toWorkflow;
	
	/**
	 * Holds the exact classes whose elements become modules. addModules compares against
	 * drawElement.getClass(), so a subclass of a listed shape does not match and is passed on to
	 * the transition step.
	 */
	private final ArrayList<Class> workflowModuleTypes;

	
	private DrawModelToSystemDiagramConverter(
			DrawModel fromDrawModel, 
			I_Workflow toWorkflow ) {
		this.fromDrawModel = fromDrawModel;
		this.toWorkflow = toWorkflow;
		
		// Lists the system-diagram shapes plus the shared image, frame, comment and text shapes;
		// an element of any other class is never turned into a module.
		this.workflowModuleTypes = new ArrayList();
		this.workflowModuleTypes.add( Partner.class );
		this.workflowModuleTypes.add( VelnonexIS.class );
		this.workflowModuleTypes.add( VelnonexRC.class );
		this.workflowModuleTypes.add( ExtSystem.class );
		this.workflowModuleTypes.add( CommunicationCloud.class );
		this.workflowModuleTypes.add( Firewall.class );
		this.workflowModuleTypes.add( UserTask.class );
		this.workflowModuleTypes.add( RepositoryImage.class );
		this.workflowModuleTypes.add( Frames.class );
		this.workflowModuleTypes.add( Comments.class );
		this.workflowModuleTypes.add( TextDrawElement.class );
	}
	
	public static void convert(
			DrawModel fromDrawModel, 
			I_Workflow toWorkflow ) throws VelnonexException {
		Tracer.debug( 
				"convert(fromDrawModel=..., toWorkflow=...)" );
		DrawModelToSystemDiagramConverter converter = new DrawModelToSystemDiagramConverter(fromDrawModel, toWorkflow);
		converter.convert();
	}
	
	public void convert() throws VelnonexException {
		Tracer.debug( 
				"convert()" );
		// The target is cleared before filling, so its content comes from this draw model instead
		// of piling onto what it held.
		this.toWorkflow.clean();
		
		Collection<DrawElement> unprocessedAfterModules = this.addModules();
		this.addTransitions( unprocessedAfterModules );
		
		// Reads every ResourceLinkParentDrawElement in the whole model, not just the leftovers,
		// and writes into the modules created above.
		this.addResourceData( this.fromDrawModel );
		
		groupDrawElements( this.fromDrawModel );
	}
	
	/**
	 * Creates one module for each element that has a workflow module identifier and a whitelisted
	 * exact class, using the identifier as module type and the value's id as module id. Every
	 * other element is returned in its original order; for example, a Firewall with an empty
	 * identifier or an SDConnectionLine is passed on.
	 */
	private ArrayList<DrawElement> addModules() {
		Tracer.debug( 
				"addModules()" );
		ArrayList<DrawElement> unprocessed = new ArrayList();
		for( DrawElement drawElement : this.fromDrawModel.getDrawElements() ) {
			String workflowModuleType = 
				drawElement.getWorkflowModuleIdentifier();
			if( StringUtil.isSet( workflowModuleType )
					&& this.workflowModuleTypes.contains(
							drawElement.getClass() ) ) {
				// The cast expects a SystemDiagramDrawElementValue or null; any other value type
				// throws ClassCastException. A null value gives a null module id, and
				// setDrawElementValues then copies nothing.
				SystemDiagramDrawElementValue drawElementValue =
					(SystemDiagramDrawElementValue) drawElement.getDrawElementValue();
				String moduleId = 
					drawElementValue == null ? null :
						drawElementValue.getId();
				I_WorkflowModule module = 
					this.toWorkflow.createModule(
							moduleId, workflowModuleType );
				setDrawElementValues(
						drawElementValue,
						module );
				setWorkflowModuleData(drawElement, module );
				
				cacheModules( drawElement, module );
			}
			else {
				unprocessed.add( drawElement );
			}
		}
		return unprocessed;
	}
	
	/**
	 * For each SDConnectionLine, adds a transition between the modules of its source and target
	 * elements and copies junctures, line style, arrow types and label position into the
	 * transition's style sheet; all other elements are returned.
	 */
	private ArrayList<DrawElement> addTransitions(
			Collection<DrawElement> availableDrawElements ) 
				throws VelnonexException {
		Tracer.debug( 
				"addTransitions(...)" );
		ArrayList<DrawElement> unprocessed = new ArrayList();
		for( DrawElement drawElement : availableDrawElements ) {
			if( drawElement instanceof SDConnectionLine ) {
				SDConnectionLine connectionLine = 
					(SDConnectionLine) drawElement;
				
				SystemDiagramDrawElementValue connectionLineValue =
					(SystemDiagramDrawElementValue) connectionLine.
						getDrawElementValue();
				ConnectionLineLabel connectionLineLabel =
					connectionLine.getConnectionLineLabel();
				// -1.0 marks a line without a label; otherwise the label's share of the path from
				// the source is stored, which the reverse converter hands back to
				// ConnectionLineLabel.
				double transitionLabelPos = connectionLineLabel == null ? -1.0 :
					connectionLineLabel.getPercentFromSource();
						
				I_WorkflowModule source = 
					getWorkflowModule( 
							connectionLine.getSource() );
				I_WorkflowModule target = 
					getWorkflowModule( 
							connectionLine.getTarget() );
				String connectionId = 
					connectionLineValue == null ? null :
						connectionLineValue.getId();
				I_WorkflowTransition transition = 
					toWorkflow.addTransition(
							connectionId,
							source, 
							target );
				// Junctures are appended to the style sheet's existing list instead of replacing
				// it.
				transition.getStyleSheet().getJunctures().addAll(
						connectionLine.getJunctures() );
				transition.getStyleSheet().setLineType(connectionLine.getLineType());
				transition.getStyleSheet().setLineThickness(connectionLine.getLineThickness());
				transition.getStyleSheet().setSourceArrowType(connectionLine.getSourceArrowType());
				transition.getStyleSheet().setTargetArrowType(connectionLine.getTargetArrowType());
				transition.getStyleSheet().setTransitionLabelPos( transitionLabelPos );
				setDrawElementValues(connectionLineValue, transition);
			}
			else {
				unprocessed.add( drawElement );
			}
		}
		return unprocessed;
	}
	
	/**
	 * For each resource-link parent whose anchored ResourceLink carries a value, rebuilds the
	 * module's ResourceType, ResourceSettings, ResourcesLinked and Rules entries; parents without
	 * a link or value keep their properties unchanged.
	 * SystemDiagramToDrawModelConverter.createResourceLinkValue reads these keys back.
	 */
	private void addResourceData(
			DrawModel drawModel ) {
		Tracer.debug( 
				"addResourceData(...)" );
		Collection<ResourceLinkParentDrawElement> resourceLinkParentDrawElements =
			drawModel.getDrawElementsByClass( ResourceLinkParentDrawElement.class );
		for( ResourceLinkParentDrawElement resourceLinkParent : resourceLinkParentDrawElements ) {
			ResourceLink resourceLink =
				resourceLinkParent.getAnchoredChildren().getResourceLink();
			ResourceLinkValue resourceLinkValue = 
				resourceLink == null ? null : 
					(ResourceLinkValue) resourceLink.getDrawElementValue();
			if( resourceLinkValue != null ) {
				I_WorkflowModule parentWorkflowModule =
					getWorkflowModule( resourceLinkParent );
				
				// Removing the four keys first drops stale data: for example, an old Rules entry
				// vanishes when the rule list is now empty, because Rules is only added back when
				// non-empty.
				parentWorkflowModule.getProperties().removeProperty("ResourceType");
				parentWorkflowModule.getProperties().removeProperty("ResourceSettings");
				parentWorkflowModule.getProperties().removeProperty("ResourcesLinked");
				parentWorkflowModule.getProperties().removeProperty("Rules");
				
				MapProperty resourceData = new MapProperty();
				
				resourceData.setProperty( new StringProperty("ResourceType", resourceLinkValue.getResourceType()) );
				
				MapProperty resourceSettings =
					resourceLinkValue.getProperties();
				// The settings map goes in under its own name, so an unnamed map is named
				// ResourceSettings to land under the key the reverse conversion reads.
				if( StringUtil.isNotSet(resourceSettings.getName()) ) {
					resourceSettings.setName( "ResourceSettings" );
				}
				resourceData.setProperty( resourceSettings );
				
				ListProperty linkedResources = new ListProperty("ResourcesLinked");
				ArrayList<String> resourcesLinked = resourceLinkValue.getResourcesLinked();
				// Each linked module name becomes a StringProperty named Module in list order; for
				// example, [a, b] yields a Module entry a, then b.
				for( String technicalModuleName : resourcesLinked ) {
					linkedResources.addProperty( new StringProperty("Module", technicalModuleName) );
				}
				resourceData.setProperty( linkedResources );
				
				if( (resourceLinkValue.getProcessingRuleList() != null)
						&& (resourceLinkValue.getProcessingRuleList().size() > 0) ) {
					MapProperty rules =
						MapProperty.valueOf(
								"Rules",
								resourceLinkValue.
									getProcessingRuleList() );
					resourceData.setProperty( rules );
				}
				
				parentWorkflowModule.getProperties().setProperties( resourceData );
			}
		}
	}

	/**
	 * Copies name, comment, metadata and properties from the draw value onto a module or
	 * transition, plus workflow links for modules only; a null value leaves the object unchanged.
	 */
	private static void setDrawElementValues(
			SystemDiagramDrawElementValue drawElementValue, I_WorkflowObject workflowObject ) {
		
		if( drawElementValue != null ) {
			workflowObject.getTranslatableName().setValues(
							drawElementValue.getName() );
			workflowObject.getTranslatableComment().setValues(
							drawElementValue.getComment(), true );
			workflowObject.getMetadata().setProperties(
					drawElementValue.getMetadata() );
			workflowObject.getProperties().setProperties(
					drawElementValue.getProperties() );
			if( workflowObject instanceof I_WorkflowModule ) {
				setDrawElementValueWorkflowLinks(
						drawElementValue, (I_WorkflowModule) workflowObject );
			}
		}
	}
	
}
