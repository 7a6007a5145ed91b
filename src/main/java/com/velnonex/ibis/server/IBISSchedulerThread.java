/*
 * Runs a pool of named worker threads that take queued workflow executions from a shared
 * persistent pool, run them, and then reset all per-execution state. Code running a workflow can
 * reach its worker through the static name-to-thread map. Through it, that code hands out
 * temporary directories, records the current step and any waiting modules, and supplies cleanup
 * parameters. The current step and waiting modules are written as transaction and wait-transaction
 * XML files under the thread's work or test directory. All instances share the static pool, which
 * is also the monitor for every wait and notify, plus the static end flag and the thread map.
 * setPool and setThreads must be called before run or any static lookup, since both fields are
 * dereferenced without a null check. A temporary directory must be handed out through getTmpDir
 * before any transaction file key can be derived.
 */
package com.velnonex.ibis.server;

import com.velnonex.ibis.server.data.ProcessingData;
import com.velnonex.ibis.server.data.ThreadLocalData;
import com.velnonex.ibis.server.data.TransactionData;
import com.velnonex.ibis.server.datafacade.ExecutionDataFacade;
import com.velnonex.ibis.server.execution.LogTransactionData;
import com.velnonex.ibis.server.execution.results.WorkflowExecutionErrorResult;
import com.velnonex.ibis.server.execution.results.WorkflowExecutionResult;
import com.velnonex.ibis.server.log.IBISGenericLogsDAO;
import com.velnonex.ibis.server.observation.SchedulerObserver;
import com.velnonex.ibis.server.utils.IBISPersistentPool;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.concurrent.NamedThreadFactory;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentFactory;

/**
 * A thread subclass whose instances either run their own loop in run, or, through the second
 * constructor, serve the caller's thread under the fixed name "inTheSameThread".
 */
public class IBISSchedulerThread extends Thread {
  
  static final IBISTracer Tracer = IBISTracer.getTracer(IBISSchedulerThread.class);
  /**
   * Last path segment of the per-thread temporary directory used for test or watch mode
   * executions.
   */
  public static final String RUNTIME_DATA_DIR_NAME_TEST = "test";
  /**
   * Last path segment of the per-thread temporary directory used for normal executions.
   */
  public static final String RUNTIME_DATA_DIR_NAME_WORK = "work";
  
  /**
   * Maps thread names to scheduler threads and is installed through setThreads. Every static
   * lookup except getAllTransactionData dereferences it without a null check.
   */
  private static ConcurrentHashMap<String, IBISSchedulerThread> threads;
  /**
   * The shared queue of executions and the monitor object for all waits and notifies between
   * scheduler threads.
   */
  private static IBISPersistentPool pool;
  /**
   * Shared by all instances. Once set through setEnd, each loop exits at its next checkEnd or loop
   * test, and finalization stops touching the pool.
   */
  private static volatile boolean end = false;
  /**
   * Receives one addTransactionCount per successful execution and one addFailure per failed one.
   */
  private final SchedulerObserver alarmingObserver;
  /**
   * Only one of the work key and test key is non-null at a time, because
   * initializeOrGetCurrentTmpDir clears the other whenever it sets one. cleanUpData resets both.
   */
  private String currentTmpWorkDirKey;
  private String currentTmpTestDirKey;
  /**
   * The current step of the running workflow. It is created on the first logged step, updated on
   * later steps and set to null by cleanTransaction.
   */
  private TransactionData transactionData;
  /**
   * An XML mirror of waitingModuleTable with root "is_trx" and one "wait" child per waiting
   * module. It is written to the wait-transaction file.
   */
  private Document waitDocument;
  /**
   * Keyed by module name and id, then "@@@", then the module's input file name. Entries are
   * removed once that module is logged as processed.
   */
  private final ConcurrentHashMap<String, TransactionData> waitingModuleTable = new ConcurrentHashMap<String, TransactionData>();
  /**
   * Both file keys are derived lazily from the current tmp directory key and cached until
   * cleanTransaction or cleanUpData clears them.
   */
  private String currentTransactionFileKey;
  private String currentWaitTransactionFileKey;

  /**
   * Set by midnightCleanTmpDirs and read by run only after a wait on the pool returns, so a busy
   * thread cleans up at its next idle wake-up.
   */
  private volatile boolean cleanTmpDirs = false;
  /**
   * Starts true. The first cleanTmpDirs call clears it, and so does any call made on a Monday
   * (Calendar.MONDAY is 2).
   */
  private volatile boolean cleanAll = true;

  /**
   * Passed to the pool when taking work. It is also the filter for
   * getPrevilegedThreadTransactionRunningSizeOnNode.
   */
  private boolean onlyProcessPrivilegedWorkflows;

  public boolean isOnlyProcessPrivilegedWorkflows() {
    return onlyProcessPrivilegedWorkflows;
  }

  public void setOnlyProcessPrivilegedWorkflows(boolean onlyProcessPrivilegedWorkflows) {
    this.onlyProcessPrivilegedWorkflows = onlyProcessPrivilegedWorkflows;
  }

  /**
   * Collected from the workflow's thread through setParamsForWfTmpDataCleanup and reset to null by
   * cleanUpData after every execution.
   */
  private WfTmpDataCleanupParams wfTmpDataCleanupParams;

  /**
   * Thrown only by checkEnd, to unwind run out of its waits. run catches it and returns.
   */
  @SuppressWarnings("serial")
  public static class ThreadEndException extends Exception {}
  
  /**
   * Takes its thread name from NamedThreadFactory. That name also becomes the key in the threads
   * map and, lowercased, part of the tmp directory path.
   */
  public IBISSchedulerThread(SchedulerObserver alarmingObserver, String threadIdentifier) {
    super(NamedThreadFactory.createThreadName(threadIdentifier));
    Tracer.debug("IBISSchedulerThread:");
    this.alarmingObserver = alarmingObserver; 
    
    // The wait document exists from construction, so later wait logging can append to its root
    // without a null check.
    waitDocument = createEmptyWaitDocument();
  }

  /**
   * No wait document is created on this path, so waitDocument stays null for such an instance.
   */
  public IBISSchedulerThread(SchedulerObserver alarmingObserver) {
    Tracer.debug("IBISSchedulerThread: in the same thread");
    setName("inTheSameThread");
    this.alarmingObserver = alarmingObserver; 
  }
  
  /**
   * Builds a document that holds only the versioned root element, to which "wait" elements are
   * appended later.
   */
  public static Document createEmptyWaitDocument() {
    Document waitDocument = DocumentFactory.getInstance().createDocument();
    waitDocument.addElement("is_trx").addAttribute("version","1.0");
    return waitDocument;
  }
  
  /**
   * Only logs and delegates. The end flag is not changed here, only setEnd changes it, so an
   * interrupt alone makes run re-check the flag and usually resume waiting.
   */
  @Override
  public void interrupt() {
    Tracer.warn("interrupt: end = true, stop thread = " + this.getName());
    super.interrupt();
  }
  
  /**
   * Each iteration takes one eligible item from the pool under its monitor, then does the cluster
   * checks for cron and async jobs outside the monitor. It then executes the workflow, cleans up,
   * and logs timings.
   */
  @SuppressWarnings("resource")
  @Override
  public void run(){
    Tracer.debug("run: start");

    // Marks the end of the previous job, so the first timing logged for a job covers the idle time
    // since the last one.
    long startWait = System.currentTimeMillis();
    while(!end && !IBISController.shutdownInProgress()) {
      boolean isDebug = Tracer.isDebugEnabled();
      
      ProcessingData data = null;
      try {
        long startSync;
        long startTime;
        long startExec;
        long startClean;
        long endClean;
        // Selection happens entirely under the pool monitor, so two threads cannot remove the same
        // item. The cron, async and execution steps run after the monitor is released.
        synchronized (pool) {
          startSync = System.currentTimeMillis();
          // A loop rather than an if, so that a notify arriving while another thread already
          // emptied the pool leads back to waiting. checkEnd before each wait lets an ending
          // thread leave instead of blocking.
          while (pool.isEmpty()) {
            try {
              checkEnd();
              if (isDebug) Tracer.debug("run: start wait for workflow to process");
              pool.wait();
              if (isDebug) Tracer.debug("run: scheduler workflowThread notified");
              // The cleanup runs right after a wake-up while still holding the pool monitor. The
              // flag only has an effect once something notifies the pool, as midnightCleanTmpDirs
              // does.
              if (cleanTmpDirs) {
                cleanTmpDirs();
              }
            }
            catch (InterruptedException e) {
              // An interrupt without the end flag set makes the loop fall back into waiting. With
              // the flag set, checkEnd throws and run returns.
              Tracer.debug("run: scheduler workflowThread interrupted");
              checkEnd();
            }
          }
          startTime = System.currentTimeMillis();
          
          checkEnd();
          if (isDebug) Tracer.debug("run: try to get processing data from pool");
          // A null result means the pool is not empty but nothing could be taken for this thread,
          // for instance under the privileged-only setting.
          data = pool.removeFirstIfPossibleAndMarkAsRunning(onlyProcessPrivilegedWorkflows);
          if (data == null) {
            if (isDebug) Tracer.debug("run: There is no transactionData in the pool to process, start wait again");
            
            // wait with a timeout so that new executions are checked in any case
            try {
              checkEnd();
              // The 1000 ms bound makes an idle thread re-check the pool even when nobody notifies
              // it.
              pool.wait(1000);
              if (isDebug) Tracer.debug("run: scheduler workflowThread notified, continue, go back to main loop");
              if (cleanTmpDirs) {
                cleanTmpDirs();
              }
            }
            catch (InterruptedException e) {
              if (isDebug) Tracer.debug("run: scheduler  workflowThread interrupted");
              checkEnd();
            }
            continue;
          }
          // The item is left for another path. Setting data to null keeps this thread's finally
          // block from finalizing it, and notifyAll wakes every waiter on the pool.
          if (data.isRunInTheSameThread()) {
            if (isDebug) Tracer.debug("run: transactionData.isRunInTheSameThread=true, it was not job for me, notifyAll");
            data = null;
            pool.notifyAll();
            continue;
          }
        }
        if (data.isStartedByCron()){
          if(isDebug) Tracer.debug("run: is started by cronJob");
          // If addCron returns false, the run is logged as done by another node. The continue
          // still passes through the finally block, which finalizes the unprocessed data so it
          // leaves the running set.
          if (!IBISCore.getAACJobDataFacade().addCron(data.getModuleName(), data.getCronTimeInMillis())) {
            Tracer.debug("run: cronJob already executed by another node");
            continue;
          }
        }
        if (data.isAsynchronousProcess()){
          if(isDebug) Tracer.debug("run: is started by asyncJob");
          // Same pattern as the cron check. If removeAsync fails, the job is not executed here,
          // and the finally block still calls finalizeExecution and finalizeCleanup on it.
          if (!IBISCore.getAACJobDataFacade().removeAsync(data)) {
            Tracer.debug("run: asyncJob already executed by another node, back to wait");
            continue;
          }
        }
        
        startExec = System.currentTimeMillis();
        // processWorkflowThread catches Throwable itself, so this handler only sees what escapes
        // its own catch or finally blocks.
        try {
          processWorkflowThread(data);
          startClean = System.currentTimeMillis();
        }
        catch (Throwable e){
          // clean up before rethrowing; when the thread is being terminated, return without cleanup instead
          if (end){
            //return completely without further cleanup
            return;
          }

          // Per-execution state is reset before the Throwable is rethrown to the outer handlers,
          // so the next job starts with empty transaction data and keys.
          cleanUpData(data);
          //rethrow Throwable
          throw e;
        }
        
        // When ending, no cleanup runs and the transaction files stay. The finally block still
        // calls finalizeExecution, which returns at once because end is set, and then
        // finalizeCleanup, which wakes waiters on data.
        if (end){
          //return completely without further cleanup
          return;
        }

        // Runs only after processWorkflowThread, whose own finally has already called
        // finalizeExecution. That leaves cleanUpData's finalizeCleanup as the last step for this
        // data.
        cleanUpData(data);
        endClean = System.currentTimeMillis();
        // syncTime runs from the previous job's end to acquiring the pool monitor, and waitTime is
        // the wait for a non-empty pool. preTime covers removal and the cron or async checks, then
        // execTime and postTime measure execution and cleanup.
        if (isDebug) Tracer.debug("run: done processing job with Id " 
            + data.getProcessId() 
            + "; syncTime=" + (startSync - startWait) + "ms" 
            + ", waitTime=" + (startTime - startSync) + "ms"
            + ", preTime=" + (startExec - startTime) + "ms"
            + ", execTime=" + (startClean - startExec) + "ms"
            + ", postTime=" + (endClean - startClean) + "ms"
            + "; emptyPool=" + pool.isEmpty()
            
            );
        startWait = System.currentTimeMillis();
      }
      catch (ThreadEndException e) {
        // checkEnd only throws before data is assigned in this iteration, so the finally block
        // sees null and finalizes nothing.
        Tracer.warn("run: catch ThreadEndException, end == true, finish scheduler workflowThread, thread = " + this.getName());
        return;
      }
      catch (OutOfMemoryError ex) {
        // Recovery is attempted in place. The exception is attached to data only if a worker
        // thread was set on it, and nested OutOfMemoryErrors from the recovery are swallowed so
        // the loop can continue.
        Runtime.getRuntime().gc();
        if (data != null && data.getWorkerThread() != null) {
          try {
            data.setException(new VelnonexException("OutOfMemoryError", ex));
          }
          catch (OutOfMemoryError o) {
          }
        }
        try {
          IBISUtilsHandler.printMemoryStatistic("After free memory");
          Tracer.error("run: after free memory", ex);
        }
        catch (OutOfMemoryError e) {
        }
      }
      catch (Throwable t) {
        // Any other Throwable is only logged, and the loop continues with the next job.
        Tracer.error("run: Throwable caught, should never happen!!!", t);
      }
      finally {
        // Both finalization steps are guarded by their own flags, so they run only for data that
        // no earlier step finalized, such as after a skipped cron or async job or an escaped
        // error.
        if (data != null) {
          if (!data.isProcessed()) {
            finalizeExecution(data);
          }
          if (!data.isDataCleanupFinished()) {
            finalizeCleanup(data);
          }
        }
      }
      Tracer.debug("process: run #### Execution in workflowThread finished ### transactionData = " + data);
    }
    
    Tracer.warn("run: scheduler thread finished, thread = " + this.getName());

  }
  
  /**
   * cleans up temporary data and caches after a worklow ended (successfully / with errors)
   * @param data 
   */
  private void cleanUpData(ProcessingData data){
    if (Tracer.isDebugEnabled()) Tracer.debug("cleanUpData:");
    
    long time = System.currentTimeMillis();
    // Must run before the file keys are nulled below, because cleanTransaction deletes the
    // transaction files through those keys.
    cleanTransaction();
    // Must also precede the key reset, since it only calls the facade when a tmp work or test key
    // was handed out during this execution.
    cleanupWorkflowTmpData();

    currentTransactionFileKey = null;
    currentWaitTransactionFileKey = null;
    currentTmpWorkDirKey = null;
    currentTmpTestDirKey = null;
    
    wfTmpDataCleanupParams = null;
    // Cleared so that test mode from this execution is not reported to the next execution's tmp
    // data cleanup.
    testWatchModeUsed = false;

    // Called last, so waiters on data wake only after every per-thread field has been reset.
    finalizeCleanup(data);

    if (Tracer.isDebugEnabled()) Tracer.debug("cleanUpData: time=" + (System.currentTimeMillis() - time));
  }

  /**
   * Cleans up the cache for a serial / single stepwise wf run
   * 
   * @param data
   *          - ProcessingData
   */
  private void cleanSerialWorkflowExecutionCache(ProcessingData data) {
    // only for serial executions, and only when no overridden lock is left for this data
    if (data.getParallelCount() == 1) {
      // If removeFromOverriddenLocks returns true, the stored serial execution is kept. It is
      // deleted only when that call returns false and the parallel count is exactly 1.
      if (!pool.removeFromOverriddenLocks(data)) {
        ServerComponentRegistry.getInstance().getDataFacade().getJobDataFacade().deleteSerialWorkflowExecution(data.getKey());
      }
    }
  }

  /**
   * Marks the data cleanup as finished and wakes up all threads waiting on the processing data.
   */
  private void finalizeCleanup(ProcessingData data) {
    if (Tracer.isDebugEnabled()) Tracer.debug("finalizeCleanup:");
    // The flag is set before notifyAll, so a woken waiter that re-checks it sees the cleanup as
    // finished.
    data.setDataCleanupFinished();
    // Holding the data's monitor is required for notifyAll, which otherwise throws
    // IllegalMonitorStateException.
    synchronized (data) {
      if (Tracer.isDebugEnabled()) Tracer.debug("finalizeCleanup:  notifyAll()");
      data.notifyAll();
    }
  }

  private void cleanTmpDirs() {
    Tracer.debug("cleanTmpDirs:");
    // Reset first, so a later wake-up does not repeat the cleanup unless midnightCleanTmpDirs sets
    // the flag again.
    cleanTmpDirs = false;
    if (cleanAll || 2 == new GregorianCalendar().get(Calendar.DAY_OF_WEEK)){
      cleanAll = false;
    }
    removeObsoleteWatchOrTestModeData();
  }

  /**
   * Removes obsolete data of watch/test mode workflows
   */
  private void removeObsoleteWatchOrTestModeData() {
    Tracer.debug("removeObsoleteWatchOrTestModeData:");
    // The prefix is the root directory plus this thread's test path. For a thread named "Sched1"
    // it ends in tmp/sched1/test, so only this thread's test data is considered.
    String prefixOfKeys = IBISController.getIBISRootDirectory() + File.separator + getTestDirectoryPathRelativeToUserDir();
    IBISCore.getAACExecutionDataFacade().removeObsoleteWatchOrTestModeData(prefixOfKeys, ServerConfiguration.getMaxNumberTmpMessages());
  }

  /**
   * Relative path tmp/<lowercased thread name>/test, using the platform separator.
   */
  private String getTestDirectoryPathRelativeToUserDir() {
    return "tmp" + File.separator + this.getName().toLowerCase() + File.separator + RUNTIME_DATA_DIR_NAME_TEST;
  }

  /**
   * Relative path tmp/<lowercased thread name>/work, the counterpart of the test path.
   */
  private String getWorkDirectoryPathRelativeToUserDir() {
    return "tmp" + File.separator + this.getName().toLowerCase() + File.separator + RUNTIME_DATA_DIR_NAME_WORK;
  }

  public void setCleanTmpDirs(boolean cleanTmpDirs) {
    this.cleanTmpDirs = cleanTmpDirs;
  }

  /**
   * Public, so a caller can run one item directly. Its finally block always calls
   * finalizeExecution, and therefore the data is marked processed unless the end flag is set.
   */
  public void processWorkflowThread(ProcessingData data) {
    
    boolean isDebug = Tracer.isDebugEnabled();

    try {
      if (isDebug) Tracer.debug("### processWorkflowThread: processingData = " + data + ", pool = " + pool + ", thread = " + this.getName() + "###");
      // Recording the worker thread lets run's OutOfMemoryError handler decide whether to attach
      // the error. finalizeExecution clears it again.
      data.setWorkerThread(Thread.currentThread());
      // Thread-local context carries the resolved user and the tag for code executed during this
      // workflow.
      IBISController.getInstance().setCurrentThreadLocalData(new ThreadLocalData(getCurrentWorkflowContextUser(data), data.getTag()));
      
      WorkflowExecutionResult result;
      // Converted messages go through executeWorkflow with the streams and settings from data.
      // Every other item is handed whole to processWorkflow.
      if (data.isConvertMessage()) {
        result =  IBISController.getInstance().executeWorkflow(data.ignoreFirstModule(), data.getInputStreams(), 
            data.getOutputStreams(), data.getOutputStreams2(), 
            data.getMessageFileName(), 
            data.getEmail(), 
            data.getWorkflowName(), 
            data.getModuleData(), 
            data.getProcessId(), 
            data.isInModuleTimeout(), 
            data.isSynchronousMode(), 
            data.getWorkflowSystemProperties(), 
            data.isTestMode(),
            data.getTimeoutKey(),
            data);
      }
      else {
        result = ServerComponentRegistry.getInstance().getIBISCore().processWorkflow(data);
      }
      if (IBISController.shutdownInProgress() && result instanceof WorkflowExecutionErrorResult) {
        // keep the transaction files when the workflow failed during a shutdown,
        // otherwise the information needed to resume it would be lost
        Tracer.debug("processWorkflowThread: set skipDeletionOfCurrentTransactionFiles");
        skipDeletionOfCurrentTransactionFiles = true;
      }

      if (isDebug) Tracer.debug("processWorkflowThread: after executeWorkflow and before postProcessWorkflow");

      // Both async flags are consulted, and the result is passed to postProcessWorkflow.
      boolean isAsynchronousProcess = data.isAsynchronousProcessCheckBothVariables();
      
      IBISPropertyHandler workflowSystemProperties = data.getWorkflowSystemProperties();
      if (workflowSystemProperties != null && workflowSystemProperties.getBoolProperty("ISOverwriteSubWorkflowPriority")) {
        // the subworkflow takes over the priority of the invoking workflow
        data.getWorkflowData().setConfiguredPriority(workflowSystemProperties.getProperty("ISInvokingWorkflowPriority"));
      }
      // Post-processing receives the result even when it is an error result, so the rest of this
      // block runs for workflows that failed without throwing.
      IBISController.getInstance().postProcessWorkflow(data.getWorkflowData(), data.getModuleName(), result, data.getTag(), isAsynchronousProcess, workflowSystemProperties);
      
      if (isDebug) Tracer.debug("processWorkflowThread: after executeWorkflow and postProcessWorkflow");
        
      alarmingObserver.addTransactionCount();
    }
    catch (Throwable ex) {
      if (ex instanceof OutOfMemoryError) {
        // Streams are closed before the garbage collection request, so the buffers they hold can
        // be reclaimed.
        data.closeStreams();
        Runtime.getRuntime().gc();
        IBISUtilsHandler.printMemoryStatistic("After free memory in processWorkflowThread");
      }
      // An VelnonexException is logged only when debug is on; any other Throwable is always logged.
      if (isDebug || !(ex instanceof VelnonexException))
        Tracer.error("processWorkflowThread: exception in IBISSchedulerThread=" + this, ex);

      // For converted messages, the caller waiting on data reads the exception, so a non-Velnonex
      // Throwable is wrapped with an empty message.
      if (data.isConvertMessage()) {
        if (ex instanceof VelnonexException) {
          data.setException((VelnonexException)ex);
        }
        else {
          data.setException(new VelnonexException("", ex));
        }
      }
      
      // Counted for every Throwable, including VelnonexExceptions whose logging was suppressed.
      alarmingObserver.addFailure();
    }
    finally {
      finalizeExecution(data);
    }
  }

  /**
   * Picks the first set value, in this order: the workflow data's user, the module data's user,
   * the email. If the workflow user is not set per StringUtil.isNotSet and module data exists, the
   * module user is used.
   */
  private String getCurrentWorkflowContextUser(ProcessingData data) {
    String currentContextUser ="";
    if (data.getWorkflowData() != null) {
       currentContextUser = data.getWorkflowData().getUser();
    }
    // The module user is only consulted when module data exists; otherwise the fallback goes
    // straight to the email.
    if((StringUtil.isNotSet(currentContextUser) && data.getModuleData() != null)){
      currentContextUser = data.getModuleData().getUser();
    }
    if(StringUtil.isNotSet(currentContextUser)){
      currentContextUser = data.getEmail();
    }
    Tracer.debug("getCurrentContextUser() user: " + currentContextUser);
    return currentContextUser;
  }

  /**
   * Marks the execution as processed, removes it from the running executions of the pool and
   * wakes up threads waiting for this execution to finish.
   * 
   * @param data
   */
  private void finalizeExecution(ProcessingData data) {
    if (Tracer.isDebugEnabled()) Tracer.debug("finalizeExecution:transactionData = " + data);
    // While ending, the item is not marked processed or removed from the running set, so its pool
    // state is left as it was.
    if (end) {
      Tracer.debug("finalizeExecution: end = true, return");
      return;
    }
    
    // Marked processed before removal, so run's finally block skips a second finalization.
    data.setProcessed();
    synchronized (pool) {
      pool.removeRun(data);
      // notify wakes one waiter on the pool, which can then re-evaluate what it may take now that
      // this run is gone.
      pool.notify();
    }    
    
    // cleanup the cache of the current step as soon as it is done
    cleanSerialWorkflowExecutionCache(data);

    // Cleared so that run's OutOfMemoryError handler no longer attaches errors to finished data.
    data.setWorkerThread(null);
    
    // notify waiting threads for converted messages and reprocessing
    if (data.isConvertMessage() || data.isReprocess()) {
      // Only these two kinds have a caller blocked on the data's monitor waiting for the result.
      synchronized (data) {
        if (Tracer.isDebugEnabled()) Tracer.debug("finalizeExecution:  transactionData.notifyAll()");
        data.notifyAll();
      }
    }
  }
  
  /**Sets the parameters for the cleanup of the scheduler thread with the given name after a workflow ends.
   * Executes in user's context / executing thread opposed to a scheduler thread. 
   * @param userWorkDir
   * @param messageFile
   * @param stepCounter
   * @param errorFound
   * @param threadName
   */
  public static void setParamsForWfTmpDataCleanup(String userWorkDir, String messageFile, int stepCounter, boolean errorFound, 
      String threadName) {
    // Runs on the workflow's thread and finds the scheduler by name. An unknown name is ignored.
    Tracer.debug("setParamsForWfTmpDataCleanup:");
    IBISSchedulerThread t = threads.get(threadName);
    if (t != null) {
      t.setParamsForWfTmpDataCleanup(userWorkDir, messageFile, stepCounter, errorFound);
    }      
  }

  /**
   * A null directory or file discards all collected parameters. A different directory replaces
   * them, so calls for A, A, then B leave only B's single spec.
   */
  private void setParamsForWfTmpDataCleanup(String userWorkDir, String messageFile, int stepCounter, boolean errorFound) {
    if (userWorkDir == null || messageFile == null) {
      Tracer.debug("setDeleteTmpWorkflowFiles: userWorkDir/messageFile null");
      wfTmpDataCleanupParams = null;
    } else {
      if (wfTmpDataCleanupParams == null || !userWorkDir.equals(wfTmpDataCleanupParams.getUserWorkDir())) {
        wfTmpDataCleanupParams = new WfTmpDataCleanupParams(userWorkDir);
      }
      wfTmpDataCleanupParams.addMessageFilesSpec(new WorkflowMessageFilesSpec(messageFile, stepCounter, errorFound));
    }
  }
  
  /**
   * Set when a test-mode tmp directory is handed out and reset by cleanUpData. It is passed to the
   * data facade's cleanup.
   */
  private boolean testWatchModeUsed;

  /**When a workflow has ended, cleans up the temporary data of the execution managed inside the
   * scheduler's thread, unless the thread is ending or the deletion is to be skipped.
   */
  private void cleanupWorkflowTmpData() {
    // When ending, or when the transaction files are kept for resuming, the temporary data is kept
    // as well.
    if (end || skipDeletionOfCurrentTransactionFiles) {
      Tracer.debug("skipping cleanupWorkflowTmpData; end=" + end + ", skipDeletionOfCurrentTransactionFiles=" + skipDeletionOfCurrentTransactionFiles);
      return;
    }

    if (Tracer.isDebugEnabled()) Tracer.debug("cleanupWorkflowTmpData");
    
    long startTime = System.currentTimeMillis();
    
    ExecutionDataFacade dataFacade = IBISCore.getAACExecutionDataFacade();
    
    // Nothing is cleaned when the execution never asked for a tmp directory.
    if (currentTmpWorkDirKey != null || currentTmpTestDirKey != null) {
        if (Tracer.isDebugEnabled()) Tracer.debug("invoke dataFacade.cleanupDataAfterWorkflowExecution()");
        dataFacade.cleanupDataAfterWorkflowExecution(getName(), testWatchModeUsed);
    }
    
    if (Tracer.isDebugEnabled()) Tracer.debug("cleanupWorkflowTmpData: done; time = " + (System.currentTimeMillis() - startTime) + "ms");
  }
  
  /**
   * Checks the static flag and converts it into ThreadEndException, so run can leave nested waits
   * through one handler.
   */
  private void checkEnd() throws ThreadEndException
  {
    if (end)
      throw new ThreadEndException();
  }
  
  /**
   * Runs on the caller's thread. For each scheduler whose current transaction has this process id,
   * it sets the stop flag and rewrites the transaction file. No file is written when the key is
   * null.
   */
  public static void setProcessStopped(String processId, boolean stop) {
    Tracer.debug("setProcessStopped:");
    
    if (processId != null) {
      for (IBISSchedulerThread thread: threads.values()) {
        TransactionData data = thread.getTransactionData();
        if (data != null && processId.equals(data.getProcessId())) {
          data.setProcessStopped(stop);
          thread.setTransactionData(thread.getTransactionFileKey());
        }        
      }
    }
  }  
  
  /**
   * A snapshot of each thread's current transaction, with idle threads skipped. It returns an
   * empty list when the map was never installed.
   */
  public static List<TransactionData> getAllTransactionData() {
    List<TransactionData> list = new ArrayList<TransactionData>();
    
    if (threads != null) {
      for (IBISSchedulerThread thread: threads.values()) {
        TransactionData data = thread.getTransactionData();
        if (data != null) {
          list.add(data);          
        }
      }
    }
    return list;
  }

  /**
   * Counts only the privileged-only threads on this node that currently hold transaction data.
   */
  public static int getPrevilegedThreadTransactionRunningSizeOnNode(){
    int size = 0;
    for (IBISSchedulerThread thread: threads.values()) {
      boolean isPrevilegedThread = thread.isOnlyProcessPrivilegedWorkflows();
      if (thread.getTransactionData() != null && isPrevilegedThread) {
        size++;
      }
    }
    return size;
  }

  /**
   * A thread counts as running while its transaction data is non-null, that is, from the first
   * logged step until cleanTransaction.
   */
  public static int getTransactionRunningSizeOnNode(){
    int size = 0;
    for (IBISSchedulerThread thread: threads.values()) {
      if (thread.getTransactionData() != null) {
        size++;
      }
    }
    return size;
  }

    /**
     * Unlike the per-node counters, the count comes from the job data facade rather than from the
     * thread map.
     */
    public static int getTransactionRunningSize(){
        return IBISCore.getAACJobDataFacade().getRunningCount();
    }
  
  public static int getPrevilegedThreadTransactionRunningSize(){
    return IBISCore.getAACJobDataFacade().getPrevilegedRunningCount();
  }
  
  /**
   * Returns null for an unknown name.
   */
  public static IBISSchedulerThread getThread(String name) {
    if (Tracer.isDebugEnabled()) Tracer.debug("getThread: name = " + name);
    return threads.get(name);
  }

  /**clean tmp data for all threads
   * 
   */
  public static void midnightCleanTmpDirs() {
    // Only sets flags. Idle threads act on them after the notifyAll below, and busy ones at their
    // next wake-up from a wait.
    for (IBISSchedulerThread thread: threads.values()) {
      if (Tracer.isDebugEnabled()) Tracer.debugf("midnightCleanTmpDirs: setCleanTmpDirs for thread =%s", thread.getName());
      thread.setCleanTmpDirs(true);
    }
    synchronized (pool) {
      pool.notifyAll();
    }
  }
  
  /**
   * Must be called before any thread runs, since run synchronizes on this object.
   */
  public static void setPool(IBISPersistentPool ibisPersistentPool) {
    pool = ibisPersistentPool;
  }

  /**
   * Returns null when no scheduler thread has this name.
   */
  public static String getTmpDir(String threadName, String userDir, boolean isTestMode) {
    IBISSchedulerThread t = threads.get(threadName);
    return t != null ? t.initializeOrGetCurrentTmpDir(userDir, isTestMode) : null;
  }

  /**
   * @param userDir
   * @return new tmpDirKey if userDir is not already initialized, else returns processing thread's currentTmpDirKey.
   * 
   * As a side effect, the scheduler's notion of current userDir is redefined. currentTmpWorkDirKey resp. currentTmpTestDirKey
   * is reset in cleanUpData().
   */
  private String initializeOrGetCurrentTmpDir(String userDir, boolean isTestMode) {
    if (Tracer.isDebugEnabled()) Tracer.debug("initializeOrGetCurrentTmpDir: userDir = " + userDir + ", isTestMode =" + isTestMode);

    // The first test-mode call builds the key and drops any work key. With userDir /u and thread
    // "Sched1" it returns /u/tmp/sched1/test, and later calls return the same key even with a
    // different userDir.
    if (isTestMode) {
        if (currentTmpTestDirKey == null) {
            currentTmpWorkDirKey = null;
            currentTmpTestDirKey = new File(userDir, getTestDirectoryPathRelativeToUserDir()).getPath();
        }
        if (Tracer.isDebugEnabled()) Tracer.debug("initializeOrGetCurrentTmpDir: return currentTmpTestDirKey = " + currentTmpTestDirKey);
        // Set on every test-mode call, including cached ones, so the tmp data cleanup knows test
        // mode was used.
        testWatchModeUsed = true;
        return currentTmpTestDirKey;         
    }
    else {
        // Same rule for work mode. /u with thread "Sched1" yields /u/tmp/sched1/work, and
        // switching modes discards the other key.
        if (currentTmpWorkDirKey == null) {
            currentTmpTestDirKey = null;
            currentTmpWorkDirKey = new File(userDir, getWorkDirectoryPathRelativeToUserDir()).getPath();
        }
        if (Tracer.isDebugEnabled()) Tracer.debug("initializeOrGetCurrentTmpDir: return currentTmpWorkDirKey = " + currentTmpWorkDirKey);
        return currentTmpWorkDirKey; 
    }
  }

  /**
   * Must be installed before the static lookup methods are used.
   */
  public static void setThreads(ConcurrentHashMap<String, IBISSchedulerThread> threads) {
    IBISSchedulerThread.threads = threads;
  }

  /**
   * Collects the waiting-module entries of every thread that belong to this process id. A null id
   * gives an empty list.
   */
  public static List<TransactionData> getWaitTransactionData(String processId) {
    if (Tracer.isDebugEnabled()) Tracer.debug("getWaitTransactionData:");
    List<TransactionData> list = new ArrayList<TransactionData>();
    
    if (processId != null) {
      for (IBISSchedulerThread thread: threads.values()) {
        ConcurrentHashMap<String, TransactionData> table = thread.getWaitingModuleTable();
        if (table != null) {
          for (TransactionData data: table.values()) {
            if (processId.equals(data.getProcessId())) {
              list.add(data);
            }
          }
        }
      }
    }
    if (Tracer.isDebugEnabled()) Tracer.debug("getWaitTransactionData: list.size = " + list.size());
    return list;
  }

  /**
   * The field itself is returned, so callers see live updates.
   */
  public ConcurrentHashMap<String, TransactionData> getWaitingModuleTable() {
    if (Tracer.isDebugEnabled()) Tracer.debug("getWaitingModuleTable: waitingModuleTable = " + waitingModuleTable);
    return waitingModuleTable;
  }

  /**
   * Matches each thread's current transaction by process id. At most one entry comes from each
   * thread.
   */
  public static List<TransactionData> getTransactionData(String processId) {
    if (Tracer.isDebugEnabled()) Tracer.debug("getTransactionData:");
    List<TransactionData> list = new ArrayList<TransactionData>();
    
    if (processId != null) {
      for (IBISSchedulerThread thread: threads.values()) {
        TransactionData data = thread.getTransactionData();
        if (data != null && processId.equals(data.getProcessId())) {
          list.add(data);
        }
      }
    }
    if (Tracer.isDebugEnabled()) Tracer.debug("getTransactionData: list.size = " + list.size());
    return list;
  }
  
  private TransactionData getTransactionData() {
    return transactionData;
  }

  /**
   * Runs on the workflow's thread and forwards to the named scheduler. A null or unknown name
   * records nothing.
   */
  public static void logTransactionStep(String workflowName, String processId, String inputModuleName, String currentModuleNameAndId, 
      String currentModuleInputFileName, String timeProcessStart, String isSynchronCall, String globalProcessId, boolean ignoreShutdown, 
      LogTransactionData logTransactionData, IBISPropertyHandler workflowSystemProperties, String tagName, String wThreadName, 
      boolean workflowTransactionActive, String pluginName, boolean isTmpFilesAndWFVarsInMemory) 
  {
    if (wThreadName != null) {
      IBISSchedulerThread t = threads.get(wThreadName);
      if (t != null) {
        t.logTransactionStepInt(
          workflowName, processId, inputModuleName, currentModuleNameAndId, 
          currentModuleInputFileName, timeProcessStart, isSynchronCall, globalProcessId, ignoreShutdown, 
          logTransactionData, workflowSystemProperties, tagName, workflowTransactionActive, pluginName, isTmpFilesAndWFVarsInMemory);
      }
    }
  }

  /**
   * Records one processed step. The step is removed from the waiting modules, and the current
   * transaction data is created or updated. Both are persisted only when isSave holds.
   */
  private void logTransactionStepInt(String workflowName, String processId, String inputModuleName, String currentModuleNameAndId, 
      String currentModuleInputFileName, String timeProcessStart, String isSynchronCall, String globalProcessId, boolean ignoreShutdown, 
      LogTransactionData logTransactionData, IBISPropertyHandler workflowSystemProperties, String tagName, boolean workflowTransactionActive, 
      String pluginName, boolean isTmpFilesAndWFVarsInMemory) 
  {
    boolean isDebug = Tracer.isDebugEnabled(); 
    if (isDebug) Tracer.debug("logTransactionStepInt: workflowName=" + workflowName 
        + ", processId=" + processId 
        + ", inputModuleName=" + inputModuleName 
        + ", currentModuleNameAndId=" + currentModuleNameAndId 
        + ", currentModuleInputFileName=" + currentModuleInputFileName
        + ", isSynchronCall=" + isSynchronCall
        + ", ignoreShutdown=" + ignoreShutdown
        + ", logTransactionData=" + logTransactionData
        + ", workflowTransactionActive=" + workflowTransactionActive 
        + ", pluginName=" + pluginName
        + ", isTmpFilesAndWFVarsInMemory=" + isTmpFilesAndWFVarsInMemory
        );
    // Demultiplexer', 'Splitter', 'Multiplexer', 'Workflow Connector'
    boolean isSave = workflowTransactionActive || ((pluginName.equals("Demultiplexer") || pluginName.equals("Splitter")
        || pluginName.equals("Multiplexer") || pluginName.equals("Workflow Connector")) && isTmpFilesAndWFVarsInMemory);  
    if (isDebug) Tracer.debug("logTransactionStepInt: isSave = " + isSave);

    // An empty input module name records no step. It clears the current transaction and wait
    // entries and deletes their files unless deletion is skipped.
    if (inputModuleName.equals("")) {
      if (isDebug) Tracer.debug("logTransactionStepInt:\nRemove processId = " + processId + " for workflow = " + workflowName);
      cleanTransaction();
    }
    else {
      // module is already processed, remove from table
      TransactionData waitTransactionData = waitingModuleTable.remove(currentModuleNameAndId + "@@@" + currentModuleInputFileName);
      if (waitTransactionData != null) {
        if (isDebug) Tracer.debug("logTransactionStepInt: Remove currentModuleNameAndId in waitingModuleTable");
        // The element is also removed from the document, keeping the table and the XML in step
        // before it is saved.
        waitDocument.getRootElement().remove(waitTransactionData.getElement());
        if (isSave) {
          setTransactionWaitData(getWaitTransactionFileKey());
        } else {
          if (isDebug) Tracer.debug("logTransactionStepInt: not saved; workflowTransactionActive is false and we don't have a Demux/Mux/Splitter/WFC in transient mode here");
        }
      }
      
      // update the existing transactionData or create a new one
      if (transactionData != null) {
        if (isDebug) Tracer.debug("logTransactionStepInt:\nUpdate processId = " + processId + " for workflow = " + workflowName + ", currentModuleNameAndId=" + currentModuleNameAndId);
        transactionData.setLogTransactionData(logTransactionData);
        if (globalProcessId != null) {
          transactionData.setGlobalProcessId(globalProcessId);
        }
        transactionData.updateCurrentModule(currentModuleNameAndId, currentModuleInputFileName, timeProcessStart, workflowName, IBISGenericLogsDAO.prepareUserDefinedColumns(workflowSystemProperties));
        // but existing transaction can switch to a new tag -> then set the new used tag
        if(!StringUtils.equals(tagName, transactionData.getTagName())){
          transactionData.setTagName(tagName);
        }
        // The section id is read from a workflow system property and defaults to 0 when the
        // property is missing.
        transactionData.setSectionId(workflowSystemProperties.getLongProperty("_hidden.ISWFConnector.SectionID.current", 0));
      } else {
        if (isDebug) Tracer.debug("logTransactionStepInt:\nNew processId = " + processId + " for workflow = " + workflowName + ", currentModuleNameAndId=" + currentModuleNameAndId);
        // The first step of an execution creates the transaction with the process and workflow
        // identity, then records its current module just as an update does.
        transactionData = new TransactionData(processId, workflowName, inputModuleName, isSynchronCall, globalProcessId, logTransactionData, tagName);
        transactionData.updateCurrentModule(currentModuleNameAndId, currentModuleInputFileName, timeProcessStart, workflowName, IBISGenericLogsDAO.prepareUserDefinedColumns(workflowSystemProperties));
        transactionData.setSectionId(workflowSystemProperties.getLongProperty("_hidden.ISWFConnector.SectionID.current", 0));
      }
      
      if (isSave) {
        setTransactionData(getTransactionFileKey());
      } else {
        if (isDebug) Tracer.debug("logTransactionStepInt: not saved; workflowTransactionActive is false and we don't have a Demux/Mux/Splitter/WFC in transient mode here");
      }
    }
  }

  /**
   * Without a tmp directory the key is null and nothing is written. IOExceptions are logged and
   * not propagated.
   */
  private void setTransactionWaitData(String waitTransactionFileKey) {
    if (Tracer.isDebugEnabled()) Tracer.debug("setTransactionWaitData: waitTransactionFileKey = " + waitTransactionFileKey);
    if (waitTransactionFileKey != null) {
      try {
        IBISCore.getAACExecutionDataFacade().setTransactionWaitData(waitTransactionFileKey, waitDocument);
      } catch (IOException ex) {
        Tracer.error("setTransactionWaitData:", ex);
      }
    }
  }
  
  /**
   * Same rule as for the wait file. A failed write leaves only the in-memory transaction data
   * current.
   */
  private void setTransactionData(String transactionFileKey) {
    if (Tracer.isDebugEnabled()) Tracer.debug("setTransactionData: transactionFileKey = " + transactionFileKey);
    if (transactionFileKey != null) {
      try {
        IBISCore.getAACExecutionDataFacade().setTransactionData(transactionFileKey, transactionData);
      } catch (IOException ex) {
        Tracer.error("setTransactionData: ignore", ex);
      }
    }
  }

  /**
   * In-memory state is cleared every time. The files are removed only when neither the end flag
   * nor skipDeletionOfCurrentTransactionFiles is set.
   */
  private void cleanTransaction() {
    long startTime = System.currentTimeMillis();
    if (Tracer.isDebugEnabled()) Tracer.debug("cleanTransaction: currentTransactionFileKey = " + currentTransactionFileKey + ", currentWaitTransactionFileKey = " + currentWaitTransactionFileKey);

    if (transactionData != null) {
      transactionData = null;
    }
    if (!waitingModuleTable.isEmpty()) {
      waitingModuleTable.clear();
      if (waitDocument != null) {
        // Only the root's content is cleared, so later wait logging can keep appending to the same
        // root element.
        waitDocument.getRootElement().clearContent();
      }
    }
    // keep the transaction files when the thread is ending or their deletion is to be skipped
    if (end || skipDeletionOfCurrentTransactionFiles) {
      Tracer.debug("cleanTransaction: skipping deletion of is_[wait_]transaction.xml; end=" + end + ", skipDeletionOfCurrentTransactionFiles=" + skipDeletionOfCurrentTransactionFiles);
    }
    else {
      if (currentTransactionFileKey != null) {
          // The key is nulled only after its file is removed. When deletion is skipped it stays
          // set until cleanUpData resets it.
          IBISCore.getAACExecutionDataFacade().removeTransactionData(currentTransactionFileKey);
          currentTransactionFileKey = null;
      }
      if (currentWaitTransactionFileKey != null) {
          IBISCore.getAACExecutionDataFacade().removeTransactionData(currentWaitTransactionFileKey);
          currentWaitTransactionFileKey = null;
      }
    }
    if (Tracer.isDebugEnabled()) Tracer.debug("cleanTransaction: end, cleanTime = " + (System.currentTimeMillis() - startTime) + "ms");
  }

  /**Returns the key of the transaction file in the current work or test directory.
   * 
   * @return the key, or null if no tmp directory is set
   */
  private String getTransactionFileKey() {
    // The work directory wins if set. With work key /u/tmp/sched1/work the result is
    // /u/tmp/sched1/work/is_transaction.xml, and it is cached until reset.
    if (currentTransactionFileKey == null) {
        if (currentTmpWorkDirKey != null)
            currentTransactionFileKey = new File(currentTmpWorkDirKey, "is_transaction.xml").getPath();
        else if (currentTmpTestDirKey != null)
            currentTransactionFileKey = new File(currentTmpTestDirKey, "is_transaction.xml").getPath();
    }        
    return currentTransactionFileKey;    
  }

  /**
   * Derived like the transaction file key but named is_wait_transaction.xml. It returns null when
   * no tmp directory was handed out.
   */
  private String getWaitTransactionFileKey() {
    if (currentWaitTransactionFileKey == null) {
        if (currentTmpWorkDirKey != null)
            currentWaitTransactionFileKey = new File(currentTmpWorkDirKey, "is_wait_transaction.xml").getPath();
        else if (currentTmpTestDirKey != null)
            currentWaitTransactionFileKey = new File(currentTmpTestDirKey, "is_wait_transaction.xml").getPath();
    }
    return currentWaitTransactionFileKey;    
  }

  public static void logTransactionWaitingStep(String workflowName, String processId, String inputModuleName, 
      Vector<String> currentModuleNameAndIdList, Vector<String> currentModuleInputFileNameList, 
      String timeProcessStart, String isSynchronCall, String globalProcessId, 
      LogTransactionData logTransactionData, IBISPropertyHandler workflowSystemProperties, String tagName, 
      String wThreadName, boolean workflowTransactionActive, boolean isTmpFilesAndWFVarsInMemory) {
    
    // Unlike logTransactionStep, a missing thread name is logged as an error here.
    if (wThreadName == null) {
      Tracer.error("logTransactionWaitingStep: wThreadName not set");
      return;
    }
    
    IBISSchedulerThread t = threads.get(wThreadName);
    if (t != null) {
      t.logTransactionWaitingStepInt(workflowName, processId, inputModuleName, 
          currentModuleNameAndIdList, currentModuleInputFileNameList, 
          timeProcessStart, isSynchronCall, globalProcessId, 
          logTransactionData, workflowSystemProperties, tagName, workflowTransactionActive, isTmpFilesAndWFVarsInMemory);
    }
  }

  /**
   * Adds one wait entry per module in the two parallel lists, pairing them by index. The input
   * file list must be at least as long as the module list.
   */
  private void logTransactionWaitingStepInt(String workflowName, String processId, String inputModuleName, 
      Vector<String> currentModuleNameAndIdList, Vector<String> currentModuleInputFileNameList, 
      String timeProcessStart, String isSynchronousCall, String globalProcessId, 
      LogTransactionData logTransactionData, IBISPropertyHandler workflowSystemProperties, String tagName, boolean workflowTransactionActive, boolean isTmpFilesAndWFVarsInMemory) {
    if (Tracer.isDebugEnabled()) Tracer.debug("logTransactionWaitingStep: workflowName=" + workflowName 
        + ", processId=" + processId 
        + ", inputModuleName=" + inputModuleName 
        + ", currentModuleNameAndIdList.size()=" + currentModuleNameAndIdList.size() 
        + ", currentModuleInputFileNameList.size()=" + currentModuleInputFileNameList.size()
        + ", globalProcessId=" + globalProcessId
        + ", logTransactionData=" + logTransactionData
        + ", isSynchronousCall=" + isSynchronousCall
        + ", tagName=" + tagName
        + ", workflowTransactionActive=" + workflowTransactionActive
        + ", isTmpFilesAndWFVarsInMemory=" + isTmpFilesAndWFVarsInMemory
        );
    

    // continue the numbering of the existing wait elements
    int initialWaitElementsCount = waitDocument.getRootElement().elements("wait").size();
    
    // Indexes continue after the existing wait elements. With 2 already present and 3 modules
    // logged, the new entries get indexes 2, 3 and 4.
    for (int i = 0; i < currentModuleNameAndIdList.size(); i++) {
      TransactionData taData = new TransactionData(processId, workflowName, inputModuleName, isSynchronousCall, globalProcessId, logTransactionData, tagName);
      String currentModuleNameAndId = currentModuleNameAndIdList.get(i);
      String currentModuleInputFileName = currentModuleInputFileNameList.get(i);
      taData.updateCurrentModule(currentModuleNameAndId, currentModuleInputFileName, timeProcessStart, workflowName, IBISGenericLogsDAO.prepareUserDefinedColumns(workflowSystemProperties));
      taData.setWaitTransactionDataIndex(initialWaitElementsCount + i);
      taData.setAndFillElement(waitDocument.getRootElement().addElement("wait"));
      // A repeated key replaces the table entry, but its earlier "wait" element stays in the
      // document.
      waitingModuleTable.put(currentModuleNameAndId + "@@@" + currentModuleInputFileName, taData);
    }
    
    if (Tracer.isDebugEnabled()) Tracer.debug("logTransactionWaitingStep new waitingModuleTable.size()=" + waitingModuleTable.size());
    
    // Only an active workflow transaction persists here. The in-memory plugin rule of
    // logTransactionStepInt does not apply.
    if (workflowTransactionActive) {
      // this method must save the data to XML
      setTransactionWaitData(getWaitTransactionFileKey());
    }
  }

  /**
   * Forwards to the named scheduler. An unknown name is ignored.
   */
  public static void initWaitTransactionData(Collection<TransactionData> taDataListForInit, String wThreadName, boolean workflowTransactionActive){
    IBISSchedulerThread t = threads.get(wThreadName);
    if (t != null) {
      t.initWaitTransactionData(taDataListForInit, workflowTransactionActive);
    }
  }
  
  /**
   * Refills the wait table and document from existing data. Each entry keeps the wait index it
   * already carries, since none is assigned here.
   */
  private void initWaitTransactionData(Collection<TransactionData> taDataListForInit, boolean workflowTransactionActive) {
    Tracer.debugf("initWaitTransactionData: taDataListForInit.size=%s", taDataListForInit.size());

    // A non-empty document is only warned about. The new elements are appended after the existing
    // ones.
    if (!waitDocument.getRootElement().elements("wait").isEmpty()) {
      Tracer.warn("initWaitTransactionData: waitDocument is not empty!");
    }

    for (TransactionData taData : taDataListForInit) {
      taData.setAndFillElement(waitDocument.getRootElement().addElement("wait"));
      waitingModuleTable.put(taData.getCurrentModuleNameAndId() + "@@@" + taData.getCurrentModuleInputFileName(), taData);
    }
    if (workflowTransactionActive) {
      setTransactionWaitData(getWaitTransactionFileKey());
    }
  }
  
  /**
   * Holds one user work directory and the message file specs collected for it, kept in the order
   * they were added.
   */
  private static class WfTmpDataCleanupParams {
    private final String userWorkDir;
    private final List<WorkflowMessageFilesSpec> messageFilesSpecs = new ArrayList<WorkflowMessageFilesSpec>();
    
    public WfTmpDataCleanupParams(String userWorkDir) {
      this.userWorkDir = userWorkDir;
    }

    public String getUserWorkDir() {
      return userWorkDir;
    }

    public void addMessageFilesSpec(WorkflowMessageFilesSpec workflowMessageFilesSpec) {
      messageFilesSpecs.add(workflowMessageFilesSpec);
    }

    public List<WorkflowMessageFilesSpec> getMessageFilesSpecs() {
      return messageFilesSpecs;
    }
  }

  /**
   * An immutable record of one message file, its step counter and whether an error was found at
   * that step.
   */
  public static class WorkflowMessageFilesSpec {
    private final String messageFile;
    private final int stepCounter;
    private final boolean errorFound;
    
    public WorkflowMessageFilesSpec(String messageFile, int stepCounter, boolean errorFound) {
      this.messageFile = messageFile;
      this.stepCounter = stepCounter;
      this.errorFound = errorFound;
    }

    public String getMessageFile() {
      return messageFile;
    }

    public int getStepCounter() {
      return stepCounter;
    }
    
    public boolean isErrorFound() {
      return errorFound;
    }
  }

  /**Indicates whether the scheduler thread skips deleting the is_transaction.xml and is_wait_transaction.xml files
   * at the end of the current workflow execution.
   * This is set when the workflow failed while a shutdown was under way,
   * so these files are retained in order to be able to later resume the workflow.
   */
  private boolean skipDeletionOfCurrentTransactionFiles;
  /**
   * Affects every instance, but does not wake waiters on the pool. A thread blocked in the untimed
   * wait sees the flag only after a notify or an interrupt.
   */
  public static void setEnd(boolean end) {
    IBISSchedulerThread.end = end;
  }
  
}
