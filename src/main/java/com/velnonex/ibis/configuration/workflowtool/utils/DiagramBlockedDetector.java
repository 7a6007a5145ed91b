package com.velnonex.ibis.configuration.workflowtool.utils;

import com.velnonex.ibis.utils.workflow.I_Workflow;

import java.util.List;

/**
 * This object can be used to determine if potentially blocked diagram/application are truly blocked or not.
 *
 */
public class DiagramBlockedDetector extends AbstractElementBlockedDetector<I_Workflow> {

    /**
     * Creates a detector with given potentially blocked diagram.
     *
     * The blocked status is calculated by using the provided data.
     *
     * @param potentiallyBlockedWorkflow the potentially blocked workflow diagram to check
     */
    public DiagramBlockedDetector(I_Workflow potentiallyBlockedWorkflow) {
        super(potentiallyBlockedWorkflow);
    }

    /**
     * Creates a detector with given potentially blocked diagrams.
     *
     * The blocked status is calculated by using the provided data.
     *
     * @param potentiallyBlockedDiagrams the potentially blocked diagrams to check
     */
    public DiagramBlockedDetector(List<I_Workflow> potentiallyBlockedDiagrams) {
        super(potentiallyBlockedDiagrams);
    }

    /**
     * The raw checkout string is passed on unchanged; the base class strips any CheckoutUser
     * markup and appended data.
     */
    @Override
    protected String getCheckoutUser(I_Workflow diagram) {
        // A null diagram yields an empty checkout user, so it is treated as not checked out and
        // never blocks.
        if (diagram != null) {
            return diagram.getCheckoutUser();
        }
        return "";
    }
}
