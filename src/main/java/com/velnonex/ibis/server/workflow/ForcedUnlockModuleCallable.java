/*
 * Forcibly releases the checkout of one module as a cluster-locked task, for a login user whose
 * role holds the unlock_checkout_diagram use right. call() obtains the workflow engine and then
 * runs unlockModule(), which checks hasRight() and either runs doUnlockModule() or throws.
 * doUnlockModule() stores the module through ModuleUpdater under the Unlock_Module object type,
 * writes an audit entry and notifies the user who held the checkout.
 */
package com.velnonex.ibis.server.workflow;

import com.velnonex.ibis.server.AbstractClusterLockCallable;
import com.velnonex.ibis.server.IBISProfileEngine;
import com.velnonex.ibis.server.IBISUserEngine;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.block.notifier.AbstractForcedUnblockNotifier;
import com.velnonex.ibis.server.block.notifier.ServerModuleForcedUnblockNotifier;
import com.velnonex.ibis.server.data.GlobalModuleData;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.VelnonexException;

import java.util.Hashtable;

public class ForcedUnlockModuleCallable extends AbstractClusterLockCallable<Void> {

  private static final IBISTracer Tracer = IBISTracer.getTracer(ForcedUnlockModuleCallable.class);

  /**
   * Passed as the object-type argument of updateModulesNoDelete for the update this class makes.
   */
  public static final String OBJECT_TYPE_UNLOCK_MODULE = "Unlock_Module";

  private final String suParentUserName;

  private final ModelChangeContext context;

  private final String moduleName;

  private IBISWorkflowEngine workflowEngine;


  public ForcedUnlockModuleCallable(final String suParentUserName, final ModelChangeContext context,
      final String moduleName) {
    super();
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("ForcedUnlockModuleCallable:");
    }
    this.suParentUserName = suParentUserName;
    this.context = context;
    this.moduleName = moduleName;
  }

  @Override
  protected Void call() throws Exception {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("ForcedUnlockModuleCallable.call:begin");
    }
    // Must be set before unlockModule() runs, because doUnlockModule() reads the module data
    // through it.
    workflowEngine = ServerComponentRegistry.getInstance().getWorkflowEngine();

    unlockModule(suParentUserName, context, moduleName);

    if (Tracer.isDebugEnabled()) {
      Tracer.debug("ForcedUnlockModuleCallable.call:end");
    }
    return null;
  }

  protected void unlockModule(final String suParentUserName, final ModelChangeContext context,
      final String moduleName) throws VelnonexException {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("unlockModule(" + context + ", moduleName=" + moduleName + ")");
    }
    // A missing login user and a role without the right both end in the same InternalErrorUnlock
    // exception, and no module data is touched in either case.
    if (hasRight()) {
      doUnlockModule(suParentUserName, context, moduleName);
    } else {
      throw new VelnonexException("InternalErrorUnlock");
    }
  }

  void doUnlockModule(final String suParentUserName, final ModelChangeContext context,
      final String moduleName) throws VelnonexException {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("doUnlockModule()");
    }
    final GlobalModuleData moduleData = workflowEngine.getModuleData(moduleName);
    final Hashtable<String, GlobalModuleData> moduleTable = new Hashtable<String, GlobalModuleData>();
    moduleTable.put(moduleData.getModuleName().toLowerCase(), moduleData);
    // Captured before the update, so the notifier is told the holder as it was before
    // ModuleUpdater applies the change.
    final String oldCheckoutUser = moduleData.getCheckoutUser();
    final IBISUserEntity userEntity = IBISUserEngine.getInstance().getUserOrUserGroupWithCheck(
        moduleData.getUser());
    // The update is given the table returned by copyModuleTableBeforeUpdateModules for this
    // one-entry table, not moduleTable itself.
    final Hashtable<String, GlobalModuleData> moduleDataHashtable = workflowEngine.copyModuleTableBeforeUpdateModules(
        moduleTable, userEntity, context);
    final ModuleUpdater moduleUpdater = new ModuleUpdater();
    moduleUpdater.updateModulesNoDelete(suParentUserName, userEntity, moduleDataHashtable, false,
        true, false, context, true, OBJECT_TYPE_UNLOCK_MODULE);
    // The audit entry records the login user who forced the unlock, the parent user and the module
    // owner.
    workflowEngine.writeAuditLogEntry("AuditLogUnlockModule", moduleData.getModuleName(),
        context.getLoginUser(), suParentUserName, moduleData.getUser(), true, null);
    final AbstractForcedUnblockNotifier notifier = new ServerModuleForcedUnblockNotifier(context,
        moduleData);
    // Notification comes last, after storage and audit logging; an exception in either of those
    // steps means the previous holder is not notified.
    notifier.notifyUser(oldCheckoutUser);
  }

  boolean hasRight() {
    final IBISUserEntity loginUser = getLoginUser();
    // getUser can yield null for the login name, and that case counts as having no right.
    if (loginUser != null) {
      final IBISProfileEngine engine = ServerComponentRegistry.getInstance().getProfileEngine();
      return engine.existsUseRight(loginUser.getRole(), "unlock_checkout_diagram");
    }
    return false;
  }

  IBISUserEntity getLoginUser() {
    return IBISUserEngine.getInstance().getUser(context.getLoginUser());
  }

}
