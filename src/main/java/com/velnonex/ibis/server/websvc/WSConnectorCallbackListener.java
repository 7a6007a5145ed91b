/*
 * Handles one-way web service callbacks for a workflow module that suspends until a matching
 * request arrives, and joins two events that can come in either order: the workflow reaching the
 * module (activate) and the callback request arriving (invokeOneWay or
 * invokeOneWayWithErrorInput). The waiting instance is found through configured correlations, or
 * through the wsa:RelatesTo header when no correlations exist. If the workflow is already waiting,
 * the callback merges its extracted variables into the saved ones, cancels the pending timeout and
 * restarts the instance. If the callback comes first, its request (or serialized error) and its
 * variables are written to execution storage with a waiting log entry, and activate later loads
 * and deletes them. Request-response calls are rejected with a client SOAP fault.
 */
package com.velnonex.ibis.server.websvc;

import com.velnonex.ibis.plugins.webservice.Correlation;
import com.velnonex.ibis.plugins.webservice.WSConnectorProperties;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.IBISCore;
import com.velnonex.ibis.server.IBISLogging;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.data.LogData;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.data.WorkflowModuleData;
import com.velnonex.ibis.server.data.WorkflowModuleNameAndId;
import com.velnonex.ibis.server.datafacade.ExecutionDataFacade;
import com.velnonex.ibis.server.workflow.IBISWorkflowEngine;
import com.velnonex.ibis.utils.IBISFileHandler;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.WSDLMessageProperty;
import com.sun.xml.ws.api.SOAPVersion;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.activation.DataHandler;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;
import javax.xml.transform.TransformerException;
import javax.xml.ws.WebServiceContext;
import javax.xml.ws.soap.SOAPFaultException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.CountingOutputStream;

public class WSConnectorCallbackListener extends WSConnectorListener {

    private static final IBISTracer Tracer = IBISTracer.getTracer(WSConnectorCallbackListener.class);

    /** temporarily stores properties while the workflow is waiting for a pick starter */
    public static final String TMP_PROPERTY_PICK_MODULE_NAME = "_hidden.PickModuleName";
    /**
     * Together with the name key above, this key is present in the saved variables only when the
     * waiting module was tied to a Pick starter; startExistingWorkflowProcessAsync removes both
     * keys and cancels that starter's timeout instead of this module's own.
     */
    public static final String TMP_PROPERTY_PICK_MODULE_ID = "_hidden.PickModuleID";

    public WSConnectorCallbackListener(WSConnectorProperties wsConnectorProperties, WorkflowModuleData moduleData) {
        super(wsConnectorProperties, moduleData);
    }

    /**
     * Every request-response call ends in a SOAP fault with code "Client", whose message names the
     * module and workflow; no response message is ever built here.
     */
    @Override
    public SOAPMessage invoke(WebServiceContext wsContext, SOAPMessage request, Map<String, DataHandler> attachments) throws SOAPFaultException {
        Tracer.debug("invoke:");
        throw SOAPUtil.createSOAPFaultException("Only one way calls are supported for this endpoint, "
                + "because the corresponding module is configured to only receive callbacks. "
                + "If this is not the intended behaviour, the option \"Receive request and start workflow\" "
                + "should be set for the module '" + wsConnectorProperties.getModuleName()
                + "' in workflow '" + wsConnectorProperties.getWorkflowName() + "'."
                , "Client", getSOAPProtocolString());
    }

    /**
     * These accessors look up the singletons again on every call instead of caching them in
     * fields.
     */
    private ExecutionDataFacade getExecutionDataFacade() {
        return ServerComponentRegistry.getInstance().getDataFacade().getExecutionDataFacade();
    }

    private IBISWorkflowEngine getWorkflowEngine() {
        return IBISController.getInstance().getWorkflowEngine();
    }

    private IBISLogging getIBISLogging() {
        return IBISController.getInstance().getLoggerInstance();
    }

    @Override
    public void invokeOneWay(WebServiceContext wsContext, SOAPMessage request, Map<String, DataHandler> attachments) {
        Tracer.debug("invokeOneWay:");
        // A non-empty correlation list selects correlation matching; an empty list falls back to
        // WS-Addressing, which needs a wsa:RelatesTo header in the request.
        List<Correlation> correlations = wsConnectorProperties.getCorrelations();
        try {
            if (!correlations.isEmpty()) {
                invokeOneWayUsingCorrelations(wsContext, new RequestDataOrErrorInputWrapper(request, attachments));
            } else {
                invokeOneWayUsingWSAddressing(wsContext, new RequestDataOrErrorInputWrapper(request, attachments));
            }
        } catch (Exception e) {
            // One-way calls have no response channel, so any failure, including "no matching
            // instance", is only written to the debug trace and the caller sees nothing.
            Tracer.debug("invokeOneWay() exception caught: " + e);
        }
        Tracer.debug("invokeOneWay: end");
    }

    @Override
    public SOAPMessage invokeWithErrorInput(WebServiceContext wsContext, SOAPMessage request, VelnonexException exceptionInput) throws SOAPFaultException {
        Tracer.debug("invokeWithErrorInput:");
        // Passes nulls to invoke only to reuse its fault; the request and the error input are
        // ignored.
        return invoke(wsContext, null, null);
    }

    @Override
    public void invokeOneWayWithErrorInput(WebServiceContext wsContext, SOAPMessage request, VelnonexException exceptionInput) {
        Tracer.debug("invokeOneWayWithErrorInput:");
        List<Correlation> correlations = wsConnectorProperties.getCorrelations();
        try {
            // With correlations configured, an error input is only traced as an error and no
            // workflow instance is resumed.
            if (!correlations.isEmpty()) {
                Tracer.error("invokeOneWayWithErrorInput: starting in error branch is not supported when using correlations");
            } else {
                invokeOneWayUsingWSAddressing(wsContext, new RequestDataOrErrorInputWrapper(request, exceptionInput));
            }
        } catch (Exception e) {
            Tracer.debug("invokeOneWayWithErrorInput: error processing error branch" + e);
        }
    }


    /**
     * @param wsContext {@link WebServiceContext}
     * @param inputWrapper the received request data
     * @throws VelnonexException if no running workflow instance matches the request data
     */
    private void invokeOneWayUsingCorrelations(WebServiceContext wsContext, RequestDataOrErrorInputWrapper inputWrapper) throws VelnonexException {
        // Properties are initialized before extraction, so the extracted request variable
        // (including the message variable read below) lands in this same handler.
        IBISPropertyHandler workflowSystemProperties = initWorkflowSystemProperties(wsContext);
        extractDataFromRequest(wsContext, inputWrapper.getRequest(), inputWrapper.getAttachments(), workflowSystemProperties);

        // find matching workflow instance
        WorkflowData workflowData = getWorkflowData();

        WSDLMessageProperty msgProperty = null;
        // With no request message variable configured, the registry receives a null message
        // property and gets only the raw request for matching.
        if (requestMessageVariableName != null) {
            msgProperty = (WSDLMessageProperty) workflowSystemProperties.get(requestMessageVariableName);
        }

        String workflowProcessID = CorrelationRegistry.getInstance().findWorkflowInstance(wsConnectorProperties
                , workflowData, msgProperty, inputWrapper.getRequest());

        // An empty or null ID from the registry means no instance matched, which ends in the
        // exception below.
        if (StringUtil.isSet(workflowProcessID)) {
            // remove correlations for the found instance
            CorrelationRegistry.getInstance().unregisterWorkflowInstance(workflowProcessID, getWorkflowName());

            // continue the workflow with the processed data
            startExistingWorkflowProcessAsync(inputWrapper, workflowSystemProperties, workflowProcessID);

            // write custom response headers
            writeCustomResponseHeaders(workflowSystemProperties, wsContext);
        } else {
            // This exception is caught by invokeOneWay and only traced.
            throw new VelnonexException("Could not resume workflow " + getWorkflowName() + " at module " + moduleData
                    + ": No running workflow instance found for given request data");
        }
    }

    /**
     * @param wsContext {@link WebServiceContext}
     * @param inputWrapper the received request data or error input
     * @throws VelnonexException if no processes waiting
     */
    private void invokeOneWayUsingWSAddressing(WebServiceContext wsContext, RequestDataOrErrorInputWrapper inputWrapper) throws VelnonexException {
        // get workflow id from wsa:RelatesTo header
        String workflowProcessID = findWorkflowInstanceViaWSAddressingMsgID(wsContext);

        // A missing RelatesTo header and an unknown RelatesTo value both end up here.
        if (StringUtil.isNotSet(workflowProcessID)) {
            throw new VelnonexException("Could not resume workflow " + getWorkflowName() + " at module " + moduleData
                    + ": No running workflow instance found for given request data");
        }

        // remove correlations for the found instance
        CorrelationRegistry.getInstance().unregisterWorkflowInstance(workflowProcessID, getWorkflowName());

        // continue the workflow with the processed data
        IBISPropertyHandler workflowSystemProperties = initWorkflowSystemProperties(wsContext);
        // For error input there is no request to extract, so the freshly initialized properties
        // are passed on unchanged.
        if (!inputWrapper.isErrorInput()) {
            try {
                extractDataFromRequest(wsContext, inputWrapper.getRequest(), inputWrapper.getAttachments(), workflowSystemProperties);
            } catch (SOAPFaultException e) {
                String errorKey;
                // determine if the client sent an invalid request or there was an internal error

                if ("Client".equals(e.getFault().getFaultCodeAsQName().getLocalPart())) {
                    errorKey = "WebServiceConnector.Callback.ErrorProcessingCallback";
                } else {
                    errorKey = "WebServiceConnector.Callback.ErrorResumingWorkflow";
                }

                String errorString = e.getFault().getFaultString();
                // The fault is written to the system log under this process ID, so it shows up for
                // the waiting instance even though the caller receives no reply.
                writeErrorToSystemLog(workflowProcessID, errorKey, errorString);

                // The fault is turned into an VelnonexException so the caller can trace it and send
                // no response.
                throw new VelnonexException(errorString);
            }
        }

        // Runs only when extraction succeeded or the input is an error; a fault during extraction
        // has already thrown above.
        startExistingWorkflowProcessAsync(inputWrapper, workflowSystemProperties, workflowProcessID);

        // write custom response headers
        writeCustomResponseHeaders(workflowSystemProperties, wsContext);
    }

    private String findWorkflowInstanceViaWSAddressingMsgID(WebServiceContext wsContext) {
        // SOAP 1.1 is the default; only the exact endpoint setting "1.2" selects 1.2, so null or
        // any other value reads the header as SOAP 1.1.
        SOAPVersion soapVersion = SOAPVersion.SOAP_11;
        if("1.2".equals(wsConnectorProperties.getEndpointProperties().getSOAPVersion())) {
            soapVersion = SOAPVersion.SOAP_12;
        }
        // The RelatesTo value is looked up in the registry under this workflow's name; the result
        // is null when the header is missing or empty.
        String relatesTo = WSProviderImpl.getRelatesTo(wsContext, soapVersion);
        String workflowProcessID = null;
        if (StringUtil.isSet(relatesTo)) {
            workflowProcessID = CorrelationRegistry.getInstance().findWorkflowInstance(wsConnectorProperties.getWorkflowName(), relatesTo);
        } else {
            Tracer.debug("can't find matching workflow instance: no 'wsa:RelatesTo' header in request");
        }
        return workflowProcessID;
    }

    /**
     * Builds one error log entry for the process and hands it to the logging service as a
     * one-element list.
     */
    private void writeErrorToSystemLog(String processId, String errorKey, String errorString) {
        String workflowName = wsConnectorProperties.getWorkflowName();
        WorkflowData workflowData = getWorkflowEngine().getWorkflowData(workflowName);
        String userName = getUserName();
        // Here the global process ID is the same as the local process ID; no separate global ID is
        // looked up.
        String globalProcessId = processId;
        String tagName = getWorkflowEngine().getActiveWorkflowTag(workflowName);

        if (Tracer.isDebugEnabled()) {
            Tracer.debug("writeErrorToSystemLog (processId=" + processId
                    + ", workflowName=" + workflowName
                    + ", userName=" + userName
                    + ", globalProcessId=" + globalProcessId
                    + ")");
        }
        // The same timestamp is used for all three time fields, so the entry records a point in
        // time and no duration.
        String currentTime = IBISUtilsHandler.getCurrentDateAsStringPlusSeconds();
        Vector<LogData> logDataList = new Vector<>();
        LogData logData = IBISCore.processMessagingText(processId, workflowData, userName
                , "", "", "0", "", "0"
                , currentTime, currentTime, currentTime
                , true, errorString, errorKey
                , false, moduleData, moduleData, false
                , globalProcessId, false, null, tagName, null);
        logDataList.add(logData);

        getIBISLogging().logMessage(userName, logDataList, workflowData, moduleData.getModuleName(), true);
    }

    /**
     * Synchronized on the listener, as activate is, so a callback's check for saved variables and
     * its saving of the request cannot interleave with activate's check for a received request and
     * its saving of variables on the same listener.
     */
    protected synchronized void startExistingWorkflowProcessAsync(RequestDataOrErrorInputWrapper inputWrapper,
            IBISPropertyHandler workflowSystemProperties, String workflowProcessID) throws VelnonexException {
        Tracer.debugf("startExistingWorkflowAsync: workflowProcessID: %s", workflowProcessID);
        String tagName = null; // lookup in active workflow

        String workflowName = getWorkflowName();
        // Prefers the active workflow version and its tag; when there is none, it falls back to
        // the plain workflow data and leaves tagName null.
        WorkflowData workflow = getWorkflowEngine().getActiveWorkflowData(workflowName);
        if (workflow == null) {
            workflow = getWorkflowEngine().getWorkflowData(workflowName);
        } else {
            tagName = getWorkflowEngine().getActiveWorkflowTag(workflowName);
        }
        Tracer.debug("startExistingWorkflowAsync(): look for WorkflowPropertiesFileBeforeCallback");

        String variablesFilePath = WSConnectorCallbackUtil.getFilePathForVariablesStorageBeforeCallback(workflow.getWorkflowDirectory(), workflowProcessID);
        // A non-null result means activate already stored variables at this path, so the workflow
        // is waiting here; null means the callback came first.
        IBISPropertyHandler savedProperties = getExecutionDataFacade().removeVariablesBeforeWSCallback(variablesFilePath);

        if (savedProperties != null) {
            // the workflow has already reached this listener, so we can continue processing immediately
            Tracer.debug("startExistingWorkflowAsync(): workflow has already reached this listener -> proceed now");

            // overwrite the temporary properties which were saved by this listener module
            // with the current properties that have just been extracted from SOAP request
            savedProperties.setProperties(workflowSystemProperties);

            // remove the waiting log entry
            getIBISLogging().logsDAO.deleteWaiting(Long.parseLong(workflowProcessID), variablesFilePath);

            // The timeout key is the variables file path, the same key activate uses when it
            // registers the timeout, so the removal below targets that registration.
            String timeoutKey = variablesFilePath;

            // remove timeout if one was set up
            if (savedProperties.containsProperty(TMP_PROPERTY_PICK_MODULE_ID)) {
                // module was waiting for a Pick starter
                String pickModuleName = savedProperties.removeProperty(TMP_PROPERTY_PICK_MODULE_NAME);
                String pickModuleId = savedProperties.removeProperty(TMP_PROPERTY_PICK_MODULE_ID);
                // The pick keys are removed from the saved variables before the workflow restarts,
                // so they never reach later modules.
                IBISController.getInstance().removeModuleTimeout(pickModuleName, pickModuleId, workflowProcessID, timeoutKey);
            } else {
                // module was waiting for the arrival of the callback request
                String moduleId = WorkflowModuleNameAndId.getModuleIdStringFromModuleNameAndId(getModuleNameAndId());
                IBISController.getInstance().removeModuleTimeout(getModuleName(), moduleId, workflowProcessID, timeoutKey);
            }

            if (inputWrapper.isErrorInput()) {
                // Error input restarts the instance on its error path, building the input message
                // so that request errors are ignored; normal input restarts it with the request as
                // the input message.
                startWorkflowAsyncWithErrorInput(buildWorkflowInputMessageIgnoreError(inputWrapper.getRequest()),
                        inputWrapper.getErrorInput(), savedProperties, workflowProcessID);
            } else {
                startWorkflowAsyncWithID(buildWorkflowInputMessage(inputWrapper.getRequest()), savedProperties, workflowProcessID);
            }

        } else {
            Tracer.debug("startExistingWorkflowAsync(): workflow has NOT yet reached this listener -> save the request and wait");
            // The request is saved first because the waiting entry below needs its file path and
            // byte size.
            LogEntryFileNameAndSize savedRequestFile = saveRequest(inputWrapper, workflowProcessID, workflow);
            saveVariablesFromRequest(workflowSystemProperties, workflowProcessID, workflow);

            // save a waiting log entry that records the file and size of the saved callback request
            getIBISLogging().logsDAO.insertWaiting(workflowProcessID, Long.parseLong(workflowProcessID),
                    getWorkflowName(), getModuleName(), tagName,
                    System.currentTimeMillis(), 0L, savedRequestFile.getName(), savedRequestFile.length(),
                    getUserName(), null);
        }
    }

    /**
     * @param inputWrapper
     * @param workflowProcessID
     * @param workflow
     * @return The path and size of the saved file.
     * @throws VelnonexException
     */
    private LogEntryFileNameAndSize saveRequest(RequestDataOrErrorInputWrapper inputWrapper,
            String workflowProcessID, WorkflowData workflow) throws VelnonexException {
        Tracer.debug("saveRequest:");
        // Any failure while saving, whether I/O, transform or SOAP, is traced and rethrown as one
        // VelnonexException that keeps the original as its cause.
        try {
            LogEntryFileNameAndSize entry;
            if (inputWrapper.isErrorInput()) {
                // Only the exception's message text is stored;
                // getExceptionForReceivedCallbackErrorOrMissingData later rebuilds an exception
                // from it with createFromEncodedMessage.
                String serializedException = inputWrapper.getErrorInput().getMessage();
                entry = saveErrorRequest(serializedException, workflowProcessID, workflow);
            } else {
                entry = saveRequest(inputWrapper.getRequest(), workflowProcessID, workflow);
            }
            return entry;
        } catch (Exception e) {
            Tracer.error("saveRequest:", e);
            throw new VelnonexException("Could not save request", e);
        }
    }

    /**
     * saves the error input of a callback request.
     * @param serializedException
     * @param workflowProcessID
     * @param workflow
     * @return The path and size of the saved file.
     * @throws IOException
     */
    private LogEntryFileNameAndSize saveErrorRequest(String serializedException, String workflowProcessID,
            WorkflowData workflow) throws IOException {
        String filePath = WSConnectorCallbackUtil.getFilePathForReceivedErrorCallback(
                workflow.getWorkflowDirectory(), workflowProcessID, getModuleNameAndId());
        try (OutputStream out = getExecutionDataFacade().getOutputStreamForWSCallbackRequest(filePath)) {
            // The counting wrapper records how many bytes were written, which becomes the size in
            // the waiting log entry; try-with-resources closes the underlying stream.
            CountingOutputStream countingOutputStream = new CountingOutputStream(out);
            IOUtils.write(serializedException, countingOutputStream);
            return new LogEntryFileNameAndSize(filePath, countingOutputStream.getByteCount());
        }
    }

    /**
     * @param soapMessage
     * @param workflowProcessID
     * @param workflow
     * @return The path and size of the saved file.
     * @throws IOException
     * @throws SOAPException
     * @throws TransformerException
     */
    private LogEntryFileNameAndSize saveRequest(SOAPMessage soapMessage, String workflowProcessID,
            WorkflowData workflow) throws IOException, TransformerException, SOAPException {
        // This uses a different path from the error variant, so isCallbackAlreadyReceived and the
        // loader can tell a normal callback from an error callback by which file exists.
        String filePath = WSConnectorCallbackUtil.getFilePathForReceivedCallback(
                workflow.getWorkflowDirectory(), workflowProcessID, getModuleNameAndId());
        try (OutputStream out = getExecutionDataFacade().getOutputStreamForWSCallbackRequest(filePath)) {
            CountingOutputStream countingOutputStream = new CountingOutputStream(out);
            SOAPUtil.writeToOutputStream(soapMessage, countingOutputStream);
            return new LogEntryFileNameAndSize(filePath, countingOutputStream.getByteCount());
        }
    }

    /**
     * @param properties
     * @param workflowProcessID
     * @param workflow
     * @throws VelnonexException
     */
    private void saveVariablesFromRequest(IBISPropertyHandler properties, String workflowProcessID,
            WorkflowData workflow) throws VelnonexException {
        // The callback's variables go to their own per-module file, separate from the
        // before-callback file that activate writes and startExistingWorkflowProcessAsync reads.
        String filePath = WSConnectorCallbackUtil.getFilePathForReceivedCallbackVariables(
                workflow.getWorkflowDirectory(), workflowProcessID, getModuleNameAndId());
        try {
            getExecutionDataFacade().setWSCallbackVariables(filePath, properties);
        } catch (IOException e) {
            throw new VelnonexException("Error saving variables for callback request", e);
        }
    }

    /**
     * @param workflowProcessID
     * @return true if the callback request for the given processId is already received at this moment; otherwise return false
     */
    public boolean isCallbackAlreadyReceived(String workflowProcessID) {
        WorkflowData workflow = getWorkflowData();
        Tracer.debug("isCallbackAlreadyReceived: workflow = " + workflow + ", moduleName = " + moduleData);
        // The normal request file is checked first; the error file is checked only when it is
        // absent, and either one counts as received.
        String filePath = WSConnectorCallbackUtil.getFilePathForReceivedCallback(
                workflow.getWorkflowDirectory(), workflowProcessID, getModuleNameAndId());
        if (getExecutionDataFacade().existsWSCallbackRequest(filePath)) {
            return true;
        } else {
            String errorFilePath = WSConnectorCallbackUtil.getFilePathForReceivedErrorCallback(
                    workflow.getWorkflowDirectory(), workflowProcessID, getModuleNameAndId());
            return getExecutionDataFacade().existsWSCallbackRequest(errorFilePath);
        }
    }

    /**
     * reads the received callback data from its temporary storage into the first output message
     * and sets the saved variables into the given properties.
     * @param workflowProcessID
     * @param workflowSystemProperties
     * @param outputMessages
     * @throws VelnonexException if an error callback was received or the callback data is missing
     */
    public void loadRequestDataOfReceivedCallback(String workflowProcessID, IBISPropertyHandler workflowSystemProperties,
            OutputStream[] outputMessages) throws VelnonexException {
        // load the file of the callback request
        Tracer.debug("loadRequestDataOfReceivedCallback: processID = " + workflowProcessID);
        // Must be called only after a callback has been stored for this process; otherwise the
        // missing-data exception below is thrown.
        WorkflowData workflow = getWorkflowData();
        Tracer.debug("loadRequestDataOfReceivedCallback: workflow = " + workflow + ", moduleName = " + moduleData);
        String callbackRequestFilePath = WSConnectorCallbackUtil.getFilePathForReceivedCallback(
                workflow.getWorkflowDirectory(), workflowProcessID, getModuleNameAndId());
        // Holds whichever path was probed last, so the finally block deletes the waiting entry
        // under the same path that startExistingWorkflowProcessAsync recorded for the request or
        // error file.
        String callbackRequestOrErrorFilePath = callbackRequestFilePath;
        try {
            // With no normal request file, the method always throws: either an exception rebuilt
            // from the stored error callback or a "not found" exception, and in both cases the
            // variables are not loaded.
            if (!getExecutionDataFacade().existsWSCallbackRequest(callbackRequestFilePath)) {
                String errorFilePath = WSConnectorCallbackUtil.getFilePathForReceivedErrorCallback(
                        workflow.getWorkflowDirectory(), workflowProcessID, getModuleNameAndId());
                callbackRequestOrErrorFilePath = errorFilePath;
                VelnonexException exceptionToThrow = getExceptionForReceivedCallbackErrorOrMissingData(
                        errorFilePath, workflowProcessID, workflow);
                throw exceptionToThrow;
            } else {
                try {
                    InputStream inputStream = getExecutionDataFacade().getWSCallbackRequestInputStream(callbackRequestFilePath);
                    // The callback data is copied into the first output stream, so outputMessages
                    // must hold at least one element.
                    IBISFileHandler.saveFile(inputStream, outputMessages[0]);
                } catch (Exception e) {
                    throw new VelnonexException("Error reading received callback data " + callbackRequestFilePath, e);
                } finally {
                    // The request file is deleted even when copying fails, so the callback data
                    // can be consumed only once.
                    getExecutionDataFacade().removeWSCallbackRequest(callbackRequestFilePath);
                }
            }
            // load the variables

            String variablesFilePath =
                    WSConnectorCallbackUtil.getFilePathForReceivedCallbackVariables(
                    workflow.getWorkflowDirectory(), workflowProcessID, getModuleNameAndId());
            // Reached only for a normal callback; the stored variables are read, and if present
            // they are merged over the current workflow variables.
            IBISPropertyHandler variables = getExecutionDataFacade().removeWSCallbackVariables(variablesFilePath);
            if (variables != null) {
                workflowSystemProperties.setProperties(variables);
            }
        } finally {
            // remove the waiting log entry
            getIBISLogging().logsDAO.deleteWaiting(Long.parseLong(workflowProcessID), callbackRequestOrErrorFilePath);
        }
    }

    /**
     * Turns a stored error callback into the exception to throw, or reports missing data when no
     * error file exists either.
     */
    private VelnonexException getExceptionForReceivedCallbackErrorOrMissingData(String errorFileName, String workflowProcessID, WorkflowData workflow) {
        VelnonexException exceptionToThrow;
        if (getExecutionDataFacade().existsWSCallbackRequest(errorFileName)) {
            try {
                InputStream errorInputStream = getExecutionDataFacade().getWSCallbackRequestInputStream(errorFileName);
                // The file is read as UTF-8 text and decoded back into the exception that was
                // serialized by saveErrorRequest.
                exceptionToThrow = VelnonexException.createFromEncodedMessage(IOUtils.toString(errorInputStream, "UTF-8"));
            } catch (IOException e) {
                exceptionToThrow = new VelnonexException("Error reading received error callback data " + errorFileName, e);
            } finally {
                // The error file is deleted whether decoding succeeds or reading fails.
                getExecutionDataFacade().removeWSCallbackRequest(errorFileName);
            }
        } else {
            exceptionToThrow = new VelnonexException("Received callback data not found for workflow " + workflow.getWorkflowName()
                    + ", processID " + workflowProcessID + "!");
        }
        return exceptionToThrow;
    }

    /**
     * The module is activated:<br>
     * - if the callback request is already received the workflow must not wait,
     *   because it is ready now<br>
     * - otherwise the workflow waits for the callback request.
     *
     * @param  workflowSystemProperties  the workflow variables before the workflow will be suspended
     * @param  moduleProperties  the module properties holding the timeout settings
     * @param  outputMessages  receives the data of an already received callback request
     * @throws VelnonexException
     */
    public synchronized void activate(IBISPropertyHandler workflowSystemProperties,
            IBISPropertyHandler moduleProperties, OutputStream[] outputMessages) throws VelnonexException {
        // The process ID comes from the ISProcessId variable and keys every file path and log
        // entry below.
        String processId = workflowSystemProperties.getProperty("ISProcessId");

        Tracer.debug("activate: processID = " + processId);
        if (isCallbackAlreadyReceived(processId)) {
            Tracer.debug("activate: soapRequestFile exists -> workflow processing can continue without waiting");
            // The callback arrived first, so its data is loaded right away and the workflow is not
            // suspended.
            loadRequestDataOfReceivedCallback(processId, workflowSystemProperties, outputMessages);
        } else {
            Tracer.debug("activate: soapRequestFile does not exist -> save given variables and wait for the callback request...");
            IBISLogging logging = IBISController.getInstance().getLoggerInstance();
            WorkflowData workflow = getWorkflowData();
            String workflowName = workflow.getWorkflowName();
            String moduleIdString = WorkflowModuleNameAndId.getModuleIdStringFromModuleNameAndId(getModuleNameAndId());
            String globalProcessId = workflowSystemProperties.getProperty("ISGlobalProcessId");
            String tagName = workflowSystemProperties.getProperty("ISTagName");

            // save current variables
            String variablesFilePath = WSConnectorCallbackUtil.getFilePathForVariablesStorageBeforeCallback(
                    workflow.getWorkflowDirectory(), processId);
            try {
                // The variables are saved at the path that startExistingWorkflowProcessAsync
                // probes; their presence there is what tells a later callback that the workflow is
                // waiting.
                getExecutionDataFacade().setVariablesBeforeWSCallback(variablesFilePath, workflowSystemProperties);
            } catch (IOException ex) {
                // A write failure is only traced, and activation goes on to register the timeout
                // and the waiting entry.
                Tracer.error("activate: error in setVariablesBeforeWSCallback", ex);
            }
            String timeoutKey = variablesFilePath;

            // start timeout
            long waitForTimeoutInterval = 0;
            // A timeout is read only when "Timeout" is true; a missing "TimeoutInterval" then
            // defaults to 600, while "Timeout" false keeps the interval at 0.
            if (moduleProperties.getBoolProperty("Timeout", false)) {
                // read timeout interval while the module properties are available
                waitForTimeoutInterval = moduleProperties.getIntProperty("TimeoutInterval", 600);
            }

            // An interval of 0 or less registers no timeout, so Timeout=true with
            // TimeoutInterval=0 waits without a limit.
            if (waitForTimeoutInterval > 0) {
                IBISController.getInstance().addModuleTimeout(workflowName, getModuleName(), moduleIdString, processId,
                        waitForTimeoutInterval, globalProcessId, timeoutKey, false, tagName);
            }

            // The next start comes from the cron job registry for this module, process and timeout
            // key, and is stored in the waiting entry.
            long nextStartLong = IBISController.getInstance().getCronJobInstance().getNextStart(getModuleName(), processId,
                    moduleIdString, timeoutKey);

            // rewrite log entry
            logging.logsDAO.insertWaiting(globalProcessId, Long.valueOf(processId).longValue(), workflowName, getModuleNameAndId(), tagName,
                    System.currentTimeMillis(), nextStartLong, variablesFilePath, 0L, IBISLogging.prepareUserNameForLogging(getModuleName(), getUserName()),
                    workflowSystemProperties);
            // Marks this module as the last one run before the workflow suspends to wait for the
            // callback.
            workflowSystemProperties.setProperty("receiver.lastModule", true);
        }

    }

    /**
     * Carries either a normal request with its attachments or an error input; the error
     * constructor leaves attachments null, and isErrorInput depends only on whether an error input
     * was given.
     */
    private static class RequestDataOrErrorInputWrapper {

        private final SOAPMessage request;
        private final VelnonexException errorInput;
        private final Map<String, DataHandler> attachments;

        public RequestDataOrErrorInputWrapper(SOAPMessage request, Map<String, DataHandler> attachments) {
            this.request = request;
            this.errorInput = null;
            this.attachments = attachments;
        }

        public RequestDataOrErrorInputWrapper(SOAPMessage request, VelnonexException errorInput) {
            this.request = request;
            this.attachments = null;
            this.errorInput = errorInput;
        }

        public boolean isErrorInput() {
            return errorInput != null;
        }

        public SOAPMessage getRequest() {
            return request;
        }

        public Map<String, DataHandler> getAttachments() {
            return attachments;
        }

        public VelnonexException getErrorInput() {
            return errorInput;
        }
    }

    /**
     * Holds the storage path and byte count of a saved callback file, used for the waiting log
     * entry.
     */
    private static class LogEntryFileNameAndSize {

        private final String name;
        private final long length;

        private LogEntryFileNameAndSize(String name, long length) {
            this.name = name;
            this.length = length;
        }
        public String getName() {
            return name;
        }
        public long length() {
            return length;
        }
    }
}
