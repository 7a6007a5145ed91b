package com.velnonex.ibis.configuration.servercalls;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.utils.workflow.I_Workflow;

/**
 * Handles sending of a forced unlock of a diagram able to be handled by
 * server services.
 */
public class ForcedUnlockDiagramServerCall
        extends
        ModifyObjectServerCall {

    /**
     * Combined with the client UID in getObjectType.
     */
    private static final String UNLOCK_WORKFLOW = "Unlock_Workflow";

    private final I_Workflow diagram;

    /**
     * Constructs a new <code>ForcedUnlockDiagramServerCall</code> object for the
     * given I_Workflow object.
     * 
     * @param diagram the {@link I_Workflow} to unlock.
     */
    public ForcedUnlockDiagramServerCall(I_Workflow diagram) {
        super();
        this.diagram = diagram;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getObjectType() {
        // Yields e.g. "Unlock_Workflow###<client uid>".
        String objectType = getUnlockType();
        objectType += ("###" + CurrentUser.getClientUID());
        return objectType;
    }

    /**
     * Returns the unlock type.
     * 
     * @return the unlock type.
     */
    private String getUnlockType() {
        return UNLOCK_WORKFLOW;
    }

    /**
     * {@inheritDoc}
     * 
     * @see ModifyObjectServerCall#getObjectName()
     */
    @Override
    protected String getObjectName() {
        // No new name and no XML are sent; both stay null from the base class.
        return this.diagram.getName();
    }

}
