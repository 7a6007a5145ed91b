package com.velnonex.ibis.server;

import com.velnonex.ibis.server.data.ProcessingData;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.data.WorkflowModuleData;
import com.velnonex.ibis.server.datafacade.DataFacade;
import com.velnonex.ibis.server.log.ProcessIdWithWorkflowName;
import com.velnonex.ibis.server.observation.SchedulerObserver;
import com.velnonex.ibis.server.retry.RetryTask;
import com.velnonex.ibis.server.scheduler.processblocker.ProcessBlocker;
import com.velnonex.ibis.server.scheduler.processblocker.ProcessBlockerConfig;
import com.velnonex.ibis.server.scheduler.processblocker.processidblocker.ProcessIdBlockerConfig;
import com.velnonex.ibis.server.timeout.TimeoutTask;
import com.velnonex.ibis.server.utils.IBISPersistentPool;
import com.velnonex.ibis.utils.IBISClassPathManager;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;

import java.beans.PropertyChangeEvent;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The MultiScheduler-Class queues workflows to process and distributes
 * them to the scheduler threads via the persistent pool.
 */
public class IBISMultiScheduler implements Serializable {

    private static final IBISTracer Tracer = IBISTracer.getTracer( IBISMultiScheduler.class );
    public static final String WORKFLOW_THREAD_PREFIX = "WThread-";
    public static final String STATUS_PROCESSING = "Processing";
    public static final int DELAY_TO_WAIT_FOR_FINISH_EXECUTION = 5000;
    private final IBISPersistentPool pool;
    private final ConcurrentHashMap<String, IBISSchedulerThread> threads = new ConcurrentHashMap<String, IBISSchedulerThread>();
    /**
     * Static suffix for thread names, shared by all instances. Each constructor appends "x" and
     * stopSchedulerThreads clears it. A first scheduler names its threads "WThread-0",
     * "PWThread-1"; a second one built before a stop uses "WThread-0x", "PWThread-1x".
     */
    private static String threadMark = "";

    private final SchedulerObserver schedulerObserver;
    private final Map<UUID, ProcessBlocker> processBlockers;

    /**
     * the main constructor, creates the pool and the scheduler threads
     *
     * @param systemLog the Logging used by the scheduler observer
     */
    public IBISMultiScheduler(final IBISLogging systemLog) {
        super();

        Tracer.debug("<IBISMultiScheduler>");

        this.processBlockers = new ConcurrentHashMap<>();
        schedulerObserver = new SchedulerObserver(systemLog);
        ServerComponentRegistry.getInstance().getObservationEngine().registerObserver(this.schedulerObserver);

        this.pool = new IBISPersistentPool(this.processBlockers, IBISCore.getAACJobDataFacade());
        IBISClassPathManager classPathManager = ServerComponentRegistry.getInstance().getClassPathManager();
        ClassLoader cl = classPathManager.getMainClassLoader();
        // These setters are static, so the last constructed scheduler decides which map and pool
        // every IBISSchedulerThread uses.
        IBISSchedulerThread.setThreads(this.threads);
        IBISSchedulerThread.setPool(this.pool);

        int threadsCount = ServerConfiguration.getSchedulerThreadsCount();
        int priority = ServerConfiguration.getSchedulerThreadsPriority();
        int privilegedSchedulerThreadsCount = ServerConfiguration.getNumberOfPrivilegedSchedulerThreads();
        Tracer.debug("IBISMultiScheduler: create " + threadsCount +" threads, priority = " + priority +", threadMark = " +threadMark);
        for (int i = 0; i < threadsCount; i++) {
            // The first privilegedSchedulerThreadsCount threads are privileged. With 5 threads and
            // a count of 2, indices 0 and 1 get the "P" prefix and only process privileged
            // workflows. A count of at least threadsCount makes every thread privileged.
            boolean privileged = i < privilegedSchedulerThreadsCount;
            String threadIdentifier = ( privileged ? "P" : "" ) + WORKFLOW_THREAD_PREFIX +i +threadMark;
            IBISSchedulerThread thread = new IBISSchedulerThread(this.schedulerObserver, threadIdentifier);
            thread.setOnlyProcessPrivilegedWorkflows(privileged);
            // Keyed by thread name, so a duplicate name would replace the earlier thread in the
            // map.
            this.threads.put(thread.getName(), thread);
            thread.setPriority(priority);

            thread.setContextClassLoader(cl);
            classPathManager.addThread(thread);
        }

        threadMark += "x";
        // The listener casts the event values to Integer and unboxes them into changeFreeMemory's
        // int parameters.
        ServerConfiguration.getProperty(ServerConfiguration.ServerWorkflowMemoryDefault).addPropertyChangeListener((PropertyChangeEvent evt) -> {
            Tracer.debug("IBISMultiScheduler: change of 'ServerWorkflowMemoryDefault' property:");
            changeFreeMemory((Integer) evt.getOldValue(), (Integer) evt.getNewValue());
        });
    }

    public void startWorkflowThreads() {

        if (Tracer.isDebugEnabled()) {
            Tracer.debug("startWorkflowThreads: threads.size = " + this.threads.size());
        }

        // Each thread can be started only once; a second call throws IllegalThreadStateException.
        for(Thread t : this.threads.values()) {
            t.start();
        }
    }

    /**
     * Wakes up the waiting threads if the pool is not empty.
     */
    public void notifyPool() {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("notifyPool:");
        }
        // notifyAll must be called while holding the pool's monitor, otherwise
        // IllegalMonitorStateException is thrown.
        synchronized (this.pool) {
            if (!this.pool.isEmpty()) {
                this.pool.notifyAll();
            }
        }
    }

    /**
     * Add the data to the pool and if isRunInTheSameThread (UndoneWorkflow)
     * remove it and call in this data thread the processWorkflowThread.
     *
     * @param d = ProcessingData
     */
    public void addConversion(ProcessingData d) throws InterruptedException {
        addWorkflowToProcess(d);
        if (d.isRunInTheSameThread()) {
            if ( Tracer.isDebugEnabled()) {
                Tracer.debug("addConversion: RunInTheSameThread=true data = " + d);
            }
            synchronized (this.pool) {
                // Loops until the pool lets this thread take the data and mark it running. wait
                // releases the pool monitor so other threads can change the pool. The 1000 ms
                // timeout forces a recheck even if nobody calls notify.
                while (!this.pool.removeIfPossibleAndMarkAsRunning(d)) {
                    Tracer.debug("addConversion: remove was not possible, wait(1000)");
                    try {
                        this.pool.wait(1000);
                    } catch (InterruptedException ex) {
                        // On interrupt the data is taken out of the pool before rethrowing, so it
                        // is not left queued for the worker threads.
                        this.pool.removeForcibly(d);
                        throw ex;
                    }
                }
            }
            // This thread object is never started: processWorkflowThread runs on the caller's
            // thread.
            IBISSchedulerThread notThread = new IBISSchedulerThread(this.schedulerObserver);
            notThread.processWorkflowThread(d);
            return;
        }
    }

    /**
     * Queues the given workflow module for processing.
     * @param workflow a workflow to process
     * @param module a module to process
     *
     */
    public void addWorkflowToProcess(WorkflowData workflow, WorkflowModuleData module) {
        // The short overloads pass an empty timeout key, not null, and no input streams or global
        // process ID.
        addWorkflowToProcess(workflow, module, null, null, false, null, "");
    }

    public void addWorkflowToProcess(WorkflowData workflow, WorkflowModuleData module, String processId) {
        addWorkflowToProcess(workflow, module, null, processId, false, null, "");
    }

    public void addWorkflowToProcess(final WorkflowData workflow, final WorkflowModuleData module, final String processId, String timeoutkey) {
        addWorkflowToProcess(workflow, module, null, processId, false, null, timeoutkey);
    }

    /**
     * Creates the processing data for the workflow and queues it.
     *
     * @param workflow a workflow to process
     * @param module a module to process
     * @param inputStreams a lazy data source
     * @param processId the ID of the process
     * @param isTimeOut whether the process is started by a timeout
     * @param globalProcessId the ID of the global process
     * @param timeoutKey the ID of the timeout context
     */
    public void addWorkflowToProcess(final WorkflowData workflow, final WorkflowModuleData module, final InputStream[] inputStreams, String  processId, boolean isTimeOut, String globalProcessId, String timeoutKey) {
        // The pool key is the lowercased workflow name; deleteQueued lowercases its argument the
        // same way.
        String key =  workflow.getWorkflowNameObject().getName().toLowerCase();
        String tagName = IBISController.getInstance().getWorkflowEngine().getActiveWorkflowTag(workflow.getWorkflowNameObject().getName());
        addWorkflowToProcess(new ProcessingData(key, module, workflow, processId, inputStreams, isTimeOut, globalProcessId, timeoutKey, tagName));
    }

    /**
     * this method is called to add another workflow to process to the
     * queue. If a process blocker matches, the data is arrested by it instead.
     * Otherwise it calls the notifyAll Method on the pool-object
     * so the waiting threads will be woken up again.
     *
     * @param processingData data for the workflow that is to queue
     */
    public void addWorkflowToProcess(ProcessingData processingData) {
        processingData.setStarterThread(Thread.currentThread());
        Tracer.debug("addWorkflowToProcess: data = " + processingData);
        boolean isAdded;

        synchronized (this.pool) {
            Tracer.debug("addWorkflowToProcess: synchronized on pool");
            // This check runs under the pool lock, like the put and drain in installBlocker, so
            // each item is either caught here or drained there. anyMatch stops at the first
            // matching blocker, so only one blocker arrests an item. The order of
            // ConcurrentHashMap values is not defined, so with overlapping filters any one of them
            // may take it.
            if (processBlockers.values().stream().anyMatch(blocker -> {
                if (blocker.matchesFilter(processingData)) {
                    blocker.arrest(processingData);
                    return true;
                } else {
                    return false;
                }
            })) {
                return;
            }

            isAdded = pool.add(processingData);
            // Data run in the same thread is taken by the adding thread itself in addConversion,
            // so waking the worker threads would gain nothing.
            if (isAdded && !processingData.isRunInTheSameThread()) {
                Tracer.debug("addWorkflowToProcess: added, notify");
                this.pool.notifyAll(); //woke up all threads that are waiting
            }
        }

        // getPoolSize takes the pool lock again; the queue size check runs outside the block
        // above.
        if (isAdded) {
            schedulerObserver.checkQueueSize(getPoolSize());
        }
    }

    /**
     * Stop the SchedulerThreads.
     */
    public void stopSchedulerThreads() {
        Tracer.warn("stopSchedulerThreads: threads.length = " + threads.size() +", threadMark = " +threadMark);
        // The static end flag is set before interrupting, so threads woken by the interrupt see
        // it. Clearing threadMark lets the next scheduler reuse the unsuffixed names.
        IBISSchedulerThread.setEnd(true);
        for (IBISSchedulerThread thread : this.threads.values()) {
            thread.interrupt();
        }
        this.threads.clear();
        threadMark = "";
        Tracer.warn("stopSchedulerThreads: finished");
    }

    /**
     * Add this process blocker. Already queued and newly appearing
     * workflows that match the blocker filter are arrested and not processed.
     *
     * @param processBlockerConfig configuration for the process blocker
     * @see ProcessBlockerFactory#create(ProcessBlockerConfig)
     */
    public void installBlocker(ProcessBlockerConfig processBlockerConfig) {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("installBlocker: Add process blocker for config: " + processBlockerConfig);
        }

        ProcessBlocker processBlocker = ProcessBlockerFactory.create(processBlockerConfig);
        synchronized (this.pool) {
            // The blocker is registered before the queue is drained, and both happen under the
            // pool lock. Otherwise an item added between the two steps would go to the pool and
            // escape the blocker.
            processBlockers.put(processBlocker.getOperationId(), processBlocker);

            Vector<ProcessingData> queuedProcessingData = this.pool.removeQueued(processBlocker);
            for(ProcessingData processingData : queuedProcessingData) {
                processBlocker.arrest(processingData);
            }
        }

        if (Tracer.isDebugEnabled()) {
            Tracer.debug("installBlocker: active process blockers are now: " + this.processBlockers.values());
        }
    }

    /**
     * Remove the process blocker. Blocked processes
     * are added back to the pool and blocked timeouts are restarted.
     * Newly appearing workflows that would be filtered will not be blocked any longer.
     *
     * @param operationId the ID of the process blocker to remove
     */
    public void resumeBlockedProcesses(UUID operationId) {
        ProcessBlocker blocker = this.processBlockers.get(operationId);
        if (blocker == null) {
            Tracer.info("resumeBlockedProcesses: No process blocker active with ID " + operationId + " on node " + IBISController.getNodeConfiguration().getNodeName());
            return;
        }

        Tracer.debug("resumeBlockedProcesses: resuming processes blocked by " + blocker);
        List<ProcessingData> arrestedProcesses;
        List<TimeoutTask> arrestedTimeouts;
        // The blocker must leave the map before rescheduling, under the pool lock where items are
        // arrested. Otherwise addWorkflowToProcess would match it again and arrest items into it.
        synchronized (this.pool) {
            this.processBlockers.remove(operationId);
            arrestedProcesses = new ArrayList<>(blocker.getArrestedProcesses());
            arrestedTimeouts = new ArrayList<>(blocker.getArrestedTimeouts());
            // Clears the blocker's lists; the copied items are re-added or run below.
            blocker.getArrestedProcesses().clear();
            blocker.getArrestedTimeouts().clear();
        }
        rescheduleBlockedProcesses(arrestedProcesses);
        restartBlockedTimeouts(arrestedTimeouts);
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("resumeBlockedProcesses: done; remaining blockers: " + this.processBlockers.values());
        }
    }

    /**
     * Runs the blocked timeout tasks at once.
     *
     * @param arrestedTimeouts blocked timeout tasks
     */
    public void restartBlockedTimeouts(List<TimeoutTask> arrestedTimeouts) {
        for(TimeoutTask arrestedTimeout : arrestedTimeouts) {
            // Each task runs synchronously on the calling thread, one after another.
            arrestedTimeout.run();
        }
    }

    /**
     * Remove the process blocker. Blocked processes and
     * non-transient timeouts will be deleted. Newly appearing workflows that
     * would be filtered will not be blocked any longer.
     *
     * @param blockerId operation ID which identifies the process blocker
     */
    public void removeProcessBlockerAndBlockedProcesses(UUID blockerId) {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("removeProcessBlockerAndBlockedProcesses: blockerId=" +blockerId);
        }
        // Removing first means newly added workflows are no longer arrested while the held items
        // are deleted.
        ProcessBlocker removedBlocker = this.processBlockers.remove(blockerId);
        if (removedBlocker != null) {
            Tracer.debug("removeProcessBlockerAndBlockedProcesses: removed blocker " + removedBlocker);
            for(ProcessingData processingData : removedBlocker.getArrestedProcesses()) {
                IBISCore.getAACJobDataFacade().deleteQueuedRaw(processingData);
            }

            for(TimeoutTask timeoutTask : removedBlocker.getArrestedTimeouts()) {
                // Only non-transient timeouts have their key removed through the job data facade.
                if (!timeoutTask.isTransientTask()) {
                    IBISCore.getAACJobDataFacade().removeTimeout(timeoutTask.getKey());
                }
            }
        }

        if (Tracer.isDebugEnabled()) {
            Tracer.debug("removeProcessBlockerAndBlockedProcesses: done; remaining blockers: " + this.processBlockers.values());
        }
    }

    /**
     * Add blocked processes to the pool at once.
     */
    private void rescheduleBlockedProcesses(List<ProcessingData> arrestedProcesses) {
        for (ProcessingData data : arrestedProcesses) {
            if ( Tracer.isDebugEnabled()) {
                Tracer.debug("unblock process: " + data.getProcessId());
            }
            addWorkflowToProcess(data);
        }
    }

    /**
     * Wait until there is no running process that matches the given process blocker.
     * Returns without error if the waiting thread is interrupted.
     *
     * @param operationId the ID of the process blocker to wait for
     * @throws VelnonexException if checking the running processes fails
     */
    public void waitForFinishExecuting(UUID operationId) throws VelnonexException  {
        boolean debug = Tracer.isDebugEnabled();
        if (debug) {
            Tracer.debug("waitForFinishExecuting: blocker = " + operationId);
        }
        try {
            // Polls until no running process matches the blocker. Each round waits up to
            // DELAY_TO_WAIT_FOR_FINISH_EXECUTION ms or until some notifyAll on the pool.
            for (;;) {
                synchronized (this.pool) {
                    if (!this.pool.hasRunningProcessThatMatches(operationId)) {
                        Tracer.debug("waitForFinishExecuting: break");
                        return;
                    }
                    if (debug) {
                        Tracer.debug("waitForFinishExecuting: start waiting ... blockerId = " + operationId);
                    }
                    // wait releases the pool monitor, so running processes can finish and update
                    // the pool meanwhile.
                    this.pool.wait(DELAY_TO_WAIT_FOR_FINISH_EXECUTION);
                }
                if (debug) {
                    Tracer.debug("waitForFinishExecuting: end waiting. blockerId = " + operationId);
                }
            }
        } catch (InterruptedException ex) {
            Tracer.error("waitForFinishExecuting: blockerId = " + operationId, ex);
            return;
        } catch (VelnonexException ex) {
            Tracer.error("waitForFinishExecuting: ignore blockerId = " + operationId, ex);
            throw ex;
        }
    }

    /**
     * Method to get number of process which are running in moment
     *
     * @return the number of process which are running in moment
     */
    public int getNumberOfRunningWorkflows() {
        return this.pool.runningSize();
    }

    /**
     * @return the number of the processes that run at the time on this Node with the given key
     */
    public int getRunningCount(String key, long queuedTime, boolean countQueued) {
        return this.pool.getRunningCountOnLocalNode(key, queuedTime, countQueued);
    }

    /**
     * @return the number of the processes that run at the time with given the WorkflowName and,
     *  if not null, the ModuleName
     */
    public int getProcessingCount(String workflowName, String moduleName) {
        if ( Tracer.isDebugEnabled()) {
            Tracer.debug("getProcessingCount: key = " + workflowName +", moduleName = " +moduleName);
        }
        // A null module name counts all modules of the workflow.
        if (moduleName == null) {
            return this.pool.getProcessingCount(workflowName);
        } else {
            return this.pool.getProcessingCount(workflowName, moduleName);
        }
    }

    /**
     * @return the Set of processIds which are queued and running in the pool
     */
    public Set<String> getQueuedAndRunningProcessIds() {
        if ( Tracer.isDebugEnabled()) {
            Tracer.debug("getQueuedAndRunningProcessIds:");
        }
        synchronized (this.pool) {
            return this.pool.getQueuedAndRunningProcessIds();
        }
    }

    /**
     * @return the number of the processes that run at the time on this Node with given the WorkflowName and ModuleName
     */
    public int getProcessingCountOnlyLocalNode(String workflowName, String moduleName) {
        if ( Tracer.isDebugEnabled()) {
            Tracer.debug("getProcessingCountOnlyLocalNode:");
        }
        return this.pool.getProcessingCountOnlyLocalNode(workflowName, moduleName);
    }

    public boolean removeCronFromQueued(long time, String moduleName) {
        if ( Tracer.isDebugEnabled()) {
            Tracer.debug("removeCronFromQueued:");
        }
        return this.pool.removeCronFromQueued(time, moduleName);
    }

    /**
     * Check if the given workflow is executed in the pool.
     *
     * @return true when the pool reports the workflow as executed
     * otherwise false
     */
    public boolean isExecuted(String workflowName) {
        return this.pool.isExecuted(workflowName);
    }

    /**
     * Initialize the queue.
     */
    public void initQueue() {
        try {
            synchronized (this.pool) {
                this.pool.init();
            }
        } catch (Exception t) {
            // Any exception from pool initialization is logged and swallowed.
            Tracer.error("initQueue: ", t);
        }
    }

    public int getPoolSize() {
        synchronized (this.pool) {
            return this.pool.size();
        }
    }

    public void shutdownPool() {
        Tracer.warn("shutdownPool:");
        synchronized (this.pool) {
            this.pool.shutdown();
        }
    }

    /**
     * Copies the content of the pool, if it is not empty, into the queue manager.
     * Only the copying is synchronized on the pool.
     */
    public void fillQueueManager() {
        Tracer.debug("fillQueueManager: try synchronize pool...");
        // Only the copy is made under the lock; the insert into the queue manager runs outside it
        // to keep the pool free meanwhile.
        List<ProcessingData> queuedList = null;
        synchronized (this.pool) {
            Tracer.debug("fillQueueManager: ...synchronized");
            if (! this.pool.isEmpty()) {
                queuedList = this.pool.getPoolCopy();
            }
        }
        if (queuedList != null) {
            IBISController.getInstance().getLoggerInstance().logsDAO.insertQueuedIntoQueueManager(queuedList);
        }
        Tracer.debug("fillQueueManager: done");
    }

    /**
     * Fills the synchronous queued jobs into the queue manager.
     * @return the number of synchronous queued jobs
     */
    public int fillSynchronQueuedIntoQueueManager() {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("fillSynchronQueuedIntoQueueManager:");
        }
        return fillQueuedIntoQueueManager(true);
    }

    /**
     * Fills the asynchronous queued jobs into the queue manager.
     * @return the number of asynchronous queued jobs
     */
    public int fillAsynchronQueuedIntoQueueManager() {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("fillAsynchronQueuedIntoQueueManager:");
        }
        return fillQueuedIntoQueueManager(false);
    }

    private int fillQueuedIntoQueueManager(boolean synchron) {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("fillQueuedIntoQueueManager: handling " +(synchron ? "synchronous jobs" : "asynchronous jobs"));
        }
        List<ProcessingData> queuedList = null;
        synchronized (this.pool) {
            Tracer.debug("fillQueuedIntoQueueManager: ...synchronized");
            if (! this.pool.isEmpty()) {
                queuedList = this.pool.getPoolCopyOnlyQueued(synchron);
            }
        }

        int numBlockedProcesses = 0;
        // Arrested processes are not in the pool but still count as queued. They are added when
        // their synchronous kind matches the request. Example: 3 queued synchronous jobs plus a
        // blocker holding 2 synchronous and 1 asynchronous job give size 5 and numBlockedProcesses
        // 2 for synchron = true.
        if (!this.processBlockers.isEmpty()) {
            if (queuedList == null) {
                // The pool may be empty while blockers still hold processes, so a list is created
                // here.
                queuedList = new ArrayList<>();
            }

            int initialSize = queuedList.size();
            for(ProcessBlocker processBlocker : this.processBlockers.values()) {
                Tracer.debugf("fillQueuedIntoQueueManager: checking arrested processes from blocker " +processBlocker);
                for(ProcessingData data : processBlocker.getArrestedProcesses()) {
                    if (synchron && !data.isAsynchronousProcess()) {
                        queuedList.add(data);
                    } else if (!synchron && data.isAsynchronousProcess()) {
                        queuedList.add(data);
                    }
                }
            }

            // Used only for the log line below; the returned size includes the blocked jobs.
            numBlockedProcesses = queuedList.size() - initialSize;
        }

        int size = 0;
        if (queuedList != null) {
            size = queuedList.size();
            IBISController.getInstance().getLoggerInstance().logsDAO.insertQueuedIntoQueueManager(queuedList);
        }

        if (Tracer.isDebugEnabled()) {
            Tracer.debug("fillQueuedIntoQueueManager done; added " + size + (synchron ? " synchronous jobs" : " asynchronous jobs") +(numBlockedProcesses > 0 ? "; " + numBlockedProcesses + " jobs are blocked" : ""));
        }
        return size;
    }

    /**
     * Submits a new memory value for the given process to the pool
     * and wakes up the waiting threads.
     *
     * @param processId its a processId of the changed workflow.
     * @param newMemoryUsage int the new value of memory.
     */
    public void changeWorkflowMemoryUsage(String processId, int newMemoryUsage) {
        Tracer.debug("updateWorkflowMemoryUsage: try to synchronize...");
        synchronized (this.pool) {
            this.pool.changeMemoryUsage(processId, newMemoryUsage);
            // A changed memory figure may let a waiting thread start a workflow, so all waiters
            // recheck.
            this.pool.notifyAll();
        }
    }

    /**
     * It listen after change of the default workflow memory property.
     *
     * @param oldValue the old value of memory
     * @param newValue the new value of memory
     */
    public void changeFreeMemory(int oldValue, int newValue) {
        Tracer.debug("changeFreeMemory:");
        synchronized (this.pool) {
            this.pool.changeFreeMemory(oldValue, newValue);
            this.pool.notifyAll();
        }
    }

    /**
     * Deletes the queued job via the job data facade.
     *
     * @param workflowName the name of the workflow
     * @param processId the ID of the process
     * @param startTime the start time of the job
     */
    public void deleteQueued(String workflowName, String processId, long startTime) {
        IBISCore.getAACJobDataFacade().deleteQueued(workflowName, processId, startTime);
    }

    public void deleteQueued(HashSet<ProcessIdWithWorkflowName> workFlowNameAndPId) {
        IBISCore.getAACJobDataFacade().deleteQueued(workFlowNameAndPId);
    }

    /**
     * remove the data from the pool.
     *
     * @param workflowName
     *            String the workflow.key = workflow.name.lowercase
     * @param processId
     *            String for which the data need to be remove
     * @param onlySuspend
     *            passed on to the pool to restrict the removal to suspended data
     * @param startedFrom
     *            long the start time
     * @return the data removed from the pool
     */
    public Vector<ProcessingData> deleteQueued(String workflowName, String processId, boolean onlySuspend, long startedFrom) {
        if(Tracer.isDebugEnabled()){ Tracer.debug("deleteQueued: workflowName = " + workflowName +", processId = " +processId +", onlySuspend = " +onlySuspend +", startTime = " +startedFrom); }
        Vector<ProcessingData> v;
        synchronized (this.pool) {
            // Lowercased to match the pool key built from the workflow name in
            // addWorkflowToProcess; a null name stays null.
            v = this.pool.removeQueued(workflowName == null ? null : workflowName.toLowerCase(), processId, onlySuspend, startedFrom);
        }
        //close InputStreams if exist
        if(Tracer.isDebugEnabled()){Tracer.debug("deleteQueued: " +v.size() +" data to remove");}
        // Streams are closed outside the pool lock, after the data has left the pool.
        for(ProcessingData d : v) {
            d.closeInputStreams();
        }
        return v;
    }

    /**
     * This simply removes an element from the pool.
     *
     * @param uniqueCacheKey the key of the element
     * @return the result of the removal in the pool
     */
    public boolean removeFromPool(String uniqueCacheKey) {
        Tracer.debug("removeFromPool: uniqueCacheKey = " +uniqueCacheKey);
        synchronized (this.pool) {
            return this.pool.remove(uniqueCacheKey);
        }
    }

    /**
     * Change the state of the QueuedWorkflows in the pool by making them suspended.
     *
     * @param suspendIds a set of ids to change to suspended
     * @return the count of changes reported by the pool
     */
    public int suspendQueued(Set<String> suspendIds) {
        if ( Tracer.isDebugEnabled()) {
            Tracer.debug("suspendQueued:");
        }
        synchronized (this.pool) {
            return this.pool.suspendQueued(suspendIds);
        }
    }

    /**
     * Change the state of the SuspendedWorkflows in the pool by making them runnable.
     *
     * @param suspendIds a set of ids to change
     * @return the count of changes reported by the pool
     */
    public int unsuspendQueued(Set<String> suspendIds) {
        if ( Tracer.isDebugEnabled()) {
            Tracer.debug("unsuspendQueued:");
        }
        synchronized (this.pool) {
            int counter = this.pool.unsuspendQueued(suspendIds);
            // Unsuspended data can run again, so waiting threads are woken. suspendQueued adds no
            // runnable work and does not notify.
            this.pool.notifyAll();
            return counter;
        }
    }

    /**
     * Only checks the filters; unlike arrestIfBlocked, nothing is arrested.
     */
    public boolean isBlocked(RetryTask retryTask) {
        for(ProcessBlocker blocker : this.processBlockers.values()) {
            if (blocker.matchesFilter(retryTask)) {
                return true;
            }
        }
        return false;
    }

    public boolean arrestIfBlocked(TimeoutTask timeoutTask) {
        // The first matching blocker takes the timeout task; the caller gets true and must not run
        // it.
        synchronized (this.pool) {
            for(ProcessBlocker blocker : this.processBlockers.values()) {
                if (blocker.matchesFilter(timeoutTask)) {
                    blocker.arrest(timeoutTask);
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Try to find the queued data with the parameter in the pool
     *
     * @param processId String
     * @param workflowName String
     * @param startedFrom String
     * @param fileName String
     * @return the queued data found in the pool
     */
    public ProcessingData getQueuedData(String processId,
            String workflowName, String startedFrom, String fileName) {
        if ( Tracer.isDebugEnabled()) {
            Tracer.debug("getQueuedFile: processId = " + processId +", workflowName = " +workflowName +", startTime = " +startedFrom +", fileName = " +fileName);
        }
        synchronized (this.pool) {
            return this.pool.getQueuedData(processId, workflowName, startedFrom, fileName);
        }
    }

    /**
     * Gets all process blockers from the database and installs them.
     */
    public void initializePersistentBlocker(DataFacade dataFacade) {
        Set<UUID> persistentBlockers = dataFacade.getBlockedProcessIdsDataFacade().getAllOperationIDs();
        for(UUID blockerId : persistentBlockers) {
            // Every persisted operation ID becomes a process-ID blocker. installBlocker also
            // drains already queued matching data.
            installBlocker(new ProcessIdBlockerConfig(blockerId));
        }
    }

    /**
     * Returns the live map, so changes through it affect which workflows get arrested.
     */
    public Map<UUID, ProcessBlocker> getProcessBlockers() {
        return this.processBlockers;
    }

    public IBISPersistentPool getPool() {
        return this.pool;
    }

}
