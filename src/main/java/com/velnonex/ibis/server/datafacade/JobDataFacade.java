package com.velnonex.ibis.server.datafacade;

import com.velnonex.ibis.server.cache.CacheKeyValueFilter;
import com.velnonex.ibis.server.cache.NodeName;
import com.velnonex.ibis.server.data.ProcessingData;
import com.velnonex.ibis.server.log.ProcessIdWithWorkflowName;
import com.velnonex.ibis.server.retry.RetryTaskCache;
import com.velnonex.ibis.server.timeout.TimeoutTask;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.keymanager.UpdateTaskData;

import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * IBIS data facade for jobs.
 */
public interface JobDataFacade {

  /**
   * This will add the cron execution notification for a given name and time.
   * @param cronName
   * @param time
   * @return
   */
  boolean addCron(String cronName, long time);

  /**
   * This will check whether a cron did already run for a given name and time.
   * @param cronName
   * @param time
   * @return
   */
  boolean hasCronAlreadyRun(String cronName, long time);

  /**
   * This will add an processing data entity to the queued processes cache.
   *
   * @param data
   */
  void addAsync(ProcessingData data) throws IOException;

  /**
   * Fill processing data with the associated data stored in the binary store.
   * @param data
   */
  boolean fillAssociatedDataInAsyncJob(ProcessingData data) throws IOException;

  /**
   * Returns variable specification properties for an async job
   * @param data the async job description data
   * @return the job spec
   */
  IBISPropertyHandler getWfspForAsyncJob(final ProcessingData data) throws IOException;

  /**
   * Counterpart of addAsync: takes the processing data entity out of the queued processes cache
   * and returns a boolean result.
   */
  boolean removeAsync(ProcessingData data);

  /**
   * @return the queued processes
   */
  Collection<ProcessingData> getQueued();

  /**
   * Registers a retry task. It is read back by getRetries and getFilteredRetries, and removed by
   * removeRetry or clearAllRetries.
   */
  boolean addRetry(RetryTaskCache task);

  /**
   * Removes a retry by its process id, not by its task object, so callers need only the process
   * id.
   */
  boolean removeRetry(String processID);

  /**
   * Drops every registered retry task. removeRetry drops one at a time.
   */
  void clearAllRetries();

  /**
   * Returns all registered retry tasks as a set.
   */
  Set<RetryTaskCache> getRetries();

  /**
   * Returns only the retry tasks accepted by the given filter. getRetries returns them all.
   */
  Set<RetryTaskCache> getFilteredRetries(final CacheKeyValueFilter<RetryTaskCache> filter);

  /**
   * Returns the number of running processes for a given name.
   *
   * @param workflowName         the workflow name
   * @param userId               the user id
   * @param includeNonPersistent whether to include the non persistent running processes.
   * @return the total number of running processes
   */
  int getRunningCount(final String workflowName, final long userId, final boolean includeNonPersistent);

  /**
   * Returns the number of processes for a specific workflow.
   *
   * @param workflowName The name of the workflow.
   * @param processId    The id of the workflow.
   * @return The number of processes.
   */
  int getProcessingCount(final String workflowName, final String processId);

  /**
   * @return the runningCount
   */
  int getRunningCount();

  /**
   * Returns all repriviliged processes.
   *
   * @return the repriviligedRunningCount
   */
  int getPrevilegedRunningCount();

  /**
   * Initializes the workflows mapped to their process id.
   */
  void fillRunningProcesses();

  /**
   * Initializes the queued processes mapped to their names.
   */
  void fillQueuedProcesses();

  /**
   * Returns the distinct ids of all the workflows currently queued or running.
   */
  Set<String> getQueuedAndRunningProcessIds();

  /**
   * Registers a timeout task. It is read back by getTimeoutTask, getTimeoutCacheValues and
   * getFilteredTimeoutCacheValues.
   */
  boolean addTimeout(TimeoutTask timeoutTask);

  /**
   * Removes a timeout task by name, not by task object.
   */
  boolean removeTimeout(final String name);

  /**
   * Returns all registered timeout tasks. getFilteredTimeoutCacheValues returns a subset.
   */
  Collection<TimeoutTask> getTimeoutCacheValues();

  /**
   * Returns only the timeout tasks accepted by the given filter.
   */
  Collection<TimeoutTask> getFilteredTimeoutCacheValues(final CacheKeyValueFilter<TimeoutTask> filter);

  /**
   * This will register the required listeners.
   */
  void registerListeners();

  /**
   * This will suspend or unsuspend a provided cron job.
   * @param cronName
   * @param suspend
   */
  void suspendOrUnsuspendCronJob(final String cronName, final boolean suspend);

  /**
   * This will suspend or unsuspend queued entries.
   *
   * @param processIds
   * @param suspended
   */
  void suspendOrUnsuspendQueued(final Set<String> processIds, final boolean suspended);

  /**
   * This will suspend or unsuspend running processes.
   * @param processId
   * @param suspend
   */
  void suspendProcess(final String processId, final boolean suspend);

  /**
   * This will delete suspended entries.
   *
   * @param name
   * @param version
   * @param customData
   */
  void deleteQueued(final String name, final String version,
                    final long customData);

  /**
   * This will delete suspended entries defined by a collection
   * of process ids.
   * @param processIds
   */
  void deleteQueued(final HashSet<ProcessIdWithWorkflowName> processIds);

  /**
   * This will abort a workflow by it's process id.
   * @param processId
   * @param processIdToStart
   */
  void stopProcess(final String processId, final String processIdToStart);

  /**
   * This will abort a workflow by it's process id.
   *
   * @param processMessage
   * @param processId
   * @param processIdToStart
   */
  void stopExecution(final String processMessage, final String processId, final String processIdToStart);

  /**
   * Allows to schedule a generic task.
   *
   * @param updateTaskData Task to be scheduled
   */
  void schedule(final UpdateTaskData updateTaskData);

  /**
   * Allows to cancel a generic task.
   *
   * @param updateTaskData Task which needs to be cancelled
   */
  void cancel(final UpdateTaskData updateTaskData);

  /**
   * Allows to shutdown the executor service used for scheduling.
   */
  void shutdownExecutorService();

  /**
   * This can be used to check if a message listener is already registered.
   * @param nodeName
   * @return
   */
  boolean isListenerRegistered(final NodeName nodeName);

  /**
   * This will update all tasks with the corrsponding oldName to the newName.
   * @param oldName
   * @param newName
   */
  void updateTimeoutTagName(final String oldName, final String newName);

  /**
   * This will return the timeout task for a give key.
   * @param tag
   * @return
   */
  TimeoutTask getTimeoutTask(final String tag);

  /**
   * This will check whether an upload job is running or not.
   * @param processId
   * @return
   */
  boolean isUploadJarRunning(final String processId);

  /**
   * This will cancel an upload job.
   * @param processId
   */
  void cancelUploadJarToRC(final String processId);

  /**
   * This will clear all timeout tasks.
   */
  void clearAllTimeoutTasks();

  /**
   * This will update the workflowname for all relating tasks and retry-objects.
   * @param oldWorkflowName
   * @param newWorkflowName
   */
  void updateWorkflowNameTaskAndRetry(final String oldWorkflowName,
                                      final String newWorkflowName);

  /**
   * This will clear all internal cached sets and maps.
   */
  void clear();


  /**
   * Returns the queued process entities.
   *
   * @return the queued processes
   */
  Set<ProcessingData> getAllQueued() throws IOException;

  /**
   * This will return all processdata objects that are valid for the given filter.
   * @param filter
   *
   * @return
   * @throws IOException
   */
  Set<ProcessingData> getFilteredQueued(final CacheKeyValueFilter<ProcessingData> filter) throws IOException;

  /**
   * This will update a ProcessingData object of a queued process in the map.
   * @param data
   */
  void updateQueued(final ProcessingData data);

  /**
   * This will delete a ProcessingData object of a queued process from the map.
   * The data object will not be modified
   * @param data
   */
  void deleteQueuedRaw(ProcessingData data);

  /**
   * Returns the queued data for a workflow execution.
   * @param wfID
   * @param variant
   * @param processId
   * @param formatName
   * @param zipResult
   * @return
   * @throws VelnonexException
   */
  byte[] getQueuedData(final String wfID, final String variant,
          final String processId, final String formatName, final boolean zipResult) throws VelnonexException;

  /**
   * This will set the serial execution for a given workflow model.
   *
   * @param workflowName
   * @return
   */
  boolean setSerialWorkflowExecution(final String workflowName);

  /**
   * This will delete the serial execution for a given workflow model.
   * @param workflowName
   */
  void deleteSerialWorkflowExecution(final String workflowName);

  /**
   * This will remove the serial executions of a server node which left.
   * @param oldNode
   */
  void removeLeftNodeFromSerialExecutions(String oldNode);
}
