/*
 * Carries the users, module name and property text of a request to add an update task. When call
 * runs, it hands them unchanged to the key manager of the running controller and returns null,
 * since there is no result.
 */
package com.velnonex.ibis.utils.keymanager.callables;

import com.velnonex.ibis.server.AbstractClusterLockCallable;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.utils.IBISTracer;

/**
 * Instances of this class are executed on the server and add the task to update
 * the property of the module.
 *
 */
public class AddUpdateTaskCallable extends AbstractClusterLockCallable<Void> {

    private static final IBISTracer Tracer = IBISTracer.getTracer(AddUpdateTaskCallable.class);
    private String suParentUserName;
    private String loginUserName;
    private final String moduleName;
    private final String properties;

    public AddUpdateTaskCallable(String suParentUserName, String loginUserName, String moduleName, String properties) {
        this.suParentUserName = suParentUserName;
        this.loginUserName = loginUserName;
        this.moduleName = moduleName;
        this.properties = properties;
    }

    @Override
    public Void call() throws Exception {
        // The check skips building the String.format message when debug output is off.
        if (Tracer.isDebugEnabled()) {
            Tracer.debug(String.format("AddUpdateTaskCallable.call: suParentUserName = %s, loginUserName = %s, module name = %s, properties = %s", suParentUserName, loginUserName, moduleName, properties));
        }
        IBISController.getInstance().getKeyManager().addUpdateTask(suParentUserName, loginUserName, moduleName, properties);
        return null;
    }
}
