package com.velnonex.ibis.configuration.workflowtool.processmap.converter;

import com.velnonex.ibis.configuration.workflowtool.designer.ConnectableWithOtherConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawModel;
import com.velnonex.ibis.configuration.workflowtool.designer.converter.DrawModelToWorkflowConverter;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLineLabel;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.Frames;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.RepositoryImage;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.TextDrawElement;
import com.velnonex.ibis.configuration.workflowtool.processmap.ProcessMapDrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.processmap.shapes.BaseProcessMapConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.processmap.shapes.ProcessMapArrowDown;
import com.velnonex.ibis.configuration.workflowtool.processmap.shapes.ProcessMapArrowUp;
import com.velnonex.ibis.configuration.workflowtool.processmap.shapes.ProcessMapComments;
import com.velnonex.ibis.configuration.workflowtool.processmap.shapes.ProcessMapProcess;
import com.velnonex.ibis.configuration.workflowtool.processmap.shapes.ProcessMapProcessGroup;
import com.velnonex.ibis.configuration.workflowtool.processmap.shapes.ProcessMapProcessUser;
import com.velnonex.ibis.configuration.workflowtool.processmap.shapes.ProcessMapRoundRectangle;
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

/**
 * Converter from DrawModel to ProcessMap model workflow.<br>
 * @see DrawModelToWorkflowConverter for the converter from DrawModel to regular Workflow.
 * <br>-----<br>
 *
 */
public class DrawModelToProcessMapConverter extends DrawModelToWorkflowConverter {
	
	private static IBISTracer Tracer = IBISTracer.getTracer(DrawModelToProcessMapConverter.class);
	
	private DrawModel fromDrawModel;
	private I_Workflow toWorkflow;
	/**
	 * Exact classes whose instances may become modules; addGeneralModules matches getClass() with
	 * contains, so subclasses of these are not accepted.
	 */
	private ArrayList<Class<? extends DrawElement>> workflowModuleTypes;
	
	// private constructor
	private DrawModelToProcessMapConverter(DrawModel fromDrawModel, I_Workflow toWorkflow) {
		this.fromDrawModel = fromDrawModel;
		this.toWorkflow = toWorkflow;
		
		workflowModuleTypes = new ArrayList<Class<? extends DrawElement>>();
		workflowModuleTypes.add(ProcessMapProcessUser.class);
		workflowModuleTypes.add(ProcessMapProcessGroup.class);
		workflowModuleTypes.add(ProcessMapRoundRectangle.class);	
		workflowModuleTypes.add(ProcessMapArrowDown.class);	
		workflowModuleTypes.add(ProcessMapArrowUp.class);	
		workflowModuleTypes.add(ProcessMapProcess.class);	
		workflowModuleTypes.add(RepositoryImage.class);	
		workflowModuleTypes.add(ProcessMapComments.class);
		workflowModuleTypes.add(TextDrawElement.class);
		workflowModuleTypes.add(Frames.class);
	}
		
	
	/**
	 * Converts the DrawModel to the Workflow.
	 * 
	 * @param fromDrawModel - the source drawmodel for the conversion
	 * @param toWorkflow - the target workflow
	 * @throws VelnonexException
	 */
	public static void convert(DrawModel fromDrawModel, I_Workflow toWorkflow) throws VelnonexException {
		Tracer.debug("convert(fromDrawModel=..., toWorkflow=...)");
		// A fresh instance per call keeps the fields of one conversion apart from the next.
		new DrawModelToProcessMapConverter(fromDrawModel, toWorkflow).convert();
	}

	/**
	 * Real conversion.
	 * 
	 * @throws VelnonexException
	 */
	private void convert() throws VelnonexException {
		// Order matters: modules must exist before transitions, since transitions look up their
		// endpoint modules; grouping runs last over the whole draw model, and the rest returned by
		// addTransitions is not used.
		Tracer.debug("convert()");
		
		// first clean the toWorkflow in order to completely fill it out of fromDrawModel
		// the workflow to be modified is already existing with a proper type;
		// remove all modules and transitions
		toWorkflow.clean();
			
		// add all modules and return the rest unprocessed draw elements 
		ArrayList<DrawElement> unprocessedAfterModules = addGeneralModules();
		
		// add all transitions
		addTransitions(unprocessedAfterModules);
		
		// group drawelements and create workflow groups
		groupDrawElements(fromDrawModel);
	}

	
	/**
	 * Adds all modules to the toWorkflow.
	 * 
	 * @return unprocessed rest, all but modules
	 */
	private ArrayList<DrawElement> addGeneralModules() {
		Tracer.debug("addGeneralModules()");
		ArrayList<DrawElement> unprocessed = new ArrayList<DrawElement>();
		
		for (DrawElement drawElement : fromDrawModel.getDrawElements()) {
			String workflowModuleType = drawElement.getWorkflowModuleIdentifier();
			// An element becomes a module only with a non-empty identifier and a listed class;
			// everything else, connection lines included, is passed on.
			if (StringUtil.isSet(workflowModuleType) && workflowModuleTypes.contains(drawElement.getClass())) {
				addModule(drawElement, workflowModuleType);
			} else {
				unprocessed.add(drawElement);
			}
		}
		
		// rest of the draw elements
		return unprocessed; 
	}
	

	/**
	 * Adds the module to the workflow
	 * 
	 * @param drawElement - the drawelement from which to create it ... using id from its value, if available
	 * @param workflowModuleType - the workflow module type.
	 * @return the created module
	 */
	private I_WorkflowModule addModule(DrawElement drawElement, String workflowModuleType) {
		I_WorkflowModule module = null;
		
		if ((drawElement != null) && StringUtil.isSet(workflowModuleType)) {
			// The value must be a ProcessMapDrawElementValue or the cast fails; a null value gives
			// a null module id and leaves name, comment and properties unset.
			ProcessMapDrawElementValue drawElementValue = (ProcessMapDrawElementValue) drawElement.getDrawElementValue();
			String moduleId = drawElementValue == null ? null : drawElementValue.getId();
			// create the module
			module = toWorkflow.createModule(moduleId, workflowModuleType);
			// set the draw element data on the created module, as name, comment etc
			setDrawElementValues(drawElementValue, module);
			// set the shapes data
			setWorkflowModuleData(drawElement, module);
			// cache it
			cacheModules(drawElement, module);
		}
		
		// Null when the element is null or the type is empty; addGeneralModules ignores the
		// result.
		return module;
	}

	/**
	 * Adds the transitions.
	 * 
	 * @param availableDrawElements - all draw elements from which only the transitions should be processed
	 * @return - the unprocessed rest.
	 * @throws VelnonexException 
	 */
	private ArrayList<DrawElement> addTransitions(Collection<DrawElement> availableDrawElements) throws VelnonexException {
		Tracer.debug("addTransitions(...)");
		ArrayList<DrawElement> unprocessed = new ArrayList<DrawElement>();
		
		// the unprocessed connection lines - because they are unprocessed cause their source or target are not there yet 
		ArrayList<DrawElement> unprocessedConnectionsLines = new ArrayList<DrawElement>();
		
		// A line whose source or target is itself a connection line needs that line's transition
		// first, and is deferred until that transition is cached.
		for (DrawElement drawElement : availableDrawElements) {
			if (drawElement instanceof BaseProcessMapConnectionLine) {
				BaseProcessMapConnectionLine connectionLine = (BaseProcessMapConnectionLine) drawElement;
				ProcessMapDrawElementValue connectionLineValue = (ProcessMapDrawElementValue) connectionLine.getDrawElementValue();
				I_WorkflowDrawObject source = null;
				I_WorkflowDrawObject target = null;
				
				if(connectionLine.getSource() instanceof ConnectionLine) {
					if (getWorkflowTransition(connectionLine.getSource()) == null) {
						unprocessedConnectionsLines.add(connectionLine);
						continue;
					}
					source = getWorkflowTransition(connectionLine.getSource());
				} else {
					source = getWorkflowModule(connectionLine.getSource());
				}
				if(connectionLine.getTarget() instanceof ConnectionLine) {
					if (getWorkflowTransition(connectionLine.getTarget()) == null) {
						unprocessedConnectionsLines.add(connectionLine);
						continue;
					}
					target = getWorkflowTransition(connectionLine.getTarget());
				} else {
					target = getWorkflowModule(connectionLine.getTarget());
				}

				// transition/connection line label
				ConnectionLineLabel connectionLineLabel = connectionLine.getConnectionLineLabel();
				// -1 marks a line without a label.
				double transitionLabelPos = connectionLineLabel == null ? -1 : connectionLineLabel.getPercentFromSource();
				// create the transition
				String connectionId = connectionLineValue == null ? null : connectionLineValue.getId();
				I_WorkflowTransition transition =  toWorkflow.addTransition(connectionId, source, target);
				// connection line specific data -- junctures
				transition.getStyleSheet().getJunctures().addAll(connectionLine.getJunctures());
				// connection line specific data -- label position
				transition.getStyleSheet().setTransitionLabelPos(transitionLabelPos);
				
				// positions on connection lines this line is connected to
				if (connectionLine instanceof ConnectableWithOtherConnectionLine) {
					ConnectableWithOtherConnectionLine connectableWithOtherConnectionLine = (ConnectableWithOtherConnectionLine) connectionLine;
					transition.getStyleSheet().setPercentOnSourceConnectionLine(connectableWithOtherConnectionLine.getPercentOnSourceConnectionLine());
					transition.getStyleSheet().setPercentOnTargetConnectionLine(connectableWithOtherConnectionLine.getPercentOnTargetConnectionLine());
				}
				
				// set the draw element data, as name, comment etc
				setDrawElementValues(connectionLineValue, transition);
				// cache it
				cacheTransitions(connectionLine, transition);
			} else {
				// rest of the non-connection line draw elements 
				unprocessed.add(drawElement);
			}
		}
		
		// Deferred lines are retried in a recursive pass. Example: line A attached to line B but
		// listed before it is deferred on the first pass and created on the second, once B's
		// transition is cached. The recursive result is dropped, as that input holds only
		// connection lines.
		if (!unprocessedConnectionsLines.isEmpty() && unprocessedConnectionsLines.size() < availableDrawElements.size() - unprocessed.size()) {
			// proceed the unprocessed connection lines... since maybe their source or target are processed in the meantime
			Tracer.debug("Proceeding the unprocessed connection lines ...");
			addTransitions(unprocessedConnectionsLines);
		}
		
		// rest of the non-connection line draw elements
		return unprocessed;
	}
	
	/**
	 * Copies name, comment, metadata and properties onto the workflow object; a null value leaves
	 * the object unchanged.
	 */
	private static void setDrawElementValues(ProcessMapDrawElementValue drawElementValue, I_WorkflowObject workflowObject) {
		if (drawElementValue != null) {
			// name
			workflowObject.getTranslatableName().setValues(drawElementValue.getName());
			
			// comment
			workflowObject.getTranslatableComment().setValues(drawElementValue.getComment(), true);
			
			// metadata
			workflowObject.getMetadata().setProperties(drawElementValue.getMetadata());
			
			// properties
			workflowObject.getProperties().setProperties(drawElementValue.getProperties());
			
			// if workflow module - include the connection with module and workflow
			if (workflowObject instanceof I_WorkflowModule) {
				// Only modules get workflow links; transitions receive the plain values only.
				setDrawElementValueWorkflowLinks(drawElementValue, (I_WorkflowModule) workflowObject);
			}
		}
	}
}
