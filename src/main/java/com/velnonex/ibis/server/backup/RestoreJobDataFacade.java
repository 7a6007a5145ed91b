/*
 * Wraps a JobDataFacade so that data entering the job caches during a restore first passes through
 * a list of modifiers. Adding an async job, a retry task or a timeout task calls every modifier on
 * the object before handing it on. Removing or looking up retries and timeouts, and the keyed
 * running count, first rewrite the key through the same modifiers via modifyKey. All other methods
 * forward their arguments unchanged, so reads such as getRetries or getQueued return whatever the
 * delegate holds. The modifier list is used in its given order and is never changed here.
 */
package com.velnonex.ibis.server.backup;

import com.velnonex.ibis.server.backup.restoreModifier.Modifier;
import com.velnonex.ibis.server.cache.CacheKeyValueFilter;
import com.velnonex.ibis.server.cache.NodeName;
import com.velnonex.ibis.server.data.ProcessingData;
import com.velnonex.ibis.server.datafacade.JobDataFacade;
import com.velnonex.ibis.server.log.ProcessIdWithWorkflowName;
import com.velnonex.ibis.server.retry.RetryTaskCache;
import com.velnonex.ibis.server.timeout.TimeoutTask;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.keymanager.UpdateTaskData;

import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RestoreJobDataFacade implements JobDataFacade {

    /**
     * Receives every call in the end; this class adds no caching or state of its own.
     */
    private final JobDataFacade jobDataFacade;
    /**
     * Applied in list order; with an empty list this wrapper behaves exactly like the delegate.
     */
    private final List<Modifier> modifiers;

    public RestoreJobDataFacade(final JobDataFacade jdf, final List<Modifier> modifiers) {
        this.jobDataFacade = jdf;
        this.modifiers = modifiers;
    }

    @Override
    public boolean addCron(String moduleName, long startTime) {
        return jobDataFacade.addCron(moduleName, startTime);
    }

    @Override
    public boolean hasCronAlreadyRun(String moduleName, long startTime) {
        return jobDataFacade.hasCronAlreadyRun(moduleName, startTime);
    }

    @Override
    public void addAsync(ProcessingData data) throws IOException {
        // Each modifier sees the data after the earlier ones have run. Any result of the call is
        // not used, so only changes made to the data object itself reach the delegate.
        for (Modifier modifier : modifiers) {
            modifier.modify(data);
        }
        // Delegates only after all modifiers have run; if one of them throws, the job is not
        // added.
        jobDataFacade.addAsync(data);
    }

    @Override
    public boolean fillAssociatedDataInAsyncJob(ProcessingData data) throws IOException {
        return jobDataFacade.fillAssociatedDataInAsyncJob(data);
    }

    @Override
    public IBISPropertyHandler getWfspForAsyncJob(ProcessingData data) throws IOException {
        return jobDataFacade.getWfspForAsyncJob(data);
    }

    @Override
    public boolean removeAsync(ProcessingData data) {
        return jobDataFacade.removeAsync(data);
    }

    @Override
    public Collection<ProcessingData> getQueued() {
        return jobDataFacade.getQueued();
    }

    @Override
    public boolean addRetry(RetryTaskCache retryTask) {
        // Retry tasks get the same in-order treatment before being stored.
        for (Modifier modifier : modifiers) {
            modifier.modify(retryTask);
        }
        return jobDataFacade.addRetry(retryTask);
    }

    @Override
    public boolean removeRetry(String key) {
        // The caller's key is rewritten before removal, so the delegate is asked about the
        // modified key, not the original.
        String modifiedKey = modifyKey(key);
        return jobDataFacade.removeRetry(modifiedKey);
    }

    @Override
    public void clearAllRetries() {
        jobDataFacade.clearAllRetries();
    }

    @Override
    public Set<RetryTaskCache> getRetries() {
        // Returns the delegate's set directly, with no modification on the way out.
        return jobDataFacade.getRetries();
    }

    @Override
    public Set<RetryTaskCache> getFilteredRetries(CacheKeyValueFilter<RetryTaskCache> filterKey) {
        return jobDataFacade.getFilteredRetries(filterKey);
    }

    @Override
    public int getRunningCount(String key, long queuedTime, boolean countQueued) {
        // Only this keyed overload rewrites its key.
        String modifiedKey = modifyKey(key);
        return jobDataFacade.getRunningCount(modifiedKey, queuedTime, countQueued);
    }

    @Override
    public int getProcessingCount(String key, String moduleName) {
        // Here the key is passed as given, without modifyKey.
        return jobDataFacade.getProcessingCount(key, moduleName);
    }

    @Override
    public int getRunningCount() {
        return jobDataFacade.getRunningCount();
    }

    @Override
    public int getPrevilegedRunningCount() {
        return jobDataFacade.getPrevilegedRunningCount();
    }

    @Override
    public Set<String> getQueuedAndRunningProcessIds() {
        return jobDataFacade.getQueuedAndRunningProcessIds();
    }

    @Override
    public boolean addTimeout(TimeoutTask timeoutTask) {
        // Timeout tasks are passed through every modifier before being stored, like async jobs and
        // retries.
        for (Modifier modifier : modifiers) {
            modifier.modify(timeoutTask);
        }
        return jobDataFacade.addTimeout(timeoutTask);
    }

    @Override
    public boolean removeTimeout(String key) {
        // Removal uses the rewritten key, as removeRetry does.
        String modifiedKey = modifyKey(key);
        return jobDataFacade.removeTimeout(modifiedKey);
    }

    @Override
    public Collection<TimeoutTask> getTimeoutCacheValues() {
        return jobDataFacade.getTimeoutCacheValues();
    }

    @Override
    public Collection<TimeoutTask> getFilteredTimeoutCacheValues(CacheKeyValueFilter<TimeoutTask> filterKey) {
        return jobDataFacade.getFilteredTimeoutCacheValues(filterKey);
    }

    @Override
    public void registerListeners() {
        jobDataFacade.registerListeners();
    }

    @Override
    public void fillRunningProcesses() {
        jobDataFacade.fillRunningProcesses();
    }

    @Override
    public void fillQueuedProcesses() {
        jobDataFacade.fillQueuedProcesses();
    }

    @Override
    public void suspendOrUnsuspendCronJob(String moduleName, boolean suspend) {
        jobDataFacade.suspendOrUnsuspendCronJob(moduleName, suspend);
    }

    @Override
    public void suspendOrUnsuspendQueued(Set<String> suspendIds, boolean suspend) {
        jobDataFacade.suspendOrUnsuspendQueued(suspendIds, suspend);
    }

    @Override
    public void suspendProcess(String xmlString, boolean immediately) {
        jobDataFacade.suspendProcess(xmlString, immediately);
    }

    @Override
    public void deleteQueued(String workflowName, String processId, long startTime) {
        // Workflow names and process ids are forwarded as given here and in the other queue
        // operations; no modifier touches them.
        jobDataFacade.deleteQueued(workflowName, processId, startTime);
    }

    @Override
    public void deleteQueued(HashSet<ProcessIdWithWorkflowName> processIdsToDelete) {
        jobDataFacade.deleteQueued(processIdsToDelete);
    }

    @Override
    public void stopProcess(String workflowName, String processId) {
        jobDataFacade.stopProcess(workflowName, processId);
    }

    @Override
    public void stopExecution(String processId, String moduleName, String fileName) {
        jobDataFacade.stopExecution(processId, moduleName, fileName);
    }

    @Override
    public void schedule(UpdateTaskData updateTaskData) {
        jobDataFacade.schedule(updateTaskData);
    }

    @Override
    public void cancel(UpdateTaskData updateTaskData) {
        jobDataFacade.cancel(updateTaskData);
    }

    @Override
    public void shutdownExecutorService() {
        jobDataFacade.shutdownExecutorService();
    }

    @Override
    public boolean isListenerRegistered(NodeName nodeName) {
        return jobDataFacade.isListenerRegistered(nodeName);
    }

    @Override
    public void updateTimeoutTagName(String processId, String tagName) {
        // processId and tagName go through unmodified.
        jobDataFacade.updateTimeoutTagName(processId, tagName);
    }

    @Override
    public TimeoutTask getTimeoutTask(String key) {
        // The lookup uses the rewritten key, so the result is whatever the delegate holds under
        // that modified key.
        String modifiedKey = modifyKey(key);
        return jobDataFacade.getTimeoutTask(modifiedKey);
    }

    @Override
    public boolean isUploadJarRunning(String urlIdentifier) {
        return jobDataFacade.isUploadJarRunning(urlIdentifier);
    }

    @Override
    public void cancelUploadJarToRC(String urlIdentifier) {
        jobDataFacade.cancelUploadJarToRC(urlIdentifier);
    }

    @Override
    public void clearAllTimeoutTasks() {
        jobDataFacade.clearAllTimeoutTasks();
    }

    @Override
    public void updateWorkflowNameTaskAndRetry(String oldWorkflowName, String newWorkflowName) {
        jobDataFacade.updateWorkflowNameTaskAndRetry(oldWorkflowName, newWorkflowName);
    }

    @Override
    public void clear() {
        jobDataFacade.clear();
    }

    @Override
    public void updateQueued(ProcessingData processingData) {
        // Unlike addAsync, updates to queued data bypass the modifiers.
        jobDataFacade.updateQueued(processingData);
    }

    @Override
    public void deleteQueuedRaw(ProcessingData data) {
        jobDataFacade.deleteQueuedRaw(data);
    }

    @Override
    public byte[] getQueuedData(String processId, String workflowName, String startTime, String fileName, boolean variablesContentRequest) throws VelnonexException {
        return jobDataFacade.getQueuedData(processId, workflowName, startTime, fileName, variablesContentRequest);
    }

    @Override
    public Set<ProcessingData> getAllQueued() throws IOException {
        return jobDataFacade.getAllQueued();
    }

    @Override
    public Set<ProcessingData> getFilteredQueued(CacheKeyValueFilter<ProcessingData> filterKey) throws IOException {
        return jobDataFacade.getFilteredQueued(filterKey);
    }

    @Override
    public boolean setSerialWorkflowExecution(String key) {
        return jobDataFacade.setSerialWorkflowExecution(key);
    }

    @Override
    public void deleteSerialWorkflowExecution(String key) {
        jobDataFacade.deleteSerialWorkflowExecution(key);
    }

    @Override
    public void removeLeftNodeFromSerialExecutions(String nodeThatLeftTheCluster) {
        jobDataFacade.removeLeftNodeFromSerialExecutions(nodeThatLeftTheCluster);
    }

    /**
     * Folds the key through every modifier in order, each one receiving the previous result: with
     * modifiers A then B, key k becomes B(A(k)). An empty list returns the key unchanged, and a
     * null key is passed to the modifiers as is.
     */
    private String modifyKey(String key) {
        String modifiedKey = key;
        for (Modifier modifier : modifiers) {
            modifiedKey = modifier.modifyCacheKey(modifiedKey);
        }
        return modifiedKey;
    }

}
