package com.velnonex.ibis.server.workflow;

import com.velnonex.ibis.server.AbstractClusterLockCallable;
import com.velnonex.ibis.server.IBISUserEngine;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.block.detector.AbstractServerBlockedDetector;
import com.velnonex.ibis.server.block.detector.ServerModuleBlockedDetector;
import com.velnonex.ibis.server.data.GlobalModuleData;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.VelnonexException;

import java.util.Hashtable;

/**
 * Clears the checkout of one module and writes the change back through ModuleUpdater. It runs as a
 * cluster-lock callable and returns no result.
 */
public class ReleaseModuleCallable extends AbstractClusterLockCallable<Void> {
    private static final IBISTracer Tracer = IBISTracer.getTracer(ReleaseModuleCallable.class);
    public static final String OBJECT_TYPE_RELEASE_MODULE= "Release_Module";
    private final String suParentUserName;
    private final ModelChangeContext context;
    private final String moduleName;
    private IBISWorkflowEngine workflowEngine;

    /**
     * Instantiates a new Release Module Callable
     *
     * @param suParentUserName contains the parent of the super user who starts the action. Needed to ensure that all
     *                         nodes can do the same action with a doas user.
     * @param context          The context of the action
     * @param moduleName       name of the module to release
     */
    public ReleaseModuleCallable(String suParentUserName, ModelChangeContext context, String moduleName) {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("ReleaseModuleCallable:");
        }
        this.suParentUserName = suParentUserName;
        this.context = context;
        this.moduleName = moduleName;
    }

    @Override
    protected Void call() throws Exception {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("ReleaseModuleCallable.call:begin");
        }
        // The engine is fetched here rather than in the constructor. releaseModule dereferences
        // it, so it must not run before call() has set this field.
        workflowEngine = ServerComponentRegistry.getInstance().getWorkflowEngine();

        releaseModule(suParentUserName, context, moduleName);
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("ReleaseModuleCallable.call:end");
        }

        return null;
    }

    /**
     * Releases the given module if it is checked out, after making sure that the checkout user
     * is the given one. Finally releasing the module and updating in datastore.
     *
     * @param suParentUserName contains the parent of the super user who starts the action. Needed to ensure that all
     *                         nodes can do the same action with a doas user.
     * @param context contains the actual user
     * @param moduleName the module to release
     * @throws VelnonexException if the module is not checked out by the given user or the update fails
     */
    void releaseModule(String suParentUserName, ModelChangeContext context, String moduleName)
            throws VelnonexException {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("releaseModule(" + context + ", moduleName=" + moduleName + ")");
        }

        try {
            GlobalModuleData moduleData = this.workflowEngine.getModuleData(moduleName);
            // An unknown module name is not an error: nothing is changed and nothing is thrown.
            if (moduleData != null) {
                AbstractServerBlockedDetector blockDetector =
                        new ServerModuleBlockedDetector(moduleData);
                // The ownership check runs before the checked-out test. A module held by someone
                // else fails here, before any data is modified.
                blockDetector.throwExceptionIfNotCheckedOutByGivenUser(context.getLoginUser());
                if (blockDetector.isCheckedOut()) {
                    if (Tracer.isDebugEnabled()) {
                        Tracer.debug("Release checkoutUser");
                    }
                    // Set before the table is copied, so the update writes the changed checkout
                    // user.
                    moduleData.setCheckoutUser("");

                    Hashtable<String, GlobalModuleData> moduleTable = new Hashtable<String, GlobalModuleData>();
                    // The key is the lowercased module name, e.g. "OrderModule" becomes
                    // "ordermodule".
                    moduleTable.put(moduleData.getModuleName().toLowerCase(), moduleData);

                    // The entity comes from the module's stored user, not from the login user in
                    // the context.
                    IBISUserEntity userEntity = IBISUserEngine.getInstance().
                            getUserOrUserGroupWithCheck(moduleData.getUser());

                    Hashtable<String, GlobalModuleData> moduleDataHashtable =
                            this.workflowEngine.copyModuleTableBeforeUpdateModules(moduleTable, userEntity, context);
                    ModuleUpdater moduleUpdater = new ModuleUpdater();
                    moduleUpdater.updateModulesNoDelete(suParentUserName, userEntity, moduleDataHashtable,
                            true, true, false, context, true,
                            ReleaseModuleCallable.OBJECT_TYPE_RELEASE_MODULE);
                }
            }
        } catch (Exception ex) {
            // VelnonexExceptions are passed on, all other exceptions are logged and ignored
            if (ex instanceof VelnonexException) {
                throw (VelnonexException) ex;
            } else {
                // Only VelnonexException reaches the caller. Any other failure, including one thrown
                // partway through the update, is only logged, so the call still returns normally.
                Tracer.error("releaseModule: ignore caught exception ... ", ex);
            }
        }
    }
}
