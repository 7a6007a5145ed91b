/*
 * Runs one scheduled or triggered pass of a workflow module and carries the workflow on from
 * there. processWorkflow checks activity and license, then does one of four things: runs the input
 * connector plugin into a temporary stream and hands any output to a WorkflowExecutor, resumes
 * persisted waits for wait and output connectors, executes caller-supplied streams, or defers
 * timeouts to the controller. Workflow connector calls are tracked as "###"-joined stacks in
 * hidden workflow variables, which the save, restore and jump methods push and pop in matching
 * order. The single instance holds per-process counters guarded by a fair lock, suspended ids and
 * per-run test tables. The remaining helpers build log entries, move messages and their ".wfsp"
 * variable sets into error stores, compute wait timeouts and publish test events.
 */
package com.velnonex.ibis.server;

import com.sap.conn.jco.JCoException;
import com.velnonex.ibis.configuration.utils.wsdl.extensions.el.ELConstants;
import com.velnonex.ibis.plugins.IBISBaseConnector;
import com.velnonex.ibis.plugins.IBISRemoteConnector;
import com.velnonex.ibis.plugins.as.panels.SignPane;
import com.velnonex.ibis.plugins.utils.IBISPluginStreamUtils;
import com.velnonex.ibis.plugins.workflowconnector.WorkflowConnectorVariableMappingsHandler;
import com.velnonex.ibis.server.data.CoreExecutionData;
import com.velnonex.ibis.server.data.GlobalModuleData;
import com.velnonex.ibis.server.data.LogData;
import com.velnonex.ibis.server.data.PasswordManagerData;
import com.velnonex.ibis.server.data.PluginExecutorData;
import com.velnonex.ibis.server.data.ProcessingData;
import com.velnonex.ibis.server.data.RuntimeWorkflowModuleData;
import com.velnonex.ibis.server.data.ScopeSuccessData;
import com.velnonex.ibis.server.data.TestEventData;
import com.velnonex.ibis.server.data.TestWorkflowStateData;
import com.velnonex.ibis.server.data.TransactionData;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.data.WorkflowModuleData;
import com.velnonex.ibis.server.data.WorkflowModuleNameAndId;
import com.velnonex.ibis.server.datafacade.ExecutionDataFacade;
import com.velnonex.ibis.server.datafacade.JobDataFacade;
import com.velnonex.ibis.server.datafacade.ModelDataFacade;
import com.velnonex.ibis.server.datafacade.binarystore.BinaryPath;
import com.velnonex.ibis.server.execution.LogTransactionData;
import com.velnonex.ibis.server.execution.WFCOriginalTagNameStack;
import com.velnonex.ibis.server.execution.WorkflowExecutor;
import com.velnonex.ibis.server.execution.results.WorkflowExecutionErrorResult;
import com.velnonex.ibis.server.execution.results.WorkflowExecutionResult;
import com.velnonex.ibis.server.retry.RetryTask;
import com.velnonex.ibis.server.retry.RetryTaskFactory;
import com.velnonex.ibis.server.transaction.IBISTransaction;
import com.velnonex.ibis.server.utils.CoreHelper;
import com.velnonex.ibis.server.utils.IBISDemultiplexerHelper;
import com.velnonex.ibis.server.utils.IBISModuleXMLWriter;
import com.velnonex.ibis.server.utils.IBISMultiplexerHelper;
import com.velnonex.ibis.server.utils.NoDataFoundException;
import com.velnonex.ibis.server.utils.VelnonexShutdownException;
import com.velnonex.ibis.server.utils.WorkflowFrameModulesContainer;
import com.velnonex.ibis.server.utils.assignments.AssignmentHandlingInfo;
import com.velnonex.ibis.server.utils.assignments.OldOrNewAssignmentsHandler;
import com.velnonex.ibis.server.workflow.IBISWorkflowEngine;
import com.velnonex.ibis.server.workflow.IBISWorkflowEngineHelper;
import com.velnonex.ibis.utils.FastByteArrayOutputStream;
import com.velnonex.ibis.utils.IBISFileHandler;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISPropertyHandlerUtil;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.LongProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.workflow.variable.VariableDefinition;
import com.velnonex.ibis.utils.workflow.variable.WorkflowVariableDefinition;
import com.velnonex.ibis.utils.workflow.variable.WorkflowVariableDefinitions;
import com.velnonex.ibis.utils.xpath.WorkflowXPathUtil;
import com.velnonex.ibis.xsltext.Formatter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantLock;
import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.Duration;
import javax.xml.datatype.XMLGregorianCalendar;
import org.apache.commons.lang3.StringUtils;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

/**
 * Holds per-run bookkeeping for test and local test workflows, and the save/restore of workflow
 * variables around workflow connector calls.
 *
 * Coordinates core workflow execution; shown here are the jumps back to the caller's workflow
 * connector recorded in the hidden WFC stack properties.
 *
 * Holds counters of running process ids and the set of suspended ids. It also has helpers for
 * workflow connector stacks, input/output logging and wait timeouts.
 */
public class IBISCore {
  
  //----------------------------------------------------------
  // tracer
  //----------------------------------------------------------

  private static final IBISTracer Tracer = IBISTracer.getTracer(IBISCore.class);
  
  /** property name used by ibis event handler */
  private static final String IS_WF_CONNECTOR_NAME = "ISWFConnector";
  
  /** property name prefix for "hidden" properties */
  private static final String HIDDEN_PROPERTY_PREFIX = "_hidden.";
  
  /** property name used for ISWFConnector stack */
  public static final String WFC_STACK_PROPERTY_NAME = HIDDEN_PROPERTY_PREFIX + "ISWFConnectorStack";
  
  /** property name used for ISWFConnector variables stack */
  public static final String WFC_VAR_STACK_PROPERTY_NAME = HIDDEN_PROPERTY_PREFIX + "ISWFConnectorVarStack";
  
  /** property name used for ISWFConnector model sections stack */
  public static final String WFC_SECTION_STACK_PROPERTY_NAME = HIDDEN_PROPERTY_PREFIX + "ISWFConnectorSectionStack";
  
  /** property name used for original ISWFConnector tag name stack */
  public static final String WFC_ORIGINAL_TAG_NAME_STACK = HIDDEN_PROPERTY_PREFIX + "ISWFCOriginalTagNameStack";
  
  /** file extension used for serialized workflow instances */
  public static final String WFSP_EXTENSION = ".wfsp";
  
  /** extension used for serialized variables */
  private static final String XML_EXTENSION = ".xml";

  /** name of subdir in base tmp dir where temp files for WorkflowVariables are stored */
  private static final String VARTMP_DIRECTORY_NAME = "vartmp";
  
  /**
   * ATTENTION: this string may NOT become part of a valid filename
   */
  private static final String ATATAT_DIVIDER = "@@@";

  /**
   * processWorkflow allocates five property output streams for each plugin call, the same count as
   * this constant.
   */
  private static final int MAXIMAL_PROPERTY_STREAMS = 5;
  
  /**
   * 7 days × 24 h × 3,600 s × 1,000 ms = 604,800,000 ms; the license check computes the same week
   * span inline.
   */
  private static final int ONE_WEEK_IN_MILLISECONDS = 604800000;
  
    /**
     * Fair lock, so waiting threads get it in arrival order. It makes the get, change and put of a
     * counter one step. The Hashtable alone makes each get or put atomic, but not the pair.
     *
   * A fair lock hands the lock to waiting threads in arrival order, so no waiter is starved by
   * threads that keep re-acquiring it.
   */
  private final ReentrantLock myRunningProcessLock = new ReentrantLock(true);
  
    // running task requests by process id; an entry for the current process forces an asynchronous WFC jump
  /** key = wfThreadName */
  public static final Hashtable<String, String> myRunningTaskRequests = new Hashtable<String, String>();
  
  //Transaction data of the currently running scheduled processes, keyed by the temporary process id.
  /** key = wfThreadName, value = TransactionData */
  public static final Hashtable<String, TransactionData> myRunningScheduledProcesses = new Hashtable<String, TransactionData>();
  
  /** set of all suspended process ids */
  private final Set<String> mySuspendedProcessIds = new HashSet<String>();
  
  /**
   * Temporary process ids of passes that are running, so they can be cancelled. Values carry no
   * meaning.
   *
     * Maps a process id to the number of instances running under it, stored as a decimal string.
     */
  /** key = runtime processId */
  private final Hashtable<String, String> myRunningProcessIds = new Hashtable<String, String>();
  
  /** 
   * the IbisRootDirectory in which all the info resides
   */
  public String myIbisRootDirectory = "";
  
  /** instance of IBISController which is "parent" of this {@link IBISCore} instance */
  private IBISController myController = null;
  
	/**
	 * Key: lower case workflow name + "@@@" + test client UID
	 * value: status of test workflow data;
	 *
   * Key is the WorkflowModel threadName, Value is a TestWorkflowStateData instance
   */
  public final Hashtable<String, TestWorkflowStateData> myRunningTestWorkflows = new Hashtable<String, TestWorkflowStateData>();
  
  /** 
   * Key is the WorkflowModel threadName, Value is the ResponseWorkflowModel runtimeId.
   */
  public final Hashtable<String, String> myRunningResponseWorkflows = new Hashtable<String, String>();
  
  /** 
   * Key is the WorkflowModel threadName, Value is the CancelWorkflowModel runtimeId.
   */
  public final Hashtable<String, String> myRunningCancelWorkflows = new Hashtable<String, String>();
  
  /**
   * Timestamp of last license problem.
   */
  private long myLastTimeLicenseProblem = 0;
  
	/**
	 * Key: local test mode run identifier
	 * value: Hashtable with: key of the hashtable is the normalized (toLowerCase) workflow name,
	 * 						  the value is the WorkflowData
	 *
   * Stores all local test workflows, keyed by thread name.
   */
  public final Hashtable<String, Hashtable<String, WorkflowData>> myRunningLocalTestWorkflows = new Hashtable<String, Hashtable<String, WorkflowData>>();
  
	/**
	 * Key: local test mode run identifier
	 * value: Hashtable with instances of GlobalModuleData
	 *
   * Stores GlobalModules of each test workflow.
   */
  public final Hashtable<String, Hashtable<String, GlobalModuleData>> myRunningLocalTestModules = new Hashtable<String, Hashtable<String, GlobalModuleData>>();
  
	/**
	 * Key: local test mode run identifier
	 * value: Set of temp file names to delete after finishing (in local test mode)
	 *
   * Stores all temporary files created for each local test workflow run.
   */
  public final Hashtable<String, Set<String>> myRunningLocalTestTmpFiles = new Hashtable<String, Set<String>>();
  
  /** suffix for input files */
  private static final String INPUT_FILE_IDENTIFIER = ATATAT_DIVIDER+".input";
  
  /**
   * creates a IBISCore instance
   * @param ibisRootDirectory the root directory
   * @param controller the IBISController instance which "created" this {@link IBISCore} instance
   */
  public IBISCore(String ibisRootDirectory, IBISController controller){
    // Only stores the arguments. The controller must be set before any processing call, since
    // workflow engine, logger and cron job lookups all go through it.
    myIbisRootDirectory = ibisRootDirectory;
    //store IBISController instance into local field
    myController = controller;
  }

  /**
   * utility method; retrieves an instance of {@link ExecutionDataFacade} implementation
   * @return the current {@link ExecutionDataFacade} 
   */
  public static ExecutionDataFacade getAACExecutionDataFacade(){
    // Looked up through the registry on every call, so a replaced data facade is picked up without
    // rebuilding this object; all stream, wait, error and variable storage in this class goes
    // through this facade.
    return ServerComponentRegistry.getInstance().getDataFacade().getExecutionDataFacade();
  }
  
  /**
   * utility method; retrieves an instance of {@link ModelDataFacade} implementation
   * @return the current {@link ModelDataFacade} 
   */
  public static ModelDataFacade getAACModelDataFacade(){
    // Same registry lookup as above; processWorkflow reads the input module's properties through
    // it on every partner pass.
    return ServerComponentRegistry.getInstance().getDataFacade().getModelDataFacade();
  }
  
  /**
   * utility method; retrieves an instance of {@link JobDataFacade} implementation
   * @return the current {@link JobDataFacade} 
   */
  public static JobDataFacade getAACJobDataFacade(){
    // Same registry lookup pattern as the other two facade getters.
    return ServerComponentRegistry.getInstance().getDataFacade().getJobDataFacade();
  }
  
  /**
   * computes a temporary working directory for a given workflowThread:
   * - asks IBISSchedulerThread for the thread based tmp dir
   * - if none is returned, the path to the tmp/-directory below usrOrUserGroupDir is returned
   * @param wfThreadName an actual WF thread name as exposed by Thread.getName()
   * @param usrOrUserGroupDir the workingDir path for either a user or a user group
   * @param isTestMode whether the workflow runs in test mode
   * @return a String with the "path" where the WF's temporary files should be stored
   */
  public String getTmpWorkingDirectory(final String wfThreadName, final String usrOrUserGroupDir, final boolean isTestMode){
    // The scheduler thread decides first. Only when it knows no temp directory for the thread is
    // the user or group directory plus "tmp" used; for example "/work/g1" gives "/work/g1/tmp"
    // where the separator is "/".
    if(Tracer.isDebugEnabled()){
      Tracer.debug("getTmpWorkingDirectory(wfThreadName=" + wfThreadName + ", watchOrTestWorkflowMode=" + isTestMode + " ...)");
    }
    String wfThreadBasedTmpDir = IBISSchedulerThread.getTmpDir(wfThreadName, usrOrUserGroupDir, isTestMode);
    if(wfThreadBasedTmpDir == null){
      //if we get null back, we have no wfthread set yet
      //=> return path to the tmp/-dir below the given directory
      final String userTmpDir = usrOrUserGroupDir + File.separator + "tmp";
      Tracer.debugf("getTmpWorkingDirectory: no WFThread set; returning tmpDir=%s", userTmpDir);
      return userTmpDir;
    } else{
      //we have a valid wfthreadbased tmpdir => return it!
      Tracer.debugf("getTmpWorkingDirectory: returning tmpDir=%s", wfThreadBasedTmpDir);
      return wfThreadBasedTmpDir;
    }
  }
  
    /**
     * Thin delegate; processMessagingText uses it to fetch the localized "MapFileReceived" text.
     */
    private static String getLangString(String keyString){
      return IBISUtilsHandler.getLangString(keyString);
    }
    
    /**
     * Retrieves the current set of running process ids.
     *
     * @return a Hashtable Object with key = runtimeProcessId
     */
    public Hashtable<String, String> getAllRunningProcessIds(){
      // Returns the live table itself, so callers see entries added by processWorkflow and
      // insertRunningProcessId as they happen. Changes made through the returned table do not take
      // myRunningProcessLock.
      return myRunningProcessIds;
    }

  /**
   * Drives a single pass started by the scheduler, a retry or a caller with streams. It returns
   * early with an empty result for missing data, inactive system connectors, a failed license
   * check or a module no longer in the workflow. Otherwise it executes caller streams, loops over
   * input connector reads (per partner and per message), resumes waits or delegates timeout
   * handling, merging each sub-result's log list into the returned result. Exceptions are logged
   * and swallowed, and the closing cleanup always releases the temp stream and the running-id
   * entry.
   */
  public WorkflowExecutionResult processWorkflow(ProcessingData processingData) {
    // destructure data
    WorkflowData workflowData = processingData.getWorkflowData();
    WorkflowModuleData moduleData = processingData.getModuleData();
    InputStream[] parmInputStreamArray = processingData.getInputStreams();
    IBISPropertyHandler parmWorkflowSystemProperties = processingData.getWorkflowSystemProperties();
    String parmProcessId = processingData.getProcessId();
    boolean parmIsTimeout = processingData.isTimeOut();
    String parmGlobalProcessId = processingData.getGlobalProcessId();
    String timeoutKey = processingData.getTimeoutKey();
    String tagName = processingData.getTag();
    // default return value
    WorkflowExecutionResult result = new WorkflowExecutionResult(parmProcessId, parmGlobalProcessId);
    boolean debug = Tracer.isDebugEnabled();

    // Missing module or workflow data ends the pass before any registry lookup; nothing is logged
    // beyond the debug trace.
    if (moduleData == null) {
      if (debug) {
        Tracer.debug("processWorkflow: moduleData == null");
      }
      return result;
    }
    if (workflowData == null) {
      if (debug) {
        Tracer.debug("processWorkflow: workflowData == null");
      }
      return result;
    }

    String workflowName = workflowData.getWorkflowName();
    String inputModuleName = moduleData.getModuleName();
    String inputModuleId = moduleData.getModuleId();
    String inputModuleNameAndId = moduleData.getModuleNameAndId();
    String pluginName = moduleData.getPluginName();
    String wfThreadName = Thread.currentThread().getName();
    WorkflowVariableDefinitions moduleVariableDefinitions = workflowData.getVariableDefinitions();

    // Created once per call and handed to every variable mapping in the input loop, so stream
    // properties set by one mapping stay visible to the next pass.
    IBISPropertyHandler isStreamProperties = new IBISPropertyHandler();
    String processId = parmProcessId;
    if (debug) {
      Tracer.debug("----->>>>>>>>>>>>>>>>>>>>>>>> processWorkflow --> workflowName=" + workflowName
          + ", inputModuleName=" + inputModuleName
          + ", inputModuleNameAndId=" + inputModuleNameAndId
          + ", parmProcessId=" + parmProcessId
          + ", parmGlobalProcessId=" + parmGlobalProcessId
          + ", parmIsTimeout=" + parmIsTimeout
          + ". timeoutKey=" + timeoutKey
          + " <<<<<<<<<<<<<<<<<<<<<<<<<<<<<-----");
    }
    // Declared outside the try so the closing finally can still remove the temporary output stream
    // and the running-id entry when an exception or shutdown leaves the loop early. The loop nulls
    // the stream name once it has removed the stream itself.
    String fileOutputStreamDirFileName = null;
    String tmpProcessId = null;
    try {

      // Only modules whose plugin group is "System Connector" are skipped as inactive; other
      // groups run even when the workflow or module is marked inactive.
      String pluginGroup = ServerComponentRegistry.getInstance().getPluginEngine().getPluginGroup(moduleData.getPluginName());
      GlobalModuleData globalModuleData = myController.getWorkflowEngine().getModuleData(inputModuleName);
      //if the module is deleted, then globalModuleData is null
      String moduleUser = globalModuleData != null ? globalModuleData.getUser() : "";
      int currentRetryNumber = processingData.getCurrentRetry();
      //check if a module is active: inactive modules/workflows must not be processed
      if (pluginGroup.equals("System Connector") &&
              (!workflowData.getIsActive() || !moduleData.getIsActive())) {
        //clean up retry
        if (globalModuleData != null) {
          // A pending retry is dropped so the cron job does not start it again; a first call
          // (retry number 0) has nothing to remove.
          if (currentRetryNumber > 0) {
            myController.getCronJobInstance().removeRetry(processingData.getRetryKey());
          }
        }
        if (debug) {
          Tracer.debug("\n\n processWorkflow -> workflow/module is not active, return ...\n\n");
        }
        return result;
      }
      // The owner of the workflow, or the module's user when the workflow owner is the empty
      // string. That user's directory holds the "tmp" folder for the read output.
      String user = getUser(workflowData, moduleData);
      String userDirectory = IBISUserEngine.getInstance().getDirectoryForUserOrUserGroup(user);
      boolean isInputConnector = moduleData.getIsInputConnector();
      boolean isOutputConnector = moduleData.getIsOutputConnector();
      if (debug) {
        Tracer.debug("processWorkflow: pluginName=" + pluginName + ", pluginGroup=" + pluginGroup + ", user=" + user + ", userDirectory=" + userDirectory +
            ", isInputConnector=" + isInputConnector + ", isOutputConnector=" + isOutputConnector +
                ", currentRetryNumber=" + currentRetryNumber);
      }
      //check if the license is OK
      try {
        // Any exception from the license check aborts the pass after "NoLicenseForWFExecution" is
        // reported to root and the workflow owner; a valid license returns normally.
        ServerComponentRegistry.getInstance().getDataFacade()
            .getConfigurationDataFacade().getLicense().validate();
      } catch (Exception ex) {
        if (debug) {
          Tracer.debug("Exception during license check ignored ...",ex);
        }
        //log message and alarm
        Tracer.debug("\n\n license is not OK ... \n\n");
        myController.logSystemProblemAndSendMessageToRootAndWorkflowOwner(user, new VelnonexException("NoLicenseForWFExecution"), workflowName,
            workflowData, inputModuleName, moduleData, processId);
        return result;
      }
      boolean useActiveTag = false;
      WorkflowModuleData moduleWithinWorkflow;
      // Input and medium connectors take the module from the active workflow and switch to its
      // active tag when the workflow has one. Output connectors always use the plain workflow and
      // keep the tag from processingData.
      if (!isOutputConnector && myController.getWorkflowEngine().getActiveWorkflowData(workflowName) != null) {
        //use the active workflow and specified tagName
        //only for input and medium connectors
        moduleWithinWorkflow = myController.getWorkflowEngine().getModuleFromActiveWorkflow(inputModuleName);
        useActiveTag = true;
        tagName = myController.getWorkflowEngine().getActiveWorkflowTag(workflowName);
      } else {
        moduleWithinWorkflow = myController.getWorkflowEngine().getModuleFromWorkflow(inputModuleName);
      }
      if (debug) {
        Tracer.debug("processWorkflow: tagName=" + tagName);
      }
      // A module removed from the workflow ends the pass; a pending retry for it is removed first
      // so it is not retried again and again.
      if (moduleWithinWorkflow == null) {
        if (debug) {
          Tracer.debug("Module was removed from workflow, ignore this call");
        }
        if (currentRetryNumber > 0) {
          myController.getCronJobInstance().removeRetry(processingData.getRetryKey());
        }
        return result;
      }

    // Timeout calls and the Multiplexer and Task Generator plugins never take the read path; all
    // of them go to the controller's timeout handling in the final else branch.
    if (!parmIsTimeout && !pluginName.equals("Multiplexer") && !pluginName.equals("Task Generator")) {
      // Streams supplied by the caller, when this is not a reprocess, are executed directly
      // through the controller with a fresh process id if none was given; no plugin read happens.
      if (parmInputStreamArray != null && !processingData.isReprocess()) {
        if (debug) {
          Tracer.debug("Start the workflow processing with parmInputStreamArray");
        }
        if (processId == null) {
          processId = IBISController.generateNewProcessId();
        }

        WorkflowExecutionResult tmpResult = myController.executeWorkflow(false, parmInputStreamArray, null,
            null, "", user, workflowName, moduleData,
            processId, false, false, null, false, "", processingData);
        result = processLogDataList(tmpResult, result);
      } else if (pluginGroup.equals("System Connector") || pluginName.equalsIgnoreCase("Workflow Starter") || pluginName.equalsIgnoreCase("Wait")) {
        // Pure input connectors (input but not output) and the Workflow Starter run the read loop.
        // Otherwise a Wait plugin resumes its waits, and any remaining module falls into the
        // output/medium branch.
        if ((isInputConnector && !isOutputConnector) || pluginName.equals("Workflow Starter")) {
          // Partner bookkeeping shared by all do-while passes: the ids already handled, the loop
          // module inputs, and the ids still to process as returned by the links helper. The
          // do-while ends once the to-do set comes back empty.
          Set<String> alreadyProcessedPartnerIds = new HashSet<String>();
          Hashtable<String, Element> loopModuleInputList = new Hashtable<String, Element>();
          Set<String> toDoListOfPartnerIds = new HashSet<String>();

          // Only the first partner pass keeps the caller's process id; each later pass starts with
          // null so the next partner's message gets its own id.
          boolean firstDoLoopStep = true;
          boolean retryOK = true;
          do {
            if (firstDoLoopStep) {
              //in case partner management is not used thus this code is executed only one time
              firstDoLoopStep = false;
            } else {
              processId = null;
            }
            if (debug) {
              Tracer.debug("Process input connector");
            }
            moduleData.setWorkflowName(workflowName);
            moduleData.setUser(moduleUser);
            // The module's global data is serialized as XML once per partner pass and given to the
            // plugin as the third property stream.
            IBISModuleXMLWriter ibisModuleXMLWriter = new IBISModuleXMLWriter();
            byte[] moduleByteArray = ibisModuleXMLWriter.writeModulesAsXMLByteArray(Collections
                    .singleton(moduleData.getGlobalModuleData()));
            IBISPropertyHandler moduleProperties = getAACModelDataFacade().getModuleProperties(moduleData.getGlobalModuleData());
            //RemoteConnector
            String remoteConnectorFlag = moduleProperties.getProperty("RemoteConnector");
            // Only the exact string "true" turns on the remote path; a missing property or any
            // other value runs the plugin locally.
            boolean isRemoteConnector = "true".equals(remoteConnectorFlag);
            boolean inErrorCaseWriteToLog = moduleProperties.getBoolProperty("InErrorCaseWriteToLog");

            //Limit Maximum File Numbers
            int maximalReadRetries = 0;
            int currentReadRetries = 0;
            String maxFileNumbers = moduleProperties.getProperty("MaxFileNumbers");
            if (maxFileNumbers != null) {
              try {
                maximalReadRetries = Integer.parseInt(maxFileNumbers);
              } catch (Exception ex) {
                Tracer.error("Exception ignored ...", ex);
              }
            }
            InputStream[] inputStreamArray = null;
            // Starts at 1 only to enter the loop. Afterwards it holds the byte size of the last
            // read, and a read with no output, or a cancelled one, ends the loop.
            long validOutputBufferBytes = 1;
            long loopCnt = 0;
            boolean workflowProblemLogged = false;
            while (validOutputBufferBytes > 0) {
              loopCnt++;
              if (debug) {
                Tracer.debug(loopCnt + ".) validOutputBufferBytes = " + validOutputBufferBytes);
              }
              // The placeholder id "0" keeps the property and transaction code working before a
              // real id exists; it is replaced by a generated id once a read yields data.
              if (processId == null) {
                processId = "0"; //ProcessId is still missing, to avoid errors
              }
              ////////////////////////////////////////////////////////////////////
              // System Resource Link handling - for all connectors
              ////////////////////////////////////////////////////////////////////
              if (myController.getWorkflowEngine().getLinksHelper().getSCLinkForSystemResource(inputModuleName) != null) {
                processSystemResourceLink(inputModuleName, moduleProperties);
              }
              IBISPropertyHandler wfVariables = new IBISPropertyHandler();
              //partner management
              toDoListOfPartnerIds = myController.getWorkflowEngine().getLinksHelper()
                  .processPartnerManagementLinkInbound(workflowData, inputModuleName, inputModuleId, pluginName, moduleProperties,
                      wfVariables, alreadyProcessedPartnerIds, loopModuleInputList, loopCnt);
              if (debug) {
                Tracer.debug("toDoListOfPartnerIds.size()=" + toDoListOfPartnerIds.size()
                    + ", alreadyProcessedPartnerIds.size()=" + alreadyProcessedPartnerIds.size()
                    + ", loopModuleInputList.size()=" + loopModuleInputList.size());
              }

              if (useActiveTag) {
                wfVariables.setProperty("ISUseActiveTag", "true");
              }
              //add all the workflow variables with default values to workflow system properties
              for (VariableDefinition variableDefinition : workflowData.getVariableDefinitions().getVariableDefinitionsList()) {
                IBISProperty defaultValueProperty = ((WorkflowVariableDefinition) variableDefinition).getDefaultValue();
                if (defaultValueProperty != null && !wfVariables.containsProperty(variableDefinition.getName())) {
                  if (Tracer.isDebugEnabled()) {
                    Tracer.debug("processWorkflow adding variable '"+variableDefinition.getName()+"' with default value");
                  }
                  wfVariables.setProperty(defaultValueProperty.copy(variableDefinition.getName()));
                }
              }
              // The same id is passed as new and old process id, so updateWorkflowSystemProperties
              // treats it as unchanged and only seeds ISGlobalProcessId when that is empty or "0".
              byte[] systemPropertiesAsByteArray = getUpdatedWorkflowSystemPropertiesAsByteArray(wfVariables,
                  workflowName, inputModuleName, inputModuleId, processId,
                  processId, user, "", tagName);
              InputStream[] propertyStreamArray;
              //RemoteConnector: the server class is passed as fourth stream
              if (isRemoteConnector) {
                propertyStreamArray = new InputStream[4];
                propertyStreamArray[3] = new ByteArrayInputStream(ServerComponentRegistry.getInstance().getPluginEngine()
                        .getJavaServerClass(pluginName).getBytes(ServerConfiguration.getServerEncoding()));
              } else {
                propertyStreamArray = new InputStream[3];
              }
              propertyStreamArray[0] = moduleProperties.getInputStream();
              propertyStreamArray[1] = new ByteArrayInputStream(systemPropertiesAsByteArray);
              propertyStreamArray[2] = new ByteArrayInputStream(moduleByteArray);

              tmpProcessId = null;
              fileOutputStreamDirFileName = null;
              //every user or user group has its own tmp directory
              String userWorkDir = userDirectory + File.separator + "tmp";
              // Timestamp plus thread name keys this read in myRunningProcessIds and
              // myRunningScheduledProcesses; the thread name keeps two threads reading at the same
              // timestamp apart.
              tmpProcessId = IBISUtilsHandler.getTimeStamp() + Thread.currentThread().getName();

              // The unique message file name names the temporary output stream and identifies the
              // read in TransactionData and in the cancel check.
              String messageFile = CoreHelper.getUniqueTmpFileName(tmpProcessId, workflowName);
              
              fileOutputStreamDirFileName = userWorkDir + File.separator + messageFile;

              // The plugin writes its message into this single stream in the execution facade; the
              // workflow later reads it back by name.
              OutputStream[] outputStreamArray = {
                  getAACExecutionDataFacade().getWFExecutionOutputStreamForWorkflowStart(fileOutputStreamDirFileName)};

              if (debug) {
                Tracer.debug("TmpFile fileOutputStreamDirFileName="
                    + fileOutputStreamDirFileName + ", tmpProcessId=" + tmpProcessId);
              }
              //remember the tmpProcessId in case the process must be cancelled
              myRunningProcessIds.put(tmpProcessId, "");
              // Property outputs from the plugin. Only element [1] is read back, and when it is
              // non-empty it replaces wfVariables.
              OutputStream[] propertyOutputStreamArray = new OutputStream[5];
              for (int x = 0; x < 5; x++) {
                propertyOutputStreamArray[x] = new ByteArrayOutputStream();
              }

              // exceptionCaught marks any failed read. caughtException is set only when the module
              // has an error branch or scope, so the workflow still starts on its error path
              // instead of the failure being logged as a system problem.
              boolean exceptionCaught = false;
              Throwable caughtException = null;
              try {
                // The TransactionData sits in the static table only for the plugin call. The
                // finally below removes it whether the call succeeds, fails or returns on
                // shutdown.
                TransactionData tmpTA = new TransactionData(processId, workflowName, inputModuleNameAndId, "true", processId,
                    new LogTransactionData(), tagName);
                tmpTA.updateCurrentModule(inputModuleNameAndId, messageFile, IBISUtilsHandler.getCurrentDateAsStringPlusSeconds(),
                    workflowName, null);
                myRunningScheduledProcesses.put(tmpProcessId, tmpTA);
                // Counted before the call, so a failing read also uses up one of the
                // MaxFileNumbers slots.
                currentReadRetries++;

                if (debug) {
                  Tracer.debug("################################### 0.) process module=" + inputModuleName + "  ###################################");
                }
                //mapping only if the module has a system properties mapping or data assignments
                if (moduleData.hasSystemPropertiesMapping() || moduleData.hasDataAssignments()) {
                  //copy the system properties, processId, processIdFrom, workflowName etc
                  //into the wfVariables if mapping exists
                  updateWorkflowSystemProperties(wfVariables, workflowName, inputModuleName, inputModuleId,
                      processId, processId, processingData.getEmail(), "", tagName, false);
                  boolean tmpFilesAndWFVarsInMemory = true;
                  //mapping can request the file here - set an empty input
                  CoreExecutionData coreExecutionData = new CoreExecutionData();
                  coreExecutionData.setInputFileBAIS(new ByteArrayInputStream(new byte[0]));
                  // Mapping works on a copy so the handler returned by the model facade is not
                  // changed; the copy replaces the local reference, and property stream [0] is
                  // rebuilt from it.
                  moduleProperties = moduleProperties.copy();
                  doWFVariableMapping(wfVariables, tagName, workflowData, messageFile, inputModuleName,
                      tmpFilesAndWFVarsInMemory, isStreamProperties, coreExecutionData, moduleData, moduleVariableDefinitions,
                      moduleProperties, inputStreamArray, wfThreadName, false);
                  //update the properties stream array
                  propertyStreamArray[0] = moduleProperties.getInputStream();
                }
                if (isRemoteConnector) {
                  if (debug) {
                    Tracer.debug("Call remoteConnector ...");
                  }
                  try {
                    // For remote calls two plugins get server-side settings added to their
                    // properties: the database case-sensitivity flag and the mail TLS version.
                    // Other plugins pass unchanged to the alias step.
                    if (pluginName.equalsIgnoreCase("Database Connector")) {
                      //pass the server side setting to the remote connector
                      IBISPropertyHandler ph = new IBISPropertyHandler(propertyStreamArray[0]);
                      ph.setProperty("DBCaseSensitivityEnabled", ServerConfiguration.getBoolProperty(ServerConfiguration.ServerDBCaseSensitivityEnabled));
                      FastByteArrayOutputStream baos = new FastByteArrayOutputStream();
                      ph.writeAsXml(baos);
                      propertyStreamArray[0] = baos.getInputStream();
                    } else if (pluginName.equalsIgnoreCase("Mail Connector")) {
                      //pass the server side SSL/TLS setting to the remote connector
                      IBISPropertyHandler ph = new IBISPropertyHandler(propertyStreamArray[0]);
                      ph.setProperty("MailConnectorSupportedTLSversion", ServerConfiguration.getSupportedTLSVersionInMail());
                      FastByteArrayOutputStream baos = new FastByteArrayOutputStream();
                      ph.writeAsXml(baos);
                      propertyStreamArray[0] = baos.getInputStream();
                    }
                    //resolve alias credentials from the password manager
                    IBISPropertyHandler ph = new IBISPropertyHandler(propertyStreamArray[0]);
                    if (ph.getBoolProperty("IsAliasSelected") && StringUtil.isSet(ph.getProperty("Alias"))) {
                      String alias = ph.getProperty("Alias", "");
                      ph = getPasswordManagerData(ph, alias);
                    }
                    else if (pluginName.equalsIgnoreCase("WebDAV Connector")
                        && ph.getBoolProperty("webdav.AliasLogin")
                        && StringUtil.isSet(ph.getProperty("webdav.AliasName"))) {
                      String alias = ph.getProperty("webdav.AliasName");
                      ph = getPasswordManagerData(ph, alias);
                    }
                    FastByteArrayOutputStream baos = new FastByteArrayOutputStream();
                    ph.writeAsXml(baos);
                    propertyStreamArray[0] = baos.getInputStream();
                    // Remote executions are registered under "RemoteConnector_" plus the server
                    // class name and carry an IBISRemoteConnector built from the module
                    // properties.
                    PluginExecutorData data = new PluginExecutorData("RemoteConnector_" + ServerComponentRegistry.getInstance()
                        .getPluginEngine().getJavaServerClass(pluginName),
                        inputStreamArray, propertyStreamArray, outputStreamArray,
                        propertyOutputStreamArray, globalModuleData, messageFile, new IBISRemoteConnector(moduleProperties), tagName);
                    data.setWorkflow(workflowData);
                    data.setWorkflowSystemProperties(wfVariables);
                    ServerComponentRegistry.getInstance().getPluginExecutorManager().execute(data);
                  } catch (VelnonexShutdownException ex) {
                    if (debug) {
                      Tracer.debug("processWorkflow: execution not finished, shutdown, save in transaction for scheduled input connectors must be handled by the scheduling engine ...");
                    }
                    return result;
                  }
                } else {
                  try {
                    PluginExecutorData data = new PluginExecutorData(ServerComponentRegistry.getInstance().getPluginEngine().getJavaServerClass(pluginName),
                        inputStreamArray, propertyStreamArray, outputStreamArray,
                        propertyOutputStreamArray, globalModuleData, messageFile, tagName);
                    data.setWorkflow(workflowData);
                    data.setWorkflowSystemProperties(wfVariables);
                    ServerComponentRegistry.getInstance().getPluginExecutorManager().execute(data);
                  } catch (VelnonexShutdownException ex) {
                    if (debug) {
                      Tracer.debug("processWorkflow: execution not finished, shutdown, save in transaction for scheduled input connectors must be handled by the scheduling engine ...");
                    }
                    return result;
                  }
                }
                if (debug) {
                  Tracer.debug("0.) process module = " + inputModuleName + " .... OK");
                }
              } catch (Throwable e) {
                Throwable ex = e;
                if (ex instanceof NoDataFoundException) {
                  //no data found is not an error
                  if (debug) {
                    Tracer.debug("NoDataFoundException ignored ...");
                  }
                } else {
                  if (debug) {
                    Tracer.debug("Throwable caught during I_Plugin.execute()...", ex);
                  }
                  // A missing class becomes a "ClassWasNotFound" exception, so it is logged and
                  // reported like any other workflow error.
                  if (ex instanceof NoClassDefFoundError) {
                    ex = new VelnonexException("ClassWasNotFound", ex.getMessage());
                  }
                  // Log Workflow problems
                  if (!checkIfErrorBranchOrScopeExists(workflowData, moduleData.getModuleId())) {
                    boolean systemProblemLogged =
                        myController.logSystemProblemAndSendMessageToRootAndWorkflowOwner(user, ex, workflowName, workflowData,
                            inputModuleName, moduleData, processId);
                    if (!systemProblemLogged && inErrorCaseWriteToLog) {

                      //WriteInErrorCaseToLog
                      if (processId == null) {
                        processId = IBISController.generateNewProcessId();
                      }
                      writeWorkflowProblemToSystemLog(processId, workflowData, user, moduleData, ex, processId, tagName);
                    }
                    workflowProblemLogged = true;
                  } else {
                    caughtException = ex;
                  }
                  exceptionCaught = true; // mark an exception or an error occurred

                  //retry settings of the module
                  int retryNumberFrompH = moduleProperties.getIntProperty("RetryNumber", 0);
                  int retryIntervalFrompH = moduleProperties.getIntProperty("RetryInterval", 0);
                  Tracer.debugf("Retry Number from module property %d", retryNumberFrompH);
                  Tracer.debugf("Retry Interval from module property %d", retryIntervalFrompH);

                  if (processingData.isRetry()) {
                    myController.getCronJobInstance().startNextRetry(processingData.getRetryKey());
                  }
                  else if (retryNumberFrompH > 0) {
                    InputStream retryInputStream = (inputStreamArray != null) ? inputStreamArray[0] : new ByteArrayInputStream(new byte[0]);
                    RetryTask retryTask = RetryTaskFactory.createRetryTask(moduleData, workflowData, wfVariables,
                      retryInputStream, retryIntervalFrompH, retryNumberFrompH);

                    String errKey = null;
                    if(isRemoteConnector && (ex instanceof VelnonexException) && null != ((VelnonexException)ex).getNestedException()) {
                      errKey = ((VelnonexException)ex).getNestedException().getMessage();
                    }

                    //restart the module if the remote file connector refused the connection
                    if("File Connector".equals(globalModuleData.getPluginName()) &&
                        globalModuleData.getIsScheduled() &&
                        isRemoteConnector &&
                        (errKey != null) &&
                        errKey.contains("Connection refused")) {
                        retryTask.setRestartModule(true);
                    }
                    myController.getCronJobInstance().startRetry(retryTask);
                  }
                  // Keeps the pending retry entry alive. Once a read has failed, retryOK stays
                  // false for the rest of this call.
                  retryOK = false; //the retry must not be removed
                }
              } finally {
                myRunningScheduledProcesses.remove(tmpProcessId);
              }
              if (debug) {
                Tracer.debug("processWorkflow: retryOK=" + retryOK +
                    ", processingData.isRetry()=" + processingData.isRetry());
              }
              // Only a retry-driven call with no failed read clears its retry entry.
              if (retryOK) {
                if (processingData.isRetry()) {
                  myController.getCronJobInstance().removeRetry(processingData.getRetryKey());
                }
              }
              // flush and close the outputStream for getting the outputFile
              CoreHelper.flushAndCloseOutputStream(outputStreamArray[0]);
              //size of the module output
              validOutputBufferBytes = getAACExecutionDataFacade().getWFExecutionStreamSize(fileOutputStreamDirFileName);
              //avoid files for cancelled modules
              WorkflowData gWFData = myController.getWorkflowEngine().getWorkflowData(workflowName);
              // A read whose message file the workflow marks as stopped counts as empty, so no
              // workflow run starts and the loop ends.
              if (gWFData != null) {
                if (gWFData.isProcessStopped(messageFile)) {
                  if (debug) {
                    Tracer.debug("processWorkflow: module execution for scheduled module was cancelled");
                  }
                  validOutputBufferBytes = 0;
                }
              }
              if (debug) {
                Tracer.debug("Found bytes in outputStream = " + validOutputBufferBytes);
              }
              //no data was found in the first loop step: log the missing input
              if (validOutputBufferBytes == 0 &&
                      loopCnt == 1 && !workflowProblemLogged && inErrorCaseWriteToLog && !pluginName.equalsIgnoreCase("Workflow Starter")) {
                VelnonexException ex = new VelnonexException("MissingInputForScheduledWFStart");
                if (processId == null) {
                  processId = IBISController.generateNewProcessId();
                }
                writeWorkflowProblemToSystemLog(processId, workflowData, user, moduleData, ex, processId, tagName);
                workflowProblemLogged = true;
              }
              // Variables the plugin wrote back on property stream [1] replace the pass's
              // variables, so the started workflow sees the plugin's changes.
              if (((ByteArrayOutputStream) propertyOutputStreamArray[1]).size() > 0) {
                //overwrite the workflow properties
                wfVariables = new IBISPropertyHandler(new ByteArrayInputStream(((ByteArrayOutputStream) propertyOutputStreamArray[1]).toByteArray()));
              }
              // Java evaluates && before ||. The workflow starts when output exists and no
              // exception was caught, or for any Workflow Starter, or when an error branch or
              // scope holds the exception, or for a File Connector with no exception, empty output
              // and a ReadFileExists variable of "true".
              if (validOutputBufferBytes > 0 && 
                      !exceptionCaught || pluginName.equalsIgnoreCase("Workflow Starter") || caughtException != null ||
                      (pluginName.equalsIgnoreCase("FTP Connector") && !exceptionCaught && validOutputBufferBytes > 0) ||
                      (pluginName.equalsIgnoreCase("File Connector") && !exceptionCaught && 
                      validOutputBufferBytes == 0 && 
                      Boolean.parseBoolean(wfVariables.getProperty("ReadFileExists")))) {
                // The streams are dropped before the run; the workflow reads the message from the
                // temp stream by name.
                outputStreamArray = null;
                propertyStreamArray = null;
                // For this connector the id comes from the connector's last processed process id
                // for the module rather than from the loop.
                if (pluginName.equals("velnonex IS Connector")) {
                  processId = IBISBaseConnector.getLastProcessedProcessId(inputModuleName);
                }
                //generate a processId if none is set yet
                if (processId == null || processId.equalsIgnoreCase("0")) {
                  processId = IBISController.generateNewProcessId();
                  if (debug) {
                    Tracer.debug("Start processWorkflow: PID processingData=" + processingData);
                  }
                  processingData.setProcessId(processId);
                  if (debug) {
                    Tracer.debug("End processWorkflow: PID processingData=" + processingData);
                  }
                }
                if (((ByteArrayOutputStream) propertyOutputStreamArray[1]).size() > 0) {
                  //overwrite the workflow properties
                  wfVariables = new IBISPropertyHandler(new ByteArrayInputStream(((ByteArrayOutputStream) propertyOutputStreamArray[1]).toByteArray()));
                }
                //write wf logs before the current wf is started
                if (!result.getLogDataList().isEmpty()) {
                  try {
                    boolean isAsynchronousProcess = processingData.isAsynchronousProcessCheckBothVariables();
                    IBISController.getInstance().postProcessWorkflow(workflowName,
                        inputModuleName, result, tagName, isAsynchronousProcess);
                  } catch (Exception ex) {
                    if (debug) {
                      Tracer.debug("Ignore error during postProcessWorkflow", ex);
                    }
                  }
                  result.getLogDataList().clear();
                }
                try {
                  if (caughtException == null) {
                    // ignoreFirstModule is true because the input module already ran; the workflow
                    // reads its message from the temp stream named by fileOutputStreamDirFileName.
                    WorkflowExecutionResult tmpResult = executeWorkflow(
                        true,
                        null,
                        null,
                        null,
                        "",
                        user, workflowName, moduleData,
                        processId, false, false, wfVariables, false, timeoutKey,
                        fileOutputStreamDirFileName, processingData, null);
                    result = processLogDataList(tmpResult, result);
                  } else {
                    // The held exception goes to the error-branch variant, which runs the workflow
                    // synchronously along the failed module's error path.
                    WorkflowExecutionResult tmpResult = executeWorkflowForErrorBranchOrScope(null, user, workflowName,
                        moduleData, processId, wfVariables,
                        fileOutputStreamDirFileName, processingData, caughtException);
                    result = processLogDataList(tmpResult, result);
                  }
                } finally {
                  getAACExecutionDataFacade().removeWFExecutionStreamForWorkflowStart(fileOutputStreamDirFileName);
                  fileOutputStreamDirFileName = null;
                  myRunningProcessIds.remove(tmpProcessId);
                }
                // An error result ends the loop except for the two WrongWFConfigurationMMInput
                // keys and for scheduled, non-directory File Connectors with IgnoreFailures while
                // reads remain. For example, with MaxFileNumbers 3, failures on reads 1 and 2
                // continue, and after read 3 the limit check below stops.
                if (result instanceof WorkflowExecutionErrorResult) {
                  VelnonexException tmpException = ((WorkflowExecutionErrorResult) result).getException();
                  boolean breakProcessing = true;
                  if (tmpException.getErrorKey().contains("WrongWFConfigurationMMInput")
                      || tmpException.getErrorKey().contains("WrongWFConfigurationMMInputRetry")) {
                    if (debug) {
                      Tracer.debug("Ignore WrongWFConfigurationMMInput/Retry");
                    }
                    breakProcessing = false;
                  }
                  // scheduled file connectors that ignore failures go on reading
                  // while the maximum file number is not reached
                  else if ("File Connector".equals(globalModuleData.getPluginName()) &&
                          moduleProperties.getBoolProperty("SCHEDULER") &&
                          !moduleProperties.getBoolProperty("DirectoryMode") &&
                          currentReadRetries < maximalReadRetries &&
                          moduleProperties.getBoolProperty("IgnoreFailures")) {
                    if (debug) {
                      Tracer.debug("Ignore WrongWFConfigurationMMInput/Retry");
                    }
                    breakProcessing = false;
                  }

                  if (breakProcessing) {
                    if (debug) {
                      Tracer.debug("Error occurred during executeWorkflow ... break");
                    }
                    break;
                  }
                }
              } else if (fileOutputStreamDirFileName != null) {
                getAACExecutionDataFacade().removeWFExecutionStreamForWorkflowStart(fileOutputStreamDirFileName);
                fileOutputStreamDirFileName = null;
              }
              // With a MaxFileNumbers limit the loop runs until the limit is reached. The three
              // streaming connectors below keep reading until a read comes back empty. Any other
              // plugin reads one message per pass.
              if (maximalReadRetries > 0) {
                if (debug) {
                  Tracer.debug("maximalReadRetries = " + maximalReadRetries + ", currentReadRetries = " + currentReadRetries);
                }
                if (currentReadRetries < maximalReadRetries) {
                  if (debug) {
                    Tracer.debug("Process more messages, currentReadRetries < maximalReadRetries");
                  }
                  // A null id makes the next read use the "0" placeholder and get a fresh id when
                  // it yields data.
                  processId = null; 
                } else {
                  if (debug) {
                    Tracer.debug("Stop message processing, currentReadRetries >= maximalReadRetries");
                  }
                  break;
                }
              } else if (pluginName.equals("velnonex IS Connector") ||
                      pluginName.equals("JMS Connector") || pluginName.equals("VFS Connector")) {
                if (debug) {
                  Tracer.debug("Process more than one message ... "+pluginName);
                }
                // Between messages of a streaming connector the thread's execution data is cleaned
                // up, using this workflow's watch/test mode flag.
                boolean isWatchMode = ServerComponentRegistry.getInstance().getEventManager().
                        isWatchTestModeActive(workflowData.getWorkflowName());
                getAACExecutionDataFacade().cleanupDataAfterWorkflowExecution(
                    Thread.currentThread().getName(), isWatchMode);
                //Continue message processing for the above input connectors
                processId = null;
              } else {
                if (debug) {
                  Tracer.debug("Process only one message ... "+pluginName);
                }
                break;
              }
            }
          } while (!toDoListOfPartnerIds.isEmpty());
        } else if (pluginName.equalsIgnoreCase("Wait")) {
          if (debug) {
            Tracer.debug("Process Wait Module");
          }
          //Wait task processing
          processScheduledWaitingModule(processingData, workflowData, moduleData, tagName, result, debug,
              workflowName, inputModuleName, user, processId);
        } else {
          if (debug) {
            Tracer.debug("Process output/medium connector");
          }
          processScheduledOutputMediumConnector(processingData, workflowData, moduleData, tagName,
              result, debug, workflowName, inputModuleName, user);
        }
      }
    } else {
      // Timeout calls and the Multiplexer and Task Generator plugins are handed whole to the
      // controller's timeout processing with the original ids and streams.
      if (debug) {
        Tracer.debug("Start the workflow processing for timeout handling");
      }
      WorkflowExecutionResult tmpResult = myController.processModuleTimeout(workflowData, moduleData, 
          parmProcessId, parmGlobalProcessId, parmInputStreamArray, parmWorkflowSystemProperties, timeoutKey,
          processingData);
      result = processLogDataList(tmpResult, result);
    }
    } catch (Exception ex) {
      Tracer.error("Exception in processWorkflow", ex);
    } finally {
      IBISBaseConnector.removeLastProcessedFilesForModule(inputModuleName, pluginName);
      if (fileOutputStreamDirFileName != null) {
        getAACExecutionDataFacade().removeWFExecutionStreamForWorkflowStart(fileOutputStreamDirFileName);
      }
      if (tmpProcessId != null) {
        myRunningProcessIds.remove(tmpProcessId);
      }
    }
    return result;
  }

    /**
     * Adds AliasUserName and AliasPassword to ph in place and returns the same handler; an alias
     * the password manager does not know leaves ph unchanged.
     */
    private IBISPropertyHandler getPasswordManagerData(IBISPropertyHandler ph, String alias) throws IOException
    {
	  //Search for existing AliasPassword
        PasswordManagerData pmData = ServerComponentRegistry.getInstance().getDataFacade().getConfigurationDataFacade().getPasswordDataFromAlias(alias);
      
	  //Add the AliasPassword and AliasUserName to the property handler
	  if (pmData!=null)
	  {
        ph.setProperty("AliasUserName", pmData.getUserName());
	     ph.setProperty("AliasPassword",pmData.getPassword());
	  }
	  return ph;
    }

    /*
     * This method is used to handle the waiting workflows of an output-medium connector.
     * Saved workflows are in the caching layer as a collection of BinaryPath.
     */
    private void processScheduledOutputMediumConnector(ProcessingData processingData, WorkflowData workflowData, WorkflowModuleData moduleData, String tagName, WorkflowExecutionResult result, boolean debug, String workflowName, String inputModuleName, String user) throws IOException
    {
        if (Tracer.isDebugEnabled())
            Tracer.debug("processScheduledOutputMediumConnector:");

        // Waits of this module are persisted under "<work dir>/<module name in lower case>(", for
        // example "/w/order/out(" for module "Out". sortWaitPaths orders them by the number after
        // the last "_". Each wait is resumed, then deleted from the log database and the wait
        // store.
        String prefixPath = workflowData.getWorkDirectory()+File.separator+inputModuleName.toLowerCase()+"(";

        Map<Long, String> waitPaths = sortWaitPaths(getAACExecutionDataFacade().getPersistedWaitPaths(prefixPath));
        

        for (long l : waitPaths.keySet())
        {
            String waitPath = waitPaths.get(l);
            if (debug)
            {
                Tracer.debug("processScheduledOutputMediumConnector: waitPath = " + waitPath);
            }

            // The logs of the previous resumed wait are posted before the next one starts; the
            // last wait's logs are posted after the loop.
            boolean isAsynchronousProcess = processingData.isAsynchronousProcessCheckBothVariables();

            // do system logging
            doSystemLogging(tagName, result, debug, workflowName, inputModuleName, isAsynchronousProcess);

            // The process id embedded between '@' signs in the path becomes the id of the resumed
            // run.
            String processId = getProcessId(waitPath);   
            InputStream[] inputMessageStreams = {getAACExecutionDataFacade().getWaitInputStream(waitPath)};
        
            // A wait's variables sit beside its message under the same path plus ".wfsp".
            IBISPropertyHandler workflowSystemProperties = getAACExecutionDataFacade().getWaitVariables(waitPath+".wfsp");
            
            WorkflowExecutionResult tmpResult = myController.executeWorkflow(false, inputMessageStreams, null, null, "", user,
                        workflowName, moduleData, processId, false, false, workflowSystemProperties, false, "", processingData);

             // The message stream is closed only after executeWorkflow has consumed it.
             CoreHelper.closeInputStream(inputMessageStreams[0]);
             
             result =  processLogDataList(tmpResult, result);
             if (debug && result instanceof WorkflowExecutionErrorResult)
                 Tracer.debug("Error occurred during executeWorkflow ... ");
             if (debug)
                 Tracer.debug("Delete waitings from cache, logsDB");
             
             // The waiting entry is deleted from the process log, and the message and variables
             // from the wait store, so the same wait is not resumed on the next schedule.
             myController.getLoggerInstance().logsDAO.deleteWaiting(Long.valueOf(processId).longValue(), getFileNameFromPath(waitPath));
             
             getAACExecutionDataFacade().removeWaitStream(waitPath,null);
             getAACExecutionDataFacade().removeWaitVariables(waitPath+".wfsp",null);
        }

        // post the logs of the last resumed wait
        doSystemLogging(tagName, result, debug, workflowName, inputModuleName, processingData.isAsynchronousProcessCheckBothVariables());
        
	    if (Tracer.isDebugEnabled())
	    	Tracer.debug("processScheduledOutputMediumConnector: end");  


    }

    /*
     * This method is used to handle the waiting workflows of a waiting module
     * for the given process id.
     * Saved workflows are in the caching layer as a collection of BinaryPath.
     */
    private void processScheduledWaitingModule(ProcessingData processingData, WorkflowData workflowData, WorkflowModuleData moduleData, String tagName, WorkflowExecutionResult result, boolean debug, String workflowName, String inputModuleName, String user, String processId) throws IOException
    {
        if (Tracer.isDebugEnabled())
            Tracer.debug("processScheduledWaitingModule:");

        // Uses the same prefix and ordering as for output/medium connectors. Only paths whose
        // embedded process id equals the given id are resumed, and the timeout key of
        // processingData is passed on.
        String prefixPath = workflowData.getWorkDirectory()+File.separator+inputModuleName.toLowerCase()+"(";

        Map<Long, String> waitPaths = sortWaitPaths(getAACExecutionDataFacade().getPersistedWaitPaths(prefixPath));
        

        for (long l : waitPaths.keySet())
        {
            String waitPath = waitPaths.get(l);
            String waitProcessId = getProcessId(waitPath);
            // A string comparison, so "0123" and "123" count as different ids.
            if (waitProcessId.equals(processId))
            {
                if (debug)
                {
                    Tracer.debug("processScheduledWaitingModule: waitPath = " + waitPath);
                }

                boolean isAsynchronousProcess = processingData.isAsynchronousProcessCheckBothVariables();

                // do system logging
                doSystemLogging(tagName, result, debug, workflowName, inputModuleName, isAsynchronousProcess);

                   
                InputStream[] inputMessageStreams = {getAACExecutionDataFacade().getWaitInputStream(waitPath)};
            
                IBISPropertyHandler workflowSystemProperties = getAACExecutionDataFacade().getWaitVariables(waitPath+".wfsp");
                
                WorkflowExecutionResult tmpResult = myController.executeWorkflow(false, inputMessageStreams, null, null, "", user,
                            workflowName, moduleData, processId, false, false, workflowSystemProperties, false, 
                            processingData.getTimeoutKey(), processingData);
    
                 CoreHelper.closeInputStream(inputMessageStreams[0]);
                 
                 result =  processLogDataList(tmpResult, result);
                 if (debug && result instanceof WorkflowExecutionErrorResult)
                     Tracer.debug("Error occurred during executeWorkflow ... ");
                 if (debug)
                     Tracer.debug("Delete waitings from cache, logsDB");
                 
                 // processId equals the wait's id here, so exactly this wait's process log entry
                 // is deleted.
                 myController.getLoggerInstance().logsDAO.deleteWaiting(Long.valueOf(processId).longValue(), getFileNameFromPath(waitPath));
                 
                 getAACExecutionDataFacade().removeWaitStream(waitPath,null);
                 getAACExecutionDataFacade().removeWaitVariables(waitPath+".wfsp",null);
            }
        }

        // post the logs of the last resumed wait
        doSystemLogging(tagName, result, debug, workflowName, inputModuleName, processingData.isAsynchronousProcessCheckBothVariables());
        
	    if (Tracer.isDebugEnabled())
	    	Tracer.debug("processScheduledWaitingModule: end");  


    }

    private String getFileNameFromPath(String waitPath)
	{
		// The last path component by java.io.File rules; the process log records the waiting entry
		// under this name.
		return new File(waitPath).getName();
	}

    /**
     * Posts the collected logs through the controller and clears the list. An empty list means
     * nothing to do, and posting errors are only traced.
     */
    private void doSystemLogging(String tagName, WorkflowExecutionResult result, boolean debug, String workflowName, String inputModuleName, boolean isAsynchronousProcess)
    {
        if (Tracer.isDebugEnabled())
            Tracer.debug( "doSystemLogging:" );

        // do system logging
        if (!result.getLogDataList().isEmpty())
        {
            if (debug)
                Tracer.debug( "doSystemLogging: logDataList = " + result.getLogDataList() );

            try
            {
                IBISController.getInstance().postProcessWorkflow(workflowName, inputModuleName, result, tagName, isAsynchronousProcess);
            }
            catch (Exception ex)
            {
                if (debug)
                    Tracer.debug( "doSystemLogging: Ignore error during postProcessWorkflow", ex);
            }

            result.getLogDataList().clear();
        }
    }

    private String getProcessId(String waitPath)
    {
        if (Tracer.isDebugEnabled())
            Tracer.debug("getProcessId: waitPath=" + waitPath);

        // process id is enclosed between the first and the last '@'
        String oldProcessId = "0";
        // Takes the text between the first and last '@'. For example "out(3)@4711@x_9" gives
        // "4711", while a path with fewer than two '@' gives "0".
        int index1 = waitPath.indexOf("@");
        int index2 = waitPath.lastIndexOf("@");
        if (index1 != -1 && index2 != -1 && index1 != index2)
            oldProcessId = waitPath.substring(index1 + 1, index2);

        if (Tracer.isDebugEnabled())
            Tracer.debug("getProcessId: oldProcessId = "+oldProcessId);
        
        return oldProcessId;
    }

    private String getUser(WorkflowData workflowData, WorkflowModuleData moduleData)
    {
        // Only the empty string falls back to the module user; a null workflow user is returned as
        // null.
        String user = workflowData.getUser();

        if ("".equals(user))
            user = moduleData.getUser();

        return user;
    }

    private TreeMap<Long, String> sortWaitPaths(Collection<BinaryPath> paths)
    {
        if (Tracer.isDebugEnabled())
            Tracer.debug("sortWaitPaths: before sort" + (paths.size() < 50 ? "sortedPaths = " + paths : "sortedPaths.size = " + paths.size()));

        // Sorted ascending by the numeric suffix after the last "_"; for example "...@4711@x_1700"
        // has key 1700. ".wfsp" variable paths and paths without a numeric suffix are left out,
        // and a later path with the same number replaces an earlier one.
        TreeMap<Long, String> sortedPaths = new TreeMap<Long, String>();
        for (BinaryPath binaryPath : paths)
        {
            String path = binaryPath.toString();
            if (!path.endsWith(".wfsp"))
            {
                try
                {
                    sortedPaths.put(Long.parseLong(path.substring(path.lastIndexOf("_") + 1)), path);
                }
                catch (NumberFormatException ex)
                {
                    if (Tracer.isDebugEnabled())
                        Tracer.debug("processWorkflow: ignore, path =  " + path, ex);
                }
            }
        }

        if (Tracer.isDebugEnabled())
            Tracer.debug("processScheduledOutputMediumConnector: after sort" + (sortedPaths.size() < 50 ? "sortedPaths = " + sortedPaths : "sortedPaths.size = " + sortedPaths.size()));
        return sortedPaths;
    }

	/**
	 * executed before module is executed.
	 * It counts SystemConnections and checks them against the license.
	 * @param moduleData
	 * @param workflowData
	 * @param processId
	 * @param globalProcessId
	 * @param userName
	 * @param previousModuleNameAndId
	 * @param nextModuleNameAndId
	 * @param propertyHandler
	 * @param tagName
	 * @return
	 */
	public boolean checkSystemConnectionInLicenseBeforeExecute(WorkflowModuleData moduleData, WorkflowData workflowData, String processId, String globalProcessId, String userName, String previousModuleNameAndId, String nextModuleNameAndId, IBISPropertyHandler propertyHandler, String tagName)
	{
	        if (Tracer.isDebugEnabled())
                Tracer.debug("checkSystemConnectionInLicenseBeforeExecute(...)");

        // A connection that fits the license passes at once. A failing one is tolerated for one
        // week, counted from the first failure this instance recorded, with a log entry and a mail
        // each time; after that, false is returned. For example, with the first failure on day 0,
        // a failure on day 3 passes and one on day 8 fails.
        boolean licenseCheckOK = myController.getWorkflowEngine().getSystemConnections().updateSCIdentifier(moduleData.getGlobalModuleData(), propertyHandler, false, false);
        if (!licenseCheckOK)
        {
            long currentTime = System.currentTimeMillis();
            if (Tracer.isDebugEnabled())
                Tracer.debug("currentTime=" + currentTime + ", myLastTimeLicenseProblem=" + this.myLastTimeLicenseProblem);

            if (myLastTimeLicenseProblem == 0L)
                myLastTimeLicenseProblem = currentTime;

            // last error in last week?
            if (currentTime - myLastTimeLicenseProblem < (60L * 60L * 1000L * 24L * 7L))
            {
                if (Tracer.isDebugEnabled())
                    Tracer.debug("Ignore license error, last error in last week");
                licenseCheckOK = true;

                try
                {
                    // Write entry to log

                    this.myController.getWorkflowEngine().getSystemConnections().updateSCIdentifier(moduleData.getGlobalModuleData(), propertyHandler, false, true);

                    String workflowName = workflowData.getWorkflowName();
                    String moduleNameAndId = moduleData.getModuleName() + "(" + moduleData.getModuleId() + ")";

                    String currentLogTime = IBISUtilsHandler.getCurrentDateAsStringPlusSeconds();
                    VelnonexException ex = new VelnonexException("WrongLicenseConnectorCount");
                    String errorString = ex.getFormattedMessageForLog();
                    // The "NotOK" workflow log line carries the current and child WFC section ids
                    // from the properties, each defaulting to 0.
                    myController.getLoggerInstance().logWorkflowMessage(workflowName, processId, moduleNameAndId, "", previousModuleNameAndId, nextModuleNameAndId, "NotOK", currentLogTime, currentLogTime, errorString, globalProcessId, propertyHandler.getLongProperty("_hidden.ISWFConnector.SectionID.current", 0L), propertyHandler.getLongProperty("_hidden.ISWFConnector.SectionID.child", 0L));
                    LogData logData = new LogData(processId, workflowName, "NotOK", userName, moduleNameAndId,
                            userName, moduleNameAndId, "",
                            "", "0", "", "", "0", currentLogTime, currentLogTime, currentLogTime, errorString, globalProcessId, false, tagName);
                    Vector<LogData> logDataList = new Vector<LogData>();
                    logDataList.add(logData);
                    myController.getLoggerInstance().logMessage(userName, logDataList, workflowData, moduleData.getModuleName());

                    // send mail
                    IBISController.getInstance().sendMessageToRootAndWorkflowOwner(workflowData, workflowData.getWorkflowName(), processId, moduleNameAndId, currentLogTime, errorString, ServerConfiguration.getProperty(ServerConfiguration.MonitoringSMTPPropertiesDefault));
                }
                catch (Exception ex)
                {
                    Tracer.warn("checkSystemConnectionInLicenseBeforeExecute: error wrting entry to system log", ex);
                }
            }
        }

        if (Tracer.isDebugEnabled())
            Tracer.debug("checkSystemConnectionInLicenseBeforeExecute: return=" + licenseCheckOK);

        return licenseCheckOK;		
	}

    /**
     * Outside local test mode the lookup order is: for a tag other than "head", the active-tag
     * cache, then the version engine's module for that tag; then the server's current module data;
     * finally the module found by id in the workflow frame. In local test mode the run's own
     * modules, keyed by lower-case name, come first. Returns null if no source knows the module.
     */
    public GlobalModuleData readGlobalModuleData(IBISWorkflowEngine workflowEngine, String moduleName, String moduleId, String moduleVersion, String tagName, boolean isLocalTestMode, Hashtable<String, GlobalModuleData> runningLocalTestModules, WorkflowData workflowData)
    {

        if (Tracer.isDebugEnabled())
            Tracer.debug("readGlobalModuleData( ... moduleName=" + moduleName + ", moduleVersion=" + moduleVersion + ", tagName=" + tagName + ", isLocalTestMode=" + isLocalTestMode + " ...)");

        if (!isLocalTestMode)
        {

            // 1. ist tag bekannt ... falls ja, dann versuche über tag die
            // richtige moduleversion zu ermitteln
            if ((tagName != null && !tagName.equalsIgnoreCase("head")))
            {
                GlobalModuleData returnModuleData = workflowEngine.getActiveModuleData(moduleName);
                if (returnModuleData != null)
                {
                    if (Tracer.isDebugEnabled())
                        Tracer.debug("readGlobalModuleData: module found in activeTag-cache, moduleVersion=" + returnModuleData.getVersion());
                    return returnModuleData;
                }

                returnModuleData = workflowEngine.getVersionEngine().getModuleDataForTag(moduleName, tagName);
                if (returnModuleData != null)
                {
                    if (Tracer.isDebugEnabled())
                        Tracer.debug("readGlobalModuleData: moduleVersion found for given tagName, moduleVersion=" + returnModuleData.getVersion());

                    return returnModuleData;
                }
            }

            // 2. no tag known/unknown, use version of
            // module at server machine
            GlobalModuleData tmpModuleData = workflowEngine.getModuleData(moduleName);
            if (tmpModuleData == null)
                tmpModuleData = getGlobalModuleDataForWorkflowFrame(moduleId, workflowData);

            return tmpModuleData;
        }
        else
        {
            // check if module is on server in local test mode

            GlobalModuleData testModuleData = null;
            if (runningLocalTestModules != null)
                testModuleData = runningLocalTestModules.get(moduleName.toLowerCase());
            else
            {
                if (Tracer.isDebugEnabled())
                    Tracer.debug("readGlobalModuleData: isLocalTestMode ... runningLocalTestModules==null");
            }

            // if yes, use local moduledata
            if (testModuleData != null)
            {
                if (Tracer.isDebugEnabled())
                    Tracer.debug("readGlobalModuleData: isLocalTestMode ... use local testModuleData");
                return testModuleData;
            }

            // if no ... use server local version
            if (Tracer.isDebugEnabled())
                Tracer.debug("readGlobalModuleData: isLocalTestMode use server local moduleData");
            GlobalModuleData tmpModuleData = workflowEngine.getModuleData(moduleName);
            if (tmpModuleData == null)
                tmpModuleData = getGlobalModuleDataForWorkflowFrame(moduleId, workflowData);

            return tmpModuleData;
        }

    }

    private GlobalModuleData getGlobalModuleDataForWorkflowFrame(String moduleId, WorkflowData workflowData)
    {
        // Finds the module by id in the workflow frame and returns its global data, or null when
        // the frame has no module with that id.
        WorkflowModuleData moduleDataForWorkflowFrame = IBISWorkflowEngine.getModuleDataForWorkflowFrame(workflowData, moduleId);
        return moduleDataForWorkflowFrame != null ? moduleDataForWorkflowFrame.getGlobalModuleData() : null;        
    }

    /*
     * check if on workflow frame we find an error branch/scope
     * for the given module id
     */
	public boolean checkIfErrorBranchOrScopeExists(WorkflowData workflowData, String moduleId)
	{

		// get module data for module id
		WorkflowModuleData moduleData = myController.getWorkflowEngine().getModuleDataForWorkflowDataAndModuleId(workflowData.getWorkflowName(), workflowData, moduleId, workflowData.getModuleList());
		// Without module data for the id there can be no error path, so the answer is false.
		if (moduleData == null)
		{
			if(Tracer.isDebugEnabled())
				Tracer.debug("checkIfErrorBranchOrScopeExists: moduleData == null" );

			return false;
		}

		// An error output key other than "0" means an error branch is wired to the module.
		String errorObjectOutKey = moduleData.getErrorObjectOutKey();
		if (errorObjectOutKey != null && !errorObjectOutKey.equals("0"))
		{
			if (Tracer.isDebugEnabled())
				Tracer.debug("checkIfErrorBranchOrScopeExists: error branch found for moduleId=" + moduleId );
			return true;
		}

		// The frame analysis lists loop and scope entry modules. A parent scope id not among them
		// is replaced by the next real parent scope, and any parent scope found counts as an error
		// scope.
		WorkflowFrameModulesContainer workflowFrameModulesContainer = new WorkflowFrameModulesContainer();
		IBISWorkflowEngineHelper.analyzeLoopModuleList(workflowFrameModulesContainer, workflowData);
		Hashtable<String, Element> loopModuleInputList = workflowFrameModulesContainer.getLoopModuleInputList();

		String moduleParentScopeId = moduleData.getScopeOutKey();
		if (StringUtil.isSet(moduleParentScopeId) && !loopModuleInputList.containsKey(moduleParentScopeId))
		{
			if (Tracer.isDebugEnabled())
				Tracer.debug("checkIfErrorBranchOrScopeExists: read parentScopeId moduleId=" + moduleParentScopeId );

			moduleParentScopeId = IBISDemultiplexerHelper.getNextParentScopeId(moduleParentScopeId, workflowFrameModulesContainer);
		}

		if (StringUtil.isSet(moduleParentScopeId))
		{
			if (Tracer.isDebugEnabled())
				Tracer.debug("checkIfErrorBranchOrScopeExists: error scope found for moduleId=" + moduleId );
			return true;
		}

		return false;
	}

	public WorkflowExecutionResult executeWorkflow(boolean ignoreFirstModule, InputStream[] inputMessageStream, OutputStream outputMessageStream, OutputStream outputMessageStream2, String messageFileName, String email, String workflowName,
            WorkflowModuleData parmInputModuleData, String processId, boolean isInModuleTimeout, boolean isSynchronCall, IBISPropertyHandler workflowSystemProperties, boolean paramTestWorkflowMode, String timeoutKey, ProcessingData processingData)
    {
	    // The short overload passes null for the scheduler input file and for the error, so the
	    // run starts normally.
	    return executeWorkflow(ignoreFirstModule, inputMessageStream, outputMessageStream, outputMessageStream2, messageFileName, email, workflowName,
                parmInputModuleData, processId, isInModuleTimeout, isSynchronCall, workflowSystemProperties, paramTestWorkflowMode, timeoutKey, null, processingData, null);
    }

    public WorkflowExecutionResult executeWorkflowForErrorBranchOrScope(InputStream[] inputMessageStream, String userName,
            String workflowName, WorkflowModuleData parmInputModuleData, String processId,
            IBISPropertyHandler workflowSystemProperties, String inputFileDirNameFromScheduler, ProcessingData processingData, Throwable errorException)
    {
        // Error-path runs skip the first module, run synchronously and carry the exception, so the
        // executor can route into the error branch or scope.
        return executeWorkflow(true, inputMessageStream, null, null, "", userName, workflowName,
                parmInputModuleData, processId, false, true, workflowSystemProperties, false, "", inputFileDirNameFromScheduler,
                processingData, errorException);
    }

    public WorkflowExecutionResult executeWorkflow(boolean ignoreFirstModule, InputStream[] inputMessageStream, OutputStream outputMessageStream, OutputStream outputMessageStream2, String messageFileName, String email, String workflowName,
            WorkflowModuleData parmInputModuleData, String processId, boolean isInModuleTimeout, boolean isSynchronCall, IBISPropertyHandler workflowSystemProperties, boolean paramTestWorkflowMode, String timeoutKey, String inputFileDirNameFromScheduler, ProcessingData processingData, Throwable parmErrorException)
    {
        // A new executor holds all run state for each call; this class passes itself so the
        // executor can call back into the helpers here.
        WorkflowExecutor executor = new WorkflowExecutor(this, ignoreFirstModule, inputMessageStream, outputMessageStream,
                outputMessageStream2, messageFileName, email, workflowName, parmInputModuleData, processId, isInModuleTimeout, isSynchronCall,
                workflowSystemProperties, paramTestWorkflowMode, timeoutKey, inputFileDirNameFromScheduler, processingData, parmErrorException);

        return executor.executeWorkflow();
    }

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
        // The end module must be paired with a begin module; an unset id means there is no scope
        // to close and nothing happens.
        if (!StringUtil.isNotSet(startLoopModuleId)) {

            // find type of module
            String startLoopType = workflowFrameModulesContainer.getModuleTypeOfLoopInputModule(startLoopModuleId);

            if (Tracer.isDebugEnabled()) {
                Tracer.debug("LoopEnd for " + moduleData.getModuleId() + ", startLoopModuleId=" + startLoopModuleId + ", startLoopType=" + startLoopType);
            }
            // Only Scope, ForEachLoop and TransactionScope ends are recorded; other loop types
            // pass through unchanged.
            if (startLoopType != null && (startLoopType.equalsIgnoreCase("Scope")
                                        || startLoopType.equalsIgnoreCase("ForEachLoop")
                                        || startLoopType.equalsIgnoreCase("TransactionScope"))) {
                if (Tracer.isDebugEnabled()) {
                    Tracer.debug("Scope-end for scopeId=" + startLoopModuleId + ", VarFile=" + inputFile + ".wfsp");
                }
                // Records which scope ended, with the message file and its ".wfsp" variable file,
                // for the caller's success handling.
                scopeSuccessDataList.add(new ScopeSuccessData(startLoopModuleId, moduleData.getModuleId(), inputFile, inputFile + ".wfsp"));


                // commit transaction, if it is a transaction scope
                if (startLoopType.equalsIgnoreCase("TransactionScope")) {
                    // The transaction is committed and then dropped from all three caches, so
                    // neither its timeout nor its start time is seen afterwards; a scope already
                    // removed is skipped.
                    IBISTransaction transaction = transactionScopeCacheList.get(startLoopModuleId);
                    if (transaction != null) {
                        if (Tracer.isDebugEnabled()) {
                            Tracer.debug("executeTA commit for " + startLoopModuleId);
                        }
                        transaction.commit();
                        transactionScopeCacheList.remove(startLoopModuleId);
                        transactionScopeStartCacheList.remove(startLoopModuleId);
                        transactionScopeTimeoutCacheList.remove(startLoopModuleId);
                    }
                }


                // restore scope variables, unless it is a foreach loop
                if (!startLoopType.equalsIgnoreCase("ForEachLoop")) {

                    // if it is a Scope remove all local variables
                    WorkflowVariableDefinitions scopeVariableDefinitions = workflowFrameModulesContainer.getScopeVariableDefinitions().get(startLoopModuleId);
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

    public String mergeVariablesForMuxProcessFIFOFromOneInput(IBISPropertyHandler workflowSystemProperties, String tagName,
            Vector<String> processFromThisConnectionFileNames, String tmpMuxInputFilename, IBISPropertyHandler tmpMuxInputVariables, String tmpMuxWFVariableName) {
        // Copies tmpMuxWFVariableName from the mux input only when the input file name contains
        // none of the changed file names. For example, input "mux@5@a" with changed name "@5@"
        // skips the copy and keeps the tag.
        boolean mergeProperty = true;
        for (String changedProcessIdFileName : processFromThisConnectionFileNames) {
            if (tmpMuxInputFilename.contains(changedProcessIdFileName)) {
                mergeProperty = false;
            }
        }
        if (mergeProperty) {
            workflowSystemProperties.setProperty(tmpMuxInputVariables.get(tmpMuxWFVariableName));
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("Mux: set property because processFromThisConnection is active ..." + tmpMuxWFVariableName);
            }
            // After a copy, an ISTagName that is set and differs from the current tag (ignoring
            // case) becomes the returned tag.
            String tmpIsISTagName = workflowSystemProperties.getProperty("ISTagName");
            if (StringUtil.isSet(tmpIsISTagName) && (tagName == null || !tmpIsISTagName.equalsIgnoreCase(tagName))) {
                tagName = tmpIsISTagName;
                if (Tracer.isDebugEnabled()) {
                    Tracer.debug("Mux: set new tagName=" + tagName);
                }
            }
        }
        return tagName;
    }

    public String updateSLandQMForMuxProcessFIFOFromOneInput(String newProcessId,
                    IBISPropertyHandler muxModulePH, Vector<String> processFromThisConnectionChangedProcessIds) {
        // value of the last module property matching the pattern (xxx)_ProcessFromThisConnection
        String processFromThisConnection = null;
        // check that we have an active processFromThisConnection again
        if (muxModulePH != null) {
            // Returns the value of the last property whose name ends with
            // ")_ProcessFromThisConnection", or null. For each such property, every changed
            // process id is rewritten to newProcessId in the process log and the system log.
            Properties allMuxModuleProperties = muxModulePH.toProperties();
            for (Enumeration e = allMuxModuleProperties.keys(); e.hasMoreElements();) {
                String name = (String) e.nextElement();
                if (name.endsWith(")_ProcessFromThisConnection")) {
                    processFromThisConnection = allMuxModuleProperties.getProperty(name);
                    if (Tracer.isDebugEnabled()) {
                        Tracer.debug("Mux: active processFromThisConnection=" + processFromThisConnection);
                    }
                    
                    // update processId in the logs for all the formerly changed processIds
                    for (String changedProcessId : processFromThisConnectionChangedProcessIds) {
                        // Ids are parsed as long, so a non-numeric id throws NumberFormatException
                        // to the caller.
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
        // The asynchronous call works on a copy, so the stack removals and markers below do not
        // reach the caller's variables.
        IBISPropertyHandler tmpWFCVariables = workflowSystemProperties.copy();
        
        boolean isCreateNewProcessId = false;
        // CreateNewProcessId counts only when the property exists; otherwise the caller's process
        // id is reused for the started workflow.
        if (modulePH.getProperty("CreateNewProcessId") != null) {
            isCreateNewProcessId = modulePH.getBoolProperty("CreateNewProcessId");
        }
        String wfcProcessId = tmpWFCCallProcessId;
        if (isCreateNewProcessId) {
            wfcProcessId = IBISController.generateNewProcessId();
            // SFTPReuseProcessID always gets a fresh id; with CreateNewProcessId it is the same id
            // the started workflow runs under.
            tmpWFCVariables.setProperty("_hidden.SFTPReuseProcessID", wfcProcessId);
        } else {
            tmpWFCVariables.setProperty("_hidden.SFTPReuseProcessID", IBISController.generateNewProcessId());
        }
        
        ByteArrayInputStream asynchronousInputStreamArray[] = new ByteArrayInputStream[1];
        // The whole input is buffered once, so it can both be handed to the started workflow and
        // be echoed to outputStream.
        byte[] inputBytes = IBISUtilsHandler.readStream(in).toByteArray();
        asynchronousInputStreamArray[0] = new ByteArrayInputStream(inputBytes);
        
        
        // Marks the started run as an internal asynchronous call.
        tmpWFCVariables.setProperty("ISWFConnector@@@AsynchronousCall", "ISIntern");
        // Removing the connector stacks, including numbered copies such as
        // "_hidden.ISWFConnectorStack.2", keeps the started workflow from jumping back into this
        // caller's connector chain.
        tmpWFCVariables.removeProperty("_hidden.ISWFConnectorStack");
        IBISPropertyHandlerUtil.removePropertiesByNamePatternMatch(tmpWFCVariables, "_hidden.ISWFConnectorStack\\.[\\d]+");
        tmpWFCVariables.removeProperty("_hidden.ISWFConnectorVarStack");
        IBISPropertyHandlerUtil.removePropertiesByNamePatternMatch(tmpWFCVariables, "_hidden.ISWFConnectorVarStack\\.[\\d]+");
        // A run with its own process id also leaves the caller's test client and test mode, so it
        // is not reported as part of the caller's test.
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
        // The caller continues with the unchanged input as this module's output.
        IBISFileHandler.writeBytesToStream(outputStream, inputBytes);
        
        
        // replace the variables by the asynchronous workflow system properties
        if (mergingLocalVariables) {
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("merge asynchronousWorkflowSystemProperties");
            }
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

    private String getModuleRunId(boolean isCreateModuleRunId) {
        // Ten random alphanumeric characters, or the empty string when no run id is wanted.
        return isCreateModuleRunId ? StringUtil.getRandomAlphaNumericString(10) : "";
    }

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

    public boolean getErrorSuppressionForParentScope(String parentScopeId, WorkflowFrameModulesContainer workflowFrameModulesContainer) {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("getErrorSuppressionForParentScope(parentScopeId=" + parentScopeId + " ...)");
        }
        // Walks outward from parentScopeId. The first scope whose begin module sets
        // ErrorSuppression wins. The walk stops without suppression at a Scope, a Process or an
        // unknown type, and moves to the next parent for other loop types; for example a
        // ForEachLoop inside a Scope, neither flagged, gives false.
        boolean errorSuppression = false;
        // find error suppression of next parent scope beginning modules
        while (parentScopeId != null) {
            // get property handler of the loop begin module of this scope
            IBISPropertyHandler scopeModulePH = IBISDemultiplexerHelper.getPropertyHandlerForLoopBegin(parentScopeId, workflowFrameModulesContainer.getLoopModuleInputList());
            // A scope without a property handler leaves errorSuppression unchanged, so only the
            // type check decides.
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
        // In-memory runs map from the module's output bytes; file runs pass the output file name
        // together with the thread and execution mode.
        if (tmpFilesAndWFVarsInMemory) {
            OldOrNewAssignmentsHandler.processWorkflowSystemPropertiesAfterModule(moduleName,
                    new ByteArrayInputStream(data.getOutputFileBAOS().toByteArray()), moduleData, workflowData, moduleVariableDefinitions, workflowSystemProperties, streamProperties, tagName);
        } else {
            OldOrNewAssignmentsHandler.processWorkflowSystemPropertiesAfterModule(moduleName,
                    outputFile, moduleData, workflowData, moduleVariableDefinitions, workflowSystemProperties, streamProperties, tagName, wfThreadName, isSynchronousExecMode);
        }
    }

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
        // Changes are written to the store unless data is held in memory; Multiplexer,
        // Demultiplexer and Splitter always use the store.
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
            // When the mapping rewrote the message, the caller's inputStreamArray[0] is closed and
            // replaced in place and the new file name is returned; otherwise the input file name
            // comes back unchanged.
            if (mappingInfo.isDataStreamChanged() && inputStreamArrayIsSet) {
                // if inputStreamArray is set then take the newly written data stream
                if (Tracer.isDebugEnabled()) {
                    Tracer.debug("doWFVariableMapping: input message changed, reset inputStreamArray too");
                }
                CoreHelper.closeInputStream(inputStreamArray[0]);
                changedInputFile = mappingInfo.getDataStreamOutputFileName();
                inputStreamArray[0] = getAACExecutionDataFacade().getWFExecutionInputStream(mappingInfo.getDataStreamOutputFileName());
            }
        } else {
            // In memory the mapping writes into a buffer. A changed message replaces the data's
            // input stream and, if present, the caller's stream, while the returned name stays the
            // original.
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

    private static boolean isMuxDemuxOrSplitter(String pluginName) {
		// Case-insensitive match on the plugin name.
		return pluginName.equalsIgnoreCase("Multiplexer") || pluginName.equalsIgnoreCase("Demultiplexer") || pluginName.equalsIgnoreCase("Splitter");
	}

	public void doFinallyProcessing(String email, String workflowName,
									String localTestModeRunIdentifier, String testClientUID, boolean WFConnectorInternalCall, boolean localTestMode,
									boolean testWorkflowMode, Set<String> runningLocalTestTmpFiles) {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("doFinallyProcessing(testWorkflowMode=" + testWorkflowMode + " ...)");
		}

		// In test mode the contained test workflows of this run are removed from
		// myRunningTestWorkflows. The key is the lower-case workflow name plus "@@@" plus the test
		// client UID, for example "order@@@c1".
		if (testWorkflowMode) {
			try {
				if (Tracer.isDebugEnabled()) {
					Tracer.debug("doFinallyProcessing: finally ... before synchronized myRunningTestWorkflows");
				}
				// Holding the table's monitor makes the get and all removals one step for any
				// other code that also synchronizes on this table.
				synchronized (myRunningTestWorkflows) {
					if (Tracer.isDebugEnabled()) {
						Tracer.debug("doFinallyProcessing: finally ... synchronized OK");
					}
					TestWorkflowStateData testWorkflowStateData = myRunningTestWorkflows.get(workflowName.toLowerCase() + "@@@" + testClientUID);
					if (testWorkflowStateData != null) {
						Vector<String> containedTestWorkflowList = testWorkflowStateData.getContainedTestWorkflowList();
						if (containedTestWorkflowList != null) {
							for (String containedTestWorkflow : containedTestWorkflowList) {
								if (Tracer.isDebugEnabled()) {
									Tracer.debug("doFinallyProcessing: finally ... remove WF:" + containedTestWorkflow + " from myRunningTestWorkflows");
								}
								// Only the listed entries are removed; the run's own key goes only
								// if it is in the list itself.
								myRunningTestWorkflows.remove(containedTestWorkflow);
							}
						}
						else {
							if (Tracer.isDebugEnabled()) {
								Tracer.debug("doFinallyProcessing: finally ... containedTestWorkflowList == null");
							}
						}
					}
					else {
						if (Tracer.isDebugEnabled()) {
							Tracer.debug("doFinallyProcessing: finally ... testWorkflowStateData == null for key " + workflowName.toLowerCase() + "@@@" + testClientUID);
						}
					}
				}
			}
			catch(Exception ex) {
				Tracer.error("Exception in doFinallyProcessing", ex);
			}
		}

		// regard only local test mode
		if (localTestMode) {
			if (runningLocalTestTmpFiles != null) {
				// Files of a local test run are deleted only by the main call, not by a workflow
				// connector's internal call, and the run directory "<temp dir>/<email>/tmp/<run
				// id>" is deleted too. Deletion errors are only warned about.
				if (! WFConnectorInternalCall) {
					try {
						for (String tmpDirName : runningLocalTestTmpFiles) {
							if (Tracer.isDebugEnabled()) {
								Tracer.debug("doFinallyProcessing: delete temp file from local test mode ... " + tmpDirName);
							}
							IBISFileHandler.deleteDirectoryRecursive(tmpDirName);
						}
						IBISFileHandler.deleteDirectoryRecursive(IBISController.getIBISTempDirectory() + File.separator + email + File.separator + "tmp"
								+ File.separator + localTestModeRunIdentifier);
					}
					catch(Exception ex) {
						Tracer.warn("doFinallyProcessing: error deleting local test mode data", ex);
					}
				}
			}
		}
		if (localTestMode) {
			if (localTestModeRunIdentifier != null) {
				// only the main workflow removes the data of the run
				if (! WFConnectorInternalCall) {
					myRunningLocalTestWorkflows.remove(localTestModeRunIdentifier);
					myRunningLocalTestModules.remove(localTestModeRunIdentifier);
					myRunningLocalTestTmpFiles.remove(localTestModeRunIdentifier);
				}
			}
		}
	}

	public void resetWorkflowConnectorSectionIds(long oldWFCLogSectionId, long newWFCLogSectionId, IBISPropertyHandler workflowSystemProperties) {
		// Log-Section-ID auf urspruengliche Log-Section-ID setzen
		if (oldWFCLogSectionId != 0) {
			workflowSystemProperties.setProperty(new LongProperty("_hidden" + ".ISWFConnector." + "SectionID.current", Long.valueOf(oldWFCLogSectionId)));
		}
		else {
			workflowSystemProperties.removeProperty("_hidden" + ".ISWFConnector." + "SectionID.current");
		}
		workflowSystemProperties.setProperty(new LongProperty("_hidden" + ".ISWFConnector." + "SectionID.child", Long.valueOf(newWFCLogSectionId)));
	}

	public boolean checkIfWaitingModuleInTransactionScope(String moduleParentScopeId, String moduleNameAndId, Hashtable<String, Long> transactionScopeStartCacheList) {
		// => poll im WF-Connector ist nicht mehr moeglich, wenn das uebergeordnete (Transaktions-) Scope bereits aktiv ist
		if (StringUtil.isSet(moduleParentScopeId)) {
			if (transactionScopeStartCacheList.get(moduleParentScopeId) != null) {
				if (Tracer.isDebugEnabled()) {
					Tracer.debug("checkIfWaitingModuleInTransactionScope: Waiting for " + moduleNameAndId + " not possible in transaction scope"
							+ "  moduleParentScopeId=" + moduleParentScopeId);
				}
				return true;
			}
		}
		return false;
	}

	public WorkflowData getWFCOtherWorkflowData(String otherWorkflowName, String userOrGroupNameOfCurrentWorkflow, String tagName, boolean isLocalTestMode,
			boolean useActiveTag, IBISWorkflowEngine workflowEngine, String localTestModeRunIdentifier, boolean isWFConnectorTagOverride) {
		// Local test mode ...
		if (isLocalTestMode) {
			Hashtable<String, WorkflowData> runningLocalTestWorkflows = myRunningLocalTestWorkflows.get(localTestModeRunIdentifier);
			if (runningLocalTestWorkflows != null) {
				WorkflowData otherWorkflowDataFromTestWorkflows = runningLocalTestWorkflows.get(otherWorkflowName.toLowerCase());
				if (otherWorkflowDataFromTestWorkflows != null) {
					return otherWorkflowDataFromTestWorkflows;
				}
			}
		}
		String otherWorkflowTag = tagName;

		String otherWorkflowActiveTag = workflowEngine.getActiveWorkflowTag(otherWorkflowName);
		// The target's active tag replaces the given tag only when it differs, no tag override is
		// set, and the target belongs to a different user than the current workflow (ignoring
		// case).
		if (otherWorkflowActiveTag != null) {
			if (! otherWorkflowActiveTag.equalsIgnoreCase(otherWorkflowTag)) {
				if (isWFConnectorTagOverride == false) {
					WorkflowData tmpTagOtherWorkflowData = workflowEngine.getWorkflowData(otherWorkflowName);
					if (tmpTagOtherWorkflowData != null) {
						if (tmpTagOtherWorkflowData.getUser() != null) {
							if (! tmpTagOtherWorkflowData.getUser().equalsIgnoreCase(userOrGroupNameOfCurrentWorkflow)) {
								otherWorkflowTag = otherWorkflowActiveTag;
							}
						}
					}
				}
			}
		}

		WorkflowData otherWorkflowData = null;
		// A tag other than "head" loads that tagged version. Otherwise the active version is used
		// when useActiveTag is set and an active tag exists. Anything not found falls back to the
		// server cache.
		if ((otherWorkflowTag != null) && (! otherWorkflowTag.equalsIgnoreCase("head"))) {
			otherWorkflowData = workflowEngine.getWorkflowDataForTag(otherWorkflowName, otherWorkflowTag);
		}
		else if (useActiveTag) {
			if (otherWorkflowActiveTag != null) {
				otherWorkflowData = workflowEngine.getActiveWorkflowData(otherWorkflowName);
			}
		}

		if (otherWorkflowData == null) {
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("getWFCTargetWorkflowData: Read workflow from server cache ....");
			}
			otherWorkflowData = workflowEngine.getWorkflowData(otherWorkflowName);
		}

		return otherWorkflowData;
	}

	public void saveWFVariablesForWFCReturnHandling(String workflowConnectorNameAndId, String processId, String userDirectory, String inputFile,
			IBISPropertyHandler workflowSystemProperties, String wfThreadName, boolean isSynchronousExecMode) {

		// The file name is the last segment of inputFile, or the lower-case connector name when
		// inputFile has no separator. For example, processId "42" and ".../work/in_3" give
		// "42/in_3" where the separator is "/".
		String wfspFileName = workflowConnectorNameAndId.toLowerCase();
		int index = inputFile.lastIndexOf(File.separator);
		if (index != -1) {
			wfspFileName = inputFile.substring(index + 1, inputFile.length());
		}
		String wfVarFileDirName = processId + File.separator + wfspFileName;

		try {
			// Store the variables for the return of the workflow connector
			String outputFile = userDirectory + File.separator + "vartmp" + File.separator + wfVarFileDirName;
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("saveWFVariablesForWFCReturnHandling: store WF-SP in " + outputFile + ".wfsp");
			}

			// Stored under "<user dir>/vartmp/<pid>/<name>.wfsp". A storage error is logged, and
			// the stack is still pushed.
			getAACExecutionDataFacade().setLocalWFCVariables(outputFile + ".wfsp", workflowSystemProperties, wfThreadName, isSynchronousExecMode);
		}
		catch (Exception ex) {
			Tracer.error("saveWFVariablesForWFCReturnHandling", ex);
		}

		// The relative path is pushed on the variable stack with "###", for example "41/a" then
		// "41/a###42/in_3"; getWFVariablesForWFCReturnHandling pops the entries in reverse order.
		String wfVarStack = workflowSystemProperties.getProperty("_hidden.ISWFConnectorVarStack");
		if (wfVarStack == null) {
			wfVarStack = wfVarFileDirName;
		}
		else {
			wfVarStack = wfVarStack + "###" + wfVarFileDirName;
		}
		workflowSystemProperties.setProperty("_hidden.ISWFConnectorVarStack", wfVarStack);
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("saveWFVariablesForWFCReturnHandling: workflowConnectorNameAndId=" + workflowConnectorNameAndId + ", wfVarFileDirName=" + wfVarFileDirName
					+ ", wfVarStack=" + wfVarStack);
		}
	}

	public IBISPropertyHandler getWFVariablesForWFCReturnHandling(String userDirectory, IBISPropertyHandler workflowSystemProperties, WorkflowData invokingWorkflowData,
			String wfThreadName) {

		IBISPropertyHandler beforeWorkflowSystemProperties = null;
		String wfVarDirName = userDirectory;

		String wfVarStack = workflowSystemProperties.getProperty("_hidden.ISWFConnectorVarStack");
		// Without a stack nothing was saved, and the given handler itself is returned.
		if (wfVarStack == null) {
			// Standardfall
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("getWFVariablesForWFCReturnHandling: wfVarStack == null return input PH");
			}
			return workflowSystemProperties; // => Standardfall, keine Daten gespeichert
		}
		String wfVarFileDirName = null;
		// Pops the last entry; for example "41/a###42/in_3" yields "42/in_3" and leaves "41/a",
		// and a single entry removes the property.
		int lastSeparatorIndexVarStack = wfVarStack.lastIndexOf("###");
		if (lastSeparatorIndexVarStack != -1) {
			wfVarFileDirName = wfVarStack.substring(lastSeparatorIndexVarStack + 3, wfVarStack.length());
			workflowSystemProperties.setProperty("_hidden.ISWFConnectorVarStack", wfVarStack.substring(0, lastSeparatorIndexVarStack));
		}
		else {
			wfVarFileDirName = wfVarStack;
			workflowSystemProperties.removeProperty("_hidden.ISWFConnectorVarStack");
		}
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("getWFVariablesForWFCReturnHandling: wfVarFileDirName=" + wfVarFileDirName);
		}

		String pidDirName = null;
		// The leading process-id part names the directory handed to the removal, so it can be
		// cleaned up together with the entry.
		int separatorIndexWfVarFileDireName = wfVarFileDirName.indexOf(File.separator);
		if (separatorIndexWfVarFileDireName != -1) {
			String pid = wfVarFileDirName.substring(0, separatorIndexWfVarFileDireName);
			pidDirName = wfVarDirName + File.separator + "vartmp" + File.separator + pid;
		}

		String keyPartAfterWFUserDir = File.separator + "vartmp" + File.separator + wfVarFileDirName + ".wfsp";
		String key = wfVarDirName + keyPartAfterWFUserDir;
		try {
			// If the variables are not under the current user directory, the invoking workflow's
			// user directory is tried, which covers calls across owners.
			if (getAACExecutionDataFacade().existsLocalWFCVariables(key) == false) {
				if (invokingWorkflowData != null) {
					if (getAACExecutionDataFacade().existsLocalWFCVariables(invokingWorkflowData.getUserDirectory() + keyPartAfterWFUserDir)) {
						// Sonderfall
						if (Tracer.isDebugEnabled()) {
							Tracer.debug("getWFVariablesForWFCReturnHandling: use invokingWFUserDirectory as vartmp directory");
						}

						key = invokingWorkflowData.getUserDirectory() + keyPartAfterWFUserDir;
					}
				}
			}

			beforeWorkflowSystemProperties = getAACExecutionDataFacade().getLocalWFCVariables(key);
		}
		catch (Exception ex) {
			Tracer.warn("Exception in getWFVariablesForWFCReturnHandling ignored ...", ex);
			beforeWorkflowSystemProperties = new IBISPropertyHandler();
		}
		getAACExecutionDataFacade().removeLocalWFCVariables(key, wfThreadName, pidDirName);

		// An empty result is logged as an error with the invoking module, workflow and process id,
		// but it is still returned.
		if (beforeWorkflowSystemProperties.isEmpty()) {
			Tracer.error("Workflow variables could not be restored after workflow connector return! " + "Workflow connector '"
					+ workflowSystemProperties.getProperty("ISInvokingModule") + "' in workflow '"
					+ workflowSystemProperties.getProperty("ISInvokingWorkflow") + "', process id: "
					+ workflowSystemProperties.getProperty("ISProcessId"));
			Tracer.debug("=> If sub workflow contains a task generator, ensure that involved workflow connectors have the 'execution stack' option set.");
		}
		else {
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("getWFVariablesForWFCReturnHandling: beforeWorkflowSystemProperties=" + beforeWorkflowSystemProperties);
			}
		}
		return beforeWorkflowSystemProperties;
	}

	/**
	 * reload all ISAjax variables into current variable space
	 *
	 */
	public void reloadISAjaxAndWidgetVariables(String inputFile, IBISPropertyHandler workflowSystemProperties) {
		// Reads "<inputFile>.wfsp" straight from the file system, not through the execution
		// facade, and copies only the seven widget and Ajax form variables; a missing or empty
		// file changes nothing.
		if (new File(inputFile + ".wfsp").exists()) {
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("reloadISAjaxAndWidgetVariables: with " + inputFile + ".wfsp");
			}
			IBISPropertyHandler oldVariables = new IBISPropertyHandler(inputFile + ".wfsp");
			if (!oldVariables.isEmpty()) {
				workflowSystemProperties.copyPropertyFrom(oldVariables, "ISWidgetData");
				workflowSystemProperties.copyPropertyFrom(oldVariables, "ISWidgetDataForm");
				workflowSystemProperties.copyPropertyFrom(oldVariables, "ISWidgetDataOrginalForm");
				workflowSystemProperties.copyPropertyFrom(oldVariables, "ISWidgetDataOrginalFormInput");
				workflowSystemProperties.copyPropertyFrom(oldVariables, "ISAjaxGroup");
				workflowSystemProperties.copyPropertyFrom(oldVariables, "ISAjaxGroupForm");
				workflowSystemProperties.copyPropertyFrom(oldVariables, "ISAjaxGroupOrginalForm");
			}
			else {
				if (Tracer.isDebugEnabled()) {
					Tracer.debug("reloadISAjaxAndWidgetVariables: ... oldVariables is empty");
				}
			}
		}
		else {
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("reloadISAjaxAndWidgetVariables: ... " + inputFile + ".wfsp not found");
			}
		}
	}

	/**
	 * Starts a new run of workflowName at callModuleId with a copy of the variables and the given
	 * process id; errors are logged and never thrown.
	 */
	public void doAsynchronousJumpForReply(String processId, IBISPropertyHandler workflowSystemProperties, String outputFile, String workflowName, String callModuleId,
			IBISWorkflowEngine workflowEngine, boolean isTmpFilesAndWFVarsInMemory, CoreExecutionData data) {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("doAsynchronousJumpForReply(...)");
		}
		try {
			InputStream[] asynchronousInputStreamArray = new InputStream[1];
			// The message comes from the output stream in the store, or from the in-memory buffer.
			if (isTmpFilesAndWFVarsInMemory == false) {
				asynchronousInputStreamArray[0] = getAACExecutionDataFacade().getWFExecutionInputStream(outputFile);
			}
			else {
				asynchronousInputStreamArray[0] = new ByteArrayInputStream(data.getOutputFileBAOS().toByteArray());
			}
			WorkflowModuleData callModuleData = workflowEngine.getModuleDataForWorkflowAndModuleId(workflowName, callModuleId, false, null);

			IBISPropertyHandler tmpWFCVariables = workflowSystemProperties.copy();

			IBISController.getInstance().convertMessage("", workflowName, callModuleData, false, asynchronousInputStreamArray, null, processId, false, tmpWFCVariables, false, "",
					"");
		}
		catch (Exception ex) {
			Tracer.error("doAsynchronousJumpForReply; processId=" + processId + "; outputFile=" + outputFile, ex);
		}
	}

    /**
     * Jumps back to the workflow connector on top of the WFC stack.
     * 
     * If an error is found, the result object is modified to take this error into account for log and monitoring
     * 
     * @return boolean is an error has been found
     */
    public boolean doJumpForWFConnectorStack(String currentWorkflowName, WorkflowData currentWorkflowData, String currentProcessId,
    		IBISPropertyHandler workflowSystemProperties, IBISWorkflowEngine engine, IBISLogging logging, 
    		String userWorkDir, String outputFileName, boolean synchronousIfPossible, String currentRunningProcessId, String email, 
    		String currentTagName, String userDirectory, String wfThreadName, boolean isTmpFilesAndWFVarsInMemory, CoreExecutionData data, 
    		String newProcessId, String globalProcessId, String lastModuleName, String lastModuleId, String lastModuleNameAndId, 
    		String previousModuleNameAndId, WorkflowExecutionResult result, boolean isLocalTestMode, boolean useActiveTag, 
    		String localWorkflowDataRunIdentifier) {
    	
        // The stack is a "###"-joined list of entries of the form
        // "workflow@@@module(id)@@@inputFile"; the last entry is the connector to return to. No
        // stack means no jump and no error.
        String wfConnectorStack = workflowSystemProperties.getProperty("_hidden.ISWFConnectorStack");
        
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("doJumpForWFConnectorStack(wfConnectorStack=" + wfConnectorStack + ", checkIfNextFormCheck=" + synchronousIfPossible +
                         ", currentRunningProcessId" + currentRunningProcessId + ", processId=" + currentProcessId + ", workflowName=" + currentWorkflowName + 
                         ", workflowData=" + currentWorkflowData + ", wfThreadName=" + wfThreadName + " ...)");
        }
        if (wfConnectorStack == null) {
            return false;
        }
        // The jump marker is set before parsing, so it stays even when the entry turns out
        // malformed.
        workflowSystemProperties.setProperty("_hidden.ISWFConnectorStackJump", "true");
        
        // does a jump to the called workflow connector
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("doJumpForWFConnectorStack: jump to called WFC must be done !!!");
        }
        // last element of the wfConnectorStack string
        String lastWfConnectorCall = null;
        // remaining wfConnectorStack string without the last element, null in case of a top level call
        String newWFConnectorStack = null;
        // Pops the top entry; for example "A@@@W(2)@@@f1###B@@@V(5)@@@f2" leaves "A@@@W(2)@@@f1"
        // and returns to B. A single entry removes the property.
        int indexLastWfConnectorCall = wfConnectorStack.lastIndexOf("###");
        if (indexLastWfConnectorCall != -1) {
            // nested wf connector call
            lastWfConnectorCall = wfConnectorStack.substring(indexLastWfConnectorCall + 3, wfConnectorStack.length());
            // cut off last stack element 
            newWFConnectorStack = wfConnectorStack.substring(0, indexLastWfConnectorCall);
            workflowSystemProperties.setProperty("_hidden.ISWFConnectorStack", newWFConnectorStack);
        }
        else {
            // top level WFC call
            lastWfConnectorCall = wfConnectorStack;
            workflowSystemProperties.removeProperty("_hidden.ISWFConnectorStack");
        }
        workflowSystemProperties.setProperty("_hidden.ISWFConnectorStack.Call", "true");
        // The section stack is popped together with the connector stack, so log section ids follow
        // the return.
        updateSectionStackAndIDVariableForWFCJump(workflowSystemProperties);

        // The entry needs two "@@@"; for example "B@@@V(5)@@@f2" gives workflow "B", module "V(5)"
        // and file "f2". A malformed entry ends with false after the stack has already been
        // popped.
        int indexCallWFCModule = lastWfConnectorCall.indexOf("@@@");
        int indexCallWFCInputFileName = (indexCallWFCModule != -1 ? lastWfConnectorCall.indexOf("@@@", indexCallWFCModule+3) : -1);
        if (indexCallWFCInputFileName == -1) {
            Tracer.warn("doJumpForWFConnectorStack: unexpected format of lastWfConnectorCall string: " + lastWfConnectorCall);
            return false;
        }

        String callWFCWorkflowName = lastWfConnectorCall.substring(0, indexCallWFCModule);
        
        // restore the original tag name stored for the called workflow
        String tagNameForWFCJump = currentTagName;
        // The original tag is restored only when the top of the tag stack belongs to the workflow
        // being returned to; it then overrides the tag for that workflow.
        if (workflowSystemProperties.containsProperty("_hidden.ISWFCOriginalTagNameStack")) {
            WFCOriginalTagNameStack.WFCOriginalTagNameStackElement topOfOriginalTagNameStack = WFCOriginalTagNameStack.getTopOfStackVariable(workflowSystemProperties);
            
            if (topOfOriginalTagNameStack != null && 
            		topOfOriginalTagNameStack.getWorkflowName().equalsIgnoreCase(callWFCWorkflowName)) {
            	WFCOriginalTagNameStack.removeTopOfStackVariable(workflowSystemProperties);
            	
				tagNameForWFCJump = topOfOriginalTagNameStack.getTagName();
				workflowSystemProperties.setProperty("ISTagName", tagNameForWFCJump);
				workflowSystemProperties.setProperty("ISWFConnector@@@IsTagOverride", true);
			}            
        }
        
        String callWFCModuleNameAndIdString = lastWfConnectorCall.substring(indexCallWFCModule + 3, indexCallWFCInputFileName);
        WorkflowModuleNameAndId callWFCModuleNameAndId = WorkflowModuleNameAndId.createFromModuleNameAndIdString(callWFCModuleNameAndIdString);

        String callWFCInputFileName = lastWfConnectorCall.substring(indexCallWFCInputFileName + 3, lastWfConnectorCall.length());
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("doJumpForWFConnectorStack: callWFCWorkflowName=" + callWFCWorkflowName + 
                         ", callWFCModuleNameAndId=" + callWFCModuleNameAndIdString + ", callWFCInputFileName=" + callWFCInputFileName);
        }

		WorkflowData otherWorkflowData = getWFCOtherWorkflowData(callWFCWorkflowName,
				currentWorkflowData.getUser(), tagNameForWFCJump, isLocalTestMode, useActiveTag, engine, localWorkflowDataRunIdentifier, workflowSystemProperties.getBoolProperty(
						"ISWFConnector@@@IsTagOverride", false));

        // ignore a top level WFC call on the same workflow
        boolean ownWorkflow = false;
        
        // A top-level entry pointing at the current workflow is skipped without error.
        if (indexLastWfConnectorCall == -1 && currentWorkflowName.equalsIgnoreCase(callWFCWorkflowName)) {
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("doJumpForWFConnectorStack: ignore jump for own workflow ....");
            }
            otherWorkflowData = null;
            ownWorkflow = true;
        }
        
        WorkflowModuleData callWFCModuleData = (otherWorkflowData != null ? engine.getModuleDataForWorkflowDataAndModuleId(
        		callWFCWorkflowName, otherWorkflowData, callWFCModuleNameAndId.getModuleIdString(), otherWorkflowData.getModuleList()) : null);
        
        String errorKey = null;
        String errorParameter = null;
        
        if (otherWorkflowData != null) {
        	if (callWFCModuleData != null) {
                InputStream is = null;
        		try {
                    // do vf based filtering for the WF variables, if available:
                    WorkflowVariableDefinitions linkedWorkflowVarDefs = currentWorkflowData.getVariableDefinitions();
                    WorkflowVariableDefinitions sourceWorkflowVarDefs = otherWorkflowData.getVariableDefinitions();
                    WorkflowConnectorVariableMappingsHandler handler = new WorkflowConnectorVariableMappingsHandler(callWFCModuleData.getWFModulePropertyHandler(),
                            sourceWorkflowVarDefs, linkedWorkflowVarDefs);
                    // With variable filtering, the saved caller variables are popped from the
                    // variable stack and merged for the return; without filtering the variable
                    // stack is not touched here.
                    if (handler.isVariableFilteringToBeUsed()) {
                        if (Tracer.isDebugEnabled()) {
                            Tracer.debug("doJumpForWFConnectorStackStart: workflowSystemProperties=" + workflowSystemProperties);
                        }
                        
                        // workflowSystemProperties is both 'caller' and 'target':
                        handler.prepareWFSystemPropertiesForWorkflowReturn(workflowSystemProperties, getWFVariablesForWFCReturnHandling(userDirectory,
                                workflowSystemProperties, otherWorkflowData, wfThreadName));

                        if (Tracer.isDebugEnabled()) {
                            Tracer.debug("doJumpForWFConnectorStackEnd: workflowSystemProperties=" + workflowSystemProperties);
                        }
                    }
                    // remove the form markers:
                    workflowSystemProperties.removeProperty("ISAjaxGroupForm");
                    workflowSystemProperties.removeProperty("ISWidgetDataForm");
                    
                    // Invoking workflow and module now come from the new top of the stack, or are
                    // removed at the top level.
                    resetWFCInvocationVariablesFromWFCStack(workflowSystemProperties, newWFConnectorStack);
                    
        			// The return is asynchronous when a synchronous return is not wanted or a task
        			// request is registered for the running process; it is then started as a new
        			// run of the caller at the connector module.
        			if (!synchronousIfPossible || myRunningTaskRequests.get(currentRunningProcessId) != null) {
        				if (Tracer.isDebugEnabled()) {
        					Tracer.debug("doJumpForWFConnectorStack: jump to called WFC as asynchronous call");
        				}

        				// asynchronous call
        				InputStream[] asynchronousInputStreamArray = new InputStream[1];
        				
        				if (!isTmpFilesAndWFVarsInMemory) {
        					asynchronousInputStreamArray[0] = 
        						getAACExecutionDataFacade().getWFExecutionInputStream(
        								userWorkDir + File.separator + outputFileName );
        				}
        				else {
        					asynchronousInputStreamArray[0] = new ByteArrayInputStream(
        							data.getOutputFileBAOS().toByteArray());
        				}
        				
        				IBISPropertyHandler tmpWFCVariables = workflowSystemProperties.copy();

        				// start new workflow instance
        				IBISController.getInstance().convertMessage("", callWFCWorkflowName, callWFCModuleData, false, asynchronousInputStreamArray, 
        						null, currentProcessId, false, tmpWFCVariables, false, "", "");
        			}
        			else {
        				if (Tracer.isDebugEnabled()) {
        					Tracer.debug("doJumpForWFConnectorStack: jump to called WFC as synchronous call: processId=" + currentProcessId + 
        							", callWFCWorkflowName=" + callWFCWorkflowName + ", callWFCModuleId=" + callWFCModuleNameAndId.getModuleIdString());
        				}
        				
        				// For a synchronous return these ISWFConnector@@@ properties point the
        				// Workflow Connector plugin at the caller workflow and module, and
        				// ISNextFormCheck marks the call.
        				String propertyPrefix = "ISWFConnector@@@";
        				workflowSystemProperties.setProperty(propertyPrefix + "WorkflowId", currentProcessId);
        				workflowSystemProperties.setProperty(propertyPrefix + "ModuleId", callWFCModuleNameAndId.getModuleIdString());
        				workflowSystemProperties.setProperty(propertyPrefix + "WorkflowName", callWFCWorkflowName);
        				workflowSystemProperties.setProperty(propertyPrefix + "Call", "ISIntern");

        				// mark the synchronous call as next form check
        				workflowSystemProperties.setProperty("_hidden.ISNextFormCheck", "true");
        				
        				if (wfThreadName != null) {
        					workflowSystemProperties.setProperty("_hidden.ISWFThreadName", wfThreadName);
        				}
        				// Only property stream [1] is filled; [0] is left null.
        				InputStream[] propertyStreamArray = new InputStream[2];

        				byte[] wfcSystemPropertiesAsByteArray = getUpdatedWorkflowSystemPropertiesAsByteArray(
        						workflowSystemProperties, callWFCWorkflowName, callWFCModuleData.getModuleName(), 
        						callWFCModuleNameAndId.getModuleIdString(), currentRunningProcessId, currentProcessId, email, "", tagNameForWFCJump);

        				propertyStreamArray[1] = new ByteArrayInputStream(wfcSystemPropertiesAsByteArray);
                        
                        OutputStream[] propertyOutputStreamArray = new OutputStream[propertyStreamArray.length];

        				for (int x = 0; x < propertyStreamArray.length; x++) {
        					propertyOutputStreamArray[x] = new ByteArrayOutputStream();
        				}

        				// The plugin runs in this thread with the current workflow's data and
        				// variables; its output goes to a buffer that is not read here.
        				GlobalModuleData gModuleData = engine.getModuleData(callWFCModuleData.getModuleName());

        				InputStream[] inputStreamArray = new InputStream[1];

        				if (!isTmpFilesAndWFVarsInMemory) {
        					is = getAACExecutionDataFacade().getWFExecutionInputStream(
        								userWorkDir + File.separator + outputFileName );
        					inputStreamArray[0] = is;
        				}
        				else {
        					inputStreamArray[0] = new ByteArrayInputStream(
        							data.getOutputFileBAOS().toByteArray());
        				}

        				OutputStream[] outputStreamArray = new OutputStream[1];
        				outputStreamArray[0] = new ByteArrayOutputStream();

        				PluginExecutorData pluginData = new PluginExecutorData(ServerComponentRegistry.getInstance().getPluginEngine().
        						getJavaServerClass("Workflow Connector"), inputStreamArray, propertyStreamArray, outputStreamArray, 
        						propertyOutputStreamArray, gModuleData, currentProcessId, tagNameForWFCJump);
        				pluginData.setWorkflow(currentWorkflowData);
        				pluginData.setWorkflowSystemProperties(workflowSystemProperties);
        				ServerComponentRegistry.getInstance().getPluginExecutorManager().execute(pluginData);
        				if (Tracer.isDebugEnabled()) {
        					Tracer.debug("doJumpForWFConnectorStack: jump to called WFC as synchronous call ... end");
        				}
        			}

        		} catch (Exception e) {
        			// Any exception or error during the return becomes error key "IError" and is
        			// handled with the other error cases below.
        			if (Tracer.isDebugEnabled()) {
        				Tracer.debug("doJumpForWFConnectorStack: exception caught ex=", e);
        			}
        			errorKey = "IError";                    
        		} catch (Throwable e) {
        			if (Tracer.isDebugEnabled()) {
        				Tracer.debug("doJumpForWFConnectorStack: Throwable caught ex=", e);
        			}
        			errorKey = "IError";                    
        		}
        		finally{
        			// The stream opened for a synchronous return is closed, and the thread-name
        			// marker removed, even on failure.
        			CoreHelper.closeInputStream(is);
        			if (workflowSystemProperties != null) {
        				workflowSystemProperties.removeProperty("_hidden.ISWFThreadName");
        			}
        		}
			} else {
				if (Tracer.isDebugEnabled()) {
					Tracer.debug("doJumpForWFConnectorStack: callWFCModuleData == null");
				}
				
				// The target workflow was found but its connector module was not.
				errorKey = "WrongLinkConfigurationMissingModule";
				errorParameter = callWFCModuleNameAndIdString;
			}
        } else if (!ownWorkflow) {
        	if (Tracer.isDebugEnabled()) {
        		Tracer.debug("doJumpForWFConnectorStack: otherWorkflowData == null, errorKey = WrongLinkConfigurationMissingWorkflow");
        	}
        	
        	// The target workflow is missing; the skipped own-workflow case is not an error.
        	errorKey = "WrongLinkConfigurationMissingWorkflow";
        	errorParameter = callWFCWorkflowName;
        }        
        
        boolean errorFound = false;
        if (errorKey != null) {
            // On error, the output message and its variables go to the error directory, a "NotOK"
            // log line is written, and a LogData entry is added to result. Failures while doing so
            // are only logged.
            errorFound = true;
            
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("doJumpForWFConnectorStack: error found, errorKey=" + errorKey + ", errorParameter=" + errorParameter + 
                		", outputFileName=" + outputFileName + ", userWorkDir=" + userWorkDir);
            }

            try {
                // copy the output file and the variables to the error directory
                String errorKeyFileName = copyInputMessageAndVariablesToErrorQueue(lastModuleNameAndId, 
                		outputFileName, newProcessId, userWorkDir, currentWorkflowData.getErrorDirectory(), false);
                
                WorkflowModuleData lastModuleData = engine.getModuleDataForWorkflowAndModuleId(
                        currentWorkflowName, lastModuleId, false, null);
                if (lastModuleData == null) {
                    lastModuleData = engine.getModuleFromWorkflow(lastModuleName);
                }

                // When the connector module is missing, a copy of the last module carrying the
                // connector's id stands in as the receiver.
                WorkflowModuleData callWFCOrLastModuleData = callWFCModuleData;
                if (callWFCOrLastModuleData == null && lastModuleData != null) {
                    // copy of the last module carrying the called module id:
                    callWFCOrLastModuleData = lastModuleData.copy();
                    callWFCOrLastModuleData.setModuleId(callWFCModuleNameAndId.getModuleIdString());
                }
                
                VelnonexException tmpException = null;
                
                if (errorParameter != null) {
                	tmpException = new VelnonexException(errorKey, errorParameter);
                }
                else {
                	tmpException = new VelnonexException(errorKey);
                }
                String errorLog = tmpException.getFormattedMessageForLog();

                // log actions
                String startDateString = IBISUtilsHandler.getCurrentDateAsStringPlusSeconds();

                // Size and receive time of the output message fill the log entry's file columns.
                String inputFileSize = String.valueOf(getAACExecutionDataFacade().getWFExecutionStreamSize(
                        userWorkDir + File.separator + outputFileName));
                String timeFileReceived = Formatter.getDateAsStringPlusSeconds(
                		getAACExecutionDataFacade().getWFExecutionStreamLastModified(
                        userWorkDir + File.separator + outputFileName));

                // processing log entry for the error:
                logging.logWorkflowMessage(currentWorkflowName, newProcessId, lastModuleNameAndId,
                        "", previousModuleNameAndId, callWFCModuleNameAndIdString, "NotOK", startDateString, startDateString, errorLog, globalProcessId, 
                        workflowSystemProperties.getLongProperty("_hidden.ISWFConnector.SectionID.current", 0L), workflowSystemProperties.getLongProperty("_hidden.ISWFConnector.SectionID.child", 0L));

                LogData logData = processMessagingText(newProcessId, currentWorkflowData, email,
                        outputFileName, outputFileName, inputFileSize, outputFileName, inputFileSize, timeFileReceived, startDateString, 
                        startDateString, true, errorLog, errorKey, false, lastModuleData, callWFCOrLastModuleData, false, 
                        globalProcessId, false, workflowSystemProperties, tagNameForWFCJump, errorKeyFileName); 
                result.getLogDataList().add(logData);
            } catch (Exception ex) {
                Tracer.error("doJumpForWFConnectorStack: exception while handling error case", ex);
            }
        }

        return errorFound;
    }

    /**
     * handles the ISWFConnectorSectionStack by modifying the ISWFConnectorSectionStack and setting ISWFConnector.SectionID.current
     */
    private void updateSectionStackAndIDVariableForWFCJump(IBISPropertyHandler workflowSystemProperties) {
        // The section stack mirrors the connector stack. For example "3###9" becomes "3" and
        // SectionID.current becomes 9, while a single "9" removes the stack and sets 9. An
        // unparsable id leaves current unchanged, but the stack is still popped.
        String wfConnectorSectionStack = workflowSystemProperties.getProperty("_hidden.ISWFConnectorSectionStack");
        if (wfConnectorSectionStack == null) {
            return;
        }
        
        int indexLastWfConnectorSectionCall = wfConnectorSectionStack.lastIndexOf("###");
        if (indexLastWfConnectorSectionCall != -1) {
            // nested wf connector call
            // cut off last stack element 
            workflowSystemProperties.setProperty("_hidden.ISWFConnectorSectionStack", 
                    wfConnectorSectionStack.substring(0, indexLastWfConnectorSectionCall));
            try {
                workflowSystemProperties.setProperty(new LongProperty("_hidden.ISWFConnector.SectionID.current", 
                        Long.valueOf(wfConnectorSectionStack.substring(indexLastWfConnectorSectionCall + 3, 
                                wfConnectorSectionStack.length()))));
            }
            catch (Exception ex) {
                Tracer.warn("updateSectionStackAndIDVariableForWFCJump: error parsing sectionId", ex);
            }
        }
        else {
            // cut off last (=only) stack element 
            workflowSystemProperties.removeProperty("_hidden.ISWFConnectorSectionStack");
            try {
                workflowSystemProperties.setProperty(new LongProperty("_hidden.ISWFConnector.SectionID.current", 
                        Long.valueOf(wfConnectorSectionStack)));
            }
            catch (Exception ex) {
                Tracer.warn("updateSectionStackAndIDVariableForWFCJump: error parsing sectionId", ex);
            }
        }
    }

    /**
     * resets the ISInvoking... variables to the last remaining stack element,
     * which consists of the workflow name and the module name and id
     */
    private void resetWFCInvocationVariablesFromWFCStack(IBISPropertyHandler workflowSystemProperties, String wfConnectorStack) {
        String lastWfConnectorCall = null;
        
        // Reads the top of the remaining stack. For example "A@@@W(2)@@@f1" sets
        // ISInvokingWorkflow to "A" and ISInvokingModule to "W". A null stack, or an entry lacking
        // two "@@@" or a "(", removes the corresponding properties.
        if (wfConnectorStack != null) {
            int indexLastWfConnectorCall = wfConnectorStack.lastIndexOf("###");
            if (indexLastWfConnectorCall != -1) {
                // nested wf connector call
                lastWfConnectorCall = wfConnectorStack.substring(indexLastWfConnectorCall + 3, wfConnectorStack.length());
            }
            else {
                // top level WFC call
                lastWfConnectorCall = wfConnectorStack;
            }
        }
        
        String newInvokingWorkflow = null;
        String newInvokingModuleName = null;
        
        if (lastWfConnectorCall != null) {
            int index1 = lastWfConnectorCall.indexOf("@@@");   // first @@@
            if (index1 != -1) {
                int index2 = lastWfConnectorCall.indexOf("@@@", index1 + 3); // second @@@
                if (index2 != -1) {
                    newInvokingWorkflow = lastWfConnectorCall.substring(0, index1);
                    String newInvokingModuleNameAndId = lastWfConnectorCall.substring(index1 + 3, index2);
                    int indexIdString = newInvokingModuleNameAndId.indexOf("(");
                    if (indexIdString != -1) {
                        newInvokingModuleName = newInvokingModuleNameAndId.substring(0, indexIdString);
                    }
                }
            }
        }
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("resetting ISInvokingWorkflow to " + newInvokingWorkflow);
        }
        if (newInvokingWorkflow != null) {
            workflowSystemProperties.setProperty("ISInvokingWorkflow", newInvokingWorkflow);
        }
        else {
            workflowSystemProperties.removeProperty("ISInvokingWorkflow");
        }            
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("resetting ISInvokingModule to " + newInvokingModuleName);
        }
        if (newInvokingModuleName != null) {
            workflowSystemProperties.setProperty("ISInvokingModule", newInvokingModuleName);
        }
        else {
            workflowSystemProperties.removeProperty("ISInvokingModule");
        }            
    }

    public static String updateWorkflowOrModuleNameInWFCStack(String wfConnectorStack, String oldModuleName , String newModuleName, String oldWorkflowName, String newWorkflowName)
    {
        if (Tracer.isDebugEnabled())
            Tracer.debug("updateWorkflowOrModuleNameInWFCStack(...)");

        String returnWfConnectorStack = null;
        // Rewrites each "###" entry that has three "@@@" parts, replacing a matching workflow or
        // module name (ignoring case) while keeping the module id. For example "A@@@W(2)@@@f1"
        // with module W renamed to X gives "A@@@X(2)@@@f1". A null old name skips that rename.
        java.util.List<String> stackList = com.velnonex.ibis.utils.StringUtil.explode("###", wfConnectorStack);
        for (int i = 0; i < stackList.size(); i++)
        {
            String stack = stackList.get(i);
            java.util.List<String> detailList = com.velnonex.ibis.utils.StringUtil.explode("@@@", stack);
            if (detailList.size() == 3)
            {
                String tmpWfConnectorStack = stack;
                String callWFCWorkflowName = detailList.get(0);
                String callWFCModuleNameAndId = detailList.get(1);
                String callWFCInputFileName = detailList.get(2);
                if (oldWorkflowName != null)
                {
                    // change workflow name
                    if (callWFCWorkflowName.equalsIgnoreCase(oldWorkflowName))
                    {
                        tmpWfConnectorStack = newWorkflowName + "@@@" + callWFCModuleNameAndId + "@@@" + callWFCInputFileName;
                        if (Tracer.isDebugEnabled())
                            Tracer.debug("updateWorkflowOrModuleNameInWFCStack: new tmpWfConnectorStack=" + tmpWfConnectorStack);
                    }
                }
                if (oldModuleName != null)
                {
                    // change module name (in module file name)
                    String tmpModuleName = com.velnonex.ibis.utils.IBISFileHandler.getModuleNameFromFileName(callWFCModuleNameAndId);
                    String tmpModuleId = com.velnonex.ibis.utils.IBISFileHandler.getModuleIdFromFileName(callWFCModuleNameAndId);
                    if (tmpModuleName.equalsIgnoreCase(oldModuleName))
                    {
                        tmpWfConnectorStack = callWFCWorkflowName + "@@@" + newModuleName + "(" + tmpModuleId + ")" + "@@@" + callWFCInputFileName;
                        if (Tracer.isDebugEnabled())
                            Tracer.debug("updateWorkflowOrModuleNameInWFCStack: new tmpWfConnectorStack=" + tmpWfConnectorStack);
                    }
                }
                if (i == 0)
                    returnWfConnectorStack = tmpWfConnectorStack;
                else
                    returnWfConnectorStack = returnWfConnectorStack + "###" + tmpWfConnectorStack;
            }
        }
        return returnWfConnectorStack;
    }

    public void writeNextWFConnectorStackToVariables (String newWFConnectorStack, String newWFConnectorVarStack, String newWFConnectorSectionStack, IBISPropertyHandler workflowSystemProperties)
    {
        if (Tracer.isDebugEnabled())
            Tracer.debug("writeNextWFConnectorStackToVariables(newWFConnectorStack=" + newWFConnectorStack + " ...)");
        String tmpWfConnectorStack = null;
        // Stacks are stored under numbered names from 1 upward, and the first free number gets the
        // stack, var stack and section stack; with ".1" and ".2" set, ".3" is written. A stack
        // equal to an existing one (ignoring case) writes nothing.
        int wfConnectorStackCnt = 1;
        tmpWfConnectorStack = workflowSystemProperties.getProperty("_hidden.ISWFConnectorStack." + wfConnectorStackCnt);
        while (tmpWfConnectorStack != null)
        {
            if (tmpWfConnectorStack.equalsIgnoreCase(newWFConnectorStack))
            {
                if (Tracer.isDebugEnabled())
                    Tracer.debug("writeNextWFConnectorStackToVariables: newWfConnectorStack found for wfConnectorStackCnt=" + wfConnectorStackCnt + " .. return");
                return;
            }
            wfConnectorStackCnt++;
            if (Tracer.isDebugEnabled())
                Tracer.debug("writeNextWFConnectorStackToVariables: next wfConnectorStackCnt=" + wfConnectorStackCnt);
            tmpWfConnectorStack = workflowSystemProperties.getProperty("_hidden.ISWFConnectorStack." + wfConnectorStackCnt);
        }
        // write new vars
        workflowSystemProperties.setProperty("_hidden.ISWFConnectorStack." + wfConnectorStackCnt, newWFConnectorStack);
        if (Tracer.isDebugEnabled())
            Tracer.debug("writeNextWFConnectorStackToVariables: write new _hidden.ISWFConnectorStack." + wfConnectorStackCnt);
        workflowSystemProperties.setProperty("_hidden.ISWFConnectorVarStack." + wfConnectorStackCnt, newWFConnectorVarStack);
        if (Tracer.isDebugEnabled())
            Tracer.debug("writeNextWFConnectorStackToVariables: write new _hidden.ISWFConnectorVarStack." + wfConnectorStackCnt);
        workflowSystemProperties.setProperty("_hidden.ISWFConnectorSectionStack." + wfConnectorStackCnt, newWFConnectorSectionStack);
        if (Tracer.isDebugEnabled())
            Tracer.debug("writeNextWFConnectorStackToVariables: write new _hidden.ISWFConnectorSectionStack." + wfConnectorStackCnt);
    }

    public void insertRunningProcessId(String currentRunningProcessId)
    {
        if (Tracer.isDebugEnabled())
            Tracer.debug("insertRunningProcessId before lock");
        // The lock makes reading and rewriting the count one step. Counts are decimal strings:
        // absent gives "1", "2" becomes "3", and an unparsable value restarts at "1".
        this.myRunningProcessLock.lock();
        try
        {
            if (Tracer.isDebugEnabled())
                Tracer.debug("insertRunningProcessId after lock");
            int numberRunningProcesses = 1;
            String numberRunningProcessesString = this.myRunningProcessIds.get(currentRunningProcessId);
            if (numberRunningProcessesString != null)
            {
                try
                {
                    numberRunningProcesses = Integer.parseInt(numberRunningProcessesString);
                    numberRunningProcesses ++;
                }
                catch (Exception ex)
                {
                    Tracer.error("insertRunningProcessId: invalid number format for numberRunningProcesses ...", ex);
                    numberRunningProcesses = 1;
                }
            }
            if (Tracer.isDebugEnabled())
                Tracer.debug(numberRunningProcesses + " put to myRunningProcessIds for processId=" + currentRunningProcessId);
            // put in hash, increased number of already running processes
            this.myRunningProcessIds.put(currentRunningProcessId, new Integer(numberRunningProcesses).toString());
        }
        finally
        {
            this.myRunningProcessLock.unlock();
            if (Tracer.isDebugEnabled())
                Tracer.debug("insertRunningProcessId: after unlock");
        }
    }

    public void deleteCurrentRunningProcessId(String currentRunningProcessId)
    {
        // The first lookup avoids taking the lock for unknown ids; the value is read again under
        // the lock because another thread may have removed it in between.
        String numberRunningProcessesString = this.myRunningProcessIds.get(currentRunningProcessId);
        if (numberRunningProcessesString == null) // process id not found in hashtable
        {
            if (Tracer.isDebugEnabled())
                Tracer.debug("deleteCurrentRunningProcessId: process id '" + currentRunningProcessId + "' not found in myRunningProcessIds");
            return;
        }
        if (Tracer.isDebugEnabled())
            Tracer.debug("deleteCurrentRunningProcessId before lock");
        this.myRunningProcessLock.lock();
        try
        {
            numberRunningProcessesString = this.myRunningProcessIds.get(currentRunningProcessId);
            if (numberRunningProcessesString == null)
                return;
            if (Tracer.isDebugEnabled())
            {
                Tracer.debug("deleteCurrentRunningProcessId after lock");
                Tracer.debug("myRunningProcessIds, try to delete numberRunningProcessesString=" + numberRunningProcessesString);
            }
            // "1" removes the entry, and a higher count is decremented, for example "3" becomes
            // "2". An unparsable count removes the entry, and since the number stays -1 nothing is
            // put back.
            if (numberRunningProcessesString.equalsIgnoreCase("1"))
            {
                if (Tracer.isDebugEnabled())
                   Tracer.debug(currentRunningProcessId + " remove from myRunningProcessIds");
                this.myRunningProcessIds.remove(currentRunningProcessId);
            }
            else
            {
                int numberRunningProcesses = -1;
                try
                {
                    numberRunningProcesses = Integer.parseInt(numberRunningProcessesString);
                    numberRunningProcesses --;
                } 
                catch (Exception ex)
                {
                    Tracer.error("Invalid number format for numberRunningProcesses ...", ex);
                    if (Tracer.isDebugEnabled())
                        Tracer.debug(currentRunningProcessId + " remove from myRunningProcessIds, internal error !!!");
                    this.myRunningProcessIds.remove(currentRunningProcessId);
                }
                if (numberRunningProcesses > 0)
                {
                    if (Tracer.isDebugEnabled())
                        Tracer.debug("Remove one runningProcess; " + numberRunningProcesses + " put to myRunningProcessIds for processId=" + currentRunningProcessId);	
                    this.myRunningProcessIds.put(currentRunningProcessId, new Integer(numberRunningProcesses).toString());
                }
            }
        }
        finally
        {
            this.myRunningProcessLock.unlock();
            if (Tracer.isDebugEnabled())
                Tracer.debug("deleteCurrentRunningProcessId: after unlock");
        }
    }

    public void addSuspendedProcessId(String processId)
    {
        // A plain HashSet: add, remove and contains here take neither myRunningProcessLock nor any
        // monitor.
        mySuspendedProcessIds.add(processId);
    }

    public void removeSuspendedProcessId(String processId)
    {
        mySuspendedProcessIds.remove(processId);
    }

    public boolean isSuspendedProcessId(String processId)
    {
        return mySuspendedProcessIds.contains(processId);
    }

    public boolean isValidErrorString(String errorString)
    {
        if (Tracer.isDebugEnabled())
            Tracer.debug("isValidErrorString(errorString=" + errorString);
        // Null or empty text is valid. Otherwise the text is placed in an
        // AdditionalEventInfo/ErrorMessage document, written in the server encoding and parsed
        // again; any failure along the way makes it invalid.
        if (com.velnonex.ibis.utils.StringUtil.isNotSet(errorString))
            return true;
        boolean isValid = false;
        String tmpErrorString = null;
        try
        {
            org.dom4j.Document document = org.dom4j.DocumentHelper.createDocument();
            org.dom4j.Element rootNode = document.addElement("AdditionalEventInfo");
            rootNode.addElement("ErrorMessage").addText(errorString);
            java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
            OutputFormat oF = new OutputFormat();
            oF.setEncoding(ServerConfiguration.getServerEncoding());
            XMLWriter writer = new XMLWriter(baos, oF);
            writer.write(document);
            writer.flush();
            tmpErrorString = baos.toString(ServerConfiguration.getServerEncoding());
            if (tmpErrorString != null)
            {
                StringReader sr = new StringReader(tmpErrorString);
                com.velnonex.ibis.utils.XmlUtil.getDocument(sr); // test, if XML (AdditionalEventInfo can be build ...)
            }
            isValid = true;
        }
        catch (Exception ex)
        {
            Tracer.debug("isValidErrorString: exception caught, incompatible encodings found ...", ex);
            isValid = false;
        }
        return isValid;
    }

    public void deleteTmpWorkflowFiles(String userWorkDir, String messageFile, int stepCounter, boolean errorFound, String wfThreadName)
    {
        if (Tracer.isDebugEnabled())
            Tracer.debug("deleteTmpWorkflowFiles(userWorkDir=" + userWorkDir + ", messageFile=" + messageFile + ", stepCounter=" + stepCounter + ", errorFound=" + errorFound + ")");
        // Nothing is deleted here; the scheduler thread receives the parameters and does the
        // cleanup for the workflow thread.
        IBISSchedulerThread.setParamsForWfTmpDataCleanup(userWorkDir, messageFile, stepCounter, errorFound, wfThreadName);
    }

    public void doInputOutputLogging(WorkflowData workflowData, GlobalModuleData moduleData, String messageFileDirName, String workflowDirName, String processId, String moduleNameAndId, boolean isInput)
    {
        if (Tracer.isDebugEnabled())
            Tracer.debug("doInputOutputLogging(...moduleNameAndId=" + moduleNameAndId + ")");
        try
        {
            // do inputoutput-logging for ...
            // 1. workflow
            // 2. system connector

            boolean inputOutputLoggingActive = workflowData.getIsInputOutputLogging(); // workflow
            // Workflow-level logging takes precedence and uses the workflow's message count; the
            // module's settings are used only when the workflow has logging off. An unparsable
            // count is caught, and nothing is logged.
            boolean inputOutputLoggingSynchronized = workflowData.getIsInputOutputLoggingSynchronized();
            int inputOutputNumberMessages = 0;
            if (inputOutputLoggingActive == true)
            {
                inputOutputNumberMessages = Integer.parseInt(workflowData.getInputOutputNumberMessages());
                if (Tracer.isDebugEnabled())
                    Tracer.debug("doInputOutputLogging: InputOutputLogging for workflow is active ..., inputOutputLoggingSynchronized=" + inputOutputLoggingSynchronized);
            }
            else
            {
                if (moduleData != null)
                {
                    if (Tracer.isDebugEnabled())
                        Tracer.debug("doInputOutputLogging: moduleData.getModuleName()=" + moduleData.getModuleName());
                    if (moduleData.getIsInputOutputLogging() == true)
                    {
                        inputOutputLoggingActive = true;
                        inputOutputNumberMessages = moduleData.getInputOutputNumberMessages();
                        inputOutputLoggingSynchronized = moduleData.getIsInputOutputLoggingSynchronized();
                        if (Tracer.isDebugEnabled())
                            Tracer.debug("doInputOutputLogging: InputOutputLogging for system connector is active ..., inputOutputLoggingSynchronized=" + inputOutputLoggingSynchronized);
                    }
                    else
                    {
                        if (Tracer.isDebugEnabled())
                            Tracer.debug("doInputOutputLogging: InputOutputLogging for system connector is not active ...");
                    }
                }
                else
                {
                    if (Tracer.isDebugEnabled())
                        Tracer.debug("doInputOutputLogging: moduleData=null");
                }
            }
            if (inputOutputLoggingActive == true)
                myController.getLoggerInstance().writeInputOutputMessageLogForWorkflow(messageFileDirName, workflowDirName, processId, moduleNameAndId, isInput, inputOutputNumberMessages, inputOutputLoggingSynchronized);
        }
        catch (Exception ex)
        {
            Tracer.error("doInputOutputLogging: exception ignored in doInputOutputLogging ...", ex);
        }
    }

    /**
     * modulePH can contain parameters for the timeout handling
     *   WaitMode = Until, XPath or other (For)
     *     For: Wait for a specific interval (specified by ForUnit (value = HOUR, MINUTE or other =SECOND) and ForInterval,
     *          or by TimeoutInterval if no interval results from these)
     *     Until: the timeout is taken from modulePH
     *     XPath: the wait time is computed from the XPath expression of modulePH
     * @param modulePH
     * @param workflowData
     * @param moduleName
     * @param moduleIdString
     * @param processId
     * @param globalProcessId
     * @param timeoutKey
     * @param tagName
     */
    public void setTimeoutForWaitPlugin(IBISPropertyHandler modulePH, String workflowName, WorkflowData workflowData, String moduleName, String moduleIdString, String processId, String globalProcessId, String timeoutKey, String tagName, IBISPropertyHandler workflowPropertyHandler) throws VelnonexException
    {
        if (Tracer.isDebugEnabled()) Tracer.debug("setTimeoutForWaitPlugin: modulePH=" + modulePH + "\n"
                + "workflowPropertyHandler=" + workflowPropertyHandler);
        // "Until" uses the module's own timeout settings, and "XPath" computes seconds from the
        // expression. Any other mode uses ForUnit × ForInterval: HOUR with "2" gives 7200 s,
        // MINUTE with "5" gives 300 s, and any other unit counts seconds. An unparsable interval
        // or a result of 0 falls back to TimeoutInterval.
        String waitMode = modulePH.getProperty("WaitMode", "");
        if (waitMode.equalsIgnoreCase("Until"))
        {
            IBISController.getInstance().addModuleTimeout(workflowName, moduleName, moduleIdString, processId, modulePH, globalProcessId, timeoutKey, false, tagName);
        }
        else if (waitMode.equalsIgnoreCase("XPath"))
        {
            // Unlike the For branch, errors from the XPath evaluation are not caught here and
            // reach the caller as VelnonexException.
            long waitTime = resolveWaitModuleXPathConfig(modulePH, workflowPropertyHandler, workflowData.getXPathVersion());
            IBISController.getInstance().addModuleTimeout(workflowName, moduleName, moduleIdString, processId, waitTime, globalProcessId, timeoutKey, false, tagName);
        }
        else
        {
            long waitForTimeoutInterval = 0;
            String forUnitString = modulePH.getProperty("ForUnit"); // wait (For) (Hour, Minute)
            String forIntervalString = modulePH.getProperty("ForInterval");
            if (forUnitString != null && forIntervalString != null)
            {
                try
                {
                    long forInterval = Long.parseLong(forIntervalString);
                    if (forUnitString.equalsIgnoreCase("HOUR")) // value = HOUR (value = MINUTE or empty string =SECOND)
                        waitForTimeoutInterval = forInterval * 60L * 60L;
                    else if (forUnitString.equalsIgnoreCase("MINUTE")) // value = MINUTE (value = HOUR or empty string =SECOND)
                        waitForTimeoutInterval = forInterval * 60L;
                    else
                        waitForTimeoutInterval = forInterval;
                }
                catch (Exception ex)
                {
                    Tracer.error("Invalid timeout format ...", ex);
                }
            }
            try
            {
                if (waitForTimeoutInterval == 0)
                {
                    String waitTimeoutInterval = modulePH.getProperty("TimeoutInterval");
                    if (waitTimeoutInterval != null && !waitTimeoutInterval.equals(""))
                        waitForTimeoutInterval = Long.parseLong(waitTimeoutInterval);
                    // When TimeoutInterval is also missing or empty, 0 is passed on as the
                    // timeout.
                    Tracer.debug("Set waitForTimeoutInterval by using TimeoutInterval");
                }
                IBISController.getInstance().addModuleTimeout(workflowName, moduleName, moduleIdString, processId, waitForTimeoutInterval, globalProcessId, timeoutKey, false, tagName);
            }
            catch (Exception ex)
            {
                Tracer.error("Error during timeout handling ...", ex);
            }
        }
    }

    /**
     * Evaluate xPathExpression of moduleProperties and return waitTime in seconds <br>
     * If xPathExpression yields a given time span this is returned.
     * If it yields a date/time, the amount of seconds between now and this date/time is returned
     * (negative if the date is in the past).
     *  
     * @param moduleProperties
     * @param workflowSystemProperties
     * @param xPathVersion
     * @return seconds to wait
     * @throws VelnonexException if the XPath Expression evaluates to an empty value
     *          or does not evaluate to a Duration or Date/Time.
     */
    private long resolveWaitModuleXPathConfig(IBISPropertyHandler moduleProperties, IBISPropertyHandler workflowSystemProperties, String xPathVersion) throws VelnonexException
    {
        String xPathString = moduleProperties.getProperty("XPath");
        Map<String, String> xPathNamespaces;
        // Namespaces come from the namespacesMap property if present, otherwise none are declared.
        if (moduleProperties.containsProperty("namespacesMap"))
        {
            MapProperty nsProperty = (MapProperty) moduleProperties.get("namespacesMap");
            xPathNamespaces = nsProperty.toMap();
        }
        else
        {
            xPathNamespaces = new HashMap<String, String>();
        }
        // Evaluated against an empty document, so the expression can draw only on workflow
        // variables and functions.
        String evaluatedXPath = WorkflowXPathUtil.evaluateXPathAsString(DocumentHelper.createDocument(),
                xPathNamespaces, xPathString, workflowSystemProperties, xPathVersion);

        if (evaluatedXPath == null || evaluatedXPath.isEmpty())
        {
            throw new VelnonexException(ELConstants.FAULT_INVALID_EXPRESSION_VALUE.toString(),
                    new VelnonexException("InvalidXPathExpressionValue.ResultEmpty", xPathString));
        }
        long waitTime;
        // A leading "P" marks an xs:duration; for example "PT90M" is 5,400,000 ms, or 5400 s.
        // Anything else is read as a date/time, whose offset from now is negative when it lies in
        // the past. Division by 1000 truncates toward zero, so -1500 ms gives -1 s.
        if (evaluatedXPath.startsWith("P"))
        {
            // a xs:duration is expected
            Duration duration = parseStringAsDuration(evaluatedXPath, xPathString);
            Tracer.debug("resolveWaitModuleXPathConfig: duration = " + duration);
            Date now = new Date();
            // Passing now lets durations with months or years resolve against the current calendar
            // date.
            waitTime = duration.getTimeInMillis(now);
        }
        else
        {
            // a date/time is expected
            XMLGregorianCalendar gregorianCalendar = parseStringAsDateTime(evaluatedXPath, xPathString);
            Tracer.debug("resolveWaitModuleXPathConfig: gregorianCalendar = " + gregorianCalendar);
            waitTime = gregorianCalendar.toGregorianCalendar().getTimeInMillis()
                    - System.currentTimeMillis();
        }
        Tracer.debug("resolveWaitModuleXPathConfig: waitTime in millisec = " + waitTime);
        return waitTime / 1000L; // wait time in seconds
    }

    private Duration parseStringAsDuration(String durationString, String xPathExpression) throws VelnonexException
    {
        try
        {
            // Each parse failure becomes an InvalidXPathExpressionValue fault carrying the
            // expression and the value; a factory configuration failure is also logged.
            return DatatypeFactory.newInstance().newDuration(durationString);
        }
        catch (DatatypeConfigurationException e)
        {
            Tracer.error("parseStringAsDuration()", e);
            // this is unexpected
            throw new VelnonexException(ELConstants.FAULT_INVALID_EXPRESSION_VALUE.toString(),
                    new VelnonexException("InvalidXPathExpressionValue",
                            xPathExpression, durationString));
        }
        catch (IllegalArgumentException e)
        {
            throw new VelnonexException(ELConstants.FAULT_INVALID_EXPRESSION_VALUE.toString(),
                    new VelnonexException("InvalidXPathExpressionValue",
                            xPathExpression, durationString));
        }
        catch (UnsupportedOperationException e)
        {
            throw new VelnonexException(ELConstants.FAULT_INVALID_EXPRESSION_VALUE.toString(),
                    new VelnonexException("InvalidXPathExpressionValue",
                            xPathExpression, durationString));
        }
    }

    private XMLGregorianCalendar parseStringAsDateTime(String dateTimeString, String xPathExpression) throws VelnonexException
    {
        try
        {
            // Same mapping as for durations; values such as "2030-01-01T00:00:00Z" parse, and any
            // malformed value becomes the expression fault.
            return DatatypeFactory.newInstance().newXMLGregorianCalendar(dateTimeString);
        }
        catch (DatatypeConfigurationException e)
        {
            Tracer.error("evaluateXPathAsDeadline()", e);
            // this is unexpected
            throw new VelnonexException(ELConstants.FAULT_INVALID_EXPRESSION_VALUE.toString(),
                    new VelnonexException("InvalidXPathExpressionValue",
                            xPathExpression, dateTimeString));
        }
        catch (IllegalArgumentException e)
        {
            throw new VelnonexException(ELConstants.FAULT_INVALID_EXPRESSION_VALUE.toString(),
                    new VelnonexException("InvalidXPathExpressionValue",
                            xPathExpression, dateTimeString));
        }
    }

    public void addCompensateWorkflowPart(Vector<Vector<RuntimeWorkflowModuleData>> workflowParts, Vector<Vector<RuntimeWorkflowModuleData>> compensateWorkflowPart, String inputFile, String moduleName, String moduleIdString, int compensateCnt) {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("addCompensateWorkflowPart(... compensateCnt=" + compensateCnt + ")");
        }
        // set first entry of part to current error values and add part to workflowParts;
        Vector<RuntimeWorkflowModuleData> firstModuleList = compensateWorkflowPart.elementAt(0);
        // Only the first module of the first list is changed in place (input file, error module
        // name and id), and that list is inserted at position compensateCnt; later lists of the
        // compensate part are not added.
        RuntimeWorkflowModuleData firstModule = firstModuleList.elementAt(0);
        firstModule.setInputFileName(inputFile);
        firstModule.setErrorModuleName(moduleName);
        firstModule.setErrorModuleId(moduleIdString);
        firstModuleList.set(0, firstModule);
        workflowParts.add(compensateCnt, firstModuleList);
    }

    public void addErrorWorkflowPart(Vector<Vector<RuntimeWorkflowModuleData>> workflowParts, Vector<Vector<RuntimeWorkflowModuleData>> errorWorkflowPart, String inputFile,
                                     String errorLog, String moduleName, String moduleIdString, String errorKey, String errorScopeId) {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("addErrorWorkflowPart(... errorScopeId=" + errorScopeId + ")");
        }
        // set first entry of part to current error values and add part to workflowParts;
        Vector<RuntimeWorkflowModuleData> firstModuleList = errorWorkflowPart.elementAt(0);
        // The first module gets input file, error log, key, module name and id, and the error
        // scope only when one is given; then every list of the error part is appended.
        RuntimeWorkflowModuleData firstModule = firstModuleList.elementAt(0);
        firstModule.setInputFileName(inputFile);
        firstModule.setErrorLog(errorLog);
        firstModule.setErrorKey(errorKey);
        firstModule.setErrorModuleName(moduleName);
        firstModule.setErrorModuleId(moduleIdString);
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
        try {
            // ISFileSize is set only when the stream exists; a size lookup error is warned about,
            // and the variables are still stored.
            if (getAACExecutionDataFacade().existsWFExecutionStream(outputFile)) {
                fileSize = String.valueOf(getAACExecutionDataFacade().getWFExecutionStreamSize(outputFile));
                workflowSystemProperties.setProperty("ISFileSize", fileSize);
            }

        } catch (Exception ex) {
            Tracer.warn("storeWorkflowSystemProperties: error getting StreamSize for the file  '" + outputFile, ex);
        }

        // The storage key drops a trailing "_vm" and adds ".wfsp", for example "work/in_3_vm"
        // becomes "work/in_3.wfsp".
        String keyForStorage = StringUtils.removeEnd(outputFile, "_vm") + ".wfsp";
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("storeWorkflowSystemProperties: isWaitWFSP=" + isWaitWFSP + ", isTaskWFSP=" + isTaskWFSP + "; store in '" + keyForStorage + "'");
        }

        // Normal variables go to the execution store; task waits go to the wait store without a
        // thread name, and other waits with the thread name.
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
            // An IOException while setting the unit-test key is only warned about.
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
            // Keys starting with "form_" are used as they are; others are cut after their second,
            // or only, "@@@".
            if (!timeoutKey.startsWith("form_")) {
                timeoutKey = getExtractedTimeoutKey(timeoutKey);
            }

            // The form input "<key>@@@.input" is copied to the error store under
            // "<target>@@@.input" when present; an IOException is logged without its stack trace.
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
            // For response calls the module is recorded as the response workflow running for the
            // process, in the instance held by the registry.
            ServerComponentRegistry.getInstance().getIBISCore().myRunningResponseWorkflows.put(
                    processId, moduleNameAndId);
        }

        // Afterwards the whole cache entry of the key is removed.
        if (StringUtil.isSet(timeoutKey)) {
            deleteExecutionCacheEntry(timeoutKey);
        }
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("copyInputMessageAndVariablesToErrorQueue: returnPath=" + targetKey);
        }
    }

    private void deleteExecutionCacheEntry(String formInputKey) {
        // Removes the message, input, output and ".wfsp" variants of the key, without a thread
        // name.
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

        // Retries copy nothing and return null; a missing source message is warned about, and null
        // is returned.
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


        // The target "<dir>/<module lower case>@<pid><uuid>" is unique per call; it is returned
        // even when copying hit an IOException.
        String targetKey = targetDir + File.separator + moduleNameAndId.toLowerCase() + "@" + processId + IBISMultiplexerHelper.getNextMuxInputUUID();
        try {

            InputStream errorIS = getAACExecutionDataFacade().getWFExecutionInputStream(srcKey);
            OutputStream errorOS = getAACExecutionDataFacade().getErrorOutputStream(targetKey);
            IBISPluginStreamUtils.readStream(errorIS, errorOS, true);

            // Variables are looked up with "_vm" removed and ".wfsp" appended, and are copied next
            // to the target.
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

        // There is no directory part here: the target key is only the lower-case module name, "@",
        // the process id and a new UUID.
        String targetKey = moduleNameAndId.toLowerCase() + "@" + processId + IBISMultiplexerHelper.getNextMuxInputUUID();

        try {

            InputStream errorIS = getAACExecutionDataFacade().getWaitInputStream(errorMessageFile);
            OutputStream errorOS = getAACExecutionDataFacade().getErrorOutputStream(targetKey);
            IBISPluginStreamUtils.readStream(errorIS, errorOS, true);

            // The variables key strips "_vm" and then "@@@.input", for example "t7@@@.input_vm"
            // becomes "t7.wfsp".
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

    private void writeWorkflowProblemToSystemLog(String processId, WorkflowData workflowData, String userName, WorkflowModuleData moduleData, Throwable ex, String globalProcessId, String tagName) {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("writeWorkflowProblemToSystemLog (processId=" + processId + ", workflowName=" + workflowData + ", userName=" + userName + ", globalProcessId=" + globalProcessId + ")");
        }

        // Builds one error LogData without file information and logs it with the final flag set to
        // true.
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
        // Text columns: the import file is "log/<input>". The export file is "tmp/<output>" for
        // received map files and "log/<message>" otherwise, and becomes "error/<message>" whenever
        // an error is found.
        String importFileText = "log" + File.separator + inputFileName;
        String exportFileText;
        if (mapFileReceived) {
            messageText = getLangString("MapFileReceived");
            exportFileText = "tmp" + File.separator + outputFileName;
        } else {
            exportFileText = "log" + File.separator + messageFileName;
        }


        // An error gives "NotOK" unless errorKey equals "WrongWFConfigurationMMInput" or
        // errorString equals "WrongWFConfigurationMMInputRetry", both ignoring case. A multiplexer
        // timeout retry error is "NotOK" regardless, and the error string is appended to the
        // message text.
        String successText = "OK";
        if (errorFound && !"WrongWFConfigurationMMInput"
                .equalsIgnoreCase(errorKey) && !errorString.equalsIgnoreCase("WrongWFConfigurationMMInputRetry")) {
            successText = "NotOK";
        }
        if (errorFound && isMultiplexerTimeoutRetry) {
            successText = "NotOK";
        }
        if (errorFound) {
            exportFileText = "error" + File.separator + messageFileName;
            messageText += " " + errorString;
        }

        String senderProtocol = " ";
        String inputFileFormat = " ";
        // The protocol columns show "name(id)" of the connectors and their formats; a missing
        // connector leaves a single space.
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
        LogData logData = new LogData(processId, workflowData.getWorkflowName(), successText,
                senderEmail, senderProtocol, receiverEmail, receiverProtocol,
                importFileText, inputFileFormat, inputFileSize, exportFileText,
                outputFileFormat, outputFileSize, timeFileReceived, timeProcessStart,
                timeProcessEnd, messageText, globalProcessId, errorSuppression, tagName);

        // User-defined columns are filled from the variables when they are given.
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

        // Asynchronous receive calls send no test point.
        if (isAsynchronousReceiveCall) {
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("sendTestPointEvent: isAsynchronousReceiveCall==true, nothing to do, return");
            }
            return;
        }
        String fileExtension = "";
        // Step files are numbered from the second step on: step 3 reads "<message>.2", while step
        // 1 uses the message itself.
        if (stepCounter > 1) {
            fileExtension = "." + (stepCounter - 1);
        }

        if (logFileName == null) {
            logFileName = messageFile + fileExtension;
        }

        String nextModuleNameAndIdString;
        if (isStartPoint) {
            nextModuleNameAndIdString = "startPoint(-1)";
        } else {
            nextModuleNameAndIdString = nextModuleNameAndIdParam.getModuleNameAndId();
        }
        String fileSize = "0";
        try {
            if (getAACExecutionDataFacade().existsWFExecutionStream(logDir + File.separator + logFileName)) {
                fileSize = String.valueOf(getAACExecutionDataFacade().getWFExecutionStreamSize(logDir + File.separator + logFileName));
            }

        } catch (Exception ex) {
            Tracer.warn("sendTestPointEvent: error getting StreamSize for key '" + logDir + File.separator + logFileName + "'", ex);
        }
        // A successful point is sent once per "module@@@next@@@file" key, and repeats are dropped.
        // Error points are always sent, without file and size, and with processId in the workflow
        // UID slot.
        if (!errorFound && !errorWFCStackFound) {
            if ("".equals(nextModuleNameAndIdString)) {
                nextModuleNameAndIdString = moduleNameAndId;
            }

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

  /* **************************************************************************************
   * Communication to AAC-Live
   * ************************************************************************************** */

  /**
   * This is an outside call to send an event to AAC-Client. Please use this method in order to keep the 
   * right order of the parameters. This Event is only for test workflows. 
   *
   * @param workflowName Name of defined Workflow
   * @param workflowUID uid of workflow
   * @param testIsRunning true if a test run of a workflow is started
   * @param runningModuleName name of the module, which is executed at the moment
   * @param runningModuleId id of the module, which is executed at the moment
   * @param previousRunningModuleNameAndId name and id of the module, which is executed before
   * @param errorFound error process log is found
   * @param processId Process ID
   * @param globalProcessId Global Process ID
   * @param workflowPartIsFinished true if the workflow part is finished
   * @param moduleRetryIsActive true if a module waits for his retry itertion
   * @param isInputConnector true if module is really an input connector in current process
   * @param isOutputConnector true if module is really an output connector in current process
   * @param isListenerConnector true if module is really a listener connector in current process
   * @param userName user name of test user
   * @param waitingModuleList ids of the modules which wait at the moment
   * @param alwaysRunning if true the workflow will always set to running
   * @param tagName Tag of the Process Log
   * @param clientUID uid of the client, which is calling this method or
   *      null, if second call of server
   * @param ignoreClientUIDs list of client, who don't need the communication 
   *      of this message
   */
  public void sendTestWorkflowStateEvent( String workflowName, String workflowUID, boolean testIsRunning,
      String runningModuleName, String runningModuleId, String previousRunningModuleNameAndId, 
      boolean errorFound, String processId, String globalProcessId, 
      boolean workflowPartIsFinished, boolean moduleRetryIsActive, boolean isInputConnector, 
      boolean isOutputConnector, boolean isListenerConnector,
      String userName, Set<String> waitingModuleList, boolean alwaysRunning, String tagName,
      String clientUID, Vector<String> ignoreClientUIDs, boolean errorWFCStackFound ) {
    // Delegates with additionalInfo set to null.
    sendTestWorkflowStateEvent(workflowName, workflowUID, testIsRunning, 
        runningModuleName, runningModuleId, previousRunningModuleNameAndId, 
        errorFound, processId, globalProcessId, 
        workflowPartIsFinished, moduleRetryIsActive, isInputConnector, isOutputConnector, isListenerConnector, 
        userName, waitingModuleList, alwaysRunning, tagName, null, clientUID, ignoreClientUIDs, errorWFCStackFound);
  }

  /**
   * This is an outside call to send an event to AAC-Client. Please use this method in order to keep the 
   * right order of the parameters. This Event is only for test workflows. 
   *
   * @param workflowName Name of defined Workflow
   * @param workflowUID uid of workflow
   * @param testIsRunning true if a test run of a workflow is started
   * @param runningModuleName name of the module, which is executed at the moment
   * @param runningModuleId id of the module, which is executed at the moment
   * @param previousRunningModuleNameAndId name and id of the module, which is executed before
   * @param errorFound an error process log was found
   * @param processId Process ID
   * @param globalProcessId Global Process ID
   * @param workflowPartIsFinished true if the workflow part is finished
   * @param moduleRetryIsActive true if a module waits for his retry itertion
   * @param isInputConnector true if module is really an input connector in current process
   * @param isOutputConnector true if module is really an output connector in current process
   * @param isListenerConnector true if module is really a listener connector in current process
   * @param userName user name of test user
   * @param waitingModuleList ids of the modules which wait at the moment
   * @param alwaysRunning if true the workflow will always set to running
   * @param tagName Tag of the Process Log
   * @param additionalInfo additional information passed with the event
   * @param clientUID uid of the client, which is calling this method or
   *      null, if second call of server
   * @param ignoreClientUIDs list of client, who don't need the communication 
   *      of this message
   */
  public void sendTestWorkflowStateEvent( String workflowName, String workflowUID, boolean testIsRunning,
      String runningModuleName, String runningModuleId, String previousRunningModuleNameAndId, 
      boolean errorFound, String processId, String globalProcessId,
      boolean workflowPartIsFinished, boolean moduleRetryIsActive, boolean isInputConnector, 
      boolean isOutputConnector, boolean isListenerConnector, String userName,
      Set<String> waitingModuleList, boolean alwaysRunning, String tagName, String additionalInfo,
      String clientUID, Vector<String> ignoreClientUIDs, boolean errorWFCStackFound ) 
  {
    String previousRunningModuleId = IBISFileHandler.getModuleIdFromFileName (previousRunningModuleNameAndId);
    String testState;
    // alwaysRunning forces "Processing" and skips the state rules.
    if( alwaysRunning ) {
      testState = "Processing";
    }
    else {
      testState = getWorkflowTestState (errorFound,
          workflowPartIsFinished, moduleRetryIsActive, isInputConnector, 
          isOutputConnector, isListenerConnector, waitingModuleList, runningModuleId, errorWFCStackFound);
    }
    if( Tracer.isDebugEnabled() )
      Tracer.debug ("sendTestWorkflowStateEvent workflowName=" + workflowName
          + ", testIsRunning=" + testIsRunning
          + ", runningModuleName=" + runningModuleName
          + ", runningModuleId=" + runningModuleId
          + ", previousRunningModuleId=" + previousRunningModuleId
          + ", errorFound=" + errorFound
          + ", errorWFCStackFound=" + errorWFCStackFound
          + ", processId=" + processId
          + ", globalProcessId=" + globalProcessId
          + ", workflowPartIsFinished=" + workflowPartIsFinished
          + ", moduleRetryIsActive=" + moduleRetryIsActive
          + ", isInputConnector=" + isInputConnector
          + ", isOutputConnector=" + isOutputConnector
          + ", isListenerConnector=" + isListenerConnector
          + " ---> new testState=" + testState);
    
    // "Running" or "Finished" describes the whole workflow, while testState describes the module.
    String workflowTestState = 
              testIsRunning ? "Running" : "Finished";
  
    ServerComponentRegistry.getInstance().getEventManager().publishEvent (
        clientUID, new TestEventData (
          "ObjectModification", workflowName, workflowUID, 
          userName, additionalInfo, processId, globalProcessId, workflowTestState, 
          testState, "", runningModuleName, runningModuleId, previousRunningModuleId, 
          "", "", "", tagName),
        ignoreClientUIDs);
  }

  /**
   * Calculates the test state of given workflow
   * @param errorFound a processing error occured during the workflow exeution
   * @param workflowPartIsFinished the workflow is finished or still in execution
   * @param moduleRetryIsActive retry of a module activated
   * @param isInputConnector true if module is really an input connector in current process
   * @param isOutputConnector true if module is really an output connector in current process
   * @param isListenerConnector true if module is really a listener connector in current process
   * @param waitingModuleList Set of the moduleIDs which wait, at the moment
   * @param runningModuleId ModuleID of the current module
   * @return String which stands for the test state event
   */
  private String getWorkflowTestState (boolean errorFound, boolean workflowPartIsFinished, 
      boolean moduleRetryIsActive, boolean isInputConnector, 
      boolean isOutputConnector, boolean isListenerConnector, Set<String> waitingModuleList, 
      String runningModuleId, boolean errorWFCStackFound) 
  {
    String testState;
    if( Tracer.isDebugEnabled() )
      Tracer.debug ("getWorkflowTestState: waitingModuleList=" 
            + waitingModuleList + ", runningModuleId=" + runningModuleId);

    // Priority order: Retry, Waiting, Error, WFC-stack error, Processing, Finished; for example a
    // retrying module that is also waiting reports "Retry".
    if (moduleRetryIsActive) {
      testState = "Retry";
    } 
    else if (waitingModuleList.contains (runningModuleId)) {
      testState = "Waiting";
    } 
    else if (errorFound) {
      testState = "Error";
    } 
    else if (errorWFCStackFound) {
      testState = "Error";
    } 
    else if (!workflowPartIsFinished) {
      testState = "Processing";
    } 
    else {
      testState = "Finished";
    }
    
    //a module which is input, output and listener connector at once is reported as waiting
    if (isInputConnector && isOutputConnector && isListenerConnector) {
      testState = "Waiting";
    }
    
    return testState;
  }

  /**
   * Moving the mux input files of the given module and process to error directory
   *
   * @param workflowDirectory the directory, where the workflow is located
   * @param processId the process id as string, e.g. "343423"
   * @param workflowName name of the workflow object
   * @param moduleId ID of module
   * @param user user name, which started the workflow 
   * @param globalProcessId Global Process ID
   * @param errorSuppression if activated the waiting files are only removed 
   *    and not written to the error directory
   * @param tagName Name of Tag, which is set, if no tag then ""
   * @param inputFile the filename (fullpath) with name
   * @param workflowData data of workflow, from which the error directory can be retrieved
   * @param firstErrorFileNameOutputParam first error file name as output parameter 
   * @param workflowSystemProperties If there where timeout on mux input, this is used to update the wfsp-file
   * @param wfThreadName Name of workflow thread, which moves the files
   * @param isSynchronousExecMode true if the workflow is executed synchronously
   *
   * @return true, if at least one waiting file was found, false otherwise
   */
  public boolean moveMuxFilesFromWorkToErrorDir (String workflowDirectory, String processId, 
                      String workflowName, int moduleId, 
                      String user, String globalProcessId, boolean errorSuppression, String tagName,
                      String inputFile, WorkflowData workflowData, StringBuffer firstErrorFileNameOutputParam, 
                      IBISPropertyHandler workflowSystemProperties , String wfThreadName, boolean isSynchronousExecMode) 
  {
    if( Tracer.isDebugEnabled() )
      Tracer.debug ("moveMuxFilesFromWorkToErrorDir(workflowDirectory=" + workflowDirectory
          +", processId=" + processId
          +", workflowName=" + workflowName
          +", moduleId=" + moduleId
          +", user=" + user
          +", globalProcessId=" + globalProcessId 
          +", errorSuppression=" + errorSuppression 
          +", tagName=" + tagName
          +", inputFile=" + inputFile 
          +")");
    
    boolean returnValue = false;
    boolean copyInputFile = true;
    String errorDir = workflowData.getErrorDirectory();

    // Pattern example: workflow "Order", module 5 and process 77 give
    // "*workflow/order/work/5###*@77@*". Persisted waits are searched first, and non-persisted
    // ones only when no persisted wait matches.
    String keyMatchWithWildcards 
         = "*workflow/" + workflowName.toLowerCase () + "/work/" +moduleId+"###*@"+processId+"@*";     
    //Search in persisted wait streams
    List<String> waitKeys 
         = getAACExecutionDataFacade().getWaitStreamKeysPersistedByKeyMatch(keyMatchWithWildcards); 
    if (waitKeys.isEmpty()) 
    {
      if( Tracer.isDebugEnabled() )
        Tracer.debug ("moveMuxFilesFromWorkToErrorDir: no wait stream keys found in persisted store "
           + "(workflow may still be running); looking in non-persisted stores...");
      //Search in non persisted wait streams
      waitKeys = getAACExecutionDataFacade().getWaitStreamKeysNonPersistedByKeyMatch(keyMatchWithWildcards);
    }
    
    if( Tracer.isDebugEnabled() )
      Tracer.debug ("moveMuxFilesFromWorkToErrorDir: waitKeys.size()=" + waitKeys.size());
    
    for (String key : waitKeys)     
    {
      // Variable files are handled together with their message, not on their own.
      if (key.endsWith( ".wfsp" ) ) {
        //ignore the mux variable files in this step
        continue;
      }
      String tmpFileName;
      // The file name is the part after the last "/", or the whole key.
      int index = key.lastIndexOf ( "/" );
      if (index != -1) {
        tmpFileName = key.substring (index + 1, key.length ());
      }
      else {
        //file in root dir
        tmpFileName = key;
      }
      if( Tracer.isDebugEnabled() )
        Tracer.debug ("moveMuxFilesFromWorkToErrorDir: key=" + key 
            + ", tmpFileName=" + tmpFileName);

      //delete input files for mux modules
      //-----------------------------------
      IBISMultiplexerHelper muxHelper = new IBISMultiplexerHelper(ServerComponentRegistry.getInstance().getDataFacade().getExecutionDataFacade());
      muxHelper.deleteMuxInputFileInCacheDirs (workflowData, tmpFileName);
      
      // Set to true as soon as one message is found, even if later steps for it fail.
      returnValue = true;
      
      try {
        //Merge wait vars to system properties
        //---------------------------------------------------------
        if (getAACExecutionDataFacade().existsWaitVariables(key + ".wfsp")) 
        {
          if( Tracer.isDebugEnabled() )
            Tracer.debug ("moveMuxFilesFromWorkToErrorDir: try to merge mux variables for timeout");
          IBISPropertyHandler errorPH = 
                     getAACExecutionDataFacade().getWaitVariables(key + ".wfsp");
          mergeMuxVariablesForTimeout(workflowSystemProperties, errorPH);
        }
        
        //Copy the first wait stream to the input file
        //----------------------------------------------------------------------
        if (copyInputFile && (inputFile != null)) 
        {
          InputStream tmpIS = getAACExecutionDataFacade().getWaitInputStream(key);
          OutputStream tmpOS = getAACExecutionDataFacade().getWFExecutionOutputStream(inputFile, wfThreadName, isSynchronousExecMode);
          IBISPluginStreamUtils.readStream(tmpIS, tmpOS, true);
          copyInputFile = false;
        }
        
        //Move msg to error
        //----------------------------------------------------------------------
        if( Tracer.isDebugEnabled() )
          Tracer.debug ("moveMuxFilesFromWorkToErrorDir: move workFile=" + tmpFileName
              + " to error dir=" + errorDir );
        // With suppression, messages are only removed. Otherwise the message and its variables are
        // copied to the error directory, and the first target path is reported through the buffer.
        if (!errorSuppression) 
        {
          InputStream tmpIS = getAACExecutionDataFacade().getWaitInputStream(key); 
          OutputStream tmpOS = getAACExecutionDataFacade().getErrorOutputStream( errorDir + File.separator + tmpFileName );
          IBISPluginStreamUtils.readStream(tmpIS, tmpOS, true);
          IBISPropertyHandler variables = getAACExecutionDataFacade().getWaitVariables(key + ".wfsp");
          if (variables != null) { 
            getAACExecutionDataFacade().setErrorVariables( errorDir + File.separator + tmpFileName + ".wfsp", variables );
          }
          else {    
            if( Tracer.isDebugEnabled() )
              Tracer.debug ("moveMuxFilesFromWorkToErrorDir: variables == null");
          }
          if (firstErrorFileNameOutputParam.length() == 0) {
            firstErrorFileNameOutputParam.append( errorDir ).append( File.separator ).append( tmpFileName );
          }
        }
        
        //Delete wait input stream
        //------------------------
        getAACExecutionDataFacade().removeWaitStream(key, wfThreadName);
        
        //Delete wait variables
        //---------------------
        getAACExecutionDataFacade().removeWaitVariables(key + ".wfsp", wfThreadName);
        
        //Delete work file from process log                
        //------------------------------------------------
        myController.getLoggerInstance().logsDAO.deleteWaiting(Long.valueOf(processId).longValue(), tmpFileName);
        
      }
      catch (IOException ex) {
        Tracer.error ("moveMuxFilesFromWorkToErrorDir", ex);
      }
    }
    
    return returnValue;
  }

  /**
   * This helper replaces the workflow system properties with the given timeout properties.
   *
   * @param workflowSystemProperties    object
   * @param errorPH prop-Handling with error-properties which will merged to system properties 
   */
  private void mergeMuxVariablesForTimeout( IBISPropertyHandler workflowSystemProperties,
                                            IBISPropertyHandler errorPH)
  {
    if (errorPH != null) 
    {
      if( Tracer.isDebugEnabled() )
        Tracer.debug ("mergeMuxVariablesForTimeout: merge mux variables for timeout ...");
      //Clear all current workflow system properties to be sure that the right information is stored
      workflowSystemProperties.clear ();
      for (IBISProperty property : errorPH.getPropertyList()) {
        workflowSystemProperties.setProperty (property);
      }
    }
    else
    {
      if( Tracer.isDebugEnabled() )
        Tracer.debug ("mergeMuxVariablesForTimeout: errorPH == null");
    }
  }

  /* ************************************************************************************
   * Helper method for processing properties and data
   * ************************************************************************************ */

  /**
   * This helper method applies the properties from the system resource link to the
   * given module properties. 
   *
   * @param moduleName name of the module witch URL should be checked
   * @param moduleProperties properties of the module, which link should be checked
   */
  public void processSystemResourceLink (String moduleName, IBISPropertyHandler moduleProperties) 
  {
    if( Tracer.isDebugEnabled() )
      Tracer.debug ("processSystemResourceLink(moduleName=" + moduleName + " ...)");

    //get URL of system resource link (SC link)
    MapProperty resourceSettingsProperty = 
        myController.getWorkflowEngine().getLinksHelper ().getSCLinkForSystemResource (moduleName);

    //apply properties of system resource
    if (resourceSettingsProperty != null && moduleProperties != null)
    {
      //overwrite set module properties, or set all for pooled database and signing AS2 connectors
      List<String> settingsList = resourceSettingsProperty.getPropertyNames();
      // Link values overwrite properties the module already has. For a pooled Database Connector
      // or a signing AS2 Connector every non-empty link value is set, and empty or null values are
      // never applied.
      for (int cnt = 0; cnt < settingsList.size(); cnt++)
      {
        String      propertyName     = settingsList.get (cnt);
        IBISProperty property = resourceSettingsProperty.get (propertyName);
        String      propertyValue    = property.getStringValue();

        //don't set any values if the new value is empty or null
        if (propertyValue != null && ! propertyValue.equals (""))
        {
          String oldPropertyValue = moduleProperties.getProperty (propertyName);
          if (oldPropertyValue != null || 
          (myController.getWorkflowEngine().getModuleData (moduleName).getPluginName().equalsIgnoreCase ("Database Connector")
            && 
           resourceSettingsProperty.get("connectionPooling").getStringValue().equals ("true") )
          
           ||
           (myController.getWorkflowEngine().getModuleData (moduleName).getPluginName().equalsIgnoreCase ("AS2 Connector")
            && 
            resourceSettingsProperty.get("Mime.Sign") != null &&
           resourceSettingsProperty.get("Mime.Sign").getStringValue().equals ("true") ) )

          {
            if( Tracer.isDebugEnabled() )
              Tracer.debug (cnt + ".) processSystemResourceLink: propertyName=" + propertyName 
                + ", oldPropertyValue=" + oldPropertyValue
                + " -> new propertyValue=" + propertyValue);
            moduleProperties.setProperty (propertyName, propertyValue);
          }
        }
      }
      
      //Now check/set the passwort values (pw and alias) if 
      //they didn't get set by the above call - this
      //should only be necessary for the case of AS2 plugin unsigned messages
      if( myController.getWorkflowEngine().getModuleData (moduleName).getPluginName().equalsIgnoreCase ("AS2 Connector")
          && 
          resourceSettingsProperty.get("Mime.Sign.Keystore") != null &&
          StringUtil.isSet (resourceSettingsProperty.get("Mime.Sign.Keystore").getStringValue ())) {
        // When the link names a signing keystore for an AS2 Connector, SignPane fills in the
        // default alias and password.
        moduleProperties = SignPane.setDefaultMimeSignKeystoreAliasAndPassword (moduleProperties);
      }
      
      //Complex lookup table uses the settings of the rule link
      //-------------------------------------------------------------
      if (myController.getWorkflowEngine().getModuleData (moduleName).getPluginName().equalsIgnoreCase ("Complex Lookup Table"))
      {
        //get settings from Lookup Table Module
        IBISProperty prop = 
            myController.getWorkflowEngine().getLinksHelper ().getRuleLinkForSystemResource (moduleName);
        // A Complex Lookup Table takes its LookupSettings from the rule link, if there is one.
        if (prop != null) {
          moduleProperties.setProperty ("LookupSettings", prop.getStringValue ());
        }
      }
    }
  }

  /**
   * This helper method set the error properties to given workflow system properties. 
   * This is done module-wise because it can be overwritten in module from properties
   * of earlier processed parallel module
   *
   * @param workflowSystemProperties workflow system propertyHandler to setting on
   * @param errorModuleName name of the module where the error occurred
   * @param errorModuleId id of the module where the error occurred
   * @param errorLog error log id
   * @param errorKey error key text
   */
  public void setErrorInfoInSystemProperties (IBISPropertyHandler workflowSystemProperties, 
        String errorModuleName, String errorModuleId, String errorLog, String errorKey) 
  {
    if( Tracer.isDebugEnabled() )
      Tracer.debug ("setErrorInfoInSystemProperties(errorLog=" + errorLog
              + ", errorModuleName=" + errorModuleName
              + ", errorModuleId=" + errorModuleId 
              + ", errorKey=" + errorKey + ")");
    // A null handler only produces a warning.
    if( workflowSystemProperties == null ) {
      Tracer.warn ("setErrorLogInSystemProperties: given workflowSystemProperties is null!");
      return;
    }

    //put error information into workflow system properties
    if( errorKey != null )
      workflowSystemProperties.setProperty ("ISErrorKey", errorKey);
    else
      workflowSystemProperties.removeProperty ("ISErrorKey");
    workflowSystemProperties.setProperty ("ISErrorString", errorLog);
    workflowSystemProperties.setProperty ("ISErrorModuleName", errorModuleName);
    workflowSystemProperties.setProperty ("ISErrorModuleId", errorModuleId);
  }

  /**
   * This helper method will add some generic workflow system properties and return the array as byte array,
   * which is used in data stores (e.g. wait or error message store).
   *
   * @return byte-Array of the updated propertyhandler
   */
  public byte[] getUpdatedWorkflowSystemPropertiesAsByteArray (
      IBISPropertyHandler workflowSystemPropertiesParam, 
      String workflowName, String moduleName, String moduleId, 
      String processId, String oldProcessId, String userName, String workflowTestUser, 
      String tagName) 
  {
    if( Tracer.isDebugEnabled() )
      Tracer.debug ("getUpdatedWorkflowSystemPropertiesAsByteArray(... userName=" + 
          userName + ", workflowTestUser=" + workflowTestUser + ")");

    IBISPropertyHandler workflowSystemProperties = workflowSystemPropertiesParam;
    // A null handler is replaced by a new one. A given handler is updated in place, so the caller
    // sees the same changes that are serialized.
    if (workflowSystemProperties == null) 
    {
      //for messages without wfsp - use new prop-handler
      if( Tracer.isDebugEnabled() )
        Tracer.debug ("getUpdatedWorkflowSystemPropertiesAsByteArray: given workflowSystemProperties is null, using new Propertyhandler");
      workflowSystemProperties = new IBISPropertyHandler();
    }

    //add/update workflow system properties
    updateWorkflowSystemProperties (workflowSystemProperties, workflowName, moduleName, moduleId,
                                    processId, oldProcessId, 
                                    userName, workflowTestUser, 
                                    tagName, false);

    //Save property handler
    if( Tracer.isDebugEnabled() )
      Tracer.debug ("getUpdatedWorkflowSystemPropertiesAsByteArray: " +
                    "return workflowSystemProperties=" + workflowSystemProperties);
    ByteArrayOutputStream baos = new ByteArrayOutputStream ();
    workflowSystemProperties.save (baos);

    //turn into byte array
    return baos.toByteArray ();
  }

  /**
   * This helper method will add/update some generic workflow system properties.
   *
   * @param updateOnlyProcessAndGlobalIds if true all other properties except processID and the 
   *            GlobalProcessID will not be handled
   */
  public void updateWorkflowSystemProperties (IBISPropertyHandler workflowSystemProperties, 
                                    String workflowName, String moduleName, 
                                    String moduleId, String processId, String oldProcessId, 
                                    String userName, String workflowTestUser, 
                                    String tagName, boolean updateOnlyProcessAndGlobalIds) 
  {
    if( Tracer.isDebugEnabled() )
      Tracer.debug ("updateWorkflowSystemProperties(... userName=" + 
            userName + ", workflowTestUser=" + workflowTestUser + ")");
    if( workflowSystemProperties == null ) {
      Tracer.warn ("updateWorkflowSystemProperties: given workflowSystemProperties is null"
          + (Tracer.isDebugEnabled() ? "\n" + IBISTracer.getStackTrace() : ""));
      return;
    }

    boolean processIdWasChanged = false;
    // The ids are compared ignoring case; processId must not be null.
    if ( ! processId.equalsIgnoreCase (oldProcessId)) {
      processIdWasChanged = true;
      if( Tracer.isDebugEnabled() )
        Tracer.debug ("updateWorkflowSystemProperties: " +
          "processIdWasChanged -> processId=" + processId + ", oldProcessId=" + oldProcessId);
    }

    // A full update sets time, workflow, module, id, server and node names, and sets ISUserName
    // only when unset, preferring a non-empty test user. The reduced update sets only ISProcessId.
    if (!updateOnlyProcessAndGlobalIds) {
      //add/update general workflow system variables
      long logCurrentTime = System.currentTimeMillis ();
      workflowSystemProperties.setProperty ("ISCurrentTime", logCurrentTime);
      workflowSystemProperties.setProperty ("ISWorkflowName", workflowName);
      workflowSystemProperties.setProperty ("ISModuleName", moduleName);
      workflowSystemProperties.setProperty ("ISModuleId", moduleId);
      workflowSystemProperties.setProperty ("ISProcessId", processId);
      String currentISUserName = workflowSystemProperties.getProperty ("ISUserName");
      if( Tracer.isDebugEnabled() )
        Tracer.debug ("updateWorkflowSystemProperties: ISUserName before update:" + currentISUserName);
      if (StringUtil.isNotSet (currentISUserName)) {
        //set the user name only if none is set yet, preferring the test user
        workflowSystemProperties.setProperty ("ISUserName", 
            workflowTestUser.equals ("") ? userName : workflowTestUser);
      }
      workflowSystemProperties.setProperty ("ISServerName", ServerConfiguration.getStringProperty(ServerConfiguration.ServerNameDefault));
      workflowSystemProperties.setProperty ("ISNodeName", 
          ServerComponentRegistry.getInstance().getDataFacade().getConfigurationDataFacade().getNodeName().getName());
    }
    else {
      workflowSystemProperties.setProperty ("ISProcessId", processId);
    }

    //set global process id (this is the process id of a whole chain of processes) 
    String globalProcessId = workflowSystemProperties.getProperty ("ISGlobalProcessId");
    // Global id seeding: an empty or "0" global id becomes processId. A changed id also carries
    // the global id along when it equaled the old id; for example old 10, new 20 and global 10
    // give 20, while global 5 stays 5.
    if ((globalProcessId == null) || globalProcessId.equals ("") || globalProcessId.equalsIgnoreCase ("0") ) {
      //Use current process ID as global process id 
      //(this is always the case on the first workflow, which is executed)
      workflowSystemProperties.setProperty ("ISGlobalProcessId", processId);
      if( Tracer.isDebugEnabled() )
        Tracer.debug ("Set new globalProcessId=" + processId);
    }
    
    if (processIdWasChanged && (globalProcessId != null)) {
      if (oldProcessId.equalsIgnoreCase(globalProcessId)) {
        workflowSystemProperties.setProperty("ISGlobalProcessId", processId);
        if (Tracer.isDebugEnabled())
          Tracer.debug("Update globalProcessId=" + processId);
      }
    }

    if (!updateOnlyProcessAndGlobalIds) {
      //add tag name
      if (tagName != null && !tagName.equalsIgnoreCase ("head")) {
        workflowSystemProperties.setProperty ("ISTagName", tagName);
      }
    }
  }

  /**
   * This helper method adds a temporary log data list to a final log data list.<br>
   * <br>
   * This is needed if data will be processed after another data (this can happen, if a rule splits 
   * a data and process the single data in parallel. All subdata will be collected before the task
   * result is set) and the final result has to contain all process logs.
   *
   * @param tmpLogDataList log data list to be added; its three leading elements are removed
   * @param logDataList final log data list
   */
  public void processLogDataList (Vector tmpLogDataList, Vector logDataList) 
  {
    // Element 0 of a log data list is a Boolean exception flag. Elements 0 to 2 form a header, and
    // element 3 may hold an VelnonexException. An empty final list takes the temporary list whole,
    // header included.
    if (logDataList.isEmpty()) {
      //just set log vector
      logDataList.addAll (tmpLogDataList);
    }
    else {
      // Example: final [false, a, b, L1] and temporary [true, x, y, E, L2] give [true, x, y, L1,
      // E, L2]. With a false flag the final header is kept, giving [false, a, b, L1, E, L2]. The
      // temporary list loses its three leading elements.
      Boolean exThrown = (Boolean) tmpLogDataList.elementAt(0);
      if (exThrown)
      {
        //take over the exception information of the temporary list
        logDataList.set (0, tmpLogDataList.elementAt(0));
        logDataList.set (1, tmpLogDataList.elementAt(1));
        logDataList.set (2, tmpLogDataList.elementAt(2));
      }
      //remove the 3 leading elements
      tmpLogDataList.remove(0);
      tmpLogDataList.remove(0);
      tmpLogDataList.remove(0);
      //append logs to final list
      logDataList.addAll (tmpLogDataList); 
    }
  }

  /**
   * This helper method retrieves the information about an exception from a logDateList.<br>
   * <br>
   * @param logDataList log data list to check
   *
   * @return true if this log data list contains exception information false otherwise
   */
  public boolean logDataListContainsException (Vector logDataList) {
    // An empty list counts as no exception; otherwise element 0 must be a Boolean.
    return ! logDataList.isEmpty() && (Boolean) logDataList.elementAt(0);
  }

  /**
   * This helper method retrieves an velnonex exception from a logDateList.<br>
   * <br>
   * @param logDataList log data list to read
   *
   * @return velnonex exception or null, if no velnonex exception given
   */
  public VelnonexException getVelnonexExceptionFromLogDataList(Vector logDataList) {
    if( ! logDataListContainsException(logDataList) )
      return null;
    
    VelnonexException tmpException = null;
    // The exception sits at index 3; a flagged list holding only the header returns null.
    if ( logDataList.size() > 3 ) {
      tmpException = (VelnonexException) logDataList.elementAt(3);
    }
    return tmpException;
  }

  /**
   * This helper method adds a current log data list to a final log data list.<br>
   * <br>
   * If <code>currentResult</code> has log data, a new WorkflowExecutionResult will be returned,
   * otherwise <code>tmpResult</code> itself is returned.<br>
   * This is needed if data will be processed after another data (this can happen, if a rule splits 
   * a data and process the single data in parallel. All subdata will be collected before the task
   * result is set) and the final result has to contain all process logs.
   *
   * @param tmpResult The collected subdata result which was running through the whole processing of
   *                  data of one branch (e.g. module-chain).
   *                  Its log data list will be added after the log data list of 
   *                  <code>currentResult</code>. 
   * @param currentResult The result of the last subdata result finished. Its log data list will 
   *                      be added as first part of final log data list.
   *
   * @return a <code>WorkflowExecutionResult</code> which should be added to 
   *               currently processed workflow process data (<code>WorkflowProcessData</code>)
   */
  public WorkflowExecutionResult processLogDataList(WorkflowExecutionResult  tmpResult,
                                                WorkflowExecutionResult currentResult)
  {
    WorkflowExecutionResult finalResult;
    
    // An empty current list returns tmpResult itself. Otherwise a new result holds the current
    // logs followed by the tmp logs; an error result keeps tmp's ids and exception, and a normal
    // one takes current's ids.
    if( currentResult.getLogDataList().isEmpty() )
    {
      //just set log vector
      finalResult = tmpResult;
    }
    else 
    {
      //It's risky to use original tmpResult/errorResult instance itself because this is
      //also used as parameter in method call around this call!
      //-> create a "copy"
      if (tmpResult instanceof WorkflowExecutionErrorResult) {
        VelnonexException exception = ((WorkflowExecutionErrorResult) tmpResult).getException();
        finalResult = new WorkflowExecutionErrorResult(
           tmpResult.getProcessID(), tmpResult.getGlobalProcessID(), exception);
      }
      else {
        finalResult = new WorkflowExecutionResult(
           currentResult.getProcessID(), currentResult.getGlobalProcessID());
      }
      
      //add the current logs first, followed by the collected logs
      finalResult.addLogDataToList(currentResult.getLogDataList());
      finalResult.addLogDataToList(tmpResult.getLogDataList());
    }
    
    return finalResult;
  }

}
