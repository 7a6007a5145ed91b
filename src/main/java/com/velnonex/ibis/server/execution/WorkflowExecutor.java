package com.velnonex.ibis.server.execution;

import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.IBISCore;
import com.velnonex.ibis.server.IBISLogging;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.data.GlobalModuleData;
import com.velnonex.ibis.server.data.PluginExecutorData;
import com.velnonex.ibis.server.data.ProcessingData;
import com.velnonex.ibis.server.data.RuntimeWorkflowModuleData;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.data.WorkflowModuleData;
import com.velnonex.ibis.server.execution.results.MissingInputConnectorExecutionErrorResult;
import com.velnonex.ibis.server.execution.results.MissingWorkflowExecutionErrorResult;
import com.velnonex.ibis.server.execution.results.ModuleExecutionErrorResult;
import com.velnonex.ibis.server.execution.results.WorkflowExecutionErrorResult;
import com.velnonex.ibis.server.execution.results.WorkflowExecutionResult;
import com.velnonex.ibis.server.utils.IBISDemultiplexerHelper;
import com.velnonex.ibis.server.utils.IBISModuleXMLWriter;
import com.velnonex.ibis.server.utils.WorkflowFrameModulesContainer;
import com.velnonex.ibis.server.workflow.IBISWorkflowEngine;
import com.velnonex.ibis.server.workflow.IBISWorkflowEngineHelper;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import org.apache.commons.io.IOUtils;

/**
 * Runs one workflow from its input connector: the message goes from module to module along the
 * workflow parts that follow each module; every module runs its plugin through the plugin executor
 * manager with the module properties, the workflow variables and the module description as property
 * streams. Branches get the same message each. Created anew for every run.
 */
public class WorkflowExecutor {

    private static final IBISTracer Tracer = IBISTracer.getTracer(WorkflowExecutor.class);

    private static final String ERROR_FROM_LAST_MODULE = "ErrorFromLastModule@@@";

    /** the number of property output streams a plugin may write: [1] holds the new workflow variables */
    private static final int PROPERTY_OUTPUT_STREAMS = 5;

    private final IBISCore core;
    private final boolean ignoreFirstModule;
    private final InputStream[] inputMessageStream;
    private final OutputStream outputMessageStream;
    private final OutputStream outputMessageStream2;
    private final String messageFileName;
    private final String email;
    private final String workflowName;
    private final WorkflowModuleData inputModuleData;
    private final String processId;
    private final boolean isInModuleTimeout;
    private final boolean isSynchronCall;
    private final boolean testWorkflowMode;
    private final String timeoutKey;
    private final String inputFileDirNameFromScheduler;
    private final ProcessingData processingData;
    private final Throwable errorException;

    private IBISPropertyHandler workflowSystemProperties;

    /** the last module that ran, the output connector of the workflow log entry */
    private WorkflowModuleData lastModule;

    public WorkflowExecutor(IBISCore core, boolean ignoreFirstModule, InputStream[] inputMessageStream,
            OutputStream outputMessageStream, OutputStream outputMessageStream2, String messageFileName, String email,
            String workflowName, WorkflowModuleData inputModuleData, String processId, boolean isInModuleTimeout,
            boolean isSynchronCall, IBISPropertyHandler workflowSystemProperties, boolean testWorkflowMode, String timeoutKey,
            String inputFileDirNameFromScheduler, ProcessingData processingData, Throwable errorException) {
        this.core = core;
        this.ignoreFirstModule = ignoreFirstModule;
        this.inputMessageStream = inputMessageStream;
        this.outputMessageStream = outputMessageStream;
        this.outputMessageStream2 = outputMessageStream2;
        this.messageFileName = messageFileName;
        this.email = email;
        this.workflowName = workflowName;
        this.inputModuleData = inputModuleData;
        this.processId = processId;
        this.isInModuleTimeout = isInModuleTimeout;
        this.isSynchronCall = isSynchronCall;
        this.workflowSystemProperties = workflowSystemProperties != null ? workflowSystemProperties : new IBISPropertyHandler();
        this.testWorkflowMode = testWorkflowMode;
        this.timeoutKey = timeoutKey;
        this.inputFileDirNameFromScheduler = inputFileDirNameFromScheduler;
        this.processingData = processingData;
        this.errorException = errorException;
    }

    /**
     * @return the start of the error key of an error that the module (name and id) before the
     *         executed part raised
     */
    public static String getErrorKeyPrefixForErrorFromLastModule(String moduleNameAndId) {
        return ERROR_FROM_LAST_MODULE + moduleNameAndId;
    }

    public WorkflowExecutionResult executeWorkflow() {
        String pid = processId;
        String globalProcessId = processingData != null && processingData.getGlobalProcessId() != null
                ? processingData.getGlobalProcessId() : processId;
        try {
            if (pid == null) {
                pid = IBISController.generateNewProcessId();
            }
            if (globalProcessId == null) {
                globalProcessId = pid;
            }
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("executeWorkflow: workflow=" + workflowName + ", processId=" + pid + ", module=" + inputModuleData
                        + ", ignoreFirstModule=" + ignoreFirstModule + ", timeout=" + isInModuleTimeout + ", timeoutKey=" + timeoutKey
                        + ", messageFileName=" + messageFileName);
            }
            IBISWorkflowEngine engine = IBISController.getInstance().getWorkflowEngine();
            String tagName = processingData != null ? processingData.getTag() : null;
            WorkflowData workflowData = engine.getActiveWorkflowData(workflowName);
            if (workflowData == null) {
                workflowData = engine.getWorkflowData(workflowName);
            } else if (tagName == null) {
                tagName = engine.getActiveWorkflowTag(workflowName);
            }
            if (workflowData == null) {
                MissingWorkflowExecutionErrorResult missing = new MissingWorkflowExecutionErrorResult(pid, globalProcessId);
                missing.setWorkflowName(workflowName);
                return missing;
            }
            if (inputModuleData == null) {
                return new MissingInputConnectorExecutionErrorResult(pid, globalProcessId);
            }
            if (errorException != null) {
                // the input connector failed: its error ends this run
                return new WorkflowExecutionErrorResult(pid, globalProcessId, new VelnonexException(
                        getErrorKeyPrefixForErrorFromLastModule(inputModuleData.getModuleNameAndId()), errorException));
            }

            String start = IBISUtilsHandler.getCurrentDateAsStringPlusSeconds();
            byte[] message = readInput();
            lastModule = inputModuleData;
            WorkflowExecutionResult result;
            try {
                result = run(engine, workflowData, message, pid, globalProcessId, tagName);
            } catch (ModuleFailure failure) {
                Tracer.warn("executeWorkflow: module " + failure.moduleNameAndId + " failed", failure.getCause());
                ModuleExecutionErrorResult error = new ModuleExecutionErrorResult(pid, globalProcessId);
                error.setErrorModuleNameAndID(failure.moduleNameAndId);
                error.setErrorMessage(String.valueOf(failure.getCause().getMessage()));
                result = error;
            }
            // one entry in the workflow log per run
            Throwable failure = result instanceof WorkflowExecutionErrorResult ? ((WorkflowExecutionErrorResult) result).getException() : null;
            result.addLogDataToList(IBISCore.processMessagingText(pid, workflowData, email, messageFileName, "",
                    String.valueOf(message.length), "", "0", start, start, IBISUtilsHandler.getCurrentDateAsStringPlusSeconds(),
                    failure != null, failure != null ? IBISLogging.getErrorStringFromException(failure) : "",
                    failure != null ? IBISLogging.getErrorKeyFromException(failure) : null, false, inputModuleData, lastModule,
                    false, globalProcessId, false, workflowSystemProperties, tagName, null));
            return result;
        } catch (VelnonexException ex) {
            Tracer.warn("executeWorkflow: " + workflowName + " failed", ex);
            return new WorkflowExecutionErrorResult(pid, globalProcessId, ex);
        } catch (Exception ex) {
            Tracer.warn("executeWorkflow: " + workflowName + " failed", ex);
            return new WorkflowExecutionErrorResult(pid, globalProcessId, new VelnonexException("IError", ex));
        }
    }

    private WorkflowExecutionResult run(IBISWorkflowEngine engine, WorkflowData workflowData, byte[] message, String pid,
            String globalProcessId, String tagName) throws VelnonexException, ModuleFailure, IOException {
        if (!ignoreFirstModule) {
            message = executeModule(engine, workflowData, inputModuleData, message, pid, globalProcessId, tagName);
        }
        WorkflowFrameModulesContainer frames = new WorkflowFrameModulesContainer();
        IBISWorkflowEngineHelper.analyzeLoopModuleList(frames, workflowData);
        byte[] last = runFollowingParts(engine, workflowData, frames, new RuntimeWorkflowModuleData(inputModuleData), message,
                pid, globalProcessId, tagName, new HashSet<String>());
        writeOutput(last);
        return new WorkflowExecutionResult(pid, globalProcessId);
    }

    /**
     * Runs every part that follows the given module, each with its own copy of the message, and
     * returns the message of the last module run. A module is run once per call chain, so loops in
     * the links end.
     */
    private byte[] runFollowingParts(IBISWorkflowEngine engine, WorkflowData workflowData, WorkflowFrameModulesContainer frames,
            RuntimeWorkflowModuleData start, byte[] message, String pid, String globalProcessId, String tagName,
            Set<String> done) throws VelnonexException, ModuleFailure {
        done.add(start.getModuleId());
        Vector<Vector<RuntimeWorkflowModuleData>> parts = IBISDemultiplexerHelper.getNextWorkflowPart(engine, workflowData, start,
                frames, null, null, Thread.currentThread().getName(), isSynchronCall, testWorkflowMode);
        byte[] last = message;
        for (Vector<RuntimeWorkflowModuleData> part : parts) {
            byte[] partMessage = message;
            RuntimeWorkflowModuleData lastModule = null;
            for (RuntimeWorkflowModuleData module : part) {
                if (!done.add(module.getModuleId())) {
                    continue;
                }
                partMessage = executeModule(engine, workflowData, module.getModuleData(), partMessage, pid, globalProcessId, tagName);
                lastModule = module;
            }
            last = lastModule == null ? partMessage
                    : runFollowingParts(engine, workflowData, frames, lastModule, partMessage, pid, globalProcessId, tagName, done);
        }
        return last;
    }

    /**
     * Runs the plugin of one module on the message; frame modules without a plugin pass it on.
     */
    private byte[] executeModule(IBISWorkflowEngine engine, WorkflowData workflowData, WorkflowModuleData module, byte[] message,
            String pid, String globalProcessId, String tagName) throws ModuleFailure {
        if (StringUtil.isNotSet(module.getPluginName())) {
            return message;
        }
        lastModule = module;
        try {
            GlobalModuleData globalModuleData = core.readGlobalModuleData(engine, module.getModuleName(), module.getModuleId(),
                    module.getVersion(), tagName, false, null, workflowData);
            IBISPropertyHandler moduleProperties = IBISCore.getAACModelDataFacade().getModuleProperties(globalModuleData);
            byte[] moduleXml = new IBISModuleXMLWriter().writeModulesAsXMLByteArray(Collections.singleton(globalModuleData));
            byte[] variables = core.getUpdatedWorkflowSystemPropertiesAsByteArray(workflowSystemProperties, workflowName,
                    module.getModuleName(), module.getModuleId(), pid, globalProcessId, email, "", tagName);
            InputStream[] propertyStreams = { moduleProperties.getInputStream(), new ByteArrayInputStream(variables),
                    new ByteArrayInputStream(moduleXml) };
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            ByteArrayOutputStream[] propertyOutputs = new ByteArrayOutputStream[PROPERTY_OUTPUT_STREAMS];
            for (int i = 0; i < PROPERTY_OUTPUT_STREAMS; i++) {
                propertyOutputs[i] = new ByteArrayOutputStream();
            }
            PluginExecutorData data = new PluginExecutorData(
                    ServerComponentRegistry.getInstance().getPluginEngine().getJavaServerClass(module.getPluginName()),
                    new InputStream[] { new ByteArrayInputStream(message) }, propertyStreams, new OutputStream[] { output },
                    propertyOutputs, globalModuleData, pid, tagName);
            data.setWorkflow(workflowData);
            data.setWorkflowSystemProperties(workflowSystemProperties);
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("executeModule: " + module.getModuleNameAndId() + ", processId=" + pid);
            }
            ServerComponentRegistry.getInstance().getPluginExecutorManager().execute(data);
            if (data.getException() != null) {
                throw data.getException();
            }
            if (propertyOutputs[1].size() > 0) {
                workflowSystemProperties = new IBISPropertyHandler(new ByteArrayInputStream(propertyOutputs[1].toByteArray()));
            }
            return output.toByteArray();
        } catch (Throwable e) {
            throw new ModuleFailure(module.getModuleNameAndId(), e);
        }
    }

    /**
     * The message comes from the given streams, or else from the execution data the input
     * connector wrote under the scheduler's file name.
     */
    private byte[] readInput() throws IOException {
        if (inputMessageStream != null && inputMessageStream.length > 0 && inputMessageStream[0] != null) {
            return IOUtils.toByteArray(inputMessageStream[0]);
        }
        if (StringUtil.isSet(inputFileDirNameFromScheduler)) {
            try (InputStream in = IBISCore.getAACExecutionDataFacade().getWFExecutionInputStream(inputFileDirNameFromScheduler)) {
                return IOUtils.toByteArray(in);
            }
        }
        return new byte[0];
    }

    private void writeOutput(byte[] message) throws IOException {
        for (OutputStream out : new OutputStream[] { outputMessageStream, outputMessageStream2 }) {
            if (out != null) {
                out.write(message);
                out.flush();
            }
        }
    }

    /** a module whose plugin failed, with the module's name and id */
    private static class ModuleFailure extends Exception {

        private static final long serialVersionUID = 1L;

        private final String moduleNameAndId;

        ModuleFailure(String moduleNameAndId, Throwable cause) {
            super(cause);
            this.moduleNameAndId = moduleNameAndId;
        }
    }
}
