/*
 * Builds the workflow engine by asking the cluster coordinator to initialise modules and
 * workflows, and retries until that succeeds or the engine reports it is done. build() sends an
 * InitModulesAndWorkflowsRequestCallable carrying this node's name through OnCoordinatorExecutor.
 * A false result means no lock was obtained yet, and the loop sleeps a random interval before
 * trying again. Exceptions are tolerated when the local engine finishes initialising anyway, and
 * otherwise they count towards a static limit. initWorkflowEngine() runs the locked initialisation
 * on this builder's engine.
 */
package com.velnonex.ibis.server.workflow;

import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.cache.CacheManager;
import com.velnonex.ibis.server.cache.distexec.OnCoordinatorExecutor;
import com.velnonex.ibis.server.datafacade.CacheBasedDataFacade;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.security.SecureRandom;
import java.util.concurrent.TimeUnit;

public class IBISWorkflowEngineBuilder {
  
  private final IBISWorkflowEngine workflowEngine = IBISWorkflowEngine.createWorkflowEngine();
  /**
   * Lazily created by getInstance() and dropped by destroyInstance(), so the next getInstance()
   * creates a new builder with a new engine.
   */
  private static IBISWorkflowEngineBuilder builder;
  private static final IBISTracer Tracer = IBISTracer.getTracer(IBISWorkflowEngineBuilder.class);
  private static final long MIN_SLEEP_TIME = 100L;
  private static final int MAX_SLEEP_RANDOM = 5000;
  private static final int MAX_EXCEPTIONS_PER_STARTUP_RETRY = 10;
  /**
   * Static, so errors accumulate across build() calls and are not reset by destroyInstance().
   */
  private static int errorCount = 0;
  
  private IBISWorkflowEngineBuilder() { }
  
  public static IBISWorkflowEngineBuilder getInstance() {
    if (builder == null) {
      builder = new IBISWorkflowEngineBuilder();
    }
    return builder;
  }

  public static void destroyInstance() {
    builder = null;
  }
  
  public IBISWorkflowEngine build() throws VelnonexException {
    Boolean done = Boolean.FALSE;
    final SecureRandom random = new SecureRandom();
    while (done == false) {
      try {
        OnCoordinatorExecutor<Boolean> onCoordinatorExecutor = new OnCoordinatorExecutor<Boolean>(
            new InitModulesAndWorkflowsRequestCallable(getCacheManager().getNodeName()), 30L, TimeUnit.MINUTES, getCacheManager().getAdvancedExecutorService());
        
        done = onCoordinatorExecutor.execute();
        
        if (Tracer.isDebugEnabled() && done) {
          Tracer.debug("initModulesAndWorkflows: after remote call");
        }
        
        if (!done) {
          // nextInt(5000) yields 0 to 4999, so the pause ranges from 100 to 5099 ms and varies
          // from one retry to the next.
          long sleepTime = MIN_SLEEP_TIME + random.nextInt(MAX_SLEEP_RANDOM);
          if (Tracer.isDebugEnabled()) {
            Tracer.debug("initModulesAndWorkflows: got no lock yet. sleep for " + (sleepTime) + "ms.");
          }
          Thread.sleep(sleepTime);
        }
      } catch (Exception ex) {
        Tracer.error("initModulesAndWorkflows:", ex);
        // An exception while initialisation is still running is not fatal by itself: the builder
        // waits for it to end and counts an error only if it ended without completing.
        if (workflowEngine.isInitInProgress()) {
          waitUntilInitInProgressFalse();
          if (workflowEngine.isInitDone()) {
            if (Tracer.isDebugEnabled()) {
              Tracer.debug("WorkflowEngine init is done now but future did not return.");
            }
          } else {
            incrementErrorCounterAndThrow(ex);
          }
        } else if (workflowEngine.isInitDone()) {
          if (Tracer.isDebugEnabled()) {
            Tracer.debug("WorkflowEngine init is done but future did not return.");
          }
        } else {
          incrementErrorCounterAndThrow(ex);
        }
      }
      // The loop also ends when the engine reports init done, even if the remote call returned
      // false or threw.
      done = done || workflowEngine.isInitDone();
    }

    return workflowEngine;
  }
  
  private static void incrementErrorCounterAndThrow(Exception ex) throws VelnonexException {
    errorCount++;
    // The check is strictly greater, so the exception is thrown on the eleventh counted error,
    // while the first ten only return and let build() retry.
    if (errorCount > MAX_EXCEPTIONS_PER_STARTUP_RETRY) {
      throw new VelnonexException("10 errors occurred while trying to initialize modules/workflows.\n"
          + "Failed to initialize the workflow engine!", ex);
    }
  }
  
  private void waitUntilInitInProgressFalse() {
    while (workflowEngine.isInitInProgress()) {
      try {
        if (Tracer.isDebugEnabled()) {
          Tracer.debug("waitUntilInitInProgressFalse: wait 1s...");
        }
        // Polls once per second; an interruption is logged and polling continues until the flag
        // clears.
        Thread.sleep(1000L);
      } catch (InterruptedException e) {
        if (Tracer.isDebugEnabled()) {
          Tracer.debug("waitUntilInitInProgressFalse: got InterruptedException", e);
        }
      }
    }
  }
  
  private static CacheManager getCacheManager() {
    return ((CacheBasedDataFacade) ServerComponentRegistry.getInstance().getDataFacade()).getCacheManager();
  }
  
  void initWorkflowEngine() {
    workflowEngine.initModulesAndWorkflowsLocked();
  }

}
