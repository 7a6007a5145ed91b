/*
 * Holds the state of one workflow module run: its identifiers, input and output streams, flags,
 * priority, retry and timeout details, and the workflow and module definitions it runs against.
 * Each constructor fills a different set of members for its start path: a direct call, a restart
 * from transaction data, a cron trigger, a timeout or a retry. persistToString writes the members
 * as newline-separated lines of a two-digit id followed by the value, and the string constructor
 * reads them back through readNextValue and setMemberValue. Workflow data, module data, key,
 * email, unique id and cache key are resolved lazily on first use, so they may be filled after
 * construction.
 */
package com.velnonex.ibis.server.data;

import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.IBISCore;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.datafacade.CacheBasedDataFacade;
import com.velnonex.ibis.server.workflow.IBISWorkflowEngine;
import com.velnonex.ibis.utils.FastByteArrayInputStream;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.xsltext.Misc;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

/**
 * The class to store all data we need to process workflow.
 */
public class ProcessingData {

    static final IBISTracer Tracer = IBISTracer.getTracer(ProcessingData.class);

    public static final String LINE_SEPARATOR = "\n";

    /**
     * Maps priority names to ranks from 0 (highest) to 6 (lowest); setPriority falls back to 3,
     * the rank of "normal", for any name not in this map.
     */
    static final ConcurrentHashMap<String, Integer> priorities = new ConcurrentHashMap<>();
    static
    {
        priorities.put("highest", 0);
        priorities.put("higher", 1);
        priorities.put("high", 2);
        priorities.put("normal", 3);
        priorities.put("low", 4);
        priorities.put("lower", 5);
        priorities.put("lowest", 6);
    }

    /**
     * Member ids used as line prefixes in the persisted form; ids 11 to 36 all have exactly two
     * digits, which readNextValue relies on to split the id from the value, and changing an id
     * makes earlier persisted strings read into the wrong member.
     */
    private static final int KEY = 11;
    private static final int MODULE_ID = 12;
    private static final int MESSAGE_FILE_NAME = 13;
    private static final int EMAIL = 14;
    private static final int PROCESS_ID = 15;
    private static final int GLOBAL_PROCESS_ID = 16;
    private static final int TIMEOUT_KEY = 17;
    private static final int IS_TIMEOUT = 18;
    private static final int IS_CONVERT_MESSAGE = 19;
    private static final int IS_RUN_IN_THE_SAME_THREAD = 20;
    private static final int IS_TEST_MODE = 21;
    private static final int PROCESSED = 22;
    private static final int INPUT_FILE_PATH = 23;
    private static final int WFSP_FILE_PATH = 24;
    private static final int INPUT_FILE_NAME = 25;
    private static final int WFSP_FILE_NAME = 26;
    private static final int IS_SUSPEND = 27;
    private static final int IS_WATCH_MODE = 28;
    private static final int MODULE_NAME = 29;
    private static final int WORKFLOW_NAME = 30;
    private static final int COUNTER = 31;
    private static final int CREATE_TIME = 32;
    private static final int UNIQUE_CACHE_KEY = 33;
    private static final int PRIORITY = 34;
    private static final int UNIQUE_ID = 35;
    private static final int INPUT_FILE_SIZE = 36;

    String key = "";
    String moduleId;
    String messageFileName;
    String email = null;
    String processId;
    String globalProcessId;
    String timeoutKey;
    String tag;
    String workflowName;
    String moduleName;
    String retryKey;


    InputStream[] inputStreams;
    OutputStream outputStreams;
    OutputStream outputStreams2 = null;


    WorkflowModuleData workflowModuleData;
    WorkflowData workflowData;
    VelnonexException exception;
    boolean isTimeOut;
    boolean isConvertMessage;
    boolean runInTheSameThread;
    boolean isTestMode;
    boolean synchronousMode;
    boolean processed;
    IBISPropertyHandler workflowSystemProperties;
    long creationTime;
    Thread starterThread;
    Thread workerThread;
    /**
     * Stays -1 unless the retry constructor sets it.
     */
    int currentRetry = -1;
    boolean ignoreFirstModule = false;
    boolean isInModuleTimeout = false;
    int priority;
    String priorityString;

    /**
     * Volatile so the unsynchronized first check in getUniqueCacheKey sees a fully published
     * value; a non-null value also marks the run as asynchronous.
     */
    volatile String uniqueCacheKey = null;

    /**
     * -1 means the size is not known yet; getMessageFileSize computes and caches it on demand.
     */
    private long fileSize = -1;
    private boolean suspend = false;
    private boolean isWatchMode = false;
    /**
     * Set only by the cron constructor; isStartedByCron treats any value other than -1 as a cron
     * start.
     */
    private long cronTimeInMillis = -1;

    private volatile boolean dataCleanUp = false;
    private long memoryUsage;
    /**
     * Zero until setAddTime runs, so getMemoryUsage reports 0 before then because the current time
     * is already past it.
     */
    private long endTimeOut = 0;

    private volatile String uniqueId;

    boolean restartedProcess = false;
    private boolean reprocess = false;

    Throwable exceptionToStartWith = null;
    private String moduleRunId;

    public ProcessingData() {
        super();
    }

    /**
     * Main entry path: the key is lowercased, message conversion is switched on, and the file size
     * is taken from the given streams right away, so the streams must be set before
     * getMessageFileSize runs.
     */
    public ProcessingData(String key, WorkflowData workflow, InputStream[] inputStreams,
                          OutputStream outputStreams, String messageFileName, String email,
                          WorkflowModuleData workflowModuleData, String processId, IBISPropertyHandler workflowSystemProperties,
                          boolean runInTheSameThread, String globalProcessId,  String timeoutKey, boolean isTestMode,
                          boolean synchronousMode, String tag) {
        this(key.toLowerCase(), workflowModuleData, workflow, processId, globalProcessId,  timeoutKey, tag);
        this.inputStreams = inputStreams;
        this.outputStreams = outputStreams;
        this.messageFileName = messageFileName;
        this.email = email;
        this.isConvertMessage = true;
        this.workflowSystemProperties = workflowSystemProperties;
        this.runInTheSameThread = runInTheSameThread;
        this.isTestMode = isTestMode;
        this.synchronousMode = synchronousMode;
        this.fileSize = getMessageFileSize();
        if (Tracer.isDebugEnabled()) Tracer.debug("ProcessingData: " + this.toString());
    }

    public ProcessingData(String key, WorkflowData workflow, InputStream[] inputStreams,
                          String messageFileName, WorkflowModuleData workflowModuleData,
                          TransactionData transactionData,
                          IBISPropertyHandler workflowSystemProperties) {
        // Rebuilds a run from transaction data: output goes to a fresh in-memory buffer, the
        // workflow user becomes the email, and the transaction's process id serves as both the
        // process id and the global process id.
        this(key, workflow, inputStreams, new ByteArrayOutputStream(), messageFileName, workflow.getUser(),
                workflowModuleData, transactionData.getProcessId(), workflowSystemProperties, false,
                transactionData.getProcessId(), "", false, false, transactionData.getTagName());
        this.restartedProcess = true;
    }

    /**
     * Used when a run is started with a timeout flag; the file size is measured from the supplied
     * streams after they are assigned.
     */
    public ProcessingData(String key, WorkflowModuleData workflowModuleData,
                          WorkflowData workflowData,  String processId, InputStream[] inputStreams,
                          boolean timeOut, String globalProcessId,  String timeoutKey, String tag) {
        this(key, workflowModuleData, workflowData, processId, globalProcessId, timeoutKey, tag);
        this.isTimeOut = timeOut;
        this.inputStreams = inputStreams;
        this.fileSize = getMessageFileSize();
    }

    /**
     * Cron-triggered start: the workflow is looked up under its active tag, and the module must
     * exist in it, otherwise an IllegalStateException stops construction before any other state is
     * set.
     */
    public ProcessingData(String key, String moduleName, String moduleId, String workflowName, long currentStartTime) {

        if (Tracer.isDebugEnabled())
            Tracer.debug("ProcessingData: from cronjob key = " + key +
                    ", moduleName  = " + moduleName +
                    ", moduleId  = " + moduleId +
                    ", workflowName = " + workflowName);

        this.key = key;
        IBISWorkflowEngine we = IBISController.getInstance().getWorkflowEngine();
        this.tag = we.getActiveWorkflowTag(workflowName);
        this.workflowData = getWorkflowDataFromWorkflowEngine(workflowName, tag);
        this.workflowModuleData = workflowData.getModuleById(moduleId);
        if (this.workflowModuleData == null)
            throw new IllegalStateException("Could not init ProcessingData, moduleId " + moduleId +
                    " not found for workflow '" + workflowName + "'");
        this.processId = null;
        this.globalProcessId = null;
        this.timeoutKey = "";
        isTimeOut = false;
        inputStreams = null;
        // A value other than -1 here is what makes isStartedByCron return true.
        this.cronTimeInMillis = currentStartTime;

        this.creationTime = System.currentTimeMillis();
        setPriority(workflowData.getPriority());
    }

    /**
     * Timeout path: marks the run as an in-module timeout and, when a tag is given, creates fresh
     * system properties that carry only the ISTagName entry.
     */
    public ProcessingData(WorkflowData workflow, WorkflowModuleData module,  String processId, boolean isTimeOut, String globalProcessId,
                          String timeoutKey, String tag) {
        this(workflow.getWorkflowName().toLowerCase(), module, workflow, processId, globalProcessId, timeoutKey, tag);
        isConvertMessage = true;
        email = workflow.getUser();
        this.isTimeOut = isTimeOut;
        this.isInModuleTimeout = true;

        if (tag != null) {
            workflowSystemProperties = new IBISPropertyHandler();
            workflowSystemProperties.setProperty("ISTagName", tag);
        }
    }

    /**
     * Shared base for the chained constructors; it also stamps the creation time and derives the
     * numeric priority from the workflow's priority name.
     */
    private ProcessingData(String key, WorkflowModuleData workflowModuleData, WorkflowData workflowData,
                           String processId, String globalProcessId, String timeoutKey, String tag) {
        super();
        this.key = key;
        this.workflowModuleData = workflowModuleData;
        this.workflowData = workflowData;
        this.processId = processId;
        this.globalProcessId = globalProcessId;
        this.timeoutKey = timeoutKey;
        this.tag = tag;
        this.creationTime = System.currentTimeMillis();
        setPriority(workflowData.getPriority());
    }

    /**
     * Retry or module-restart path: a restart turns message conversion off and sets the reprocess
     * flag, while retryKey being non-null is what isRetry reports.
     */
    public ProcessingData(WorkflowData workflowData, WorkflowModuleData workflowModuleData , String processId, InputStream inputStream, IBISPropertyHandler workflowSystemProperties, int currentRetry, String retryKey, boolean restartModule) {
        super();
        this.retryKey = retryKey;
        this.key = workflowData.getWorkflowNameObject().getNameLowerCase();
        this.workflowModuleData = workflowModuleData;
        this.workflowData = workflowData;
        this.processId = processId;
        this.currentRetry = currentRetry;
        this.isConvertMessage = ! restartModule;
        this.creationTime = System.currentTimeMillis();
        this.inputStreams = new InputStream[] {inputStream};
        this.workflowSystemProperties = workflowSystemProperties;
        this.fileSize = getMessageFileSize();
        this.reprocess = restartModule;
        setPriority(workflowData.getPriority());
    }

    /**
     * Splits one persisted line into its member id and typed value. Flag ids carry no value and
     * always yield TRUE, because false flags are never written. The creation time and file size
     * become Long, and every other id yields its trimmed text. For example "18" gives (18, TRUE),
     * "36512" gives (36, 512L) and "13 a.xml" gives (13, "a.xml"). A prefix that is not numeric
     * makes Integer.parseInt throw NumberFormatException.
     */
    protected Pair<Integer, Object> readNextValue(String keyValueString) {
        int i = Integer.parseInt(keyValueString.substring(0, 2)); // first 2 symbols is "ID" of value
        switch (i) {
            case IS_TIMEOUT:
            case IS_CONVERT_MESSAGE:
            case IS_RUN_IN_THE_SAME_THREAD:
            case IS_TEST_MODE:
            case PROCESSED:
            case IS_SUSPEND:
            case IS_WATCH_MODE:
                return new ImmutablePair<>(i, Boolean.TRUE);
        }
        // Trimmed after the flag check, so a flag line never needs any value text.
        String value = keyValueString.substring(2).trim();
        switch (i) {
            case CREATE_TIME:
                return new ImmutablePair<>(i, Long.parseLong(value));
            case INPUT_FILE_SIZE:
                return new ImmutablePair<>(i, Long.parseLong(value));
        }
        return new ImmutablePair<>(i, value);
    }

    /**
     * Copies one decoded pair into its field; ids with no case are ignored. The casts expect the
     * types readNextValue produces, for example a Long for CREATE_TIME, and PRIORITY goes through
     * setPriority so the numeric rank is rebuilt along with the name.
     */
    protected void setMemberValue(Pair<Integer, Object> keyValue) {
        int memberId = keyValue.getKey();
        Object value = keyValue.getValue();
        switch (memberId) {
            case KEY:
                key = value.toString();
                break;
            case MODULE_ID:
                moduleId = value.toString();
                break;
            case MESSAGE_FILE_NAME:
                messageFileName = value.toString();
                break;
            case EMAIL:
                email = value.toString();
                break;
            case PROCESS_ID:
                processId = value.toString();
                break;
            case GLOBAL_PROCESS_ID:
                globalProcessId = value.toString();
                break;
            case TIMEOUT_KEY:
                timeoutKey = value.toString();
                break;
            case IS_TIMEOUT:
                isTimeOut = (Boolean) value;
                break;
            case IS_CONVERT_MESSAGE:
                isConvertMessage = (Boolean) value;
                break;
            case IS_RUN_IN_THE_SAME_THREAD:
                runInTheSameThread = (Boolean) value;
                break;
            case IS_TEST_MODE:
                isTestMode = (Boolean) value;
                break;
            case PROCESSED:
                processed = (Boolean) value;
                break;
            case IS_SUSPEND:
                suspend = (Boolean) value;
                break;
            case IS_WATCH_MODE:
                isWatchMode = (Boolean) value;
                break;
            case MODULE_NAME:
                moduleName = value.toString();
                break;
            case WORKFLOW_NAME:
                workflowName = value.toString();
                break;
            case CREATE_TIME:
                creationTime = (Long) value;
                break;
            case UNIQUE_CACHE_KEY:
                uniqueCacheKey = value.toString();
                break;
            case PRIORITY:
                setPriority((String) value);
                break;
            case UNIQUE_ID:
                uniqueId = value.toString();
                break;
            case INPUT_FILE_SIZE:
                fileSize = (Long) value;
        }
    }

    public void setWorkflowName(String workflowName) {
        this.workflowName = workflowName;
    }

    public void setModuleName(String moduleName) {
        this.moduleName = moduleName;
    }

    /**
     * Restores a run from the persistToString format, then tries to reattach the workflow and
     * module definitions from the running workflow engine.
     */
    public ProcessingData(String persistedProcessingDataString) {
        if (Tracer.isDebugEnabled()) Tracer.debug("ProcessingData: constructor; persistedProcessingDataString = " + persistedProcessingDataString);
        // each line holds a two-digit member id directly followed by its value
        StringTokenizer tokenizer = new StringTokenizer(persistedProcessingDataString, LINE_SEPARATOR);
        // StringTokenizer skips empty tokens, so blank lines between members do no harm; a value
        // must not contain a line separator, since each line is read as one member.
        while (tokenizer.hasMoreTokens()) {
            String s = tokenizer.nextToken();
            // A line shorter than two characters has no complete id and is skipped.
            if (s.length() < 2) continue;
            Pair<Integer, Object> keyValue = readNextValue(s);
            setMemberValue(keyValue);

        }
        // Without a controller or workflow engine the definitions stay null here and are resolved
        // later by getWorkflowData and getModuleData.
        if (IBISController.isControllerCreated()  && IBISController.getInstance().getWorkflowEngine() != null) {
            // tag is not among the persisted members, so in this constructor it is still null and
            // the lookup uses the untagged workflow data.
            workflowData = getWorkflowDataFromWorkflowEngine(workflowName, tag);

            if (Tracer.isDebugEnabled()) Tracer.debug("ProcessingData: workflowName = " + workflowName + ", workflowData = " + workflowData);

            if (moduleId != null && workflowData != null) {
                workflowModuleData = workflowData.getModuleById(moduleId);
            }

            if (workflowModuleData == null)
                Tracer.error("ProcessingData: workflowModuleData not found for moduleId " + moduleId + " in workflow '" + workflowName + "'");
        }

        if (key == null && workflowName != null)
            key = workflowName.toLowerCase();

        Tracer.debug("ProcessingData: workflowData = " + workflowData + ", moduleData = " + workflowModuleData);
    }

    /**
     * A tag other than "head" (compared ignoring case) first selects that tagged version; when
     * none is found, or no such tag is given, the default workflow data by name is used, which may
     * also be null.
     */
    private static WorkflowData getWorkflowDataFromWorkflowEngine(String workflowName, String tag) {
        IBISWorkflowEngine workflowEngine = IBISController.getInstance().getWorkflowEngine();
        WorkflowData wfData = null;
        if (tag != null && ! tag.equalsIgnoreCase("head")) {
            wfData = workflowEngine.getWorkflowDataForTag(workflowName, tag);
            if (wfData == null)
                Tracer.warn("ProcessingData: workflowData not found for workflow '" + workflowName + "' and tag=" + tag);
        }
        if (wfData == null)
            wfData = workflowEngine.getWorkflowData(workflowName);
        return wfData;
    }

    /**
     * Keeps the raw name for persisting and maps it to a rank, for example "high" gives 2 and an
     * unknown name such as "urgent" gives 3.
     */
    public void setPriority(String priority) {
        this.priorityString = priority;
        if (priorities.containsKey(priority)) {
            this.priority = priorities.get(priority);
        } else {
            this.priority = 3;
        }
    }

    public VelnonexException getException() {
        return exception;
    }

    public boolean isException() {
        return exception != null;
    }

    public void setException(VelnonexException ex) {
        this.exception = ex;
    }

    /**
     * Resolves the definition lazily from the engine on first access, which lets runs restored
     * from a string work once the engine is available.
     */
    public WorkflowData getWorkflowData() {
        if (workflowData == null) workflowData = getWorkflowDataFromWorkflowEngine(workflowName, tag);
        return workflowData;
    }

    public boolean isPrivileged() {
        return getWorkflowData().isPrivileged();
    }

    /**
     * A workflow that does not run in parallel allows one thread; a parallel workflow allows its
     * thread limit when positive, for example 4, and otherwise Integer.MAX_VALUE, which
     * isParallelCountLimited treats as no limit.
     */
    public int getParallelCount() {
        if (!getWorkflowData().getRunsParallel()) {
            return 1;
        } else {
            return workflowData.getThreadLimit() > 0 ? workflowData.getThreadLimit() : Integer.MAX_VALUE;
        }
    }

    public boolean isParallelCountLimited() {
        return getParallelCount() != Integer.MAX_VALUE;
    }

    public String getKey() {
       if (key == null && getWorkflowData() != null) key = workflowData.getWorkflowName().toLowerCase();
       return key;
    }

    /**
     * Looks the module up by moduleId only while it is still unset; an error is logged each time
     * it is called and cannot be found.
     */
    public WorkflowModuleData getModuleData() {
        if (workflowModuleData == null) {
             if (moduleId != null&& getWorkflowData() != null)  workflowModuleData = workflowData.getModuleById(moduleId);

             if (workflowModuleData == null)
                 Tracer.error("ProcessingData: workflowModuleData not found for moduleId " + moduleId + " in workflow '" + workflowName + "'");
        }
        return workflowModuleData;
    }

    public boolean isConvertMessage() {
        return isConvertMessage;
    }

    public void setConvertMessage(boolean isConvertMessage) {
        this.isConvertMessage = isConvertMessage;
    }

    public boolean isTimeOut() {
        return isTimeOut;
    }

    public boolean isTestMode() {
        if (Tracer.isDebugEnabled()) Tracer.debug("isTestMode: isTestMode = " + isTestMode);

        return isTestMode;
    }

    public boolean isSynchronousMode() {
        return synchronousMode;
    }

    /**
     * The explicit size is set after the one-argument overload, because that overload resets the
     * size to unknown.
     */
    public void setInputStream(InputStream in, long messageFileSize) {
        setInputStream(in);
        fileSize = messageFileSize;
    }

    /**
     * Closes the previous first stream before replacing the array with a single new stream, and
     * marks the size unknown so it is measured again from the new stream.
     */
    public void setInputStream(InputStream in) {
        Tracer.debug("setInputStream:");
        if (this.inputStreams != null && this.inputStreams.length > 0 && this.inputStreams[0] != null) {
            IOUtils.closeQuietly(this.inputStreams[0]);
        }
        this.inputStreams = new InputStream[] {in};
        this.fileSize = -1;
    }

    /**
     * Reads the first input stream fully into memory, closes it, puts an in-memory stream over the
     * same bytes back in its place and returns a second independent stream over those bytes, so
     * the input can be read again later. If reading fails, both streams are empty; with no streams
     * at all an empty stream is returned.
     */
    public InputStream getInputStreamCopy() {
        if (Tracer.isDebugEnabled()) Tracer.debug("getInputStreamCopy:");

        if (this.inputStreams != null) {
            byte[] bytes = new byte[0];
            try {
                bytes = IOUtils.toByteArray(this.inputStreams[0]);
            } catch (Exception ex) {
                Tracer.error("getInputStreamCopy:", ex);
            } finally {
                IOUtils.closeQuietly(this.inputStreams[0]);
            }
            this.inputStreams[0] = new FastByteArrayInputStream(bytes);
            return new FastByteArrayInputStream(bytes);
        } else {
            return new FastByteArrayInputStream(new byte[0]);
        }
    }

    public InputStream[] getInputStreams() {
        return inputStreams;
    }

    public void setExceptionToStartWith(Throwable exceptionToStartWith) {
        this.exceptionToStartWith = exceptionToStartWith;
    }

    public Throwable getExceptionToStartWith() {
        return exceptionToStartWith;
    }

    public String getProcessId() {
        return processId;
    }

    public void setProcessId(String processId) {
        this.processId = processId;
    }

    /**
     * Treats a null id and "0" as the same process id. For example, with processId null,
     * equalsProcessId("0") is true; with processId "0", equalsProcessId(null) is true; otherwise
     * the strings must be equal.
     */
    public boolean equalsProcessId(String id) {
        if (id == null) return processId == null || processId.equals("0");
        if (processId == null) return id.equals("0");
        return id.equals(processId);
    }

    public boolean equalsCreationTime(long startTime) {
        return creationTime == startTime;
    }

    /**
     * A null or empty id gives 0; any other id must be numeric or Long.parseLong throws
     * NumberFormatException.
     */
    public long getProcessIdLong() {
        if (processId != null && !processId.isEmpty())
            return Long.parseLong(processId);
        else
            return 0;
    }

    public String getGlobalProcessId() {
        return globalProcessId;
    }

    /**
     * Prefers the name set directly or restored from a persisted string, and otherwise takes it
     * from the workflow definition.
     */
    public String getWorkflowName() {
        if (workflowName != null) {
            return workflowName;
        } else {
            return getWorkflowData().getWorkflowName();
        }
    }

    public String getModuleName() {
        if (moduleName != null) {
            return moduleName;
        } else {
            return getModuleData().getModuleName();
        }

    }

    public String getModuleNameAndId() {
        return getModuleName() + "(" + getModuleId() + ")";
    }

    public void setProcessed() {
        processed = true;
        if (Tracer.isDebugEnabled()) Tracer.debug("setProcessed:");
    }

    public boolean isProcessed() {
        return processed;
    }

    public String getMessageFileName() {
        return messageFileName;
    }

    /**
     * Measures the size once and caches it: no stream gives 0, otherwise InputStream.available()
     * is used, which reports only the bytes readable without blocking. A failure is logged and
     * cached as 0.
     */
    public long getMessageFileSize() {
        if (fileSize != -1)
            return fileSize;
        else {
            if (inputStreams == null || inputStreams.length == 0 || inputStreams[0] == null) {
                fileSize = 0;
                return fileSize;
            }

            try {
                fileSize = this.inputStreams[0].available();
                return fileSize;
            }
            catch (Exception ex) {
                Tracer.error("getMessageFileSize:", ex);
                fileSize = 0;
                return fileSize;
            }
        }
    }

    public String getTimeoutKey() {
        return timeoutKey;
    }

    /**
     * Produces a ", name=value" fragment for log text, or nothing when the value is null.
     */
    private String logIfNotNull(String name, Object value) {
        return value == null ? "" : ", " + name + "=" + value ;
    }

    private String getThreadName(Thread t) {
        return t == null ? null : t.getName() ;
    }

    /**
     * An empty email is filled from the workflow's user, or from the module's user when no
     * workflow data is found, and the result is kept for later calls.
     */
    public String getEmail() {
        if (StringUtils.isEmpty(email)) {
            if (getWorkflowData() != null) {
                email = workflowData.getUser();
            } else if (getModuleData() != null) {
                email = getModuleData().getUser();
            }
        }
        return email;
    }

    public OutputStream getOutputStreams() {
        return outputStreams;
    }

    public Thread getStarterThread() {
        return starterThread;
    }

    public void setStarterThread(Thread starterThread) {
        this.starterThread = starterThread;
    }

    public Thread getWorkerThread() {
        return workerThread;
    }

    public void setWorkerThread(Thread workerThread) {
        this.workerThread = workerThread;
    }


    public OutputStream getOutputStreams2() {
        return outputStreams2;
    }

    public void setOutputStreams2(OutputStream outputStreams2) {
        this.outputStreams2 = outputStreams2;
    }

    public IBISPropertyHandler getWorkflowSystemProperties() {
        return workflowSystemProperties;
    }

    public void setWorkflowSystemProperties(IBISPropertyHandler workflowSystemProperties) {
        if (Tracer.isDebugEnabled()) Tracer.debug("setWorkflowSystemProperties: workflowSystemProperties == null = " + (workflowSystemProperties == null));
        this.workflowSystemProperties = workflowSystemProperties;
    }

    public boolean isRunInTheSameThread() {
        return runInTheSameThread;
    }

    public long getCreationTime() {
        return creationTime;
    }

    public void setCreationTime(long creationTime) {
        this.creationTime = creationTime;
    }

    public int getPriority() {
        return priority;
    }

    public String getPriorityString() {
        return priorityString;
    }

    /**
     * Closes the input streams and the output stream quietly and drops the references, so later
     * calls see no streams.
     */
    public void closeStreams() {
        closeInputStreams();
        IOUtils.closeQuietly(this.outputStreams);
        this.outputStreams = null;
    }

    public boolean isMemoryUsageRestricted() {
        return getWorkflowData().getIsMemoryUsageRestricted();
    }

    /**
     * Converts the workflow's memory setting from megabytes to bytes and records it, so
     * getMemoryUsageForRemove later returns the same amount that was added; for example a setting
     * of 5 gives 5 * 1024 * 1024 = 5242880.
     */
    public long getMemoryUsageForAdd() {
        memoryUsage = getWorkflowData().getMemoryUsage() * 1024l * 1024l;
        return memoryUsage;
    }

    public long getMemoryUsageForRemove() {
        return memoryUsage;
    }

    /**
     * Increases the amount recorded by getMemoryUsageForAdd, which getMemoryUsageForRemove then
     * returns.
     */
    public void addMemoryUsage(long memoryUsage) {
        this.memoryUsage += memoryUsage;
    }

    /**
     * Reports the workflow's memory setting in bytes only while the window set by setAddTime is
     * still open; once the current time passes endTimeOut it reports 0.
     */
    public long getMemoryUsage() {
        long memoryUsage = getWorkflowData().getMemoryUsage() * 1024l * 1024l;
        if (System.currentTimeMillis() > endTimeOut) memoryUsage = 0;
        if (Tracer.isDebugEnabled()) Tracer.debug("getMemoryUsage: memoryUsage = " + memoryUsage);
        return memoryUsage;
    }

    public long getEndTimeOut() {
        return endTimeOut;
    }

    /**
     * Opens the memory accounting window read by getMemoryUsage, lasting the workflow's configured
     * timeout in milliseconds from now.
     */
    public void setAddTime() {
        endTimeOut = System.currentTimeMillis() + getWorkflowData().getMemoryUsageTimeoutMiliseconds();
    }

    public String getTag() {
        return tag;
    }

    /**
     * Each element is closed and nulled before the array itself is dropped, so any caller still
     * holding the array also sees no open streams.
     */
    public void closeInputStreams() {
        if (Tracer.isDebugEnabled()) Tracer.debug("closeInputStream:");

        if (this.inputStreams != null) {
            for (int i = 0; i < this.inputStreams.length; i++) {
                IOUtils.closeQuietly(this.inputStreams[i]);
                this.inputStreams[i] = null;
            }
        }
        this.inputStreams = null;
    }

    public boolean ignoreFirstModule() {
        return ignoreFirstModule;
    }

    public String getTagNotNull() {
        return tag == null ? "" : tag;
    }

    public String getPluginName() {
        return getModuleData().getPluginName();
    }

    public boolean isInModuleTimeout() {
        return isInModuleTimeout;
    }

    public int getCurrentRetry() {
        return currentRetry;
    }

    public boolean isRetry() {
        return retryKey != null;
    }

    public String getRetryKey() {
        return retryKey;
    }

    /**
     * Writes the id as decimal digits directly followed by the value and a newline, for example id
     * 13 and "a.xml" give "13a.xml"; a null value writes no line at all.
     */
    private void append(StringBuilder sb, int key, String value) {
        if (value != null) sb.append(key).append(value).append(LINE_SEPARATOR);
    }

    /**
     * Only true flags are written, and with an empty value; a missing line reads back as false.
     */
    private void append(StringBuilder sb, int key, boolean value) {
        if (value) append(sb, key, "");
    }

    /**
     * Serializes the members in the id format read by the string constructor. getKey, getModuleId,
     * getModuleName and getWorkflowName may trigger lazy lookups, so the workflow or module data
     * must be resolvable or the names already set. Creation time and file size are always written,
     * even when the size is still -1.
     */
    public String persistToString() {
        Tracer.debug("persistToString:");
        StringBuilder sb = new StringBuilder();
            append(sb, KEY, getKey());
            append(sb, MODULE_ID, getModuleId());
            append(sb, MESSAGE_FILE_NAME, messageFileName);
            append(sb, EMAIL, email);
            append(sb, PROCESS_ID, processId);
            append(sb, GLOBAL_PROCESS_ID, globalProcessId);
            append(sb, TIMEOUT_KEY, timeoutKey);
            append(sb, IS_TIMEOUT, isTimeOut);
            append(sb, IS_SUSPEND, suspend);
            append(sb, IS_CONVERT_MESSAGE, isConvertMessage);
            append(sb, IS_RUN_IN_THE_SAME_THREAD, runInTheSameThread);
            append(sb, IS_TEST_MODE, isTestMode);
            append(sb, IS_WATCH_MODE, isWatchMode);
            append(sb, PROCESSED, processed);
            append(sb, MODULE_NAME, getModuleName());
            append(sb, WORKFLOW_NAME, getWorkflowName());
            append(sb, CREATE_TIME, Long.toString(creationTime));
            append(sb, UNIQUE_CACHE_KEY, uniqueCacheKey);
            append(sb, PRIORITY, priorityString);
            append(sb, UNIQUE_ID, uniqueId);
            append(sb, INPUT_FILE_SIZE, Long.toString(fileSize));
        if (Tracer.isDebugEnabled()) Tracer.debug("persistToString: return = " + sb.toString());
        return sb.toString();
    }

    public boolean isSuspend() {
        return suspend;
    }

    /**
     * Asks the cache manager whether this node coordinates the cluster; the data facade must be a
     * CacheBasedDataFacade, or the cast throws ClassCastException.
     */
    private static boolean isCoordinator() {
        boolean b = ((CacheBasedDataFacade)ServerComponentRegistry.getInstance().getDataFacade()).getCacheManager().isCoordinator();
        if (Tracer.isDebugEnabled()) Tracer.debug("isCoordinator: isCoordinator = " + b);
        return b;
    }

    /**
     * Acts only on a real change; an asynchronous run also has its queued job record updated, but
     * only when this node is the coordinator.
     */
    public void setSuspend(boolean suspend) {
        if (suspend != this.suspend) {
            if (Tracer.isDebugEnabled()) Tracer.debug("setSuspend: suspend = " + suspend);

            this.suspend = suspend;
            if (isAsynchronousProcess() && isCoordinator()) {
                IBISCore.getAACJobDataFacade().updateQueued(this);
            }
        }
    }

    public String getSuspendId() {
        return getSuspendId(getProcessId(), getWorkflowName(), getModuleName(), getMessageFileName());
    }

    /**
     * Concatenates the parts without separators, with an empty or null process id replaced by "0";
     * for example ("", "wf", "m", "a.xml") gives "0wfma.xml".
     */
    public static String getSuspendId(String processId, String workflowName, String moduleName, String messageFileName) {
        String processIdString = StringUtils.isNotEmpty(processId) ? processId : "0";
        return processIdString + workflowName + moduleName + messageFileName;
    }

    public boolean isWatchMode() {
        return isWatchMode;
    }

    public void setWatchMode(boolean watchMode) {
        isWatchMode = watchMode;
    }

    public long getCronTimeInMillis() {
        return cronTimeInMillis;
    }

    public boolean isStartedByCron() {
        return cronTimeInMillis != -1;
    }

    /**
     * Builds processId_workflow_module(id)_guid, for example "42_Orders_Split(7)_" followed by the
     * guid from getId, and caches it. A cached key that no longer contains the current process id
     * followed by an underscore is rebuilt, so changing the process id yields a new key. The check
     * runs once without the lock and again inside it, so only one thread builds the key. Calling
     * this also makes isAsynchronousProcess true from then on.
     */
    public String getUniqueCacheKey() {
        boolean debug = Tracer.isDebugEnabled();

        String tmpKey = uniqueCacheKey;
        String processIdWithUnderScore = this.processId + "_";
        if (debug)
            Tracer.debug("Before getUniqueCacheKey: " + logIfNotNull("tmpKey", tmpKey) + ", " +
                    logIfNotNull("uniqueCacheKey", uniqueCacheKey) + ", " + logIfNotNull("processIdWithUnderScore", processIdWithUnderScore));
        if (tmpKey == null || !tmpKey.contains(processIdWithUnderScore)) {
            synchronized (this) {
                tmpKey = this.uniqueCacheKey;
                if (tmpKey == null || !tmpKey.contains(processIdWithUnderScore)) {
                    uniqueCacheKey = tmpKey = this.processId + "_" + getWorkflowName() + "_" + (this.moduleId != null ? getModuleNameAndId() : getModuleName()) + "_" + getId();
                }
            }
        }
        if (debug)
            Tracer.debug("Before getUniqueCacheKey: " + logIfNotNull("tmpKey", tmpKey) + ", " +
                    logIfNotNull("uniqueCacheKey", uniqueCacheKey) + ", " + logIfNotNull("processIdWithUnderScore", processIdWithUnderScore));

        return tmpKey;
    }

    /**
     * Creates the guid once under the same double-checked lock pattern; a value restored from a
     * persisted string is kept as is.
     */
    public String getId() {
        String tmpID = uniqueId;
        if (tmpID == null) {
            synchronized (this) {
                tmpID = uniqueId;
                if (tmpID == null) {
                    uniqueId = tmpID = Misc.guid();
                }
            }
        }
        return tmpID;
    }

    /**
     * True once a cache key has been built by getUniqueCacheKey or restored from a persisted
     * string.
     */
    public boolean isAsynchronousProcess() {
        return uniqueCacheKey != null;
    }

    public boolean isAsynchronousProcessCheckBothVariables() {
        Tracer.debug("isAsynchronousProcess()=" + isAsynchronousProcess());
        Tracer.debug("isSynchronousMode()=" + isSynchronousMode());

        return isAsynchronousProcess() && !isSynchronousMode();
    }

    /**
     * Prefers the id set directly or restored from a persisted string, and otherwise takes it from
     * the module data, which must then be resolvable.
     */
    public String getModuleId() {
        if (moduleId != null) {
            return moduleId;
        }
        return getModuleData().getModuleId();
    }

    public void setDataCleanupFinished() {
        dataCleanUp = true;
    }

    public boolean isDataCleanupFinished() {
        return dataCleanUp;
    }

    public boolean isRestartedProcess() {
        return restartedProcess;
    }

    /**
     * Workflow and module details are included only when workflow data is already set;
     * getModuleData may still log an error here if the module cannot be found.
     */
    @Override
    public String toString() {
        boolean hasWorkflowData = workflowData != null;
        return "#[wId=" + processId +
                (hasWorkflowData ? ", workflow=" + getWorkflowData() : "") +
                (hasWorkflowData ? ", module=" + getModuleData() : "") +
                ", created=" + new SimpleDateFormat("dd.MM.yy HH:mm:ss,SSS").format(new Date(creationTime)) +
                ", isConvertMessage=" + isConvertMessage +
                (hasWorkflowData ? ", runsParallel=" + workflowData.getRunsParallel() : "") +
                ", suspend=" + suspend +
                (hasWorkflowData ? ", threadLimit=" + workflowData.getThreadLimit() : "") +
                logIfNotNull("startThread", getThreadName(this.starterThread)) +
                logIfNotNull("workerThread", getThreadName(this.workerThread)) +
                ", email=" + email +
                ", restartedProcess=" + restartedProcess +
                logIfNotNull("uniqueCacheKey", this.uniqueCacheKey) +
                "]";
    }

    public void setGlobalProcessId(String globalProcessId) {
        this.globalProcessId = globalProcessId;
    }

    public boolean isReprocess() {
        return reprocess;
    }

    public String getModuleRunId() {
        return moduleRunId;
    }

    public void setModuleRunId(String moduleRunId) {
        this.moduleRunId = moduleRunId;
    }
}
