package com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.converter;

import com.velnonex.ibis.configuration.IBISConfigurationSuite;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.workflowtool.bpd.BPDUtil;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.ConstraintsDiagramDrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.ConstraintsDiagramElementFactory;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.shapes.AssociationConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.shapes.GeneralizationConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.uml.UMLAssociation;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.uml.UMLClass;
import com.velnonex.ibis.configuration.workflowtool.designer.ConnectableWithOtherConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.designer.DefaultDrawModel;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawModel;
import com.velnonex.ibis.configuration.workflowtool.designer.LabeledConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.designer.converter.WorkflowToDrawModelConverter;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLineLabel;
import com.velnonex.ibis.configuration.workflowtool.links.LinkData;
import com.velnonex.ibis.configuration.workflowtool.links.WorkflowLinkParentDrawElement;
import com.velnonex.ibis.configuration.workflowtool.links.shapes.WorkflowLink;
import com.velnonex.ibis.configuration.workflowtool.processmap.ProcessMapUtil;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.I_WorkflowDrawObject;
import com.velnonex.ibis.utils.workflow.I_WorkflowModule;
import com.velnonex.ibis.utils.workflow.I_WorkflowTransition;
import com.velnonex.ibis.utils.workflow.ModuleSelectorFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;

public class ConstraintsDiagramToDrawModelConverter extends WorkflowToDrawModelConverter {

	/** 
	 * Logger on this class. 
	 */
	private static final IBISTracer Tracer = IBISTracer.getTracer(ConstraintsDiagramToDrawModelConverter.class);
	
	/**
	 * Diagram types searched for links pointing at this diagram, matched against this workflow's
	 * tag. Only BPDs are searched.
	 */
	public static final String[] ALL_DIAGRAMTYPES_WITH_POSSIBLE_WORKFLOW_LINKS = new String[] {"bpd"};


	private ConstraintsDiagramToDrawModelConverter (I_Workflow workflow, boolean processLinksFromOtherDiagrams, 
			Collection<I_Workflow> allOtherDiagramsWithLinksToThisDiagram) {
		super(workflow, processLinksFromOtherDiagrams, allOtherDiagramsWithLinksToThisDiagram);
	}
	

	
	
	
	/**
	 * Converts the given workflow into a drawModel and returns it. 
	 * @param workflow
	 * @param processLinksFromOtherDiagrams If set to true all WorkflowLinks from other diagrams pointing towards this diagram will be 
	 * 								processed and associated with the according diagram elements of this diagram
	 * @return the drawModel
	 */
	public static DrawModel convert(I_Workflow workflow, boolean processLinksFromOtherDiagrams) {
		Tracer.debug("convert(workflow=..., processLinksFromOtherDiagrams=" + processLinksFromOtherDiagrams + ")");
		// In server mode this stays null and is passed on as is, so no other diagrams are
		// collected here.
		Collection<I_Workflow> allOtherDiagramsWithLinksToThisDiagram = null;
		if (!IBISConfigurationSuite.ToolsetInServerMode) {
			allOtherDiagramsWithLinksToThisDiagram = 
				BasePanel.getWorkflowPanel().getServerWorkflowTree().getAllWorkflows(
						ALL_DIAGRAMTYPES_WITH_POSSIBLE_WORKFLOW_LINKS, workflow.getTag()
				);
		}
		return convert(workflow, processLinksFromOtherDiagrams, allOtherDiagramsWithLinksToThisDiagram);
	}
	
	/**
	 * Converts the given workflow into a drawModel and returns it. 
	 * @param workflow
	 * @param processLinksFromOtherDiagrams If set to true all WorkflowLinks from other diagrams pointing towards this diagram will be 
	 * 								processed and associated with the according diagram elements of this diagram
	 * @param allOtherDiagramsWithLinksToThisDiagram usually all diagrams that have a WorkflowLink associated with drawElements of this workflow.
	 * 								For faster access.
	 * @return the drawModel
	 */
	public static DrawModel convert(
			I_Workflow workflow, boolean processLinksFromOtherDiagrams, 
			Collection<I_Workflow> allOtherDiagramsWithLinksToThisDiagram
	) {
		Tracer.debug("convert(workflow=..., processLinksFromOtherDiagrams=" + processLinksFromOtherDiagrams + 
				", allOtherDiagramsWithLinksToThisDiagram=...)");
		ConstraintsDiagramToDrawModelConverter processMapToDrawModelConverter = 
			new ConstraintsDiagramToDrawModelConverter(workflow, processLinksFromOtherDiagrams, allOtherDiagramsWithLinksToThisDiagram);
		return processMapToDrawModelConverter.convert();
	}
	
	
	/**
	 * inits a drawModel and fills it with all drawElements and connectionLines of the current workflow. 
	 * @return the filled drawModel
	 */
	public DrawModel convert() {
		DrawModel drawModel = new DefaultDrawModel();
		
		// A null workflow yields an empty model, not an error.
		if (this.workflowToConvert != null) {
			// Modules must be added first: connection lines find their ends through the
			// module-to-element cache filled here, and links from other diagrams are matched
			// through modulesById. Grouping runs last, once every element is in the model.
			this.addDrawElements(this.workflowToConvert.getModules(), drawModel);
			this.addConnectionLines(this.workflowToConvert.getTransitions(), drawModel);
			if (this.processLinksFromOtherDiagrams) {
				this.addLinkInformationsFromOtherDiagrams(drawModel);
			}
			this.groupDrawElements(this.workflowToConvert.getModules(), drawModel);
		}
		
		return drawModel;
	}
	
	/**
	 * Adds all modules of the given {@link I_Workflow} to the given {@link DrawModel}. Before they are added they are converted to drawElements. 
	 * @param modules
	 * @param drawModel
	 */
	private void addDrawElements (Collection<I_WorkflowModule> modules, DrawModel drawModel) {
		if (modules != null && !modules.isEmpty()) {
			for (I_WorkflowModule module : modules) {
				DrawElement drawElement;
				// Existing "Image" modules are never converted. At most one Image element is
				// rebuilt below, from the BPD data links.
				if("Image".equals(module.getType())) {
					continue;
				}
				drawElement = ConstraintsDiagramElementFactory.createDrawElement(module);

				if (drawElement != null) {					
					//cache the module to id - drawElement relation for later connection line generation
					cacheModules(module, drawElement);
					
					setDrawElementData(module, drawElement);
					
					ConstraintsDiagramDrawElementValue drawElementValue = ConstraintsDiagramElementFactory.getFilledDrawElementValue(module);
					
					if (module.isType("cdClass")) {
						UMLClass umlClass = new UMLClass(drawElementValue);
						
						if (umlClass.containsAttributes()) {
							// Values are written back only when the ID service handed out at least
							// one new attribute ID. Writing to both the value and the module keeps
							// the element and the workflow on the same IDs.
							if (umlClass.getAttributesIDService().isAtLeastOneNewIdGiven()) {
								umlClass.setValuesTo(drawElementValue);
								umlClass.setValuesTo(module);
							}
						}
						drawElementValue.setUMLElement(umlClass);
					}
					
					drawElement.setDrawElementValue(drawElementValue);
					drawModel.add(drawElement);
					
					//cache the created draw element with its id. For faster lookup of links from other diagrams
					this.modulesById.put(drawElementValue.getId(), drawElement);
					
					// The link shape is only added when links from other diagrams are processed
					// and this element actually carries workflow links.
					if (this.processLinksFromOtherDiagrams && drawElement instanceof WorkflowLinkParentDrawElement) {
						if (drawElementValue.getWorkflowLinkDataContainer().hasWorkflowLinks()) {
							WorkflowLink workflowLink = new WorkflowLink(drawElement);							
							drawModel.add(workflowLink);
						}
					}
				}
			}
			// Collects data links from BPDs that target this workflow's name, limited to
			// DataObject modules. If none are found, no Image element is created. This step only
			// runs when the module collection is non-empty.
			Hashtable<String, ArrayList<LinkData>> bpdLinks = BPDUtil.getDataLinks(workflowToConvert.getName(), ModuleSelectorFactory.onlyOfType("DataObject"));
			if(bpdLinks.size() > 0) {
				DrawElement drawElements = ConstraintsDiagramElementFactory.createDrawElement(this.workflowToConvert.createModule("", "Image"));
				DrawElementValue drawElementValue = new ConstraintsDiagramDrawElementValue();
				ProcessMapUtil.addLinkedElements(drawElements, drawModel, drawElementValue);
				ProcessMapUtil.addElements(drawElements, bpdLinks, "bpd");
			}
			
		}
	}

	
	/**
	 * Adds all connection lines of the given {@link I_WorkflowTransition} to the given {@link DrawModel}. 
	 * @param transitions
	 * @param drawModel
	 */
	private void addConnectionLines(Collection<I_WorkflowTransition> transitions, DrawModel drawModel) {
		if (transitions != null && !transitions.isEmpty()) {
			//Sometimes a connection has a line as source or target. So handle not processed connections, after the normal connections are handled.
			ArrayList<I_WorkflowTransition> unprocessedConnectionsLines = new ArrayList<I_WorkflowTransition>();
			
			for (I_WorkflowTransition transition : transitions) {
				I_WorkflowDrawObject sourceWorkflowDrawObject = transition.getSource();
				I_WorkflowDrawObject targetWorkflowDrawObject = transition.getTarget();
				// A transition missing its source or target object is logged and dropped, never
				// retried.
				if (sourceWorkflowDrawObject != null && targetWorkflowDrawObject != null) {
					DrawElement sourceDrawElement = getDrawElement(sourceWorkflowDrawObject);
					DrawElement targetDrawElement = getDrawElement(targetWorkflowDrawObject);
					if (sourceDrawElement != null && targetDrawElement != null) {
						ConstraintsDiagramDrawElementValue drawElementValue = ConstraintsDiagramElementFactory.getFilledDrawElementValue(transition);
						LabeledConnectionLine connectionLine = null;
						
						// Only generalization and aggregation are drawn. Aggregation becomes an
						// association line carrying a UMLAssociation. Any other type reaches the
						// error branch below.
						if (transition.isType("generalization")) {
							connectionLine = new GeneralizationConnectionLine(sourceDrawElement, targetDrawElement);
						} else if (transition.isType("aggregation")) {
							connectionLine = new AssociationConnectionLine(sourceDrawElement, targetDrawElement);
							
							drawElementValue.setUMLElement(new UMLAssociation(drawElementValue));
						}
						
						if (connectionLine != null) {
							connectionLine.setDrawElementValue(drawElementValue);
							connectionLine.setJunctures(transition.getStyleSheet().getJunctures());

							// Only lines that can attach to another line take the percent
							// positions along their source and target lines.
							if(connectionLine instanceof ConnectableWithOtherConnectionLine) {
								((ConnectableWithOtherConnectionLine) connectionLine).setPercentOnSourceConnectionLine(transition.getStyleSheet().getPercentOnSourceConnectionLine());
								((ConnectableWithOtherConnectionLine) connectionLine).setPercentOnTargetConnectionLine(transition.getStyleSheet().getPercentOnTargetConnectionLine());
							}
							
							drawModel.add(connectionLine);
							
							//create connectionLineLabel if needed
							if (drawElementValue.hasName()) {
								ConnectionLineLabel connectionLineLabel = new ConnectionLineLabel(connectionLine, transition.getStyleSheet().getTransitionLabelPos());
								drawModel.add(connectionLineLabel);
							}
							
							//cache the module to id - drawElement relation for later connection line handling
							cacheModules(transition, connectionLine);
						} else {
							Tracer.error("addConnectionLines(...) Could not add a connection line, unknown connection line type:" + transition.getType());
						}
					} else {
						Tracer.error("addConnectionLines(...) Could not add a connection line, source or target is null! source:" + sourceDrawElement + ", target:" + targetDrawElement);
						//a connection line as source or target may not be processed yet, so such connections are added to the unprocessed list.
						//It is processed on the end of this method
						if (sourceWorkflowDrawObject instanceof I_WorkflowTransition || targetWorkflowDrawObject instanceof I_WorkflowTransition) {
							unprocessedConnectionsLines.add(transition);
						}
					}
				} else {
					Tracer.error("addConnectionLines(...) Could not add a connection line, source or target is null! sourceModule:" + sourceWorkflowDrawObject + ", targetModule:" + targetWorkflowDrawObject);
				}
			}
			
			//Proceed the connections lines, who are failing
			if (!unprocessedConnectionsLines.isEmpty() && unprocessedConnectionsLines.size() < transitions.size()) {
				Tracer.debug("Proceeding the unprocessed connection lines ...");
				// This second pass runs after every first-pass line has been cached. A transition
				// that still fails with a line end is queued and retried while a pass adds lines.
				this.addConnectionLines(unprocessedConnectionsLines, drawModel);
			}
		}
	}
}
