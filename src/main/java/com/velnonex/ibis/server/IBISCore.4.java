package com.velnonex.ibis.server;
import com.velnonex.ibis.server.data.CoreExecutionData;
import com.velnonex.ibis.server.data.ScopeSuccessData;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.data.WorkflowModuleData;
import com.velnonex.ibis.server.transaction.IBISTransaction;
import com.velnonex.ibis.server.utils.CoreHelper;
import com.velnonex.ibis.server.utils.IBISDemultiplexerHelper;
import com.velnonex.ibis.server.utils.WorkflowFrameModulesContainer;
import com.velnonex.ibis.server.utils.assignments.AssignmentHandlingInfo;
import com.velnonex.ibis.server.utils.assignments.OldOrNewAssignmentsHandler;
import com.velnonex.ibis.utils.IBISFileHandler;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISPropertyHandlerUtil;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.workflow.variable.WorkflowVariableDefinitions;
import com.sap.conn.jco.JCoException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

public class IBISCore {

    private static final IBISTracer Tracer = IBISTracer.getTracer(IBISCore.class);
    private IBISController myController = null;

    /**
     * This handles a loop-end module. For Scope, ForEachLoop and TransactionScope it records the
     * scope success, commits a cached transaction and restores the scope variables, but does not
     * restore them for ForEachLoop.
     */
    public void processEndLoopPlugin(
                                    IBISPropertyHandler workflowSystemProperties,
                                    Vector<ScopeSuccessData> scopeSuccessDataList,
                                    Hashtable<String, IBISTransaction> transactionScopeCacheList,
                                    Hashtable<String, Integer> transactionScopeTimeoutCacheList,
                                    Hashtable<String, Long> transactionScopeStartCacheList,
                                    WorkflowFrameModulesContainer workflowFrameModulesContainer,
                                    String inputFile,
                                    WorkflowModuleData moduleData
                                    )
    throws VelnonexException, JCoException {

        // find start scope/loop of this loop end
        String startLoopModuleId = workflowFrameModulesContainer.getScopeBeginModuleId(moduleData.getModuleId());
        // If no begin module is found for this end module, the method does nothing.
        if (!StringUtil.isNotSet(startLoopModuleId)) {

            // find type of module
            String startLoopType = workflowFrameModulesContainer.getModuleTypeOfLoopInputModule(startLoopModuleId);

            if (Tracer.isDebugEnabled()) {
                Tracer.debug("LoopEnd for " + moduleData.getModuleId() + ", startLoopModuleId=" + startLoopModuleId + ", startLoopType=" + startLoopType);
            }
            // Any other loop type, or an unknown one, produces no success entry, no commit and no
            // restore.
            if (startLoopType != null && (startLoopType.equalsIgnoreCase("Scope")
                                        || startLoopType.equalsIgnoreCase("ForEachLoop")
                                        || startLoopType.equalsIgnoreCase("TransactionScope"))) {
                if (Tracer.isDebugEnabled()) {
                    Tracer.debug("Scope-end for scopeId=" + startLoopModuleId + ", VarFile=" + inputFile + ".wfsp");
                }
                // The variable file name is always the input file name plus ".wfsp".
                scopeSuccessDataList.add(new ScopeSuccessData(startLoopModuleId, moduleData.getModuleId(), inputFile, inputFile + ".wfsp"));


                // commit transaction, if it is a transaction scope
                if (startLoopType.equalsIgnoreCase("TransactionScope")) {
                    IBISTransaction transaction = transactionScopeCacheList.get(startLoopModuleId);
                    if (transaction != null) {
                        if (Tracer.isDebugEnabled()) {
                            Tracer.debug("executeTA commit for " + startLoopModuleId);
                        }
                        // The three caches are cleared only after commit returns. If commit
                        // throws, the entry stays in all of them.
                        transaction.commit();
                        transactionScopeCacheList.remove(startLoopModuleId);
                        transactionScopeStartCacheList.remove(startLoopModuleId);
                        transactionScopeTimeoutCacheList.remove(startLoopModuleId);
                    }
                }


                // restore scope variables, unless it is a foreach loop
                if (!startLoopType.equalsIgnoreCase("ForEachLoop")) {

                    // if it is a Scope remove all local variables
                    WorkflowVariableDefinitions scopeVariableDefinitions = (WorkflowVariableDefinitions) workflowFrameModulesContainer.getScopeVariableDefinitions().get(startLoopModuleId);
                    if (scopeVariableDefinitions != null) {

                        // the current section id is part of the names of the backup variables
                        long currentSectionID = workflowSystemProperties.getLongProperty("_hidden.ISWFConnector.SectionID.current", 0L);

                        for (String variableName : scopeVariableDefinitions.getVariableNames()) {
                            if (Tracer.isDebugEnabled()) {
                                Tracer.debug("Scope-end scopeVariableDefinitions: variableName=" + variableName);
                            }
                            // reset scope variable to null
                            workflowSystemProperties.removeProperty(variableName);
                            // reset scope variables by hidden backup value
                            IBISProperty hiddenProperty = workflowSystemProperties.get("_hidden." + currentSectionID + "." + startLoopModuleId + ".ScopeVarBak." + variableName);
                            if (hiddenProperty != null) {
                                workflowSystemProperties.setProperty(hiddenProperty.copy(variableName));
                                // The backup is dropped once restored, so a later scope end in the
                                // same section cannot restore it a second time.
                                workflowSystemProperties.removeProperty("_hidden." + currentSectionID + "." + startLoopModuleId + ".ScopeVarBak." + variableName);
                                if (Tracer.isDebugEnabled()) {
                                    Tracer.debug("Scope-end: rewrite hidden variable=" + variableName);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * This copies one variable from the multiplexer input unless that input came from a changed
     * connection, and returns the tag name, possibly replaced by ISTagName.
     */
    public String mergeVariablesForMuxProcessFIFOFromOneInput(IBISPropertyHandler workflowSystemProperties, String tagName,
            Vector<String> processFromThisConnectionFileNames, String tmpMuxInputFilename, IBISPropertyHandler tmpMuxInputVariables, String tmpMuxWFVariableName) {
        boolean mergeProperty = true;
        for (String changedProcessIdFileName : processFromThisConnectionFileNames) {
            // This is a substring test on the file name, not an equality test. An empty list
            // always merges.
            if (tmpMuxInputFilename.contains(changedProcessIdFileName)) {
                mergeProperty = false;
            }
        }
        if (mergeProperty) {
            workflowSystemProperties.setProperty(tmpMuxInputVariables.get(tmpMuxWFVariableName));
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("Mux: set property because processFromThisConnection is active ..." + tmpMuxWFVariableName);
            }
            String tmpIsISTagName = workflowSystemProperties.getProperty("ISTagName");
            // The tag is replaced only when ISTagName is set and either tagName is null or differs
            // from it ignoring case.
            if (StringUtil.isSet(tmpIsISTagName) && (tagName == null || !tmpIsISTagName.equalsIgnoreCase(tagName))) {
                tagName = tmpIsISTagName;
                if (Tracer.isDebugEnabled()) {
                    Tracer.debug("Mux: set new tagName=" + tagName);
                }
            }
        }
        return tagName;
    }


    /**
     * This returns null when muxModulePH is null or no property name matches.
     */
    public String updateSLandQMForMuxProcessFIFOFromOneInput(String newProcessId,
                    IBISPropertyHandler muxModulePH, Vector<String> processFromThisConnectionChangedProcessIds) {
        // value of the last module property matching the pattern (xxx)_ProcessFromThisConnection
        String processFromThisConnection = null;
        // check that we have an active processFromThisConnection again
        if (muxModulePH != null) {
            Properties allMuxModuleProperties = muxModulePH.toProperties();
            for (Enumeration e = allMuxModuleProperties.keys(); e.hasMoreElements();) {
                String name = (String) e.nextElement();
                // Only names ending in ")_ProcessFromThisConnection" match, such as
                // "(2)_ProcessFromThisConnection". Properties gives no key order, so with several
                // matches the returned value is whichever comes last, and the log update below
                // runs once per match.
                if (name.endsWith(")_ProcessFromThisConnection")) {
                    processFromThisConnection = allMuxModuleProperties.getProperty(name);
                    if (Tracer.isDebugEnabled()) {
                        Tracer.debug("Mux: active processFromThisConnection=" + processFromThisConnection);
                    }
                    
                    // update processId in the logs for all the formerly changed processIds
                    for (String changedProcessId : processFromThisConnectionChangedProcessIds) {
                        // Both ids must be decimal numbers. A non-numeric id throws
                        // NumberFormatException, and ids earlier in the list have then already
                        // been rewritten in both logs.
                        long changedProcID  = Long.valueOf(changedProcessId);
                        long newProcID      = Long.valueOf(newProcessId);
                        myController.getLoggerInstance().updateProcessId(changedProcID, newProcID);
                        myController.getLoggerInstance().updateProcessIdSystemLog(changedProcID, newProcID);
                    }
                }
            }
        }
        
        return processFromThisConnection;
    }


    /**
     * This starts otherWorkflowName asynchronously with a prepared copy of the variables and
     * passes the input bytes through unchanged to outputStream.
     */
    public void processAsynchronousWFConnector(
                            IBISPropertyHandler workflowSystemProperties,
                            boolean testWorkflowMode,
                            String oldISInvokingWorkflow,
                            String oldISInvokingModule,
                            IBISPropertyHandler modulePH,
                            IBISPropertyHandler asynchronousWorkflowSystemProperties,
                            String otherWorkflowName,
                            OutputStream outputStream,
                            InputStream in,
                            WorkflowModuleData otherModuleData,
                            boolean mergingLocalVariables,
                            String tmpWFCCallProcessId,
                            boolean isCreateModuleRunId)
    throws VelnonexException, IOException {
        // All preparation below goes to tmpWFCVariables. workflowSystemProperties is changed only
        // after the call.
        IBISPropertyHandler tmpWFCVariables = workflowSystemProperties.copy();
        
        boolean isCreateNewProcessId = false;
        // If CreateNewProcessId is absent, it counts as false.
        if (modulePH.getProperty("CreateNewProcessId") != null) {
            isCreateNewProcessId = modulePH.getBoolProperty("CreateNewProcessId");
        }
        String wfcProcessId = tmpWFCCallProcessId;
        if (isCreateNewProcessId) {
            wfcProcessId = IBISController.generateNewProcessId();
            tmpWFCVariables.setProperty("_hidden.SFTPReuseProcessID", wfcProcessId);
        } else {
            // Without CreateNewProcessId, the called workflow keeps tmpWFCCallProcessId as its
            // process id, but this hidden property still gets a fresh id that differs from it.
            tmpWFCVariables.setProperty("_hidden.SFTPReuseProcessID", IBISController.generateNewProcessId());
        }
        
        ByteArrayInputStream asynchronousInputStreamArray[] = new ByteArrayInputStream[1];
        // The whole input is read into memory once, because the same bytes feed both the called
        // workflow and outputStream, and in can only be read once.
        byte[] inputBytes = IBISUtilsHandler.readStream(in).toByteArray();
        asynchronousInputStreamArray[0] = new ByteArrayInputStream(inputBytes);
        
        
        tmpWFCVariables.setProperty("ISWFConnector@@@AsynchronousCall", "ISIntern");
        tmpWFCVariables.removeProperty("_hidden.ISWFConnectorStack");
        // Numbered entries such as "_hidden.ISWFConnectorStack.0" are removed along with the base
        // entry. The called workflow then starts with none of the caller's connector stack.
        IBISPropertyHandlerUtil.removePropertiesByNamePatternMatch(tmpWFCVariables, "_hidden.ISWFConnectorStack\\.[\\d]+");
        tmpWFCVariables.removeProperty("_hidden.ISWFConnectorVarStack");
        IBISPropertyHandlerUtil.removePropertiesByNamePatternMatch(tmpWFCVariables, "_hidden.ISWFConnectorVarStack\\.[\\d]+");
        // A new process id also removes the test client id and turns off test mode for the called
        // workflow.
        if (isCreateNewProcessId) {
            tmpWFCVariables.removeProperty("_hidden.ISTestClientUID");
        }

        boolean asynchTestWorkflowMode = testWorkflowMode;
        if (isCreateNewProcessId) {
            asynchTestWorkflowMode = false;
        }
        
        boolean synchronousWFCommunicationMode = false;
        String moduleRunId = getModuleRunId(isCreateModuleRunId);
        IBISController.getInstance().convertMessage("", otherWorkflowName, otherModuleData, false, asynchronousInputStreamArray, null, wfcProcessId, asynchTestWorkflowMode, tmpWFCVariables, false, "", moduleRunId);
        // This runs after convertMessage, so nothing is written if that call throws.
        IBISFileHandler.writeBytesToStream(outputStream, inputBytes);
        
        
        // replace the variables by the asynchronous workflow system properties
        if (mergingLocalVariables) {
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("merge asynchronousWorkflowSystemProperties");
            }
            // Clearing first means any variable missing from the asynchronous set is gone
            // afterwards. The source is then cleared as well, so its values now live only in
            // workflowSystemProperties.
            workflowSystemProperties.clear();
            for (IBISProperty property : asynchronousWorkflowSystemProperties.getPropertyList()) {
                workflowSystemProperties.setProperty(property);
            }
            asynchronousWorkflowSystemProperties.clear();
            
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("Merge asynchronous workflowSystemProperties=" + workflowSystemProperties);
            }
        }
        // set back the correct invoking workflow name and module
        if (oldISInvokingWorkflow != null) {
            workflowSystemProperties.setProperty("ISInvokingWorkflow", oldISInvokingWorkflow);
        } else {
            workflowSystemProperties.removeProperty("ISInvokingWorkflow");
        }
        if (oldISInvokingModule != null) {
            workflowSystemProperties.setProperty("ISInvokingModule", oldISInvokingModule);
        } else {
            workflowSystemProperties.removeProperty("ISInvokingModule");
        }
        
        workflowSystemProperties.removeProperty("ISWFConnector@@@Call");
    }

    /**
     * This gives 10 random alphanumeric characters, or an empty string when no run id is
     * requested.
     */
    private String getModuleRunId(boolean isCreateModuleRunId) {
        return isCreateModuleRunId ? StringUtil.getRandomAlphaNumericString(10) : "";
    }

    /**
     * This only writes trace output and does nothing unless debug is enabled.
     */
    public void traceStartAndBreakPoints(Hashtable<Integer, String> startPoints, Hashtable<Integer, Hashtable<Integer, IBISPropertyHandler>> breakPoints) {
        if (Tracer.isDebugEnabled()) {
            Enumeration<Integer> startPointKeys = startPoints.keys();
            while (startPointKeys.hasMoreElements()) {
                Tracer.debug("traceStartAndBreakPoints(): startPoints = " + startPointKeys.nextElement());
            }
            
            Set<Map.Entry<Integer, Hashtable<Integer, IBISPropertyHandler>>> breakPointsEntries = breakPoints.entrySet();
            for (Map.Entry<Integer, Hashtable<Integer, IBISPropertyHandler>> breakPointsEntry : breakPointsEntries) {
                Integer fromBP = breakPointsEntry.getKey();
                Tracer.debug("traceStartAndBreakPoints(): fromBreakPoints = " + fromBP);
                
                Hashtable<Integer, IBISPropertyHandler> toBreakPoints = breakPointsEntry.getValue();
                if (toBreakPoints != null) {
                    Set<Map.Entry<Integer, IBISPropertyHandler>> toBreakPointsEntries = toBreakPoints.entrySet();
                    for (Map.Entry<Integer, IBISPropertyHandler> toBreakPointsEntry : toBreakPointsEntries) {
                        Integer toBP = toBreakPointsEntry.getKey();
                        IBISPropertyHandler conditionHandler = toBreakPointsEntry.getValue();
                        String breakPointCondition = conditionHandler.getProperty("WatchModeConditions@@@DeMuxInput", "");
                        Tracer.debug("traceStartAndBreakPoints(): toBreakPoints=" + toBP + ", breakPointCondition=" + breakPointCondition);
                    }
                }
            }
        }
    }

    /**
     * This starts at parentScopeId and walks outward through enclosing scopes. It returns false if
     * parentScopeId is null.
     */
    public boolean getErrorSuppressionForParentScope(String parentScopeId, WorkflowFrameModulesContainer workflowFrameModulesContainer) {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("getErrorSuppressionForParentScope(parentScopeId=" + parentScopeId + " ...)");
        }
        boolean errorSuppression = false;
        // find error suppression of next parent scope beginning modules
        while (parentScopeId != null) {
            // get property handler of the loop begin module of this scope
            IBISPropertyHandler scopeModulePH = IBISDemultiplexerHelper.getPropertyHandlerForLoopBegin(parentScopeId, workflowFrameModulesContainer.getLoopModuleInputList());
            if (scopeModulePH != null) {
                errorSuppression = scopeModulePH.getBoolProperty("ErrorSuppression", false);
                if (Tracer.isDebugEnabled()) {
                    Tracer.debug("getErrorSuppressionForParentScope: errorSuppression=" + errorSuppression + " for parentScopeId=" + parentScopeId);
                }
            }

            // stop on error suppression or at a Scope or Process, otherwise go on with the next parent scope
            if (errorSuppression) {
                break;
            } else {
                String loopType = workflowFrameModulesContainer.getModuleTypeOfLoopInputModule(parentScopeId);
                // A null loop type also stops the walk. Only non-null types other than Scope and
                // Process, such as ForEachLoop, go on to the parent.
                if (loopType != null && !loopType.equalsIgnoreCase("Scope") && !loopType.equalsIgnoreCase("Process")) {
                    parentScopeId = IBISDemultiplexerHelper.getNextParentScopeId(parentScopeId, workflowFrameModulesContainer);
                    if (Tracer.isDebugEnabled()) {
                        Tracer.debug("getErrorSuppressionForParentScope: parentScopeId=" + parentScopeId);
                    }
                } else {
                    break;
                }
            }
        }
        return errorSuppression;
    }

    /**
     * In memory mode the assignments read the module output bytes from data. Otherwise they read
     * outputFile, and only this path gets the thread name and execution mode.
     */
    public void doWFVariableMappingAfterModule(
            IBISPropertyHandler workflowSystemProperties,
            String tagName,
            WorkflowData workflowData,
            String outputFile,
            String moduleName,
            boolean tmpFilesAndWFVarsInMemory,
            IBISPropertyHandler streamProperties,
            CoreExecutionData data,
            WorkflowModuleData moduleData,
            WorkflowVariableDefinitions moduleVariableDefinitions,
            String wfThreadName,
            boolean isSynchronousExecMode) throws VelnonexException {
        if (tmpFilesAndWFVarsInMemory) {
            OldOrNewAssignmentsHandler.processWorkflowSystemPropertiesAfterModule(moduleName,
                    new ByteArrayInputStream(data.getOutputFileBAOS().toByteArray()), moduleData, workflowData, moduleVariableDefinitions, workflowSystemProperties, streamProperties, tagName);
        } else {
            OldOrNewAssignmentsHandler.processWorkflowSystemPropertiesAfterModule(moduleName,
                    outputFile, moduleData, workflowData, moduleVariableDefinitions, workflowSystemProperties, streamProperties, tagName, wfThreadName, isSynchronousExecMode);
        }
    }

    /**
     * This applies the assignments before the module runs. It returns the input file name, which
     * changes only in file mode.
     */
    public String doWFVariableMapping(
            IBISPropertyHandler workflowSystemProperties,
            String tagName,
            WorkflowData workflowData,
            String inputFile,
            String moduleName,
            boolean tmpFilesAndWFVarsInMemory,
            IBISPropertyHandler streamProperties,
            CoreExecutionData data,
            WorkflowModuleData wfModuleData,
            WorkflowVariableDefinitions moduleVariableDefinitions,
            IBISPropertyHandler modulePH,
            InputStream[] inputStreamArray,
            String wfThreadName,
            boolean isSynchronousExecMode)
    throws VelnonexException, IOException {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("doWFVariableMapping(...)");
        }

        String changedInputFile = inputFile;
        // The plugin name is read only in memory mode, thanks to the short circuit, and must not
        // be null then. Multiplexer, Demultiplexer and Splitter always take the file path.
        boolean persistChanges = !tmpFilesAndWFVarsInMemory || isMuxDemuxOrSplitter(wfModuleData.getPluginName());
        boolean inputStreamArrayIsSet = (inputStreamArray != null && inputStreamArray.length > 0);

        // work on files unless data is held in memory (Multiplexer, Demultiplexer and Splitter always use files)
        if (persistChanges) {
            AssignmentHandlingInfo mappingInfo = OldOrNewAssignmentsHandler.processWorkflowSystemProperties(
                    moduleName,
                    inputFile,
                    wfModuleData,
                    workflowData,
                    moduleVariableDefinitions,
                    modulePH,
                    workflowSystemProperties,
                    streamProperties,
                    tagName,
                    inputStreamArrayIsSet,
                    wfThreadName,
                    isSynchronousExecMode
                    );
            // Both conditions are needed. If the stream changed but no inputStreamArray was
            // passed, the returned file name stays inputFile.
            if (mappingInfo.isDataStreamChanged() && inputStreamArrayIsSet) {
                // if inputStreamArray is set then take the newly written data stream
                if (Tracer.isDebugEnabled()) {
                    Tracer.debug("doWFVariableMapping: input message changed, reset inputStreamArray too");
                }
                // The old stream is closed before its slot is replaced, because nothing else holds
                // a reference to it afterwards.
                CoreHelper.closeInputStream(inputStreamArray[0]);
                changedInputFile = mappingInfo.getDataStreamOutputFileName();
                inputStreamArray[0] = getAACExecutionDataFacade().getWFExecutionInputStream(mappingInfo.getDataStreamOutputFileName());
            }
        } else {
            ByteArrayOutputStream tmpOutputFileBAOS = new ByteArrayOutputStream();
            AssignmentHandlingInfo mappingInfo = OldOrNewAssignmentsHandler.processWorkflowSystemProperties(
                    moduleName,
                    data.getInputFileBAIS(),
                    tmpOutputFileBAOS,
                    wfModuleData,
                    workflowData,
                    moduleVariableDefinitions,
                    modulePH,
                    workflowSystemProperties,
                    streamProperties,
                    tagName);
            if (mappingInfo.isDataStreamChanged()) {
                if (Tracer.isDebugEnabled()) {
                    Tracer.debug("doWFVariableMapping (transient mode): input message changed, reset InputFileBAIS");
                }
                // In memory mode the returned file name stays inputFile. Only the in-memory input
                // stream is replaced.
                data.setInputFileBAIS(new ByteArrayInputStream(tmpOutputFileBAOS.toByteArray()));
                if (inputStreamArrayIsSet) {
                    if (Tracer.isDebugEnabled()) {
                        Tracer.debug("doWFVariableMapping (transient mode): input message changed, reset inputStreamArray too");
                    }
                    CoreHelper.closeInputStream(inputStreamArray[0]);
                    inputStreamArray[0] = data.getInputFileBAIS();
                }
            }
        }
        return changedInputFile;
    }

    /**
     * The comparison ignores case.
     */
    private static boolean isMuxDemuxOrSplitter(String pluginName) {
		return pluginName.equalsIgnoreCase("Multiplexer") || pluginName.equalsIgnoreCase("Demultiplexer") || pluginName.equalsIgnoreCase("Splitter");
	}

    
}
