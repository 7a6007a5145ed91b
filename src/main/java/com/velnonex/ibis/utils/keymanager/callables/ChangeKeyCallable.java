package com.velnonex.ibis.utils.keymanager.callables;

import com.velnonex.ibis.server.AbstractClusterLockCallable;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.data.ClientUID;
import com.velnonex.ibis.server.data.EventData;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;

/**
 * Instances of this class are executed on the server and change the
 * properties of the module.
 *
 */
public class ChangeKeyCallable extends AbstractClusterLockCallable<Void> {

    private static final IBISTracer Tracer = IBISTracer.getTracer(ChangeKeyCallable.class);
    private final String suParentUserName;
    private final String loginUserName;
    private final String moduleName;
    /**
     * Carries the new property values and is passed on unchanged to the key manager.
     */
    private final IBISPropertyHandler propertyHandler;

    /**
     * The constructor with parameters.
     * @param suParentUserName the supervising login user name.
     * @param loginUserName the name of the user who initiated the update.
     * @param moduleName the name of the module which shall be changed.
     * @param propertyHandler the property handler filled with the module properties and their new values.
     */
    public ChangeKeyCallable(String suParentUserName, String loginUserName, String moduleName, IBISPropertyHandler propertyHandler) {
        this.suParentUserName = suParentUserName;
        this.loginUserName = loginUserName;
        this.moduleName = moduleName;
        this.propertyHandler = propertyHandler;
    }

    /**
     * {@inheritDoc}
     * <p>
     * Sets the property values to the module.
     *
     * @see #propertyHandler
     * @see KeyManager#changeKey(String, String, String, IBISPropertyHandler)
     */
    @Override
    public Void call() throws Exception {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug(String.format("ChangeKeyCallable.call: suParentUserName = %s, loginUserName = %s, module name = %s, property handler = %s", suParentUserName, loginUserName, moduleName, propertyHandler));
        }
        // The module is changed first. The ModuleEvent below is published only if changeKey
        // returns without throwing. The event names the module and the login user, with undefined
        // client ids.
        IBISController.getInstance().getKeyManager().changeKey(suParentUserName, loginUserName, this.moduleName, this.propertyHandler);
        // fire an event that something changed
        ServerComponentRegistry.getInstance().getEventManager().publishEvent(ClientUID.undefinedClientUID(), new EventData("ModuleEvent", "ObjectModification", moduleName, "-1", loginUserName, null, ClientUID.undefinedClientUID()));
        return null;
    }
}
