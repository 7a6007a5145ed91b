package com.velnonex.ibis.configuration.servercalls;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.utils.workflow.I_Workflow;

public class SetEditorOnDiagramServerCall extends GetObjectServerCall {

    private static final String EDIT_WORKFLOW = "Edit_Workflow";
    private final I_Workflow diagram;

    /**
     * Allows to store some information to the server about which instance is editing
     * the given {@link I_Workflow}.
     * This doesnt check if a locking needs to happen!
     *
     * @param diagram {@link I_Workflow}
     */
    public SetEditorOnDiagramServerCall(I_Workflow diagram) {
        super();
        this.diagram = diagram;
    }

    @Override
    protected String getObjectName() {
        // Here the client UID is appended to the object name after "###", and the type stays the
        // fixed "Edit_Workflow", unlike the rename calls.
        return diagram.getName() + "###" + CurrentUser.getClientUID();
    }

    @Override
    protected String getObjectType() {
        return EDIT_WORKFLOW;
    }
}
