/*
 * Hosts a JCo server that receives calls from an SAP backend and passes each incoming function
 * either to a queue or straight to a connector. The constructor picks one generic handler by
 * asyncMode. In async mode the handler queues the function and releases the waiting object, and a
 * consumer thread pulls it with waitForCall. In sync mode the handler runs the function on the
 * connector within the call and turns failures into ABAP exceptions. Transaction IDs go to a
 * handler that accepts every one and only traces confirm, commit and rollback.
 */
package com.velnonex.ibis.plugins.sap;

import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.sap.conn.jco.AbapClassException;
import com.sap.conn.jco.AbapException;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.server.DefaultServerHandlerFactory;
import com.sap.conn.jco.server.JCoServerContext;
import com.sap.conn.jco.server.JCoServerFactory;
import com.sap.conn.jco.server.JCoServerFunctionHandler;
import com.sap.conn.jco.server.JCoServerTIDHandler;

import java.io.UnsupportedEncodingException;

/**
 * Listener class which registers a Server for listening to JCo to BAPI calls
 * from backend functions.
 */
public class JCoListener extends JCoBaseListener
{

  private static final IBISTracer Tracer = IBISTracer.getTracer( JCoListener.class );

  /**
   * Holds functions received in async mode until a consumer takes them. It is shared between the
   * JCo server threads that fill it through JCoAsyncBAPIServerFunctionHandler and the thread that
   * drains it in waitForCall.
   */
  private final FunctionsQueue functionsQueue;


  /**
   * Constructor for JCoListener
   */
  public JCoListener(IBISPropertyHandler propertyHandler, JCoWaitingObj waitingObj, boolean asyncMode ) throws JCoException
  {
    super( propertyHandler, waitingObj );

    functionsQueue = new FunctionsQueue();

    // The server and connectionSettings come from the base class. The server is looked up by the
    // configured name, and a name JCo cannot resolve makes the constructor throw JCoException.
    server = JCoServerFactory.getServer( connectionSettings.getConnectionServerName() );
    // Empties the server's repository cache before any handlers are attached.
    server.getRepository().clear();

    JCoServerFunctionHandler genericConnectionHandler;
    if(asyncMode){
    	genericConnectionHandler = new JCoAsyncBAPIServerFunctionHandler();
    }else{
    	// Sync mode needs waitingObj to be an IBISSapJCoConnector; any other JCoWaitingObj fails
    	// here with a ClassCastException.
    	genericConnectionHandler = new JCoSyncBAPIServerFunctionHandler((IBISSapJCoConnector)waitingObj);
    }


    DefaultServerHandlerFactory.FunctionHandlerFactory factory = new DefaultServerHandlerFactory.FunctionHandlerFactory();
    // As the generic handler, it receives every function the server is called with, whatever its
    // name.
    factory.registerGenericHandler( genericConnectionHandler );

    server.setCallHandlerFactory( factory);
    server.setTIDHandler( new BapiTidHandler() );

  }

  public FunctionsQueue getFunctionsQueue()
  {
    return functionsQueue;
  }

  /**
   * @return the next queued function, or null if the listener was interrupted
   */
  public synchronized JCoFunction waitForCall()
  {
    // Blocks on this object's monitor only when the queue is empty; a queued function is returned
    // at once with no waiting.
    Tracer.debug( "waitForCall()" );
    if( ! functionsQueue.existQueuedFunctions() )
    {
      Tracer.debug( "Function queue empty, waiting for requests ..." );

      try
      {
        this.wait();
        Tracer.debug( "JCoListener was notified" );
      }
      catch( InterruptedException ex )
      {
        Tracer.debug( "JCoListener was interrupted, calling stop()" );
        // An interrupt shuts the listener down and returns null instead of a function.
        stop();
        return null;
      }
    }
    else
      Tracer.debug( "Function queue not empty, returning function from queue. Queue contains " + functionsQueue.getNumberOfQueuedFunctions() + " functions." );

    // Reached both when the queue already held functions and after a notify. The monitor is held
    // throughout, so two waitForCall callers cannot interleave their check and pop.
    return functionsQueue.popQueuedFunction();
  }

  /**
   * Waits once for a notify on this object without touching the queue; an interrupt stops the
   * listener, as in waitForCall.
   */
  public synchronized void waitForCalls()
  {
    try
    {
      this.wait();
      Tracer.debug( "JCoListener was notified" );
    }
    catch( InterruptedException ex )
    {
      Tracer.debug( "JCoListener was interrupted, calling stop()" );
      stop();
    }
  }


  public class JCoAsyncBAPIServerFunctionHandler implements JCoServerFunctionHandler
  {
    public void handleRequest( JCoServerContext jCoServerContext, JCoFunction jCoFunction ) throws AbapException, AbapClassException
    {
      Tracer.debug( "handleRequest(jCoServerContext=" + jCoServerContext + ", function=" + jCoFunction + ")" );

      // Queues before releasing, so the released thread finds the function already in the queue.
      functionsQueue.queueFunction( jCoFunction );
      getWaitingObj().release();    //release calling thread that the function is arrived and waiting
    }
  }

  public static class JCoSyncBAPIServerFunctionHandler implements JCoServerFunctionHandler
  {
	  protected IBISSapJCoConnector jCoConnector;

	public JCoSyncBAPIServerFunctionHandler(IBISSapJCoConnector jCoConnector)
	{
		this.jCoConnector = jCoConnector;
	}

	public void handleRequest( JCoServerContext jCoServerContext, JCoFunction jCoFunction ) throws AbapException, AbapClassException
	  {
	    Tracer.debug( "handleRequest(jCoServerContext=" + jCoServerContext + ", function=" + jCoFunction + ")" );

	    try {
	    	// Runs the function on the connector inside this server call, so the SAP caller waits
	    	// until processing ends.
	    	jCoConnector.processFunctionSync(jCoFunction);
		} catch (UnsupportedEncodingException e) {
			// UnsupportedEncodingException is caught ahead of the general clause and becomes
			// AbapException key NOT_SUPPORTED; any other failure becomes WORKFLOW_ERROR carrying
			// the original message.
			Tracer.error("handleRequest(...)", e);
			throw new AbapException("NOT_SUPPORTED", "The used encoding is not supported.");
		} catch (Exception e) {
			Tracer.error("handleRequest(...)", e);
			throw new AbapException("WORKFLOW_ERROR", e.getMessage());
		}

	  }
  }

  private static class BapiTidHandler implements JCoServerTIDHandler
  {
    /**
     * Returns true for every TID, so each transaction is accepted as new and unique.
     */
    public boolean checkTID( JCoServerContext serverCtx, String tid )
    {
      Tracer.debug( "checkTID called for TID=" + tid );
      //true==transaction is okay and unique
      return true;
    }

    /**
     * Confirmation handler.
     *
     * @param serverCtx the server context
     */
    public void confirmTID( JCoServerContext serverCtx, String tid )
    {
      Tracer.debug( "confirmTID called for TID=" + tid );
      //nothing to do in this implementation
    }

    /**
     * Commit Handler.
     *
     * @param serverCtx the server context
     */
    public void commit( JCoServerContext serverCtx, String tid )
    {
      Tracer.debug( "commit called for TID=" + tid );
      //nothing to do in this implementation
    }

    /**
     * Rollback Handler.
     *
     * @param serverCtx the server context
     */
    public void rollback( JCoServerContext serverCtx, String tid )
    {
      Tracer.debug( "rollback called for TID=" + tid );
    }

  }




}
