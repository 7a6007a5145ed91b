/*
 * Deletes selected versions of a set of modules on behalf of a user. call first puts the user's
 * name into thread-local data, then looks up each named module and throws if another user has it
 * blocked. Only after every module passes does it hand the whole set and the deletion parameters
 * to a new ModuleVersionDeleter. The constructor only stores its arguments, and call returns null
 * because the result type is Void.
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

import java.util.Map;
import java.util.Set;

public class DeleteModuleVersionsCallable extends AbstractClusterLockCallable<Void> {
    private static final IBISTracer Tracer = IBISTracer.getTracer(DeleteModuleVersionsCallable.class);

    private final String suParentUserName;
    private final IBISUserEntity userEntity;
    private final boolean doAuditLogging;
    private final boolean sendEvents;
    private final ModelChangeContext context;
    /**
     * The same set is first used for the block check and then passed unchanged to the deleter, so
     * each module whose versions are deleted here has been checked first.
     */
    private final Set<ModuleName> modulesNamesForVersionDeletion;
    /**
     * String options passed straight through to deleteModuleVersions; this class never reads them.
     */
    private final Map<String, String> versionDeletionParam;

    public DeleteModuleVersionsCallable(String suParentUserName, IBISUserEntity userEntity, boolean doAuditLogging, boolean sendEvents,
            ModelChangeContext context,
            Set<ModuleName> modulesNamesForVersionDeletion,
            Map<String, String> versionDeletionParam) {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("DeleteVersionsCallable:");
        }
        this.suParentUserName = suParentUserName;
        this.userEntity = userEntity;
        this.doAuditLogging = doAuditLogging;
        this.sendEvents = sendEvents;
        this.context = context;
        this.modulesNamesForVersionDeletion = modulesNamesForVersionDeletion;
        this.versionDeletionParam = versionDeletionParam;
    }

    @Override
    public Void call() throws Exception {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("DeleteModulesCallable.call:begin");
        }
        // Set before any engine lookup so that later calls on this thread can read the requesting
        // user's name; the second argument is left null.
        IBISController.getInstance().setCurrentThreadLocalData(new ThreadLocalData(userEntity.getUserName(), null));
        // first check if modules corresponding to ModuleNames are currently blocked
        IBISWorkflowEngine workflowEngine = ServerComponentRegistry.getInstance().getWorkflowEngine();
        // The check loop finishes before any deletion starts, so a single module blocked by
        // someone else aborts the whole request and this method deletes nothing.
        for (ModuleName moduleNameObj : modulesNamesForVersionDeletion) {
            GlobalModuleData module = workflowEngine.getModuleData(moduleNameObj.getName());
            // check if module is blocked
            ServerModuleBlockedDetector detector = new ServerModuleBlockedDetector(module);
            // A block held by the context's own login user passes; a block by a different user
            // throws, and the exception leaves call.
            detector.throwExceptionIfBlockedByDifferentUser(context.getLoginUser());
        }

        // The deleter is built on each call from the stored audit, event and context values, and
        // only then given the module set.
        ModuleVersionDeleter moduleDeleter = new ModuleVersionDeleter(this.suParentUserName, this.userEntity, this.doAuditLogging, this.sendEvents, this.context);

        moduleDeleter.deleteModuleVersions(modulesNamesForVersionDeletion, versionDeletionParam);

        if (Tracer.isDebugEnabled()) {
            Tracer.debug("DeleteModulesCallable.call:end");
        }

        return null;
    }
}
