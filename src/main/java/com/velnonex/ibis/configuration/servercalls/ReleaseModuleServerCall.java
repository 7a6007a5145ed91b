package com.velnonex.ibis.configuration.servercalls;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.module.ModuleData;

/**
 * Handles releasing of {@link ModuleData}s.
 * 
 */
public class ReleaseModuleServerCall extends ModifyObjectServerCall {

    /**
     * Combined with the client UID in getObjectType.
     */
    private static final String RELEASE_MODULE = "Release_Module";
    private final ModuleData moduleData;

    /**
     * Constructs a new <code>ReleaseModuleServerCall</code> object for the
     * given {@link ModuleData} object.
     * 
     * @param moduleData the {@link ModuleData} to release.
     */
    public ReleaseModuleServerCall(ModuleData moduleData) {
        super();
        this.moduleData = moduleData;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getObjectType() {
        // Yields e.g. "Release_Module###<client uid>". No new name or XML is sent.
        String objectType = RELEASE_MODULE;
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
        // The module is identified to the server only by its name.
        return this.moduleData.getModuleName();
    }
}
