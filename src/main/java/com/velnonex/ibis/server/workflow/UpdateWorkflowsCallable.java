/*
 * Runs a workflow upload as a cluster-locked task. call() binds the named user or group to the
 * thread and resolves it to an entity. It then parses the upload into workflows and groups, checks
 * that referenced modules still exist, checks for blocks held by other users, and finally lets a
 * WorkflowUpdater write the result. Each check comes before the write, so a failing check leaves
 * the stored workflows untouched.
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
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;

import java.util.Collection;

public class UpdateWorkflowsCallable extends AbstractClusterLockCallable<Void>
{
   private static final IBISTracer Tracer = IBISTracer
         .getTracer(UpdateWorkflowsCallable.class);

   private final String suParentUserName;
   /**
    * Either a user or a user group name; it is resolved only when call() runs, so an unknown name
    * fails there and not at construction.
    */
   private final String userOrGroupName;
   private final byte[] uploadMessage;
   private final boolean doAuditLogging;
   private final boolean clearCheckoutUser;
   private final boolean createNewVersion;
   private final ModelChangeContext context;
   private final boolean sendEvents;
   private final String additionalEventInfo;
   /**
    * Forwarded to the updater unchanged; this class does not use it itself.
    */
   private final boolean onlyMinorModifications;

   public UpdateWorkflowsCallable(String suParentUserName,
         String userOrGroupName, byte[] uploadMessage, boolean doAuditLogging,
         boolean clearCheckoutUser, boolean createNewVersion,
         ModelChangeContext context, boolean sendEvents, String additionalEventInfo, boolean onlyMinorModifications)
   {
      if (Tracer.isDebugEnabled())
      {
         Tracer.debug("UpdateWorkflowsCallable:");
      }
      this.suParentUserName = suParentUserName;
      this.userOrGroupName = userOrGroupName;
      this.uploadMessage = uploadMessage;
      this.doAuditLogging = doAuditLogging;
      this.clearCheckoutUser = clearCheckoutUser;
      this.createNewVersion = createNewVersion;
      this.context = context;
      this.sendEvents = sendEvents;
      this.additionalEventInfo = additionalEventInfo;
      this.onlyMinorModifications = onlyMinorModifications;
   }

   @Override
   public Void call() throws Exception
   {
      if (Tracer.isDebugEnabled())
      {
         Tracer.debug("UpdateWorkflowsCallable.call:begin");
      }

      // bind the user or group to the current thread
      IBISController.getInstance().setCurrentThreadLocalData(
            new ThreadLocalData(userOrGroupName, null));

      // The thread data is set first, so the lookup and everything after it run with this name
      // bound to the thread.
      IBISUserEntity userEntity = IBISUserEngine.getInstance()
            .getUserOrUserGroupWithCheck(userOrGroupName);

      WorkflowsAndGroupsContainer parsedWorkflowsContainer = getWorkflowEngine()
            .parseWorkflowsAndGroupsContainer(uploadMessage, userEntity);

      Collection<WorkflowData> workflows = parsedWorkflowsContainer
            .getWorkflows();

      // check for all contained modules if they are not deleted
      getWorkflowEngine().checkIfContainedModulesExist(workflows);
      
      // Runs after the module-existence check, so a workflow referencing a deleted module is
      // reported before any block conflict.
      throwIfWorkflowsAreBlockedOnServer(workflows);

      WorkflowUpdater workflowUpdater = new WorkflowUpdater();
      // The fixed false and null are arguments this task never varies; only the container and the
      // stored flags come from the caller.
      workflowUpdater.updateWorkflowsNoDelete(suParentUserName, userEntity,
            parsedWorkflowsContainer, doAuditLogging, clearCheckoutUser,
            createNewVersion, context, sendEvents, additionalEventInfo, false, 
            onlyMinorModifications, null);

      if (Tracer.isDebugEnabled())
      {
         Tracer.debug("UpdateWorkflowsCallable.call:end");
      }
      return null;
   }

   private void throwIfWorkflowsAreBlockedOnServer(
         Collection<WorkflowData> workflows) throws VelnonexException
   {
      if (ServerConfiguration.isBlockDiagramOnCheckout())
      {
         for (WorkflowData workflow : workflows)
         {
            WorkflowData serverWorkflow = getWorkflowEngine().getWorkflowData(
                  workflow.getWorkflowName());

            // Workflows not yet on the server cannot be blocked and are skipped.
            if (serverWorkflow != null)
            {
               AbstractServerBlockedDetector blockDetector = new ServerDiagramBlockedDetector(
                     serverWorkflow);
               // The first workflow blocked by someone other than the context's login user aborts
               // the loop and the whole update.
               blockDetector.throwExceptionIfBlockedByDifferentUser(context
                     .getLoginUser());
            }
         }
      }
   }

   /**
    * Looked up from the registry on every call rather than cached, so each use gets whatever
    * engine the registry currently holds.
    */
   private IBISWorkflowEngine getWorkflowEngine()
   {
      return ServerComponentRegistry.getInstance().getWorkflowEngine();
   }
}
