package com.velnonex.ibis.server.workflow;

import com.velnonex.ibis.server.AbstractClusterLockCallable;
import com.velnonex.ibis.server.IBISUserEngine;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.block.detector.AbstractServerBlockedDetector;
import com.velnonex.ibis.server.block.detector.ServerDiagramBlockedDetector;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.data.WorkflowGroupData;
import com.velnonex.ibis.server.data.WorkflowsAndGroupsContainer;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.workflow.variable.GlobalVariableDefinition;

import java.util.List;

/**
 * Releases the checkout of one workflow and writes it back through WorkflowUpdater, together with
 * its group and global variables. It runs as a cluster-lock callable and returns no result.
 */
public class ReleaseWorkflowCallable extends AbstractClusterLockCallable<Void> {
    private static final IBISTracer Tracer = IBISTracer.getTracer(ReleaseWorkflowCallable.class);
    public static final String OBJECT_TYPE_RELEASE_WORKFLOW = "Release_Workflow";
    private IBISWorkflowEngine workflowEngine;
    private final String suParentUserName;
    private final ModelChangeContext context;
    private final String workflowName;

    /**
     * Creates an entry callable to start the release workflow execution.
     *
     * @param suParentUserName contains the parent of the super user who starts the action. Needed to ensure that all
     *                         nodes can do the same action with a doas user.
     * @param context          the context of the action
     * @param workflowName     to release
     */
    public ReleaseWorkflowCallable(String suParentUserName, ModelChangeContext context, String workflowName) {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("ReleaseWorkflowCallable:");
        }
        this.suParentUserName = suParentUserName;
        this.context = context;
        this.workflowName = workflowName;
    }

    @Override
    protected Void call() throws Exception {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("ReleaseWorkflowCallable.call:begin");
        }
        // Fetched at call time; releaseWorkflow relies on this field being set first.
        this.workflowEngine = ServerComponentRegistry.getInstance().getWorkflowEngine();
        releaseWorkflow(suParentUserName, context, workflowName);
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("ReleaseWorkflowCallable.call:end");
        }
        return null;
    }

    /**
     * Releases the given workflow if it is checked out, after making sure that the checkout user is the
     * given one. Finally releasing the workflow and updating in data store.
     *
     * @param suParentUserName contains the parent of the super user who starts the action. Needed to ensure that all
     *                         nodes can do the same action with a doas user.
     * @param context          contains the actual user
     * @param workflowName     the workflow to release
     * @throws VelnonexException throws if anything went wrong
     */
    private void releaseWorkflow(String suParentUserName, ModelChangeContext context, String workflowName)
            throws VelnonexException {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("releaseWorkflow(" + context + ", workflowName=" + workflowName + ")");
        }

        try {
            WorkflowData workflowData = this.workflowEngine.getWorkflowData(workflowName);
            // An unknown workflow name leaves everything unchanged and throws nothing.
            if (workflowData != null) {
                final AbstractServerBlockedDetector blockDetector =
                        new ServerDiagramBlockedDetector(workflowData);
                // This throws for a workflow checked out by another user before any group or
                // variable data is read or created.
                blockDetector.throwExceptionIfNotCheckedOutByGivenUser(context.getLoginUser());

                if (blockDetector.isCheckedOut()) {
                    if (Tracer.isDebugEnabled()) {
                        Tracer.debug("Release checkoutUser");
                    }
                    // This may create group data when the workflow has none yet, so it only
                    // happens on the release path.
                    WorkflowGroupData workflowGroupData = this.workflowEngine.
                            getOrCreateWorkflowGroupData(workflowData);
                    List<GlobalVariableDefinition> globalVariableDefinitionList =
                            this.workflowEngine.getGlobalVariableData(workflowData);
                    // The workflow, its group and its global variables travel in one container, so
                    // a single updater call writes them together.
                    WorkflowsAndGroupsContainer workflowsAndGroupsContainer = new WorkflowsAndGroupsContainer();
                    workflowsAndGroupsContainer.addWorkflow(workflowData);
                    workflowsAndGroupsContainer.addWorkflowGroup(workflowGroupData);
                    workflowsAndGroupsContainer.addGlobalVariables(globalVariableDefinitionList);
                    // The entity comes from the workflow's stored user, not from the login user in
                    // the context.
                    final IBISUserEntity userEntity = IBISUserEngine.getInstance().
                            getUserOrUserGroupWithCheck(workflowData.getUser());

                    WorkflowUpdater workflowUpdater = new WorkflowUpdater();
                    // The object type constant is passed along so the updater can tell this
                    // release apart from other kinds of update.
                    workflowUpdater.updateWorkflowsNoDelete(suParentUserName, userEntity, workflowsAndGroupsContainer,
                            true, true, false, context, true,
                            ReleaseWorkflowCallable.OBJECT_TYPE_RELEASE_WORKFLOW, false, false, null);
                }
            }
        } catch (Exception ex) {
            // VelnonexExceptions are passed on, all other exceptions are logged and ignored
            if (ex instanceof VelnonexException) {
                throw (VelnonexException) ex;
            } else {
                // Only VelnonexException is rethrown. Any other exception is logged and swallowed,
                // and the caller sees a normal return.
                Tracer.error("releaseWorkflow: ignore caught exception ... ", ex);
            }
        }
    }
}
