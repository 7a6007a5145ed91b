/*
 * Chooses between two ways of running InitModulesAndWorkflowsCallable. When the starting node is
 * the node executing this callable, it calls the callable in-process. Otherwise it submits the
 * callable to that node through the cache manager's distributed executor and blocks until it
 * finishes or fails.
 */
package com.velnonex.ibis.server.workflow;

import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.cache.CacheManager;
import com.velnonex.ibis.server.cache.NodeName;
import com.velnonex.ibis.server.cache.distexec.CacheCallable;
import com.velnonex.ibis.server.cache.distexec.DistributedExecutorService;
import com.velnonex.ibis.server.cache.distexec.DistributedTaskBuilder;
import com.velnonex.ibis.server.datafacade.CacheBasedDataFacade;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Runs engine initialization on the starting node while holding CoordinatedClusterLock, so that
 * only one such request at a time goes through this lock. It returns true once the lock has been
 * released, and passes a failed initialization on to the caller.
 */
class InitModulesAndWorkflowsRequestCallable implements CacheCallable<Boolean> {

  private static final IBISTracer Tracer = IBISTracer.getTracer(InitModulesAndWorkflowsRequestCallable.class);
  /**
   * Node whose engine gets initialized; it is compared with the executing node by name only.
   */
  private final NodeName startingNode;
  public InitModulesAndWorkflowsRequestCallable(NodeName startingNode) {
    super();
    this.startingNode = startingNode;
  }

  @Override
  public Boolean call(CacheManager cm) throws Exception {
    if (Tracer.isDebugEnabled())
    {
      Tracer.debug("InitModulesAndWorkflowsRequestCallable.call:begin");
    }
    
    if (Tracer.isDebugEnabled())
    {
      Tracer.debug("InitModulesAndWorkflowsRequestCallable.call: before lock for node: " + startingNode.getName() + ", lock = " + CoordinatedClusterLock.lock);
    }
    // Locking before the try means the finally block unlocks only a lock this call actually holds.
    CoordinatedClusterLock.lock.lock();
    try {
      if (Tracer.isDebugEnabled())
      {
        Tracer.debug("InitModulesAndWorkflowsRequestCallable.call: after lock for node: " + startingNode.getName());
      }
      InitModulesAndWorkflowsCallable initModulesAndWorkflowsCallable = new InitModulesAndWorkflowsCallable();
      // Names are compared as strings, so the in-process path is taken whenever the two names are
      // equal.
      if (startingNode.getName().equals(cm.getNodeName().getName()))
      {
        initModulesAndWorkflowsCallable.call(cm);
      }
      else
      {
        callOnGivenNode(initModulesAndWorkflowsCallable, startingNode);
      }
    }
    catch (VelnonexException ex)
    {
      // Only VelnonexException is logged here before being rethrown; other exceptions from the
      // in-process call pass through the finally block without this log entry.
      Tracer.error("callOnGivenNode: " + startingNode.getName(), ex);
      throw ex;
    }
    finally
    {
      CoordinatedClusterLock.lock.unlock();
      if (Tracer.isDebugEnabled())
      {
        Tracer.debug("InitModulesAndWorkflowsRequestCallable.call: after unlock for node: " + startingNode.getName());
      }
    }
    
    if (Tracer.isDebugEnabled())
    {
      Tracer.debug("InitModulesAndWorkflowsRequestCallable.call:end");
    }
 
    return true;
  }
  
  /*
   * Executes the callable on the given node and waits for its completion.
   */
  @SuppressWarnings({"rawtypes", "unchecked"})  
  private void callOnGivenNode(CacheCallable callable, NodeName startingNode)
      throws VelnonexException {
    if (Tracer.isDebugEnabled())
    {
      Tracer.debug("callOnGivenNode: " + startingNode.getName());
    }
    
    // Requires the data facade to be a CacheBasedDataFacade; with any other implementation the
    // cast throws ClassCastException.
    DistributedExecutorService executorService = ((CacheBasedDataFacade)ServerComponentRegistry.getInstance().getDataFacade()).getCacheManager().getAdvancedExecutorService();
    DistributedTaskBuilder builder = executorService.createDistributedTaskBuilder(callable);
    // The task is built with a 30-minute timeout.
    builder.timeout(30L, TimeUnit.MINUTES);
    Future future = executorService.execute(startingNode, builder.build());
    try {
      if (Tracer.isDebugEnabled()) {
        Tracer.debug("callOnGivenNode: before remote call " + startingNode);
      }
      // Blocks until the remote task ends. Any failure, including interruption, is wrapped in a
      // VelnonexException, which call then logs a second time.
      future.get();
      if (Tracer.isDebugEnabled()) {
        Tracer.debug("callOnGivenNode: after remote call " + startingNode);
      }
    } catch (Exception ex) {
      Tracer.error("callOnGivenNode: " + startingNode.getName(), ex);
      throw new VelnonexException("Error in call on startingNode", ex);
    }
  }
}
