package com.velnonex.ibis.configuration.servercalls;

import com.velnonex.ibis.common.CurrentUser;

public class RenameModuleServerCall extends ModifyObjectServerCall {

    private final String oldModuleName;
    private final String newModuleName;

    /**
     * This makes a new request with data from parameters
     * @param oldModuleName the old module name that will be renamed
     * @param newModuleName the new module name that will replace the old name
     */
    public RenameModuleServerCall(String oldModuleName, String newModuleName) {
        this.oldModuleName = oldModuleName;
        this.newModuleName = newModuleName;
    }

    @Override
    protected String getObjectName() {
        return oldModuleName;
    }

    @Override
    protected String getObjectType() {
        // The client UID follows "###" here too, so the type differs per client.
        return "module_name###" + CurrentUser.getClientUID();
    }

    @Override
    protected String getNewObjectName() {
        return newModuleName;
    }

    @Override
    protected String getDataAsXmlString() {
        // A module name is a single plain string with no translations, so there is never extra
        // data.
        return "";
    }
}
