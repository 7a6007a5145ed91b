/*
 * Forcibly releases the checkout of one workflow as a cluster-locked task. call() obtains the
 * workflow engine and runs unlockWorkflow(), which lets doUnlockWorkflow() proceed only when the
 * login user's role holds the unlock_checkout_diagram use right. doUnlockWorkflow() bundles the
 * workflow, its group and its global variables into one container. It stores that container
 * through WorkflowUpdater under the Unlock_Workflow object type, writes an audit entry and
 * notifies the previous checkout holder.
 */
package com.velnonex.ibis.server.workflow;

import com.velnonex.ibis.server.AbstractClusterLockCallable;
import com.velnonex.ibis.server.IBISProfileEngine;
import com.velnonex.ibis.server.IBISUserEngine;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.block.notifier.AbstractForcedUnblockNotifier;
import com.velnonex.ibis.server.block.notifier.ServerDiagramForcedUnblockNotifier;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.data.WorkflowGroupData;
import com.velnonex.ibis.server.data.WorkflowsAndGroupsContainer;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.workflow.variable.GlobalVariableDefinition;

import java.util.List;

public class ForcedUnlockWorkflowCallable extends AbstractClusterLockCallable<Void> {

  private static final IBISTracer Tracer = IBISTracer.getTracer(ForcedUnlockWorkflowCallable.class);

  /**
   * Passed as the object-type argument of updateWorkflowsNoDelete.
   */
  public static final String OBJECT_TYPE_UNLOCK_WORKFLOW = "Unlock_Workflow";

  private final String suParentUserName;

  private final ModelChangeContext context;

  private final String workflowName;

  private IBISWorkflowEngine workflowEngine;


  public ForcedUnlockWorkflowCallable(final String suParentUserName, final ModelChangeContext context,
      final String workflowName) {
    super();
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("ForcedUnlockWorkflowCallable:");
    }
    this.suParentUserName = suParentUserName;
    this.context = context;
    this.workflowName = workflowName;
  }


  @Override
  protected Void call() throws Exception {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("ForcedUnlockWorkflowCallable.call:begin");
    }
    // Set here, so unlockWorkflow() and doUnlockWorkflow() depend on call() having run first.
    workflowEngine = ServerComponentRegistry.getInstance().getWorkflowEngine();
    unlockWorkflow(suParentUserName, context, workflowName);
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("ForcedUnlockWorkflowCallable.call:end");
    }
    return null;
  }

  protected void unlockWorkflow(final String suParentUserName, final ModelChangeContext context,
      final String workflowName) throws VelnonexException {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("unlockWorkflow(" + context + ", workflowName=" + workflowName + ")");
    }
    // A failed right check throws before the workflow is read, so nothing is stored, logged or
    // notified.
    if (hasRight()) {
      doUnlockWorkflow(suParentUserName, context, workflowName);
    } else {
      throw new VelnonexException("InternalErrorUnlock");
    }
  }

  void doUnlockWorkflow(final String suParentUserName, final ModelChangeContext context,
      final String workflowName) throws VelnonexException {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("doUnlockWorkflow()");
    }
    final WorkflowData workflowData = workflowEngine.getWorkflowData(workflowName);
    // The group is fetched or created for this workflow, so the container always carries a group
    // alongside the workflow.
    final WorkflowGroupData workflowGroupData = workflowEngine.getOrCreateWorkflowGroupData(workflowData);

    final WorkflowsAndGroupsContainer workflowsAndGroupsContainer = new WorkflowsAndGroupsContainer();
    workflowsAndGroupsContainer.addWorkflow(workflowData);
    workflowsAndGroupsContainer.addWorkflowGroup(workflowGroupData);
    // The workflow's global variable definitions go into the same container and are stored in the
    // same update as the workflow.
    final List<GlobalVariableDefinition> globalVariableDefinitionList = workflowEngine.getGlobalVariableData(workflowData);
    workflowsAndGroupsContainer.addGlobalVariables(globalVariableDefinitionList);
    // Read before the update, so the notifier receives the holder as it was before WorkflowUpdater
    // applies the change.
    final String oldCheckoutUser = workflowData.getCheckoutUser();
    // The module unlock resolves the owner with getUserOrUserGroupWithCheck, but here the owner is
    // resolved with getUserGroupWithCheck.
    IBISUserEntity userEntity = IBISUserEngine.getInstance().getUserGroupWithCheck(
        workflowData.getUser());
    final WorkflowUpdater workflowUpdater = new WorkflowUpdater();
    workflowUpdater.updateWorkflowsNoDelete(suParentUserName, userEntity, workflowsAndGroupsContainer, false, true,
        false, context, true, OBJECT_TYPE_UNLOCK_WORKFLOW, false, true, null);
    // Logged under the workflow's own name together with the login user, the parent user and the
    // workflow owner.
    workflowEngine.writeAuditLogEntry("AuditLogUnlockWorkflow", workflowData.getWorkflowName(),
        context.getLoginUser(), suParentUserName, workflowData.getUser(), true, null);
    final AbstractForcedUnblockNotifier notifier = new ServerDiagramForcedUnblockNotifier(context,
        workflowData);
    notifier.notifyUser(oldCheckoutUser);
  }

  boolean hasRight() {
    final IBISUserEntity loginUser = getLoginUser();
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
