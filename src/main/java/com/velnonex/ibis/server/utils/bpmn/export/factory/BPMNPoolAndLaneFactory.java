/*
 * Exports pool and lane workflow modules as BPMN participants, processes and lanes. For a pool,
 * createBPMNElement registers a participant and its shape on the session. Only when the session
 * lists child modules for the pool does it create a process, point the participant at it and
 * export the children into it. The participant, its out-transitions and its documentation are then
 * recorded. Every other module type is handled as a lane: it goes into a lane set from the
 * session, takes its shape orientation from the nearest enclosing non-lane module, and its
 * children become nested lane sets or referenced flow nodes.
 */
package com.velnonex.ibis.server.utils.bpmn.export.factory;

import com.velnonex.ibis.server.utils.bpmn.BPMNException;
import com.velnonex.ibis.server.utils.bpmn.BPMNUtils;
import com.velnonex.ibis.server.utils.bpmn.export.BPMNExportSession;
import com.velnonex.ibis.server.utils.bpmn.export.DefaultDimensionBean;
import com.velnonex.ibis.server.utils.bpmn.export.I_BPMNExport;
import com.velnonex.ibis.server.utils.bpmn.model.TBaseElement;
import com.velnonex.ibis.server.utils.bpmn.model.TLane;
import com.velnonex.ibis.server.utils.bpmn.model.TLaneSet;
import com.velnonex.ibis.server.utils.bpmn.model.TParticipant;
import com.velnonex.ibis.server.utils.bpmn.model.TProcess;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.workflow.I_WorkflowModule;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

/**
 * Provides methods to create the BPD elements for pool and lane modules.
 */
public class BPMNPoolAndLaneFactory extends BPMNObjectFactory implements I_BPMNExport {

    private static final DefaultDimensionBean HORIZONTAL_DEFAULTS = new DefaultDimensionBean(400, 100);
    private static final DefaultDimensionBean VERTICAL_DEFAULTS = new DefaultDimensionBean(200, 400);
    private static final IBISTracer TRACER = IBISTracer.getTracer(BPMNPoolAndLaneFactory.class);
    /**
     * Lookup table for getDefaultDimensions. Lanes share the horizontal pool's 400 by 100 size,
     * and a module type not listed here yields null from the map.
     */
    private static final Map<String, DefaultDimensionBean> DEFAULTS = new HashMap<String, DefaultDimensionBean>() {
        {
            put("PoolVertical", VERTICAL_DEFAULTS);
            put("PoolHorizontal", HORIZONTAL_DEFAULTS);
            put("PoolLane", HORIZONTAL_DEFAULTS);
        }
    };

    /**
     * {@inheritDoc}
     */
    @Override
	public TBaseElement createBPMNElement(I_WorkflowModule workflowModule, TBaseElement parentElement, BPMNExportSession session) throws BPMNException {
        TRACER.debug("Create BPD elements for Pool and Lane");
        String moduleType = workflowModule.getType();
        if (BPMNUtils.isPool(moduleType)) {
            TParticipant participant = createAndPopulateParticipantForPool(workflowModule, session);
            // A pool with no child list in the session gets no process, so its participant carries
            // no processRef. When children are present, they are exported into the new process
            // rather than into parentElement.
            if (session.getChildModules(workflowModule.getId()) != null) {
                TProcess process = super.createAndPopulateProcess(workflowModule, session);
                // The participant refers to its process by a QName built from the process id
                // alone, with no namespace.
                participant.setProcessRef(new QName(process.getId()));
                super.processBPMNElements(session.getChildModules(workflowModule.getId()), process, session);
            }
            // Registered under the module id only after the pool's children have been exported.
            session.addBPMNElement(workflowModule.getId(), participant);
            session.addConnection(workflowModule.getOutTransitions(), participant, null);
            participant.addDocumentation(createAndPopulateDocumentation(workflowModule));
        } else {
            createAndPopulateLaneElement(workflowModule, parentElement, session);
        }
        // Both branches return null. The pool's participant and the lane's lane set reach the
        // export only through the session and the parent element.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public DefaultDimensionBean getDefaultDimensions(String moduleType) {
        return DEFAULTS.get(moduleType);
    }

    private TParticipant createAndPopulateParticipantForPool(I_WorkflowModule workflowModule, BPMNExportSession session) {
        TRACER.debug("Create Pool elements");
        TParticipant participant = createTParticipant();
        participant.setName(workflowModule.getName());
        participant.setId(workflowModule.getId());
        // set the isHorizontal Pool attribute
        boolean isHorizontal = false;
        // Only the PoolHorizontal type gives a horizontal shape; PoolVertical and any other type
        // give false.
        if (workflowModule.isType("PoolHorizontal")) {
            isHorizontal = true;
        }
        session.createShape(workflowModule).setIsHorizontal(isHorizontal);
        createAndPopulateParticipantMultiplicity(workflowModule, participant);
        session.getCollaboration().addParticipant(participant);
        return participant;
    }

    private TLaneSet createAndPopulateLaneElement(I_WorkflowModule workflowModule, TBaseElement parentElement, BPMNExportSession session) throws BPMNException {
        TRACER.debug("Create Lane and ChildLanes elements");
        TLane lane = createTLane();
        // set ID and name for Lane element
        lane.setId(workflowModule.getId());
        lane.setName(workflowModule.getName());
        lane.addDocumentation(createAndPopulateDocumentation(workflowModule));

        // the lane's shape takes isHorizontal from its pool, above any lanes it is nested in
        I_WorkflowModule pool = workflowModule;
        // Walks up past nested lanes to the first non-lane ancestor. For a lane inside a lane
        // inside a PoolHorizontal module, the loop stops at that pool and the shape is horizontal.
        // A chain that ends with no parent yields false.
        while (pool != null && pool.isType("PoolLane")) {
            pool = (I_WorkflowModule) pool.getParent();
        }
        session.createShape(workflowModule).setIsHorizontal(pool != null && pool.isType("PoolHorizontal"));

        // create and populate LaneSet element
        TLaneSet laneSet = session.createLaneSet(workflowModule, parentElement);
        laneSet.addLane(lane);

        // set children for lane element
        processLaneChildren(workflowModule, lane, parentElement, session);

        return laneSet;
    }

    private void processLaneChildren(I_WorkflowModule workflowModule, TLane lane, TBaseElement parentElement, BPMNExportSession session)
            throws BPMNException {
        TRACER.debug("Create children for Lane");
        List<I_WorkflowModule> laneChildren = session.getChildModules(workflowModule.getId());
        if (laneChildren != null && !laneChildren.isEmpty()) {
            for (I_WorkflowModule laneChild : laneChildren) {
                if (laneChild.isType("PoolLane")) {
                    // child lane is created and set a childLaneSet for the lane
                    lane.setChildLaneSet(createAndPopulateLaneElement(laneChild, parentElement, session));
                } else {
                    // Non-lane children are exported as ordinary flow elements of parentElement,
                    // and the lane only records a reference to the returned element.
                    TBaseElement element = super.processBPMNElement(laneChild, parentElement, session);
                    // add flowNodeRef to lane
                    lane.addFlowNodeRef(createTLaneFlowNodeRef(element));
                }
            }
        }
    }

    private void createAndPopulateParticipantMultiplicity(I_WorkflowModule workflowModule, TParticipant participant) {
        // Reads the module's ParticipantMultiplicity map property and hands it to the inherited
        // overload that fills in the participant.
        createAndPopulateParticipantMultiplicity(BPMNUtils.getMapProperty("ParticipantMultiplicity", workflowModule), participant);
    }

}
