/*
 * Removes everything stored for a user entity and, when that entity is a group, for each entry of
 * the user engine's list for that group. execute() starts at the root entity; each entity then
 * goes through one fixed sequence: its workflows with their timeouts, process data, retries and
 * queued jobs, then its modules, local WFC variables and client tasks, and finally its tags and
 * the entity itself. All cache-side removals go through the inherited dataFacade, and log-side
 * removals go through logsDAO. For each entity, retries and queued jobs are read once from the job
 * facade and grouped into multimaps keyed by workflow name, which every workflow's cleanup then
 * consults.
 */
package com.velnonex.ibis.server.datafacade.cache;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.velnonex.ibis.server.IBISCore;
import com.velnonex.ibis.server.IBISUserEngine;
import com.velnonex.ibis.server.SuspendMessageKey;
import com.velnonex.ibis.server.SuspendTransactionDataKey;
import com.velnonex.ibis.server.SuspendVariablesKey;
import com.velnonex.ibis.server.backup.model.workflow.WorkflowIOUtils;
import com.velnonex.ibis.server.backup.process.suspend.SuspendCacheKeys;
import com.velnonex.ibis.server.data.ProcessingData;
import com.velnonex.ibis.server.data.QueueData;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.datafacade.DataFacade;
import com.velnonex.ibis.server.datafacade.ExecutionDataFacade;
import com.velnonex.ibis.server.datafacade.JobDataFacade;
import com.velnonex.ibis.server.datafacade.ModelDataFacade;
import com.velnonex.ibis.server.datafacade.UserDataFacade;
import com.velnonex.ibis.server.datafacade.UserTagsFacade;
import com.velnonex.ibis.server.log.IBISLogsDAO;
import com.velnonex.ibis.server.log.QueryData;
import com.velnonex.ibis.server.retry.RetryTaskCache;
import com.velnonex.ibis.server.task.Task;
import com.velnonex.ibis.server.task.TaskAccess;
import com.velnonex.ibis.server.task.filter.Filter;
import com.velnonex.ibis.server.timeout.TimeoutTask;
import com.velnonex.ibis.server.websvc.CorrelationRegistry;
import com.velnonex.ibis.server.workflow.ModuleName;
import com.velnonex.ibis.server.workflow.WorkflowName;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * Delete command bound at construction to one subtree root; each execute() call repeats the whole
 * deletion for that root.
 */
public class DeleteUserDataCommand extends AbstractDeleteUserData {

  private static final IBISTracer Tracer = IBISTracer.getTracer(DeleteUserDataCommand.class);

  /**
   * Suffix appended to an error or waiting stream key to form the key of that entry's variables.
   */
  private static final String DOT_WFSP = ".wfsp";
  /**
   * Directory segment passed to WorkflowIOUtils.getWorkflowDataKey when building keys for error
   * entries.
   */
  private static final String ERROR_DIR_NAME = "error";
  /**
   * Directory segment used the same way for waiting entries.
   */
  private static final String WAITING_DIR_NAME = "work";

  private final IBISUserEntity subtreeRootUserEntity;

  /**
   * Also handed to the superclass; this copy serves the error, waiting, suspend, queued and retry
   * log deletions below.
   */
  private final IBISLogsDAO logsDAO;

  public DeleteUserDataCommand(final DataFacade dataFacade,
      final IBISUserEntity subtreeRootUserEntity, final IBISLogsDAO logsDao) {
    super(dataFacade, logsDao);
    this.subtreeRootUserEntity = subtreeRootUserEntity;
    this.logsDAO = logsDao;
  }

  @Override
  public void execute() throws VelnonexException {
    deleteDataOfUserEntity(subtreeRootUserEntity);
  }

  /**
   * The root is deleted first, then each returned child once; children go through
   * doDeleteDataOfUserEntity directly, so a child group's own members are covered only if they
   * appear in the same list.
   */
  protected void deleteDataOfUserEntity(IBISUserEntity userEntity) throws VelnonexException {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("Deleting data of user=" + userEntity.getUserName());
    }
    doDeleteDataOfUserEntity(userEntity);
    List<IBISUserEntity> children = getChildrenRecursively(userEntity);
    for (IBISUserEntity child : children) {
      doDeleteDataOfUserEntity(child);
    }
  }

  /**
   * The user's tags and entity are removed last, after every lookup that uses the user's name or
   * directory.
   */
  protected void doDeleteDataOfUserEntity(IBISUserEntity userEntity) throws VelnonexException {
    deleteWorkflows(userEntity);
    deleteModules(userEntity);
    deleteLocalWfcVariables(userEntity);
    deleteTasks(userEntity);
    deleteUserEntity(userEntity);
  }

  /**
   * Tags are removed before the entity they belong to.
   */
  protected void deleteUserEntity(IBISUserEntity userEntity) throws VelnonexException {
    final UserTagsFacade utf = dataFacade.getUserTagsFacade();
    utf.removeUserTags(userEntity);

    final UserDataFacade udf = dataFacade.getUserDataFacade();
    udf.removeUserEntity(userEntity);
  }

  /**
   * Modules are found by user name and removed one at a time.
   */
  protected void deleteModules(final IBISUserEntity user) {
    if (Tracer.isInfoEnabled()) {
      Tracer.info("Delete modules for user=" + user.getUserName());
    }
    ModelDataFacade mdf = dataFacade.getModelDataFacade();
    Set<ModuleName> modules = mdf.getModuleNamesForUser(user.getUserName());
    for (ModuleName moduleName : modules) {
      if (Tracer.isDebugEnabled()) {
        Tracer.debugf("Deleting module=%s", moduleName.getName());
      }
      mdf.removeModule(moduleName);
    }
  }

  /**
   * Groups retries by workflow name; a null set yields an empty multimap and null elements are
   * skipped. For example, retries A1 and A2 of "orders" and B1 of "billing" give "orders" -> {A1,
   * A2} and "billing" -> {B1}.
   */
  private Multimap<String, RetryTaskCache> createWorkflowToRetriesMap(
      final Set<RetryTaskCache> retries) {
    final Multimap<String, RetryTaskCache> wfNameToRetriesMap = HashMultimap.create();
    if (retries != null) {
      for (final RetryTaskCache retry : retries) {
        if (retry != null) {
          wfNameToRetriesMap.put(retry.getWorkflowName(), retry);
        }
      }
    }
    return wfNameToRetriesMap;
  }

  /**
   * Same grouping for queued jobs: a null set gives an empty map, null entries are dropped, and
   * equal duplicates collapse because HashMultimap holds set semantics per key.
   */
  private Multimap<String, ProcessingData> createWorkflowToQueuedsMap(
      final Set<ProcessingData> queueds) {
    final Multimap<String, ProcessingData> wfNameToQueuedsMap = HashMultimap.create();
    if (queueds != null) {
      for (final ProcessingData queued : queueds) {
        if (queued != null) {
          wfNameToQueuedsMap.put(queued.getWorkflowName(), queued);
        }
      }
    }
    return wfNameToQueuedsMap;
  }

  protected void deleteWorkflows(final IBISUserEntity user) throws VelnonexException {
    if (Tracer.isInfoEnabled()) {
      Tracer.info("Delete workflows for user=" + user.getUserName());
    }
    ModelDataFacade mdf = dataFacade.getModelDataFacade();
    JobDataFacade jdf = dataFacade.getJobDataFacade();
    deleteWorkflows(user, mdf, jdf);
    // The active tag is removed by user name only after every workflow of that user has been
    // processed.
    mdf.removeActiveTag(user.getUserName());
  }
  
  /**
   * Retries and queued jobs are fetched for the whole store once, then filtered per workflow
   * through the multimaps; an IOException while reading queued jobs is rethrown as a
   * VelnonexException before anything is deleted.
   */
  protected void deleteWorkflows(final IBISUserEntity user, ModelDataFacade mdf,
    JobDataFacade jdf) throws VelnonexException {
    final Set<WorkflowData> workflows = mdf.getWorkflowsForUser(user.getUserName());
    final Multimap<String, RetryTaskCache> wfNameToRetriesMap =
        createWorkflowToRetriesMap(jdf.getRetries());
    final Multimap<String, ProcessingData> wfNameToQueuedsMap;
    try {
      wfNameToQueuedsMap = createWorkflowToQueuedsMap(jdf.getAllQueued());      
    } catch (IOException ex) {
      throw new VelnonexException("Failed to retrieve all queued process data from data store", ex);
    }
    // Timeouts for all of the user's workflows are cleared in one pass over the timeout cache
    // before the per-workflow loop.
    deleteTimeouts(workflows, jdf);
    for (WorkflowData wfData : workflows) {
      if (Tracer.isDebugEnabled()) {
        Tracer.debug("Deleting workflow=" + wfData.getWorkflowNameObject().getName());
      }
      // Process data is deleted before removeWorkflow because the suspend branch reads the
      // workflow's data from the model facade.
      deleteProcessData(wfData.getWorkflowNameObject(), user, wfNameToRetriesMap, wfNameToQueuedsMap);
      (mdf).removeWorkflow(wfData, true);
    }
  }

  /**
   * Builds the error key from the user, the lowercased workflow name, "error" and the queue
   * entry's file name; the variables key is that key plus ".wfsp". The log row is then removed by
   * process id.
   */
  protected void deleteProcessDataError(final String wfKey, final QueueData queueData,
      final IBISUserEntity userEntity) {
    // delete error from cache
    final ExecutionDataFacade edf = dataFacade.getExecutionDataFacade();

    final String queueDataFileName = queueData.getFileName();
    final String errorKey =
        WorkflowIOUtils.getWorkflowDataKey(userEntity, wfKey, ERROR_DIR_NAME, queueDataFileName);
    edf.removeErrorStream(errorKey);

    final String errorVarsKey = errorKey + DOT_WFSP;
    edf.removeErrorVariables(errorVarsKey);

    logsDAO.deleteError(queueData.getProcessId());
  }

  /**
   * Removes the waiting stream and its ".wfsp" variables, then AAC callback data, the correlation
   * registration and the waiting log row. With user directory "/data/u1", workflow "Orders" and
   * process id 42 on a '/' platform, the callback data is looked up under
   * "/data/u1/workflow/orders" with id "42".
   */
  protected void deleteProcessDataWaiting(final String wfKey, final QueueData queueData,
      final IBISUserEntity userEntity) {
    // delete waiting from cache
    final ExecutionDataFacade edf = dataFacade.getExecutionDataFacade();

    final String queueDataFileName = queueData.getFileName();
    final String waitingKey =
        WorkflowIOUtils.getWorkflowDataKey(userEntity, wfKey, WAITING_DIR_NAME, queueDataFileName);
    edf.removeWaitStream(waitingKey, null);

    final String waitingVarsKey = waitingKey + DOT_WFSP;
    edf.removeWaitVariables(waitingVarsKey, null);

    /*
     * delete possible AAC job
     */
    final String tmpWorkflowName = queueData.getWorkflowName();
    String userDirectory = userEntity.getUserDirectory();
    final String workflowDir =
        userDirectory + File.separator + "workflow" + File.separator + tmpWorkflowName.toLowerCase();
    IBISCore.getAACExecutionDataFacade().deleteCallbackRelatedData(
        workflowDir,
        Long.toString(queueData.getProcessId()));

    CorrelationRegistry.getInstance().unregisterWorkflowInstance(
        Long.toString(queueData.getProcessId()),
        queueData.getWorkflowName());

    logsDAO.deleteWaiting(queueData.getProcessId());
  }

  /**
   * SuspendCacheKeys derives the transaction, input and variables keys from the process id, the
   * workflow data and the file name; each key is then removed from the execution facade.
   */
  protected void deleteProcessDataSuspend(final WorkflowName wfName, final QueueData queueData)
      throws VelnonexException {
    // delete suspend stuff
    final ExecutionDataFacade edf = dataFacade.getExecutionDataFacade();
    final ModelDataFacade mdf = dataFacade.getModelDataFacade();
    final WorkflowData workflowData = mdf.getWorkflowData(wfName);

    final SuspendCacheKeys cacheKeys =
        new SuspendCacheKeys(queueData.getProcessId(), workflowData, queueData.getFileName());
    final SuspendTransactionDataKey suspendTxDataCacheKey = cacheKeys.getTransactionDataKey();
    edf.removeSuspendTransactionData(suspendTxDataCacheKey);

    final SuspendMessageKey suspendInputCacheKey = cacheKeys.getInputKey();
    edf.removeSuspendTransactionDataInputStream(suspendInputCacheKey);

    final SuspendVariablesKey suspendVarsCacheKey = cacheKeys.getVariablesKey();
    edf.removeSuspendTransactionVariables(suspendVarsCacheKey);

    logsDAO.deleteProcess(queueData.getProcessId(), 0L, null, null);
  }

  /**
   * HashMultimap.get returns an empty collection for an unknown workflow name, so a workflow
   * without retries runs no iterations. Each retry's single cache key is used for the job entry,
   * its stream and its variables.
   */
  protected void deleteProcessDataRetryFromDataFacade(final String wfName,
      final Multimap<String, RetryTaskCache> wfNameToRetriesMap) {
    // delete retry backup from cache
    final ExecutionDataFacade edf = dataFacade.getExecutionDataFacade();
    final JobDataFacade jdf = dataFacade.getJobDataFacade();
    Collection<RetryTaskCache> wfRetries = wfNameToRetriesMap.get(wfName);
    for (RetryTaskCache retry : wfRetries) {
      final String retryKey = retry.getCacheKey();
      jdf.removeRetry(retryKey);
      edf.removeRetryStream(retryKey);
      edf.removeRetryVariables(retryKey);
    }
  }

  protected void deleteProcessDataRetryFromLogsDB(final QueueData queueData) {
    logsDAO.deleteRetry(queueData.getProcessId(), queueData.getFileName());
  }

  /**
   * A plain user has no children; for a group, the user engine's list for that group name is
   * returned as is.
   */
  protected List<IBISUserEntity> getChildrenRecursively(IBISUserEntity userEntity) {
    if (userEntity.isGroup()) {
      return IBISUserEngine.getInstance()
          .getUserAndGroupsListForGroup(userEntity.getUserName());
    }
    return Collections.emptyList();
  }

  /**
   * ProcessingData stores the process id as a string, so it is compared with the decimal form of
   * the log's numeric id: 42 matches "42". Every match is deleted, and the log row is removed even
   * when nothing matched.
   */
  protected void deleteProcessDataQueued(final QueueData queueData,
      final Multimap<String, ProcessingData> wfNameToQueuedsMap) throws VelnonexException {
    Collection<ProcessingData> queuedDataForWorkflow =
        wfNameToQueuedsMap.get(queueData.getWorkflowName());
    final JobDataFacade jdf = dataFacade.getJobDataFacade();
    for (ProcessingData data : queuedDataForWorkflow){
      if (data.getProcessId().equals(Long.toString(queueData.getProcessId()))) {
        jdf.deleteQueuedRaw(data);
      }
    }    
    logsDAO.deleteProcess(queueData.getProcessId(), 0L, null, null);
  }

  /**
   * Workflow-wide log entries and all retries of the workflow are removed before the per-row
   * dispatch. Each queue log row is then routed by its status code; error and waiting rows use the
   * lowercased name for their keys.
   */
  protected void deleteProcessData(final WorkflowName wfName,
      final IBISUserEntity userEntity, final Multimap<String, RetryTaskCache> wfNameToRetriesMap,
      final Multimap<String, ProcessingData> wfNameToQueuedsMap) throws VelnonexException {
    // Delete all entries in inubitworkflow table for the deleted workflow and recently created retry
    // entries
    logsDAO.deleteVelnonexWorkflowEntries(wfName.getName());
    deleteProcessDataRetryFromDataFacade(wfName.getName(), wfNameToRetriesMap);

    final Vector<QueueData> queueLogData = logsDAO.getQueueLogData(wfName.getName());
    for (QueueData queueData : queueLogData) {
      int status = queueData.getStatus();
      switch (status) {
        case -15: // error
          deleteProcessDataError(wfName.getNameLowerCase(), queueData, userEntity);
          break;
        case -10: // waiting
          deleteProcessDataWaiting(wfName.getNameLowerCase(), queueData, userEntity);
          break;
        case -25: // suspended
          deleteProcessDataSuspend(wfName, queueData);
          break;
        case -20: // queued
          deleteProcessDataQueued(queueData, wfNameToQueuedsMap);
          break;
        // Statuses not handled above are only acted on when QueryData.isRetry accepts them; others
        // are left untouched.
        default:
          if (QueryData.isRetry(status)) {
            deleteProcessDataRetryFromLogsDB(queueData);
          }
      }

    }
  }

  /**
   * The count is read first so that one getTasks call starting at offset 0 fetches every task
   * whose client equals the user name. The count is narrowed with intValue before it is passed as
   * the limit.
   */
  protected void deleteTasks(final IBISUserEntity user) {
    final TaskAccess taskAccessor = dataFacade.getTaskAccess();
    final Filter clientFilter = new Filter("client", user.getUserName());
    Long clientTasksCount = taskAccessor.getTaskCount(clientFilter);
    Collection<Task> clientTasks =
        taskAccessor.getTasks(
            clientFilter,
            new ArrayList<>(0),
            0,
            clientTasksCount.intValue())
            .getTasks();
    for (final Task task : clientTasks) {
      taskAccessor.removeTask(task);
    }
  }

  /**
   * Collects the names of the given workflows into a set, then removes each cached timeout whose
   * workflow name is in it, skipping null entries.
   */
  protected void deleteTimeouts(Collection<WorkflowData> workflowDatas, JobDataFacade jdf) {
    Tracer.debug("Deleting timeouts");
    Set<String> userWorkflowNames = new HashSet<>(workflowDatas.size());
    for (WorkflowData wData : workflowDatas) {
      userWorkflowNames.add(wData.getWorkflowName());
    }
    Collection<TimeoutTask> timeouts =
        jdf.getTimeoutCacheValues();
    for (TimeoutTask timeout : timeouts) {
      if (timeout != null) {
        if (userWorkflowNames.contains(timeout.getWorkflowName())) {
          jdf.removeTimeout(timeout.getKey());
        }
      }
    }
  }

  /**
   * Each key of the user's local variables map is removed with null extra arguments. Any exception
   * is caught and logged, so deletion continues with tasks and the user entity.
   */
  protected void deleteLocalWfcVariables(final IBISUserEntity user) {
    final ExecutionDataFacade edf = dataFacade.getExecutionDataFacade();
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("Deleting local WFC variables for user=" + user.getUserName());
    }
    try {
      final Map<String, IBISPropertyHandler> localVars = edf.getLocalWFCVariables(user);
      for (String key : localVars.keySet()) {
        edf.removeLocalWFCVariables(key, null, null);
      }
    } catch (Exception e) {
      Tracer.error("error removing local WFC variables for user " + user.getUserName());
    }
  }
}
