/*
 * Initializes the workflow engine on whichever node executes it, through the
 * IBISWorkflowEngineBuilder singleton; the CacheManager argument is not used and the Void result
 * is always null.
 */
package com.velnonex.ibis.server.workflow;

import com.velnonex.ibis.server.cache.CacheManager;
import com.velnonex.ibis.server.cache.distexec.CacheCallable;
import com.velnonex.ibis.utils.IBISTracer;

class InitModulesAndWorkflowsCallable implements CacheCallable<Void> {

  private static final IBISTracer Tracer = IBISTracer.getTracer(InitModulesAndWorkflowsCallable.class);
  
  @Override
  public Void call(CacheManager cm) throws Exception 
  {
    if (Tracer.isDebugEnabled())
    {
      Tracer.debug("InitModulesAndWorkflowsCallable.call:begin");
    }

    IBISWorkflowEngineBuilder.getInstance().initWorkflowEngine();
    
    if (Tracer.isDebugEnabled())
    {
      Tracer.debug("InitModulesAndWorkflowsCallable.call:end");
    }
    
    return null;
  }

}
