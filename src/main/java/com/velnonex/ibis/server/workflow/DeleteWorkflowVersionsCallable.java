/*
 * Deletes versions of the workflows named in an uploaded message. call binds the user or group
 * name to the thread, resolves it to a user entity with a check, and parses the message bytes into
 * a container of workflows and groups. It then takes the keys of the workflow map as the names to
 * process. Each name the engine knows is checked for a block by a user other than the login user,
 * and unknown names only produce a warning. Only after that loop does a WorkFlowVersionDeleter
 * receive the names and the deletion parameters.
 */
package com.velnonex.ibis.server.workflow;

import com.velnonex.ibis.server.AbstractClusterLockCallable;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.IBISUserEngine;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.block.detector.AbstractServerBlockedDetector;
import com.velnonex.ibis.server.block.detector.ServerDiagramBlockedDetector;
import com.velnonex.ibis.server.data.ThreadLocalData;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.data.WorkflowsAndGroupsContainer;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUserEntity;

import java.util.Map;
import java.util.Set;

public class DeleteWorkflowVersionsCallable extends AbstractClusterLockCallable<Void> {
    private static final IBISTracer Tracer = IBISTracer.getTracer(DeleteWorkflowVersionsCallable.class);

    private final String suParentUserName;
    private final String userOrGroupName;
    private final boolean doAuditLogging;
    private final boolean sendEvents;
    private final ModelChangeContext context;
    /**
     * Kept as raw bytes until call, where it is parsed only after the user entity has been
     * resolved.
     */
    private final byte[] uploadMessage;
    private final Map<String, String> versionDeletionParam;

    public DeleteWorkflowVersionsCallable(String suParentUserName, String userOrGroupName,
            byte[] uploadMessage, boolean doAuditLogging,
            ModelChangeContext context, boolean sendEvents,
            Map<String, String> versionDeletionParam) {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("DeleteVersionsCallable:");
        }

        this.suParentUserName = suParentUserName;
        this.userOrGroupName = userOrGroupName;
        this.doAuditLogging = doAuditLogging;
        this.sendEvents = sendEvents;
        this.context = context;
        this.uploadMessage = uploadMessage;
        this.versionDeletionParam = versionDeletionParam;
    }

    @Override
    protected Void call() throws Exception {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("DeleteVersionsCallable.call:begin");
        }

        IBISController.getInstance().setCurrentThreadLocalData(new ThreadLocalData(this.userOrGroupName, null));

        // Resolves the name stored by the constructor into an entity; if the check throws, call
        // ends before the message is parsed.
        IBISUserEntity userEntity = IBISUserEngine.getInstance().getUserOrUserGroupWithCheck(this.userOrGroupName);

        IBISWorkflowEngine workflowEngine = ServerComponentRegistry.getInstance().getWorkflowEngine();

        // the parsed container holds both workflows and workflow groups
        WorkflowsAndGroupsContainer parsedWorkflowsContainer = workflowEngine.parseWorkflowsAndGroupsContainer(this.uploadMessage, userEntity);

        // Only the workflow keys are used, and the group entries in the container are not passed
        // on. keySet returns a view of the map, not a copy.
        Set<String> versionToBeDeletedWFNameLC = parsedWorkflowsContainer.getWorkflowsMap().keySet();

        // first check if the workflows are currently blocked
        for (String workflowName : versionToBeDeletedWFNameLC) {
            WorkflowData workflowData = workflowEngine.getWorkflowData(workflowName);
            // An unknown name is not treated as an error here: it is logged and stays in the set
            // handed to the deleter below, which decides what happens to it.
            if (workflowData != null) {
                // check if workflow is blocked
                AbstractServerBlockedDetector blockDetector = new ServerDiagramBlockedDetector(workflowData);
                // A block held by another user throws and stops call before any version is
                // deleted.
                blockDetector.throwExceptionIfBlockedByDifferentUser(this.context.getLoginUser());
            } else {
                Tracer.warn("DeleteWorkflowsCallable.call: workflow '" + workflowName + "' not found in workflowEngine");
            }
        }

        WorkFlowVersionDeleter workflowVersionDeleter = new WorkFlowVersionDeleter(this.suParentUserName, userEntity, this.doAuditLogging, this.sendEvents, this.context);

        // Receives the same key set that was checked above, so each workflow the engine knows
        // passed the block check before its versions are deleted.
        workflowVersionDeleter.deleteWorkflowVersions(versionToBeDeletedWFNameLC, this.versionDeletionParam, true);

        if (Tracer.isDebugEnabled()) {
            Tracer.debug("DeleteVersionsCallable.call:end");
        }

        return null;
    }
}
