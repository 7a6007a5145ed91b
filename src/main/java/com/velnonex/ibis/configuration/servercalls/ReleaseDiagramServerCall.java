package com.velnonex.ibis.configuration.servercalls;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.utils.workflow.I_Workflow;

/**
 * Handles sending of a diagram release able to be handled by
 * server services.
 */
public class ReleaseDiagramServerCall
        extends
        ModifyObjectServerCall {

    /**
     * Public, unlike the other type constants in these calls.
     */
    public static final String RELEASE_WORKFLOW = "Release_Workflow";

    private final I_Workflow diagram;

    /**
     * Constructs a new <code>ReleaseDiagramServerCall</code> object for the
     * given I_Workflow object.
     * 
     * @param diagram the {@link I_Workflow} to release.
     */
    public ReleaseDiagramServerCall(I_Workflow diagram) {
        super();
        this.diagram = diagram;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getObjectType() {
        // Yields e.g. "Release_Workflow###<client uid>". No new name or XML is sent.
        String objectType = RELEASE_WORKFLOW;
        objectType += ("###" + CurrentUser.getClientUID());
        return objectType;
    }

    /**
     * {@inheritDoc}
     * 
     * @see ModifyObjectServerCall#getObjectName()
     */
    @Override
    protected String getObjectName() {
        // The diagram is identified to the server only by its name.
        return this.diagram.getName();
    }

}
