/*
 * Deletes whole workflows named in an uploaded message, together with their modules when a flag
 * says so. call puts the user or group name into thread-local data, resolves it to a checked user
 * entity, and parses the message into workflows and groups. It then collects the workflow names
 * from the keys of the map. Known workflows are checked for a block held by another user, and
 * unknown names only produce a warning. After that, a WorkflowDeleter receives the names with the
 * stored flags plus two fixed true values.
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

import java.util.Set;

public class DeleteWorkflowsCallable extends AbstractClusterLockCallable<Void> {
    private static final IBISTracer Tracer = IBISTracer.getTracer(DeleteWorkflowsCallable.class);
    
    private final String suParentUserName;
    private final String userOrGroupName;
    /**
     * Kept as bytes and parsed only inside call, after the user entity has been resolved, because
     * the parse takes that entity as an argument.
     */
    private final byte[] uploadMessage;
    private final boolean doAuditLogging;
    /**
     * Never read here; it is forwarded to WorkflowDeleter.
     */
    private final boolean deleteWithModulesFlag;
    private final ModelChangeContext context;
    private final boolean sendEvents;
    
    public DeleteWorkflowsCallable(String suParentUserName, String userOrGroupName, byte[] uploadMessage,
            boolean doAuditLogging, boolean deleteWithModulesFlag, ModelChangeContext context,
            boolean sendEvents) {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("DeleteWorkflowsCallable:");
        }

        this.suParentUserName = suParentUserName;
        this.userOrGroupName = userOrGroupName;
        this.uploadMessage = uploadMessage;
        this.doAuditLogging = doAuditLogging;
        this.deleteWithModulesFlag = deleteWithModulesFlag;
        this.context = context;
        this.sendEvents = sendEvents;
    }

    @Override
    public Void call() throws Exception {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("DeleteWorkflowsCallable.call:begin");
        }
        // Set before the user lookup and the parse so that code run later on this thread can read
        // the name; the second argument is null.
        IBISController.getInstance().setCurrentThreadLocalData(new ThreadLocalData(this.userOrGroupName, null));

        // If the lookup check throws, call ends here and nothing is parsed or deleted.
        IBISUserEntity userEntity = IBISUserEngine.getInstance().getUserOrUserGroupWithCheck(this.userOrGroupName);

        IBISWorkflowEngine workflowEngine = ServerComponentRegistry.getInstance().getWorkflowEngine();

        // the parsed container holds both workflows and workflow groups
        WorkflowsAndGroupsContainer parsedWorkflowsContainer = workflowEngine.parseWorkflowsAndGroupsContainer(this.uploadMessage, userEntity);
        
        // Group entries parsed from the message are ignored; only the keys of the workflow map are
        // deleted.
        Set<String> workflowNamesToBeDeletedLC = parsedWorkflowsContainer.getWorkflowsMap().keySet();
        
        // first check if the workflows are currently blocked
        for (String workflowName : workflowNamesToBeDeletedLC) {
            WorkflowData workflowData = workflowEngine.getWorkflowData(workflowName);
            // Null means the engine has no such workflow, so no block can be checked; a warning is
            // logged and the name still goes to the deleter.
            if (workflowData != null) {
                // check if workflow is blocked
                AbstractServerBlockedDetector blockDetector = new ServerDiagramBlockedDetector(workflowData);
                // Throws on a block held by a user other than the login user, which ends call
                // before the deleter is built.
                blockDetector.throwExceptionIfBlockedByDifferentUser(this.context.getLoginUser());
            } else {
                Tracer.warn("DeleteWorkflowsCallable.call: workflow '" + workflowName + "' not found in workflowEngine");
            }
        }

        WorkflowDeleter workflowDeleter = new WorkflowDeleter();
        // The two final true arguments are fixed on this path; with several adjacent booleans, the
        // argument order must match deleteWorkflows exactly.
        workflowDeleter.deleteWorkflows(this.suParentUserName, userEntity, workflowNamesToBeDeletedLC,
                this.doAuditLogging, this.deleteWithModulesFlag, this.context, this.sendEvents, true, true);

        if (Tracer.isDebugEnabled()) {
            Tracer.debug("DeleteWorkflowsCallable.call:end");
        }

        return null;
    }
}
