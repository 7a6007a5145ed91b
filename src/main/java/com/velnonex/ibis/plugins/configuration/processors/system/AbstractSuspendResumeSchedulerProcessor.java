/*
 * Base for operations that suspend or resume a module's scheduled job. perform refuses the call
 * when a server URL is set in the model. Otherwise canPerform runs the permission and state
 * checks, and only when every check passes does the cron job engine suspend or unsuspend the job
 * of the module named in ModuleName. The profile engine and cron job engine are held in fields,
 * and the user engine is passed to the parent constructor, so the checks and the action use the
 * same instances. The no-argument constructor takes these engines from the server component
 * registry and IBISUserEngine.
 */
package com.velnonex.ibis.plugins.configuration.processors.system;

import com.velnonex.ibis.plugins.configuration.processors.AbstractISConfigurationProcessor;
import com.velnonex.ibis.server.IBISCronJobEngine;
import com.velnonex.ibis.server.IBISProfileEngine;
import com.velnonex.ibis.server.IBISUserEngine;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.cronJob.CronJobTask;
import com.velnonex.ibis.server.data.GlobalModuleData;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.VelnonexException;

import java.util.Map;

public abstract class AbstractSuspendResumeSchedulerProcessor extends AbstractISConfigurationProcessor {

   private final IBISProfileEngine profileEngine;

   private final IBISCronJobEngine cronJobEngine;

   public AbstractSuspendResumeSchedulerProcessor() {
      this(ServerComponentRegistry.getInstance().getProfileEngine(), IBISUserEngine.getInstance(),
          ServerComponentRegistry.getInstance().getCronJobEngine());
   }

   /**
    * Lets the engines be supplied directly. userEngine goes to the parent, which exposes it as
    * this.userEngine for the user checks below.
    */
   public AbstractSuspendResumeSchedulerProcessor(IBISProfileEngine profileEngine, IBISUserEngine userEngine,
          IBISCronJobEngine cronJobEngine) {
      super(userEngine);
      this.profileEngine = profileEngine;
      this.cronJobEngine = cronJobEngine;
   }

   /**
    * A suspend value of true calls suspendJob and false calls unsuspendJob. Both pass null as the
    * second argument and the logged-in user name as the third.
    */
   void perform(boolean suspend) throws VelnonexException {
      if (isServerUrlSetInModel()) {
         throwRemoteFunctionNotSupported();
      } else {
         canPerform();
         if (suspend) {
            this.cronJobEngine.suspendJob(getModuleName(), null, getLoginUserName());
         } else {
            this.cronJobEngine.unsuspendJob(getModuleName(), null, getLoginUserName());
         }
      }
   }

   @Override
   public boolean isAuthenticatedUserNeeded() {
      return true;
   }

   void canPerform() throws VelnonexException {
      String moduleName = getModuleName();
      String loginUserName = getLoginUserName();
      // The module data is fetched first, but the checks then run in a fixed order: credentials,
      // Scheduler Manager right, existence, scheduled flag, active state, then user access. The
      // first check that fails decides the error message.
      GlobalModuleData moduleData = getModuleData(moduleName);
      checkUserNamePasswordForLocalCall();
      if (!hasSchedulerManagerPermission(loginUserName)) {
         throw new VelnonexException("user " + loginUserName
                 + " is not allowed to access Scheduler Manager");
      }
      if (moduleData == null) {
         throw new VelnonexException("module " + moduleName + " does not exist");
      }
      if (!moduleData.getIsScheduled()) {
         throw new VelnonexException("module " + moduleName + " suppose not to be scheduled");
      }
      // A module counts as inactive when either its own flag is off or the workflow behind its
      // cron job task is inactive.
      if (!moduleData.getIsActive() || !isWorkflowActive(moduleName)) {
         throw new VelnonexException("module " + moduleName + " is not active");
      }
      if (!canUserAccessScheduler(moduleData.getUser(), loginUserName)) {
         throw new VelnonexException("module " + moduleName + " can not be suspended or resumed by user "
                 + loginUserName);
      }
   }

   String getModuleName() {
      return getTextFromChildElement("ModuleName");
   }

   boolean isUser(String loginUserName) {
      // True only for an existing entity that is not a group.
      IBISUserEntity user = this.userEngine.getUser(loginUserName);
      return user != null && !user.isGroup();
   }

   GlobalModuleData getModuleData(String moduleName) {
      return ServerComponentRegistry.getInstance().getWorkflowEngine().getModuleData(moduleName);
   }

   boolean hasSchedulerManagerPermission(String userName) {
      // The right depends on the role of the user record. It is decided by the profile engine.
      return this.profileEngine.hasRightForSchedulerManager(this.userEngine.getUser(userName)
             .getRole());
   }

   /**
    * Access is granted when the login user is the module's user, belongs to that group or a super
    * group of it, or has it as an additional user group. The checks run in that order and stop at
    * the first that is true.
    */
   boolean canUserAccessScheduler(String moduleDataUser, String userName) throws VelnonexException {
      return userName.equals(moduleDataUser)
             || this.userEngine.checkIfUserOrUserGroupIsInGroupOrSuperGroup(userName, moduleDataUser)
             || this.userEngine.hasUserAdditionalUserGroup(userName, moduleDataUser);
   }

   boolean isWorkflowActive(String moduleName) {
      // Defaults to true. Only a module that has a non-null cron job task takes its answer from
      // that task's workflow data. For example, a module missing from the task map counts as
      // active.
      boolean isWorkflowActive = true;
      Map<String, CronJobTask> cronJobTasks = this.cronJobEngine.getCronJobService().getCronJobTasks();
      if (cronJobTasks.keySet().contains(moduleName)) {
         CronJobTask cronJobTask = cronJobTasks.get(moduleName);
         if (cronJobTask != null) {
            String workflowName = cronJobTask.getWorkflowName();
            WorkflowData workflowData = ServerComponentRegistry.getInstance().getWorkflowEngine()
                .getWorkflowData(workflowName);
            isWorkflowActive = workflowData.getIsActive();
         }
      }
      return isWorkflowActive;
   }

   boolean isInSchedulerManager(String moduleName) {
      // True when the cron job service has a task registered under the module name.
      Map<String, CronJobTask> cronJobTasks = this.cronJobEngine.getCronJobService().getCronJobTasks();
      return cronJobTasks.keySet().contains(moduleName);
   }
}
