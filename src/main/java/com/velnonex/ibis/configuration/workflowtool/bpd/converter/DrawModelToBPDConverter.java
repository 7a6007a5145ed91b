/*
 * Turns a BPD drawing model into the workflow it describes, filling the given I_Workflow with one
 * module per shape and one transition per connection line. The static entry point builds a
 * one-shot converter; the instance method clears the target, creates modules, then transitions,
 * then groups elements, then links pool lanes to their pools. Every step after module creation
 * looks up earlier results through the inherited cacheModules/getWorkflowModule and
 * cacheTransitions/getWorkflowTransition lookups, so the order of these calls must be kept. Lines
 * attached to other lines are added in retry rounds once the line they attach to has a transition.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.converter;

import com.velnonex.ibis.configuration.workflowtool.bpd.BPDDrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.BaseBPDConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.CallActivity;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.CallChoreographyActivity;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.CallConversation;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.ChoreographySubProcess;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.ChoreographyTask;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.Communication;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.DataInput;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.DataObject;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.DataOutput;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.DataStore;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.EndEvent;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.Gateway;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.Group;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.IntermediateEvent;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.Message;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.Pool;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.PoolLane;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.StartEvent;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.SubConversation;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.SubProcess;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.Task;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.TextAnnotation;
import com.velnonex.ibis.configuration.workflowtool.designer.CollapsibleDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.ConnectableWithOtherConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawModel;
import com.velnonex.ibis.configuration.workflowtool.designer.GroupedDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.converter.DrawModelToWorkflowConverter;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLineLabel;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.RepositoryImage;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.I_WorkflowDrawObject;
import com.velnonex.ibis.utils.workflow.I_WorkflowModule;
import com.velnonex.ibis.utils.workflow.I_WorkflowObject;
import com.velnonex.ibis.utils.workflow.I_WorkflowTransition;
import com.velnonex.ibis.utils.workflow.PoolOrLaneWorkflowModule;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

/**
 * Converter for BPD diagrams that relies on the inherited lookups to map draw elements to the
 * workflow objects created for them.
 */
public class DrawModelToBPDConverter extends DrawModelToWorkflowConverter {

    private static IBISTracer Tracer = IBISTracer.getTracer(DrawModelToBPDConverter.class);

    /**
     * Only public way in; the constructor is private, so each conversion uses a fresh converter
     * with its own state.
     */
    public static void convert(DrawModel fromDrawModel, I_Workflow toWorkflow) throws VelnonexException {
        Tracer.debug("convert(fromDrawModel=..., toWorkflow=...)");
        DrawModelToBPDConverter converter = new DrawModelToBPDConverter(fromDrawModel, toWorkflow);
        converter.convert();
    }

    /**
     * Read-only source of draw elements, and the workflow that every created module and transition
     * is added to.
     */
    private DrawModel fromDrawModel;
    private I_Workflow toWorkflow;

    /**
     * Classes whose elements become modules. The match is on the exact runtime class via
     * getClass(), so a subclass of a listed class does not qualify unless it is listed itself.
     */
    private ArrayList<Class> workflowModuleTypes;

    
    private DrawModelToBPDConverter(DrawModel fromDrawModel, I_Workflow toWorkflow) {
        this.fromDrawModel = fromDrawModel;
        this.toWorkflow = toWorkflow;
        this.workflowModuleTypes = new ArrayList<Class>();
        workflowModuleTypes.add(CallActivity.class);
        workflowModuleTypes.add(Task.class);
        workflowModuleTypes.add(SubProcess.class);
        workflowModuleTypes.add(StartEvent.class);
        workflowModuleTypes.add(IntermediateEvent.class);
        workflowModuleTypes.add(EndEvent.class);
        workflowModuleTypes.add(Gateway.class);
        workflowModuleTypes.add(RepositoryImage.class);
        workflowModuleTypes.add(DataObject.class);
        workflowModuleTypes.add(DataStore.class);
        workflowModuleTypes.add(DataInput.class);
        workflowModuleTypes.add(DataOutput.class);
        workflowModuleTypes.add(Message.class);
        workflowModuleTypes.add(Group.class);
        workflowModuleTypes.add(TextAnnotation.class);
        workflowModuleTypes.add(Pool.class);
        workflowModuleTypes.add(PoolLane.class);
        workflowModuleTypes.add(Communication.class);
        workflowModuleTypes.add(SubConversation.class);
        workflowModuleTypes.add(CallConversation.class);
        workflowModuleTypes.add(ChoreographyTask.class);
        workflowModuleTypes.add(ChoreographySubProcess.class);
        workflowModuleTypes.add(CallChoreographyActivity.class);
    }


    /**
     * Modules must exist before transitions, because a transition's endpoints are resolved through
     * getWorkflowModule, and both must exist before grouping and pool lane linking.
     */
    private void convert() throws VelnonexException {
        Tracer.debug("convert()");
        toWorkflow.clean();
        // Elements that did not become modules, which includes every connection line, are the only
        // ones searched for transitions.
        Collection<DrawElement>  unprocessedAfterModules = addModules();
        setTransitions(unprocessedAfterModules);
        // Runs after modules and transitions are cached, so grouping can reach the workflow
        // objects of the grouped elements.
        groupDrawElements(fromDrawModel);

	    // if any, set the parent of all existing pool lanes
        handlePoolLanes();

    }


    /**
     * Both the lane and its parent pool are listed module types, so their modules were created and
     * cached by addModules before this runs.
     */
    private void handlePoolLanes() {
        Tracer.debug("handlePoolLanes()");
        for (PoolLane poolLane : fromDrawModel.getDrawElementsByClass(PoolLane.class)) {

	        GroupedDrawElement poolLaneParent = poolLane.getParent();
            I_WorkflowModule poolLaneWFM = getWorkflowModule(poolLane);
            I_WorkflowModule poolWFM = getWorkflowModule(poolLaneParent);
            poolLaneWFM.setParent(poolWFM);

        }
    }

	/**
	 * Executed in two steps
	 * <ul>
	 * <li>1st, a workflow module is created for every draw element of a module type
	 * <li>2nd, the values and data of the created modules are set and the modules are cached
	 * </ul>
	 *
	 * @return all draw elements for which no module was created
	 */
    private ArrayList<DrawElement> addModules() {
        // An element becomes a module only if it has a set module identifier and its class is
        // listed; everything else goes to the unprocessed list returned to convert.
        Tracer.debug("addModules()");

        ArrayList<DrawElement> unprocessed = new ArrayList<DrawElement>();

        // Keyed by draw element; HashMap iteration order is unspecified, so the second loop does
        // not visit modules in model order.
        HashMap<DrawElement, I_WorkflowModule> addedModules = new HashMap<DrawElement, I_WorkflowModule>();
        for (DrawElement drawElement : fromDrawModel.getDrawElements()) {

            String workflowModuleType = drawElement.getWorkflowModuleIdentifier();
            if (StringUtil.isSet(workflowModuleType) && workflowModuleTypes.contains(drawElement.getClass())) {

                BPDDrawElementValue drawElementValue = (BPDDrawElementValue)drawElement.getDrawElementValue();
                // An element without a value gets a null id, which is passed to createModule as it
                // is.
                String moduleId = drawElementValue == null ? null : drawElementValue.getId();

                I_WorkflowModule module = toWorkflow.createModule(moduleId, workflowModuleType);
                addedModules.put(drawElement, module);
            } else {
                unprocessed.add(drawElement);
            }
        }
        // configure the modules after all of them have been created
        for (DrawElement drawElement : addedModules.keySet()) {
            I_WorkflowModule module = addedModules.get(drawElement);
            BPDDrawElementValue drawElementValue = (BPDDrawElementValue)drawElement.getDrawElementValue();
            // A null value is allowed here; setDrawElementValues then sets nothing.
            setDrawElementValues(drawElementValue, module);
            setWorkflowModuleData(drawElement, module);

            if (drawElement instanceof CollapsibleDrawElement) {
                CollapsibleDrawElement collapsibleDrawElement = (CollapsibleDrawElement)drawElement;
                // Stores the element's expanded state on the module under the key
                // CollapsibleIsExpanded.
                module.getProperties().setProperty("CollapsibleIsExpanded", collapsibleDrawElement.isExpanded());
            }

            // Caching makes the module findable by getWorkflowModule for the transition and pool
            // lane steps.
            cacheModules(drawElement, module);
        }
        return unprocessed;
    }


    /**
     * Returns the elements that are not connection lines; convert does not use this result.
     */
    private ArrayList<DrawElement> setTransitions(Collection<DrawElement> availableDrawElements) throws VelnonexException {
        Tracer.debug("addTransitions(...)");

        //
        // Connection lines whose source or target is another connection line can only be added
        // once the transition of that connection line exists; they are collected in the 1st round
        // and added in later rounds
        //
        ArrayList<DrawElement> unprocessedConnectionsLines = new ArrayList<DrawElement>();
        // First round over all remaining elements; lines whose endpoint line has no transition yet
        // are collected into the deferred list instead of being added.
        ArrayList<DrawElement> unprocessed = addTransitions(availableDrawElements, unprocessedConnectionsLines);

        while (!unprocessedConnectionsLines.isEmpty()) {
            Tracer.debug("Proceeding the unprocessed connection lines ...");
            // Retry rounds are repeated as long as each round adds at least one transition. Lines
            // whose endpoint lines never get a transition (for example a cycle) stay unprocessed.
            ArrayList<DrawElement> stillUnprocessed = new ArrayList<DrawElement>();
            // A new list is passed in as the deferred list so the list being iterated is never
            // modified during the loop. Example: line A ends on line B, and A is visited before B
            // in round one; A is deferred, B gets its transition, round two adds A and the list
            // becomes empty.
            addTransitions(unprocessedConnectionsLines, stillUnprocessed);
            // Every line in a round is either added or deferred again, so equal sizes mean no line
            // was added and further rounds cannot change anything.
            if (stillUnprocessed.size() == unprocessedConnectionsLines.size()) {
                break;
            }
            unprocessedConnectionsLines = stillUnprocessed;
        }

	    return unprocessed;
    }


    /**
     * Connection lines are either turned into transitions or appended to the caller's deferred
     * list; all other elements are returned.
     */
    private ArrayList<DrawElement> addTransitions(
            Collection<DrawElement> availableDrawElements,
            ArrayList<DrawElement> unprocessedConnectionsLines) throws VelnonexException {

        ArrayList<DrawElement> unprocessed = new ArrayList<DrawElement>();
        for (DrawElement drawElement : availableDrawElements) {
            if (drawElement instanceof BaseBPDConnectionLine) {
                addBPDConnectionLine((BaseBPDConnectionLine)drawElement, unprocessedConnectionsLines);
            } else {
                unprocessed.add(drawElement);
            }
        }
        return unprocessed;
    }


    /**
     * An endpoint that is itself a connection line must already have a cached transition;
     * otherwise the line is deferred and nothing is created for it in this round. Any other
     * endpoint is resolved as a module.
     */
    private void addBPDConnectionLine(BaseBPDConnectionLine connectionLine, ArrayList<DrawElement> unprocessedConnectionsLines) throws VelnonexException {
        BPDDrawElementValue connectionLineValue = (BPDDrawElementValue)connectionLine.getDrawElementValue();

        I_WorkflowDrawObject source = null;
        I_WorkflowDrawObject target = null;

        if (connectionLine.getSource() instanceof ConnectionLine) {
            if (getWorkflowTransition(connectionLine.getSource()) == null) {
                // The source is checked first, so a line whose source is still missing is deferred
                // without its target being examined.
                unprocessedConnectionsLines.add(connectionLine);
                return;
            } else {
                source = getWorkflowTransition(connectionLine.getSource());
            }
        } else {
            source = getWorkflowModule(connectionLine.getSource());
        }

        if (connectionLine.getTarget() instanceof ConnectionLine) {
            if (getWorkflowTransition(connectionLine.getTarget()) == null) {
                unprocessedConnectionsLines.add(connectionLine);
                return;
            } else {
                target = getWorkflowTransition(connectionLine.getTarget());
            }
        } else {
            target = getWorkflowModule(connectionLine.getTarget());
        }

        String connectionLineType = connectionLine.getWorkflowModuleIdentifier();
        ConnectionLineLabel connectionLineLabel = connectionLine.getConnectionLineLabel();
        // -1 marks a line without a label; otherwise the label position is the label's percent
        // from the source.
        double transitionLabelPos = connectionLineLabel == null ? -1 : connectionLineLabel.getPercentFromSource();
        
        String connectionLineId = connectionLineValue == null ? null : connectionLineValue.getId();

        I_WorkflowTransition transition = toWorkflow.addTransition(connectionLineId, source, target);
        transition.setType(connectionLineType);
        // The line's bend points are appended to the transition's juncture list.
        transition.getStyleSheet().getJunctures().addAll(connectionLine.getJunctures());
        transition.getStyleSheet().setTransitionLabelPos(transitionLabelPos);
        // Only transitions of type Association take the arrow types of the line.
        if (connectionLineType.equals("Association")) {
            transition.getStyleSheet().setSourceArrowType(connectionLine.getSourceArrowType());
            transition.getStyleSheet().setTargetArrowType(connectionLine.getTargetArrowType());
        }
        
        //ConnectableWithOtherConnectionLine
        if (connectionLine instanceof ConnectableWithOtherConnectionLine) {
            ConnectableWithOtherConnectionLine connectableWithOtherConnectionLine = (ConnectableWithOtherConnectionLine) connectionLine;
            transition.getStyleSheet().setPercentOnSourceConnectionLine(connectableWithOtherConnectionLine.getPercentOnSourceConnectionLine());
            transition.getStyleSheet().setPercentOnTargetConnectionLine(connectableWithOtherConnectionLine.getPercentOnTargetConnectionLine());
        }
        setDrawElementValues(connectionLineValue, transition);

        // Caching the transition lets deferred lines that end on this line resolve it in a later
        // round.
        cacheTransitions(connectionLine, transition);
    }


   

    /**
     * @param drawElementValue - the DrawElementValue to read from
     * @param workflowObject - the I_WorkflowObject to set
     */
    private static void setDrawElementValues(BPDDrawElementValue drawElementValue, I_WorkflowObject workflowObject) {
        // A null workflow object makes this a no-op, and a null value leaves the object unchanged.
        if (workflowObject == null) {
            return;
        }
        if (drawElementValue != null) {
            workflowObject.getTranslatableName().setValues(drawElementValue.getName());
            // Name, comment, metadata and properties are copied from the value onto the object.
            workflowObject.getTranslatableComment().setValues(drawElementValue.getComment(), true);
            workflowObject.getMetadata().setProperties(drawElementValue.getMetadata());
            workflowObject.getProperties().setProperties(drawElementValue.getProperties());

            // Pool and lane modules either take the value's pool link data or have it removed when
            // the value has none.
            if(workflowObject instanceof PoolOrLaneWorkflowModule) {
                PoolOrLaneWorkflowModule poolOrLaneWorkflowModule = (PoolOrLaneWorkflowModule) workflowObject;
                if (drawElementValue.existsPoolLinkData()) {
                    poolOrLaneWorkflowModule.setPoolLinkData(drawElementValue.getPoolLinkData());
                } else {
                    poolOrLaneWorkflowModule.removePoolLinkData();
                }
            }

            // Workflow links are set only on modules, not on transitions.
            if (workflowObject instanceof I_WorkflowModule) {
                setDrawElementValueWorkflowLinks(drawElementValue, (I_WorkflowModule)workflowObject);
            }
            // Linked reports are applied to modules and transitions alike.
            drawElementValue.getLinkedReportsContainer().setTo(workflowObject);
        }
    }
}
