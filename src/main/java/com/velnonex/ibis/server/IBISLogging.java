package com.velnonex.ibis.server;

import com.velnonex.ibis.plugins.utils.IBISPluginStreamUtils;
import com.velnonex.ibis.server.cluster.RemoteOperationsLoggingUtil;
import com.velnonex.ibis.server.data.GlobalModuleData;
import com.velnonex.ibis.server.data.LogData;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.data.WorkflowModuleData;
import com.velnonex.ibis.server.data.logging.LoggingSubject;
import com.velnonex.ibis.server.data.logging.LoggingTask;
import com.velnonex.ibis.server.data.logging.LoggingTaskSystem;
import com.velnonex.ibis.server.data.logging.LoggingTaskUpdateProcessId;
import com.velnonex.ibis.server.data.logging.LoggingTaskUpdateProcessIdSystemLog;
import com.velnonex.ibis.server.data.logging.LoggingTaskWorkflow;
import com.velnonex.ibis.server.datafacade.ExecutionDataFacade;
import com.velnonex.ibis.server.datafacade.ModelDataFacade;
import com.velnonex.ibis.server.datafacade.binarystore.execution.InOutMessageKeyUtil;
import com.velnonex.ibis.server.execution.LogTransactionData;
import com.velnonex.ibis.server.log.IBISGenericLogsDAO;
import com.velnonex.ibis.server.log.IBISLogsDAO;
import com.velnonex.ibis.server.workflow.IBISWorkflowEngine;
import com.velnonex.ibis.server.workflow.ModuleName;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.xsltext.Formatter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.RollingFileAppender;
import org.apache.logging.log4j.core.appender.rolling.DefaultRolloverStrategy;
import org.apache.logging.log4j.core.appender.rolling.SizeBasedTriggeringPolicy;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.layout.PatternLayout;

/**
 * Inserts LogMessages via the logs DAO.
 * Due to performance of DBs, this thread will read out the ArrayQueue blockingQueueLogs
 * and will commit a BLOCK of logMessages. This way there is only ONE commit request
 * for a block of messages.
 */
public class IBISLogging extends Thread {

    private final static IBISTracer Tracer = IBISTracer.getTracer(IBISLogging.class);

    /**
     * The keys have the form workflow + "@@@" + input module. A key is present while a problem for
     * that connector has been logged and no successful log has followed.
     */
    private static final Set<String> scheduledInputConnectorsWithProblems = new HashSet<String>();

    private static final Object removeOldFilesLock = new Object();

    public static final int QUEUELOG_OFFER_TIMEOUT_SECONDS = 30;

    /**
     * to batch insert messages there is a minimum number of messages that have to be available to insert
     */
    private static final int MIN_NUM_FOR_LOG_MESSAGE_BATCH_INSERTS = 1000;

    public static final String SYSTEM = "System";
    public static final String ERROR = "ERROR";

    /**
     * shutdown is written by the thread calling stopLogger and read by the run loop. finished is
     * written by the run loop and read by stopLogger. Both are volatile so each thread sees the
     * other's writes.
     */
    private volatile boolean shutdown;
    private volatile boolean finished;

    // waiting list for workflow to log to the logs table
    private final ArrayBlockingQueue<LoggingTask> blockingQueueLogs;

    private final int blockInsertSize;

    public final IBISLogsDAO logsDAO;

    public static final String RING_BUFFER_SIZE = "8192";
    public static final String RING_BUFFER_SIZE_KEY = "log4j2_asyncLogger_RingBufferSize";

    public IBISLogging(IBISLogsDAO logsDAO) {
        super("IBISLogging");
        Tracer.debug("IBISLogging: ");
        this.logsDAO = logsDAO;
        // TODO how to configure minimum blockInsertSize
        this.blockInsertSize = logsDAO.getBlockInsertSize() < MIN_NUM_FOR_LOG_MESSAGE_BATCH_INSERTS ? MIN_NUM_FOR_LOG_MESSAGE_BATCH_INSERTS
                : logsDAO.getBlockInsertSize();
        final int maxQueueLogSize = logsDAO.getQueueLogMaxSize();
        // ArrayBlockingQueue rejects a capacity below 1, so getQueueLogMaxSize must return at
        // least 1 or construction fails.
        this.blockingQueueLogs = new ArrayBlockingQueue<>(maxQueueLogSize);
        Tracer.debug("IBISLogging: blockInsertSize = " + blockInsertSize + ", maxQueueLogSize = " + maxQueueLogSize);
    }

    @Override
    protected void finalize() throws Throwable {
        Tracer.debug("finalize:");
        stopLogger();
        super.finalize();
    }

    /**
     * Stops the logging thread.
     */
    public void stopLogger() {
        Tracer.warn("stopLogger: blockingQueueLogs.size = " + blockingQueueLogs.size());

        if (logsDAO instanceof IBISGenericLogsDAO) {
            ((IBISGenericLogsDAO) logsDAO).shutDown();
        }

        int x = 15;
        // This waits up to 15 one-second rounds for the worker to drain the queue. After that,
        // whatever is still queued is cleared below and never written.
        while (!blockingQueueLogs.isEmpty() && 0 < x--) {
            try {
                final String msg = "stopLogger: wait 1 sec for empty logs queue, blockingQueueLogs.size() = "
                        + blockingQueueLogs.size() + ", iterate to end = " + x;
                Tracer.warn(msg);
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                Tracer.warn("startLoggingBackup: interrupted during sleep, ignore");
            }
        }

        // shutdown is set before the interrupt below. The run loop then sees it as soon as take()
        // is interrupted, and it leaves the loop instead of logging an error and waiting again.
        shutdown = true;

        if (!blockingQueueLogs.isEmpty()) {
            Tracer.debug("stopLogger: blockingQueueLogs.clear");
            blockingQueueLogs.clear();
        }
        if (!finished) {
            Tracer.debug("stopLogger: not finished, interrupt");
            interrupt();
        }

        x = 5;
        while (!finished && 0 < x--) {
            try {
                Tracer.warn("stopLogger: wait 1 sec for finish IBISLogging, iterate to end = " + x);
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                Tracer.warn("startLoggingBackup: interrupted during sleep, ignore");
            }
        }

        // close logs DB connection when we leave IBISCore server
        logsDAO.closeConnections();

        Tracer.warn("stopLogger: finished");
    }

    @Override
    public void run() {
        Tracer.debug("run: start");
        int batchCounter = 0;
        while (!shutdown) {
            try {
                final LoggingTask loggingTask = blockingQueueLogs.take();
                ++batchCounter;
                // only commit every blockInsertSize loggingTask together
                // or (!!!) commit if the blockingQueue is empty (no more log entries or tasks to be submitted )
                final boolean commit = batchCounter == blockInsertSize || blockingQueueLogs.isEmpty();
                Tracer.debugf("run: blockInsertSize = %d, commit = %b, batchCounter = %d", blockInsertSize, commit,
                        batchCounter);
                final long startTime = System.nanoTime();
                loggingTask.handle(logsDAO, commit);
                if (commit) {
                    RemoteOperationsLoggingUtil.logRemoteOpDuration(Tracer, (System.nanoTime() - startTime) / 1000000,
                            "IBISLogging.run: committed ", batchCounter, " logging task(s); blockInsertSize=",
                            blockInsertSize);
                    batchCounter = 0;
                }
            } catch (InterruptedException ex) {
                // An interrupt arrives while take() waits. It ends the loop only when shutdown is
                // already set; otherwise the thread goes back to waiting.
                if (shutdown) {
                    Tracer.debug("run: interrupted, shutdown");
                } else {
                    Tracer.error("run: InterruptedException shutdown = " + shutdown, ex);
                }
            } catch (OutOfMemoryError ex) {
                // After an OutOfMemoryError the loop keeps running. The task taken in this round
                // has not been handled and is gone.
                IBISUtilsHandler.freeMemory(0L);
                Tracer.error("run: ", ex);
            } catch (Exception t) {
                Tracer.warn("run: caught throwable", t);
            }
        } // while (!shutdown)
        finished = true;
        Tracer.warn("run: IBISLogging thread finished.");
    }

    /**
     * Enter workflow messages into the logging queue.
     */
    public void logWorkflowMessage(String workflowName, // 1
            String processId, // 2
            String moduleName, // 3
            String moduleProtocol, // 4
            String previousModule, // 5
            String nextModule,// 6
            String success, // 7
            String timeProcessStart, // 8
            String timeProcessEnd, // 9
            String message, // 10
            String globalProcessId, // 11
            long currentSectionID, // 12
            long childSectionID) { // 13
        final LoggingTaskWorkflow data = new LoggingTaskWorkflow(workflowName, processId, moduleName, moduleProtocol,
                previousModule, nextModule, success, timeProcessStart, timeProcessEnd, message, globalProcessId,
                currentSectionID, childSectionID);

        if (Tracer.isDebugEnabled()) {
            Tracer.debug("logWorkflowMessage: log process step, before put to blockingQueueLogs data = " + data);
        }
        try {
            addToLogMessageQueue(data);
        } catch (InterruptedException e) {
            Tracer.error("logWorkflowMessage: " + e);
        }
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("logWorkflowMessage: after offer to blockingQueueLogs");
        }
    }

    /**
     * Enter a process id update into the logging queue.
     * @param oldId
     * @param newId
     */
    public void updateProcessId(long oldId, long newId) {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("updateProcessId: oldId = " + oldId + ", newId = " + newId);
        }
        try {
            addToLogMessageQueue(new LoggingTaskUpdateProcessId(oldId, newId));
        } catch (InterruptedException e) {
            Tracer.error("updateProcessId: " + e);
        }
    }

    /**
     * Enter a system log process id update into the logging queue.
     * @param oldId
     * @param newId
     */
    public void updateProcessIdSystemLog(long oldId, long newId) {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("updateProcessIdSystemLog: oldId = " + oldId + ", newId = " + newId);
        }
        try {
            addToLogMessageQueue(new LoggingTaskUpdateProcessIdSystemLog(oldId, newId));
        } catch (InterruptedException e) {
            Tracer.error("updateProcessIdSystemLog:" + e);
        }
    }

    private void addToLogMessageQueue(LoggingTask data) throws InterruptedException {
        long startTime = System.nanoTime();
        // This blocks the caller for up to QUEUELOG_OFFER_TIMEOUT_SECONDS while the queue is full.
        // If the queue is still full after that, the task is dropped and only an error is traced.
        if (!blockingQueueLogs.offer(data, QUEUELOG_OFFER_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
            Tracer.error("addToLogMessageQueue: blockingQueueLogs is full, log message will be lost! blockingQueueLogs.size = "
                    + blockingQueueLogs.size());
        }
        // The elapsed nanoseconds are divided by 1000000 to give milliseconds. This includes any
        // time spent waiting for queue space.
        RemoteOperationsLoggingUtil.logRemoteOpDuration(Tracer, (System.nanoTime() - startTime) / 1000000,
                "addToLogMessageQueue()");
    }

    public static String getErrorKeyFromException(Throwable ex) {
        String errorKey;
        if (ex instanceof OutOfMemoryError) {
            errorKey = "OutOfMemoryError";
        } else if (ex instanceof VelnonexException) {
            final VelnonexException e = (VelnonexException) ex;
            errorKey = e.getErrorKey();
        } else {
            // Throwables other than OutOfMemoryError and VelnonexException have no key and yield an
            // empty string.
            errorKey = "";
        }
        return errorKey;
    }

    public static String getErrorStringFromException(Throwable ex) {
        String errorString;
        if (ex instanceof OutOfMemoryError) {
            errorString = "OutOfMemoryError";
        } else if (ex instanceof VelnonexException) {
            final VelnonexException e = (VelnonexException) ex;
            errorString = e.getFormattedMessageForLog();
        } else {
            // For throwables other than OutOfMemoryError and VelnonexException, this is
            // getMessage(), which may be null. ex itself must not be null.
            errorString = ex.getMessage();
        }
        return errorString;
    }

    /**
     * Log problems
     */
    public boolean logSystemProblem(String user, String processId, WorkflowData workflowData, String inputModuleName,
            Throwable ex) {
        return logSystemProblem(user, processId, workflowData, inputModuleName, getErrorStringFromException(ex));
    }

    /**
     * Log problems (error as String)
     */
    public boolean logSystemProblem(String user, String processId, WorkflowData workflowData, String inputModuleName,
            String errorString) {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("logSystemProblem: user=" + user + ", processId=" + processId + ", workflowName="
                    + workflowData + ", inputModuleName=" + inputModuleName + ", errorString=" + errorString);
        }
        boolean systemProblemLogged = false;
        // Only the first problem per connector is written to the logs. Repeats are suppressed
        // until logMessage runs for the same key with errorFound false.
        if (!scheduledInputConnectorsWithProblems.contains(workflowData + "@@@" + inputModuleName)) {
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("First problem for given connector, i.e. log the error to the logs");
            }
            final List<LogData> logDataList = new ArrayList<LogData>();
            final String currentDateString = IBISUtilsHandler.getCurrentDateAsStringPlusSeconds();
            String moduleNameAndId = inputModuleName;

            // get WF tag name from tag manager
            String tagName = null;
            // A failed name or tag lookup is ignored. The entry then keeps the plain
            // inputModuleName and a null tag name.
            try {
                final WorkflowModuleData tmpModuleData = IBISController.getInstance().getWorkflowEngine()
                        .getModuleFromWorkflow(inputModuleName);
                if (tmpModuleData != null) {
                    moduleNameAndId = tmpModuleData.getModuleNameAndId();
                }
                tagName = IBISController.getInstance().getWorkflowEngine()
                        .getActiveWorkflowTag(workflowData.getWorkflowNameObject().getName());
            } catch (Exception ex) { // do not throw exception, since logging is more important than proper names of
                // objects ...
                if (Tracer.isDebugEnabled()) {
                    Tracer.debug("Ignore error, possible module does not exist or not used in a workflow", ex);
                }
            }

            final LogData logData = new LogData(processId, workflowData.getWorkflowNameObject().getName(), "NotOK", // isOK
                    user, moduleNameAndId, // currentProcessModuleName
                    user, moduleNameAndId, // adminModuleName
                    "", // previousModuleName
                    "", // nextModuleName
                    "0", // executionTime
                    "", // sourceEntityName
                    "", // targetEntityName
                    "0", // transferredData
                    currentDateString, // timeProcessStartingPoint
                    currentDateString, // timeProcessChild
                    currentDateString, // timeProcessEndingPoint
                    errorString, processId, // global process id
                    false, // is child process
                    tagName // tag name
            );
            logDataList.add(logData);

            logMessage(user, logDataList, workflowData, inputModuleName);
            // The mark is added only after logMessage has run, because logMessage with errorFound
            // false clears this same key. Adding it before the call would remove it again at once,
            // and every following problem for the connector would be logged again.
            systemProblemLogged = true;
            scheduledInputConnectorsWithProblems.add(workflowData + "@@@" + inputModuleName);
        } else if (Tracer.isDebugEnabled()) {
            Tracer.debug("Problem already logged, i.e. ignore it");
        }
        return systemProblemLogged;
    }

    /**
     * System Error.
     */
    public void logSystemError(String error, String errorMessage) {
        // Both strings must be non-null. Only '\n' is replaced. Error "DB\nDown" gives workflow
        // name "System-DB Down" and module "system-DB Down".
        error = error.trim().replace('\n', ' ');
        errorMessage = errorMessage.trim().replace('\n', ' ');

        final String inputModuleName = "system-" + error;
        final String workflowName = "System-" + error;
        logSystemMessage(ERROR, workflowName,
                inputModuleName,
                errorMessage);
    }

    /**
     * System Error.
     */
    public void logSystemError(String error, Throwable ex) {
        logSystemError(error, getErrorStringFromException(ex));
    }

    /**
     * System Error.
     */
    public void logSystemError(String error, String detail, Throwable ex) {
        // Here error becomes the workflow name and detail becomes the input module. Neither is
        // trimmed nor prefixed, unlike logSystemError(String, String).
        logSystemMessage(ERROR, error, detail, getErrorStringFromException(ex));
    }

    /**
     * System Error.
     */
    public void logSystemError(String user, String error, String detail, Throwable ex) {
        logSystemMessage(user, ERROR, error, detail, getErrorStringFromException(ex));
    }

    /**
     * System Log.
     */
    public void logSystemMessage(String type, String workflowName, String inputModuleName, String message) {
        // System messages without a user are logged as "root".
        logSystemMessage("root", type, workflowName, inputModuleName, message);
    }

    /**
     * System Log with user and default process id.
     */
    public void logSystemMessage(String user, String type, String workflowName, String inputModuleName, String message) {
        // System messages without a process id use "0" for both the process id and the global
        // process id.
        logSystemMessage(user, type, workflowName, inputModuleName, message, "0");
    }

    /**
     * System Log with user and given process id.
     */
    public void logSystemMessage(String user, String type, String workflowName, String inputModuleName, String message,
            String processId) {
        final List<LogData> logDataList = new ArrayList<LogData>();
        final LoggingSubject loggingSubject = new LoggingSubject(workflowName, // subject
                "normal"); // priority
        final String currentDateString = IBISUtilsHandler.getCurrentDateAsStringPlusSeconds();

        if (Tracer.isDebugEnabled()) {
            Tracer.debug("LOG SystemMessage:" + workflowName + " Message:" + message);
        }
        try {
            final LogData logData = new LogData(processId, workflowName, type, // isOK
                    SYSTEM, SYSTEM, // currentProcessModuleName
                    SYSTEM, SYSTEM, // adminModuleName
                    "", // previousModuleName
                    "", // nextModuleName
                    "0", // executionTime
                    "", // sourceEntityName
                    "", // targetEntityName
                    "0", // transferredData
                    currentDateString, // timeProcessStartingPoint
                    currentDateString, // timeProcessChild
                    currentDateString, // timeProcessEndingPoint
                    message, processId, // global process id
                    false, // is child process
                    "" // tag name
            );
            logDataList.add(logData);
            // workflowName for queue
            logMessage(user, logDataList, loggingSubject, inputModuleName);
        } catch (Exception ex) {
            Tracer.error("Ignore log message ... ", ex);
        }
    }

    /**
     * Enter messages into the logging queue.
     */
    public void logMessage(String user, // user connected to connector
            List<LogData> logDataList, // list of all messages to log
            WorkflowData workflowData, // workflow name
            String inputModuleName) {
        logMessage(user, logDataList, workflowData, inputModuleName, false);
    }

    /**
     * Enter messages into the logging queue.
     */
    public void logMessage(String user, // user connected to connector
            List<LogData> logDataList, // list of all messages to log
            WorkflowData workflowData, // workflow name
            String inputModuleName, boolean errorFound) {
        // A non-empty configured priority takes precedence over the workflow's own priority.
        final String wfPriority = StringUtils.isNotEmpty(workflowData.getConfiguredPriority())
                ? workflowData.getConfiguredPriority()
                : workflowData.getPriority();
        final LoggingSubject loggingSubject = new LoggingSubject(workflowData.getWorkflowNameObject(), wfPriority);
        // The configured priority is cleared after use, so it applies only to this one log call.
        // Later calls fall back to getPriority() unless it is set again.
        workflowData.setConfiguredPriority("");
        logMessage(user, logDataList, loggingSubject, inputModuleName, errorFound);
    }

    public void logMessage(String user, // user connected to connector
            List<LogData> logDataList, // list of all messages to log
            LoggingSubject loggingSubject, // workflow name and priority
            String inputModuleName) {
        logMessage(user, logDataList, loggingSubject, inputModuleName, false);
    }

    public void logMessage(String user, // user connected to connector
            List<LogData> logDataList, // list of all messages to log
            LoggingSubject loggingSubject, // workflow name and priority
            String inputModuleName, boolean errorFound) {

        final boolean debug = Tracer.isDebugEnabled();
        // The entries are stamped with the user, subject and priority before the task is built, so
        // the queued task carries the final values.
        updateLogData(logDataList, user, inputModuleName, loggingSubject);

        final LoggingTaskSystem data = new LoggingTaskSystem(user, logDataList, loggingSubject, inputModuleName);

        if (debug) {
            Tracer.debug("logMessage: log to systemLog, before offer to blockingQueueLogs data =  " + data);
        }
        try {
            if (!blockingQueueLogs.offer(data, QUEUELOG_OFFER_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                Tracer.error("addToLogMessageQueue: blockingQueueLogs is full, log message will be lost! blockingQueueLogs.size = "
                        + blockingQueueLogs.size());
            }
        } catch (InterruptedException e) {
            Tracer.error("logMessage: " + e);
        }

        if (debug) {
            Tracer.debug("logMessage: after put to blockingQueueLogs");
        }

        // CAUTION: Problem here: The check for existence in the list of
        // scheduled connectors with problems is only correcting in case the solution is
        // triggered from the scheduler. If the user corrects the problem and repeat
        // manually the
        // workflow, the entry in the list of scheduled connectors with problems is not
        // removed.
        // Where we should remove the entry?
        if (!errorFound && scheduledInputConnectorsWithProblems
                .contains(loggingSubject.getSubject() + "@@@" + inputModuleName)) {
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("Remove entry in myListOfScheduledInputConnectorWithProblems");
            }
            scheduledInputConnectorsWithProblems.remove(loggingSubject.getSubject() + "@@@" + inputModuleName); // workflowName+inputModuleName
        }
    }

    public void updateLogData(List<LogData> logDataList, String user, String inputModuleName,
            LoggingSubject loggingSubject) {
        // With a null subject the entries keep their previous values. logMessage still queues the
        // task.
        if (loggingSubject == null) {
            Tracer.error("updateLogData: logging subject is null!");
            return;
        }

        for (final LogData logData : logDataList) {
            logData.setAdminUser(inputModuleName, user);
            logData.setWorkflowNameLast(loggingSubject.getSubject());
            logData.setPriority(loggingSubject.getPriority());
        }
    }

    public static void logTransactionMessage(String workflowName, String processId, String inputModuleName,
            String currentModuleNameAndId, String currentModuleInputFileName, String timeProcessStart,
            boolean isSynchronousCall, String globalProcessId, boolean ignoreShutdown, LogTransactionData logTransactionData,
            IBISPropertyHandler workflowSystemProperties, String tagName, String wThreadName,
            boolean workflowTransactionActive, String pluginName, boolean isTmpFilesAndWFVarsInMemory) {

        if (Tracer.isDebugEnabled()) {
            Tracer.debug("logTransactionMessage ... currentModuleNameAndId=" + currentModuleNameAndId);
        }

        try {
            final String isSynchronousCallString = String.valueOf(isSynchronousCall);
            IBISTransactionManager.getInstance().logTransactionStep(workflowName, processId, inputModuleName,
                    currentModuleNameAndId, currentModuleInputFileName, timeProcessStart, isSynchronousCallString,
                    globalProcessId, ignoreShutdown, logTransactionData, workflowSystemProperties, tagName, wThreadName,
                    workflowTransactionActive, pluginName, isTmpFilesAndWFVarsInMemory);
        } // try
        catch (Exception ex) {
            // Transaction logging never throws to the caller; failures appear only as a warning.
            Tracer.warn("logTransactionMessage: ignored ", ex);
        }
    }

    /**
     *
     * @param xmlTagName
     * @param newId
     */
    public static void updateCounterInConfigFile(String xmlTagName, String newId) {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("updateCounterInConfigFile:  xmlTagName=" + xmlTagName + ", newId=" + newId);
        }
        try {
            // Only "UserIdCounter" is handled, compared without regard to case. A newId that does
            // not parse as a long is swallowed and traced only at debug level.
            if (xmlTagName.equalsIgnoreCase("UserIdCounter")) {
                ServerConfiguration.setUserIdCounter(Long.parseLong(newId));
            } else {
                Tracer.error("updateCounterInConfigFileThread - unknown counter:" + xmlTagName);
            }
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("updateCounterInConfigFileThread OK");
            }
        } catch (Exception ex) {
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("updateCounterInConfigFile: ignored ", ex);
            }
        } // try
    }

    public static String prepareUserNameForLogging(String moduleName, String user) {
        String adminUser = user;
        // Only system users are replaced by the user configured on the module. Other users,
        // unknown modules and failed lookups keep the given name.
        if (isSystemUser(user)) {
            GlobalModuleData moduleData;
            final IBISWorkflowEngine workflowEngine = ServerComponentRegistry.getInstance().getWorkflowEngine();
            // The model data facade is used only when no workflow engine is registered.
            if (workflowEngine != null) {
                moduleData = workflowEngine.getModuleData(moduleName);
            } else {
                final ModelDataFacade dataFacade = ServerComponentRegistry.getInstance().getDataFacade().getModelDataFacade();
                moduleData = dataFacade.getModuleData(new ModuleName(moduleName));
            }
            if (moduleData != null) {
                adminUser = moduleData.getUser();
            }
        }

        if (Tracer.isDebugEnabled()) {
            Tracer.debug("prepareUserNameForLogging(moduleName=" + moduleName + ", user=" + user + ") ---> return "
                    + adminUser);
        }
        return adminUser;
    }

    private static boolean isSystemUser(String user) {
        IBISUserEntity userEntity;
        try {
            userEntity = ServerComponentRegistry.getInstance().getDataFacade().getUserDataFacade().getUser(user);
        } catch (Exception e) {
            // A failing user lookup counts as "not a system user", so the caller keeps the
            // original name.
            return false;
        }
        if (userEntity == null) {
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("isSystemUser: user '" + user + "' not found");
            }
        }
        return userEntity != null && (userEntity.isSystemUser());
    }

    public static void logAudit(String operation, String objectName, long time, boolean success, String message,
            String userName) {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("logAudit: ");
        }
        // Fields are written as one quoted, semicolon-separated record:
        // "op";"object";"date";"true";"message";"user". Values are not escaped.
        final String sep = "\";\"";
        final StringBuilder messageString = new StringBuilder("\"");
        messageString.append(operation).append(sep);
        messageString.append(objectName).append(sep);
        messageString.append(Formatter.getDateAsStringPlusSeconds(time)).append(sep);
        messageString.append(success).append(sep);
        messageString.append(message).append(sep);
        messageString.append(userName);
        messageString.append("\"");
        IBISTracer.getTracer("audit").info(messageString.toString());
    }

    /**
     * Delete older files in directory <code>logDirName</code>.
     * synchronized(removeOldFilesLock)
     * @param logDirName specifies the directory name in which the files should be deleted
     * @param maxNumberOfMessages specify the number of files that should be kept, therefore all older files are deleted
     */
    public static void removeOldFiles(final String logDirName, final int maxNumberOfMessages) {
        // The lock serializes all callers, whatever the directory, so two cleanups never sort and
        // delete at the same time.
        synchronized (removeOldFilesLock) {
            removeOldFilesNoLock(logDirName, maxNumberOfMessages);
        }
    }

    private static void removeOldFilesNoLock(final String logDirName, final int maxNumberOfMessages) {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("removeOldFiles(logDirName=" + logDirName + ", maxNumberOfMessages=" + maxNumberOfMessages + ")");
        }
        final File fileDir = new File(logDirName);
        // Only regular files are counted and deleted; subdirectories are left alone. listFiles
        // returns null for a missing or unreadable directory, and then nothing is deleted.
        final File[] allFiles = fileDir.listFiles(File::isFile);
        // arrange files descending by date
        if (allFiles != null && allFiles.length > maxNumberOfMessages) {
            // Newest first by modification time, so the files from index maxNumberOfMessages
            // onward are the oldest. With 12 files and a limit of 10, the two oldest are deleted.
            Arrays.sort(allFiles,
                    (firstFile, secondFile) -> Long.valueOf(secondFile.lastModified())
                            .compareTo(Long.valueOf(firstFile.lastModified())));
            for (int i = maxNumberOfMessages; i < allFiles.length; i++) {
                final File currentFile = allFiles[i];
                if (Tracer.isDebugEnabled()) {
                    Tracer.debug(String.format("%d.)File >%s< deleted", i, currentFile.getName()));
                }
                try {
                    Files.delete(Paths.get(currentFile.getAbsolutePath()));
                } catch (IOException e) {
                    Tracer.error("Deleting file <" + currentFile.getName() + "> is not possible");
                }
            }
        }

    }

    public void deleteInputOutputMessagesForWorkflows(Map<String, HashSet<String>> deletedWorkflows) {
        Tracer.debugf("deleteInputOutputMessagesForWorkflows: deletedWorkflows = %s", deletedWorkflows);
        final IBISWorkflowEngine workflowEngine = IBISController.getInstance().getWorkflowEngine();
        WorkflowData wfData;
        for (String workflowName : deletedWorkflows.keySet()) {
            wfData = workflowEngine.getActiveOrHeadWorkflowData(workflowName);
            // Workflows with no active or head version are skipped, and their process ids stay
            // untouched.
            if (wfData == null) {
                Tracer.debugf("deleteInputOutputFiles: workflowName=%s; wfData == null, do nothing, continue ...",
                        workflowName);
                continue;
            }
            boolean deleteFileFlag = false;
            // Messages are deleted when the workflow itself has synchronized in/out logging.
            // Otherwise they are deleted only if some System Connector module in it has both
            // in/out logging and synchronized logging enabled.
            if (!wfData.getIsInputOutputLogging() || !wfData.getIsInputOutputLoggingSynchronized()) {
                WorkflowModuleData wfModuleData;
                String pluginName;
                GlobalModuleData globalModuleData;
                for (Iterator<WorkflowModuleData> moduleIt = wfData.getModuleList().iterator(); moduleIt.hasNext();) {
                    wfModuleData = moduleIt.next();
                    pluginName = wfModuleData.getPluginName();
                    if (ServerComponentRegistry.getInstance().getPluginEngine().getPluginGroup(pluginName)
                            .equals("System Connector")) {
                        globalModuleData = workflowEngine.getActiveOrHeadModuleData(wfModuleData.getModuleNameObject().getName());
                        if (globalModuleData != null && globalModuleData.getIsInputOutputLogging()
                                && globalModuleData.getIsInputOutputLoggingSynchronized()) {
                            deleteFileFlag = true;
                            break;
                        }
                    }
                }
            } else { // wfData.getIsInputOutputLogging() && wfData.getIsInputOutputLoggingSynchronized() == true
                deleteFileFlag = true;
            }
            if (deleteFileFlag) {
                deleteInputOutputMessagesForProcessIDs(deletedWorkflows.get(workflowName));
            }
        }
    }

    /**
     * Deletes in and out messages whose key contains a process id from the specified <code>processIDsSet</code>.
     * @param processIDsSet specifies the process ids of the messages that must be removed
     */
    public static void deleteInputOutputMessagesForProcessIDs(Set<String> processIDsSet) {
        final ExecutionDataFacade edf = ServerComponentRegistry.getInstance().getDataFacade().getExecutionDataFacade();
        final Set<String> inOutMsgKeys = edf.getAllInOutMessageKeys();
        String processIdFromInOutMsgKey;
        // Every in/out key in the cache is scanned, so the cost grows with the cache size rather
        // than the number of process ids. Keys without a process id are never deleted.
        for (String inOutMsgKey : inOutMsgKeys) {
            processIdFromInOutMsgKey = InOutMessageKeyUtil.getProcessIdFromInOutMsgKey(inOutMsgKey);
            if (StringUtil.isSet(processIdFromInOutMsgKey) && processIDsSet.contains(processIdFromInOutMsgKey)) {
                deleteInputOutputMessageEntry(inOutMsgKey);
            }
        }
    }

    /**
     * Deletes the in/out message entry specified by the given <code>inOutMsgKey</code>.
     * @param inOutMsgKey key pointing to the cache entry storing an in/out message that should be deleted
     */
    public static void deleteInputOutputMessageEntry(String inOutMsgKey) {
        final ExecutionDataFacade edf = ServerComponentRegistry.getInstance().getDataFacade().getExecutionDataFacade();
        try {
            // A failed removal is only warned about and does not stop the caller's loop.
            edf.removeInOutMessage(inOutMsgKey);
        } catch (Exception ex) {
            Tracer.warn("deleting input/output message failed: key=" + inOutMsgKey);
        }
    }

    /**
     * Stores the message referenced by <code>messageFileDirName</code> and its wfsp file in the in/out cache
     * under a key built from the workflow, the process, the module and the direction of the message.
     * @param messageFileDirName Name of the file that stores the input or output message
     * @param workflowDirName Workflow name the message belongs to
     * @param processId Process ID of the process the message belongs to
     * @param moduleNameAndId Name of the module the message belongs to
     * @param isInput Indicates that the message was a module input
     * @param maximalNumberOfMessages Number of entries that should be kept in the in/out cache
     * @param inputOutputLoggingSynchronized Indicates that the maximal number of entries was defined to be valid for all modules of the given workflow
     */
    public void writeInputOutputMessageLogForWorkflow(String messageFileDirName, String workflowDirName, String processId,
            String moduleNameAndId, boolean isInput, int maximalNumberOfMessages, boolean inputOutputLoggingSynchronized) {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("writeInputOutputMessageLogForWorkflow(messageFileDirName=" + messageFileDirName
                    + ", workflowDirName=" + workflowDirName + ", processId=" + processId + ", moduleNameAndId="
                    + moduleNameAndId + ", isInput=" + isInput + ", inputOutputLoggingSynchronized="
                    + inputOutputLoggingSynchronized + ")");
        }
        try {
            // The key is built without a counter; a free counter value is appended in
            // logInputOutputMesage so repeated messages for the same step do not overwrite each
            // other.
            final String logFilePath = InOutMessageKeyUtil.getInputOutputMessageKeyWithoutDotCounter(workflowDirName,
                    processId, moduleNameAndId, isInput);
            final ExecutionDataFacade edf = IBISCore.getAACExecutionDataFacade();
            logInputOutputMesage(messageFileDirName, logFilePath, edf);

            // limit the number of in/out cache entries unless the limit is handled for the whole workflow
            if (!inputOutputLoggingSynchronized) {
                edf.limitInOutMessages(maximalNumberOfMessages);
            }
        } catch (Exception ex) {
            Tracer.error("writeInputOutputMessageLogForWorkflow: exception ignored", ex);
        }
    }

    private void logInputOutputMesage(String messageFileDirName, String logFilePath, ExecutionDataFacade edf) {
        String messageKey = null;
        InputStream messageStream = null;
        try {
            messageKey = edf.appendUnusedCounterValueToInOutMessageKey(logFilePath);
            messageStream = edf.getWFExecutionInputStream(messageFileDirName);
            edf.addInOutMessage(messageKey, messageStream);
            IBISPluginStreamUtils.close(messageStream);

            // write corresponding wfsp file to cache
            messageStream = edf.getWFExecutionInputStream(messageFileDirName + ".wfsp");
            // The wfsp entry uses the same counted key plus ".wfsp", so the message and its wfsp
            // file stay paired. It is skipped if storing the message already failed.
            edf.addInOutMessage(messageKey + ".wfsp", messageStream);
        } catch (IOException ex) {
            Tracer.error("Failed to log i/o message key=" + messageFileDirName + " to i/o cache key-prefix=" + logFilePath
                    + ", actual key=" + messageKey, ex);
            return;
        } finally {
            IBISPluginStreamUtils.close(messageStream);
        }
    }

    public int getBlockingQueueLogsSize() {
        return blockingQueueLogs.size();
    }

    /**
     * This method adds a logger, which writes to a file and within separated files to log4j.
     *
     * @param loggerName      the name of the logger
     * @param fileName        the name of the logfile
     * @param maxFileSize     the maximum size of a single log file
     * @param maxBackupIndex  the maximum number of files in one backup cycle
     */
    public static RollingFileAppender addToLog4j(String loggerName, String fileName, String maxFileSize, final int maxBackupIndex,
            final String pattern) {
        Tracer.debug("addToLog4j: loggerName = " + loggerName + ", fileName = " + fileName);

        final RollingFileAppender appender = createRollingFileAppender(loggerName, fileName, maxFileSize, maxBackupIndex, pattern);

        // Loggers registered through addToLog4j always log at INFO, whatever the file.
        final Level level = Level.INFO;

        // register new RollingFileAppender to logger -> just for this file
        registerLoggerWithSingleAppender(loggerName, appender, level);

        return appender;
    }

    /**
     * Creates and starts a RollingFileAppender that writes to a file and within separated files.
     * @param loggerName      the name of the logger
     * @param fileName        the name of the logfile
     * @param maxFileSize     the maximum size of a single log file
     * @param maxBackupIndex  the maximum number of files in one backup cycle
     */
    public static RollingFileAppender createRollingFileAppender(final String loggerName, final String fileName,
            String maxFileSize, final int maxBackupIndex, final String pattern) {
        // define appender configuration
        final PatternLayout.Builder patterLayoutBuilder = PatternLayout.newBuilder();
        patterLayoutBuilder.withPattern(pattern);
        // Rollover keeps files with index 1 to maxBackupIndex. With fileIndex "max", a higher
        // index is newer. For "app.log" and 3 backups, that gives app.log.1 to app.log.3, with
        // app.log.3 the newest.
        final DefaultRolloverStrategy strategy = DefaultRolloverStrategy.newBuilder().withMax(String.valueOf(maxBackupIndex))
                .withMin("1").withFileIndex("max").build();

        // create RollingFileAppender
        final RollingFileAppender rollingFileAppender = RollingFileAppender.newBuilder().setName(loggerName)
                        .setLayout(patterLayoutBuilder.build()).withFileName(fileName)
                        .withPolicy(SizeBasedTriggeringPolicy.createPolicy(maxFileSize)).withStrategy(strategy)
                        .withFilePattern(fileName + ".%i").build();
        // An appender built in code must be started before it can accept events.
        rollingFileAppender.start();
        return rollingFileAppender;
    }

    public static void registerLoggerWithSingleAppender(String loggerName, Appender appender, final Level level) {
        // The logger is taken from the context that IBISTracer uses, so the appender is registered
        // in the same LoggerContext the application logs through.
        final Logger logger = ((Logger) LogManager.getLogger(IBISTracer.class)).getContext().getLogger(loggerName);

        // remove all appender from logger -> all old logs should be handled by one appender
        final Collection<Appender> appenders = logger.getAppenders().values();
        // All existing appenders are removed first, so the named logger writes through the new
        // appender only.
        for (final Appender app : appenders) {
            logger.removeAppender(app);
        }

        final LoggerContext ctx = logger.getContext();
        registerLoggerWithSingleAppenderWithInContext(logger, appender, level, ctx);
    }

    public static void registerLoggerWithSingleAppenderWithInContext(Logger logger, final Appender appender, final Level level,
            final LoggerContext ctx) {
        final Configuration config = ctx.getConfiguration();
        // getLoggerConfig returns the closest configured ancestor when no config exists for this
        // exact name. In that case a config of its own is added for this logger name.
        LoggerConfig loggerConfig = config.getLoggerConfig(logger.getName());
        if (!loggerConfig.getName().equals(logger.getName())) {
            loggerConfig = new LoggerConfig(logger.getName(), level, false);
            config.addLogger(logger.getName(), loggerConfig);
        }
        loggerConfig.addAppender(appender, level, null);
        loggerConfig.setLevel(level);
        // Non-additive, so events from this logger do not also reach the parent loggers'
        // appenders.
        loggerConfig.setAdditive(false);

        // set buffer size
        String bufferSize = (System.getProperty(RING_BUFFER_SIZE_KEY, System.getenv(RING_BUFFER_SIZE_KEY)) == null) ? RING_BUFFER_SIZE
                : System.getProperty(RING_BUFFER_SIZE_KEY, System.getenv(RING_BUFFER_SIZE_KEY));
        Tracer.debug("IBISLogging: RingBufferSize = " + bufferSize);
        config.getProperties().put("log4j2.asyncLogger.RingBufferSize", bufferSize);

        // Loggers keep the old configuration until updateLoggers is called.
        ctx.updateLoggers();
    }

    public static boolean loggerHasAppender(final Logger logger, final Appender appender) {
        final Map<String, Appender> appenders = logger.getAppenders();
        // The appender is found only if this exact logger holds it; appenders of parent loggers
        // are not checked.
        return appenders.values().contains(appender);
    }
}
