/*
 * Runs queued plugin jobs on a worker thread. The run loop takes PluginExecutorData items from a
 * shared queue, waits on the queue's monitor while it is empty, and hands each item to execute.
 * execute installs per-thread user data, records workflow connector runs, prepares streams for the
 * plugin classes listed in ediModules, and then calls the plugin with the item's four stream
 * arrays. After each job the thread marks the item finished and calls notifyAll on it, so callers
 * waiting on that item wake up. shutdown sets the end flag, which the loop checks between jobs and
 * while waiting.
 */
package com.velnonex.ibis.server;

import com.velnonex.ibis.plugins.IBISRemoteConnector;
import com.velnonex.ibis.plugins.edi.IBISEDIXMLAdapter;
import com.velnonex.ibis.plugins.edi.IBISXMLEDIAdapter;
import com.velnonex.ibis.plugins.edi.util.ExecutionHelper;
import com.velnonex.ibis.plugins.edisign.EDISignatureGenerator;
import com.velnonex.ibis.plugins.flat.IBISFlatXMLAdapter;
import com.velnonex.ibis.plugins.flat.IBISXMLFlatAdapter;
import com.velnonex.ibis.plugins.workflowconnector.WorkflowConnector;
import com.velnonex.ibis.server.data.PluginExecutorData;
import com.velnonex.ibis.server.data.ThreadLocalData;
import com.velnonex.ibis.server.utils.NoDataFoundException;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ThrowVelnonexException;
import com.velnonex.ibis.utils.concurrent.NamedThreadFactory;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

/**
 * Thread executing Module. This class called by IBIS server thread pool.
 * Module is decided by IBIS server.
 *
 */
public class IBISPluginExecutorThread extends Thread {

  static final IBISTracer Tracer = IBISTracer.getTracer(IBISPluginExecutorThread.class);

  /**
   * Maps plugin class names to a numeric id held as a string. execute parses the id and passes it
   * to ExecutionHelper.prepareStreams; classes absent from the map get no stream preparation.
   */
  private static final Map<String, String> ediModules = new HashMap<String,String>();

  static {
      // A failure while loading any adapter class is logged and ignored, and the map keeps
      // whatever entries were put before it.
      synchronized (ediModules) {
        if (ediModules.isEmpty()) {
          try {
            ediModules.put(IBISEDIXMLAdapter.class.getName(), "0");
            ediModules.put(IBISXMLEDIAdapter.class.getName(), "1");
            ediModules.put(IBISFlatXMLAdapter.class.getName(), "2");
            ediModules.put(IBISXMLFlatAdapter.class.getName(), "3");
            ediModules.put(EDISignatureGenerator.class.getName(), "5");
          } catch (Throwable t) {
            Tracer.error("Ignore error in static constructor ...", t);
          }
        }
      }
  }

  /**
   * Shared job queue whose monitor guards both removal and the wait for work. Producers must add
   * under the same lock and notify it to wake a waiting worker.
   */
  private Queue<PluginExecutorData> pool;

  /**
   * Written by shutdown from another thread. It is volatile so the loop sees the change without
   * holding a lock.
   */
  private volatile boolean isEnd;

  /**
   * Set only in run's outermost finally, once the thread has left its loop for good.
   */
  private volatile boolean isFinished;

   private volatile boolean runInTheSameThread;

  /**
   * Names of workflows run through WorkflowConnector since the queue was last found empty. It is
   * read and written without a lock, and the copy constructor shares this same set instance.
   */
  private Set<String> executedWorkflows;

  /**
   * The job currently taken from the queue, or null between jobs. shutdown reads it to stop a
   * remote connector.
   */
  private PluginExecutorData pluginExecutorData;

  /**
   * Parent thread of the running job; it is cleared in the finally block after each job.
   */
  private Thread parent;

  public IBISPluginExecutorThread(Queue<PluginExecutorData> pool, String threadIdentifier) {
    Tracer.debug("IBISPluginExecutorThread: ");
    this.pool = pool;
    this.setName(NamedThreadFactory.createThreadName(threadIdentifier));
    this.executedWorkflows = new HashSet<String>();
  }

  /**
   * Shares the given thread's queue and workflow set objects. The name is left at the Thread
   * default.
   */
  public IBISPluginExecutorThread(IBISPluginExecutorThread thread) {
    Tracer.debug("IBISPluginExecutorThread: ");
    this.pool = thread.getPool();
    this.executedWorkflows = thread.getExecutedWorkflows();
  }

  public IBISPluginExecutorThread() {
    Tracer.debug("IBISPluginExecutorThread: only for test");
  }

  public String toString() {
    String ret = this.getName() + ", state=" + this.getState();
    // Job details are appended after a newline only while a job is held.
    if(this.pluginExecutorData != null) {
      StringBuilder buf = new StringBuilder();
      buf.append("\n").append(ret).append(", pluginExecutorData=").
        append(pluginExecutorData.toStringWithoutThread());
      ret = buf.toString();
    }
    return ret;
  }

  @Override
  public void interrupt() {
    Tracer.warn("interrupt: thread = " + this.getName());
    // Before the end flag is set, an interrupt is logged as an error with the caller's stack trace
    // and also printed to standard output. After shutdown it is only logged as a warning. In both
    // cases the interrupt is passed on.
    if(!isEnd) {
      StringBuilder buf = new StringBuilder("Interrupt called by thread " + Thread.currentThread() +
              " for thread = " + this.getName() + " in code: ");
      for(StackTraceElement elem : Thread.currentThread().getStackTrace()) {
        buf.append("\n\t");
        buf.append(elem.toString());
      }
      String info = buf.toString();
      Tracer.error("interrupt: " + info);
      System.out.println("WARN: " + info);
    }
    super.interrupt();
  }

  public void run() {
    try {
      // The outer loop restarts the job loop after any Throwable that escapes it. The thread
      // leaves only by returning: when isEnd is set, when the controller shuts down, or when a job
      // raises ThreadDeath.
      while (true) {
        try {
          Tracer.debug("run:");
          while (!isEnd && !IBISController.shutdownInProgress()) {
            // First step - remove module from pool
            pluginExecutorData = null;
            synchronized (pool) {
              // A loop rather than an if, because after a wake-up another worker may have taken
              // the job or the wake-up may be spurious.
              while (pool.isEmpty()) {
                try {
                  // Because of this clear, the workflow record covers one unbroken run of queued
                  // jobs and restarts whenever the queue drains.
                  executedWorkflows.clear();
                  if (isEnd) {
                    Tracer.debug("run: isEnd = true, thread  = " + this.getName());
                    return;
                  } else {
                    if (Tracer.isDebugEnabled()) {
                      Tracer.debug("run: start wait for job...");
                    }
                    pool.wait();
                    if (Tracer.isDebugEnabled()) {
                      Tracer.debug("run: notified, stop waiting");
                    }
                  }
                } catch (InterruptedException iex) {
                  // An interrupt without isEnd set simply loops back to check the queue and wait
                  // again.
                  Tracer.debug("run: interrupt");
                  if (isEnd) {
                    Tracer.debug("run: interrupt, isEnd = true, return, thread  = " + this.getName());
                    return;
                  }
                }
              }
              // The wait loop guarantees the queue is not empty here. The null check covers queues
              // that hold null entries.
              pluginExecutorData = pool.remove();
              if (pluginExecutorData == null) {
                Tracer.debug("run: pluginExecutorData == null");
                continue;
              }
            }
            // Second step - execute module
            try {
              if (Tracer.isDebugEnabled()) {
                Tracer.debug("run: execution in thread");
              }
              // Links the job to this thread before running it, and records the job's parent for
              // getParent.
              pluginExecutorData.setThread(this);
              parent = pluginExecutorData.getParentThread();
              this.execute(pluginExecutorData);
              if (Tracer.isDebugEnabled()) {
                Tracer.debug("run: module execution OK");
              }
            } catch (ThreadDeath td) {
              // ThreadDeath is recorded on the job and ends the thread. The finally below still
              // marks the job finished.
              Tracer.debug("run: ThreadDeath, thread stopped: " + td);
              pluginExecutorData.setException(td);
              return;
            } catch (OutOfMemoryError err) {
              // Streams are closed and a collection is requested before logging, because building
              // the statistic and the message needs heap. A second OutOfMemoryError during logging
              // is swallowed.
              pluginExecutorData.closeStreams();
              Runtime.getRuntime().gc();
              pluginExecutorData.setException(err);
              try {
                IBISUtilsHandler.printMemoryStatistic("After free memory");
                Tracer.error("run: module execution with OutOfMemoryError", err);
              } catch (OutOfMemoryError err1) {
                // Ignore, out of memory again
              }
            } catch (ThrowVelnonexException ex) {
              // ThrowVelnonexException is stored on the job without logging. Any other Throwable
              // is logged unless it is a NoDataFoundException.
              pluginExecutorData.setException(ex);
            } catch (Throwable ex) {
              if (! (ex instanceof NoDataFoundException)) {
                Tracer.error("run: module execution with Throwable",ex);
              }
              pluginExecutorData.setException(ex);
            } finally {
              // Runs whatever the outcome, so the job is marked finished before waiters are
              // notified.
              parent = null;
              pluginExecutorData.executionFinished();
            }

            // Third step - notify thread waiting for thread execution
            synchronized (pluginExecutorData) {
              Tracer.debug("run: data synchronized, notify");
              // Wakes every thread waiting on this job object's monitor, such as a caller blocked
              // until the job completes.
              pluginExecutorData.notifyAll();
            }
          }
          Tracer.debug("run: out of while loop  " + this.getName());
          return;
        } catch (Throwable w) {
          // Errors thrown by the loop itself, rather than by a job, land here. After logging, the
          // outer loop starts over with pluginExecutorData reset to null.
          System.out.println("Fatal error. Call velnonex support. " + w);
          w.printStackTrace();
          Tracer.fatal("run: Fatal error, call velnonex support", w);
        } finally {
          pluginExecutorData = null;
        }
      }
    } finally {
        Tracer.warn("run: module executor thread MThread finished, thread  = " + Thread.currentThread());
        // isFinished is set last, so a reader seeing true also knows the thread has left its loop.
        pool = null;
        executedWorkflows = null;
        isFinished = true;
  }
  }

  /**
   * Execute module
   *
   * @param pluginExecutorData
   * @throws ClassNotFoundException
   * @throws IllegalAccessException
   * @throws InstantiationException
   * @throws VelnonexException
   * @throws IOException
   */
  public void execute(PluginExecutorData pluginExecutorData) throws ClassNotFoundException,
          IllegalAccessException, InstantiationException, VelnonexException, IOException {

    boolean isDebug = Tracer.isDebugEnabled();

    ThreadLocalData threadLocalData = new
            ThreadLocalData(pluginExecutorData.getModuleData().getUser(), pluginExecutorData.getTag());

    // Installs the user and tag for the current thread on the controller before the plugin runs,
    // so code called below can read them.
    IBISController.getInstance().setCurrentThreadLocalData(threadLocalData);

    String className = pluginExecutorData.getPluginClassName();
    if(isDebug) {
      Tracer.debug("execute: pluginClassName = " + className);
    }

    // Workflow connector jobs record their workflow name, which isInExecutedWorkflows later
    // reports.
    if (pluginExecutorData.getPluginClassName().equals(WorkflowConnector.class.getName())) {
      this.addToExecutedWorkflows(pluginExecutorData.getWorkflowName());
    }

    // Example: an IBISFlatXMLAdapter job finds "2", which is parsed to 2 and passed to
    // prepareStreams, and the result replaces the property stream array. A WorkflowConnector job
    // finds null and keeps its arrays.
    String ediId = ediModules.get(className);
    if( ediId != null) {
      ExecutionHelper helper = new ExecutionHelper(IBISController.getIBISRootDirectory());
      pluginExecutorData.setPropertyStreamArray(helper.prepareStreams(pluginExecutorData.getInputStreamArray(),
             pluginExecutorData.getPropertyStreamArray(), Integer.parseInt(ediId), pluginExecutorData));
    }

    long startTime = 0;
    if(isDebug) {
      Tracer.debug("execute: before plugin execute " + pluginExecutorData);
      startTime = System.currentTimeMillis();
    }
    // Any exception from the plugin propagates to run, which stores it on the job.
    pluginExecutorData.getPluginObject().execute(pluginExecutorData.getInputStreamArray(),
        pluginExecutorData.getPropertyStreamArray(),
        pluginExecutorData.getOutputStreamArray(),
        pluginExecutorData.getPropertyOutputStreamArray());
    if(isDebug) {
      Tracer.debug("execute: after plugin execute " + pluginExecutorData +
          "moduleExecutionTime = " + (System.currentTimeMillis() - startTime));
    }
  }

  /**
   * The flag is only stored and returned here; nothing in this class reads it.
   */
  public boolean isRunInTheSameThread() {
    return runInTheSameThread;
  }

  public void setRunInTheSameThread(boolean runInTheSameThread) {
    this.runInTheSameThread = runInTheSameThread;
  }

  public void addToExecutedWorkflows(String workflowName) {
    if(Tracer.isDebugEnabled()) {
      Tracer.debug("addToExecutedWorkflows: workflowName  = " + workflowName +
             ", executedWorkflows = " + executedWorkflows);
    }
    // HashSet ignores a name that is already present, so repeated runs of the same workflow leave
    // a single entry.
    executedWorkflows.add(workflowName);
  }

  public boolean isInExecutedWorkflows(String workflowName) {
    if(Tracer.isDebugEnabled()) {
      Tracer.debug("isInExecutedWorkflows: workflowName = " + workflowName +
           ", executedWorkflows = " + executedWorkflows);
    }
    return executedWorkflows.contains(workflowName);
  }

  /**
   * Sets isEnd without interrupting or notifying the queue, so an idle worker blocked in wait
   * leaves only after a later notify or interrupt. A running remote connector job is asked to
   * stop, and any failure is logged.
   */
  public void shutdown() {
    if(Tracer.isDebugEnabled()) {
      Tracer.debug("shutdown: thread = " + this.getName());
    }
    isEnd = true;
    if(pluginExecutorData != null) {
      try {
        Object obj = pluginExecutorData.getPluginObject();
        if (obj instanceof IBISRemoteConnector) {
          ((IBISRemoteConnector)obj).stopRemoteConnector();
        }
      } catch(Exception ex) {
        Tracer.error("interrupt:", ex);
      }
    }
  }

  public Queue<PluginExecutorData> getPool() {
    return pool;
  }

  public Set<String> getExecutedWorkflows() {
    return executedWorkflows;
  }

  public boolean isFinished() {
    return isFinished;
  }

  /**
   * Non-null only while a job executes.
   */
  public Thread getParent() {
    return parent;
  }

}
