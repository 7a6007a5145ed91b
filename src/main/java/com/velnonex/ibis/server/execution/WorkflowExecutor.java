/*
 * Executes one run of a workflow, starting from its input connector module. executeWorkflow
 * resolves the process ids and workflow data, reads the input message and hands it to a Run, which
 * works off a queue of workflow parts from the front. runPart runs each module through runModule,
 * sends failures to handleError and queues what follows. Messages travel between steps only as
 * names of numbered step files in the execution data store, and all steps share one variable
 * handler that is replaced whenever a plugin writes new variables. An error that no branch or
 * scope takes becomes a ModuleFailure, which executeWorkflow turns into an error result.
 */
package com.velnonex.ibis.server.execution;

import com.sap.conn.jco.JCoException;
import com.velnonex.ibis.plugins.mux.MultiplexerInstance;
import com.velnonex.ibis.plugins.mux.MultiplexerInstancesManager;
import com.velnonex.ibis.plugins.validate.IBISValidate;
import com.velnonex.ibis.plugins.workflowconnector.WorkflowConnector;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.IBISCore;
import com.velnonex.ibis.server.IBISLogging;
import com.velnonex.ibis.server.IBISTaskGenerator;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.data.GlobalModuleData;
import com.velnonex.ibis.server.data.PluginExecutorData;
import com.velnonex.ibis.server.data.ProcessingData;
import com.velnonex.ibis.server.data.RuntimeWorkflowModuleData;
import com.velnonex.ibis.server.data.ScopeSuccessData;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.data.WorkflowModuleData;
import com.velnonex.ibis.server.execution.results.MissingInputConnectorExecutionErrorResult;
import com.velnonex.ibis.server.execution.results.MissingWorkflowExecutionErrorResult;
import com.velnonex.ibis.server.execution.results.ModuleExecutionErrorResult;
import com.velnonex.ibis.server.execution.results.WorkflowExecutionErrorResult;
import com.velnonex.ibis.server.execution.results.WorkflowExecutionResult;
import com.velnonex.ibis.server.transaction.IBISTransaction;
import com.velnonex.ibis.server.utils.CoreHelper;
import com.velnonex.ibis.server.utils.IBISDemultiplexerHelper;
import com.velnonex.ibis.server.utils.IBISModuleXMLWriter;
import com.velnonex.ibis.server.utils.IBISMultiplexerHelper;
import com.velnonex.ibis.server.utils.MuxStreamsAnalyzer;
import com.velnonex.ibis.server.utils.WorkflowFrameModulesContainer;
import com.velnonex.ibis.server.workflow.IBISWorkflowEngine;
import com.velnonex.ibis.server.workflow.IBISWorkflowEngineHelper;
import com.velnonex.ibis.utils.IBISFileHandler;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.workflow.variable.WorkflowVariableDefinitions;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.locks.Lock;

import org.apache.commons.io.IOUtils;

/**
 * Runs one workflow from its input connector: every module runs its plugin through the plugin
 * executor manager with the module properties, the workflow variables and the module description
 * as property streams, and the message of each step is kept in the execution data store. The
 * workflow parts that follow a module come from IBISDemultiplexerHelper: a demultiplexer or
 * splitter routes or splits the message, a frame (scope, loop) ends in its own steps, an error goes
 * to the module's error branch or to the handler of its scope, and the controls (multiplexer,
 * compensate, compensate scope, wait, validate, reply, workflow connector, task generator, exit,
 * terminate) do the engine's step for them. A module's variable mappings (Assign's) run before
 * and after its plugin. Created anew for every run.
 */
public class WorkflowExecutor {

    private static final IBISTracer Tracer = IBISTracer.getTracer(WorkflowExecutor.class);

    /**
     * Prefix of the error key returned when the input connector's error finds no branch or scope;
     * it is followed by that module's name and id.
     */
    private static final String ERROR_FROM_LAST_MODULE = "ErrorFromLastModule@@@";

    /** the number of property output streams a plugin may write: [1] holds the new workflow variables */
    private static final int PROPERTY_OUTPUT_STREAMS = 5;

    private final IBISCore core;
    private final boolean ignoreFirstModule;
    /**
     * Only element 0 is read, and only when it is non-null; otherwise the message comes from the
     * scheduler's file name.
     */
    private final InputStream[] inputMessageStream;
    /**
     * Both output streams receive the same bytes: the reply, or the run's final message.
     */
    private final OutputStream outputMessageStream;
    private final OutputStream outputMessageStream2;
    private final String messageFileName;
    private final String email;
    private final String workflowName;
    private final WorkflowModuleData inputModuleData;
    private final String processId;
    /**
     * True when a timeout started this run: a Wait that is the input module is then not run again,
     * and a multiplexer whose preceding module is itself stores no new message.
     */
    private final boolean isInModuleTimeout;
    private final boolean isSynchronCall;
    private final boolean testWorkflowMode;
    private final String timeoutKey;
    private final String inputFileDirNameFromScheduler;
    private final ProcessingData processingData;
    /**
     * Non-null when the input connector failed; the run then starts by handling this error instead
     * of running the input module.
     */
    private final Throwable errorException;

    /**
     * Not final: runModule replaces it when a plugin writes new variables to property output 1,
     * and the constructor puts an empty handler in place of null so later reads need no null
     * check.
     */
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

    /**
     * Returns a result for every Exception: a missing workflow or input module gives its own
     * result, an error that no branch takes gives a ModuleExecutionErrorResult, and anything else
     * gives a WorkflowExecutionErrorResult; only non-Exception throwables such as Errors
     * propagate.
     */
    public WorkflowExecutionResult executeWorkflow() {
        String pid = processId;
        // The global id comes from the processing data if it carries one, else from the given id.
        // With neither, both become a newly generated id: processId null and no processing data
        // give pid = globalProcessId = the new id.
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
            // the engine the controller hands out (IBISController.getWorkflowEngine) is the registry's
            IBISWorkflowEngine engine = ServerComponentRegistry.getInstance().getWorkflowEngine();
            String tagName = processingData != null ? processingData.getTag() : null;
            // The active version wins and, if no tag was given, brings its active tag; otherwise
            // the plain workflow data is used and the given tag, possibly null, stays.
            WorkflowData workflowData = engine.getActiveWorkflowData(workflowName);
            if (workflowData == null) {
                workflowData = engine.getWorkflowData(workflowName);
            } else if (tagName == null) {
                tagName = engine.getActiveWorkflowTag(workflowName);
            }
            // These early returns come before the input is read, so they add no log entry and skip
            // doFinallyProcessing.
            if (workflowData == null) {
                MissingWorkflowExecutionErrorResult missing = new MissingWorkflowExecutionErrorResult(pid, globalProcessId);
                missing.setWorkflowName(workflowName);
                return missing;
            }
            if (inputModuleData == null) {
                return new MissingInputConnectorExecutionErrorResult(pid, globalProcessId);
            }

            // One timestamp stands for both start values of the log entry.
            String start = IBISUtilsHandler.getCurrentDateAsStringPlusSeconds();
            byte[] message = readInput();
            // Set before the run so the log entry has an output module even if no module runs.
            lastModule = inputModuleData;
            WorkflowExecutionResult result;
            // Only ModuleFailure is caught here; any other exception passes through the finally
            // block to the outer handlers, so such a run gets no log entry.
            try {
                result = new Run(engine, workflowData, pid, globalProcessId, tagName).run(message);
            } catch (ModuleFailure failure) {
                Tracer.warn("executeWorkflow: module " + failure.moduleNameAndId + " failed", failure.getCause());
                ModuleExecutionErrorResult error = new ModuleExecutionErrorResult(pid, globalProcessId);
                error.setErrorModuleNameAndID(failure.moduleNameAndId);
                error.setErrorMessage(String.valueOf(IBISLogging.getErrorStringFromException(failure.getCause())));
                result = error;
            } finally {
                core.doFinallyProcessing(email, workflowName, null, workflowSystemProperties.getProperty("_hidden.ISTestClientUID"),
                        workflowSystemProperties.getProperty("ISWFConnector@@@Call") != null, false, testWorkflowMode, null);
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
            // Other exceptions are wrapped under the error key IError.
            return new WorkflowExecutionErrorResult(pid, globalProcessId, new VelnonexException("IError", ex));
        }
    }

    /**
     * One run: the message of every step is kept in the execution data store under a file name
     * in the user's tmp directory; the workflow parts (chains of modules that the demultiplexer
     * helper computes) are worked off in order, each one starting with the module that ran
     * before it, whose input file name is the message for the next module.
     */
    private class Run {

        private final IBISWorkflowEngine engine;
        private final WorkflowData workflowData;
        private final String pid;
        private final String globalProcessId;
        private String tagName;
        /**
         * Captured when the Run is built, on the thread that calls executeWorkflow; the data
         * store, the variable storage and the final cleanup all get this name.
         */
        private final String wfThreadName = Thread.currentThread().getName();
        /**
         * Step files go to the tmp directory under the workflow's user directory.
         */
        private final String userWorkDir;
        private final String messageFile;
        /**
         * Number of step files written so far; the cleanup at the end of run uses it to find them.
         */
        private int stepCounter;

        /**
         * Filled by analyzeLoopModuleList at the start of run; every later part computation and
         * scope lookup reads it.
         */
        private final WorkflowFrameModulesContainer frames = new WorkflowFrameModulesContainer();
        /**
         * Queue of parts still to run: index 0 runs next, compensation parts are inserted at the
         * front, and Reply or Exit clear the queue.
         */
        private final Vector<Vector<RuntimeWorkflowModuleData>> workflowParts = new Vector<Vector<RuntimeWorkflowModuleData>>();
        /**
         * Scopes that ended without error, recorded when their end frame runs;
         * addCompensationParts consumes them newest first and removes each one it queues.
         */
        private final Vector<ScopeSuccessData> scopeSuccessDataList = new Vector<ScopeSuccessData>();
        private final Hashtable<String, IBISTransaction> transactionScopeCacheList = new Hashtable<String, IBISTransaction>();
        private final Hashtable<String, Integer> transactionScopeTimeoutCacheList = new Hashtable<String, Integer>();
        private final Hashtable<String, Long> transactionScopeStartCacheList = new Hashtable<String, Long>();
        /**
         * Variable definitions per scope id, handed to
         * IBISDemultiplexerHelper.getVariableDefinitionsForScope on every scope lookup.
         */
        private final Hashtable<String, WorkflowVariableDefinitions> scopeVariableDefinitionsCacheList = new Hashtable<String, WorkflowVariableDefinitions>();

        /** the message of the last module that ended a chain: the output of the run */
        private String outputFile;

        Run(IBISWorkflowEngine engine, WorkflowData workflowData, String pid, String globalProcessId, String tagName) {
            this.engine = engine;
            this.workflowData = workflowData;
            this.pid = pid;
            this.globalProcessId = globalProcessId;
            this.tagName = tagName;
            this.userWorkDir = workflowData.getUserDirectory() + File.separator + "tmp";
            this.messageFile = CoreHelper.getUniqueTmpFileName(pid, workflowName);
        }

        /**
         * Parts are worked off until the queue is empty. The step files are deleted whatever
         * happens, but a ModuleFailure or any other exception passes on to executeWorkflow.
         */
        WorkflowExecutionResult run(byte[] message) throws VelnonexException, ModuleFailure, IOException {
            try {
                // Must come first: every part computation below reads the frames it fills.
                IBISWorkflowEngineHelper.analyzeLoopModuleList(frames, workflowData);
                RuntimeWorkflowModuleData first = new RuntimeWorkflowModuleData(inputModuleData);
                // The input message becomes step file 0, the input file of the first module.
                first.setInputFileName(writeStep(message));
                // The failed input connector's error goes to handleError; if nothing takes it, the
                // run ends with an error result whose key starts with the error-from-last-module
                // prefix.
                if (errorException != null) {
                    // the input connector failed: its error goes to its error branch or scope, else it ends this run
                    try {
                        handleError(first, first.getInputFileName(), errorException, null);
                    } catch (ModuleFailure failure) {
                        return new WorkflowExecutionErrorResult(pid, globalProcessId, new VelnonexException(
                                getErrorKeyPrefixForErrorFromLastModule(inputModuleData.getModuleNameAndId()), errorException));
                    }
                } else if (ignoreFirstModule) {
                    // The input module's plugin is skipped; what follows it is computed directly
                    // from the message.
                    continueAfter(first, first.getInputFileName());
                } else {
                    // a part of the input module alone, after its message
                    Vector<RuntimeWorkflowModuleData> part = new Vector<RuntimeWorkflowModuleData>();
                    // Element 0 of a part is the module that ran before, and its input file is the
                    // next module's message. A copy of the input module plays that role here, so
                    // the input module itself runs first.
                    part.add(first.copy());
                    part.add(first);
                    workflowParts.add(part);
                }
                // Parts can queue more parts, so the queue is checked afresh on each pass; each
                // removed part runs to its end before the next one starts.
                while (!workflowParts.isEmpty()) {
                    runPart(workflowParts.remove(0));
                }
                if (outputFile != null) {
                    // When _hidden.ISWFConnectorStack is set, core.doJumpForWFConnectorStack is
                    // given the output file's name and the last module before the output is
                    // written.
                    if (workflowSystemProperties.getProperty("_hidden.ISWFConnectorStack") != null) {
                        WorkflowExecutionResult jumpResult = new WorkflowExecutionResult(pid, globalProcessId);
                        core.doJumpForWFConnectorStack(workflowName, workflowData, pid, workflowSystemProperties, engine,
                                ServerComponentRegistry.getInstance().getLogging(), userWorkDir, new File(outputFile).getName(), isSynchronCall,
                                pid, email, tagName, workflowData.getUserDirectory(), wfThreadName, false, null, pid, globalProcessId,
                                lastModule.getModuleName(), lastModule.getModuleId(), lastModule.getModuleNameAndId(), "", jumpResult, false,
                                true, null);
                    }
                    writeOutput(readStep(outputFile));
                }
                return new WorkflowExecutionResult(pid, globalProcessId);
            } finally {
                // Deletes stepCounter step files under the message file name, on success and on
                // failure alike.
                core.deleteTmpWorkflowFiles(userWorkDir, messageFile, stepCounter, false, wfThreadName);
            }
        }

        /**
         * Runs the modules of one part after its first one. A part ends at its last module, at a
         * frame (scope, loop), at a control module that computes its own following parts, or at
         * an error, whose branch is queued.
         */
        private void runPart(Vector<RuntimeWorkflowModuleData> part) throws VelnonexException, ModuleFailure, IOException {
            // previous starts as the part's element 0 and moves along as modules finish; its input
            // file is the message the next module gets.
            RuntimeWorkflowModuleData previous = part.get(0);
            // When the part's start carries an error key or log, they are written into the
            // variables before its modules run.
            if (previous.getErrorKey() != null || previous.getErrorLog() != null) {
                core.setErrorInfoInSystemProperties(workflowSystemProperties, previous.getErrorModuleName(), previous.getErrorModuleId(),
                        previous.getErrorLog(), previous.getErrorKey());
            }
            String currentFile = previous.getInputFileName();
            for (int i = 1; i < part.size(); i++) {
                RuntimeWorkflowModuleData module = part.get(i);
                // The module's input file is recorded so continuations and error handling start
                // from the message it received.
                module.setInputFileName(currentFile);
                WorkflowModuleData moduleData = module.getModuleData();
                String pluginName = moduleData.getPluginName();
                // A frame marker (a name ending in @@@Begin or @@@End) runs no plugin; it always
                // ends the part, and the loop helper queues what follows.
                if (isFrame(moduleData)) {
                    if (moduleData.getModuleName().endsWith("@@@End")) {
                        // a scope ends: its success is recorded for compensation, with its variables
                        core.storeWorkflowSystemProperties(workflowSystemProperties, currentFile, wfThreadName, isSynchronCall,
                                testWorkflowMode, false, false);
                        try {
                            core.processEndLoopPlugin(workflowSystemProperties, scopeSuccessDataList, transactionScopeCacheList,
                                    transactionScopeTimeoutCacheList, transactionScopeStartCacheList, frames, currentFile, moduleData);
                        } catch (JCoException e) {
                            // The JCoException is wrapped under the error key IError and ends the
                            // run instead of going to handleError.
                            throw new VelnonexException("IError", e);
                        }
                    }
                    // The frame's following parts are computed from the current message, read
                    // afresh from the data store.
                    try (InputStream in = IBISCore.getAACExecutionDataFacade().getWFExecutionInputStream(currentFile)) {
                        addParts(IBISDemultiplexerHelper.getNextWorkflowPartComplexForLoop(workflowData, module, workflowSystemProperties,
                                new InputStream[] { in }, frames, currentFile, false, true, tagName, wfThreadName, isSynchronCall,
                                testWorkflowMode));
                    }
                    return;
                }
                if (isInputModuleOnTimeout(moduleData)) {
                    // the wait is over: the message goes on
                    continueAfter(module, currentFile);
                    return;
                }
                // A multiplexer does not end the part. It returns null while messages are missing
                // or after handling its error, otherwise the merged message, with which the part
                // goes on.
                if ("Multiplexer".equals(pluginName)) {
                    currentFile = runMultiplexer(module, previous, currentFile);
                    if (currentFile == null) {
                        return;
                    }
                    previous = module;
                    continue;
                }
                // Failures inside the plugin run come back in the Step; the licence check throws
                // ModuleFailure instead.
                Step step = runModule(module, currentFile);
                if (step.failure != null) {
                    handleError(module, currentFile, step.failure, step.errorOutput);
                    return;
                }
                // The helper's parts replace the rest of this part; a VelnonexException from it
                // goes through handleError like a plugin failure.
                if ("Demultiplexer".equals(pluginName) || "Splitter".equals(pluginName)) {
                    // routing and splitting read the message the module got
                    try (InputStream in = IBISCore.getAACExecutionDataFacade().getWFExecutionInputStream(currentFile)) {
                        addParts(IBISDemultiplexerHelper.getNextWorkflowPartComplex(workflowData, module, step.moduleProperties,
                                workflowSystemProperties, new InputStream[] { in }, frames, currentFile, tagName, wfThreadName,
                                isSynchronCall, testWorkflowMode));
                    } catch (VelnonexException e) {
                        handleError(module, currentFile, e, null);
                    }
                    return;
                }
                // Unless the generator answered CONTINUE_WF the part ends here; with it, the
                // generator's output goes on like any module's output.
                if ("Task Generator".equals(pluginName) && !IBISTaskGenerator.CONTINUE_WF.equals(step.taskResult)) {
                    // the workflow goes on when the task is answered
                    return;
                }
                if ("Wait".equals(pluginName)) {
                    // the run waits: its message and variables are kept in the work directory under the
                    // timeout key, from where the timeout (TimeoutTask) resumes the run at this module
                    String waitTimeoutKey = module.getModuleName().toLowerCase() + "(" + module.getModuleId() + ")@" + pid + "@_" + stepCounter;
                    try {
                        // The wait plugin's output is stored as the message under the key. A
                        // VelnonexException from storing or from setting the timeout goes to
                        // handleError, and either way the part ends with nothing queued after it.
                        storeWait(workflowData.getWorkDirectory() + File.separator + waitTimeoutKey, step.outputFile);
                        core.setTimeoutForWaitPlugin(step.moduleProperties, workflowName, workflowData, module.getModuleName(),
                                module.getModuleId(), pid, globalProcessId, waitTimeoutKey, tagName, workflowSystemProperties);
                    } catch (VelnonexException e) {
                        handleError(module, currentFile, e, null);
                    }
                    return;
                }
                if ("Reply".equals(pluginName)) {
                    // the caller gets the reply now; the rest of the workflow goes on in a run of its own from the reply
                    writeOutput(readStep(step.outputFile));
                    core.doAsynchronousJumpForReply(pid, workflowSystemProperties, step.outputFile, workflowName, module.getModuleId(),
                            engine, false, null);
                    // Clearing the queue stops this run; parts queued earlier are dropped too.
                    workflowParts.clear();
                    return;
                }
                if ("Exit".equals(pluginName) || "Terminate".equals(pluginName)) {
                    // Exit and Terminate are treated alike here: queued parts are dropped and this
                    // module's output becomes the run's output.
                    workflowParts.clear();
                    outputFile = step.outputFile;
                    return;
                }
                if ("Compensate".equals(pluginName) || "Compensate Scope".equals(pluginName)) {
                    // the compensate modules pass their message on
                    step.outputFile = currentFile;
                    // Each compensation part is handed to core with its queue position 0, 1 and so
                    // on, the most recently ended scope getting 0.
                    int compensateCnt = addCompensationParts(part.get(0), module, currentFile);
                    if (compensateCnt > 0) {
                        // the rest of this part runs after the compensation
                        Vector<RuntimeWorkflowModuleData> rest = new Vector<RuntimeWorkflowModuleData>(part.subList(i, part.size()));
                        // Element 0 of rest is the compensate module; a copy holding the current
                        // message replaces it, so that module is not run again and the next module
                        // gets its input. With two compensation parts, the rest goes to index 2,
                        // ahead of parts queued earlier.
                        rest.set(0, module.copy());
                        rest.get(0).setInputFileName(currentFile);
                        workflowParts.add(compensateCnt, rest);
                        return;
                    }
                }
                // For a compensate module with nothing to compensate this is its own input, so the
                // message passes through unchanged.
                currentFile = step.outputFile;
                previous = module;
                if (moduleData.getModuleOutIds().size() > 1) {
                    // a part follows one connection only: each connection of a branching module gets its part
                    break;
                }
            }
            // Reached when the part ran out or stopped at a branching module; the following parts
            // are computed from the last module's output.
            continueAfter(previous, currentFile);
        }

        /** the parts that follow the module, or the end of a chain */
        private void continueAfter(RuntimeWorkflowModuleData module, String file) throws VelnonexException {
            // A copy is queued so the part's start does not share state with the module that ran.
            RuntimeWorkflowModuleData start = module.copy();
            start.setInputFileName(file);
            Vector<Vector<RuntimeWorkflowModuleData>> next = IBISDemultiplexerHelper.getNextWorkflowPart(engine, workflowData, start,
                    frames, file, null, wfThreadName, isSynchronCall, testWorkflowMode);
            // No following part means a chain ended and its message becomes the run's output; with
            // several chain ends, the last one computed wins.
            if (next.isEmpty()) {
                outputFile = file;
            }
            addParts(next);
        }

        private void addParts(Vector<Vector<RuntimeWorkflowModuleData>> parts) {
            workflowParts.addAll(parts);
        }

        private boolean isFrame(WorkflowModuleData moduleData) {
            String name = moduleData.getModuleName();
            return name != null && (name.endsWith("@@@Begin") || name.endsWith("@@@End"));
        }

        /**
         * a run that a timeout started at its wait module does not wait again, nor does the run
         * that a reply started at itself reply again
         */
        private boolean isInputModuleOnTimeout(WorkflowModuleData moduleData) {
            // && binds tighter than ||, so the check reads (timeout run and Wait, or Reply) and
            // the module is the input module. A Reply that is the input module is always skipped;
            // a Wait is skipped only in a timeout run.
            return (isInModuleTimeout && "Wait".equals(moduleData.getPluginName()) || "Reply".equals(moduleData.getPluginName()))
                    && moduleData.getModuleId().equals(inputModuleData.getModuleId());
        }

        /**
         * An error goes to the module's error branch, else to the handler of the next scope
         * around the module that has one; with neither, the run ends with the error.
         */
        private void handleError(RuntimeWorkflowModuleData module, String inputFile, Throwable error, byte[] errorOutput)
                throws VelnonexException, ModuleFailure, IOException {
            WorkflowModuleData moduleData = module.getModuleData();
            String errorKey = IBISLogging.getErrorKeyFromException(error);
            String errorLog = IBISLogging.getErrorStringFromException(error);
            // a module that writes its error output hands that to the error branch
            String errorFile = errorOutput != null && errorOutput.length > 0 ? writeStep(errorOutput) : inputFile;
            // An error object out key of null or "0" means the module has no error connection.
            String errorObjectOutKey = moduleData.getErrorObjectOutKey();
            if (errorObjectOutKey != null && !errorObjectOutKey.equals("0")) {
                // The error branch is queued with the error's text and key, and the part ends; no
                // scope is tried.
                core.addErrorWorkflowPart(workflowParts, IBISDemultiplexerHelper.getNextWorkflowPartError(workflowData, module,
                        errorObjectOutKey, frames, errorFile, wfThreadName, isSynchronCall, testWorkflowMode), errorFile, errorLog,
                        module.getModuleName(), module.getModuleId(), errorKey, null);
                return;
            }
            // A scope id set on the running module wins over the module's own scope; if that scope
            // has no error handler, the search starts at its parent.
            String scopeId = module.getErrorScopeId() != null ? module.getErrorScopeId() : moduleData.getScopeOutKey();
            if (StringUtil.isSet(scopeId) && !frames.getErrorScopeList().containsKey(scopeId)) {
                scopeId = IBISDemultiplexerHelper.getNextParentScopeId(scopeId, frames);
            }
            // The error info is in the variables before any scope handler part is computed.
            core.setErrorInfoInSystemProperties(workflowSystemProperties, module.getModuleName(), module.getModuleId(), errorLog, errorKey);
            // Walks outwards; the first scope whose handler yields parts takes the error.
            while (StringUtil.isSet(scopeId)) {
                Vector<Vector<RuntimeWorkflowModuleData>> scopeParts = IBISDemultiplexerHelper.getNextWorkflowPartComplexForScope(
                        workflowData, scopeId, errorFile, frames, String.valueOf(error.getMessage()), false, errorKey,
                        workflowSystemProperties, getVariableDefinitions(moduleData), wfThreadName, isSynchronCall, testWorkflowMode);
                if (!scopeParts.isEmpty()) {
                    core.addErrorWorkflowPart(workflowParts, scopeParts, errorFile, errorLog, module.getModuleName(),
                            module.getModuleId(), errorKey, scopeId);
                    return;
                }
                scopeId = IBISDemultiplexerHelper.getNextParentScopeId(scopeId, frames);
            }
            // With no branch and no handler the error ends the run; executeWorkflow reports it, or
            // run does for the input connector.
            throw new ModuleFailure(module.getModuleData().getModuleNameAndId(), error);
        }

        /**
         * Queues, in front of everything else, the compensation branch of every scope that ended
         * well within the scope whose error is handled (all of them outside a scope), or for
         * Compensate Scope only that of the scope its ScopeName names; returns how many were queued.
         */
        private int addCompensationParts(RuntimeWorkflowModuleData partStart, RuntimeWorkflowModuleData module, String inputFile)
                throws VelnonexException {
            // The scope whose error the current part handles, if any; only scopes that must be
            // compensated for it are considered.
            String errorScopeId = partStart.getErrorScopeId();
            IBISPropertyHandler settings = module.getModuleData().getWFModulePropertyHandler();
            String scopeName = settings != null ? settings.getProperty("ScopeName") : null;
            boolean oneScope = "Compensate Scope".equals(module.getModuleData().getPluginName());
            // Without a ScopeName, scopeId stays null and a Compensate Scope module matches no
            // scope.
            String scopeId = scopeName != null ? frames.getScopeNameList().get(scopeName) : null;
            int compensateCnt = 0;
            // Iterating backwards visits the most recently ended scope first and lets entries be
            // removed without skipping any.
            for (int i = scopeSuccessDataList.size() - 1; i >= 0; i--) {
                ScopeSuccessData scope = scopeSuccessDataList.get(i);
                // Skipped are scopes that need no compensation for the error scope and, for
                // Compensate Scope, every scope except the named one.
                if (errorScopeId != null
                        && !IBISDemultiplexerHelper.checkIfScopeMustBeCompensated(scope.getScopeId(), errorScopeId, frames.getScopeParentList())
                        || oneScope && !scope.getScopeId().equals(scopeId)) {
                    continue;
                }
                Vector<Vector<RuntimeWorkflowModuleData>> compensatePart = IBISDemultiplexerHelper.getNextWorkflowPartComplexForScope(
                        workflowData, scope.getScopeId(), scope.getDataFileName(), frames,
                        workflowSystemProperties.getProperty("ISErrorString", ""), true,
                        workflowSystemProperties.getProperty("ISErrorKey", ""), workflowSystemProperties,
                        getVariableDefinitions(module.getModuleData()), wfThreadName, isSynchronCall, testWorkflowMode);
                // Only parts that run into the scope's compensation connection are queued; each
                // queued scope is removed from the list, so it is compensated once.
                if (!compensatePart.isEmpty() && "compensation".equals(compensationType(scope.getScopeId(), compensatePart))) {
                    core.addCompensateWorkflowPart(workflowParts, compensatePart, scope.getDataFileName(), module.getModuleName(),
                            module.getModuleId(), compensateCnt++);
                    scopeSuccessDataList.remove(i);
                }
            }
            return compensateCnt;
        }

        /** the type of the scope connection the part runs into */
        private String compensationType(String scopeId, Vector<Vector<RuntimeWorkflowModuleData>> part) {
            // The target is the second module of the first part, since element 0 is the start. It
            // is matched case-insensitively against moduleOutId of the scope's Connection
            // elements, and the matching type attribute is returned, or null if none matches.
            Vector<RuntimeWorkflowModuleData> modules = part.get(0);
            String target = modules.size() > 1 ? modules.get(1).getModuleId() : null;
            for (Object connection : frames.getErrorScopeList().get(scopeId).elements("Connection")) {
                org.dom4j.Element element = (org.dom4j.Element) connection;
                if (target != null && target.equalsIgnoreCase(element.attributeValue("moduleOutId"))) {
                    return element.attributeValue("type");
                }
            }
            return null;
        }

        private WorkflowVariableDefinitions getVariableDefinitions(WorkflowModuleData moduleData) {
            // Modules inside a scope use the scope's definitions; all others use those of the
            // workflow.
            String scopeId = moduleData.getScopeOutKey();
            if (StringUtil.isSet(scopeId)) {
                return IBISDemultiplexerHelper.getVariableDefinitionsForScope(scopeId, scopeVariableDefinitionsCacheList, workflowData, frames);
            }
            return workflowData.getVariableDefinitions();
        }

        /** the message and variables of a wait or a multiplexer input, under the key the timeout or the multiplexer reads */
        private void storeWait(String key, String file) throws IOException {
            // The whole message is copied under the key; runMultiplexer later reads the variables
            // of such a key at the key plus .wfsp.
            try (OutputStream out = IBISCore.getAACExecutionDataFacade().getWaitOutputStream(key, wfThreadName, isSynchronCall)) {
                out.write(readStep(file));
            }
            core.storeWorkflowSystemProperties(workflowSystemProperties, key, wfThreadName, isSynchronCall, testWorkflowMode, true, false);
        }

        /**
         * The multiplexer waits for a message from each module that leads to it: each arriving
         * message and its variables are kept in the wait store under the name MuxStreamsAnalyzer
         * reads (multiplexer id###input id@process id@...), and the analyzer chooses the messages
         * to merge (_Mandatory, _NumberOfMessages, correlation) or registers the multiplexer's
         * timeout for those missing; a run that this timeout starts brings no message of its own.
         * The multiplexer merges the chosen messages and their variables, and the branch that
         * completed them goes on with the merged message. Returns null while messages are missing.
         */
        private String runMultiplexer(RuntimeWorkflowModuleData mux, RuntimeWorkflowModuleData from, String file)
                throws VelnonexException, ModuleFailure, IOException {
            WorkflowModuleData muxData = mux.getModuleData();
            String workDir = workflowData.getWorkDirectory();
            // A timeout run reached from the multiplexer itself has no new message, so nothing is
            // stored and lastInputFile stays empty.
            boolean timeoutRun = isInModuleTimeout && from.getModuleId().equals(mux.getModuleId());
            String lastInputFile = "";
            if (!timeoutRun) {
                // For example, multiplexer 12 reached from module 4 in process p1 stores its
                // message as 12###4@p1 followed by the next input UUID.
                lastInputFile = mux.getModuleId() + "###" + from.getModuleId() + "@" + pid + IBISMultiplexerHelper.getNextMuxInputUUID();
                storeWait(workDir + File.separator + lastInputFile, file);
            }
            Vector<WorkflowModuleData> inputs = engine.getInputModulesForMultiplexerWorkflow(workflowData, mux.getModuleId(), frames);
            IBISPropertyHandler muxSettings = muxData.hasWFModuleProperty() ? muxData.getWFModulePropertyHandler() : new IBISPropertyHandler();
            MultiplexerInstance instance = MultiplexerInstancesManager.getManager().getMuxInstance(muxData.getModuleNameAndId(), workflowName);
            Vector<String> changedProcessIds = new Vector<String>();
            Vector<String> changedFiles = new Vector<String>();
            MuxStreamsAnalyzer analyzer = new MuxStreamsAnalyzer(instance, mux.getModuleName(), muxData.getModuleNameAndId(),
                    mux.getModuleId(), workflowData.getWorkflowNameObject(), workflowData, muxSettings, workDir, lastInputFile, pid,
                    timeoutRun, from.getModuleData().getModuleNameAndId(), true, globalProcessId, tagName, workflowSystemProperties,
                    changedProcessIds, changedFiles, inputs, isSynchronCall);
            // The analysis runs under the instance's file-processing lock, taken with the process
            // id; handleError for an analysis failure also runs while the lock is held.
            Lock lock = instance.getMuxFilesProcessingLock(!IBISMultiplexerHelper.isProcessMessageOnlyFromWF(inputs, muxSettings), pid);
            lock.lock();
            try {
                analyzer.analyzeMultiplexerInputMessageStreams();
            } catch (VelnonexException e) {
                handleError(mux, file, e, null);
                return null;
            } finally {
                lock.unlock();
            }
            // No messages were chosen, so inputs are still missing and this branch ends here.
            if (analyzer.getMuxInputWorkFileList().isEmpty()) {
                return null;
            }
            core.updateSLandQMForMuxProcessFIFOFromOneInput(analyzer.getNewProcessId(), muxSettings, changedProcessIds);
            // the chosen messages in the order of the multiplexer's inputs, each with its input's name
            Vector<String> keys = new Vector<String>();
            Vector<String> names = new Vector<String>();
            for (WorkflowModuleData input : inputs) {
                for (String muxFile : analyzer.getMuxInputWorkFileList()) {
                    if (input.getModuleId().equals(MuxStreamsAnalyzer.getMuxInputModuleIdFromMuxInputFileName(muxFile))) {
                        keys.add(workDir + File.separator + muxFile);
                        names.add(muxInputName(input));
                    }
                }
            }
            InputStream[] muxInputs = new InputStream[keys.size()];
            // Each input stream holds a stored message's key, not its bytes. Property stream 0 is
            // filled in runModule, stream 1 holds the multiplexer's name, and streams 2 onward
            // hold the input names in the same order as the keys.
            InputStream[] muxProperties = new InputStream[keys.size() + 2];
            for (int i = 0; i < keys.size(); i++) {
                muxInputs[i] = new ByteArrayInputStream(keys.get(i).getBytes(StandardCharsets.UTF_8));
                muxProperties[i + 2] = new ByteArrayInputStream(names.get(i).getBytes(StandardCharsets.UTF_8));
            }
            muxProperties[1] = new ByteArrayInputStream(mux.getModuleName().getBytes(StandardCharsets.UTF_8));
            Step step = runModule(mux, file, muxInputs, muxProperties);
            // The processing list entry is cleared whether the plugin succeeded or not.
            IBISMultiplexerHelper.removeMuxFilesInProcessingList(muxData.getModuleNameAndId(), workflowName, wfThreadName);
            if (step.failure != null) {
                handleError(mux, file, step.failure, step.errorOutput);
                return null;
            }
            // Only after success: each chosen input's variables are merged into this run's
            // variables, which may change the tag, and its stored message and variables are
            // removed.
            for (String inputKey : keys) {
                IBISPropertyHandler inputVariables = IBISCore.getAACExecutionDataFacade().getWaitVariables(inputKey + ".wfsp");
                for (String name : inputVariables.getPropertyNames()) {
                    tagName = core.mergeVariablesForMuxProcessFIFOFromOneInput(workflowSystemProperties, tagName, changedFiles, inputKey,
                            inputVariables, name);
                }
                IBISCore.getAACExecutionDataFacade().removeWaitStream(inputKey, pid);
                IBISCore.getAACExecutionDataFacade().removeWaitVariables(inputKey + ".wfsp", pid);
            }
            return step.outputFile;
        }

        /** the multiplexer names a loop end "end(id)" */
        private String muxInputName(WorkflowModuleData input) {
            // For example, module Route with id 5 gives route(5), and a loop end with id 9 gives
            // end(9).
            String name = input.getModuleName().endsWith("@@@End") ? "end" : input.getModuleName();
            return (name + "(" + input.getModuleId() + ")").toLowerCase();
        }

        private Step runModule(RuntimeWorkflowModuleData module, String inputFile) throws ModuleFailure {
            return runModule(module, inputFile, null, null);
        }

        /**
         * Runs the plugin of one module on the message of the input file, with the module
         * properties, the workflow variables and the module description as property streams
         * (or the given streams), and returns its output file or its failure. Frame modules
         * without a plugin pass the message on.
         */
        private Step runModule(RuntimeWorkflowModuleData runtimeModule, String inputFile, InputStream[] inputStreams,
                InputStream[] propertyStreams) throws ModuleFailure {
            WorkflowModuleData module = runtimeModule.getModuleData();
            Step step = new Step();
            // Set first, so the log entry and a failure point at this module even if nothing else
            // succeeds.
            lastModule = module;
            String pluginName = module.getPluginName();
            // every module's plugin class comes from the plugin engine, which hides a plugin the licence does not cover
            String serverClass = ServerComponentRegistry.getInstance().getPluginEngine().getJavaServerClass(pluginName);
            // An empty class name means the plugin is hidden; this is thrown, not returned in the
            // Step, so it bypasses the module's error branch.
            if (serverClass.isEmpty()) {
                throw new ModuleFailure(module.getModuleNameAndId(), new VelnonexException("WrongLicensePlugin", pluginName));
            }
            GlobalModuleData globalModuleData = null;
            // the error output, which a failing module may write for its error branch
            ByteArrayOutputStream errorOutput = new ByteArrayOutputStream();
            // what the module's old-style mappings hand from before its plugin to after it
            IBISPropertyHandler streamProperties = new IBISPropertyHandler();
            // Either old-style system property mappings or data assignments switch the mapping
            // steps on, before and after the plugin.
            boolean mapping = module.hasSystemPropertiesMapping() || module.hasDataAssignments();
            try {
                globalModuleData = core.readGlobalModuleData(engine, module.getModuleName(), module.getModuleId(), module.getVersion(),
                        tagName, false, null, workflowData);
                step.moduleProperties = IBISCore.getAACModelDataFacade().getModuleProperties(globalModuleData);
                if (mapping) {
                    // the module's variable mappings (Assign's among them), on a copy of its properties; a
                    // changed message goes to a file of its own
                    step.moduleProperties = step.moduleProperties.copy();
                    InputStream[] mapped = new InputStream[1];
                    // The mapping may return a new input file holding a changed message; the
                    // plugin then reads that file.
                    inputFile = core.doWFVariableMapping(workflowSystemProperties, tagName, workflowData, inputFile, module.getModuleName(),
                            false, streamProperties, null, module, getVariableDefinitions(module), step.moduleProperties, mapped,
                            wfThreadName, isSynchronCall);
                    // The mapped stream is closed here; the plugin reads the message from
                    // inputFile.
                    CoreHelper.closeInputStream(mapped[0]);
                }
                core.doInputOutputLogging(workflowData, globalModuleData, inputFile, workflowData.getWorkflowDirectory(), pid,
                        module.getModuleNameAndId(), true);
                byte[] message = readStep(inputFile);
                // The variables are serialised together with this module's name and id and the
                // process ids.
                byte[] variables = core.getUpdatedWorkflowSystemPropertiesAsByteArray(workflowSystemProperties, workflowName,
                        module.getModuleName(), module.getModuleId(), pid, globalProcessId, email, "", tagName);
                if (propertyStreams == null) {
                    byte[] moduleXml = new IBISModuleXMLWriter().writeModulesAsXMLByteArray(Collections.singleton(globalModuleData));
                    // Default property streams are 0 for the module properties (set next), 1 for
                    // the variables and 2 for the module description XML. With given streams, as
                    // from the multiplexer, only slot 0 is overwritten.
                    propertyStreams = new InputStream[] { null, new ByteArrayInputStream(variables), new ByteArrayInputStream(moduleXml) };
                }
                propertyStreams[0] = step.moduleProperties.getInputStream();
                if (inputStreams == null) {
                    inputStreams = new InputStream[] { new ByteArrayInputStream(message) };
                }
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                // Five property outputs are offered; only output 1, the new variables, is read
                // back.
                ByteArrayOutputStream[] propertyOutputs = new ByteArrayOutputStream[PROPERTY_OUTPUT_STREAMS];
                for (int i = 0; i < PROPERTY_OUTPUT_STREAMS; i++) {
                    propertyOutputs[i] = new ByteArrayOutputStream();
                }
                if (Tracer.isDebugEnabled()) {
                    Tracer.debug("executeModule: " + module.getModuleNameAndId() + ", processId=" + pid);
                }
                // Saved so that returnFromWorkflowConnector can restore them after a connector
                // call.
                String oldInvokingWorkflow = workflowSystemProperties.getProperty("ISInvokingWorkflow");
                String oldInvokingModule = workflowSystemProperties.getProperty("ISInvokingModule");
                boolean wfc = "Workflow Connector".equals(pluginName);
                try {
                    // The task generator runs directly, not through the plugin executor, and its
                    // result decides in runPart whether the part goes on.
                    if ("Task Generator".equals(pluginName)) {
                        step.taskResult = ServerComponentRegistry.getInstance().getTaskGenerator().processTask(email, step.moduleProperties,
                                new ByteArrayInputStream(message), pid, workflowName, module.getModuleName(), module.getModuleId(), output,
                                isInModuleTimeout, false, testWorkflowMode, globalProcessId, workflowSystemProperties, timeoutKey,
                                new HashMap<String, Integer>(), null, pid, wfThreadName, isSynchronCall, testWorkflowMode);
                    } else if (wfc && !step.moduleProperties.getBoolProperty(WorkflowConnector.PROPERTY_NAME_SYNCHNOUS_MODE, true)) {
                        String otherWorkflowName = step.moduleProperties.getProperty("WorkflowName");
                        callWorkflowConnector(runtimeModule, step.moduleProperties, inputFile);
                        core.processAsynchronousWFConnector(workflowSystemProperties, testWorkflowMode, oldInvokingWorkflow,
                                oldInvokingModule, step.moduleProperties, workflowSystemProperties.copy(), otherWorkflowName, output,
                                new ByteArrayInputStream(message), engine.getModuleDataForWorkflowAndModuleId(otherWorkflowName,
                                        workflowSystemProperties.getProperty("ISWFConnector@@@ModuleId"), false, null),
                                false, pid, false);
                    } else {
                        if (wfc) {
                            callWorkflowConnector(runtimeModule, step.moduleProperties, inputFile);
                            // The variables stream built earlier predates the connector variables
                            // just set, so it is rebuilt for the plugin.
                            propertyStreams[1] = new ByteArrayInputStream(core.getUpdatedWorkflowSystemPropertiesAsByteArray(
                                    workflowSystemProperties, workflowName, module.getModuleName(), module.getModuleId(), pid,
                                    globalProcessId, email, "", tagName));
                        }
                        PluginExecutorData data = new PluginExecutorData(serverClass, inputStreams, propertyStreams,
                                new OutputStream[] { output, errorOutput }, propertyOutputs, globalModuleData, pid, tagName);
                        data.setWorkflow(workflowData);
                        data.setWorkflowSystemProperties(workflowSystemProperties);
                        ServerComponentRegistry.getInstance().getPluginExecutorManager().execute(data);
                        if (data.getException() != null) {
                            // A failure recorded by the executor is rethrown into the catch below
                            // and so ends up in the Step.
                            throw data.getException();
                        }
                        if (propertyOutputs[1].size() > 0) {
                            // The plugin's variables replace the shared handler wholesale; an
                            // empty output keeps the current ones.
                            workflowSystemProperties = new IBISPropertyHandler(new ByteArrayInputStream(propertyOutputs[1].toByteArray()));
                        }
                    }
                } finally {
                    // The invoking workflow and module are restored even when the connector
                    // failed.
                    if (wfc) {
                        returnFromWorkflowConnector(oldInvokingWorkflow, oldInvokingModule);
                    }
                }
                if ("Validate".equals(pluginName)) {
                    // Validation runs after the plugin on the updated variables; an exception it
                    // throws becomes the step's failure.
                    IBISValidate.validateVariables(workflowSystemProperties, getVariableDefinitions(module),
                            module.getWFModulePropertyHandler(), workflowData);
                }
                // The output becomes the next step file even when it is empty.
                step.outputFile = writeStep(output.toByteArray());
                if (mapping) {
                    core.doWFVariableMappingAfterModule(workflowSystemProperties, tagName, workflowData, step.outputFile,
                            module.getModuleName(), false, streamProperties, null, module, getVariableDefinitions(module), wfThreadName,
                            isSynchronCall);
                }
                core.doInputOutputLogging(workflowData, globalModuleData, step.outputFile, workflowData.getWorkflowDirectory(), pid,
                        module.getModuleNameAndId(), false);
            } catch (Throwable e) {
                Tracer.debug("runModule: " + module.getModuleNameAndId() + " failed", e);
                step.failure = e;
                step.errorOutput = errorOutput.toByteArray();
            }
            return step;
        }

        /**
         * What the workflow connector plugin reads: the workflow and module it calls, the process
         * it belongs to, who calls it, and the tag and log stacks to come back with.
         */
        private void callWorkflowConnector(RuntimeWorkflowModuleData module, IBISPropertyHandler moduleProperties, String inputFile) {
            String otherWorkflowName = moduleProperties.getProperty("WorkflowName");
            workflowSystemProperties.setProperty("ISWFConnector@@@WorkflowId", pid);
            workflowSystemProperties.setProperty("ISWFConnector@@@WorkflowName", otherWorkflowName);
            // The module id is taken from the connector's ModuleNameAndId property.
            workflowSystemProperties.setProperty("ISWFConnector@@@ModuleId",
                    IBISFileHandler.getModuleIdFromFileName(moduleProperties.getProperty("ModuleNameAndId", "")));
            workflowSystemProperties.setProperty("ISWFConnector@@@IsTestMode", String.valueOf(testWorkflowMode));
            workflowSystemProperties.setProperty("ISWFConnector@@@Call", "ISIntern");
            workflowSystemProperties.setProperty("ISInvokingWorkflow", workflowName);
            workflowSystemProperties.setProperty("ISInvokingModule", module.getModuleData().getModuleNameAndId());
            // Pushes this workflow and tag onto the tag stack and adds an element to the WFC log
            // transaction stack; returnFromWorkflowConnector pops both.
            WFCOriginalTagNameStack.addToStackVariable(tagName, workflowName, workflowSystemProperties);
            LogTransactionData.createWithAddedStackElements(
                    LogTransactionData.createFromVariables(workflowSystemProperties, LogTransactionData.VariableNames.WFC), workflowName,
                    module.getModuleData().getModuleNameAndId(), inputFile)
                    .writeToVariables(workflowSystemProperties, LogTransactionData.VariableNames.WFC);
        }

        private void returnFromWorkflowConnector(String oldInvokingWorkflow, String oldInvokingModule) {
            // A variable that was absent before the call is removed rather than left with the
            // connector's value.
            if (oldInvokingWorkflow != null) {
                workflowSystemProperties.setProperty("ISInvokingWorkflow", oldInvokingWorkflow);
            } else {
                workflowSystemProperties.removeProperty("ISInvokingWorkflow");
            }
            if (oldInvokingModule != null) {
                workflowSystemProperties.setProperty("ISInvokingModule", oldInvokingModule);
            } else {
                workflowSystemProperties.removeProperty("ISInvokingModule");
            }
            workflowSystemProperties.removeProperty("ISWFConnector@@@Call");
            WFCOriginalTagNameStack.WFCOriginalTagNameStackElement top = WFCOriginalTagNameStack.getTopOfStackVariable(workflowSystemProperties);
            // The tag stack is popped only if its top names this workflow, compared ignoring case.
            if (top != null && top.getWorkflowName().equalsIgnoreCase(workflowName)) {
                WFCOriginalTagNameStack.removeTopOfStackVariable(workflowSystemProperties);
            }
            LogTransactionData stack = LogTransactionData.createFromVariables(workflowSystemProperties, LogTransactionData.VariableNames.WFC);
            if (stack.isValuesSet()) {
                LogTransactionData rest = LogTransactionData.createWithRemovedLastStackElements(stack);
                // When removing the last elements empties the log stack, its variables are deleted
                // instead of written back empty.
                if (rest.isEmpty()) {
                    LogTransactionData.removeVariables(workflowSystemProperties, LogTransactionData.VariableNames.WFC);
                } else {
                    rest.writeToVariables(workflowSystemProperties, LogTransactionData.VariableNames.WFC);
                }
            }
        }

        /** stores the message of one step under the run's next file name */
        private String writeStep(byte[] message) throws IOException {
            // For example, with messageFile m and stepCounter 3, the step goes to m_3 under
            // userWorkDir and the counter becomes 4.
            String file = userWorkDir + File.separator + messageFile + "_" + stepCounter++;
            try (OutputStream out = IBISCore.getAACExecutionDataFacade().getWFExecutionOutputStream(file, wfThreadName, isSynchronCall)) {
                out.write(message);
            }
            return file;
        }

        private byte[] readStep(String file) throws IOException {
            // The whole step is read into memory.
            try (InputStream in = IBISCore.getAACExecutionDataFacade().getWFExecutionInputStream(file)) {
                return IOUtils.toByteArray(in);
            }
        }
    }

    /** what one module gave */
    private static class Step {
        /**
         * The properties the plugin ran with, after mappings; demultiplexer routing and the wait
         * timeout read them.
         */
        IBISPropertyHandler moduleProperties;
        String outputFile;
        /**
         * What the plugin wrote to its error output before failing; handleError turns non-empty
         * bytes into the error branch's message.
         */
        byte[] errorOutput;
        String taskResult;
        /**
         * Null when the module succeeded.
         */
        Throwable failure;
    }

    /**
     * The message comes from the given streams, or else from the execution data the input
     * connector wrote under the scheduler's file name.
     */
    private byte[] readInput() throws IOException {
        // Only the first stream is read, to its end.
        if (inputMessageStream != null && inputMessageStream.length > 0 && inputMessageStream[0] != null) {
            return IOUtils.toByteArray(inputMessageStream[0]);
        }
        if (StringUtil.isSet(inputFileDirNameFromScheduler)) {
            try (InputStream in = IBISCore.getAACExecutionDataFacade().getWFExecutionInputStream(inputFileDirNameFromScheduler)) {
                return IOUtils.toByteArray(in);
            }
        }
        // With neither source the message is empty.
        return new byte[0];
    }

    private void writeOutput(byte[] message) throws IOException {
        // Each non-null stream gets the bytes and is flushed; neither is closed here.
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

        /**
         * The cause is the module's original error; executeWorkflow uses it, together with the
         * name and id, for the error result.
         */
        ModuleFailure(String moduleNameAndId, Throwable cause) {
            super(cause);
            this.moduleNameAndId = moduleNameAndId;
        }
    }
}
