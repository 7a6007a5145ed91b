/*
 * FIFO buffer of received IDocs between the JCo handler thread that adds them and the connector
 * thread that takes them, with each single call guarded by the Vector's own locking.
 */
package com.velnonex.ibis.plugins.sap;

import com.velnonex.ibis.utils.IBISTracer;
import com.sap.conn.idoc.IDocDocument;

import java.util.Vector;

public class IDocsQueue
{
    private static final IBISTracer Tracer = IBISTracer.getTracer( IDocsQueue.class );
    protected Vector<IDocDocument> idocs = new Vector<IDocDocument>();

    public boolean existQueuedIDocs()
    {
        Tracer.debug( "existQueuedIDocs()" );
        return ! idocs.isEmpty();
    }

    public IDocDocument popQueuedIDoc()
    {
        Tracer.debug( "popQueuedIDoc()" );
        try
        {
            // An empty queue makes remove throw, and that is turned into a null result.
            return idocs.remove( 0 );
        } catch ( Exception ex )
        {
            return null;
        }
    }

    protected void queueIDoc( IDocDocument idoc )
    {
        Tracer.debug( "queueIDoc(idoc=...)" );
        idocs.add( idoc );
    }

    protected int getNumberOfQueuedIDocs()
    {
        return idocs.size();
    }
}
