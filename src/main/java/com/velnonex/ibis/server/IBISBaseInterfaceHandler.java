package com.velnonex.ibis.server;

import com.velnonex.ibis.utils.IBISTracer;

/**
 * Base class handler that receives a context.
 */
public class IBISBaseInterfaceHandler {
    /** A tracer to print log messages ... */
	private static final IBISTracer
            TRACER = IBISTracer.getTracer(IBISBaseInterfaceHandler.class);

	//handles requests for this user
	protected IBISContext myContext;

	public IBISBaseInterfaceHandler(){}


	  /**
	   * Returns the context.
	   * @return IBISContext the context
	   */
	  public IBISContext getContext()
	  {
		// A null context is only traced and still returned, so callers must handle null.
		if(this.myContext == null){
			TRACER.log("IBISBaseInterfaceHandler.getContext "
					+ "myContext = null");
		}
	    return this.myContext;
	  }
}
