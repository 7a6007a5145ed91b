package com.velnonex.ibis.server;

import com.velnonex.ibis.plugins.workflowconnector.WorkflowConnector;
import com.velnonex.ibis.server.data.GlobalModuleData;
import com.velnonex.ibis.server.data.PluginExecutorData;
import com.velnonex.ibis.server.utils.VelnonexShutdownException;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.concurrent.NamedThreadFactory;

import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Executes plugins in module threads.
 */
public class IBISPluginExecutorManager {

  //the tracer
  protected static final IBISTracer Tracer = IBISTracer.getTracer(IBISPluginExecutorManager.class);

  private static final String MODULE_THREAD_PREFIX = "MThread-";
  //counter for the thread name
  private static int threadCounter = 0;

  //all existing threads
  private CopyOnWriteArrayList<IBISPluginExecutorThread> threads;
  
  //queue of tasks that have to be executed in a thread
  private final Queue<PluginExecutorData> pool;
  
  //maps the task keys to the data of the currently running tasks
  private final Map<String, PluginExecutorData> executingTask;
  
  //shutdown in progress?
  volatile boolean shutdown;
  
  //in the case that the WorkflowConnector is executed in the same thread as the sub execution, keep track of the Threads
  private final Map<Thread, Vector<String>> workflowConnectorThreads = new Hashtable<Thread, Vector<String>>();
  
  private ScheduledThreadPoolExecutor scheduler = new ScheduledThreadPoolExecutor(1,
      new NamedThreadFactory(IBISPluginExecutorManager.class.getSimpleName() + "-Scheduler"));
  
  /**
   * Creates several mthreads, so the executor is ready to process tasks.
   */
  public IBISPluginExecutorManager() {
    Tracer.debug("IBISPluginExecutorManager: constructor");
    this.pool = new LinkedList<PluginExecutorData>();
    executingTask = new ConcurrentHashMap<String, PluginExecutorData>();
    threads = new CopyOnWriteArrayList<IBISPluginExecutorThread>();
    int count = ServerConfiguration.getSchedulerThreadsCount();
    // Threads per configured count, e.g. 10 gives 50 threads and 60 gives 180.
    if(count < 50){
      count *= 5;
    }else{
      count *= 3;
    }
    Tracer.debug("IBISPluginExecutorManager: create " + count + " threads");
    for(int i = 0; i < count; i++){
      threads.add(createMThread());
    }

    // Every 600 seconds the thread list is logged, only at debug level.
    scheduler.scheduleWithFixedDelay(new Runnable() {
      @Override
      public void run() {
        if(Tracer.isDebugEnabled()) {
          Tracer.debug("run: allMThreads = " + printThreads());
        }
      }
    }, 600, 600, TimeUnit.SECONDS);
    Tracer.debug("IBISPluginExecutorManager: constructorEnd");
  }
  
  private IBISPluginExecutorThread createMThread(){
    Tracer.debug("createMThread: ");
    ClassLoader cl = ServerComponentRegistry.getInstance().getClassPathManager().getMainClassLoader();
    // The counter is static, so names keep counting across managers and replacement threads:
    // MThread-0, MThread-1 and so on.
    IBISPluginExecutorThread thread = new IBISPluginExecutorThread(pool, MODULE_THREAD_PREFIX + threadCounter++);
    thread.setPriority(ServerConfiguration.getSchedulerThreadsPriority());
    //important: set class loader to parent class loader
    thread.setContextClassLoader(cl);
    thread.start();
    ServerComponentRegistry.getInstance().getClassPathManager().addThread(thread);
    Tracer.debug("createMThread: thread = " + thread + " was created and started");
    return thread;
  }
  
  /**
   * executes the given task by adding it to the pool of the module threads.
   * if no module timeout set {@link PluginExecutorData#isExecutionFinished()} is used to wait for the end of the
   * execution. if module timeout is set, wait for timeout and kill thread otherwise.
   * 
   * @param data
   *    - the {@link PluginExecutorData} that contains all information 
   *    to execute the plugin
   * @return - the {@link PluginExecutorData} that contains the result of the plugin execution
   * @throws Throwable - if anything goes wrong while the plugin is executed.
   * 
   * @see PluginExecutorData#isExecutionFinished()
   */
  public PluginExecutorData execute(PluginExecutorData data) throws Throwable {
    boolean isDebug = Tracer.isDebugEnabled();
    long methodStart = 0;
    if(isDebug) {
      Tracer.debug("execute: data = " + data);
      methodStart = System.currentTimeMillis();
    }

    if(shutdown) {
      Tracer.debug("execute: shutdown == true, throw VelnonexShutdownException");
      throw new VelnonexShutdownException();
    }
    
    if(data.getPluginClassName().equals(WorkflowConnector.class.getName())) {
      if(isDebug) {
        Tracer.debug("execute:plugin is WorkflowConnector");
      }

      // Workflow could be executed for instace by "call custom service => start workflow" 
      // and all external plugin execution then must not be executed in an new mthread 
      boolean runInTheSameThread =  false;
      Thread currentThread = Thread.currentThread();
      // Only an mthread can be flagged to run in the same thread; a call from any other thread
      // records that thread as the parent.
      if(currentThread instanceof IBISPluginExecutorThread) {
        runInTheSameThread = ((IBISPluginExecutorThread)currentThread).isRunInTheSameThread();
      } else {
        data.setParentThread(currentThread);
      }

      if(isDebug) {
        Tracer.debug("execute: runInTheSameThread = " + runInTheSameThread);
      }

      if(runInTheSameThread) {
        String key = data.getKey();
        if(isDebug) {
          Tracer.debug("execute: add key=" + key + " to executingTask map and to workflowConnectorThreads; currentThread=" + (currentThread == null ? "null" : currentThread.getName()));
        }

        // Registered so stopExecution can find it; the per-thread key list lets stopThreadFromData
        // remove every nested key when that mthread is stopped.
        executingTask.put(key, data);
        Vector<String> keys;
        // One thread can carry several nested WorkflowConnector runs, so its keys are kept in a
        // list rather than as a single key.
        if(!workflowConnectorThreads.containsKey(currentThread)) {
          keys = new Vector<String>();
          workflowConnectorThreads.put(currentThread, keys);
        } else {
          keys = workflowConnectorThreads.get(currentThread);
        }

        keys.add(key);
        data.setThread((IBISPluginExecutorThread)currentThread);

        try {
          if(isDebug) {
            Tracer.debug("execute: execute module in the current thread, data = " + data);
          }

          // The module runs synchronously on the calling thread instead of going through the pool.
          IBISPluginExecutorThread t = new IBISPluginExecutorThread(data.getThread());
          t.execute(data);
        } finally {
          // Cleanup runs even when the module throws; the thread entry is dropped with its last
          // key so the map keeps no idle threads.
          executingTask.remove(key);
          keys.remove(key);
          if(keys.isEmpty()) {
            workflowConnectorThreads.remove(currentThread);
          }
        }

        if(isDebug) {
          Tracer.debug("execute: WFC module execution finished (in same thread) after " +
              (System.currentTimeMillis() - methodStart) + "ms; moduleName=" + data.getModuleName());
        }

        return data;
      }
    }

    synchronized(pool) {
      if(isDebug) {
        Tracer.debug("execute: add to pool and notify, before add pool = " + pool);
      }
      // Only one task is added, so a single notify wakes one idle mthread waiting on the pool.
      pool.add(data);
      pool.notify();
    }
    
    //only register the task as running if no shutdown is in progress
    if(!shutdown){
      executingTask.put(data.getKey(), data);
    }
    
    waitTillExecutionFinishedOrTimeoutReached(data);
    
    // stopThreads wakes every waiter and clears executingTask, so a caller woken by shutdown gets
    // VelnonexShutdownException instead of an unfinished result.
    if(shutdown) {
      Tracer.debug("execute: shutdown detected");
      throw new VelnonexShutdownException();
    }
    
    executingTask.remove(data.getKey());
    
    // This also rethrows the Timeout exception set on a timed-out execution.
    if(data.isException()) {
      if(isDebug) {
        Tracer.debug("execute: exception in data, throw ex");
      }
      throw data.getException();
    } else {
      if(isDebug) {
        if(data.getPluginClassName().equals(WorkflowConnector.class.getName())) {
          Tracer.debug("execute: WFC module execution finished after " + (System.currentTimeMillis() - methodStart) +
              "ms; moduleName=" + data.getModuleName());
        } else {
          Tracer.debug("execute: module execution finished after " + (System.currentTimeMillis() - methodStart) +
              "ms; pluginClass=" + data.getShortPluginClassName() + "; moduleName=" + data.getModuleName());
        }
      }
      return data;
    }
  }

  /**
   * wait  for till execution is finished on reached the timeouted specified with {@link GlobalModuleData#getTimeout()}
   * @param data the data to be filled
   */
  private void waitTillExecutionFinishedOrTimeoutReached(PluginExecutorData data) {
    GlobalModuleData module = data.getModuleData();
    long startWaitTime = System.currentTimeMillis();
    // Limit in milliseconds with one extra second on top of the module timeout, e.g. a timeout of
    // 30 s gives (1 + 30) * 1000 = 31000 ms; -1 means wait without limit.
    long maxModuleWaitTime = module.isTimeout() ? ((1L + module.getTimeout())*1000L) : -1L;
    if(Tracer.isDebugEnabled()) {
      Tracer.debug("execute: wait for module execution" +
          (module.isTimeout() ? " (module timeout = " + module.getTimeout() + "s)" : "") +
          ", threads.size()  = " + threads.size());
    }

    boolean timeoutReached = false;
    synchronized(data) {
      try {
        // Looping on the conditions guards against spurious wakeups; the loop ends on shutdown, a
        // finished execution or the timeout.
        while(!shutdown && !data.isExecutionFinished() && !timeoutReached) {
          if(module.isTimeout()) {
            long timeToWait = maxModuleWaitTime - (System.currentTimeMillis() - startWaitTime);
            if(timeToWait > 0) {
              if(Tracer.isDebugEnabled()) {
                Tracer.debug("set wait timeout to " + (timeToWait) + "ms");
              }
              data.wait(timeToWait);
            }
            // Checked after every wakeup, so a zero or negative remaining time ends the loop
            // instead of waiting again.
            timeoutReached = System.currentTimeMillis() > startWaitTime + maxModuleWaitTime;
          } else {
            data.wait();
          }
        }
      } catch(InterruptedException ex) {
        Tracer.error("execute: interrupted", ex);
        Thread.currentThread().interrupt();
        if(!data.isExecutionFinished()) {
          data.setException(new VelnonexException("IError", ex));
        }
      }
    }

    if(Tracer.isDebugEnabled()) {
      Tracer.debug("execute: done waiting after " + (System.currentTimeMillis() - startWaitTime) + "ms");
    }

    //when shutdown stop has already been called before, do not call stop again!
    if(!shutdown && !data.isExecutionFinished() && timeoutReached){
      // The Timeout exception is set only after stopThreadFromData returns, because that method
      // clears the exception on the data; the other order would lose it.
      if(Tracer.isDebugEnabled()) {
        Tracer.debug( "execute: timeout, moduleName = " + module.getModuleName()
            + ", waited = " + (System.currentTimeMillis() - startWaitTime) + "ms");
      }


      //in the case of a timeout, stop the MThread that executed the module here
      stopThreadFromData(data);

      //new VelnonexException with timeout exception
      data.setException(new VelnonexException("Timeout"));
      //post-conditions: either exception is set or plugin data set
    }
  }

  /**
   * sub-workflows (workflow connector) are not stopped here if ignoreWFConnectorRun is set. They stop themself
   * @param ignoreWFConnectorRun true to not stop any workflow connectors
   */
  public void stopExecution( String processId, String moduleName, String file, boolean ignoreWFConnectorRun )
      throws VelnonexException{

    //all tasks are finsihed, nothing can be killed
    if(executingTask.isEmpty()){
      Tracer.debug("stopExecution: executingTask.isEmpty, nothing is running");
          return;
    }

    if(Tracer.isDebugEnabled()) {
      Tracer.debug("stopExecution: all executingTask keys: " + executingTask.keySet());
    }

    //some tasks are running, search all tasks that correspond with the request
    //first search for the matching processId OR file
    
    //first search for a task that matches the processId
    String key = processId + "_" + moduleName;
    Tracer.debugf("stopExecution: searching for task by key with '{processId}_{moduleName}': %s", key);
    // Removed at once, so a repeated stop request for the same key finds nothing.
    PluginExecutorData data = executingTask.remove(key);

    if(data != null) {
      // do not kill the wfc if the subprocess should be killed!
      stopThreadFromDataWithWFCCheck(data, ignoreWFConnectorRun);
      return;
    }

    //else search for a task that matches the file
    key = file + "_" + moduleName;
    Tracer.debugf("stopExecution: searching for task by key with '{file}_{moduleName}': %s", key);
    data = executingTask.remove(key);

    if( data != null ) {
      // do not kill the wfc if the subprocess should be killed!
      stopThreadFromDataWithWFCCheck(data, ignoreWFConnectorRun);
      return;
    }

    Tracer.debug("stopExecution: data not found, stop all jobs with the same processId");
    try {
      // Each pass removes the newest task whose key starts with processId_, so "p1_" does not
      // match "p10_x"; the loop ends when none is left.
      data = findLast(processId + "_");
      while(data != null) {
        // do not kill the wfc if the subprocess should be killed!
        stopThreadFromDataWithWFCCheck(data, ignoreWFConnectorRun);
        Thread.sleep(100);
        data = findLast(processId + "_");
      }
    } catch(Throwable t) {
      Tracer.error("stopExecution:", t);
      // Any failure in this loop reaches the caller as an VelnonexException.
      throw new VelnonexException("IError", t);
    }
  }

  private void stopThreadFromDataWithWFCCheck(PluginExecutorData data, boolean ignoreWFConnectorRun) {
    if(ignoreWFConnectorRun && isWorkflowConnectorRun(data)) {
      Tracer.debug("stopExecution: workflow connector execution will not be stopped here, letting the " +
      		"sub workflow process stop itself");
    } else {
      stopThreadFromData(data);
    }
  }

  private static boolean isWorkflowConnectorRun(PluginExecutorData processData) {
    return processData != null && processData.getPluginClassName().equals(WorkflowConnector.class.getName());
  }

  /**
   * removes and returns the most recently created running task whose key starts with the given prefix.
   * @param prefix the key prefix
   * @return the removed task or null if none matches
   */
  private PluginExecutorData findLast(String prefix) {
    if(Tracer.isDebugEnabled()) {
      Tracer.debug("findLast: prefix = " + prefix);
    }
    
    PluginExecutorData pluginExecutorData;
    PluginExecutorData returnPluginExecutorData;
    
    // Another thread may remove the chosen task between search and removal; then the search is
    // repeated after 200 ms.
    do{
      pluginExecutorData = null;
      for (PluginExecutorData data : executingTask.values()) {
        // The task with the largest create time wins; on equal times the first one found is kept.
        if( data.getKey().startsWith(prefix)
          && (pluginExecutorData == null || pluginExecutorData.getCreateTime() < data.getCreateTime()) ) {
          pluginExecutorData = data;
        }
      }
      
      if(pluginExecutorData == null){
        if(Tracer.isDebugEnabled()) {
          Tracer.debug("findLast: pluginExecutorData == null, return null");
        }
        return null;
      }
      
      returnPluginExecutorData = executingTask.remove(pluginExecutorData.getKey());
      if(returnPluginExecutorData == null) {
        try {
        	//retry to avoid concurrency problems
          Thread.sleep(200);
        } catch (InterruptedException ex) {
          Tracer.error("findLast:", ex);
        }
      }
    }while(returnPluginExecutorData == null);
    
   return returnPluginExecutorData;
  }

  /**
   * cancels the given data.
   * 
   * @param data
   *    the {@link PluginExecutorData} to cancel
   */
  private void stopThreadFromData(PluginExecutorData data) {
    Tracer.debug("stopThreadFromData: data = " + data);
    if(data == null) {
      return;  //nothing is running
    }

    Thread t = data.getThread();
    Tracer.debug("stopThreadFromData: stop thread = " + t);
    
    if(t != null){
      // Remote connector threads stay in the list here; they are removed and replaced below only
      // if stopRemoteConnector fails.
      if(data.isPluginRemoteConnector()) {
        //not possible with remote connector...
      } else {
        threads.remove(t);
    	  //remove the Thread from the ClassPathManager's Map
    	  ServerComponentRegistry.getInstance().getClassPathManager().removeThread(t);
      }
      
      // remove all sub data
      Vector<String> keys = workflowConnectorThreads.remove(t);
      Tracer.debug("stopThreadFromData: workflowConnectorThreads keys = " + keys);
      if(keys != null) {
        for (String key : keys) {
          Tracer.debug("stopThreadFromData: remove from executingTask key = " + key);
          executingTask.remove(key);
        }
      }
    }
    // The data is marked finished before notifyAll, so the waiter's loop sees isExecutionFinished
    // and leaves its wait.
    data.setStopImmediately();
    data.executionFinished();
    //notify the waiting monitor
    synchronized (data) {
      Tracer.debug("stopThreadFromData: data synchronized");
      data.setException(null);
      data.notifyAll();
    }
    //next stop threads
    if(data.isPluginRemoteConnector()) {
      boolean success = data.getRemoteConnector().stopRemoteConnector();
      if(!success) {
        if(t != null) {
          threads.remove(t);
          //remove the Thread from the ClassPathManager's Map
          ServerComponentRegistry.getInstance().getClassPathManager().removeThread(t);
        }
        data.stopExecution();
        //this leads to the creation of another thread!
        threads.add(createMThread());
      }
    } else {
      //stop execution with stop of the thread that executes the current task!
      data.stopExecution();
      //this leads to the creation of another thread!
      threads.add(createMThread());
    }
    
    Tracer.debug("stopThreadFromData: after stop, threads = " + printThreads());
  }
  
  /**
   * stops all threads in the threads list.
   */
  public void stopThreads(){
    Tracer.warn("stopThreads: IBISPluginExecutorManager, threads = " + printThreads());

    // Set first, so callers woken below leave their wait loop and throw VelnonexShutdownException.
    shutdown = true;

    // stop the scheduler
    if(scheduler != null) {
      scheduler.shutdownNow();
      // Set to null, so a second call to stopThreads skips the scheduler.
      scheduler = null;
    }

    /*
     * wake up all callers waiting for running tasks
     */
    for(PluginExecutorData data : executingTask.values()){
      if(data != null) {
        synchronized(data) {
          data.notifyAll();
        }
      }
    }
    executingTask.clear();

    //then stop all threads in the threads list
    for(IBISPluginExecutorThread thread : threads){
      // The shutdown flag is set before interrupt so a thread woken from a blocking wait can see
      // it.
      thread.shutdown();
      thread.interrupt();
    }
    
    synchronized (pool) {
      // Queued tasks are dropped, and notifyAll wakes every idle mthread waiting on the pool.
      pool.clear();
      pool.notifyAll();
    }

    //removeAll entries from the threads List
    threads.clear();
    // After this, printThreads reports "null".
    threads = null;

    Tracer.warn("stopThreads: finished");
  }
  
  protected String printThreads(){
    try {
      // Any failure here is swallowed, since the text is only used for debug logging.
      return threads == null ? "null" : threads.toString();
    } catch (Throwable t) {
      //ignore, this is only for debugging
      Tracer.debug("printThreads: ignore", t);
    }
    return "";
  }
  
  public boolean isShutdown(){
    return shutdown;
  }

}
