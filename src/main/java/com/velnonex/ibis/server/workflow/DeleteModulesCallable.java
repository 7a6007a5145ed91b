/*
 * Deletes a set of modules for a user in two phases. call puts the user's name into thread-local
 * data and checks every named module for a block held by someone other than the context's login
 * user. Only then does it pass all stored arguments to a new ModuleDeleter in a single
 * deleteModules call. Any block found throws before the deleter is created, so in that case this
 * call removes no module in the set. The boolean flags are stored as given and are interpreted
 * only by ModuleDeleter.
 */
package com.velnonex.ibis.server.workflow;

import com.velnonex.ibis.server.AbstractClusterLockCallable;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.block.detector.ServerModuleBlockedDetector;
import com.velnonex.ibis.server.data.GlobalModuleData;
import com.velnonex.ibis.server.data.ThreadLocalData;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUserEntity;

import java.util.Set;

public class DeleteModulesCallable extends AbstractClusterLockCallable<Void> {
    private static final IBISTracer Tracer = IBISTracer.getTracer(DeleteModulesCallable.class);

    private final String suParentUserName;
    private final IBISUserEntity userEntity;
    private final Set<ModuleName> modulesToDelete;
    /**
     * This flag and the other booleans are never read here; they are forwarded to ModuleDeleter as
     * they are.
     */
    private final boolean doAuditLogging;
    private final boolean checkIfDeleteIsPossible;
    private final boolean clearCheckoutUser;
    private final ModelChangeContext context;
    private final boolean sendEvents;
    private final boolean moduleWillBeRenamed;


    public DeleteModulesCallable(String suParentUserName, IBISUserEntity userEntity,
            Set<ModuleName> modulesToDelete,
            boolean doAuditLogging,
            boolean checkIfDeleteIsPossible,
            boolean clearCheckoutUser,
            ModelChangeContext context,
            boolean sendEvents,
            boolean moduleWillBeRenamed) {
        // The context is concatenated into the message only when debug is enabled, so its string
        // form is built just then.
        if (Tracer.isDebugEnabled())
            Tracer.debug("DeleteModulesCallable: " + context);

        this.suParentUserName = suParentUserName;
        this.userEntity = userEntity;
        this.modulesToDelete = modulesToDelete;
        this.doAuditLogging = doAuditLogging;
        this.checkIfDeleteIsPossible = checkIfDeleteIsPossible;
        this.clearCheckoutUser = clearCheckoutUser;
        this.context = context;
        this.sendEvents = sendEvents;
        this.moduleWillBeRenamed = moduleWillBeRenamed;
    }

    @Override
    public Void call() throws Exception {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("DeleteModulesCallable.call:begin");
        }
        // Bound before the engine lookups so that code called later on this same thread can read
        // the user's name; the second field stays null.
        IBISController.getInstance().setCurrentThreadLocalData(new ThreadLocalData(userEntity.getUserName(), null));

        // first check if modules corresponding to ModuleNames are currently blocked
        IBISWorkflowEngine workflowEngine = ServerComponentRegistry.getInstance().getWorkflowEngine();

        // Every module is checked before the deleter runs, and this loop deletes nothing itself.
        for (ModuleName moduleNameObj : modulesToDelete) {
            GlobalModuleData module = workflowEngine.getModuleData(moduleNameObj.getName());

            // check if module is blocked
            ServerModuleBlockedDetector detector = new ServerModuleBlockedDetector(module);
            // Throws when a user other than the login user holds the block, which ends call and
            // skips deletion for the whole set.
            detector.throwExceptionIfBlockedByDifferentUser(context.getLoginUser());
        }

        ModuleDeleter moduleDeleter = new ModuleDeleter();

        // The argument order must match deleteModules' parameter list; with several adjacent
        // booleans, swapping two would still compile.
        moduleDeleter.deleteModules(this.suParentUserName, this.userEntity, this.modulesToDelete,
                this.doAuditLogging, this.checkIfDeleteIsPossible, this.clearCheckoutUser,
                this.context, this.sendEvents, this.moduleWillBeRenamed);

        if (Tracer.isDebugEnabled()) {
            Tracer.debug("DeleteModulesCallable.call:end");
        }

        // The result type is Void, so null is the only value call can return.
        return null;
    }
}
