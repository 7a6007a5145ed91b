package com.velnonex.ibis.utils.keymanager.callables;

import com.velnonex.ibis.server.AbstractClusterLockCallable;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.utils.IBISTracer;

/**
 * Delete a update task.
 *
 */
public class DeleteUpdateTaskCallable extends AbstractClusterLockCallable<Void> {
    /** The logging tracer. */
    private static final IBISTracer Tracer = IBISTracer.getTracer(DeleteUpdateTaskCallable.class);
    /** The name of the supervising login user who deletes the update task. */
    private final String suParentUserName;
    /** The name of the login user who deleted the update task and initiated this callable. */
    private final String loginUserName;
    /** The name of the module on which the update task shall be deleted. */
    private final String moduleName;
    /** The name of the property of the module which will be changed by the update task to be deleted. */
    private final String propertyName;

    /**
     * Constructor with parameters.
     * @param suParentUserName the name of the supervising login user who deletes the update task.
     * @param loginUserName the name of the login user who deleted the update task and initiated this callable.
     * @param moduleName the name of the module on which the update task shall be deleted.
     * @param propertyName the name of the property of the module which will be changed by the update task to be deleted.
     */
    public DeleteUpdateTaskCallable(String suParentUserName, String loginUserName, String moduleName, String propertyName) {
        this.suParentUserName = suParentUserName;
        this.loginUserName = loginUserName;
        this.moduleName = moduleName;
        this.propertyName = propertyName;
    }

    /**
     * {@inheritDoc}
     * <p>
     * Delete the update task.
     *
     * @see KeyManager#deleteUpdateTask(String,String,String,String)
     */
    @Override
    public Void call() throws Exception {
        // The message is formatted before debug() is called, so the string is built even when
        // debug output is off.
        Tracer.debug(String.format("DeleteUpdateTaskCallable.call: suParentUserName = %s, user = %s, module name = %s, property name = %s", suParentUserName, loginUserName, moduleName, propertyName));
        // Module name and property name are the two parts of an update task key (see
        // UpdateTaskData.buildKey). The two user names are passed along with them.
        IBISController.getInstance().getKeyManager().deleteUpdateTask(suParentUserName, loginUserName, moduleName, propertyName);
        return null;
    }
}
