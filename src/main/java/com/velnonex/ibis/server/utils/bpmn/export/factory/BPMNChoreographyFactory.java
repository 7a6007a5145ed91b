/*
 * Builds choreography activities for choreography-type modules: sub-choreographies, call
 * choreographies and plain choreography tasks. Every activity is added to the session's
 * choreography, and the parentElement passed to createBPMNElement is never used. After the
 * type-specific builder runs, createBPMNElement sets the id, name and loop type from the module. A
 * sub-choreography also exports the module's child modules with itself as their parent.
 */
package com.velnonex.ibis.server.utils.bpmn.export.factory;

import com.velnonex.ibis.server.utils.bpmn.BPMNException;
import com.velnonex.ibis.server.utils.bpmn.BPMNUtils;
import com.velnonex.ibis.server.utils.bpmn.export.BPMNExportSession;
import com.velnonex.ibis.server.utils.bpmn.export.DefaultDimensionBean;
import com.velnonex.ibis.server.utils.bpmn.export.I_BPMNExport;
import com.velnonex.ibis.server.utils.bpmn.model.TBaseElement;
import com.velnonex.ibis.server.utils.bpmn.model.TCallChoreography;
import com.velnonex.ibis.server.utils.bpmn.model.TChoreographyActivity;
import com.velnonex.ibis.server.utils.bpmn.model.TChoreographyLoopType;
import com.velnonex.ibis.server.utils.bpmn.model.TChoreographyTask;
import com.velnonex.ibis.server.utils.bpmn.model.TSubChoreography;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.workflow.I_WorkflowModule;

import java.util.HashMap;
import java.util.Map;

public class BPMNChoreographyFactory extends BPMNObjectFactory implements I_BPMNExport {

    // Default BPMN element dimension objects
    private static final DefaultDimensionBean CHOREOGRAPHY_TASK_DEFAULTS = new DefaultDimensionBean(140, 100);
    private static final DefaultDimensionBean CHOREOGRAPHY_SUB_PROCESS_DEFAULTS = new DefaultDimensionBean(300, 220);
    private static final DefaultDimensionBean CALL_CHOREOGRAPHY_DEFAULTS = new DefaultDimensionBean(140, 140);
    private static final IBISTracer TRACER = IBISTracer.getTracer(BPMNChoreographyFactory.class);

    // Choreography module defaults
    private static final Map<String, DefaultDimensionBean> DEFAULTS = new HashMap<String, DefaultDimensionBean>() {
        {
            // Only these three types have sizes. Any other type still produces a choreography task
            // in createBPMNElement, but getDefaultDimensions returns null for it.
            put("ChoreographySubProcess", CHOREOGRAPHY_SUB_PROCESS_DEFAULTS);
            put("CallChoreographyActivity", CALL_CHOREOGRAPHY_DEFAULTS);
            put("ChoreographyTask", CHOREOGRAPHY_TASK_DEFAULTS);
        }
    };

    @Override
    public TBaseElement createBPMNElement(I_WorkflowModule workflowModule, TBaseElement parentElement, BPMNExportSession session)
            throws BPMNException {
        TRACER.debug("Create Choreography BPD elements: " + workflowModule.getType());
        TChoreographyActivity choreographyActivity;
        // A switch on a String throws NullPointerException when the module type is null.
        switch (workflowModule.getType()) {

        case "ChoreographySubProcess":
            choreographyActivity = createAndPopulateSubChoreography(workflowModule, session);
            break;
        case "CallChoreographyActivity":
            choreographyActivity = createAndPopulateCallChoreography(session);
            break;
        // Every type other than the two above, known or not, becomes a plain choreography task.
        default:
            choreographyActivity = createAndPopulateChoreography(session);
            break;
        }

        // These values are set only after the activity is in the choreography. For a
        // sub-choreography, its child modules have already been exported by then.
        choreographyActivity.setId(workflowModule.getId());
        choreographyActivity.setName(workflowModule.getName());
        choreographyActivity.setLoopType(getChoreographyLoopType(workflowModule));
        return choreographyActivity;
    }

    @Override
    public DefaultDimensionBean getDefaultDimensions(String moduleType) {
        return DEFAULTS.get(moduleType);
    }

    /**
     * Maps the LoopType property to the enum. "Standard" gives Standard. "MultiInstance" gives
     * MultiInstanceSequential, or MultiInstanceParallel when the LoopCharacteristics map has
     * Ordering set to "Parallel". Any other value, or a missing one, gives None.
     */
    private TChoreographyLoopType getChoreographyLoopType(I_WorkflowModule workflowModule) {
        String loopType = "None";
        String loopTypeValue = BPMNUtils.getStringProperty("LoopType", workflowModule);
        if ("Standard".equals(loopTypeValue)) {
            loopType = "Standard";
        } else if ("MultiInstance".equals(loopTypeValue)) {
            MapProperty mapProperty = BPMNUtils.getMapProperty("LoopCharacteristics", workflowModule);
            loopType = "MultiInstanceSequential";
            // A missing Ordering entry, or any value other than "Parallel", keeps the sequential
            // default.
            if (mapProperty.get("Ordering") != null) {
                if ("Parallel".equals(mapProperty.get("Ordering").getStringValue())) {
                    loopType = "MultiInstanceParallel";
                }
            }
        }
        // fromValue turns the chosen string into the matching enum constant.
        return TChoreographyLoopType.fromValue(loopType);
    }

    /**
     * Factory method for sub choreography
     */
    private TChoreographyActivity createAndPopulateSubChoreography(I_WorkflowModule workflowModule, BPMNExportSession session)
            throws BPMNException {

        TSubChoreography choreography = createTSubChoreography();
        // The sub-choreography goes into the choreography before its children are exported. The
        // children get the new sub-choreography as their parent.
        session.getChoreography().addFlowElement(createSubChoreography(choreography));

        // Process sub modules if set
        super.processBPMNElements(session.getChildModules(workflowModule.getId()), choreography, session);

        return choreography;
    }

    /**
     * Factory method for call choreography
     */
    private TChoreographyActivity createAndPopulateCallChoreography(BPMNExportSession session) throws BPMNException {

        TCallChoreography choreography = createTCallChoreography();
        // Call choreographies and plain tasks have no child handling; they are only created and
        // added to the choreography.
        session.getChoreography().addFlowElement(createCallChoreography(choreography));

        return choreography;
    }

    /**
     * Factory method for (normal) choreography
     */
    private TChoreographyActivity createAndPopulateChoreography(BPMNExportSession session) throws BPMNException {

        TChoreographyTask choreography = createTChoreographyTask();
        session.getChoreography().addFlowElement(createChoreographyTask(choreography));

        return choreography;
    }

}
