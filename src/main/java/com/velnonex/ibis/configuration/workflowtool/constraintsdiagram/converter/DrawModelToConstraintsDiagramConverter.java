/*
 * Writes a draw model back into a workflow, the reverse of the draw-model conversion. The static
 * convert builds a one-use converter, clears the target workflow, creates a module for each draw
 * element of an accepted class, then a transition for each connection line among the leftover
 * elements, and finally groups the elements. Modules must exist before transitions, because
 * transitions find their end modules through the draw-element-to-module cache that addModules
 * fills. Connection lines that end on another line not yet converted are put aside and retried in
 * a further pass.
 */
package com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.converter;

import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.ConstraintsDiagramDrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.shapes.ClassDrawElement;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.shapes.ConstraintsDiagramConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.designer.ConnectableWithOtherConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawModel;
import com.velnonex.ibis.configuration.workflowtool.designer.converter.DrawModelToWorkflowConverter;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.Comments;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLineLabel;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.Frames;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.RepositoryImage;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.TextDrawElement;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.I_WorkflowDrawObject;
import com.velnonex.ibis.utils.workflow.I_WorkflowModule;
import com.velnonex.ibis.utils.workflow.I_WorkflowObject;
import com.velnonex.ibis.utils.workflow.I_WorkflowTransition;

import java.util.ArrayList;
import java.util.Collection;

public class DrawModelToConstraintsDiagramConverter extends DrawModelToWorkflowConverter {

	private static IBISTracer Tracer = IBISTracer.getTracer(DrawModelToConstraintsDiagramConverter.class);
	
	private DrawModel fromDrawModel;
	private I_Workflow toWorkflow;
	/**
	 * Exact classes a draw element must have to become a module; the check uses contains on
	 * getClass(), so a subclass of one of these classes does not match and is left for
	 * addTransitions.
	 */
	private ArrayList<Class> workflowModuleTypes;
	
	
	/**
	 * Converts the given drawModel into the given Workflow.
	 * @param fromDrawModel
	 * @param toWorkflow
	 * @throws VelnonexException
	 */
	public static void convert(DrawModel fromDrawModel, I_Workflow toWorkflow) throws VelnonexException {
		Tracer.debug("convert(drawModel=..., toWorkflow=...)");
		DrawModelToConstraintsDiagramConverter converter = new DrawModelToConstraintsDiagramConverter(fromDrawModel, toWorkflow);
		converter.convert();
	}
	
	
	
	private DrawModelToConstraintsDiagramConverter(DrawModel fromDrawModel, I_Workflow toWorkflow) {
		this.fromDrawModel = fromDrawModel;
		this.toWorkflow = toWorkflow;
		workflowModuleTypes = new ArrayList<>();
		workflowModuleTypes.add(ClassDrawElement.class);
		workflowModuleTypes.add(Frames.class);
		workflowModuleTypes.add(Comments.class);
		workflowModuleTypes.add(RepositoryImage.class);
		workflowModuleTypes.add(TextDrawElement.class);
	}
	
	
	/**
	 * Converts the drawModel of this object into the workflow of this object.
	 * @throws VelnonexException
	 */
	private void convert() throws VelnonexException {
		Tracer.debug("convert()");
		// The order of the steps below matters: addModules caches every module, so that
		// addTransitions can resolve line ends with getWorkflowModule, and only the elements
		// addModules did not take are passed on.
		this.toWorkflow.clean();
		//add Modules
		ArrayList<DrawElement> unprocessedAfterModules = this.addModules();
		
		//add Transitions
		this.addTransitions(unprocessedAfterModules);

		// Grouping runs last, once every module and transition exists in the workflow.
		this.groupDrawElements(this.fromDrawModel);
	}
	
	/**
	 * Adds all module drawElements of the {@link DrawModel} to the {@link I_Workflow}.
	 * @return a list with all drawElements that have not been proceeded
	 */
	private ArrayList<DrawElement> addModules() {
		Tracer.debug("addModules()");
		ArrayList<DrawElement> unprocessed = new ArrayList<DrawElement>();
		for (DrawElement drawElement : fromDrawModel.getDrawElements()) {
			String workflowModuleType = drawElement.getWorkflowModuleIdentifier();
			// Both tests must pass: a connection line, for example, fails the class test and goes
			// to the unprocessed list for addTransitions.
			if (StringUtil.isSet(workflowModuleType) && workflowModuleTypes.contains(drawElement.getClass())) {
				ConstraintsDiagramDrawElementValue drawElementValue = (ConstraintsDiagramDrawElementValue)drawElement.getDrawElementValue();
				// A missing draw element value gives createModule a null id, and
				// setDrawElementValues then copies nothing.
				String moduleId = drawElementValue == null ? null : drawElementValue.getId();
				I_WorkflowModule module = this.toWorkflow.createModule(moduleId, workflowModuleType);
				this.setDrawElementValues(drawElementValue, module);
				this.setWorkflowModuleData(drawElement, module);
				// Links the draw element to its new module so that connection lines can find it as
				// a source or target.
				cacheModules(drawElement, module);
			} else {
				unprocessed.add(drawElement);
			}
		}
		return unprocessed;
	}

	
	/**
	 * Adds all transitions of the {@link DrawModel} to the {@link I_Workflow}.
	 * @param availableDrawElements
	 * @return an ArrayList with all drawElements that have not been proceeded.
	 * @throws VelnonexException 
	 */
	private ArrayList<DrawElement> addTransitions(Collection<DrawElement> availableDrawElements) throws VelnonexException {
		Tracer.debug("addTransitions(...)");
		ArrayList<DrawElement> unprocessed = new ArrayList<DrawElement>();
		
		//Some connections have lines as source/target. These connection lines need to be processed on the end
		ArrayList<DrawElement> unprocessedConnectionsLines = new ArrayList<DrawElement>();
		
		for (DrawElement drawElement : availableDrawElements) {
			if (drawElement instanceof ConstraintsDiagramConnectionLine) {
				ConstraintsDiagramDrawElementValue connectionLineValue = (ConstraintsDiagramDrawElementValue)drawElement.getDrawElementValue();
				ConstraintsDiagramConnectionLine connectionLine = (ConstraintsDiagramConnectionLine) drawElement;
				I_WorkflowDrawObject source = null;
				I_WorkflowDrawObject target = null;
				// If the source is a line whose transition has not been created yet, the whole
				// line is deferred, and continue skips the target handling for this pass.
				if(connectionLine.getSource() instanceof ConnectionLine) {
					if(getWorkflowTransition(connectionLine.getSource()) == null) {
						unprocessedConnectionsLines.add(connectionLine);
						continue;
					}
					source = getWorkflowTransition(connectionLine.getSource());
				} else {
					source = getWorkflowModule(connectionLine.getSource());
				}
				// Same deferral as for the source; a line with a line at both ends is deferred
				// until both transitions are cached.
				if(connectionLine.getTarget() instanceof ConnectionLine) {
					if(getWorkflowTransition(connectionLine.getTarget()) == null) {
						unprocessedConnectionsLines.add(connectionLine);
						continue;
					}
					target = getWorkflowTransition(connectionLine.getTarget());					
				} else {
					target = getWorkflowModule(connectionLine.getTarget());
				}
				
				String connectionLineType = connectionLine.getWorkflowModuleIdentifier();
				ConnectionLineLabel connectionLineLabel = connectionLine.getConnectionLineLabel();
				// -1 is stored as the label position when the line has no label.
				double  transitionLabelPos = connectionLineLabel == null ? -1 : connectionLineLabel.getPercentFromSource();
				String connectionId = connectionLineValue == null ? null : connectionLineValue.getId();
				I_WorkflowTransition transition = this.toWorkflow.addTransition(connectionId, source, target);
				transition.setType(connectionLineType);
				// Junctures are appended to the new transition's style sheet, which starts out
				// empty because the workflow was cleaned.
				transition.getStyleSheet().getJunctures().addAll(connectionLine.getJunctures());
				transition.getStyleSheet().setTransitionLabelPos(transitionLabelPos);
				// Only lines that can attach to other lines carry the percent positions along
				// their source and target lines.
				if(connectionLine instanceof ConnectableWithOtherConnectionLine) {
					transition.getStyleSheet().setPercentOnSourceConnectionLine(((ConnectableWithOtherConnectionLine) connectionLine).getPercentOnSourceConnectionLine());
					transition.getStyleSheet().setPercentOnTargetConnectionLine(((ConnectableWithOtherConnectionLine) connectionLine).getPercentOnTargetConnectionLine());
				}
				
				this.setDrawElementValues(connectionLineValue, transition);
				// Caching right away lets a later line in this same loop that ends on this line
				// resolve it without waiting for the retry.
				cacheTransitions(connectionLine, transition);
				
			} else {
				unprocessed.add(drawElement);
			}
		}
		
		//Proceed the connections lines, who are failing
		if (!unprocessedConnectionsLines.isEmpty() && unprocessedConnectionsLines.size() < availableDrawElements.size()) {
			Tracer.debug("Proceeding the unprocessed connection lines ...");
			addTransitions(unprocessedConnectionsLines);
		}

		// Holds the non-line elements only; lines that are still deferred after the last retry are
		// in neither list and are dropped.
		return unprocessed;
	}

	
	
	/**
	 * Set the drawElementValues (name, comment, metadata, properties) to the given I_WorkflowObject (workflowModule or workflowTransition) 
	 * @param drawElementValue
	 * @param workflowObject
	 */
	private static void setDrawElementValues(ConstraintsDiagramDrawElementValue drawElementValue, I_WorkflowObject workflowObject) {
		// With a null value the workflow object keeps whatever defaults it was created with.
		if (drawElementValue != null) {
			(workflowObject.getTranslatableName()).setValues(drawElementValue.getName());
			workflowObject.getTranslatableComment().setValues(drawElementValue.getComment(), true);
			(workflowObject.getMetadata()).setProperties(drawElementValue.getMetadata());
			workflowObject.getProperties().setProperties(drawElementValue.getProperties());

			// Workflow links are copied only to modules, never to transitions.
			if (workflowObject instanceof I_WorkflowModule) {
				setDrawElementValueWorkflowLinks(drawElementValue, (I_WorkflowModule)workflowObject);
			}
		}
	}
	
}
