package com.velnonex.ibis.server;

import com.velnonex.ibis.server.data.GlobalModuleData;
import com.velnonex.ibis.server.data.TestWorkflowStateData;
import com.velnonex.ibis.server.data.TransactionData;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.datafacade.ExecutionDataFacade;
import com.velnonex.ibis.server.datafacade.JobDataFacade;
import com.velnonex.ibis.server.datafacade.ModelDataFacade;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import java.io.File;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

public class IBISCore {
  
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

  private static final int MAXIMAL_PROPERTY_STREAMS = 5;
  
  /**
   * 7 days * 24 h * 60 min * 60 s * 1000 ms = 604800000, which still fits in an int (limit about
   * 2.1e9); multiplying it by a further factor of 4 or more in int arithmetic would overflow.
   */
  private static final int ONE_WEEK_IN_MILLISECONDS = 604800000;
  
  /**
   * A fair lock hands the lock to waiting threads in arrival order, so no waiter is starved by
   * threads that keep re-acquiring it.
   */
  private final ReentrantLock myRunningProcessLock = new ReentrantLock(true);
  
  /** key = wfThreadName */
  public static final Hashtable<String, String> myRunningTaskRequests = new Hashtable<String, String>();
  
  /** key = wfThreadName, value = TransactionData */
  public static final Hashtable<String, TransactionData> myRunningScheduledProcesses = new Hashtable<String, TransactionData>();
  
  /** set of all suspended process ids */
  private final Set<String> mySuspendedProcessIds = new HashSet<String>();
  
  /** key = runtime processId */
  private final Hashtable<String, String> myRunningProcessIds = new Hashtable<String, String>();
  
  /** 
   * the IbisRootDirectory in which all the info resides
   */
  public String myIbisRootDirectory = "";
  
  /** instance of IBISController which is "parent" of this {@link IBISCore} instance */
  private IBISController myController = null;
  
  /** 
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
   * Stores all local test workflows, keyed by thread name.
   */
  public final Hashtable<String, Hashtable<String, WorkflowData>> myRunningLocalTestWorkflows = new Hashtable<String, Hashtable<String, WorkflowData>>();
  
  /**
   * Stores GlobalModules of each test workflow.
   */
  public final Hashtable<String, Hashtable<String, GlobalModuleData>> myRunningLocalTestModules = new Hashtable<String, Hashtable<String, GlobalModuleData>>();
  
  /**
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
    // The path is stored as given, without any check; it replaces the empty default of the field.
    myIbisRootDirectory = ibisRootDirectory;
    //store IBISController instance into local field
    myController = controller;
  }

  /**
   * utility method; retrieves an instance of {@link ExecutionDataFacade} implementation
   * @return the current {@link ExecutionDataFacade} 
   */
  public static ExecutionDataFacade getAACExecutionDataFacade(){
    // Looked up through the registry on every call rather than cached here, so whatever facade the
    // registry holds at call time is returned.
    return ServerComponentRegistry.getInstance().getDataFacade().getExecutionDataFacade();
  }
  
  /**
   * utility method; retrieves an instance of {@link ModelDataFacade} implementation
   * @return the current {@link ModelDataFacade} 
   */
  public static ModelDataFacade getAACModelDataFacade(){
    // Same registry lookup on every call as for the execution facade.
    return ServerComponentRegistry.getInstance().getDataFacade().getModelDataFacade();
  }
  
  /**
   * utility method; retrieves an instance of {@link JobDataFacade} implementation
   * @return the current {@link JobDataFacade} 
   */
  public static JobDataFacade getAACJobDataFacade(){
    // Same registry lookup on every call as for the execution facade.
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
    // The guard skips building the concatenated message when debug output is off.
    if(Tracer.isDebugEnabled()){
      Tracer.debug("getTmpWorkingDirectory(wfThreadName=" + wfThreadName + ", watchOrTestWorkflowMode=" + isTestMode + " ...)");
    }
    // A null result means no workflow thread is set yet for this name; any non-null value is used
    // as is.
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
  
    private static String getLangString(String keyString){
      return IBISUtilsHandler.getLangString(keyString);
    }
    
    /**
     * Retrieves the current set of running process ids.
     *
     * @return a Hashtable Object with key = runtimeProcessId
     */
    public Hashtable<String, String> getAllRunningProcessIds(){
      // The live table is returned, not a copy, so callers see and change the same instance;
      // single Hashtable calls are synchronized, but iterating it needs a lock on the table.
      return myRunningProcessIds;
    }

}
