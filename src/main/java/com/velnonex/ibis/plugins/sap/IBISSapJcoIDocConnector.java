/*
 * Bridges the IBIS module interface to SAP IDoc exchange over JCo in two directions, chosen by the
 * property handler's isInputConnector flag. As an output step it parses the single input XML
 * stream and may split it into several IDocs with the MultiIDocRoot XPath expression. It converts
 * each part to an IDocDocument through IDocRequestProcessor and sends it over a JCoIDocConnection
 * opened for that call, then writes a fixed success document. As an input step it keeps a
 * JCoIDocListener alive across calls, rebuilds it when properties change or after it was stopped
 * with an empty queue, blocks until an IDoc is queued and writes its XML form to the first output
 * stream. The listener, its stopped flag and the property snapshot are instance state shared
 * between calls, and release() is the callback the listener uses to wake the waiting thread.
 */
package com.velnonex.ibis.plugins.sap;

import com.velnonex.ibis.configuration.module.ModuleMD5;
import com.velnonex.ibis.plugins.sap.base.ConnectionSettings;
import com.velnonex.ibis.plugins.sap.base.IDocRequestProcessor;
import com.velnonex.ibis.plugins.sap.base.JCoIDocConnection;
import com.velnonex.ibis.plugins.sap.base.PropertyNames;
import com.velnonex.ibis.plugins.utils.IBISPluginPropertyHandler;
import com.velnonex.ibis.utils.IBISFileHandler;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.XMLProcessorUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.sap.conn.idoc.IDocDocument;
import com.sap.conn.idoc.IDocException;
import com.sap.conn.jco.JCoException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.DOMWriter;
import org.xml.sax.SAXException;

public class IBISSapJcoIDocConnector implements PropertyNames, JCoWaitingObj
{
	
	
    private static final IBISTracer Tracer = IBISTracer.getTracer(IBISSapJcoIDocConnector.class);

    /**
     * Error key given to the VelnonexException that wraps IDoc, JCo and unexpected exceptions in
     * both execution paths.
     */
    public final static String INTERNAL_MODULE_ERROR = "InternalModuleError";
    public final static String KEY                   = ", key=";
    public final static String MESSAGE               = ", message=";

    /**
     * Snapshot of the module properties that jcoPropertiesChanged compares against to decide
     * whether the listener must be rebuilt; it lives as long as this connector instance.
     */
    private final ModuleMD5 modulePropertiesMD5= new ModuleMD5();
    /**
     * Listener for the input-connector mode, kept between execute calls because the IDocs it has
     * queued are only reachable through it; null until the first input call.
     */
    private JCoIDocListener              jCoIDocListener   = null;
    /**
     * Set by stopJCoIDocListener; together with an empty queue it forces a new listener on the
     * next input call, while a non-empty queue is drained through the stopped listener first.
     */
    private boolean                      jCoIDocListenerStopped = false;
    /**
     * Connection of the output path, replaced on every executeDefault call and disconnected in
     * that call's finally block.
     */
    private JCoIDocConnection             idocConnection    = null;

    /**
     * Last non-null property handler passed to execute, reused when a later call passes null.
     */
    private IBISPluginPropertyHandler          propertyHandler     = null;


    // Constructors &  Initialization
    public IBISSapJcoIDocConnector()
    {
        Tracer.debug("New IBISSapJcoIDocConnector instance created!");
    }

    /**
     * Stops any running listener when the instance is garbage-collected, so its JCo server and
     * provider registrations are removed with the connector.
     */
    protected void finalize() throws Throwable
    {
        Tracer.debug("finalizing IBISSapJcoIDocConnector");
        stopJCoIDocListener();
        super.finalize();
    }

    // ----------------------------------------------------------------------
    /**
     * Main method of a connector module. This method can be invoked directly,
     * or indirectly from other connector methods.
     * @param modulename name of this module
     * @param inputMessages the incoming messages for this module
     * @param propHandler properties for this module
     * @param workflowPropHandler workflow properties
     * @param outputMessages contains the outgoing message.
     */
    public void execute(
            String modulename
            ,InputStream[] inputMessages
            ,IBISPluginPropertyHandler propHandler
            ,IBISPropertyHandler workflowPropHandler
            ,OutputStream[] outputMessages)
            throws VelnonexException, JCoException
    {
        Tracer.debug("execute(moduleName=" + modulename + ", inputMessages=..."
                + ", propHandler=..." + ", workflowPropHandler=..."
                + ", outputMessages...)");

    	// A null handler keeps the previously stored one, so the first call must supply a handler
    	// for the isInputConnector check below to work.
    	if(propHandler!= null){
            this.propertyHandler=propHandler;
        }
        
        // The stored handler, not the argument, decides the mode, so a call with a null handler
        // runs in the mode of the last supplied one.
        if(propertyHandler.isInputConnector()){
            executeInputConnector(outputMessages);
        }else{
            executeDefault(modulename, inputMessages, outputMessages);
        }
        
        Tracer.debug("execute(...) exit");
    }

    /**
     * This method is called if we are not an input connector
     *
     * @param modulename
     * @param inputMessages
     * @param outputMessages
     * @throws VelnonexException
     */
    private void executeDefault(String modulename, InputStream[] inputMessages, OutputStream[] outputMessages) throws VelnonexException, JCoException{
        Tracer.debug("executeDefault(moduleName=" + modulename + ", inputMessages=..."
                + ", outputMessages=...)");
        // Only a failure sets this, and the finally block then rolls back before disconnecting.
        boolean errors = false;

        // Exactly one non-null input stream and at least one non-null output stream are required;
        // only outputMessages[0] is written.
        if (inputMessages == null || inputMessages.length == 0
                || inputMessages[0] == null)
        {
            throw new VelnonexException("MissingInputMessage");
        }
        
        if (inputMessages.length > 1)
        {
            throw new VelnonexException("OnlyOneInputMessageSupported");
        }

        if (outputMessages == null || outputMessages.length == 0
                || outputMessages[0] == null)
        {
            throw new VelnonexException("MissingOutputMessage");
        }

        try {
            // Settings are rebuilt from the stored properties on every call, so the output path
            // keeps no connection state between calls.
            ConnectionSettings connectionSettings = new ConnectionSettings(
                    propertyHandler);
            Tracer.debug("Creating the jco idoc connection object.");
            idocConnection = new JCoIDocConnection( connectionSettings );

            Tracer.debug("Initializing connection.");
            idocConnection.connect();
            
            // An empty MultiIDocRoot, the default, treats the whole input as one IDoc document;
            // otherwise its value is an XPath expression selecting each IDoc root inside a wrapper
            // document.
            String multiIdocRoot=propertyHandler.getProperty("MultiIDocRoot", "");

            if(!multiIdocRoot.equalsIgnoreCase("")){
            	
            	
            	org.dom4j.Document document = XmlUtil.getDocument(inputMessages[0]);
                
            	org.w3c.dom.Document singleIdocDocument = null;
            	
                // An expression that matches nothing sends no IDoc, yet the loop is skipped and
                // the success reply is still written.
                List<org.dom4j.Node> myList = document.selectNodes(multiIdocRoot);
                // count only numbers the IDocs in the trace, starting at 1.
                int count=1;
                IDocDocument idoc=null;
                for (Iterator it =  myList.iterator() ; it.hasNext() ; ) {
                	
                	
                    Tracer.debug("------------------Idoc-Count:"+count);
                    

                    // Each match is later cast to Element, so a selected attribute or text node
                    // fails with a ClassCastException that the general catch below wraps.
                    Node singleIdocNode = (Node) it.next();
                    
                    if(Tracer.isDebugEnabled()){
                    	Tracer.debug(singleIdocNode.asXML());
                    }
                    
                    // detach removes the element from the wrapper document so it can become the
                    // root of a new one; dom4j does not accept an element that still has a parent
                    // as a new root.
                    Element root = (Element)singleIdocNode.detach();
                    
                    Document docDOM4J = DocumentHelper.createDocument(root);

                    // DOMWriter turns the single-IDoc dom4j document into the W3C DOM form that
                    // IDocRequestProcessor takes, the same form readXmlDocument yields on the
                    // unsplit path.
                    DOMWriter writer = new DOMWriter();
                    try {
                        singleIdocDocument = writer.write(docDOM4J);

                    } catch(Exception e) {
                        Tracer.debug("Error convert node: ", e);
                        throw e;
                    }
                    
					// A new processor per IDoc, all sharing the one connection opened above; each
					// IDoc is sent as soon as it is converted, so when a later one fails the
					// earlier ones have already gone through send before the rollback in the
					// finally block runs.
					IDocRequestProcessor requestProcessor = new IDocRequestProcessor( idocConnection );


					idoc=requestProcessor.processIDocXmlInputDocument( singleIdocDocument );

					idocConnection.send(idoc);
                    
                	count++;
                }

            }else{
            	org.w3c.dom.Document inputDocument = readXmlDocument( inputMessages[0] );
            	
    			IDocRequestProcessor requestProcessor = new IDocRequestProcessor( idocConnection );


    			IDocDocument idoc=requestProcessor.processIDocXmlInputDocument( inputDocument );
            	
    			idocConnection.send(idoc);
            	
            }
            
            // This fixed reply is written only when every conversion and send returned without an
            // exception, and its bytes use the server's configured encoding.
            String xmlString = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><IDoc>successful</IDoc>";
            
            outputMessages[0].write(xmlString.getBytes(ServerConfiguration.getServerEncoding()));
            
            

        } catch (IDocException ex) {
            // Every failure is logged with its JCo group and key and rethrown as an
            // INTERNAL_MODULE_ERROR VelnonexException, which also sends control through the
            // rollback in the finally block.
            errors = true;
            Tracer.error("IDocException: group=" + ex.getGroup()
                    + ", key=" + ex.getKey()
                    + ", message=" + ex.getLocalizedMessage(), ex);
            throw new VelnonexException(INTERNAL_MODULE_ERROR, ex, "SAP Connector");
        } catch (JCoException ex) {
            errors = true;
            Tracer.error("JCoException: group=" + ex.getGroup()
                    + ", key=" + ex.getKey()
                    + ", message=" + ex.getLocalizedMessage(), ex);                        
            throw new VelnonexException(INTERNAL_MODULE_ERROR, ex, "SAP Connector");
        } catch (Exception ex) {
            errors = true;
            Tracer.error("Exception: message=" + ex.getMessage(), ex);            
            throw new VelnonexException(INTERNAL_MODULE_ERROR, ex, "SAP Connector");
        } finally {
            // Rollback runs only after a failure, and the nested finally makes disconnect run even
            // when rollback itself throws.
            try {
                if (errors)
                {
                    idocConnection.rollback();
                }
            }
            finally
            {
                //was auch immer passiert, wir disconnected auf jeden Fall
                idocConnection.disconnect();
            }
        }
    }
    
    /**
     * Parses a stream into a W3C DOM with validation switched off, using the factory from
     * XMLProcessorUtil; a null stream yields null instead of an exception.
     */
    public static org.w3c.dom.Document readXmlDocument( InputStream is )
            throws SAXException, ParserConfigurationException, IOException
    {
        org.w3c.dom.Document document = null;
        if ( is != null )
        {
            DocumentBuilderFactory factory = XMLProcessorUtil.getDocumentBuilderFactory();
            factory.setValidating( false );
            DocumentBuilder builder = factory.newDocumentBuilder();
            document = builder.parse( is );
        }
        return document;
    }

    /**
     * This method is called if we are an input connector
     *
     * @param outputMessages
     * @throws VelnonexException
     */
    private void executeInputConnector(OutputStream[] outputMessages) throws VelnonexException{
        Tracer.debug("executeInputConnector(...)");

        try {
            // Report a pending server exception if no IDocs are queued
            //
            if (jCoIDocListener != null) {
                // A queued IDoc takes priority: while the queue has entries a stored server
                // exception is left for a later call, so IDocs received before the failure are
                // still delivered.
                if (!jCoIDocListener.getIdocsQueue().existQueuedIDocs()) {
                    checkForServerException(jCoIDocListener);
                }
            }

            // Interrupt checks sit between the steps so a cancelled thread stops the listener and
            // fails before it blocks or writes output.
            checkForInterrupt();

            if (outputMessages == null ){
                throw new VelnonexException( "MissingOutputMessage" );
            }

            if (propertyHandler == null ){
                throw new VelnonexException( "MissingPropertyHandler" );
            }

            //----------------------------------------------------------------------
            // Create the JCoIDocListener instance, if the configuration parameters
            // have changed or it is the first call of the execute method.
            // ---------------------------------------------------------------------
            checkForInterrupt();
            // jcoPropertiesChanged is evaluated first on every call, so the snapshot is updated
            // even when the listener would be rebuilt for another reason; beyond the cases named
            // above, a stopped listener is also replaced, but only once its queue is empty.
            if (jcoPropertiesChanged(propertyHandler) || jCoIDocListener == null
                    || (jCoIDocListenerStopped && !jCoIDocListener.getIdocsQueue().existQueuedIDocs()))
            {
                Tracer.debug( "Found new properties, creating new jCoIDocListener" );
                // Stopping the old listener first matters because stop removes its destination and
                // server entries from the data providers by name, which would otherwise delete
                // entries a new listener had just added under the same names.
                if( jCoIDocListener != null ) {
                    jCoIDocListener.stop();
                    jCoIDocListener = null;
                }

                Tracer.debug( "Creating jCoIDocListener object" );
                // Passing this lets the listener's handler and error callbacks wake the thread
                // blocked in waitForIDoc through release().
                jCoIDocListener = new JCoIDocListener( propertyHandler, this);
                jCoIDocListenerStopped = false;
                Tracer.debug( "Starting new listener" );
                jCoIDocListener.start();
            } else {
                Tracer.debug( "No new properties found - no need for creating a new JCO IDoc listener." );
            }

            //----------------------------------------------------------------------
            // Waiting for incoming IDocs
            //----------------------------------------------------------------------
            Tracer.debug( "Waiting for incoming IDocs..." );
            // Blocks on the listener's monitor until release() notifies it; it returns null when
            // the wait was interrupted or when nothing was queued on wake-up, as after a server
            // error.
            IDocDocument idoc = jCoIDocListener.waitForIDoc();
            
            if ( idoc != null ) {
                checkForInterrupt();
                
                Tracer.debug( "Received IDoc (converting to xml ..." );

                // IDocXMLRelease defaults to null, Encoding to an empty string and
                // skipEmptyXmlTags to false, and all three are handed to processJCoIDocInput.
                String idocRelease 
                    = propertyHandler.getProperty( "IDocXMLRelease", null );
                String encoding
                    = propertyHandler.getProperty( "Encoding", "" );
                boolean skipEmptyTags
                    = propertyHandler.getBoolProperty( "skipEmptyXmlTags", false );
            
                String xmlOutput
                    = IDocRequestProcessor.processJCoIDocInput( idoc, idocRelease,
                                                                encoding, skipEmptyTags );
                checkForInterrupt();
                
                // One IDoc is delivered per execute call, written to the first output stream; any
                // further queued IDocs are taken by later calls without waiting.
                IBISFileHandler.writeStringToStreamUTF8( outputMessages[0],
                                                         xmlOutput );
                checkForInterrupt();

                Tracer.debug( "executeInputConnector: outputMessages[0] = \n" +
                              xmlOutput );
                
            } else {
                Tracer.debug( "No idoc returned!" );
                // With no IDoc, a stored server exception becomes this call's failure; if none is
                // stored the call returns without writing any output.
                checkForServerException(jCoIDocListener);
            }
            
        } catch ( VelnonexException ex )
        {
            // Every failure stops the listener and sets the stopped flag, so a later call rebuilds
            // it once its queue has been drained.
            Tracer.error( "VelnonexException: message=" + ex.getMessage(), ex );
            stopJCoIDocListener();
            throw ex;
        }
        catch ( JCoException ex )
        {
            Tracer.error( "JCO.Exception: group=" + ex.getGroup()
                        + ", key=" + ex.getKey()
                        + ", message=" + ex.getLocalizedMessage(), ex );
            stopJCoIDocListener();
            throw new VelnonexException( INTERNAL_MODULE_ERROR, ex, "SAP Connector" );
        }
        catch ( Exception ex )
        {
            Tracer.error( "Exception: message=" + ex.getLocalizedMessage(), ex );
            stopJCoIDocListener();
            throw new VelnonexException( INTERNAL_MODULE_ERROR, ex, "SAP Connector" );
        }
    }

    /**
     * Stops the listener but keeps the reference, so IDocs already in its queue can still be
     * popped by later calls; a failing stop is only logged and the stopped flag is set either way.
     */
    private void stopJCoIDocListener()
    {
        Tracer.debug( "stopJCoIDocListener()" );
        if( jCoIDocListener != null )
        {
            try
            {
                jCoIDocListener.stop();
            }
            catch( Exception th )
            {
                Tracer.error( "Could not stop the current jco idoc listener!", th );
            }
            jCoIDocListenerStopped = true;
        }
    }

    public IBISPropertyHandler getPropertyHandler()
    {
        return propertyHandler;
    }
    
    /**
     * Throws only when the listener holds a stored failure; getLastServerException clears it, so
     * each server failure is reported by a single call.
     */
    private static void checkForServerException( JCoIDocListener idocListener )
        throws VelnonexException
    {
        Tracer.debug( "checkForServerException(idocListener=...)" );
        if( idocListener != null && idocListener.existsServerException() )
        {
            Object lastException = idocListener.getLastServerException();
            if( lastException != null )
            {
                throw new VelnonexException( "Error in JCO IDoc Server:"
                                           + lastException.toString() );
            }
        }
    }

    /**
     * isInterrupted reads the flag without clearing it, so the interrupt stays visible to the
     * caller after the VelnonexException propagates.
     */
    private void checkForInterrupt() throws VelnonexException
    {
        Tracer.debug( "checkForInterrupt()" );
        boolean isInterrupted = Thread.currentThread().isInterrupted();
        Tracer.debug( "Checking if " + Thread.currentThread().getName()
                      + " has been interrupted: " + isInterrupted );
        if( isInterrupted )
        {
            if( jCoIDocListener != null )
            {
                Tracer.log( "Thread was interrupted, stopping JCo listener" );
                jCoIDocListener.stop();
            }
            throw new VelnonexException( "Current Thread interrupted" );
        }
    }
    
    /**
     * Listener callback that wakes the thread in waitForIDoc, which waits on the listener object's
     * monitor, so the lock taken here must be that same object and jCoIDocListener must be set.
     */
    public synchronized void release()
    {
        synchronized( jCoIDocListener )
        {
            jCoIDocListener.notify();
        }
    }

    /**
     * Returns true when the handler differs from the kept snapshot and stores it right away, so
     * one change causes a single rebuild; a null handler counts as unchanged.
     */
    private boolean jcoPropertiesChanged (IBISPropertyHandler newProperties){
        boolean changed = false;
        if(newProperties != null && modulePropertiesMD5.isModified(newProperties)){
            changed = true;

            //store the md5
            modulePropertiesMD5.keepFrom(newProperties);
        }
        return changed;
    }
}
