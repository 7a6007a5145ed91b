package com.velnonex.ibis.server;

import com.velnonex.ibis.plugins.utils.IBISPluginStreamUtils;
import com.velnonex.ibis.server.data.LogData;
import com.velnonex.ibis.server.data.RuntimeWorkflowModuleData;
import com.velnonex.ibis.server.data.TestEventData;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.data.WorkflowModuleData;
import com.velnonex.ibis.server.data.WorkflowModuleNameAndId;
import com.velnonex.ibis.server.utils.IBISMultiplexerHelper;
import com.velnonex.ibis.utils.IBISFileHandler;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;
import java.util.Vector;

import org.apache.commons.lang3.StringUtils;

public class IBISCore {

    private static final IBISTracer Tracer = IBISTracer.getTracer(IBISCore.class);
    private IBISController myController = null;

    /**
     * Only the first module list of compensateWorkflowPart is inserted, at position compensateCnt.
     * compensateCnt must lie between 0 and workflowParts.size(), and both the part and its first
     * list must be non-empty, or Vector throws ArrayIndexOutOfBoundsException.
     */
    public void addCompensateWorkflowPart(Vector<Vector<RuntimeWorkflowModuleData>> workflowParts, Vector<Vector<RuntimeWorkflowModuleData>> compensateWorkflowPart, String inputFile, String moduleName, String moduleIdString, int compensateCnt) {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("addCompensateWorkflowPart(... compensateCnt=" + compensateCnt + ")");
        }
        // set first entry of part to current error values and add part to workflowParts;
        Vector<RuntimeWorkflowModuleData> firstModuleList = compensateWorkflowPart.elementAt(0);
        // This module object is changed in place, so the new values are also visible through
        // compensateWorkflowPart.
        RuntimeWorkflowModuleData firstModule = firstModuleList.elementAt(0);
        firstModule.setInputFileName(inputFile);
        firstModule.setErrorModuleName(moduleName);
        firstModule.setErrorModuleId(moduleIdString);
        firstModuleList.set(0, firstModule);
        workflowParts.add(compensateCnt, firstModuleList);
    }

    /**
     * Unlike the compensate case, every list of errorWorkflowPart is appended to the end of
     * workflowParts. Its first module is changed in place, and both the part and its first list
     * must be non-empty.
     */
    public void addErrorWorkflowPart(Vector<Vector<RuntimeWorkflowModuleData>> workflowParts, Vector<Vector<RuntimeWorkflowModuleData>> errorWorkflowPart, String inputFile,
                                     String errorLog, String moduleName, String moduleIdString, String errorKey, String errorScopeId) {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("addErrorWorkflowPart(... errorScopeId=" + errorScopeId + ")");
        }
        // set first entry of part to current error values and add part to workflowParts;
        Vector<RuntimeWorkflowModuleData> firstModuleList = errorWorkflowPart.elementAt(0);
        RuntimeWorkflowModuleData firstModule = firstModuleList.elementAt(0);
        firstModule.setInputFileName(inputFile);
        firstModule.setErrorLog(errorLog);
        firstModule.setErrorKey(errorKey);
        firstModule.setErrorModuleName(moduleName);
        firstModule.setErrorModuleId(moduleIdString);
        // A null errorScopeId keeps the scope id the module already has.
        if (errorScopeId != null) {
            firstModule.setErrorScopeId(errorScopeId);
        }
        firstModuleList.set(0, firstModule);
        errorWorkflowPart.set(0, firstModuleList);
        workflowParts.addAll(errorWorkflowPart);
    }


    public void storeWorkflowSystemProperties(IBISPropertyHandler workflowSystemProperties, String outputFile,
                                              String wfThreadName, boolean isSynchronousExecMode, boolean watchOrTestWorkflowMode,
                                              boolean isWaitWFSP, boolean isTaskWFSP)
            throws IOException {
        if (workflowSystemProperties == null) {
            Tracer.debug("storeWorkflowSystemProperties: workflowSystemProperties == null");
            return;
        }
        String fileSize = "0";
        // A failed size lookup is only logged, and ISFileSize is then left as it was. It is also
        // left unchanged when the stream does not exist.
        try {
            if (getAACExecutionDataFacade().existsWFExecutionStream(outputFile)) {
                fileSize = String.valueOf(getAACExecutionDataFacade().getWFExecutionStreamSize(outputFile));
                workflowSystemProperties.setProperty("ISFileSize", fileSize);
            }

        } catch (Exception ex) {
            Tracer.warn("storeWorkflowSystemProperties: error getting StreamSize for the file  '" + outputFile, ex);
        }

        // A trailing "_vm" is dropped before ".wfsp" is appended. Example: "out/msg_vm" gives
        // "out/msg.wfsp", and "out/msg" gives the same key.
        String keyForStorage = StringUtils.removeEnd(outputFile, "_vm") + ".wfsp";
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("storeWorkflowSystemProperties: isWaitWFSP=" + isWaitWFSP + ", isTaskWFSP=" + isTaskWFSP + "; store in '" + keyForStorage + "'");
        }

        // With neither flag set, execution variables are written. With the task flag set, wait
        // variables are written without a thread name, even if isWaitWFSP is also true. With only
        // the wait flag set, wfThreadName is passed.
        if (!isWaitWFSP && !isTaskWFSP) {
            getAACExecutionDataFacade().setWFExecutionVariables(keyForStorage, workflowSystemProperties, isSynchronousExecMode);
        } else if (isTaskWFSP) {
            getAACExecutionDataFacade().setWaitVariables(keyForStorage, workflowSystemProperties, null, isSynchronousExecMode);
        } else {
            getAACExecutionDataFacade().setWaitVariables(keyForStorage, workflowSystemProperties, wfThreadName, isSynchronousExecMode);
        }
    }



    public void copyOutputMessageToUnitTestResultDir(String moduleId, String nextModuleId, String processId, String outputFile,
                                                     String unitTestResultDir) {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("copyOutputMessageToUnitTestResultDir(moduleId=" + moduleId + ", nextModuleId=" + nextModuleId + ", processId=" + processId + ", outputFile=" + outputFile + ", unitTestResultDir=" + unitTestResultDir + ")");
        }
        try {
            ServerComponentRegistry.getInstance().getDataFacade().getExecutionDataFacade().setUnitTestKey(processId,
                    moduleId, nextModuleId, outputFile, unitTestResultDir);
        }

        catch (IOException e) {
            Tracer.warn("copyOutputMessageToUnitTestResultDir()", e);
        }
    }

    public void copyInputMessageToExecutionDataFacade(String moduleNameAndId, String processId, String targetKey, String timeoutKey,
                                                      boolean isResponseCall) throws VelnonexException {


        try {
            // Keys starting with "form_" are used as they are; any other key is reduced by
            // getExtractedTimeoutKey. timeoutKey must not be null, because startsWith is called on
            // it before the isSet check below.
            if (!timeoutKey.startsWith("form_")) {
                timeoutKey = getExtractedTimeoutKey(timeoutKey);
            }

            String formInputKey = timeoutKey + "@@@.input";
            boolean inputFileExists = getAACExecutionDataFacade().existsWaitStream(formInputKey);
            if (inputFileExists) {
                OutputStream errorOS = getAACExecutionDataFacade().getErrorOutputStream(targetKey + "@@@.input");
                IBISFileHandler.saveFile(
                        getAACExecutionDataFacade().getWaitInputStream(formInputKey),
                        errorOS);
            }
        } catch (IOException ex) {
            Tracer.error("copyInputMessageToExecutionDataFacade; moduleNameAndId=" + moduleNameAndId);
        }

        // remember the response workflow running for this process
        if (isResponseCall) {
            ServerComponentRegistry.getInstance().getIBISCore().myRunningResponseWorkflows.put(
                    processId, moduleNameAndId);
        }

        // The wait entries are removed after the copy attempt, and also when that copy failed with
        // an IOException, so the input copied to targetKey is the only one kept.
        if (StringUtil.isSet(timeoutKey)) {
            deleteExecutionCacheEntry(timeoutKey);
        }
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("copyInputMessageAndVariablesToErrorQueue: returnPath=" + targetKey);
        }
    }

    /**
     * Removes the four wait entries that share one base key: the "@@@.input" message, the ".wfsp"
     * variables, the bare key and the "@@@.output" message.
     */
    private void deleteExecutionCacheEntry(String formInputKey) {
        getAACExecutionDataFacade().removeWaitStream(formInputKey + "@@@.input", null);
        getAACExecutionDataFacade().removeWaitStream(formInputKey + ".wfsp", null);
        getAACExecutionDataFacade().removeWaitStream(formInputKey, null);
        getAACExecutionDataFacade().removeWaitStream(formInputKey + "@@@.output", null);
    }




    private String getExtractedTimeoutKey(String timeoutKey) {
        // strip the prefix up to the second "@@@" separator, or up to the first if there is only one
        int index1 = timeoutKey.indexOf("@@@");
        if (index1 != -1) {
            int index2 = timeoutKey.indexOf("@@@", (index1 + 3));
            if (index2 != -1) {
                timeoutKey = timeoutKey
                        .substring((index2 + 3), timeoutKey.length());
            } else {
                timeoutKey = timeoutKey
                        .substring((index1 + 3), timeoutKey.length());
            }
        }
        return timeoutKey;
    }

    public String copyInputMessageAndVariablesToErrorQueue(String moduleNameAndId, String inputMessageFile, String processId, String sourceDir, String targetDir, boolean isRetry) throws VelnonexException {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("copyInputMessageAndVariablesToErrorQueue: moduleNameAndId=" + moduleNameAndId + ", inputMessageFile=" + inputMessageFile + ", processId=" + processId + ", sourceDir=" + sourceDir + ", targetDir=" + targetDir + ", isRetry=" + isRetry);
        }

        // On a retry nothing is copied and null is returned, the same result as for a missing
        // input message.
        if (isRetry) {
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("copyInputMessageAndVariablesToErrorQueue: isRetry = true, nothing to copy");
            }
            return null;
        }


        String srcKey = sourceDir + File.separator + inputMessageFile;
        if (!getAACExecutionDataFacade().existsWFExecutionStream(srcKey)) {
            Tracer.warn("copyInputMessageAndVariablesToErrorQueue: inputMessage does not exist; key=" + srcKey + "; moduleNameAndId=" + moduleNameAndId);
            return null;
        }


        // The multiplexer UUID suffix gives repeated copies for the same module and process
        // distinct keys.
        String targetKey = targetDir + File.separator + moduleNameAndId.toLowerCase() + "@" + processId + IBISMultiplexerHelper.getNextMuxInputUUID();
        try {

            InputStream errorIS = getAACExecutionDataFacade().getWFExecutionInputStream(srcKey);
            OutputStream errorOS = getAACExecutionDataFacade().getErrorOutputStream(targetKey);
            IBISPluginStreamUtils.readStream(errorIS, errorOS, true);

            // Same derivation as in storeWorkflowSystemProperties, so variables stored there are
            // found here. Example: "dir/msg_vm" gives "dir/msg.wfsp".
            String variablesSrcKey = StringUtils.removeEnd(srcKey, "_vm") + ".wfsp";
            if (getAACExecutionDataFacade().existsWFExecutionVariables(variablesSrcKey)) {
                IBISPropertyHandler variables = getAACExecutionDataFacade().getWFExecutionVariables(variablesSrcKey);
                getAACExecutionDataFacade().setErrorVariables(targetKey + ".wfsp", variables);
            } else {
                Tracer.warnf("copyInputMessageAndVariablesToErrorQueue: variables not found; key=%s", variablesSrcKey);
            }
        } catch (IOException ex) {
            Tracer.error("copyInputMessageAndVariablesToErrorQueue; moduleNameAndId=" + moduleNameAndId);
        }
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("copyInputMessageAndVariablesToErrorQueue: returnPath=" + targetKey);
        }
        // targetKey is returned even when the copy above failed with an IOException. Null is
        // returned only for a retry or a missing input message.
        return targetKey;
    }


    public String copyInputMessageAndVariablesToErrorQueueForTaskWait(String moduleNameAndId,
                                                                      String errorMessageFile, String processId) throws VelnonexException {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("copyInputMessageAndVariablesToErrorQueueForTaskWait: moduleNameAndId=" + moduleNameAndId
                    + ", errorMessageFile=" + errorMessageFile + ", processId=" + processId);
        }

        if (!getAACExecutionDataFacade().existsWaitStream(errorMessageFile)) {
            Tracer.warn("copyInputMessageAndVariablesToErrorQueueForTaskWait: errorMessageFile does not exist; key=" + errorMessageFile);
            return null;
        }

        // Unlike copyInputMessageAndVariablesToErrorQueue, this key has no directory prefix.
        String targetKey = moduleNameAndId.toLowerCase() + "@" + processId + IBISMultiplexerHelper.getNextMuxInputUUID();

        try {

            InputStream errorIS = getAACExecutionDataFacade().getWaitInputStream(errorMessageFile);
            OutputStream errorOS = getAACExecutionDataFacade().getErrorOutputStream(targetKey);
            IBISPluginStreamUtils.readStream(errorIS, errorOS, true);

            // The variables key is the message key with a trailing "_vm" and then "@@@.input"
            // removed, plus ".wfsp". Example: "k@@@.input" gives "k.wfsp", the same entry
            // deleteExecutionCacheEntry removes for base key "k".
            String tmpFileNamePart = StringUtils.removeEnd(errorMessageFile, "_vm");
            tmpFileNamePart = StringUtils.removeEnd(tmpFileNamePart, "@@@.input");

            String srcVariablesKey = tmpFileNamePart + ".wfsp";
            if (getAACExecutionDataFacade().existsWaitVariables(srcVariablesKey)) {
                IBISPropertyHandler variables = getAACExecutionDataFacade().getWaitVariables(srcVariablesKey);
                getAACExecutionDataFacade().setErrorVariables(targetKey + ".wfsp", variables);
            } else {
                Tracer.warnf("copyInputMessageAndVariablesToErrorQueueForTaskWait: variables not found; key=%s", srcVariablesKey);
            }
        } catch (IOException ex) {
            Tracer.error(
                    "copyInputMessageAndVariablesToErrorQueueForTaskWait; moduleNameAndId="
                            + moduleNameAndId);
        }
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("copyInputMessageAndVariablesToErrorQueueForTaskWait: returnFileName=" + targetKey);
        }
        return targetKey;
    }

    /**
     * Writes one error entry. Both sizes are "0", all three timestamps are the current time, and
     * moduleData serves as both connectors. moduleData and myController must not be null.
     */
    private void writeWorkflowProblemToSystemLog(String processId, WorkflowData workflowData, String userName, WorkflowModuleData moduleData, Throwable ex, String globalProcessId, String tagName) {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("writeWorkflowProblemToSystemLog (processId=" + processId + ", workflowName=" + workflowData + ", userName=" + userName + ", globalProcessId=" + globalProcessId + ")");
        }

        IBISLogging logging = myController.getLoggerInstance();
        String errorString = IBISLogging.getErrorStringFromException(ex);
        String errorKey = IBISLogging.getErrorKeyFromException(ex);
        String currentTime = IBISUtilsHandler.getCurrentDateAsStringPlusSeconds();

        Vector<LogData> logDataList = new Vector<LogData>();
        LogData logData = IBISCore.processMessagingText(processId, workflowData, userName, // senderEmail
                "", // messageFileName
                "", // inputFileName
                "0", // inputFileSize
                "", // outputFileName
                "0", // outputFileSize
                currentTime, // timeFileReceived
                currentTime, // timeProcessStart
                currentTime, // timeProcessEnd
                true, // errorFound
                errorString, // errorString,
                errorKey, // errorKey
                false, moduleData, // inputConnector
                moduleData, // outputConnector
                false, globalProcessId, false, null, tagName, null);
        logDataList.add(logData);
        logging.logMessage(userName, logDataList, workflowData, moduleData.getModuleName(), true);
    }

    public static LogData processMessagingText(String processId, WorkflowData workflowData,
                                               String senderEmail, String messageFileName, String inputFileName, String inputFileSize,
                                               String outputFileName, String outputFileSize, String timeFileReceived, String timeProcessStart,
                                               String timeProcessEnd, boolean errorFound, String errorString, String errorKey,
                                               boolean mapFileReceived, WorkflowModuleData inputConnector, WorkflowModuleData outputConnector,
                                               boolean isMultiplexerTimeoutRetry, String globalProcessId, boolean errorSuppression, IBISPropertyHandler wfVariables, String tagName,
                                               String errorKeyFileName) {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("processMessagingText (processId=" + processId + ", workflowData=" + workflowData + ", errorFound=" + errorFound + ", errorString=" + errorString + ", errorKey=" + errorKey + ", globalProcessId=" + globalProcessId + ", errorSuppression=" + errorSuppression + ", errorKeyFileName=" + errorKeyFileName + ")");
        }

        String messageText = "";
        String importFileText = "log" + File.separator + inputFileName;
        String exportFileText;
        if (mapFileReceived) {
            messageText = getLangString("MapFileReceived");
            exportFileText = "tmp" + File.separator + outputFileName;
        } else {
            exportFileText = "log" + File.separator + messageFileName;
        }


        String successText = "OK";
        // An error counts as OK only when errorKey is WrongWFConfigurationMMInput or errorString
        // is WrongWFConfigurationMMInputRetry, compared ignoring case. A multiplexer timeout retry
        // still forces NotOK. errorString must not be null when errorFound is true and errorKey
        // does not match.
        if (errorFound && !"WrongWFConfigurationMMInput"
                .equalsIgnoreCase(errorKey) && !errorString.equalsIgnoreCase("WrongWFConfigurationMMInputRetry")) {
            successText = "NotOK";
        }
        if (errorFound && isMultiplexerTimeoutRetry) {
            successText = "NotOK";
        }
        // On an error the export path always points into "error", replacing the "tmp" or "log"
        // path set above. Without map text, messageText becomes a leading space followed by
        // errorString.
        if (errorFound) {
            exportFileText = "error" + File.separator + messageFileName;
            messageText += " " + errorString;
        }

        String senderProtocol = " ";
        String inputFileFormat = " ";
        // Without a connector, the protocol and format columns hold a single space rather than an
        // empty string.
        if (inputConnector != null) {
            senderProtocol = inputConnector.getModuleName() + "(" + inputConnector.getModuleId() + ")";
            inputFileFormat = inputConnector.getOutput();
        }

        String receiverProtocol = " ";
        String outputFileFormat = " ";
        if (outputConnector != null) {
            receiverProtocol = outputConnector.getModuleName() + "(" + outputConnector.getModuleId() + ")";
            outputFileFormat = outputConnector.getInput();
        }


        if (Tracer.isDebugEnabled()) {
            Tracer.debug("processMessagingText: successText=" + successText + ", messageText=" + messageText);
        }

        String receiverEmail = " ";
        // workflowData must not be null, because its name is read here.
        LogData logData = new LogData(processId, workflowData.getWorkflowName(), successText,
                senderEmail, senderProtocol, receiverEmail, receiverProtocol,
                importFileText, inputFileFormat, inputFileSize, exportFileText,
                outputFileFormat, outputFileSize, timeFileReceived, timeProcessStart,
                timeProcessEnd, messageText, globalProcessId, errorSuppression, tagName);

        if (wfVariables != null) {
            logData.setValuesForUserDefinedColumns(wfVariables);
        }
        if (errorKeyFileName != null) {
            logData.setErrorKeyFileName(errorKeyFileName);

        }

        return logData;
    }


    public void sendTestPointEvent(String workflowName, String workflowUID, String userName, String processId, String globalProcessId, final String runningModuleName, final String runningModuleId, final String previousRunningModuleId, String logFileName, String logDir, String moduleNameAndId, WorkflowModuleNameAndId nextModuleNameAndIdParam, int stepCounter, String messageFile, boolean errorFound, String errorString, final Set<String> alreadyProcessedTestPoints, boolean isStartPoint, String tagName, boolean isAsynchronousReceiveCall, String clientUID, Vector<String> ignoreClientUIDs, boolean errorWFCStackFound) {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("sendTestPointEvent(moduleNameAndId=" + moduleNameAndId + ", previousRunningModuleId=" + previousRunningModuleId + ", runningModuleName=" + runningModuleName + ", runningModuleId=" + runningModuleId + ", nextModuleNameAndIdParam=" + nextModuleNameAndIdParam + ", logFileName=" + logFileName + ", stepCounter=" + stepCounter + ", messageFile=" + messageFile + ", errorFound=" + errorFound + ", errorWFCStackFound=" + errorWFCStackFound + ", errorString=" + errorString + ", isStartPoint=" + isStartPoint + ")");
        }

        // Asynchronous receive calls never publish a test point event.
        if (isAsynchronousReceiveCall) {
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("sendTestPointEvent: isAsynchronousReceiveCall==true, nothing to do, return");
            }
            return;
        }
        String fileExtension = "";
        // Example: stepCounter 3 gives ".2". With stepCounter 1 or less there is no suffix, so the
        // name is messageFile itself.
        if (stepCounter > 1) {
            fileExtension = "." + (stepCounter - 1);
        }

        if (logFileName == null) {
            logFileName = messageFile + fileExtension;
        }

        String nextModuleNameAndIdString;
        // nextModuleNameAndIdParam must not be null unless isStartPoint is true.
        if (isStartPoint) {
            nextModuleNameAndIdString = "startPoint(-1)";
        } else {
            nextModuleNameAndIdString = nextModuleNameAndIdParam.getModuleNameAndId();
        }
        String fileSize = "0";
        // Any failure while reading the size leaves fileSize at "0", so the event is still
        // published.
        try {
            if (getAACExecutionDataFacade().existsWFExecutionStream(logDir + File.separator + logFileName)) {
                fileSize = String.valueOf(getAACExecutionDataFacade().getWFExecutionStreamSize(logDir + File.separator + logFileName));
            }

        } catch (Exception ex) {
            Tracer.warn("sendTestPointEvent: error getting StreamSize for key '" + logDir + File.separator + logFileName + "'", ex);
        }
        if (!errorFound && !errorWFCStackFound) {
            // An empty successor is replaced by the module itself, so the key and the event label
            // are never "X---".
            if ("".equals(nextModuleNameAndIdString)) {
                nextModuleNameAndIdString = moduleNameAndId;
            }

            // Example key: "a(1)@@@b(2)@@@msg.2". The same module pair with the same log file is
            // published only once per alreadyProcessedTestPoints set.
            String testPointKey = moduleNameAndId + "@@@" + nextModuleNameAndIdString + "@@@" + logFileName;

            if (Tracer.isDebugEnabled()) {
                Tracer.debug("sendTestPointEvent: item to check if it is in alreadyProcessedTestPoints: \n " + testPointKey);
                Tracer.debug("sendTestPointEvent: items in alreadyProcessedTestPoints (" + alreadyProcessedTestPoints.size() + "):\n" + StringUtil
                        .implode("\n ", alreadyProcessedTestPoints));
            }

            if (alreadyProcessedTestPoints.contains(testPointKey)) {
                // same test point info was sent already, do not send it again
                if (Tracer.isDebugEnabled()) {
                    Tracer.debug("Test point is already processed, ignoring it");
                }
                return;
            }
            // The caller's set is changed here and must be mutable. It carries the already-sent
            // test points across calls.
            alreadyProcessedTestPoints.add(testPointKey);

            if (Tracer.isDebugEnabled()) {
                Tracer.debug("sendTestPointEvent: for " + moduleNameAndId + "---" + nextModuleNameAndIdString + ", logFileName=" + logDir + File.separator + logFileName);
            }
            // no error happened
            ServerComponentRegistry.getInstance().getEventManager().publishEvent(clientUID, new TestEventData("ObjectModification", workflowName, workflowUID, userName, null, processId, globalProcessId, "Running", "Running", errorString, runningModuleName, runningModuleId, previousRunningModuleId, moduleNameAndId + "---" + nextModuleNameAndIdString, logDir + File.separator + logFileName, fileSize, tagName), ignoreClientUIDs);
        } else {
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("sendTestPointEvent: Error found for " + moduleNameAndId + "---" + nextModuleNameAndIdString);
            }
            // if error happened or if errorWFC was called
            ServerComponentRegistry.getInstance().getEventManager().publishEvent(clientUID, new TestEventData("ObjectModification", workflowName, processId, userName, null, processId, globalProcessId, "Running", "Running", errorString, runningModuleName, runningModuleId, previousRunningModuleId, moduleNameAndId + "---" + nextModuleNameAndIdString, "", "", tagName), ignoreClientUIDs);
        }
    }
}
