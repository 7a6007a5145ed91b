/*
 * Imports the pools and lanes of a BPMN model and places each process's flow elements under them.
 * process works in a fixed order. First, each non-choreography participant gets a pool module from
 * its diagram shape, and its referenced process is imported under that pool. Next, each process
 * that no participant claimed is imported with no parent. Then the flow elements still in the
 * session are handed to the inherited processFlowElements, and finally conversations are created.
 * Lanes are built recursively from lane sets; each lane imports its referenced elements and
 * removes them from the session, and lane shapes are widened before their bounds are copied.
 */
package com.velnonex.ibis.server.utils.bpmn.importer;

import com.velnonex.ibis.server.utils.bpmn.BPMNException;
import com.velnonex.ibis.server.utils.bpmn.BPMNUtils;
import com.velnonex.ibis.server.utils.bpmn.ModuleBoundariesUtil;
import com.velnonex.ibis.server.utils.bpmn.model.BPMNShape;
import com.velnonex.ibis.server.utils.bpmn.model.TFlowElement;
import com.velnonex.ibis.server.utils.bpmn.model.TLane;
import com.velnonex.ibis.server.utils.bpmn.model.TLaneSet;
import com.velnonex.ibis.server.utils.bpmn.model.TParticipant;
import com.velnonex.ibis.server.utils.bpmn.model.TProcess;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.I_WorkflowModule;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBElement;

public class BPMNPoolAndLaneProcessor extends BPMNWorkflowProcessor {

    private static final IBISTracer Tracer = IBISTracer.getTracer(BPMNPoolAndLaneProcessor.class);

    /**
     * Expects the session to hold the participants, shapes, processes and flow elements already,
     * and removes processes and flow elements from it as they are imported.
     */
    public void process(I_Workflow workflow, BPMNImportSession bpmnImportSession)
            throws BPMNException {

        // getParticipants returns null when none were added, and it builds a new filtered list on
        // each call.
        if (null != bpmnImportSession.getParticipants()) {
            for (TParticipant participant : bpmnImportSession.getParticipants()) {
                I_WorkflowModule newModule = null;
                // Without a diagram shape the participant gets no pool, but its process is still
                // imported below with a null parent.
                if (bpmnImportSession.containsShape(participant.getId())) {
                    newModule = createPool(participant, workflow, bpmnImportSession);
                    validate(newModule, bpmnImportSession);
                }
                // The process reference is a qualified name whose local part is the process id;
                // the containsProcess check skips a process that an earlier participant has
                // already imported and removed.
                if (participant.getProcessRef() != null
                        && bpmnImportSession.containsProcess(participant.getProcessRef().getLocalPart())) {
                    processLanesAndModules(participant.getProcessRef().getLocalPart(), newModule, workflow, bpmnImportSession);
                    // Removing the process keeps the loop over the remaining processes below from
                    // importing it again.
                    bpmnImportSession.removeProcess(participant.getProcessRef().getLocalPart());
                }
            }
        }

        // The processes left here were referenced by no participant handled above, so they are
        // imported without a pool.
        if (!bpmnImportSession.getProcessElements().isEmpty()) {
            for (Map.Entry<String, TProcess> processElementEntry : bpmnImportSession.getProcessElements().entrySet()) {
                //passing null as parent module
                processLanesAndModules(processElementEntry.getKey(), null, workflow, bpmnImportSession);
            }
        }

        // Any flow elements still in the session at this point are handed over once more with no
        // parent module.
        if (!bpmnImportSession.getFlowElements().isEmpty()) {
            super.processFlowElements(null, workflow, bpmnImportSession);
        }
        // Runs after all pools, lanes and flow elements have been imported.
        bpmnImportSession.getChoreographyProcessor().createConversations(workflow, bpmnImportSession);
    }

    /**
     * A null module, from a missing shape or a collapsed pool, always passes, as does any
     * non-executable import; otherwise only PoolHorizontal is accepted.
     */
    public void validate(I_WorkflowModule module, BPMNImportSession bpmnImportSession) throws BPMNException {
        if (bpmnImportSession.isExecutable() && module != null && !module.isType("PoolHorizontal")) {
            BPMNUtils.throwBPMNExceptionIfInvalidType(bpmnImportSession);
        }
    }

    private I_WorkflowModule createPool(TParticipant participant, I_Workflow workflow,
            BPMNImportSession bpmnImportSession) {

        BPMNShape shape = bpmnImportSession.getShape(participant.getId());
        String moduleName = participant.getName();
        // A collapsed pool produces no module and is not registered, so the caller imports the
        // participant's process with a null parent.
        if (!shape.isIsExpanded()) {
            String poolName = moduleName;
            Tracer.warn("No pool module created for " + poolName + " as the boundary is invisible.");
            return null;
        } else {
            // The module type comes from the participant and depends on whether the shape is
            // horizontal; validate then accepts only PoolHorizontal for executable imports.
            I_WorkflowModule poolModule = workflow.createModule(null, participant.getElementType(shape.isIsHorizontal().booleanValue()));
            ModuleBoundariesUtil.setModuleSizeAndPosition(shape, poolModule);
            poolModule.setName(moduleName);
            poolModule.setComment(BPMNUtils.getDocumentation(participant));

            // The map property is added only when a multiplicity is present, so pools without one
            // carry no module-specific map.
            if (participant.getParticipantMultiplicity() != null) {
                MapProperty moduleSpecificProperty = BPMNUtils.getMapProperty();
                BPMNUtils.addParticipantMultiplicity(participant, moduleSpecificProperty);
                poolModule.getProperties().setProperty(moduleSpecificProperty);
            }
            // Registered under the participant id, so later steps can find the pool module for
            // that participant.
            bpmnImportSession.putModule(participant.getId(), poolModule);
            return poolModule;
        }
    }

    /**
     * Processes the flow elements, lanes, artifacts and input/output specifications of a process.
     *
     * @param processId id of the process to import
     * @param parentModule parent module of the created modules, may be null
     * @param workflow target workflow
     * @param bpmnImportSession current import session
     */
    protected void processLanesAndModules(String processId, I_WorkflowModule parentModule,
            I_Workflow workflow, BPMNImportSession bpmnImportSession) throws BPMNException {
        Tracer.debugf("Process Artifacts,DataInput and Output and flow elements.");
        TProcess process = bpmnImportSession.getProcess(processId);
        // Order matters here. Flow elements are populated first so that lanes can import the
        // elements they reference and remove them from the session. Only then does
        // processFlowElements run with the pool as parent.
        populateFlowElements(process.getFlowElement(), workflow, bpmnImportSession);
        processLanes(getLanes(process), parentModule, workflow, bpmnImportSession);
        bpmnImportSession.getArtifactProcessor().process(process.getArtifact(), parentModule, workflow, bpmnImportSession);
        bpmnImportSession.getArtifactProcessor().processInputOutputSpecifications(process.getIoSpecification(), parentModule, workflow, bpmnImportSession);
        super.processFlowElements(parentModule, workflow, bpmnImportSession);

    }

    /**
     * Collects the lanes of all lane sets of the process.
     *
     * @param process
     * @return the lanes, or null if the process has no lane sets
     */
    protected List<TLane> getLanes(TProcess process) {
        List<TLane> lanes = null;
        // Lanes of all lane sets are flattened into one list; nested child lanes are not included
        // here and are handled later by processChildLanes.
        if (process.getLaneSet() != null) {
            lanes = new ArrayList<TLane>();
            for (TLaneSet laneSet : process.getLaneSet()) {
                lanes.addAll(laneSet.getLane());
            }
        }
        return lanes;
    }

    /**
     * Processes given list of lanes.
     *
     * @param lanes
     * @param parentModule
     * @param workflow
     * @param bpmnImportSession
     */
    private void processLanes(List<TLane> lanes, I_WorkflowModule parentModule,
            I_Workflow workflow, BPMNImportSession bpmnImportSession) throws BPMNException {
        if (lanes != null) {
            Iterator<TLane> laneIterator = lanes.iterator();

            while (laneIterator.hasNext()) {
                TLane lane = laneIterator.next();
                // The lane module is created before its elements, so each element can be imported
                // with the lane as parent.
                I_WorkflowModule laneModule = createLane(lane, parentModule, workflow, bpmnImportSession);

                List<JAXBElement<Object>> flowNodeRefs = lane.getFlowNodeRef();
                for (JAXBElement<Object> element : flowNodeRefs) {
                    // Only references resolved to a TFlowElement are imported; any other value in
                    // the reference list is skipped.
                    if (element.getValue() instanceof TFlowElement) {
                        TFlowElement flowElement = (TFlowElement) element.getValue();
                        super.processFlowElement(flowElement, laneModule, workflow, bpmnImportSession);
                        // Removing the element means it is no longer among the session's flow
                        // elements that later steps import.
                        bpmnImportSession.removeFlowElement(flowElement.getId());
                    }
                }

                // Child lanes are handled after the lane's own elements and take this lane module
                // as parent, which recurses to any depth.
                processChildLanes(lane, laneModule, workflow, bpmnImportSession);
            }
        }
    }

    /**
     * process one level below.
     *
     * @param lane
     * @param laneModule
     * @param workflow
     * @param bpmnImportSession
     *
     */
    private void processChildLanes(TLane lane, I_WorkflowModule laneModule,
            I_Workflow workflow, BPMNImportSession bpmnImportSession) throws BPMNException {

        if (lane.getChildLaneSet() != null) {
            // The recursion stops at a lane that has no child lane set.
            processLanes(lane.getChildLaneSet().getLane(), laneModule, workflow, bpmnImportSession);
        }
    }

    /**
     * Creates the lane module and registers it in the session.
     *
     * @param lane
     * @param parentModule
     * @param workflow
     * @param bpmnImportSession
     */
    private I_WorkflowModule createLane(TLane lane, I_WorkflowModule parentModule,
            I_Workflow workflow, BPMNImportSession bpmnImportSession) {
        BPMNShape shape = bpmnImportSession.getShape(lane.getId());
        I_WorkflowModule laneModule = workflow.createModule(null, lane.getElementType());
        laneModule.setName(lane.getName());
        laneModule.setParent(parentModule);
        // Changes the session's shape object in place before its bounds are copied, so creating
        // the same lane twice would extend it twice.
        updateLaneBounds(shape);
        ModuleBoundariesUtil.setModuleSizeAndPosition(shape, laneModule);
        bpmnImportSession.putModule(lane.getId(), laneModule);
        Tracer.debugf("Created lane module with Id: " + laneModule.getId() + ", name: " + laneModule.getName());
        return laneModule;
    }

    // Extends the lane by 12 to the left (horizontal) or to the top (vertical)
    private void updateLaneBounds(BPMNShape shape) {
        // A shape without bounds is left unchanged.
        if (shape.getBounds() != null) {
            if (shape.isIsHorizontal()) {
                // Example: a horizontal lane at x=150 with width 600 becomes x=138 with width 612,
                // so its right edge stays at 750.
                shape.getBounds().setWidth(shape.getBounds().getWidth() + 12);
                shape.getBounds().setX(shape.getBounds().getX() - 12);
            } else {
                // Example: a vertical lane at y=80 with height 300 becomes y=68 with height 312,
                // so its bottom edge stays at 380.
                shape.getBounds().setHeight(shape.getBounds().getHeight() + 12);
                shape.getBounds().setY(shape.getBounds().getY() - 12);
            }
        }
    }
}
