package com.velnonex.ibis.plugins.sap;

import com.velnonex.ibis.configuration.module.ModuleMD5;
import com.velnonex.ibis.plugins.sap.base.ConnectionSettings;
import com.velnonex.ibis.plugins.sap.base.JCoBAPIConnection;
import com.velnonex.ibis.plugins.sap.base.PropertyNames;
import com.velnonex.ibis.plugins.sap.base.RequestProcessor;
import com.velnonex.ibis.plugins.sap.base.ResponseProcessor;
import com.velnonex.ibis.plugins.sap.base.RfcFunctionReturnRecord;
import com.velnonex.ibis.plugins.utils.IBISPluginPropertyHandler;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.utils.IBISException;
import com.velnonex.ibis.utils.IBISFileHandler;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.XmlUtil;
import com.sap.conn.jco.AbapException;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoParameterList;
import com.sap.conn.jco.JCoRuntimeException;
import com.sap.conn.jco.JCoStructure;
import com.sap.conn.jco.JCoTable;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * The IBIS Plugin for the communication with SAP systems with JCo.
 *
 */
public class IBISSapJCoConnector implements PropertyNames, JCoWaitingObj
{

    /** Tracer to do logging. */
    private static final IBISTracer TRACER = IBISTracer.getTracer(IBISSapJCoConnector.class);

    /** Tag for output message in case of a missing output message. */
    public static final String MISSING_OUTPUT_MESSAGE = "MissingOutputMessage";

    /** Tag for velnonex exception message. */
    public static final String VELNONEX_EXCEPTION_MESSAGE = "VelnonexException: message=";

    /** Tag for missing property handler exception. */
    public static final String MISSING_PROPERTY_HANDLER = "MissingPropertyHandler";

    /** Tag for jco abap exception. */
    public static final String JCO_ABAP_EXCEPTION_GROUP = "JCO.AbapException: group=";

    /** Tag for key (of jco exception). */
    public static final String KEY = ", key=";

    /** Tag for message (of jco exception). */
    public static final String MESSAGE = ", message=";

    /** Tag for internal module exception. */
    public static final String INTERNAL_MODULE_ERROR = "InternalModuleError";

    /** Tag for jco exception. */
    public static final String JCO_EXCEPTION_GROUP = "JCO.Exception: group=";

    /** Tag for general exception. */
    public static final String EXCEPTION_MESSAGE = "Exception: message=";

    /** md5 object which contains the last md5 for the current properties */
    private final ModuleMD5 modulePropertiesMD5 = new ModuleMD5();

    /** Attribute which stores the JCoListener which is used in the inputConnector usage of the plugin. */
    private JCoListener jCoListener;
    /** True once the current JCoListener has been stopped. */
    private boolean jCoListenerStopped;
    /** Attribute which stores the plugin property handler. */
    private IBISPluginPropertyHandler propertyHandler;
    /** Attribute which stores the workflow property handler. */
    private IBISPropertyHandler workflowPropertyHandler;


    /**
     * Creates a new connector instance.
     */
    public IBISSapJCoConnector() {
        TRACER.debug("New IBISSapJCoConnector instance created!");
    }


    @Override
    protected void finalize() throws Throwable {
        TRACER.debug("finalizing IBISSapJCoConnector");

        // The listener is stopped when the connector is garbage collected, but there is no
        // guarantee when, or whether, that happens.
        stopJCoListener();

        super.finalize();
    }


    /**
     * Carries out the scheduled JCO communication.
     *
     * This method is the single entry point for all kinds of
     * connecting with SAP Systems by using the JCo Plug-ins
     * that is 'outbound' JCo, 'inbound' JCo, 'permanent' (sync) JCo,
     * 'permanent' (async) JCo and 'tRFC JCo'.
     *
     * @param moduleName       The name of the JCo Connector Module.
     * @param inputMessages    The xml content which will be converted
     *                         to a call of sap function modules. (ignored
     *                         in permanent JCo)
     * @param propHandler      The plugin configuration parameters.
     * @param workflowPropHandler  The workflow configuration parameters.
     * @param outputMessages   The Handler JCo Connector should write the
     *                         sap responses in xml format. (ignored
     *                         in permanent JCo)
     * @param isTransactional  If true, a successful transaction is not committed here.
     * @throws VelnonexException   Thrown if a user defined exception occurs.
     * @throws JCoException      Thrown if a jco exception occurs.
     */
    public void execute(String moduleName,
            InputStream[] inputMessages,
            IBISPluginPropertyHandler propHandler,
            IBISPropertyHandler workflowPropHandler,
            OutputStream[] outputMessages,
            boolean isTransactional
            )
    throws VelnonexException, JCoException {
        TRACER.debug("execute(moduleName=" + moduleName + ", inputMessages=..., "
                + "propHandler=..., workflowPropHandler=..., outputMessages...)");

        if(propHandler != null) {
            this.propertyHandler = propHandler;
        }
        if(workflowPropHandler != null) {
            this.workflowPropertyHandler = workflowPropHandler;
        }

        // A null argument above keeps the handler from an earlier call, so the first call must
        // supply one or this dereference fails.
        if(this.propertyHandler.isInputConnector()) {
            String useAsync = this.propertyHandler.getProperty("ListenerProcessing");
            // Only the exact value "async" selects async mode. A missing or different value runs
            // the sync listener.
            if("async".equals(useAsync)) {
                this.executeAsyncInputConnector(outputMessages);
            }
            else {
                this.executeSyncInputConnector(outputMessages);
            }
        }
        else {
            this.executeDefault(moduleName, inputMessages, outputMessages, isTransactional);
        }

        TRACER.debug("execute(...) exit");
    }


    /**
     * Executes the JCO Connector Module in the input usage mode. 
     * In the async mode, only one call from the SAP system is processed
     * during one module call.
     *
     * @param outputMessages The output content from the module execution.
     * @throws VelnonexException Thrown in any error case.
     */
    private void executeAsyncInputConnector(OutputStream[] outputMessages) throws VelnonexException {
        TRACER.debug("executeAsyncInputConnector(...)");

        try {
            // A recorded server error is raised only when no calls are waiting, so calls queued
            // before the failure are still delivered first.
            if(this.jCoListener != null) {
                if(!this.jCoListener.getFunctionsQueue().existQueuedFunctions()) {
                    checkForServerException(this.jCoListener);
                }
            }
            this.checkForInterrupt();

            if(outputMessages == null) {
                throw new VelnonexException(MISSING_OUTPUT_MESSAGE);
            }
            
            if(this.propertyHandler == null) {
                throw new VelnonexException(MISSING_PROPERTY_HANDLER);
            }

            this.checkForInterrupt();

            // check modified properties
            if(this.jcoPropertiesChanged(this.propertyHandler) || this.jCoListener == null
                    || (this.jCoListenerStopped && !this.jCoListener.getFunctionsQueue().existQueuedFunctions())) {
                TRACER.debug("Found new properties, creating new JCoListener");

                // Listener stoppen  und nen neuen Starten                
                if(this.jCoListener != null) {
                    this.jCoListener.stop();
                    this.jCoListener = null;
                }

                TRACER.debug("Creating JCoListener object");
                this.jCoListener = new JCoListener(this.propertyHandler, this, true);
                this.jCoListenerStopped = false;
                TRACER.debug("Starting new listener");
                this.jCoListener.start();
            }

            TRACER.debug("Waiting for incoming function calls (async)...");

            // This returns at most one call per module execution. Null means no call arrived: if
            // the listener reports no server error, the module returns without writing output.
            JCoFunction function = this.jCoListener.waitForCall();
            if(function != null) {
                // Interrupts are checked between conversion and writing, so an interrupted thread
                // stops the listener before output is produced.
                this.checkForInterrupt();
                TRACER.debug("Received function call (creating sap connector output...");
                String xmlOutput = RequestProcessor.processJCoFunctionInput(function, this.propertyHandler.getProperty("Encoding", ""));
                this.checkForInterrupt();
                IBISFileHandler.writeStringToStreamUTF8(outputMessages[0], xmlOutput);
                this.checkForInterrupt();

                TRACER.debug("executeAsyncInputConnector: outputMessages[0] = \n" + xmlOutput);
            }
            else {
                TRACER.debug("No function returned!");
                checkForServerException(this.jCoListener);
            }
        }
        catch(VelnonexException ex) {
            // Every failure stops the listener so it stops accepting calls. VelnonexException is
            // rethrown unchanged, and any other exception is wrapped as INTERNAL_MODULE_ERROR.
            TRACER.error(VELNONEX_EXCEPTION_MESSAGE + ex.getMessage(), ex);
            this.stopJCoListener();
            
            throw ex;
        }
        catch(AbapException ex) {
            TRACER.error(JCO_ABAP_EXCEPTION_GROUP + ex.getGroup() + KEY + ex.getKey() + MESSAGE + ex.getLocalizedMessage(), ex);
            this.stopJCoListener();

            throw new VelnonexException(INTERNAL_MODULE_ERROR, ex, "SAP Connector");
        }
        catch(JCoException ex) {
            TRACER.error(JCO_EXCEPTION_GROUP + ex.getGroup() + KEY + ex.getKey() + MESSAGE + ex.getLocalizedMessage(), ex);
            this.stopJCoListener();
            
            throw new VelnonexException(INTERNAL_MODULE_ERROR, ex, "SAP Connector");
        }
        catch(Exception ex) {
            TRACER.error(EXCEPTION_MESSAGE + ex.getMessage(), ex);
            this.stopJCoListener();
            
            throw new VelnonexException(INTERNAL_MODULE_ERROR, ex, "SAP Connector");
        }
    }


    /**
     * Executes the JCO Connector Module in the input usage mode. 
     * In the sync mode, calls from the SAP system are processed until
     * an error occurs in the module.
     *
     * @param outputMessages The output content from the module execution
     * @throws VelnonexException Thrown in any error case.
     */
    private void executeSyncInputConnector(OutputStream[] outputMessages)
    throws VelnonexException {
        TRACER.debug("executeSyncInputConnector(...)");

        try {
            // This raises an error left by an earlier listener before a new one replaces it.
            checkForServerException(this.jCoListener);
            this.checkForInterrupt();

            if(outputMessages == null) {
                throw new VelnonexException(MISSING_OUTPUT_MESSAGE);
            }

            if(this.propertyHandler == null) {
                throw new VelnonexException(MISSING_PROPERTY_HANDLER);
            }

            // Sync mode needs the workflow handler, because processFunctionSync reads the user,
            // workflow and module names from it.
            if(this.workflowPropertyHandler == null) {
                throw new VelnonexException(MISSING_PROPERTY_HANDLER);
            }

            this.checkForInterrupt();

            TRACER.debug("Creating JCoListener object");
            // A new listener is created on every sync execution. The third argument is false here
            // and true in the async path.
            this.jCoListener = new JCoListener(this.propertyHandler, this, false);
            TRACER.debug("Starting new listener");
            this.jCoListener.start();

            TRACER.debug("Waiting for incoming function calls (sync)...");
            // This blocks while incoming calls are handled. The check afterwards turns a listener
            // failure into an exception for the module.
            this.jCoListener.waitForCalls();

            checkForServerException(this.jCoListener);
        }
        catch(VelnonexException ex) {
            TRACER.error(VELNONEX_EXCEPTION_MESSAGE + ex.getMessage(), ex);
            this.stopJCoListener();

            throw ex;
        }
        catch(AbapException ex) {
            TRACER.error(JCO_ABAP_EXCEPTION_GROUP + ex.getGroup() + KEY + ex.getKey() + MESSAGE + ex.getLocalizedMessage(), ex);
            this.stopJCoListener();

            throw new VelnonexException(INTERNAL_MODULE_ERROR, ex, "SAP Connector");
        }
        catch(JCoException ex) {
            TRACER.error(JCO_EXCEPTION_GROUP + ex.getGroup() + KEY + ex.getKey() + MESSAGE + ex.getLocalizedMessage(), ex);
            this.stopJCoListener();
            
            throw new VelnonexException(INTERNAL_MODULE_ERROR, ex, "SAP Connector");
        }
        catch(Exception ex) {
            TRACER.error(EXCEPTION_MESSAGE + ex.getMessage(), ex);
            this.stopJCoListener();
            
            throw new VelnonexException(INTERNAL_MODULE_ERROR, ex, "SAP Connector");
        }
    }


    /**
     * Stops the current instance of the JCoListener (if one is available).
     */
    private void stopJCoListener() {
        TRACER.debug("stopJCoListener()");

        if(this.jCoListener != null) {
            this.jCoListenerStopped = true;
            try {
                // Stop failures are only logged, so the exception that triggered cleanup is what
                // reaches the caller. The listener reference is kept.
                this.jCoListener.stop();
            }
            catch(Exception th) {
                TRACER.error("Could not stop the current jco listener!", th);
            }
        }
    }


    /**
     * Processes the given SAP function synchronously by calling the configured
     * workflow and setting the export, table and changing parameters of the
     * function from the workflow result.
     *
     * @param function The SAP function to execute.
     * @throws VelnonexException Thrown if a user defined exception occurs.
     */
    public void processFunctionSync(JCoFunction function)
    throws VelnonexException, UnsupportedEncodingException {
        TRACER.debug("processFunctionSync(function=...)");

        TRACER.debug("Received call, converting to xml...");
        String xmlOutput = RequestProcessor.processJCoFunctionInput(function, this.propertyHandler.getProperty("Encoding", ""));

        TRACER.debug("Setting up the variables to call the workflow...");
        String userName = this.workflowPropertyHandler.getProperty("UserName");
        String workflowName = this.workflowPropertyHandler.getProperty("WorkflowName");
        String moduleName = this.workflowPropertyHandler.getProperty("ModuleName");

        // The workflow input is encoded with the server encoding, which is where
        // UnsupportedEncodingException can arise. A fresh, empty system property set is passed for
        // each call.
        byte[] input = xmlOutput.getBytes(ServerConfiguration.getServerEncoding());

        IBISPropertyHandler workflowSystemProperties = new IBISPropertyHandler();

        TRACER.debug("Calling the workflow ... userName=" + userName + ", workflowName=" + workflowName + ", moduleName=" + moduleName);
        byte[] workflowResult = IBISController.getInstance().processMessage(userName, workflowName, moduleName, input, workflowSystemProperties);

        // new String(byte[]) uses the platform default charset, and the result is used only for
        // tracing.
        TRACER.debug("\nworkflow result:\n" + new String(workflowResult));

        TRACER.debug("Converting the workflow result to a xml document.");
        Document workflowResultDocument = XmlUtil.getDocument(workflowResult);

        Node outputNode;
        TRACER.debug("Getting the output/export parameters to set in the current function from the workflow result document.");
        // "//OUTPUT" matches anywhere in the document, and only the first match is used. A missing
        // or empty node leaves the export parameters as they were.
        outputNode = workflowResultDocument.selectSingleNode("//OUTPUT");
        if(outputNode != null && outputNode.hasContent()) {
            TRACER.debug("outputNode=" + outputNode.asXML());

            TRACER.debug("Export list before: " + function.getExportParameterList().toXML());

            RequestProcessor.processOutputParameterList(function.getExportParameterList(), ((Element)outputNode).elements());

            TRACER.debug("Export list after: " + function.getExportParameterList().toXML());
        }
        else {
            TRACER.info("Could not find the //OUTPUT node in the workflow result document or it is empty. No export parameters set!");
        }

        Node tablesNode;
        TRACER.debug("Getting the table values to set in the current function from the workflow result document.");
        tablesNode = workflowResultDocument.selectSingleNode("//TABLES");
        if(tablesNode != null && tablesNode.hasContent()) {
            TRACER.debug("tablesNode=" + tablesNode.asXML());

            JCoParameterList tableParameterList = function.getTableParameterList();

            Element xmlTable;
            String tableName;
            JCoTable table;
            // Each child element's name must be the name of a table parameter of the function,
            // since it is looked up with getTable.
            Iterator xmlTables = ((Element)tablesNode).elementIterator();
            while(xmlTables.hasNext()) {
                xmlTable = (Element)xmlTables.next();
                tableName = xmlTable.getName();

                table = tableParameterList.getTable(tableName);

                RequestProcessor.processTableItems(table, xmlTable);
            }
        }
        else {
            TRACER.info("Could not find the //TABLES node in the workflow result document or it is empty. No table parameters set!");
        }

        Node changingNode;
        TRACER.debug("Getting the changing values to set in the current function from the workflow result document.");
        changingNode = workflowResultDocument.selectSingleNode("//CHANGING");
        if(changingNode != null && changingNode.hasContent()) {
            TRACER.debug("changingNode=" + changingNode.asXML());

            JCoParameterList changingParameterList = function.getChangingParameterList();

            Element xmlChanging;
            String changingName;
            JCoTable table;
            Iterator xmlChangings = ((Element)changingNode).elementIterator();
            while(xmlChangings.hasNext()) {
                xmlChanging = (Element)xmlChangings.next();
                changingName = xmlChanging.getName();

                // CHANGING children are read as tables, so each must name a table-typed changing
                // parameter.
                table = changingParameterList.getTable(changingName);

                RequestProcessor.processTableItems(table, xmlChanging);
            }
        }
        else {
            TRACER.info("Could not find the //CHANGING node in the workflow result document or it is empty. No changing parameters set!");
        }
    }


    /**
     * Checks for an exception in the jco server. If one exists, the exception will
     * be thrown with a velnonex exception.
     *
     * @param jcoListener The jco listener which contains the jco server information.
     * @throws VelnonexException Thrown if an error occurred in the jco server (with an given exception text).
     */
    private static void checkForServerException(JCoListener jcoListener)
    throws VelnonexException {
        TRACER.debug("checkForServerException(idocListener=...)");

        // The flag and the stored exception must both be set. A set flag with a null exception
        // raises nothing.
        if(jcoListener != null && jcoListener.existsServerException()) {
            Object lastException = jcoListener.getLastServerException();

            if(lastException != null) {
                throw new VelnonexException("Error in JCO Server:" + lastException.toString());
            }
        }
    }


    /**
     * Checks if the current thread has been interrupted. If yes, it will
     * throw a VelnonexException.
     *
     * @throws VelnonexException If the thread has been interrupted.
     */
    private void checkForInterrupt()
    throws VelnonexException {
        TRACER.debug("checkForInterrupt()");

        // isInterrupted() does not clear the flag, so every later check in the same execution also
        // fails.
        if(Thread.currentThread().isInterrupted()) {
            if(this.jCoListener != null) {
                TRACER.log("Thread was interrupted, stopping JCo listener");
                this.jCoListener.stop();
            }

            throw new VelnonexException("Current Thread interrupted");
        }
        else {
            TRACER.debug("Check for interrupt was negative.");
        }
    }


    /**
     * Releases the module after the jco server received a call.
     */
    @Override
    public synchronized void release() {
        // notify() needs the listener's own monitor, or it throws IllegalMonitorStateException.
        // The lock on this connector is taken first, then the listener's. The listener must
        // already exist, and only one thread waiting on it is woken.
        synchronized (this.jCoListener) {
            this.jCoListener.notify();
        }
    }


    /**
     * Executes the JCO Connector Module in the 'outbound' JCo
     * and 'tRFC JCo' call mode.
     *
     * @param moduleName       The name of the JCo Connector Module.
     * @param inputMessages    The xml content which will be converted
     *                         to a call of SAP function modules.
     * @param outputMessages   The Handler JCo Connector should write the
     *                         SAP responses in xml format.
     * @param isTransactional  If true, a successful transaction is not committed here.
     * @throws VelnonexException   Thrown if a user defined exception occurs.
     * @throws JCoException      Thrown if a jco exception occurs.
     */
    private void executeDefault(String moduleName,
    InputStream[] inputMessages, OutputStream[] outputMessages,
    boolean isTransactional)
    throws VelnonexException, JCoException
    {
        TRACER.log("executeDefault(moduleName=" + moduleName + ", inputMessages=..., outputMessages=...)");


        // Only the first input and output streams are used. Any further ones are ignored.
        if(inputMessages == null || inputMessages.length == 0 || inputMessages[0] == null) {
            throw new VelnonexException("MissingInputMessage");
        }

        if(outputMessages == null || outputMessages.length == 0 || outputMessages[0] == null) {
            throw new VelnonexException(MISSING_OUTPUT_MESSAGE);
        }

        // Parsing, reading the settings and connecting all happen before the try. A failure there
        // skips the error logging and the commit, rollback and disconnect handling below.
        Document inputDocument = XmlUtil.getDocument(inputMessages[0]);
        
        ConnectionSettings connectionSettings = new ConnectionSettings(this.propertyHandler);
        boolean commit = this.propertyHandler.getBoolProperty("UseTransaction");

        TRACER.debug("Creating the jco bapi connection object.");
        JCoBAPIConnection bapiConnection = new JCoBAPIConnection(connectionSettings);

        TRACER.debug("Trying to connect...");
        bapiConnection.connect();
        // A stateful session is opened before the try, so every function in the document runs on
        // one session and is committed or rolled back together.
        if(commit) bapiConnection.beginStatefulConnection();
        boolean errors = false;
        try {
            TRACER.debug("Creating requestProcessor.");
            RequestProcessor requestProcessor = new RequestProcessor(bapiConnection);
            TRACER.debug("Creating responseProcessor.");
            ResponseProcessor response = new ResponseProcessor();

            TRACER.debug("Creating functions from xml input...");
            JCoFunction[] functions = requestProcessor.processXmlInputDocument(inputDocument);

            JCoParameterList exportParameterList;
            // Functions run in document order, and the first failure stops the rest. Output is
            // written only after every function has run, so a partial run writes nothing.
            for(int i=0; i < functions.length; i++) {
                TRACER.debug("Executing function number:" + i);
                bapiConnection.execute(functions[i]);

                // With ErrorToOutput set to true, the RETURN check is skipped, so failed BAPI
                // results go to the output as data instead of aborting. When the property is
                // absent it counts as false.
                if (!this.propertyHandler.getBoolProperty("ErrorToOutput", false)) {

                    exportParameterList = functions[i].getExportParameterList();
                    if (null != exportParameterList) {
                        TRACER.debug("The function has an exportParameterList.");
                        // A JCoRuntimeException here means the function has no RETURN structure,
                        // and it is ignored. An unsuccessful RETURN throws IBISException, which
                        // passes to the outer catches; they set errors, so a transactional run is
                        // rolled back.
                        try {
                            JCoStructure returnStructure =
                                exportParameterList.getStructure("RETURN");
                            RfcFunctionReturnRecord returnCode =
                                new RfcFunctionReturnRecord(returnStructure);

                            if (!returnCode.isSuccessful()) {
                                throw new IBISException(returnCode.getMessage());
                            }
                        }
                        // no RETURN structure in the export parameters
                        catch (JCoRuntimeException e) {
                        }
                    } else {
                        TRACER.debug("The exportParameterList of the function has been null.");
                    }
                }

                TRACER.debug("Appending function to response processor.");
                response.append(functions[i]);
            }

            // asXML builds the XML with the configured Encoding, and the string is then written to
            // the stream as UTF-8.
            IBISFileHandler.writeStringToStreamUTF8(outputMessages[0], response.asXML(this.propertyHandler.getProperty("Encoding","")));

        }
        catch (AbapException ex) {
            errors = true;
            TRACER.error(JCO_ABAP_EXCEPTION_GROUP + ex.getGroup() + KEY + ex.getKey() + MESSAGE + ex.getLocalizedMessage(), ex);

            throw new VelnonexException(INTERNAL_MODULE_ERROR, ex, "SAP Connector");
        }
        catch (JCoException ex) {
            errors = true;
            TRACER.error(JCO_EXCEPTION_GROUP + ex.getGroup() + KEY + ex.getKey() + MESSAGE + ex.getLocalizedMessage(), ex);

            throw new VelnonexException(INTERNAL_MODULE_ERROR, ex, "SAP Connector");
        }
        catch (VelnonexException ex) {
            errors = true;
            TRACER.error(VELNONEX_EXCEPTION_MESSAGE + ex.getMessage(), ex);

            throw ex;
        }
        catch (Exception ex) {
            errors = true;
            TRACER.error(EXCEPTION_MESSAGE + ex.getMessage(), ex);

            throw new VelnonexException(INTERNAL_MODULE_ERROR, ex, "SAP Connector");
        }
        finally {
            // disconnecting
            if (bapiConnection != null) {
                // With UseTransaction set, a success commits only when isTransactional is false,
                // which leaves the commit to the caller. Any error rolls back. The inner finally
                // ends the session and disconnects even if commit or rollback throws, but such a
                // throw replaces any exception already in flight.
                if(commit) {
                    try {
                        // committing if successful
                        if (!errors) {
                            // ...and not committed before
                            if (!isTransactional) {
                                bapiConnection.commit();
                            }
                        } else {
                            bapiConnection.rollback();
                        }
                    }
                    finally {
                        bapiConnection.endStatefulConnection();
                        bapiConnection.disconnect();
                    }
                }
                else {
                    bapiConnection.disconnect();
                }
            }
        }
    }


    /**
     * Method to check if the jco properties have been changed.
     * Takes a given property handler and creates an md5 object of all necessary values.
     * Then the method checks if this md5 object differs with the md5 object in memory.
     * If a change is detected, the method sets the md5 object to the in memory
     * property object for the next modification check.
     *
     * (The change check will be done for all jco connection values,
     * also for poll time and other values which can be changed without
     * a necessary creation of a jco server, but this shouldn't matter
     * because this method will be called after each module execution.)
     *
     * @param newProperties The property object which will be checked for modifications.
     * @return TRUE = properties modified, FALSE = no modification detected.
     */
    private boolean jcoPropertiesChanged(IBISPropertyHandler newProperties) {
        // A null handler never counts as a change. Every property is part of the digest, so even a
        // poll-time change recreates the listener.
        boolean changed = false;

        if((newProperties != null) &&
                this.modulePropertiesMD5.isModified(newProperties)
        ) {
            changed = true;
            this.modulePropertiesMD5.keepFrom(newProperties);
        }

        return changed;
    }

}
