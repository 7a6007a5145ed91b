/*
 * Receives IDocs pushed by an SAP system through a JCo IDoc server and buffers them for the
 * connector thread. The constructor looks up the server for the configured name, clears its
 * repository, installs one shared IDoc handler and a TID handler. Incoming IDoc lists are appended
 * to the queue and the waiting object is released, while waitForIDoc blocks on this object's
 * monitor and pops one IDoc.
 */
package com.velnonex.ibis.plugins.sap;

import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.sap.conn.idoc.IDocDocument;
import com.sap.conn.idoc.IDocDocumentIterator;
import com.sap.conn.idoc.IDocDocumentList;
import com.sap.conn.idoc.jco.JCoIDoc;
import com.sap.conn.idoc.jco.JCoIDocHandler;
import com.sap.conn.idoc.jco.JCoIDocHandlerFactory;
import com.sap.conn.idoc.jco.JCoIDocServer;
import com.sap.conn.idoc.jco.JCoIDocServerContext;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.server.JCoServerContext;
import com.sap.conn.jco.server.JCoServerTIDHandler;

public class JCoIDocListener extends JCoBaseListener
{
    private static final IBISTracer Tracer = IBISTracer.getTracer( JCoIDocListener.class );
    
    private final IDocsQueue idocsQueue = new IDocsQueue();

    public JCoIDocListener( IBISPropertyHandler propertyHandler , JCoWaitingObj waitingObj) throws JCoException {
        super( propertyHandler, waitingObj );
        // The server name must already be known to the server data provider, which the superclass
        // constructor has just ensured.
        server = JCoIDoc.getServer( connectionSettings.getConnectionServerName() );

        server.getRepository().clear();
        (( JCoIDocServer ) server).setIDocHandlerFactory( new IDocHandlerFactory() );
        
        // Register a TID handler that accepts every TID
        server.setTIDHandler( new IDocTidHandler() );
    }
    
    public IDocsQueue getIdocsQueue()
    {
        return idocsQueue;
    }

    /**
     * Waits only when the queue is empty and then makes a single pop attempt, so a wake-up with
     * nothing queued, as after a server failure, returns null; an interrupt stops the listener and
     * also returns null. It is synchronized because wait needs this monitor, the same one
     * release() notifies.
     */
    public synchronized IDocDocument waitForIDoc(){
                
        if (! idocsQueue.existQueuedIDocs() ){
            Tracer.debug( "IDoc queue empty, waiting for requests ..." );
            try
            {
                wait();
                Tracer.debug( "JCoIDocListener was notified" );
            } catch( InterruptedException ex ) {
                Tracer.debug( "JCoIDocListener was interrupted, calling stop()" );
                stop();
                return null;
            }
        } else {
            Tracer.debug( "IDoc queue not empty, returning idoc from queue. Queue contains "
                           + idocsQueue.getNumberOfQueuedIDocs() + " IDocs." );
        }
        return idocsQueue.popQueuedIDoc();
    }
    
    /**
     * handler-factory that always returns the same {@link IDocHandler} instance
     */
    private class IDocHandlerFactory implements JCoIDocHandlerFactory {

        private final JCoIDocHandler handler = new IDocHandler();
        
        public JCoIDocHandler getIDocHandler(JCoIDocServerContext serverCtx) {
            return handler;
        }
    }

    /**
     * IDocHandler is called by the JCo runtime for every incoming IDoc request.
     * It queues the received IDocs and releases the waiting object.
     */
    public class IDocHandler implements JCoIDocHandler
    {
        /**
         * All IDocs of the list are queued before a single release, so one wake-up may leave
         * several IDocs that later calls take without waiting.
         */
        public void handleRequest( JCoServerContext serverCtx, IDocDocumentList idocList )
        {
            Tracer.debug( "Incoming IDoc list request containing "
                           + idocList.getNumDocuments() + " documents..." );
            IDocDocumentIterator iterator = idocList.iterator();
            
            while( iterator.hasNext() )
            {
                Tracer.debug( "Adding IDoc to queue." );
                JCoIDocListener.this.idocsQueue.queueIDoc( iterator.next() );
            }
            
            getWaitingObj().release();
        }
    }

    /**
     * TID handler that accepts every TID and only traces the TID callbacks.
     */
    private static class IDocTidHandler implements JCoServerTIDHandler
    {
        public boolean checkTID( JCoServerContext serverCtx, String tid )
        {
            Tracer.debug( "checkTID called for TID=" + tid );
            return true;
        }
        
        public void confirmTID( JCoServerContext serverCtx, String tid )
        {
            Tracer.debug( "confirmTID called for TID=" + tid );
        }

        public void commit( JCoServerContext serverCtx, String tid )
        {
            Tracer.debug( "commit called for TID=" + tid );
        }

        public void rollback( JCoServerContext serverCtx, String tid )
        {
            Tracer.debug( "rollback called for TID=" + tid );
        }
        
    }
}
