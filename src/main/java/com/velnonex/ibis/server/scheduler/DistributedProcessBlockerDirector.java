/*
 * Blocks, resumes and removes processes across the cluster by sending small serializable callables
 * that each node runs against its own multi-scheduler. Each public director method builds one
 * callable, carrying either the blocker config or only its operation id. It then hands that
 * callable to callAndWaitFor, which runs it through OnClusterExecutor with a two-hour limit and
 * waits. Blocking takes two such rounds in order, install and then wait, followed by a queue log
 * refresh. Checked exceptions from any round are rethrown as VelnonexException with the cause
 * kept.
 */
package com.velnonex.ibis.server.scheduler;

import com.velnonex.ibis.server.IBISMultiScheduler;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.cache.CacheManager;
import com.velnonex.ibis.server.cache.distexec.CacheCallable;
import com.velnonex.ibis.server.cache.distexec.OnClusterExecutor;
import com.velnonex.ibis.server.datafacade.CacheBasedDataFacade;
import com.velnonex.ibis.server.log.QueueLogRefresher;
import com.velnonex.ibis.server.scheduler.processblocker.ProcessBlockerConfig;
import com.velnonex.ibis.utils.VelnonexException;

import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * Coordinates the distributed blocking of process across a cluster.
 *
 */
public class DistributedProcessBlockerDirector implements ProcessBlockerDirector {

    /**
     * Limit for each single cluster round, not for a whole blockProcesses call, which runs two
     * rounds; it is converted to minutes (2 hours gives 120) before it reaches the executor.
     */
    public static final int MAX_OPERATION_TIMEOUT_IN_HOURS = 2;


    /**
     * Supplies the operation id that ties the install, wait, resume and remove rounds to the same
     * blocker; only the install round sends the whole config.
     */
    private final ProcessBlockerConfig blockerConfig;

    DistributedProcessBlockerDirector(ProcessBlockerConfig blockerConfig) {
        this.blockerConfig = blockerConfig;
    }

    @Override
    public void blockProcesses() throws VelnonexException {

        try {
            // Installing first means executions starting during the wait round can already be
            // blocked, which the wait round relies on when it waits for processes to finish or be
            // blocked.
            blockFutureProcessing();
            waitUntilProcessingFinished();

            // Reached only when both rounds succeed; if either throws, the queue log is not
            // refreshed.
            new QueueLogRefresher().refresh();
        }
        catch (ExecutionException | InterruptedException e) {
            // Execution and interruption failures both surface as the same VelnonexException, with
            // the original cause kept.
            throw new VelnonexException("BackupConnectorError", e);
        }
    }

    /**
     * Install the blocker on all cluster nodes
     * @throws InterruptedException
     * @throws ExecutionException
     */
    private void blockFutureProcessing() throws InterruptedException, ExecutionException {
        CacheCallable<Void> distrBlockOperation = createOperationToInstallBlocker();

        callAndWaitFor(distrBlockOperation);
    }

    /**
     * Wait for all currently executing processes to either finish or be blocked.
     * @throws InterruptedException
     * @throws ExecutionException
     */
    private void waitUntilProcessingFinished() throws InterruptedException, ExecutionException {
        CacheCallable<Void> distrWaitOperation = createOperationToWaitForFinishedExecutions();

        callAndWaitFor(distrWaitOperation);
    }

    @Override
    public void resumeProcesses() throws VelnonexException {

        CacheCallable<Void> distrResumeOperation = createOperationToResumeBlockedExecutions();

        try {
            callAndWaitFor(distrResumeOperation);
        }
        catch (InterruptedException | ExecutionException e) {
            throw new VelnonexException("Failed to unblock processes in cluster", e);
        }
    }

    @Override
    public void removeProcesses() throws VelnonexException {

        CacheCallable<Void> distribRemoveOperation = createOperationToRemoveBlockedProcesses();

        try {
            callAndWaitFor(distribRemoveOperation);
        }
        catch (InterruptedException | ExecutionException e) {
            throw new VelnonexException("Failed to remove blocked processes in cluster", e);
        }
    }

    /**
     * A new OnClusterExecutor is built for every round from the cache manager of the current data
     * facade; its timeout argument is in minutes, 120 for the two-hour constant.
     */
    private void callAndWaitFor(CacheCallable<Void> distributedOperation) throws InterruptedException, ExecutionException {
        CacheManager cacheManager = getCacheManager();

        OnClusterExecutor<Void> onClusterExecutor = new OnClusterExecutor<Void>(
                distributedOperation,
                cacheManager,
                hoursInMinutes(MAX_OPERATION_TIMEOUT_IN_HOURS));


        onClusterExecutor.executeEverywhereNoResultFailFast();
    }

    private CacheCallable<Void> createOperationToWaitForFinishedExecutions() {
        // Only the operation id travels to the nodes for this round; the full config is sent just
        // by the install round.
        return new WaitUntilProcessingFinishedCallable(blockerConfig.getOperationId());
    }

    private CacheCallable<Void> createOperationToResumeBlockedExecutions() {
        return new ResumeBlockedProcessesCallable(blockerConfig.getOperationId());
    }

    private CacheCallable<Void> createOperationToInstallBlocker() {
        return new InstallBlockerCallable(blockerConfig);
    }

    private CacheCallable<Void> createOperationToRemoveBlockedProcesses() {
        return new RemoveProcessBlockerAndBlockedProcessesCallable(blockerConfig.getOperationId());
    }

    private long hoursInMinutes(long hours) {
        return TimeUnit.HOURS.toMinutes(hours);
    }

    private CacheManager getCacheManager() {
        // The cast requires the registered data facade to be a CacheBasedDataFacade; any other
        // type raises ClassCastException here, before any round starts.
        CacheBasedDataFacade dataFacade = (CacheBasedDataFacade) ServerComponentRegistry.getInstance().getDataFacade();
        return dataFacade.getCacheManager();
    }

    // ---------------------------------------------------------------
    //                   Callables for communication
    // ---------------------------------------------------------------

    /**
     * A {@link CacheCallable} for the distributed operation of installing a process blocker on all cluster nodes.
     */
    protected static class InstallBlockerCallable implements CacheCallable<Void> {

        /**
         * The callable is serialized to reach the nodes; the explicit id keeps its stream format
         * fixed across rebuilds.
         */
        private static final long serialVersionUID = -1L;

        /**
         * Must be serializable for the callable to be sent; ProcessBlockerConfig implements
         * Serializable.
         */
        private final ProcessBlockerConfig processBlockerConfig;

        public InstallBlockerCallable(ProcessBlockerConfig config) {
            processBlockerConfig = config;
        }

        @Override
        public Void call(CacheManager cm) throws Exception {
            // Runs on whichever node executes the callable, installing the blocker into that
            // node's scheduler.
            getScheduler().installBlocker(processBlockerConfig);
            return null;
        }

        /**
         * Looked up at call time rather than kept in a field, so only the config is serialized;
         * protected so a subclass can return a different scheduler.
         */
        protected IBISMultiScheduler getScheduler() {
            return ServerComponentRegistry.getInstance().getMultiScheduler();
        }
    }

    /**
     * A {@link CacheCallable} to wait for all currently executing processes to either finish or be blocked, for
     * the purpose of the distributed process blocking feature.
     */
    protected static class WaitUntilProcessingFinishedCallable implements CacheCallable<Void> {

        private static final long serialVersionUID = -1L;

        private final UUID blockerId;

        public WaitUntilProcessingFinishedCallable(UUID blockerId)
        {
            this.blockerId = blockerId;
        }

        @Override
        public Void call(CacheManager cm) throws Exception {
            getScheduler().waitForFinishExecuting(blockerId);
            return null;
        }

        protected IBISMultiScheduler getScheduler() {
            return ServerComponentRegistry.getInstance().getMultiScheduler();
        }
    }

    /**
     * Sent by resumeProcesses to let each node resume the processes held by the blocker with the
     * given operation id.
     */
    protected static class ResumeBlockedProcessesCallable implements CacheCallable<Void> {

        private static final long serialVersionUID = -1L;

        private final UUID blockerId;

        public ResumeBlockedProcessesCallable(UUID blockerId)
        {
            this.blockerId = blockerId;
        }

        @Override
        public Void call(CacheManager cm) throws Exception {
            getScheduler().resumeBlockedProcesses(blockerId);
            return null;
        }

        protected IBISMultiScheduler getScheduler() {
            return ServerComponentRegistry.getInstance().getMultiScheduler();
        }
    }

    /**
     * Sent by removeProcesses to drop the blocker with the given id, together with the processes
     * it held, on each node that runs it.
     */
    protected static class RemoveProcessBlockerAndBlockedProcessesCallable implements CacheCallable<Void>
    {
        private static final long serialVersionUID = -1L;

        private final UUID blockerId;

        public RemoveProcessBlockerAndBlockedProcessesCallable(UUID blockerId)
        {
            this.blockerId = blockerId;
        }

        @Override
        public Void call(CacheManager cm) throws Exception
        {
            getScheduler().removeProcessBlockerAndBlockedProcesses(blockerId);
            return null;
        }

        protected IBISMultiScheduler getScheduler() {
            return ServerComponentRegistry.getInstance().getMultiScheduler();
        }
    }
}
