/*
 * Holds the JCo server lifecycle shared by concrete listeners: the constructor registers
 * destination and server data under the configured names with the provider singletons, a subclass
 * assigns server, start attaches this object as exception, error and state listener and starts the
 * server, and stop detaches, stops and removes the provider entries again. A server exception or
 * error on its own server is stored, stops the listener and wakes the waiting object through
 * release(), and a caller later reads the stored failure, which clears it.
 */
package com.velnonex.ibis.plugins.sap;

import com.velnonex.ibis.plugins.sap.base.ConnectionDestinationDataProvider;
import com.velnonex.ibis.plugins.sap.base.ConnectionServerDataProvider;
import com.velnonex.ibis.plugins.sap.base.ConnectionSettings;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.sap.conn.jco.server.JCoServer;
import com.sap.conn.jco.server.JCoServerContextInfo;
import com.sap.conn.jco.server.JCoServerErrorListener;
import com.sap.conn.jco.server.JCoServerExceptionListener;
import com.sap.conn.jco.server.JCoServerState;
import com.sap.conn.jco.server.JCoServerStateChangedListener;

/**
 * JCoBaseListener is the base class of the JCo server listeners,
 * such as the JCoIDocListener.
 */
public abstract class JCoBaseListener implements JCoServerExceptionListener,
                                                 JCoServerErrorListener,
                                                 JCoServerStateChangedListener
{
    private static final IBISTracer Tracer = IBISTracer.getTracer(JCoBaseListener.class);
    
    /**
     * Built once from the properties; its destination and server names key the provider entries
     * added in the constructor and removed in stop.
     */
    protected ConnectionSettings connectionSettings;
    /**
     * Left null here; a subclass constructor must assign it before start, and stopAndDisconnect
     * sets it back to null.
     */
    protected JCoServer server;

    /**
     * Last failure reported by JCo for this server, either an Exception or an Error; cleared when
     * read.
     */
    private Object lastServerException;
    
    /**
     * Released after a server failure and, in JCoIDocListener, whenever IDocs arrive.
     */
    private final JCoWaitingObj waitingObj;

    protected JCoBaseListener(IBISPropertyHandler propertyHandler, JCoWaitingObj waitingObj){
        connectionSettings = new ConnectionSettings( propertyHandler );

        this.waitingObj = waitingObj;
        
        // Entries are keyed by the names from the settings, and stop removes them by the same
        // names.
        ConnectionDestinationDataProvider
            .getInstance()
                .addDestination( connectionSettings.getConnectionDestinationName(),
                                 connectionSettings );

        ConnectionServerDataProvider
            .getInstance()
                .addServer( connectionSettings.getConnectionServerName(),
                            connectionSettings.getConnectionDestinationName(), propertyHandler );
    }
    
    public JCoWaitingObj getWaitingObj()
    {
        return waitingObj;
    }
    
    protected void registerListeners(){
        Tracer.debug("registerListeners()");
        if(server != null){
            server.addServerExceptionListener(this);
            server.addServerErrorListener(this);
            server.addServerStateChangedListener(this);
        }
    }

    protected void unregisterListeners(){
        Tracer.debug("unregisterListeners()");
        if(server != null){
            server.removeServerExceptionListener(this);
            server.removeServerErrorListener(this);
            server.removeServerStateChangedListener(this);
        }
    }

    /**
     * With server null, never assigned or already stopped, nothing happens; a stopped listener
     * cannot be started again and a new one must be built.
     */
    public void start(){
        Tracer.debug("start()");
        if(server != null){
            Tracer.debug("Registering the listeners...");
            registerListeners();

            Tracer.debug("Starting the server...");
            server.start();
            Tracer.debug("Server started.");
        }else{
            Tracer.info("Server already started!");
        }
    }

    /**
     * Listeners are detached first so the stopping server's events are no longer handled here, and
     * the finally block removes the provider entries even if stopping the server throws.
     */
    public void stop() {
        Tracer.debug("stop()");
        unregisterListeners();
        try {
            stopAndDisconnect();
        } catch (ThreadDeath td) {
            stopAndDisconnect();
            throw td;
        }
        finally
        {
            ConnectionDestinationDataProvider
                .getInstance()
                    .removeDestination( connectionSettings.getConnectionDestinationName() );

            ConnectionServerDataProvider
                .getInstance()
                    .removeServer( connectionSettings.getConnectionServerName() );
        }
    }

    /**
     * server is nulled in the finally block, so later events compare against null and are ignored,
     * and a second stop does nothing even if server.stop threw.
     */
    private void stopAndDisconnect(){
        Tracer.debug("stopAndDisconnect()");
        try {
            if(server != null){
                Tracer.debug("Stopping the server...");
                server.stop();
                Tracer.debug("Server stopped.");
            }
        } finally {
            server = null;
        }
    }

    // Implementation of the JCoServerExceptionListener

    public void serverExceptionOccurred( JCoServer serverList,
                                         String connectionId,
                                         JCoServerContextInfo serverContext,
                                         Exception ex )
    {
        if( Tracer.isDebugEnabled() )
        {
            Tracer.debug( "serverExceptionOccurred(server=" + serverList
                                                 + ", connectionId=" + connectionId
                                                 + ", serverContext=" + serverContext
                                                 + ", ex=" + ex + "): "
                                                 + ex.toString() );
        }
        //only handle error event if it is for my server
        if( serverList == server ){
            // The failure is stored before stop so the woken caller finds it, and release runs in
            // the finally block so a waiting thread is woken even if stop throws; since stop nulls
            // server, later events from this server are ignored.
            setLastServerException( ex );
            try
            {
                stop();
            }
            finally
            {
                waitingObj.release();
            }
        } else {
            Tracer.debug("Ignoring the jco server exception. Does not belong to this jco server instance.");
        }
    }

    public void serverErrorOccurred( JCoServer serverList, String connectionId,
            JCoServerContextInfo serverContext, Error error ) {

        Tracer.debug("serverErrorOccurred(server=" + serverList + ", connectionId=" + connectionId + ", serverContext=" + serverContext + ", error=" + error + "): " + error.toString());
        //only handle error event if it is for my server
        if(serverList == server){
            // Handled the same way as a server exception; the Error is stored as it is, and the
            // connector reports it through its toString.
            setLastServerException(error);
            try
            {
                stop();
            }
            finally
            {
                waitingObj.release();
            }

        }else{
            Tracer.debug("Ignoring the jco server error. Does not belong to this jco server instance.");
        }
    }

    public void serverStateChangeOccurred( JCoServer serverList,
            JCoServerState oldState, JCoServerState newState ) {
        //only handle state change event if it is for my server

        if (serverList == server) {
            StringBuffer serverState = new StringBuffer("JCo-Server "
                    + serverList.getProgramID() + " changed state from [");
            serverState.append(oldState.toString());
            serverState.append("] to [");
            serverState.append(newState.toString());
            serverState.append("]");
            Tracer.debug(serverState);
        }
    }
    
    public Object getLastServerException()
    {
        Object ex = lastServerException;
        lastServerException = null;
        return ex;
    }
    
    public boolean existsServerException()
    {
        return lastServerException != null;
    }
    
    private void setLastServerException( Object lastServerException )
    {
        this.lastServerException = lastServerException;
    }
}
