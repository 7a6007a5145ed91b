package com.velnonex.ibis.configuration.servercalls;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.module.ModuleData;

/**
 * Handles sending of a forced unlock of a module able to be handled by
 * server services.
 */
public class ForcedUnlockModuleServerCall
        extends
        ModifyObjectServerCall {

    /**
     * Combined with the client UID in getObjectType.
     */
    private static final String UNLOCK_MODULE = "Unlock_Module";

    private final ModuleData module;

    /**
     * Constructs a new <code>ForcedUnlockModuleServerCall</code> object for the
     * given ModuleData object.
     * 
     * @param diagram the {@link ModuleData} to unlock.
     */
    public ForcedUnlockModuleServerCall(ModuleData diagram) {
        super();
        // The parameter named diagram holds the module to unlock.
        this.module = diagram;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getObjectType() {
        // Yields e.g. "Unlock_Module###<client uid>".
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
        return UNLOCK_MODULE;
    }

    /**
     * {@inheritDoc}
     * 
     * @see ModifyObjectServerCall#getObjectName()
     */
    @Override
    protected String getObjectName() {
        // No new name and no XML are sent; both stay null from the base class.
        return this.module.getModuleName();
    }

}
