package com.velnonex.ibis.configuration.servercalls;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.module.ModuleData;

public class SetEditorOnModuleServerCall extends GetObjectServerCall {

    private static final String EDIT_MODULE = "Edit_Module";
    private final ModuleData moduleData;

    /**
     * Allows to store some information to the server about which instance is editing
     * the given module represented by {@link ModuleData}.
     * This doesnt check if a locking needs to happen!
     *
     * @param moduleData the instance of {@link ModuleData}
     */
    public SetEditorOnModuleServerCall(ModuleData moduleData) {
        super();
        this.moduleData = moduleData;
    }

    @Override
    protected String getObjectType() {
        return EDIT_MODULE;
    }

    @Override
    protected String getObjectName() {
        // Same scheme as the diagram editor call: the module name and the client UID are joined by
        // "###", and the type stays the fixed "Edit_Module".
        return moduleData.getModuleName() + "###" + CurrentUser.getClientUID();
    }

}
