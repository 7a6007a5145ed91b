/*
 * Keeps the cluster-wide bookkeeping for scheduled work: queued asynchronous jobs, the last start
 * time of each cron module, timeout and retry tasks, and which node owns each serially executed
 * workflow. Each of these is held in its own cache, while the input payload and wfsp of a queued
 * job live in a binary store beside the queue entry. Most public methods change a cache on the
 * calling node and then broadcast a small callable, so that each node's scheduler or cron job
 * instance updates its local state. Callables that carry the caller's node name return early on
 * that node, because the caller has already done the local part. When the node runs in SINGLE mode
 * or the cluster has one member, the broadcasts are skipped and the local schedulers are used
 * directly, and remote callables act only after registerListeners has set the static readiness
 * flag on their node.
 */
package com.velnonex.ibis.server.datafacade.binarystore;

import com.velnonex.ibis.plugins.utils.IBISPluginStreamUtils;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.IBISCore;
import com.velnonex.ibis.server.IBISMultiScheduler;
import com.velnonex.ibis.server.IBISSchedulerThread;
import com.velnonex.ibis.server.IBISTransactionManager;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.cache.Cache;
import com.velnonex.ibis.server.cache.CacheKey;
import com.velnonex.ibis.server.cache.CacheKeyValueFilter;
import com.velnonex.ibis.server.cache.CacheManager;
import com.velnonex.ibis.server.cache.MembershipEvent;
import com.velnonex.ibis.server.cache.MembershipListener;
import com.velnonex.ibis.server.cache.NodeName;
import com.velnonex.ibis.server.cache.distexec.CacheCallable;
import com.velnonex.ibis.server.cache.distexec.DistributedExecutorService;
import com.velnonex.ibis.server.cache.distexec.DistributedTaskBuilder;
import com.velnonex.ibis.server.cluster.NodeConfiguration;
import com.velnonex.ibis.server.cluster.RemoteOperationsLoggingUtil;
import com.velnonex.ibis.server.connectionController.IBISConnectionController;
import com.velnonex.ibis.server.data.ProcessingData;
import com.velnonex.ibis.server.data.RestartTransaction;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.datafacade.DataFacade;
import com.velnonex.ibis.server.datafacade.JobDataFacade;
import com.velnonex.ibis.server.datafacade.binarystore.execution.ExecutionDataBinaryStoreUtil;
import com.velnonex.ibis.server.datafacade.binarystore.execution.VariablesBinaryStoreWrapper;
import com.velnonex.ibis.server.datafacade.cache.AbstractDataCacheFacade;
import com.velnonex.ibis.server.datafacade.cache.CacheConfigurations;
import com.velnonex.ibis.server.datafacade.cache.LockedCacheEntryUpdater;
import com.velnonex.ibis.server.log.ProcessIdWithWorkflowName;
import com.velnonex.ibis.server.retry.RetryTaskCache;
import com.velnonex.ibis.server.timeout.TimeoutTask;
import com.velnonex.ibis.server.utils.QueueManager;
import com.velnonex.ibis.utils.CollectionUtil;
import com.velnonex.ibis.utils.FastByteArrayInputStream;
import com.velnonex.ibis.utils.FastByteArrayOutputStream;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.concurrent.NamedThreadFactory;
import com.velnonex.ibis.utils.io.LazyInitInputStream;
import com.velnonex.ibis.utils.keymanager.UpdateTaskData;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.io.IOUtils;

/**
 * The caches come from the inherited getCacheAndAddToCachesList, and remote work goes through the
 * distributed executor service. Beyond those cache and store handles, the only state is the static
 * readiness flag and the static local thread pool.
 */
public class JobDataBinaryStoreFacade extends AbstractDataCacheFacade implements JobDataFacade {

    /**
     * Static so that the nested static callables, which run on whichever node receives them, can
     * log through the same tracer.
     */
    protected static final IBISTracer Tracer = IBISTracer.getTracer(JobDataBinaryStoreFacade.class);

    /**
     * Per-JVM readiness flag, false until registerListeners runs. While it is false, every
     * callable that checks it answers with a neutral value (0, false or an empty string) or skips
     * its action, and ClusterEventListener ignores departures. ListenerRegisteredCallable reports
     * this flag, so isListenerRegistered can ask another node whether it is ready. Being static,
     * it is shared by every instance of this facade in the JVM.
     */
    static boolean readyForAcceptingCalls = false;
    /**
     * Local cached pool for fire-and-forget work: the remote broadcasts after addCron,
     * removeAsync, addRetry and removeRetry, and the deferred binary store deletions in
     * removeAsync. Several methods declare a local variable with the same name for the distributed
     * executor service, which shadows this field inside them. After shutdownExecutorService,
     * submit on this pool throws RejectedExecutionException.
     */
    static final ExecutorService executorService = Executors.newCachedThreadPool(new NamedThreadFactory(JobDataBinaryStoreFacade.class));

    //cron executions
    private final Cache<Long> cronExecutionCache;
    //queued
    private final Cache<ProcessingData> asyncQueueCache;
    /**
     * Holds the input payload of each queued asynchronous job, at the path
     * ExecutionDataBinaryStoreUtil derives from the job's unique cache key. addAsync writes it,
     * fillAssociatedDataInAsyncJob reads it lazily and removeAsync copies it into memory.
     * deleteQueuedRaw deletes it, and so does the background task that follows removeAsync.
     */
    private final BinaryStore asyncQueueInputBinaryStore;
    /**
     * Wraps the same store passed to the constructor and holds the wfsp of each queued job under
     * the unique cache key plus ".wfsp" (see getAsyncQueueWfspKey), so the wfsp is kept out of the
     * cached ProcessingData.
     */
    private final VariablesBinaryStoreWrapper asyncQueueWfspBinaryStore;

    //timeout
    private final Cache<TimeoutTask> timeoutCache;
    // retry cache
    private final Cache<RetryTaskCache> retryCache;

    //serial execution cache
    private final Cache<String> serialWorkflowExecutionCache;

    /**
     * Fetches the five caches by configuration and registers them with the superclass, and the
     * queue input store and the wfsp wrapper both use the one uncached store given here. Listeners
     * are not added here: registerListeners must run afterwards before remote callables on this
     * node start acting.
     */
    public JobDataBinaryStoreFacade(CacheManager cm, BinaryStore unCachedPersistedBinaryStore) {
        super(cm);

        Tracer.debug("-----CACHE----- JobDataBinaryStoreFacade: constructor");

        cronExecutionCache = getCacheAndAddToCachesList(CacheConfigurations.EXECUTION_CRON);
        asyncQueueCache = getCacheAndAddToCachesList(CacheConfigurations.EXECUTION_QUEUE);

        asyncQueueInputBinaryStore = unCachedPersistedBinaryStore;
        asyncQueueWfspBinaryStore = new VariablesBinaryStoreWrapper(unCachedPersistedBinaryStore);

        timeoutCache = getCacheAndAddToCachesList(CacheConfigurations.EXECUTION_TIMEOUT);
        retryCache = getCacheAndAddToCachesList(CacheConfigurations.EXECUTION_RETRY);

        // Values in this cache are node names. setSerialWorkflowExecution stores the claiming
        // node, and deleteSerialWorkflowExecution and removeLeftNodeFromSerialExecutions compare
        // against it.
        serialWorkflowExecutionCache = getCacheAndAddToCachesList(CacheConfigurations.SERIAL_WORKFLOW_EXECUTIONS);

        Tracer.debug("JobDataBinaryStoreFacade: initialized cronExecutionCache = " + cronExecutionCache);
    }

    @Override
    public void shutdownExecutorService() {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("shutdownExecutorService:");
        }
        executorService.shutdownNow();
    }

    @Override
    public boolean isListenerRegistered(NodeName nodeName) {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("isListenerRegistered: nodeName = " + nodeName);
        }
        boolean returnVal = false;
        try {
            final DistributedExecutorService executorService = cm.getAdvancedExecutorService();
            final DistributedTaskBuilder<Boolean> taskBuilder = executorService.createDistributedTaskBuilder(new ListenerRegisteredCallable());
            final CompletableFuture<Boolean> result = executorService.execute(nodeName, taskBuilder.build());
            returnVal = result.get();
        } catch (Throwable t) {
            Tracer.error("isListenerRegistered: nodeName = " + nodeName, t);
        }
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("isListenerRegistered: returnVal = " + returnVal);
        }
        return returnVal;
    }

    @Override
    public void updateTimeoutTagName(String processId, String tagName) {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("updateTimeoutTagName: processId=  " + processId + ", tagName = " + tagName);
        }
        executeEverywhereSynchron(new UpdateTimeoutTagName(processId, tagName));
    }

    @Override
    public void registerListeners() {
        Tracer.debug("registerListeners:");
        cm.addListener(new ClusterEventListener());
        readyForAcceptingCalls = true;
        Tracer.debug("registerListeners: end");
    }

    @Override
    public void fillQueuedProcesses() {
        Tracer.debug( "fillQueuedProcesses:");
        int count = IBISController.getInstance().getSchedulerInstance().fillAsynchronQueuedIntoQueueManager();

        if (isSingleModeCluster()) {
            count += IBISController.getInstance().getSchedulerInstance().fillSynchronQueuedIntoQueueManager();
        } else {
            count += this.executeEverywhereSynchron(new FillSynchronQueuedProcessCallable());
        }
        Tracer.debug("fillQueuedProcesses: filled running processes on all nodes; count = " + count);
    }

    @Override
    public void fillRunningProcesses() {
        Tracer.debug("fillRunningProcesses:");
        int count = 0;

        if (isSingleModeCluster()) {
            count = IBISTransactionManager.getInstance().fillRunningProcessIntern();
        } else {
            count += this.executeEverywhereSynchron(new FillRunningProcessCallable());
        }
        Tracer.debug("fillRunningProcesses: filled running processes on all nodes; count = " + count);
    }

    /**
     * Blocking variant: it waits for every node's answer and returns their sum.
     */
    private int executeEverywhereSynchron(CacheCallable<Integer> callable) {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("executeEverywhereSynchron:");
        }
        return executeEverywhere(callable, false);
    }

    /**
     * Sends the callable to every node. With async true the futures are dropped and 0 is returned
     * at once, so results and remote failures are never seen by the caller. With async false each
     * future is awaited in turn without a timeout, and a failing node is logged and skipped, so
     * the total undercounts instead of throwing. For example, answers of 2, a failure and 4 give
     * 6.
     */
    private int executeEverywhere(CacheCallable<Integer> callable, boolean async) {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("executeEverywhere: async = " + async);
        }
        final DistributedExecutorService executorService = cm.getExecutorService();
        final DistributedTaskBuilder<Integer> taskBuilder = executorService.createDistributedTaskBuilder(callable);
        final List<CompletableFuture<Integer>> results = executorService.executeEverywhere(taskBuilder.build());
        int totalCount = 0;

        if (!async) {
            for (CompletableFuture<Integer> future : results) {
                try {
                    int countForNode = future.get();
                    Tracer.debug("executeEverywhere: got DistributedCallable result: i = " + countForNode);
                    totalCount += countForNode;
                } catch (Exception ex) {
                    Tracer.error("executeEverywhere: ignore", ex);
                }
            }
        }

        if (Tracer.isDebugEnabled()) {
            Tracer.debug("executeEverywhere: count = " + totalCount);
        }
        return totalCount;
    }

    /**
     * Runs one callable on the named node and blocks until it ends. Any failure is logged and
     * swallowed, so the caller cannot tell success from failure.
     */
    private void executeOnNode(CacheCallable<Void> callable, String nodeName) {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("executeOnNode: nodeName = " + nodeName);
        }
        final DistributedExecutorService executorService = cm.getExecutorService();
        final DistributedTaskBuilder<Void> taskBuilder = executorService.createDistributedTaskBuilder(callable);
        final CompletableFuture<Void> result = executorService.execute(NodeName.nodeName(nodeName), taskBuilder.build());
        try {
            result.get();
        } catch (Exception ex) {
            Tracer.error("executeOnNode: ignore", ex);
        }
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("executeOnNode:end");
        }
    }

    @Override
    public void suspendProcess(String xmlString, boolean immediately) {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("suspendProcess: immediately = " + immediately);
        }
        int i = executeEverywhereSynchron(new SuspendProcessCallable(xmlString, immediately));

        if (Tracer.isDebugEnabled()) {
            Tracer.debug("suspendProcess: end after " + i +" remote calls");
        }
    }

    @Override
    public void stopExecution(String processId, String moduleName, String fileName) {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("stopExecution: workflowName = " + processId + ", moduleName = " + moduleName +", fileName = " + fileName);
        }
        int counter = executeEverywhereSynchron(new StopExecutionCallable(processId, moduleName, fileName));
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("stopExecution: end after " + counter +" remote calls");
        }
    }

    @Override
    public void stopProcess(String workflowName, String processId) {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("stopProcess: workflowName = " + workflowName + ", processId = " + processId);
        }
        int counter = executeEverywhereSynchron(new StopProcessCallable(workflowName, processId));
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("stopProcess: end after " + counter +" remote calls");
        }
    }

    @Override
    public void suspendOrUnsuspendQueued(Set<String> suspendIds, boolean suspend) {
        final boolean debug = Tracer.isDebugEnabled();
        if (debug) {
            Tracer.debug("suspendQueued: suspendIds = " + suspendIds + ", suspend = " + suspend);
        }
        int counter = executeEverywhereSynchron(new QueuedSuspendCallable(suspendIds, suspend));

        if (debug) {
            Tracer.debug("suspendQueued: end after " + counter +" remote calls");
        }
    }

    @Override
    public void suspendOrUnsuspendCronJob(String moduleName, boolean suspend) {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("setSuspendCronJob: moduleName = " + moduleName + ", suspend = " + suspend);
        }
        executeEverywhereSynchron(new CronJobSuspendCallable(moduleName, suspend));
    }

    @Override
    public void schedule(UpdateTaskData updateTaskData) {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("schedule: updateTaskData = " + updateTaskData);
        }

        executeEverywhere(new ScheduleUpdateKeysTaskCallable(updateTaskData, false), false);
    }

    @Override
    public void cancel(UpdateTaskData updateTaskData) {
        // Unlike schedule, updateTaskData is dereferenced here before anything is sent, so a null
        // value throws NullPointerException on the caller. The same callable with cancel set makes
        // each ready node cancel the key locally.
        Tracer.debugf("cancel: key = %s", updateTaskData.getKey());
        executeEverywhere(new ScheduleUpdateKeysTaskCallable(updateTaskData, true), false);
    }

    @Override
    public boolean hasCronAlreadyRun(String moduleName, long startTime) {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("hasCronAlreadyRun: moduleName = " + moduleName + ", startTime = " + new Date(startTime));
        }
        boolean hasCronAlreadyRun = false;

        if (!isSingleModeCluster()) {
            Long lastStartTime = cronExecutionCache.get(new CacheKey(moduleName));

            if (lastStartTime != null) {
                hasCronAlreadyRun = startTime <= lastStartTime;
            }
        }

        if (Tracer.isDebugEnabled()) {
            Tracer.debug("hasCronAlreadyRun: return hasCronAlreadyRun = " + hasCronAlreadyRun);
        }

        return hasCronAlreadyRun;
    }

    @Override
    public boolean addCron(final String moduleName, final long startTime) {
        final boolean debug = Tracer.isDebugEnabled();
        if (debug) {
            Tracer.debug("addCron: key = moduleName = " + moduleName + ", startTime = " + startTime + ", startTime = " + new Date(startTime));
        }
        if (isSingleModeCluster()) {
            if (debug) {
                Tracer.debug("addCron: isSingleModeCluster return true");
            }
            return true;
        }
        CacheKey moduleNameCacheKey = new CacheKey(moduleName);
        LockedCacheEntryUpdater<Long> updater = new LockedCacheEntryUpdater<Long>("addCron", cronExecutionCache, moduleNameCacheKey) {
            @Override
            public boolean shouldUpdate(Long oldValue) {
                if (debug) {
                    Tracer.debug("shouldUpdate: oldValue = " + oldValue);
                }
                // A missing entry counts as 0, so a first call succeeds for any positive
                // startTime, but a startTime of 0 or below is never recorded on an empty entry.
                // With 1000 stored, 1000 is refused and 2000 replaces it.
                long lastStart = oldValue != null ? oldValue : 0;

                if (debug) {
                    Tracer.debug("shouldUpdate: lastStart = " + lastStart + ", startTime > lastStart = " + (startTime > lastStart));
                }
                return startTime > lastStart;
            }

            @Override
            public Long getNewValue(Long oldValue) {
                if (debug) {
                    Tracer.debug("getNewValue: oldValue = " + oldValue);
                }
                // The old value is ignored, because shouldUpdate has already ensured startTime is
                // larger.
                return startTime;
            }
        };

        updater.lockAndPerform();

        // Read only after lockAndPerform returns; it decides both the return value and whether the
        // broadcast below is sent.
        boolean isAdded = updater.isUpdatePerformed();

        if (debug) {
            Tracer.debug("addCron: isAdded = " + isAdded + ", key = " + moduleName);
        }

        // After a win, other nodes are told in the background to drop queued copies of this cron
        // run, and CronQueuedRemoverCallable skips this node. addCron returns without waiting, and
        // the per-node results are only logged.
        if (isAdded) {
            executorService.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        final DistributedTaskBuilder<Boolean> distributedTaskBuilder = cm.getExecutorService().createDistributedTaskBuilder(
                                new CronQueuedRemoverCallable(moduleName, startTime, cm.getNodeName().getName()));
                        final List<CompletableFuture<Boolean>> results = cm.getExecutorService().executeEverywhere(distributedTaskBuilder.build());

                        if (debug) {
                            Tracer.debug("addCron: after remote call");
                        }

                        for (CompletableFuture<Boolean> future : results) {
                            try {
                                final boolean cronQueuedRemoved = future.get();
                                if (debug) {
                                    Tracer.debug("addCron: got DistributedCallable result: removed = " + cronQueuedRemoved);
                                }
                            } catch (Exception ex) {
                                Tracer.error("addCron: ignore", ex);
                            }
                        }

                    } catch (Throwable t) {
                        Tracer.error("addCron: ignore", t);
                    }
                }
            });
        }
        return isAdded;
    }

    /**
     * Adds ProcessingData into cache
     * @param data
     */
    @Override
    public void addAsync(ProcessingData data) throws IOException {
        // The steps run in a fixed order: the input payload and the wfsp go to the binary store
        // before the ProcessingData enters the queue cache. So any reader that finds the cache
        // entry, such as fillAssociatedDataInAsyncJob or AddConvertAsyncCallable on another node,
        // can already load its associated data. An IOException while saving the payload propagates
        // before anything is cached.
        boolean debug = Tracer.isDebugEnabled();
        if (debug) {
            Tracer.debug("addAsync: add to cache processing data = " + data + ", uniqueCacheKey = " + data.getUniqueCacheKey());
        }
        CacheKey uniqueCacheKey = new CacheKey(data.getUniqueCacheKey());

        final InputStream[] inputStreams = data.getInputStreams();
        // Only the first input stream is stored and further streams in the array are ignored; a
        // null or empty array stores no payload.
        if (inputStreams != null && inputStreams.length > 0 && inputStreams[0] != null) {
            if (debug) {
                Tracer.debug("addAsync: save input stream in cache, uniqueCacheKey = " + uniqueCacheKey.getName());
            }

            OutputStream out = null;
            try {
                out = asyncQueueInputBinaryStore.getOutputStream(
                        ExecutionDataBinaryStoreUtil.getBinaryPathWithoutIBISRoot(uniqueCacheKey.getName()));
                IBISPluginStreamUtils.readStream(inputStreams[0], out);
            } finally {
                // Both streams are closed even if copying fails, so the caller's input stream is
                // consumed and closed by this call either way.
                IOUtils.closeQuietly(inputStreams[0]);
                IOUtils.closeQuietly(out);
            }

        }

        IBISPropertyHandler wfsp = data.getWorkflowSystemProperties();
        if (wfsp != null) {
            if (debug) {
                Tracer.debugf("addAsync: add to asyncQueueWfspCache workflowSystemProperties, uniqueCacheKey=%s, size=%s", uniqueCacheKey.getName(), wfsp.size());
            }
            asyncQueueWfspBinaryStore.put(getAsyncQueueWfspKey(uniqueCacheKey), wfsp);
            // Clears the wfsp on the caller's object before caching it, so the cached entry
            // carries no wfsp. fillAssociatedDataInAsyncJob and removeAsync put it back from the
            // store.
            data.setWorkflowSystemProperties(null);
        }

        // IGNORE_RETURN_VALUES is passed because the previous value is not used, and an existing
        // entry under the same key is overwritten.
        asyncQueueCache.withFlags(Cache.Flag.IGNORE_RETURN_VALUES).put(uniqueCacheKey, data);
        if (debug) {
            Tracer.debug("addAsync: after put uniqueCacheKey = " + uniqueCacheKey.getName());
        }

        // In cluster mode every other node gets AddConvertAsyncCallable, which loads the entry
        // just cached and hands it to its scheduler's addConversion. The call waits for all
        // answers, and any failure is logged, so addAsync still returns normally.
        if (!isSingleModeCluster()) {
            try {
                final long startTime = System.currentTimeMillis();
                AddConvertAsyncCallable callable = new AddConvertAsyncCallable(uniqueCacheKey.getName(), cm.getNodeName().getName());
                DistributedTaskBuilder<Boolean> distributedTaskBuilder = cm.getExecutorService().createDistributedTaskBuilder(callable);
                final List<CompletableFuture<Boolean>> results = cm.getExecutorService().executeEverywhere(distributedTaskBuilder.build());

                if (debug) {
                    Tracer.debug("addAsync: after remote call");
                }

                for (CompletableFuture<Boolean> future : results) {
                    try {
                        boolean b = future.get();
                        if (debug) {
                            Tracer.debug("addAsync: got DistributedCallable result: addedToConvert = " + b);
                        }
                    } catch (Exception ex) {
                        Tracer.error("addAsync: ignore", ex);
                    }
                }
                // The logged duration covers the whole broadcast and the wait for every node.
                RemoteOperationsLoggingUtil.logRemoteOpDuration(Tracer, System.currentTimeMillis() -startTime, "addAsync: AddConvertAsyncCallable");
            } catch (Throwable t) {
                Tracer.error("addAsync: ignore", t);
            }
        }
        if (debug) {
            Tracer.debug("addAsync: end, uniqueCacheKey =  " + uniqueCacheKey.getName());
        }
    }

    /**
     * The wfsp entry sits next to the payload under the same name plus a suffix: for a key named
     * job-7 the wfsp key is job-7.wfsp.
     */
    private static String getAsyncQueueWfspKey(CacheKey inputCacheKey) {
        return inputCacheKey.getName() + ".wfsp";
    }

    /**
     * Gets the input message (as an InputStream) from cache and set it inside of
     * the ProcessingData object
     * @param data
     */
    @Override
    public boolean fillAssociatedDataInAsyncJob(ProcessingData data) throws IOException {
        // Returns false and leaves data unchanged when the queue cache has no entry for its key.
        // Otherwise it sets the wfsp only if one is stored, so an existing wfsp on data is kept
        // when the store has none, and it attaches the payload as a lazy stream.
        final boolean debug = Tracer.isDebugEnabled();
        if (debug) {
            Tracer.debug("fillAssociatedDataInAsyncJob: begin processingData = " + data + " uniqueCacheKey = " + data.getUniqueCacheKey());
        }
        final CacheKey key = new CacheKey(data.getUniqueCacheKey());
        boolean returnValue = null != asyncQueueCache.get(key);

        if (returnValue) {
            if (debug) {
                Tracer.debug("fillAssociatedDataInAsyncJob: value got from asyncQueueCache for key = " + key.getName());
            }
            IBISPropertyHandler wfsp = asyncQueueWfspBinaryStore.get(getAsyncQueueWfspKey(key));
            if (debug) {
                Tracer.debug("fillAssociatedDataInAsyncJob: after get wfsp from asyncQueueWfspCache, wfsp == null = " + (wfsp == null));
            }
            if (wfsp != null) {
                data.setWorkflowSystemProperties(wfsp);
            }

            if (debug) {
                Tracer.debug("fillAssociatedDataInAsyncJob: get input stream from asyncQueueWfspCache");
            }

            final BinaryPath binaryPath = ExecutionDataBinaryStoreUtil.getBinaryPathWithoutIBISRoot(key.getName());
            // The binary store is opened only when the stream is first read, so attaching the
            // payload costs nothing until the job consumes it. The length below is still asked of
            // the store right away.
            InputStream in = new LazyInitInputStream() {
                @Override
                protected InputStream createInputStream() throws IOException {
                    return asyncQueueInputBinaryStore.getInputStream(binaryPath);
                }
            };

            data.setInputStream(in, asyncQueueInputBinaryStore.length(binaryPath));
        } else {
            if (debug) {
                Tracer.debug("fillAssociatedDataInAsyncJob: there is no value in asyncQueueCache for key = " + key.getName());
            }
        }
        if (debug) {
            Tracer.debug("fillAssociatedDataInAsyncJob: method end, processingData = " + data + " key = " + key.getName());
        }
        return returnValue;
    }

    @Override
    public IBISPropertyHandler getWfspForAsyncJob(ProcessingData data) throws IOException {
        // Returns null both when the job is no longer queued and when it is queued without a
        // stored wfsp. The store is read only after the cache check.
        final boolean debug = Tracer.isDebugEnabled();
        if (debug) {
            Tracer.debug("Before getWfspForAsyncJob: processingData = " + data + " uniqueCacheKey = " + data.getUniqueCacheKey());
        }
        final CacheKey key = new CacheKey(data.getUniqueCacheKey());
        if (!asyncQueueCache.containsKey(key)) {
            return null;
        }
        if (debug) {
            Tracer.debug("After getWfspForAsyncJob: processingData = " + data + " uniqueCacheKey = " + data.getUniqueCacheKey());
        }
        return asyncQueueWfspBinaryStore.get(getAsyncQueueWfspKey(key));
    }

    /**
     * Gets the values of the queue cache as a set
     * @return
     */
    @Override
    public Set<ProcessingData> getAllQueued() throws IOException {
        // Copies the cache values into a new set, so the result does not follow later cache
        // changes and equal entries collapse into one.
        return new HashSet<ProcessingData>(asyncQueueCache.values());
    }

    @Override
    public Set<ProcessingData> getFilteredQueued(CacheKeyValueFilter<ProcessingData> filterKey) throws IOException {

        // Only values accepted by the filter are drained from the cache's iterator into a new set.
        return CollectionUtil.closableIteratorToSet(asyncQueueCache
                .valuesIterable(filterKey).iterator());
    }

    /**
     * Deletes Queued process with specific workflow name and pid
     *
     * @param workflowName - workflow name
     * @param processId - process id
     */
    @Override
    public void deleteQueued(String workflowName, String processId, long startTime) {
        // Wraps the single job in a one-element set and uses the bulk path, so the cluster
        // broadcast is the same for one job as for many.
        final HashSet<ProcessIdWithWorkflowName> pidToDeleteContainer = new HashSet<ProcessIdWithWorkflowName>(1);
        ProcessIdWithWorkflowName processIdWithWorkflowName = new ProcessIdWithWorkflowName(processId, workflowName, startTime);
        pidToDeleteContainer.add(processIdWithWorkflowName);
        Tracer.debug("deleteQueued: workflowName = " + workflowName + ", processId = " + processId);
        deleteQueued(pidToDeleteContainer);
    }

    /**
     * Deletes Queued processes with specific workflow names and pids
     *
     * @param processIdsToDelete - Collection of process ids
     */
    @Override
    public void deleteQueued(HashSet<ProcessIdWithWorkflowName> processIdsToDelete) {
        // Each job is first deleted from this node's scheduler. Of the entries it returns,
        // asynchronous ones also lose their queue cache entry, payload and wfsp through
        // deleteQueuedRaw, while synchronous ones are only dropped from the scheduler.
        for (ProcessIdWithWorkflowName data : processIdsToDelete) {
            final String workflowName = data.getWorkflowName();
            final String processId = data.getProcessId();
            final long startTime = data.getStartTime();
            final Vector<ProcessingData> deletedProcessingData;
            Tracer.debugf("deleteQueued: workflowName = %s, processId = %s", workflowName, processId);
            // Both branches hand startTime through unchanged, since the else branch runs only when
            // it is 0 and passes 0L.
            if (startTime != 0) {
                deletedProcessingData = IBISController.getInstance().getSchedulerInstance().deleteQueued(workflowName, processId, false, startTime);
            } else {
                deletedProcessingData = IBISController.getInstance().getSchedulerInstance().deleteQueued(workflowName, processId, false, 0L);
            }
            for(ProcessingData processingData : deletedProcessingData) {
                if(!processingData.isSynchronousMode()){
                    deleteQueuedRaw(processingData);
                }
            }
        }
        // Other nodes then delete the same jobs from their schedulers via DeleteQueuedCallable,
        // which skips this node. The broadcast is waited on: a failure to send propagates to the
        // caller after the local deletion, while per-node failures are logged.
        if (!isSingleModeCluster()) {
            DistributedTaskBuilder<Boolean> distributedTaskBuilder = cm.getExecutorService().createDistributedTaskBuilder(new DeleteQueuedCallable(processIdsToDelete, cm.getNodeName().getName()));
            final List<CompletableFuture<Boolean>> results = cm.getExecutorService().executeEverywhere(distributedTaskBuilder.build());
            for (CompletableFuture<Boolean> future : results) {
                try {
                    boolean b = future.get();
                    Tracer.debugf("deleteQueued: got DistributedCallable result: removed = %s", b);
                } catch (Throwable t) {
                    Tracer.error("deleteQueued: ignore", t);
                }
            }
        }
    }

    /**
     * Delete async facts in cache and binary store.
     *
     * @param data - ProcessingData from queue to be deleted.
     */
    @Override
    public void deleteQueuedRaw(ProcessingData data) {
        // Removes the three pieces of a queued asynchronous job. Its queue cache entry goes first,
        // so lookups that check the cache stop finding it, then its input payload and its wfsp in
        // the binary store.
        final boolean debug = Tracer.isDebugEnabled();
        final CacheKey key = new CacheKey(data.getUniqueCacheKey());
        if (debug) {
            Tracer.debug("deleteQueuedRaw: delete processingData=" + data + " key = " + key.getName());
        }
        asyncQueueCache.remove(key);
        asyncQueueInputBinaryStore.remove(ExecutionDataBinaryStoreUtil.getBinaryPathWithoutIBISRoot(key.getName()));
        asyncQueueWfspBinaryStore.removeNoReturnValue(getAsyncQueueWfspKey(key));
    }

    /**
     * Two-phase lookup. First every node is asked whether its scheduler holds the entry, and the
     * first non-empty node name wins. The caller's own node always answers "" and is never
     * searched here. Then only the winning node is asked for the bytes: the saved workflow system
     * properties when variablesContentRequest is set, otherwise a copy of the input. Throws
     * VelnonexException when no node has the entry, and always in single mode. If the second call
     * fails, an empty array is returned instead of an exception.
     */
    @Override
    public byte[] getQueuedData(String processId, String workflowName, String startTime, String fileName, boolean variablesContentRequest) throws VelnonexException {

        if (Tracer.isDebugEnabled()) {
            Tracer.debug("getQueuedData: processId = " + processId + ", workflowName = " + workflowName + ", startTime = " + startTime + ", fileName = " + fileName);
        }

        // Single mode never searches other nodes, so the task cannot be found through this path.
        if (isSingleModeCluster()) {
            throw new VelnonexException("Queue task [" + fileName + "] not found!");
        }

        final DistributedExecutorService executorService = cm.getExecutorService();
        final DistributedTaskBuilder<String> taskBuilder = executorService.createDistributedTaskBuilder(
                new GetQueuedCallable(processId, workflowName, startTime, fileName, variablesContentRequest, cm.getNodeName().getName()));

        final List<CompletableFuture<String>> results = executorService.executeEverywhere(taskBuilder.build());

        // The loop stops at the first node that names itself. A failed future leaves nodeName as
        // it was, which is still "", because any earlier non-empty answer would have ended the
        // loop.
        String nodeName = "";
        for (CompletableFuture<String> future : results) {
            try {
                nodeName = future.get();
                Tracer.debug("getQueuedData: got DistributedCallable result: nodeName = " + nodeName);
                if (StringUtil.isSet(nodeName)) {
                    break;
                }
            } catch (Exception ex) {
                Tracer.error("getQueuedData: ignore", ex);
            }
        }

        // The second request goes only to the node found above. GetQueuedDataCallable answers with
        // an empty array when the entry has vanished meanwhile or is an asynchronous process, so
        // an empty result does not tell those cases apart from a failed call.
        if (StringUtil.isSet(nodeName)) {
            final DistributedTaskBuilder<byte[]> taskBuilder2 = executorService.createDistributedTaskBuilder(
                    new GetQueuedDataCallable(processId, workflowName, startTime, fileName, variablesContentRequest, cm.getNodeName().getName()));

            final CompletableFuture<byte[]> future = executorService.execute(NodeName.nodeName(nodeName), taskBuilder2.build());
            try {
                return future.get();
            } catch (Exception ex) {
                Tracer.error("getQueuedData: ignore", ex);
                return new byte[0];
            }
        } else {
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("getQueuedData: queued data not found");
            }
            throw new VelnonexException("Queue task [" + fileName + "] not found!");
        }
    }

    @Override
    public boolean setSerialWorkflowExecution(String key) {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("setSerialWorkflowExecution; workflow '" + key + "'");
        }

        final boolean successfullyPut = serialWorkflowExecutionCache.putIfAbsent(new CacheKey(key), getCacheManager().getNodeName().getName()) == null;

        if (Tracer.isDebugEnabled()) {
            Tracer.debug("setSerialWorkflowExecution: return " + successfullyPut + " for workflow '" + key + "'");
        }
        return successfullyPut;
    }

    @Override
    public void deleteSerialWorkflowExecution(String key) {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("deleteSerialWorkflowExecution; key '" + key + "'");
        }

        String removedNode = serialWorkflowExecutionCache.remove(new CacheKey(key));
        if (removedNode == null) {
            Tracer.error("Error: workflow '" + key + "'(key) could not be removed from cache 'SERIAL_WF_EXECS'");
        } else if (!this.getCacheManager().getNodeName().getName().equals(removedNode)) {
            Tracer.error("Error: removed workflow '" + key + "'(key) from cache 'SERIAL_WF_EXECS' for another node ('" + removedNode + "')");
        }
    }

    @Override
    public void removeLeftNodeFromSerialExecutions(String nodeThatLeftTheCluster) {

        if (this.getCacheManager().isCoordinator()) { // assures that exactly one node does the cache operation

            for (Map.Entry<CacheKey, String> entry : serialWorkflowExecutionCache.entrySet()) {
                if (nodeThatLeftTheCluster.equals(entry.getValue())) {
                    serialWorkflowExecutionCache.remove(entry.getKey());
                }
            }
        }
    }
    
    @Override
    public boolean removeAsync(final ProcessingData data) {
    	final boolean debug = Tracer.isDebugEnabled();
        if (debug) {
            Tracer.debug("removeAsync: begin processingData=" + data + "uniqueCacheKey = " + data.getUniqueCacheKey());
        }
        boolean isRemoved = false;
        final CacheKey key = new CacheKey(data.getUniqueCacheKey());
        if (!asyncQueueCache.containsKey(key)) {
            if (debug) {
                Tracer.debug("removeAsync: return false, asyncQueueCache does not contain key = " + key.getName());
            }
            return false;
        } else {
            isRemoved = null != asyncQueueCache.remove(key);
            if (isRemoved) {
                if (debug) {
                    Tracer.debug("removeAsync: value removed for this node from asyncQueueCache uniqueCacheKey = " + key.getName());
                }
                if (!isSingleModeCluster()) {
                    executorService.submit(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (debug) {
                                    Tracer.debug("removeAsync: before remote call key = " + key.getName());
                                }
                                DistributedTaskBuilder<Boolean> distributedTaskBuilder = cm.getExecutorService().createDistributedTaskBuilder(
                                        new RemoveAsyncCallable(key.getName(), cm.getNodeName().getName()));
                                final List<CompletableFuture<Boolean>> results = cm.getExecutorService().executeEverywhere(distributedTaskBuilder.build());
                                if (debug) {
                                    Tracer.debug("removeAsync: after remote call key = " + key.getName());
                                }
                                for (CompletableFuture<Boolean> future : results) {
                                    try {
                                        boolean b = future.get();
                                        if (debug) {
                                            Tracer.debug("removeAsync: got DistributedCallable result: removed="+ b +", key=" + key.getName());
                                        }
                                    } catch (Exception ex) {
                                        Tracer.error("removeAsync: ignore", ex);
                                    }
                                }

                            } catch (Throwable t) {
                                Tracer.error("removeAsync: ignore", t);
                            }
                        }
                    });
                }
                // The wfsp and the payload are read into data on this thread before their store
                // entries are deleted in the background, so data keeps its content even though the
                // stored copies are about to go.
                removeWfspFromStoreAndPutInProcessingData(data, key);
                if (debug) {
                    Tracer.debug("removeAsync: before remove input stream from asyncQueueWfspCache key = " + key.getName());
                }
                removeInputMsgFromStoreAndPutInProcessingData(data, key);

                if (debug) {
                    Tracer.debug("removeAsync: after remove input stream from asyncQueueWfspCache, key = " + key.getName());
                }
            } else {
                if (debug) {
                    Tracer.debug("removeAsync: value not removed from asyncQueueCache for uniqueCacheKey = " + key);
                }
            }
            if (debug) {
                Tracer.debug("removeAsync: method end");
            }
            return isRemoved;
        }
    }

    @Override
    public boolean isUploadJarRunning(String xmlUrlIdentifiers) {
        Tracer.debug("isUploadJarRunning: start");
        final DistributedExecutorService executorService = cm.getExecutorService();
        final CacheCallable<Boolean> callable = new CheckIfRunningUploadJarToRC(xmlUrlIdentifiers);
        final DistributedTaskBuilder<Boolean> taskBuilder = executorService.createDistributedTaskBuilder(callable);
        final List<CompletableFuture<Boolean>> results = executorService.executeEverywhere(taskBuilder.build());
        boolean isUploadRunning = false;
        for (CompletableFuture<Boolean> future : results) {
            boolean isUploadRunningOnNode = false;
            try {
                isUploadRunningOnNode = future.get();
                Tracer.debugf("isUploadJarRunning: got DistributedCallable result; isUploadRunningOnNode=%s", isUploadRunningOnNode);
            } catch (Exception e) {
                Tracer.error("isUploadJarRunning: ignore", e);
            }
            if (isUploadRunningOnNode) {
                isUploadRunning = true;
            }
        }
        Tracer.debugf("isUploadJarRunning: return %s", isUploadRunning);
        return isUploadRunning;
    }

    @Override
    public void cancelUploadJarToRC(String xmlUrlIdentifiers) {
        Tracer.debug("cancelUploadJarToRC: start");
        final DistributedExecutorService executorService = cm.getExecutorService();
        final CacheCallable<Void> callable = new CancelUploadJarToRc(xmlUrlIdentifiers);
        final DistributedTaskBuilder<Void> taskBuilder = executorService.createDistributedTaskBuilder(callable);
        final List<CompletableFuture<Void>> results = executorService.executeEverywhere(taskBuilder.build());
        for (CompletableFuture<Void> future : results) {
            try {
                future.get();
            } catch (Exception e) {
                Tracer.error("cancelUploadJarToRC: ignore", e);
            }
        }
        Tracer.debug("cancelUploadJarToRC: done");
    }

    @Override
    public Collection<ProcessingData> getQueued() {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("getQueued:");
        }
        return asyncQueueCache.values();
    }

    /**
     * Copies the whole payload into memory before removing it from the store. If the store cannot
     * be opened, the error is logged, data keeps its previous input stream, and the stored payload
     * stays in place, because the deletion below runs only when a stream was obtained.
     */
    private void removeInputMsgFromStoreAndPutInProcessingData(final ProcessingData data, final CacheKey key) {
        final BinaryPath binaryPath = ExecutionDataBinaryStoreUtil.getBinaryPathWithoutIBISRoot(key.getName());
        final long startTime = System.currentTimeMillis();
        InputStream inputStream = null;
        try {
            inputStream = asyncQueueInputBinaryStore.getInputStream(binaryPath);
        } catch (IOException e) {
            Tracer.error("removeInputMsgFromStoreAndPutInProcessingData: error getting inputStream from asyncQueueInputBinaryStore; key: " + key.getName(), e);
        }
        if (inputStream != null) {
            OutputStream outputStream;
            try {
                outputStream = new FastByteArrayOutputStream();
                IBISPluginStreamUtils.readStream(inputStream, outputStream);
                // The output stream is declared as OutputStream, so it is cast back to reach
                // toByteArray, and the bytes then back a fresh in-memory stream on data.
                data.setInputStream(new FastByteArrayInputStream(((FastByteArrayOutputStream)outputStream).toByteArray()));
                RemoteOperationsLoggingUtil.logRemoteOpDuration(Tracer, System.currentTimeMillis() - startTime, "removeInputMsgFromStoreAndPutInProcessingData()");
            } catch (IOException e) {
                Tracer.error("removeInputMsgFromStoreAndPutInProcessingData:", e);
            } finally {
                IOUtils.closeQuietly(inputStream);
            }

            // Deletion is deferred to the local pool and is submitted only after the copy above
            // has finished on this thread.
            executorService.submit(new Runnable() {
                @Override
                public void run() {
                    asyncQueueInputBinaryStore.remove(binaryPath);
                }
            });
        }

    }

    /**
     * Sets whatever the store returns as the wfsp of data, which can be null, then deletes the
     * store entry in the background. The logged duration is taken when that deletion ends, so it
     * includes the read as well.
     */
    private void removeWfspFromStoreAndPutInProcessingData(final ProcessingData data, final CacheKey key) {
        final long startTime = System.currentTimeMillis();
        final String asyncQueueWfspKey = getAsyncQueueWfspKey(key);
        try {
            data.setWorkflowSystemProperties(asyncQueueWfspBinaryStore.get(asyncQueueWfspKey));
        } catch (IOException e) {
            Tracer.error("removeWfspFromStoreAndPutInProcessingData: error setting WorkflowSystemProperties from asyncQueueWfspBinaryStore; key: " + key.getName(), e);
        }

        executorService.submit(new Runnable() {
            @Override
            public void run() {
                asyncQueueWfspBinaryStore.removeNoReturnValue(asyncQueueWfspKey);
                RemoteOperationsLoggingUtil.logRemoteOpDuration(Tracer, System.currentTimeMillis() - startTime, "removeWfspFromStoreAndPutInProcessingData()");
            }
        });
    }

    @Override
    public int getRunningCount(String key, long queuedTime, boolean countQueued) {
       if (isSingleModeCluster()) {
           return IBISController.getInstance().getSchedulerInstance().getRunningCount(key, queuedTime, false);
       } else {
           int count = executeEverywhereSynchron(new RunningWorkflowsCallable(key, queuedTime, cm.getNodeName().getName(), countQueued));

           if (Tracer.isDebugEnabled()) {
               Tracer.debugf("getRunningCount: count = %s, key = %s, queuedTime = %s ms", count, key, queuedTime);
           }
           return count;
       }
    }

    @Override
    public int getProcessingCount(String key, String moduleName) {
        Tracer.debug("getRunningCount: key = " + key + ", moduleName = " + moduleName);
        int count = IBISController.getInstance().getSchedulerInstance().getProcessingCount(key, moduleName);

        if (!isSingleModeCluster()) {
            count += executeEverywhereSynchron(new ProcessingCountCallable(key, moduleName, cm.getNodeName().getName()));
        }

        Tracer.debug("getRunningCount: count = " + count + ", key = " + key + ", moduleName = " + moduleName);
        return count;
    }

    @Override
    public int getRunningCount() {
        Tracer.debug("getRunningCount: ");
        if (isSingleModeCluster()) {
            return IBISSchedulerThread.getTransactionRunningSizeOnNode();
        } else {
            int count = executeEverywhereSynchron(new RunningWorkflowsCallable());
            Tracer.debug("getRunningCount: count = " + count);
            return count;
        }
    }

    @Override
    public int getPrevilegedRunningCount() {
        Tracer.debug("getRunningCount: ");
        int count = 0;
        if (isSingleModeCluster()) {
            return IBISSchedulerThread.getPrevilegedThreadTransactionRunningSizeOnNode();
        } else {
            Tracer.debug("getRunningCount: count = " + count);
            return count;
        }
    }

    @Override
    public Set<String> getQueuedAndRunningProcessIds() {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("getQueuedAndRunningProcessIds:");
        }
        HashSet<String> processIds = new HashSet<String>();

        final DistributedExecutorService executorService = cm.getExecutorService();
        final DistributedTaskBuilder<Set<String>> taskBuilder = executorService.createDistributedTaskBuilder(
                new QueuedAndRunningProcessIdsCallable());

        final List<CompletableFuture<Set<String>>> results = executorService.executeEverywhere(taskBuilder.build());

        for (CompletableFuture<Set<String>> future : results) {
            try {
                processIds.addAll(future.get());
                if (Tracer.isDebugEnabled()) {
                    Tracer.debug("getQueuedAndRunningProcessIds: processIds = " + processIds);
                }
            } catch (Exception ex) {
                Tracer.error("getQueuedAndRunningProcessIds: ignore", ex);
            }
        }

        if (Tracer.isDebugEnabled()) {
            Tracer.debug("getQueuedAndRunningProcessIds: end processIds = " + processIds);
        }
        return processIds;
    }

    @Override
    public Set<RetryTaskCache> getRetries() {
        Tracer.debug("getRetries:");
        return new HashSet<RetryTaskCache>(retryCache.values());
    }

    @Override
    public Set<RetryTaskCache> getFilteredRetries(CacheKeyValueFilter<RetryTaskCache> filterKey) {
        Tracer.debug("getFilteredRetries:");

        return CollectionUtil.closableIteratorToSet(retryCache
                .valuesIterable(filterKey).iterator());
    }

    @Override
    public void updateWorkflowNameTaskAndRetry(String oldWorkflowName, String newWorkflowName) {

        if (Tracer.isDebugEnabled()) {
            Tracer.debug("updateWorkflowName: oldWorkflowName = " + oldWorkflowName + ", newWorkflowName = " + newWorkflowName);
        }
        executeEverywhereSynchron(new UpdateWorkflowNameTaskAndRetryCallable(oldWorkflowName, newWorkflowName));
    }

    @Override
    public void updateQueued(ProcessingData processingData) {
        final boolean debug = Tracer.isDebugEnabled();
        if (debug) {
            Tracer.debug("Before updateQueued: processingData = " + processingData);
        }
        CacheKey key = new CacheKey(processingData.getUniqueCacheKey());

        if (asyncQueueCache.containsKey(key)) {
            ProcessingData tmp = asyncQueueCache.remove(key);
            if (tmp != null) {
                if (Tracer.isDebugEnabled()) {
                    Tracer.debug("updateQueued: tmp != null, put new processingData");
                }
                asyncQueueCache.withFlags(Cache.Flag.IGNORE_RETURN_VALUES).put(key, processingData);
            }
        }
        if (debug) {
            Tracer.debug("After updateQueued: processingData = " + processingData);
        }
    }

    @Override
    public boolean addRetry(final RetryTaskCache retryTask) {
        final boolean debug = Tracer.isDebugEnabled();
        if (debug) {
            Tracer.debug("addRetry: begin, retryTask = " + retryTask + " key = " + retryTask.getCacheKey());
        }
        CacheKey key = new CacheKey(retryTask.getCacheKey());
        final boolean added = null == retryCache.putIfAbsent(key, retryTask);

        if (added) {
            if (!isSingleModeCluster()) {
                executorService.submit(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            DistributedTaskBuilder<Boolean> distributedTaskBuilder = cm.getExecutorService().createDistributedTaskBuilder(
                                    new ScheduleRetryCallable(key.getName(), cm.getNodeName().getName()));
                            final List<CompletableFuture<Boolean>> results = cm.getExecutorService().executeEverywhere(distributedTaskBuilder.build());
                            if (debug) {
                                Tracer.debug("addRetry: after remote call, key = " + key);
                            }
                            for (CompletableFuture<Boolean> future : results) {
                                try {
                                    boolean b = future.get();
                                    if (debug) {
                                        Tracer.debug("addRetry: got DistributedCallable result: scheduled = " + b);
                                    }
                                } catch (Exception ex) {
                                    Tracer.error("addRetry: ignore", ex);
                                }
                            }

                        } catch (Throwable t) {
                            Tracer.error("addRetry: ignore", t);
                        }
                    }
                });
            }
        }
        if (debug) {
            Tracer.debug("addRetry: end, added = " + added + ", key = " + key.getName());
        }
        return added;
    }

    @Override
    public boolean removeRetry(final String key) {
        final boolean debug = Tracer.isDebugEnabled();
        if (debug) {
            Tracer.debug("removeRetry: key = " + key);
        }
        final CacheKey cacheKey = new CacheKey(key);
        boolean removed = false;

        try {
            removed = null != retryCache.remove(cacheKey);

            if (removed) {
                if (!isSingleModeCluster()) {
                    executorService.submit(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (debug) {
                                    Tracer.debug("removeRetry: before remote call RemoveRetryCallable, key = " + key);
                                }
                                DistributedTaskBuilder<Boolean> distributedTaskBuilder = cm.getExecutorService().createDistributedTaskBuilder(
                                        new RemoveRetryCallable(key, cm.getNodeName().getName()));
                                final List<CompletableFuture<Boolean>> results = cm.getExecutorService().executeEverywhere(distributedTaskBuilder.build());

                                if (debug) {
                                    Tracer.debug("removeRetry: after remote call, key = " + key);
                                }

                                for (CompletableFuture<Boolean> future : results) {
                                    try {
                                        boolean b = future.get();
                                        if (debug) {
                                            Tracer.debug("removeRetry: got DistributedCallable result: removed = " + b);
                                        }
                                    } catch (Exception ex) {
                                        Tracer.error("removeRetry: ignore", ex);
                                    }
                                }

                            } catch (Throwable t) {
                                Tracer.error("removeRetry: ignore", t);
                            }
                        }
                    });
                }
            }
        } catch (Throwable ex) {
            Tracer.error("removeRetry:", ex);
        }
        Tracer.debug("removeRetry: removed = " + removed + ", key = " + key);
        return removed;
    }

    @Override
    public void clearAllRetries() {
        retryCache.clear();
    }

    @Override
    public boolean addTimeout(final TimeoutTask timeoutTask) {
        final boolean debug = Tracer.isDebugEnabled();
        if (debug) {
            Tracer.debug("addTimeout: begin, timeoutTask = " + timeoutTask + " key = " + timeoutTask.getKey());
        }
        final CacheKey key = new CacheKey(timeoutTask.getKey());
        boolean added = false;

        if (!timeoutCache.containsKey(key)) {
            timeoutCache.put(key, timeoutTask);
            added = true;
        }
        if (added) {
            if (!isSingleModeCluster()) {
                executeEverywhereAsynchron(new ScheduleTimeoutCallable(key.getName(), cm.getNodeName().getName()));
            }
        }
        if (debug) {
            Tracer.debug("addTimeout: end, added = " + added + ", key = " + key.getName());
        }
        return added;
    }

    /**
     * Fire-and-forget variant: it returns 0 at once, and remote failures are not observed.
     */
    private int executeEverywhereAsynchron(CacheCallable<Integer> callable) {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("executeEverywhereAsynchron:");
        }

        return executeEverywhere(callable, true);
    }

    /**
     * Recomputed on every call: true when this node is configured SINGLE or the cluster currently
     * has one member. A three-node cluster gives false, but after two members leave, the same
     * calls take the local-only paths.
     */
    private boolean isSingleModeCluster() {
        boolean isSingleModeCluster = isSingleMode() || 1 == cm.getClusterSize();
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("isSingleModeCluster: isSingleModeCluster = " + isSingleModeCluster);
        }
        return isSingleModeCluster;
    }

    private boolean isSingleMode() {
        boolean isSingleMode = NodeConfiguration.NodeOperationMode.SINGLE.equals(IBISController.getNodeConfiguration().getOperationMode());
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("isSingleMode: isSingleMode = " + isSingleMode);
        }
        return isSingleMode;
    }
    @Override
    public boolean removeTimeout(String key) {
        final boolean debug = Tracer.isDebugEnabled();
        final CacheKey cacheKey = new CacheKey(key);
        boolean removed = false;

        try {
            if (timeoutCache.containsKey(cacheKey)) {
                if (debug) {
                    Tracer.debug("removeTimeout: key = " + key);
                }
                removed = null != timeoutCache.remove(cacheKey);

                if (removed) {
                    if (!isSingleModeCluster()) {
                        executeEverywhereAsynchron(new RemoveTimeoutCallable(key, cm.getNodeName().getName()));
                    }
                }
            } else {
                if (debug) {
                    Tracer.debug("removeTimeout: timeoutCache does not contains key = " + key);
                }
            }
        } catch (Throwable ex) {
            Tracer.error("removeTimeout:", ex);
        }

        if (debug) {
            Tracer.debug("removeTimeout: removed = " + removed + ", key = " + key);
        }
        return removed;
    }

    @Override
    public TimeoutTask getTimeoutTask(String key) {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("getTimeoutTask: key = " + key);
        }
        return timeoutCache.get(new CacheKey(key));
    }

    @Override
    public void clearAllTimeoutTasks() {
        timeoutCache.clear();
    }

    @Override
    public Collection<TimeoutTask> getTimeoutCacheValues() {
        Tracer.debug("getTimeoutCacheValues:");
        return timeoutCache.values();
    }

    @Override
    public Collection<TimeoutTask> getFilteredTimeoutCacheValues(CacheKeyValueFilter<TimeoutTask> filterKey) {
        Tracer.debug("getTimeoutCacheValues:");
        return CollectionUtil.closableIteratorToList(timeoutCache
                .valuesIterable(filterKey).iterator());
    }

    /**
     * Carries the whole id set and the caller's node name. The caller has already deleted locally,
     * so that node answers false.
     */
    static class DeleteQueuedCallable implements CacheCallable<Boolean> {

        private static final long serialVersionUID = 1L;

        private final String nodeName;
        private final HashSet<ProcessIdWithWorkflowName> processesToBeDeleted;

        public DeleteQueuedCallable(HashSet<ProcessIdWithWorkflowName> processesToBeDeleted, String nodeName) {
            this.processesToBeDeleted = processesToBeDeleted;
            this.nodeName = nodeName;
        }

        @Override
        public Boolean call(CacheManager cm) throws Exception {
            // An unready node answers false without deleting anything. The result is true once the
            // loop ends, even when no scheduler exists or nothing matched.
            if (!readyForAcceptingCalls) {
                Tracer.debug("DeleteQueuedCallable.call: !readyForAcceptingCalls, return false");
                return false;
            }
            if (nodeName != null && nodeName.equals(cm.getNodeName().getName())) {
                Tracer.debugf("DeleteQueuedCallable.call: local call, return false, nodeName = %s", nodeName);
                return false;
            }
            Tracer.debugf("DeleteQueuedCallable.call: nodeName = %s", nodeName);

            try {
                IBISMultiScheduler schedulerInstance = IBISController.getInstance().getSchedulerInstance();
                if (schedulerInstance != null) {
                    for (ProcessIdWithWorkflowName pData : processesToBeDeleted) {
                        deleteQueuedFromCallable(cm, schedulerInstance, pData.getWorkflowName(), pData.getProcessId(), pData.getStartTime());
                    }
                }
                return true;
            } catch (Throwable t) {
                Tracer.error("DeleteQueuedCallable.call:", t);
            }
            return false;
        }

        /**
         * Drops the jobs from this node's scheduler and removes the queue cache entry of each
         * asynchronous one. The binary store is not touched here.
         */
        private void deleteQueuedFromCallable(CacheManager cm, IBISMultiScheduler schedulerInstance, String workflowName, String processId, long startTime) {
            final boolean debug = Tracer.isDebugEnabled();
            if (debug) {
                Tracer.debug("Before deleteQueuedFromCallable: try delete");
            }

            final Vector<ProcessingData> deleted = schedulerInstance.deleteQueued(workflowName, processId, false, startTime);

            if (!deleted.isEmpty()) {
                if (debug) {
                    Tracer.debug("deleteQueuedFromCallable: deleteQueued is not empty");
                }
                final Cache<ProcessingData> processingDataCache = cm.getCache(CacheConfigurations.EXECUTION_QUEUE).withFlags(Cache.Flag.IGNORE_RETURN_VALUES);

                for (ProcessingData data : deleted) {
                    if (!data.isSynchronousMode()) {
                        // delete the entry in cache
                        final CacheKey key = new CacheKey(data.getUniqueCacheKey());
                        Tracer.debug("deleteQueuedFromCallable: try delete key = " + key.getName());
                        processingDataCache.remove(key);
                    }
                }
            }
            if (debug) {
                Tracer.debug("After deleteQueuedFromCallable: try delete");
            }

        }
    }

    /**
     * Removes the key from this node's scheduler pool after another node has claimed the job in
     * removeAsync. It answers false when not ready, on the claiming node, or without a scheduler.
     */
    static class RemoveAsyncCallable implements CacheCallable<Boolean> {

        private static final long serialVersionUID = 1L;

        private final String key;
        private final String nodeName;

        public RemoveAsyncCallable(String key, String nodeName) {
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("RemoveAsyncCallable: constructor, key = " + key + ", nodeName = " + nodeName);
            }
            this.key = key;
            this.nodeName = nodeName;
        }

        @Override
        public Boolean call(CacheManager cm) throws Exception {
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("RemoveAsyncCallable.call:begin key =" + key + ", nodeName = " + nodeName);
            }
            if (!readyForAcceptingCalls) {
                Tracer.debug("RemoveAsyncCallable.call: !readyForAcceptingCalls, return false");
                return false;
            }
            if (nodeName != null && nodeName.equals(cm.getNodeName().getName())) {
                Tracer.debug("RemoveAsyncCallable.call: local call, return false, nodeName" + nodeName);
                return false;
            }

            try {
                IBISMultiScheduler schedulerInstance = IBISController.getInstance().getSchedulerInstance();
                if (schedulerInstance != null) {
                    return schedulerInstance.removeFromPool(key);
                }
            } catch (Throwable t) {
                Tracer.error("RemoveAsyncCallable.call:", t);
            }
            return false;
        }
    }

    /**
     * Runs on nodes other than the adding one and reads the entry back from the queue cache, which
     * addAsync filled before broadcasting. Entries missing workflow or module data are not handed
     * to addConversion, and true means this node's scheduler accepted the job.
     */
    static class AddConvertAsyncCallable implements CacheCallable<Boolean> {

        private static final long serialVersionUID = 1L;

        private final String key;
        private final String nodeName;

        public AddConvertAsyncCallable(String key, String nodeName) {
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("AddConvertAsyncCallable: constructor, key = " + key + ", nodeName = " + nodeName);
            }
            this.key = key;
            this.nodeName = nodeName;
        }

        @Override
        public Boolean call(CacheManager cm) throws Exception {
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("AddConvertAsyncCallable.call:begin key =" + key + ", nodeName = " + nodeName);
            }
            if (!readyForAcceptingCalls) {
                Tracer.debug("AddConvertAsyncCallable.call: !readyForAcceptingCalls, return false");
                return false;
            }
            if (nodeName != null && nodeName.equals(cm.getNodeName().getName())) {
                Tracer.debugf("AddConvertAsyncCallable.call: local call, return false, nodeName = %s, key = %s" , nodeName, key);
                return false;
            }

            try {
                IBISMultiScheduler schedulerInstance = IBISController.getInstance().getSchedulerInstance();
                if (schedulerInstance != null) {
                    ProcessingData processingData = cm.getCache(CacheConfigurations.EXECUTION_QUEUE).get(new CacheKey(key));
                    if (processingData == null) {
                        if (Tracer.isDebugEnabled()) {
                            Tracer.debug("AddConvertAsyncCallable.call: processingData == null, key = " + key);
                        }
                    } else if (processingData.getWorkflowData() == null || processingData.getModuleData() == null) {
                        if (Tracer.isDebugEnabled()) {
                            Tracer.debug("AddConvertAsyncCallable.call: not added to processing, processingData.getWorkflowData = " + processingData.getWorkflowData()
                                    + ", processingData.getModuleData = " + processingData.getModuleData() + ", key = " + key);
                        }
                    } else {
                        try {
                            schedulerInstance.addConversion(processingData);
                            if (Tracer.isDebugEnabled()) {
                                Tracer.debug("AddConvertAsyncCallable.call: end, return true, addConversion, key = " + key + ", processingData = " + processingData);
                            }
                            return true;
                        } catch (InterruptedException ex) {
                            Tracer.error("AddConvertAsyncCallable.call:", ex);
                        }
                    }
                }
            } catch (Throwable t) {
                Tracer.error("AddConvertAsyncCallable.call:", t);
            }
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("call: end, return false, key = " + key);
            }
            return false;
        }
    }

    /**
     * Has no caller check, so schedule and cancel do not exclude the calling node. Each node
     * answers 1 when it scheduled or cancelled, and 0 when not ready, when updateTaskData is null
     * or when the cron job call failed, so the sum counts the nodes that acted.
     */
    static class ScheduleUpdateKeysTaskCallable implements CacheCallable<Integer> {

        private static final long serialVersionUID = 1L;

        private final UpdateTaskData updateTaskData;
        private final boolean cancel;

        public ScheduleUpdateKeysTaskCallable(UpdateTaskData updateTaskData, boolean cancel) {
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("ScheduleUpdateKeysTaskCallable: updateTaskData = " + updateTaskData + ", cancel = " + cancel);
            }
            this.updateTaskData = updateTaskData;
            this.cancel = cancel;
        }

        @Override
        public Integer call(CacheManager cm) throws Exception {
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("ScheduleUpdateKeysTaskCallable.call: updateTaskData = " + updateTaskData);
            }
            if (!readyForAcceptingCalls) {
                if (Tracer.isDebugEnabled()) {
                    Tracer.debug("ScheduleUpdateKeysTaskCallable.call: !readyForAcceptingCalls, return 0");
                }
                return 0;
            }

            try {
                if (updateTaskData != null) {
                    if (cancel) {
                        IBISController.getInstance().getCronJobInstance().cancelLocal(updateTaskData.getKey());
                    } else {
                        IBISController.getInstance().getCronJobInstance().scheduleLocal(updateTaskData);
                    }
                    if (Tracer.isDebugEnabled()) {
                        Tracer.debug("ScheduleUpdateKeysTaskCallable.call: end, scheduled timeout, updateTaskData = " + updateTaskData);
                    }
                    return 1;
                }
            } catch (Throwable t) {
                Tracer.error("ScheduleTimeoutCallable.call:", t);
            }
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("ScheduleTimeoutCallable.call: end, return 0, updateTaskData = " + updateTaskData);
            }
            return 0;
        }
    }

    /**
     * Skips the adding node and unready ones, and loads the task by key through IBISCore's job
     * data facade; if the entry is gone by then, nothing is scheduled. It returns 0 in every case,
     * so the sum carries no information.
     */
    static class ScheduleTimeoutCallable implements CacheCallable<Integer> {

        private static final long serialVersionUID = 1L;

        private final String key;
        private final String nodeName;

        public ScheduleTimeoutCallable(String key, String nodeName) {
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("ScheduleTimeoutCallable: constructor, key = " + key + ", nodeName = " + nodeName);
            }
            this.key = key;
            this.nodeName = nodeName;
        }

        @Override
        public Integer call(CacheManager cm) throws Exception {
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("ScheduleTimeoutCallable.call:begin key =" + key + ", nodeName = " + nodeName + ", readyForAcceptingCalls = " + readyForAcceptingCalls);
            }
            if (readyForAcceptingCalls && !cm.getNodeName().getName().equals(nodeName)) {

                TimeoutTask timeoutTask = IBISCore.getAACJobDataFacade().getTimeoutTask(key);

                if (timeoutTask != null) {
                    IBISController.getInstance().getCronJobInstance().scheduleTimeout(timeoutTask);
                }
            } else {
                if (Tracer.isDebugEnabled()) {
                    Tracer.debug("ScheduleTimeoutCallable.call: do nothing for key = " + key);
                }
            }
            return 0;
        }
    }

    /**
     * Skips the removing node and unready ones; elsewhere, the timeout is removed from the cron
     * job instance. It returns 0 in every case.
     */
    static class RemoveTimeoutCallable implements CacheCallable<Integer> {

        private static final long serialVersionUID = 1L;

        private final String key;
        private final String nodeName;

        public RemoveTimeoutCallable(String key, String nodeName) {
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("RemoveTimeoutCallable: constructor, key = " + key + ", nodeName = " + nodeName);
            }
            this.key = key;
            this.nodeName = nodeName;
        }

        @Override
        public Integer call(CacheManager cm) throws Exception {
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("RemoveTimeoutCallable.call:begin key =" + key + ", nodeName = " + nodeName + ", readyForAcceptingCalls = " + readyForAcceptingCalls);
            }
            if (readyForAcceptingCalls && !(cm.getNodeName().getName().equals(nodeName))) {
                IBISController.getInstance().getCronJobInstance().removeTimeout(key);
            } else {
                if (Tracer.isDebugEnabled()) {
                    Tracer.debug("RemoveTimeoutCallable.call: do nothing for key = " + key);
                }
            }
            return 0;
        }
    }

    /**
     * Skips the adding node and unready ones, reads the retry from the retry cache on this node
     * and schedules it locally. It returns true only when the retry was found and scheduled.
     */
    static class ScheduleRetryCallable implements CacheCallable<Boolean> {

        private static final long serialVersionUID = 1L;

        private final String key;
        private final String nodeName;

        public ScheduleRetryCallable(String key, String nodeName) {
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("ScheduleRetryCallable: constructor, key = " + key + ", nodeName = " + nodeName);
            }
            this.key = key;
            this.nodeName = nodeName;
        }

        @Override
        public Boolean call(CacheManager cm) throws Exception {
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("ScheduleRetryCallable.call:begin key =" + key + ", nodeName = " + nodeName);
            }
            if (!readyForAcceptingCalls) {
                if (Tracer.isDebugEnabled()) {
                    Tracer.debug("ScheduleRetryCallable.call: !readyForAcceptingCalls, return false");
                }
                return false;
            }
            if (nodeName != null && nodeName.equals(cm.getNodeName().getName())) {
                if (Tracer.isDebugEnabled()) {
                    Tracer.debug("ScheduleRetryCallable.call: local call, return false, nodeName" + nodeName);
                }
                return false;
            }
            try {
                RetryTaskCache retryTask = cm.getCache(CacheConfigurations.EXECUTION_RETRY).get(new CacheKey(key));

                if (retryTask != null) {

                    IBISController.getInstance().getCronJobInstance().scheduleLocal(retryTask);
                    if (Tracer.isDebugEnabled()) {
                        Tracer.debug("ScheduleRetryCallable.call: end, scheduled retry, key = " + key + " retryTask" + retryTask);
                    }
                    return true;
                } else {
                    if (Tracer.isDebugEnabled()) {
                        Tracer.debug("ScheduleRetryCallable.call: not scheduled because retryTask == null, key = " + key);
                    }
                }
            } catch (Throwable t) {
                Tracer.error("ScheduleRetryCallable.call:", t);
            }
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("ScheduleRetryCallable.call: end, return false, key = " + key);
            }
            return false;
        }
    }

    /**
     * Mirrors ScheduleRetryCallable for removal: the answer is what removeLocal reports, or false
     * when the call is skipped or fails.
     */
    static class RemoveRetryCallable implements CacheCallable<Boolean> {

        private static final long serialVersionUID = 1L;

        private final String key;
        private final String nodeName;

        public RemoveRetryCallable(String key, String nodeName) {
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("RemoveRetryCallable: constructor, key = " + key + ", nodeName = " + nodeName);
            }
            this.key = key;
            this.nodeName = nodeName;
        }

        @Override
        public Boolean call(CacheManager cm) throws Exception {
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("RemoveRetryCallable.call:begin key =" + key + ", nodeName = " + nodeName);
            }
            if (!readyForAcceptingCalls) {
                if (Tracer.isDebugEnabled()) {
                    Tracer.debug("RemoveRetryCallable.call: !readyForAcceptingCalls, return false");
                }
                return false;
            }
            if (nodeName != null && nodeName.equals(cm.getNodeName().getName())) {
                if (Tracer.isDebugEnabled()) {
                    Tracer.debug("RemoveRetryCallable.call: local call, return false, nodeName" + nodeName);
                }
                return false;
            }
            try {
                boolean removed = IBISController.getInstance().getCronJobInstance().removeLocal(key);
                if (Tracer.isDebugEnabled()) {
                    Tracer.debug("RemoveRetryCallable.call: removed retry = " + removed + ", key = " + key);
                }
                return removed;
            } catch (Throwable t) {
                Tracer.error("RemoveRetryCallable.call:", t);
            }
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("RemoveRetryCallable.call: end, return false, key = " + key);
            }
            return false;
        }
    }

    /**
     * Consults neither the readiness flag nor a caller check, so every node reached fills its
     * synchronous queued work. A missing scheduler or a failure gives 0.
     */
    static class FillSynchronQueuedProcessCallable implements CacheCallable<Integer> {

        private static final long serialVersionUID = 1L;

        @Override
        public Integer call(CacheManager cm) throws Exception {
            Tracer.debug("FillSynchronQueuedProcessCallable.call:");
            try {
                IBISMultiScheduler schedulerInstance = IBISController.getInstance().getSchedulerInstance();
                if (schedulerInstance != null) {
                    return schedulerInstance.fillSynchronQueuedIntoQueueManager();
                }
            } catch (Throwable t) {
                Tracer.error("call:", t);
            }
            return 0;
        }
    }

    /**
     * Checks readiness but not the caller, so in cluster mode the calling node is not excluded
     * from filling its running processes through this callable.
     */
    static class FillRunningProcessCallable implements CacheCallable<Integer> {

        private static final long serialVersionUID = 1L;

        @Override
        public Integer call(CacheManager cm) throws Exception {
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("RunningWorkflowsCallable.call:");
            }

            if (!readyForAcceptingCalls) {
                Tracer.debug("call: !readyForAcceptingCalls, return 0");
                return 0;
            }

            try {
                return IBISTransactionManager.getInstance().fillRunningProcessIntern();
            } catch (Throwable t) {
                Tracer.error("call:", t);
                return 0;
            }
        }
    }

    /**
     * Has two modes: with a key it counts running jobs for that key, otherwise it returns the
     * node's running transaction size. countQueued is not final because call clears it on the
     * originating node.
     */
    static class RunningWorkflowsCallable implements CacheCallable<Integer> {

        private static final long serialVersionUID = 1L;

        private final String workflowNameKey;
        private final long queuedTime;
        private final String origin;
        private boolean countQueued;

        public RunningWorkflowsCallable(String key, long queuedTime, String origin, boolean countQueued) {
            if (Tracer.isDebugEnabled()) {
                Tracer.debugf("RunningWorkflowsCallable: constructor, workflowNameKey = %s, queuedTime = %s ms", key, queuedTime);
            }
            this.workflowNameKey = key;
            this.queuedTime = queuedTime;
            this.origin = origin;
            this.countQueued = countQueued;
        }

        /**
         * Used by getRunningCount() without arguments. The null key selects the transaction-size
         * mode, and countQueued keeps its default of false.
         */
        public RunningWorkflowsCallable() {
            this.workflowNameKey = null;
            this.queuedTime = 0;
            this.origin = null;
        }

        @Override
        public Integer call(CacheManager cm) throws Exception {
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("RunningWorkflowsCallable.call: workflowNameKey =" + workflowNameKey);
            }

            if (!readyForAcceptingCalls) {
                Tracer.debug("call: !readyForAcceptingCalls, return 0");
                return 0;
            }

            try {
                if (workflowNameKey != null) {
                    // The originating node's count is taken with countQueued false. For example,
                    // with countQueued true sent from node A, A counts with false while nodes B
                    // and C count with true.
                    if (cm.getNodeName().getName().equals(origin)) {
                        countQueued = false;
                    }
                    return IBISController.getInstance().getSchedulerInstance().getRunningCount(workflowNameKey, queuedTime, countQueued);
                } else {
                    return IBISSchedulerThread.getTransactionRunningSizeOnNode();
                }
            } catch (Throwable t) {
                Tracer.error("call:", t);
                return 0;
            }
        }
    }

    /**
     * The node named here has already added its own full count through getProcessingCount, so it
     * answers 0, while the other nodes report their local-only count.
     */
    static class ProcessingCountCallable implements CacheCallable<Integer> {

        private static final long serialVersionUID = 1L;

        private final String workflowNameKey;
        private final String moduleName;
        private final String nodeName;

        public ProcessingCountCallable(String key, String moduleName, String nodeName) {
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("ProcessingCountCallable: constructor, workflowNameKey = " + key + ", moduleName = " + moduleName + ", nodeName = " + nodeName);
            }
            this.workflowNameKey = key;
            this.moduleName = moduleName;
            this.nodeName = nodeName;
        }

        @Override
        public Integer call(CacheManager cm) throws Exception {
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("ProcessingCountCallable.call: workflowNameKey =" + workflowNameKey + ", moduleName = " + moduleName + ", nodeName = " + nodeName);
            }

            if (!readyForAcceptingCalls) {
                Tracer.debug("ProcessingCountCallable.call: !readyForAcceptingCalls, return 0");
                return 0;
            }

            if (cm.getNodeName().getName().equals(nodeName)) {
                Tracer.debugf("call: local call, already counted on local node, return 0, nodeName = %s", nodeName);
                return 0;
            }

            try {
                IBISMultiScheduler schedulerInstance = IBISController.getInstance().getSchedulerInstance();
                if (schedulerInstance != null) {
                    return schedulerInstance.getProcessingCountOnlyLocalNode(workflowNameKey, moduleName);
                }
            } catch (Throwable t) {
                Tracer.error("ProcessingCountCallable.call:", t);
            }
            return 0;
        }
    }

    /**
     * Returns 1 on every completed call, whether or not the node was ready or the suspension
     * failed, so the caller's sum counts answering nodes.
     */
    static class SuspendProcessCallable implements CacheCallable<Integer> {

        private static final long serialVersionUID = 1L;

        private final String xmlString;

        private final boolean immediately;

        public SuspendProcessCallable(String xmlString, boolean immediately) {
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("SuspendProcessCallable: constructor, xmlString = " + xmlString + ", immediately = " + immediately);
            }
            this.xmlString = xmlString;
            this.immediately = immediately;
        }

        @Override
        public Integer call(CacheManager cm) throws Exception {
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("SuspendProcessCallable.call: immediately = " + immediately + ", readyForAcceptingCalls = " + readyForAcceptingCalls);
            }

            if (readyForAcceptingCalls) {
                try {
                    QueueManager.suspendProcessIntern(xmlString, immediately);
                } catch (Throwable t) {
                    Tracer.error("SuspendProcessCallable.call:", t);
                }
            }
            return 1;
        }
    }

    /**
     * Stops the execution on each ready node through its plugin executor manager, with false as
     * the last argument, and returns 1 like SuspendProcessCallable.
     */
    static class StopExecutionCallable implements CacheCallable<Integer> {

        private static final long serialVersionUID = 1L;

        private final String fileName;
        private final String moduleName;
        private final String processId;

        public StopExecutionCallable(String processId, String moduleName, String fileName) {
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("StopExecutionCallable: constructor, moduleName = " + moduleName
                        + ", processId = " + processId + ", fileName = " + fileName);
            }
            this.moduleName = moduleName;
            this.processId = processId;
            this.fileName = fileName;
        }

        @Override
        public Integer call(CacheManager cm) throws Exception {
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("StopExecutionCallable.call: moduleName = " + moduleName
                        + ", processId = " + processId + ", fileName = " + fileName + ", readyForAcceptingCalls  = " + readyForAcceptingCalls);
            }

            if (readyForAcceptingCalls) {
                try {
                    ServerComponentRegistry.getInstance().getPluginExecutorManager().stopExecution(processId, moduleName, fileName, false);
                } catch (Throwable t) {
                    Tracer.error("StopExecutionCallable.call:", t);
                }
            }
            return 1;
        }
    }

    /**
     * Only nodes that know the workflow record the stop, and the callable returns 1 regardless.
     */
    static class StopProcessCallable implements CacheCallable<Integer> {

        private static final long serialVersionUID = 1L;

        private final String workflowName;
        private final String processId;

        public StopProcessCallable(String workflowName, String processId) {
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("StopProcessCallable: constructor, workflowName = " + workflowName + ", processId = " + processId);
            }
            this.workflowName = workflowName;
            this.processId = processId;
        }

        @Override
        public Integer call(CacheManager cm) throws Exception {
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("StopProcessCallable.call: workflowName = " + workflowName + ", processId = " + processId + ", readyForAcceptingCalls = " + readyForAcceptingCalls);
            }

            if (readyForAcceptingCalls) {
                try {
                    WorkflowData workflowData = IBISController.getInstance().getWorkflowEngine().getWorkflowData(workflowName);
                    if (workflowData != null) {
                        workflowData.addStoppedProcess(processId);
                    }

                } catch (Throwable t) {
                    Tracer.error("StopProcessCallable.call:", t);
                }
            }
            return 1;
        }
    }

    /**
     * Returns the count from this node's scheduler, or 0 when not ready, without a scheduler, or
     * on failure.
     */
    static class QueuedSuspendCallable implements CacheCallable<Integer> {

        private static final long serialVersionUID = 1L;

        private final Set<String> suspendIds;
        private final boolean suspend;

        public QueuedSuspendCallable(Set<String> suspendIds, boolean suspend) {
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("QueuedSuspendCallable: constructor, suspendIds = " + suspendIds + ", suspend = " + suspend);
            }
            this.suspendIds = suspendIds;
            this.suspend = suspend;
        }

        @Override
        public Integer call(CacheManager cm) throws Exception {
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("QueuedSuspendCallable.call: ids = " + suspendIds + ", suspend = " + suspend);
            }
            int counter = 0;

            if (!readyForAcceptingCalls) {
                Tracer.debug("QueuedSuspendCallable.call: !readyForAcceptingCalls, return counter = 0");
                return counter;
            }

            try {
                IBISMultiScheduler schedulerInstance = IBISController.getInstance().getSchedulerInstance();

                if (schedulerInstance != null) {
                    if (suspend) {
                        counter = schedulerInstance.suspendQueued(suspendIds);
                    } else {
                        counter = schedulerInstance.unsuspendQueued(suspendIds);
                    }
                }
            } catch (Throwable t) {
                Tracer.error("QueuedSuspendCallable.call: suspendIds = " + suspendIds + ", suspend = " + suspend, t);
            }
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("QueuedSuspendCallable.call: return counter = " + counter);
            }
            return counter;
        }
    }

    /**
     * setSuspend is not wrapped in a try, so its exceptions fail this node's future, which the
     * caller only logs.
     */
    static class CronJobSuspendCallable implements CacheCallable<Integer> {

        private static final long serialVersionUID = 1L;

        private final String moduleName;
        private final boolean suspend;

        public CronJobSuspendCallable(String moduleName, boolean suspend) {
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("CronJobSuspendCallable: constructor, moduleName = " + moduleName + ", suspend = " + suspend);
            }
            this.moduleName = moduleName;
            this.suspend = suspend;
        }

        @Override
        public Integer call(CacheManager cm) throws Exception {
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("CronJobSuspendCallable.call: moduleName = " + moduleName + ", suspend = " + suspend);
            }

            if (readyForAcceptingCalls) {
                IBISController.getInstance().getCronJobInstance().setSuspend(moduleName, suspend);
            } else {
                Tracer.debug("CronJobSuspendCallable.call: !readyForAcceptingCalls, do nothing,");
            }
            return 0;
        }
    }

    /**
     * Skips the node that won addCron. On the other nodes it asks the scheduler to remove queued
     * runs of the module that match time.
     */
    static class CronQueuedRemoverCallable implements CacheCallable<Boolean> {

        private static final long serialVersionUID = 1L;

        private final String moduleName;
        private final long time;
        private final String nodeName;

        public CronQueuedRemoverCallable(String moduleName, long time, String nodeName) {
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("CronQueuedRemoverCallable: constructor, moduleName = " + moduleName + ", time = " + time + ", nodeName = " + nodeName);
            }

            this.moduleName = moduleName;
            this.time = time;
            this.nodeName = nodeName;
        }

        @Override
        public Boolean call(CacheManager cm) throws Exception {
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("CronQueuedRemoverCallable.call: moduleName =" + moduleName
                        + ", time = " + time + ", call from nodeName = " + nodeName);
            }

            if (!readyForAcceptingCalls) {
                Tracer.debug("CronQueuedRemoverCallable.call: !readyForAcceptingCalls, return false");
                return false;
            }

            if (cm.getNodeName().getName().equals(nodeName)) {
                Tracer.debugf("call: local call, already removed from pool, return false, nodeName = %s", nodeName);
                return false;
            }

            try {
                IBISMultiScheduler schedulerInstance = IBISController.getInstance().getSchedulerInstance();

                if (schedulerInstance != null) {
                    return schedulerInstance.removeCronFromQueued(time, moduleName);
                }
            } catch (Throwable th) {
                Tracer.error("CronQueuedRemoverCallable.call:", th);
            }
            return false;
        }
    }

    /**
     * Registered by registerListeners. Only departures are acted on; joins are just logged.
     */
    private static class ClusterEventListener implements MembershipListener {

        @Override
        public void memberJoined(MembershipEvent event) {
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("memberJoined: ignore, nodeName = " + event.getNodeName().getName());
            }
        }

        @Override
        public void memberLeft(MembershipEvent event) {
            // The guards run in order: a missing controller or a shutdown in progress ends the
            // handling, and so does an unready node. Otherwise this node restarts the departed
            // node's backed-up transactions, clears its serial workflow claims (on the coordinator
            // only), and then deletes its waiting log entries, each step after the one before.
            Tracer.warn("memberLeft: nodeName - " + event.getNodeName());
            final boolean debug = Tracer.isDebugEnabled();

            if (!IBISController.isControllerCreated() || IBISController.shutdownInProgress()) {
                Tracer.debug("IBISController not started. Ignore: " + " " + event);
                return;
            }

            if (debug) {
                Tracer.debug("ClusterEventListener.memberLeft: nodeName = " + event.getNodeName());
            }

            if (!readyForAcceptingCalls) {
                Tracer.warn("ClusterEventListener.memberLeft: !readyForAcceptingCalls, return without restartTransaction, nodeName = " + event.getNodeName());
                return;
            }

            // Shutdown is checked again after the readiness check, so a shutdown that begins in
            // between still stops the cleanup.
            if (!IBISController.shutdownInProgress()) {
                restartCrashedJobs(event);
                cleanSerialExecutionsCache(event);
                cleanSynchronousWaitingEntriesFromMember(event);

                if (Tracer.isDebugEnabled()) {
                    Tracer.debug("memberLeft: done");
                }
            } else {
                if (debug) {
                    Tracer.debug("ClusterEventListener.memberLeft: ignore event, shutdown in progress, nodeName = " + event.getNodeName());
                }
            }

            if (debug) {
                Tracer.debug("ClusterEventListener.memberLeft: end, nodeName = " + event.getNodeName());
            }
        }

        /**
         * Fetches the transactions backed up for the departed node and restarts them through this
         * node's transaction manager, then calls notifyPool on the scheduler.
         */
        private void restartCrashedJobs(MembershipEvent event) {
            Collection<RestartTransaction> restartTransactions
                    = getDataFacade().getExecutionDataFacade().getTransactionsFromBackup(event.getNodeName());

            IBISTransactionManager.getInstance().restartCrashedJobs(restartTransactions);
            IBISController.getInstance().getSchedulerInstance().notifyPool();
        }

        /**
         * Goes through the facade registered in ServerComponentRegistry, where
         * removeLeftNodeFromSerialExecutions acts only on the coordinator.
         */
        private void cleanSerialExecutionsCache(MembershipEvent event) {
            getDataFacade().getJobDataFacade().removeLeftNodeFromSerialExecutions(event.getNodeName().getName());
        }

        private DataFacade getDataFacade() {
            return ServerComponentRegistry.getInstance().getDataFacade();
        }

        /**
         * Removes the waiting entries recorded for the departed node through the logs DAO.
         */
        private void cleanSynchronousWaitingEntriesFromMember(MembershipEvent event) {
            ServerComponentRegistry.getInstance().getLogging().logsDAO.deleteWaitingWithNodeName(event.getNodeName());
        }
    }

    /**
     * Returns how many waiting tasks the cron job instance updated, or 0 when the node is not
     * ready.
     */
    private static class UpdateTimeoutTagName implements CacheCallable<Integer> {

        private final String processId;
        private final String tagName;

        public UpdateTimeoutTagName(String processId, String tagName) {
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("UpdateTimeoutTagName: processId = " + processId + ", tagName = " + tagName);
            }
            this.processId = processId;
            this.tagName = tagName;
        }

        @Override
        public Integer call(CacheManager cm) throws Exception {
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("UpdateTimeoutTagName.call: processId = " + processId + ", tagName = " + tagName + " readyForAcceptingCalls = " + readyForAcceptingCalls);
            }
            int counter = 0;
            if (readyForAcceptingCalls) {
                counter = IBISController.getInstance().getCronJobInstance().updateTagInWaitingTasks(processId, tagName);
            }
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("UpdateTimeoutTagName.call: counter = " + counter);
            }
            return counter;
        }
    }

    /**
     * Renames on ready nodes and returns 1 in every case.
     */
    private static class UpdateWorkflowNameTaskAndRetryCallable implements CacheCallable<Integer> {

        private final String oldWorkflowName;
        private final String newWorkflowName;

        public UpdateWorkflowNameTaskAndRetryCallable(String oldWorkflowName, String newWorkflowName) {
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("UpdateWorkflowNameTaskAndRetryCallable: oldWorkflowName = " + oldWorkflowName + ", newWorkflowName = " + newWorkflowName);
            }
            this.oldWorkflowName = oldWorkflowName;
            this.newWorkflowName = newWorkflowName;
        }

        @Override
        public Integer call(CacheManager cm) throws Exception {
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("UpdateWorkflowNameTaskAndRetryCallable.call:begin");
            }

            if (readyForAcceptingCalls) {
                IBISController.getInstance().getCronJobInstance().updateWorkflowName(oldWorkflowName, newWorkflowName);
            }

            if (Tracer.isDebugEnabled()) {
                Tracer.debug("UpdateWorkflowNameTaskAndRetryCallable.call:end");
            }
            return 1;
        }
    }

    /**
     * Has no readiness check. An exception thrown by call fails the future, which
     * isUploadJarRunning counts as false.
     */
    private static class CheckIfRunningUploadJarToRC implements CacheCallable<Boolean> {

        private final String xmlUrlIdentifiers;

        public CheckIfRunningUploadJarToRC(String xmlUrlIdentifiers) {
            this.xmlUrlIdentifiers = xmlUrlIdentifiers;
        }

        @Override
        public Boolean call(CacheManager cm) throws Exception {

            final IBISConnectionController connController = ServerComponentRegistry.getInstance().getConnectionController();

            return connController.hasUploaderJobUrl(xmlUrlIdentifiers);
        }
    }

    /**
     * Returns null because the answer carries no value, and the caller only waits for completion.
     */
    private static class CancelUploadJarToRc implements CacheCallable<Void> {

        private final String xmlUrlIdentifiers;

        public CancelUploadJarToRc(String xmlUrlIdentifiers) {
            this.xmlUrlIdentifiers = xmlUrlIdentifiers;
        }

        @Override
        public Void call(CacheManager cm) throws Exception {

            final IBISConnectionController connController = ServerComponentRegistry.getInstance().getConnectionController();
            connController.cancelUploaderJob(xmlUrlIdentifiers);
            return null;
        }
    }

    /**
     * Reports the flag of the node it runs on; isListenerRegistered sends it to one chosen node.
     */
    private static class ListenerRegisteredCallable implements CacheCallable<Boolean> {

        @Override
        public Boolean call(CacheManager cm) throws Exception {
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("ListenerRegisteredCallable.call: return readyForAcceptingCalls = " + readyForAcceptingCalls);
            }
            return readyForAcceptingCalls;
        }
    }

    /**
     * Uses its own readiness test, based on the controller and the cache manager's executor
     * service rather than readyForAcceptingCalls. An unready node or a missing scheduler gives an
     * empty set.
     */
    private static class QueuedAndRunningProcessIdsCallable implements CacheCallable<Set<String>> {

        @Override
        public Set<String> call(CacheManager cm) throws Exception {
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("QueuedAndRunningProcessIdsCallable.call:");
            }
            
            if (!IBISController.isControllerCreated() 
                     || IBISController.getInstance().getCacheManager() == null 
                     || !IBISController.getInstance().getCacheManager().isExecutorServiceRunning()) {
                
                Tracer.debug("QueuedAndRunningProcessIdsCallable: server not ready, skipping execution");    
                return new HashSet<String>();
            }
            
            IBISMultiScheduler schedulerInstance = IBISController.getInstance().getSchedulerInstance();
            if(schedulerInstance == null){
                return new HashSet<String>();
            }
            
            return schedulerInstance.getQueuedAndRunningProcessIds();
        }
    }

    /**
     * First phase of getQueuedData: answers with its own node name when its scheduler holds the
     * entry, otherwise with "".
     */
    private static class GetQueuedCallable implements CacheCallable<String> {

        private final String processId;
        private final String workflowName;
        private final String startTime;
        private final String fileName;
        private final boolean variablesContentRequest;
        private final String nodeName;

        public GetQueuedCallable(String processId, String workflowName, String startTime, String fileName, boolean variablesContentRequest, String nodeName) {
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("GetQueuedCallable:");
            }
            this.processId = processId;
            this.workflowName = workflowName;
            this.startTime = startTime;
            this.fileName = fileName;
            this.variablesContentRequest = variablesContentRequest;
            this.nodeName = nodeName;
        }

        @Override
        public String call(CacheManager cm) throws Exception {
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("call:");
            }

            if (!readyForAcceptingCalls) {
                Tracer.debug("ProcessingCountCallable.call: !readyForAcceptingCalls, return");
                return "";
            }

            if (cm.getNodeName().getName().equals(nodeName)) {
                Tracer.debugf("call: local call, already checked on local node, return , nodeName = %s", nodeName);
                return "";
            }

            IBISMultiScheduler schedulerInstance = IBISController.getInstance().getSchedulerInstance();

            if (schedulerInstance == null) {
                return "";
            }

            ProcessingData processingData = schedulerInstance.getQueuedData(processId, workflowName, startTime, fileName);

            if (processingData == null) {
                if (Tracer.isDebugEnabled()) {
                    Tracer.debug("call: processingData not found");
                }
                return "";
            }

            if (Tracer.isDebugEnabled()) {
                Tracer.debug("call: return nodeName = " + cm.getNodeName().getName() + ", processingData " + processingData);
            }

            return cm.getNodeName().getName();
        }
    }

    /**
     * Second phase of getQueuedData, sent only to the node found in the first phase. Entries that
     * are missing or are asynchronous processes give an empty array. With variablesContentRequest,
     * the wfsp is saved into a byte buffer; if getWorkflowSystemProperties returns null this
     * throws, and getQueuedData turns the failed future into an empty array. Otherwise, a copy of
     * the input stream is read fully.
     */
    private static class GetQueuedDataCallable implements CacheCallable<byte[]> {

        private final String processId;
        private final String workflowName;
        private final String startTime;
        private final String fileName;
        private final boolean variablesContentRequest;
        private final String nodeName;

        public GetQueuedDataCallable(String processId, String workflowName, String startTime, String fileName, boolean variablesContentRequest, String nodeName) {
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("GetQueuedDataCallable:");
            }
            this.processId = processId;
            this.workflowName = workflowName;
            this.startTime = startTime;
            this.fileName = fileName;
            this.variablesContentRequest = variablesContentRequest;
            this.nodeName = nodeName;
        }

        @Override
        public byte[] call(CacheManager cm) throws Exception {
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("call:");
            }

            IBISMultiScheduler schedulerInstance = IBISController.getInstance().getSchedulerInstance();
            if (schedulerInstance == null) {
                return new byte[0];
            }

            ProcessingData processingData = schedulerInstance.getQueuedData(processId, workflowName, startTime, fileName);

            if (processingData == null || processingData.isAsynchronousProcess()) {
                return new byte[0];
            }

            if (variablesContentRequest) {
                FastByteArrayOutputStream baos = new FastByteArrayOutputStream();
                processingData.getWorkflowSystemProperties().save(baos);
                return baos.toByteArray();
            } else {
                return IOUtils.toByteArray(processingData.getInputStreamCopy());
            }
        }
    }

}
