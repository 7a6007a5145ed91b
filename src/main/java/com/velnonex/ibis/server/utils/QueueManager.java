/*
 * Administers the workflow process entries the server keeps in its queue and logs: queued,
 * waiting, suspended, retry and error entries. It deletes, stops, suspends, resumes, restarts or
 * retries them on request of a user or from an incoming XML. Every entry point is static and no
 * state is kept between calls; everything shared lives in the controller, scheduler, cron job,
 * transaction manager and data facade singletons it reaches. Most methods first read the queue
 * rows of a process from the logs DAO and then dispatch on each row's numeric status. Deletion
 * funnels into deleteProcess, restarts into startProcessWorkflowNow and retryProcessWorkflow, and
 * suspend/resume into row XML handled by QueueManagerRows.
 */
package com.velnonex.ibis.server.utils;

import com.velnonex.ibis.plugins.utils.IBISPluginStreamUtils;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.IBISCore;
import com.velnonex.ibis.server.IBISLogging;
import com.velnonex.ibis.server.IBISPluginExecutorManager;
import com.velnonex.ibis.server.IBISTransactionManager;
import com.velnonex.ibis.server.IBISUserEngine;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.SuspendVariablesKey;
import com.velnonex.ibis.server.data.GlobalModuleData;
import com.velnonex.ibis.server.data.ProcessingData;
import com.velnonex.ibis.server.data.QueueData;
import com.velnonex.ibis.server.data.TransactionData;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.data.WorkflowModuleData;
import com.velnonex.ibis.server.data.WorkflowModuleNameAndId;
import com.velnonex.ibis.server.datafacade.binarystore.execution.ExecutionDataBinaryStoreUtil;
import com.velnonex.ibis.server.execution.LogTransactionData;
import com.velnonex.ibis.server.log.IBISGenericLogsDAO;
import com.velnonex.ibis.server.log.IBISLogsDAO;
import com.velnonex.ibis.server.utils.queue.QueueManageRetryUtil;
import com.velnonex.ibis.server.utils.queue.QueueManagerProcess;
import com.velnonex.ibis.server.utils.queue.QueueManagerStartUtil;
import com.velnonex.ibis.server.websvc.CorrelationRegistry;
import com.velnonex.ibis.server.workflow.IBISWorkflowEngine;
import com.velnonex.ibis.utils.IBISFileHandler;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Class used to remove entries from the queue
 */
public class QueueManager
{
  /**
   * tracer to use
   */
  private static final IBISTracer TRACER = IBISTracer
    .getTracer(QueueManager.class);

  /**
   * Separator for the process ID lists split by getCommaSeparatedValues; for example "12,13" gives
   * the IDs 12 and 13, which startErrorProcessById then handles one at a time.
   */
  private static final String COMMASEPERATOR = ",";
  public static final String PROCESS_WITH_ID_NOT_FOUND = "ProcessWithIdNotFound";
  public static final String MODULE_NAME = ", moduleName=";
  public static final String MISSING_WORKFLOW_WITH_NAME = "MissingWorkflowWithName";
  public static final String MODULE_ID = ", moduleId=";
  public static final String WORKFLOW_NAME = ", workflowName=";
  /**
   * Message key used whenever a start cannot go on, both for the shutdown check and for failures
   * reading or converting an import file.
   */
  public static final String START_PROCESS_FAILED = "StartProcessFailed";
  /**
   * Suffix that names the variables file stored next to a message. An error file path P keeps its
   * variables under P + ".wfsp". removeRelatedErrorData, createResumeProcessingData and the
   * message log restart all build their keys this way.
   */
  public static final String WFSP = ".wfsp";
  public static final String RETRY_PROCESS_FAILED = "RetryProcessFailed";
  public static final String FILE_NAME = ", fileName=";
  /**
   * Author value written into every author column of the system and workflow log entries by
   * logErrorToSystemAndWorkflowLog.
   */
  public static final String SYSTEM = "System";
  public static final String WORKFLOW_NAME1 = "WorkflowName";

  /**
   * Only static methods exist, so the private constructor keeps the class from being instantiated.
   */
  private QueueManager()
  {
    // do nothing
  }

  /**
   * Deletes queued transactions, suspended transactions or waiting transactions
   * by evaluating the incoming XML
   * 
   * @param suParentUserName
   *          the name of the 'super parent' (suParentUserName) user. This can
   *          be null!
   * @param user
   *          the current user
   * @param document
   *          as the incoming XML
   * @throws VelnonexException
   */
  public static void deleteFromQueue(final String suParentUserName,
      final String user, final Document document) throws VelnonexException
  {
    TRACER.debug("deleteFromQueue: ");

    // One Properties object is reused for every child element; it is cleared at the end of each
    // pass so that values of one entry never carry over into the next.
    Properties prop = new Properties();
    Iterator<?> it = null;
    IBISController ic = IBISController.getInstance();
    Element element = null;

    // Each direct child of the root is one entry. Its element name (Retry, Queued,
    // WaitingListener, Waiting, Suspended or Task) chooses the action, and its own child elements
    // supply the values. An entry whose name matches none of these is read and then ignored.
    it = document.getRootElement().elementIterator();
    while (it.hasNext())
    {
      element = (Element) it.next();
      readProperties(element, prop);

      if (element.getName().equals("Retry"))
      {
        // Retry entries are found by file name; the retry job is removed first, then the local
        // connector variables of the process.
        ic.getCronJobInstance().removeRetry(prop.getProperty("FileName"));
        deleteTmpFilesForLocalWFVariables(prop.getProperty("WorkflowName"),
          prop.getProperty("WFID"));
      }
      else if (element.getName().equals("Queued"))
      {
        ic.getSchedulerInstance().deleteQueued(prop.getProperty("WorkflowName"),
          prop.getProperty("WFID"), 0);
        deleteTmpFilesForLocalWFVariables(prop.getProperty("WorkflowName"),
          prop.getProperty("WFID"));
      }
      else if (element.getName().equals("WaitingListener"))
      {
        // if has listener, stop it
        if ("JMS Connector".equals(prop.getProperty("ModuleType", "JMS Connector")))
        {
          // A missing ModuleType falls back to "JMS Connector". So an entry without that child
          // unregisters its JMS listener before the process is deleted, while any other module
          // type goes straight to deletion.
          ic.getListenerEngineInstance()
            .unregisterJMSListenerOnCoordinator(prop.getProperty("ModuleName"),
              prop.getProperty("WFID"));
        }
        // and delete the process
        deleteProcess(suParentUserName, user, prop.getProperty("WorkflowName"),
          prop.getProperty("WFID"), null, false, 0, null);
      }
      else if (element.getName().equals("Waiting"))
      {
        // Waiting, Suspended and WaitingListener entries all call deleteProcess with no module
        // name, start time 0 and no node name. getQueueDataList therefore loads every queue row of
        // the process, and onlyForOwner is false, so task rows are deleted too.
        deleteProcess(suParentUserName, user, prop.getProperty("WorkflowName"),
          prop.getProperty("WFID"), null, false, 0, null);
      }
      else if (element.getName().equals("Suspended"))
      {
        deleteProcess(suParentUserName, user, prop.getProperty("WorkflowName"),
          prop.getProperty("WFID"), null, false, 0, null);
      }
      else if (element.getName().equals("Task"))
      {
        // Task entries are cancelled through the task generator by task and role name instead of
        // going through deleteProcess. Queue rows and logs of the process are not touched here;
        // only the local connector variables are removed afterwards.
        ServerComponentRegistry.getInstance()
          .getTaskGenerator().executeTaskCancel(suParentUserName,
            user, prop.getProperty("TaskName"), "task_cancel", prop.getProperty("RoleName"), null,
            prop.getProperty("WorkflowName"), false, false);
        deleteTmpFilesForLocalWFVariables(prop.getProperty("WorkflowName"),
          prop.getProperty("WFID"));
      }
      prop.clear();
    }
  }

  /**
   * Removes the local workflow connector variables stored for the given
   * process ID
   * 
   * @param workflowName
   *          as the workflow ID
   * @param processId
   *          as the process ID
   */
  private static void deleteTmpFilesForLocalWFVariables(String workflowName,
    String processId)
  {
    TRACER.debug("deleteTmpFilesForLocalWFVariables(workflowName=" + workflowName
      + ", processId=" + processId + ")");
    // The workflow name only appears in the trace; the keys are found by process ID alone.
    List<String> localWFCVariablesKeys = IBISCore.getAACExecutionDataFacade()
      .getLocalWFCVariablesKeysForProcessID(processId);
    for (String key : localWFCVariablesKeys)
    {
      // Each key must contain a slash, because the part before the last slash is passed as the
      // directory. For example the key "a/b/c" is removed with the directory "a/b". A key without
      // a slash makes substring throw.
      String keyWithoutFileName = key.substring(0, key.lastIndexOf("/"));
      IBISCore.getAACExecutionDataFacade().removeLocalWFCVariables(key, null,
        keyWithoutFileName);
    }
  }

  /**
   * @param currentRows
   *          with start information
   * @throws VelnonexException
   */
  public static void startFromQueue(List<QueueManagerProcess> currentRows)
    throws VelnonexException
  {
    TRACER.debug("startFromQueue()");
    // Rows are handled in list order, and a failure throws out of the loop, so the rows after it
    // are not started. Rows that are neither retry nor start-now are skipped without notice.
    for (QueueManagerProcess current : currentRows)
    {
      String workflowName = current.getWorkflowName();
      String fileName = current.getFileName();
      String processid = current.getWorkflowid();
      // Retry is tested first, so a row flagged as both retry and start-now is only retried.
      if (current.isTypeRetry())
      {
        retryProcessWorkflow(workflowName, fileName);
      }
      else if (current.isTypeStartNow() && processid != null
        && processid.length() > 0)
      {
        // A non-empty workflow ID selects the overload that hands this process ID to the
        // scheduler; otherwise the overload without a process ID is used.
        startProcessWorkflowNow(workflowName, fileName,
          current.getModuleName(), current.getStatus(), processid);
      }
      else if (current.isTypeStartNow())
      {
        // start this workflow without a process ID
        startProcessWorkflowNow(workflowName, fileName,
          current.getModuleName(), current.getStatus());
      }
    }
  }

  /**
   * Start process workflow now
   * 
   * @param workflowName
   *          as the workflow name
   * @param fileName
   *          as the fileName
   * @param moduleNameAndId
   *          as the module name and ID
   * @param status
   *          as the status
   * @throws VelnonexException
   */
  private static void startProcessWorkflowNow(final String workflowName,
    final String fileName, final String moduleNameAndId, final String status)
    throws VelnonexException
  {
    TRACER.debug("startProcessWorkflowNow:");
    String moduleName = null;
    String moduleId = null;

    // The status must be a decimal integer; any other text throws NumberFormatException before any
    // work is done. Status 11 triggers startRetryNow for the file before the workflow lookup, so
    // that call happens even when the workflow turns out to be missing.
    int statusInt = Integer.parseInt(status);
    if (statusInt == 11)
    {
      IBISController.getInstance().getCronJobInstance().startRetryNow(fileName);
    }
    WorkflowData workflow = IBISController.getInstance().getWorkflowEngine()
      .getWorkflowData(workflowName);
    if (workflow == null)
    {
      throw new VelnonexException("MissingWorkflowWithName", workflowName);
    }
    // QueueManagerStartUtil splits the combined name-and-ID string into its parts. An unset name
    // aborts with MissingInputConnector before any module lookup.
    moduleName = QueueManagerStartUtil
      .getModuleNameFromModuleNameWithID(moduleNameAndId);
    moduleId = QueueManagerStartUtil
      .getModuleIDFromModuleNameWithID(moduleNameAndId);
    if (StringUtil.isNotSet(moduleName))
    {
      throw new VelnonexException("MissingInputConnector");
    }
    TRACER.debug("startProcessWorkflowNow(fileName=" + fileName
      + ", moduleName=" + moduleName + ", moduleId=" + moduleId
      + ", workflowName=" + workflowName);
    IBISUtilsHandler.freeMemory(0);
    // The connector is looked up in the workflow by name and ID; only a null result aborts with
    // MissingConnectorWithName.
    WorkflowModuleData inputConnector = IBISWorkflowEngine
      .getCompleteModuleDataForWorkflowWithFirstModuleFallback(
        workflow, moduleName, moduleId);

    if (inputConnector == null)
    {
      throw new VelnonexException("MissingConnectorWithName", moduleName);
    }
    else if (QueueManagerStartUtil
      .isVelnonexISConnector(inputConnector.getGlobalModuleData())
      && !fileName.equalsIgnoreCase(" - "))
    {
      // Only an IS connector with a real file name is converted here directly. The placeholder " -
      // ", compared ignoring case, and every other connector type are handed to the scheduler
      // instead.
      startProcessWorkflowWithVelnonexISConnector(inputConnector, workflow,
        fileName);
    }
    else
    {
      // The shutdown check guards only the scheduler branch; the IS connector branch above
      // converts its file without it.
      if (IBISController.shutdownInProgress())
      {
        throw new VelnonexException(START_PROCESS_FAILED,
          new VelnonexShutdownException());
      }
      IBISController.getInstance().getSchedulerInstance()
        .addWorkflowToProcess(workflow, inputConnector);
    }
  }

  /**
   * Actual start of workflow now
   * 
   * @param workflowName
   *          as the name of the workflow
   * @param fileName
   *          as the filename
   * @param moduleNameAndId
   *          as the module name and ID
   * @param status
   *          as the status
   * @param processid
   *          as the processId
   * @throws VelnonexException
   */
  private static void startProcessWorkflowNow(final String workflowName,
    final String fileName, final String moduleNameAndId, final String status,
    final String processid) throws VelnonexException
  {
    // Same steps as the overload above; the only difference is that the process ID, and the file
    // name when one is given, are passed on to the scheduler at the end.
    TRACER.debug("startProcessWorkflowNow:");
    String moduleName = null;
    String moduleId = null;

    // A non-numeric status throws here; status 11 restarts the retry for the file even if the
    // workflow lookup below fails.
    int statusInt = Integer.parseInt(status);
    if (statusInt == 11)
    {
      IBISController.getInstance().getCronJobInstance().startRetryNow(fileName);
    }
    WorkflowData workflow = IBISController.getInstance().getWorkflowEngine()
      .getWorkflowData(workflowName);
    if (workflow == null)
    {
      throw new VelnonexException("MissingWorkflowWithName", workflowName);
    }
    moduleName = QueueManagerStartUtil
      .getModuleNameFromModuleNameWithID(moduleNameAndId);
    moduleId = QueueManagerStartUtil
      .getModuleIDFromModuleNameWithID(moduleNameAndId);
    if (StringUtil.isNotSet(moduleName))
    {
      throw new VelnonexException("MissingInputConnector");
    }
    TRACER.debug("startProcessWorkflowNow(fileName=" + fileName
      + ", moduleName=" + moduleName + ", moduleId=" + moduleId
      + ", workflowName=" + workflowName);
    IBISUtilsHandler.freeMemory(0);
    WorkflowModuleData inputConnector = IBISWorkflowEngine
      .getCompleteModuleDataForWorkflowWithFirstModuleFallback(
        workflow, moduleName, moduleId);
    if (inputConnector == null)
    {
      throw new VelnonexException("MissingConnectorWithName", moduleName);
    }
    else if (QueueManagerStartUtil
      .isVelnonexISConnector(inputConnector.getGlobalModuleData())
      && !fileName.equalsIgnoreCase(" - "))
    {
      // As in the other overload, only an IS connector with a file name other than " - " is
      // converted directly.
      startProcessWorkflowWithVelnonexISConnector(inputConnector, workflow,
        fileName);
    }
    else
    {
      if (IBISController.shutdownInProgress())
      {
        throw new VelnonexException(START_PROCESS_FAILED,
          new VelnonexShutdownException());
      }
      // A non-empty file name is passed together with the process ID; with a null or empty name
      // only the process ID is passed.
      if (fileName != null && fileName.length() > 0)
      {
        IBISController.getInstance().getSchedulerInstance()
          .addWorkflowToProcess(workflow, inputConnector, processid, fileName);
      }
      else
      {
        IBISController.getInstance().getSchedulerInstance()
          .addWorkflowToProcess(workflow, inputConnector, processid);
      }
    }
  }
  
  /**
   * Start process workflow now with IBIS connector
   * 
   * @param module
   *          as the module
   * @param workflow
   *          as the workflow
   * @param fileName
   *          as the fileName
   * @throws VelnonexException
   */
  private static void startProcessWorkflowWithVelnonexISConnector(
      final WorkflowModuleData module, final WorkflowData workflow, final String fileName)
    throws VelnonexException
  {
    // A file name starting with "tasks" plus the separator, such as "tasks/r/x.xml", is read in
    // place below the IBIS root directory and left there. Any other name is taken from the import
    // folder of the workflow's user directory.
    boolean taskFileFound = fileName.startsWith("tasks" + File.separator);
    String importDir = QueueManagerStartUtil.getWorkflowUserDirectory(workflow)
      + File.separator + "import";
    if (taskFileFound)
    {
      importDir = IBISController.getIBISRootDirectory() + File.separator;
    }

    File workFile = new File(importDir + File.separator + fileName);
    // Non-task files are first moved out of the import folder into the user directory and
    // processed from there. If the rename fails, the error is logged and the code still goes on
    // with the target path.
    if (!taskFileFound)
    {
      File tmpFile = new File(QueueManagerStartUtil.getUserDirectory(workflow)
        + File.separator + fileName);
      boolean isRenamed = workFile.renameTo(tmpFile);
      if (!isRenamed)
      {
        TRACER.error("Unable to rename the tmp file : " + tmpFile);
      }
      workFile = tmpFile;
    }

    try
    {
      // The whole file is read into memory and converted under the workflow's user, the workflow
      // name and this module's name. The moved copy is deleted only after the conversion succeeds;
      // task files are never deleted.
      byte[] inputMessageBytes = IBISFileHandler.readFileAsBytes(workFile
        .getAbsolutePath());
      IBISController.getInstance().convertMessage(workflow.getUser(),
        workflow.getWorkflowName(), module.getModuleName(), false,
        inputMessageBytes);
      if (!taskFileFound)
      {
        Files.delete(workFile.toPath());
      }
    }
    catch (FileNotFoundException e)
    {
      // A missing file is reported as START_PROCESS_FAILED without moving anything, because this
      // catch comes before the general one.
      TRACER.error("startProcessWorkflowNow: FileNotFoundException", e);
      throw new VelnonexException(START_PROCESS_FAILED, e);
    }
    catch (Exception e)
    {
      // move the work file to the error directory
      String errorDir = QueueManagerStartUtil
        .getWorkflowUserDirectory(workflow)
        + File.separator + "error";
      // On any other failure the file is moved from the user directory into the error folder of
      // the workflow user directory, and the failure is rethrown as START_PROCESS_FAILED; a failed
      // rename is only logged.
      String workDir = QueueManagerStartUtil.getUserDirectory(workflow);
      workFile = new File(workDir + File.separator + fileName);
      boolean isRenamed = workFile
        .renameTo(new File(errorDir + File.separator + fileName));
      if (!isRenamed)
      {
        TRACER.error("Unable to rename the work file : " + workFile);
      }
      TRACER.error("startProcessWorkflowNow: Exception", e);
      throw new VelnonexException(START_PROCESS_FAILED, e);
    }
  }

  /**
   * @param element
   *          that is used to read the properties
   * @param properties
   *          to read out the properties values from element
   */
  private static void readProperties(final Element element,
                                     final Properties properties)
  {
    // Each child element becomes one property named after the element, with the element's text as
    // the value. A repeated child name overwrites the earlier value, and the caller's Properties
    // is added to rather than cleared.
    Iterator<Element> it = element.elementIterator();
    Element el = null;
    while (it.hasNext())
    {
      el = it.next();
      properties.setProperty(el.getName(), el.getText());
    }
    TRACER.debug("readProperties: " + properties);
  }

  /**
   * Deletes all stale data
   * 
   * @param time
   *          as the time
   * @throws VelnonexException
   */
  public static void deleteStaleData(final long time) throws VelnonexException
  {
    // The time value is passed through unchanged to the execution data facade, which decides what
    // counts as stale.
    IBISCore.getAACExecutionDataFacade().removeStaleData(time);
  }

  /**
   * @param loginUserName
   *          as the name of the current user (or the root user if this method
   *          is used in blueprints)
   * @param suParentUserName
   *          the name of the 'super parent' (suParentUserName) user. This can
   *          be null!
   * @param workflowName
   *          as the workflow name
   * @param processID
   *          as the process ID
   * @param moduleName
   *          the module name
   * @param onlyForOwner
   *          true if only owner can delete process
   * @param startTime
   *          as the start time
   * @param nodeName
   *          as the node name
   * @throws VelnonexException
   */
  public static void deleteProcess(final String suParentUserName,
      final String loginUserName, final String workflowName, final String processID,
      String moduleName, final boolean onlyForOwner, final long startTime,
      final String nodeName)
    throws VelnonexException
  {
    TRACER.debug("deleteProcess(loginUserName=" + loginUserName
      + ", workflowName=" + workflowName + ", processID=" + processID
      + ", moduleName=" + moduleName + ", onlyForOwner=" + onlyForOwner
      + ", startTime=" + startTime + ", nodeName=" + nodeName + ")");
    IBISController ic = IBISController.getInstance();
    // With start time 0 or no node name, every queue row of the process is loaded; otherwise only
    // the rows that match the start time, node and module.
    Vector<QueueData> queueDataList = getQueueDataList(processID, moduleName,
      startTime, nodeName, ic);

    // clean up task etc
    try
    {
      // This first pass cleans up per-row state according to each row's status. Any exception is
      // logged and swallowed below, so the audit entry and log deletion still happen.
      for (QueueData queueData : queueDataList)
      {
        String tmpWorkflowName = queueData.getWorkflowName();
        // Task generator rows are tested first, so a status -10 row of that module type never
        // reaches the other branches.
        if (isTaskGeneratorWaitingData(queueData))
        {
          String fileName = queueData.getFileName();
          TRACER.debug(".= Found task module " + queueData.getModuleNameAndId()
            + ", fileName=" + fileName);
          // get role name
          String roleName = getRoleName(fileName);
          // only the authorized user can delete
          // tasks (attribute executeUser is set)
          if (onlyForOwner)
          {
            // With onlyForOwner set, the whole deletion ends at the first task row. No audit entry
            // is written, no log rows are deleted, and timeouts, retries and local variables are
            // left alone, even for rows that come later in the list.
            TRACER.debugf(
              "deleteProcess: Task '%s' won't be deleted (attribute executeUser is not set)",
              fileName);
            // return, no further checks needed
            return;
          }

          // The role name comes from the third path segment of the task file; it is null when the
          // file name has fewer than three separators.
          ServerComponentRegistry.getInstance()
            .getTaskGenerator().deleteTaskManually(roleName, fileName);
        }
        else if (queueData.getStatus() == -25)
        {
          // clear memory for suspended workflows and suspended tasks
          deleteSyspendedQueueData(processID, startTime, ic, tmpWorkflowName);
        }
        else if (queueData.getStatus() == -20)
        {
          // Status -20 rows are removed from the scheduler queue under the caller's start time,
          // which is 0 unless the query was narrowed.
          IBISController.getInstance().getSchedulerInstance()
            .deleteQueued(tmpWorkflowName, processID, startTime);
        }
        else if (queueData.getStatus() == -5)
        {
          // if we are running, stop this process immediately
          IBISController.getInstance().modifyObject(null, loginUserName,
            processID, "stopProcessImmediately",
            queueData.getModuleNameAndId(), queueData.getWorkflowName());
        }
      }
    }
    catch (Exception ex)
    {
      // Swallowing here keeps a failed task delete or stop from blocking the rest of the deletion.
      TRACER.error(
        "deleteProcess: exception ignored during preprocessing ...", ex);
    }

    // and continue ...
    IBISController.getInstance().getLoggerInstance().logsDAO.insertAuditLog("AuditLogDeleteProcess",
      processID, System.currentTimeMillis(), true, "", loginUserName, suParentUserName);

    // Stop JMS Listener: if deleted process is JMS connector, remove it from
    // listeners
    String moduleNameAndId = moduleName;

    // moduleNameAndId keeps the value as passed, for the log deletion below. moduleName is cut at
    // its last "(" for the JMS lookup by global module name; for example "Reader(4)" becomes
    // "Reader".
    if (StringUtil.isSet(moduleName))
    {
      if (moduleName.contains("("))
      {
        moduleName = moduleName.substring(0, moduleName.lastIndexOf("("));
      }
      // An unset module name skips the JMS check entirely.
      unregisterJMSListener(processID, moduleName, ic);
    }

    WorkflowData workflowData = ic.getWorkflowEngine().getWorkflowData(
      workflowName);
    // For an unknown workflow only the log rows are deleted, and with the stripped module name
    // instead of moduleNameAndId. System log entries, error data, timeouts, retries and local
    // variables stay. Here, as in getQueueDataList, the process ID must parse as a long.
    if (workflowData == null)
    {
      TRACER.debug("deleteProcess: workflowData == null");
      ic.getLoggerInstance().logsDAO.deleteProcess(
        Long.parseLong(processID), startTime, nodeName, moduleName);
      return;
    }

    logProcessDeletionInSystemLog(loginUserName, workflowName, processID, ic,
      workflowData);
    // removeRelatedErrorData can throw; the method then ends before the log rows, the timeout, the
    // retries and the local variables are cleaned up.
    removeRelatedErrorData(workflowName, processID, ic, queueDataList);

    // This path uses the unstripped moduleNameAndId, unlike the branch for an unknown workflow.
    ic.getLoggerInstance().logsDAO.deleteProcess(
      Long.parseLong(processID), startTime, nodeName, moduleNameAndId);
    // Stop Timeout
    ic.getCronJobInstance().stopTimeOut(processID);
    // stop retries
    ic.getCronJobInstance().removeRetriesForProcess(processID);

    // clean up the local workflow connector variables of the process
    deleteTmpFilesForLocalWFVariables(workflowName, processID);
  }

  /**
   * Unregister the listener if it is JMS
   * 
   * @param processID
   *          the process ID
   * @param moduleName
   *          as the module name
   * @param ic
   *          as the IBISController
   */
  private static void unregisterJMSListener(final String processID,
                                            final String moduleName, final IBISController ic)
  {
    // The global module is looked up by its plain name. Only a module whose plugin name equals
    // "JMS Connector", ignoring case, has its listener for this process unregistered on the
    // coordinator.
    GlobalModuleData moduleData = ic.getWorkflowEngine().getModuleData(
      moduleName);
    if (moduleData != null
      && moduleData.getPluginName().equalsIgnoreCase("JMS Connector"))
    {
      ic.getListenerEngineInstance().unregisterJMSListenerOnCoordinator(
        moduleName, processID);
    }
  }

  /**
   * Removes all error data related to the tranasction
   * 
   * @param workflowName
   *          as the name of the workflow
   * @param processID
   *          as the process id
   * @param ic
   *          as the IBIS controller
   * @param queueDataList
   *          as the vector of QueueData
   * @throws VelnonexException
   *           - if something did wrong
   */
  private static void removeRelatedErrorData(final String workflowName,
                                             final String processID, final IBISController ic,
                                             final Vector<QueueData> queueDataList) throws VelnonexException
  {
    // Only rows with status -15 or -10 have files to clean. Each row is resolved against its own
    // workflow, and rows of an unknown workflow are skipped.
    for (QueueData queueData : queueDataList)
    {
      if (queueData.getStatus() == -15
        || queueData.getStatus() == -10)
      {

        String tmpWorkflowName = queueData.getWorkflowName();
        WorkflowData tmpWorkflowData = ic.getWorkflowEngine()
          .getWorkflowData(tmpWorkflowName);
        if (tmpWorkflowData != null)
        {
          // Per row the code removes error and wait streams and their variables, callback data and
          // the correlation registration. The correlation registration is cleared under the
          // workflowName argument, not under the row's own workflow name.
          String workflowDir = tmpWorkflowData.getWorkflowDirectory();

          try
          {
            // remove error data
            String path = workflowDir + File.separator + "error"
              + File.separator + queueData.getFileName();
            // For the file "123.xml" it removes the error stream "<dir>/error/123.xml" and the
            // variables "<dir>/error/123.xml.wfsp", then the same file and variables under
            // "<dir>/work".
            IBISCore.getAACExecutionDataFacade().removeErrorStream(path);
            IBISCore.getAACExecutionDataFacade().removeErrorVariables(
              path + WFSP);

            // remove waiting data
            path = workflowDir + File.separator + "work" + File.separator
              + queueData.getFileName();
            IBISCore.getAACExecutionDataFacade().removeWaitStream(path, null);
            IBISCore.getAACExecutionDataFacade().removeWaitVariables(
              path + WFSP, null);

            // remove callback related data
            IBISCore.getAACExecutionDataFacade().deleteCallbackRelatedData(
              workflowDir, processID);
            
            // handle the case of a transaction can be correlated within a correlation group
            CorrelationRegistry.getInstance().unregisterWorkflowInstance(
                    processID, workflowName);

            // handle the case of a transaction stuck in multiplexer
            if (isMultiplexerQueueData(queueData))
            {
              // For a multiplexer row the entry file is resolved directly under the workflow
              // directory, not under error or work, and its cached input copies are deleted.
              File tmpEntryFile = new File(tmpWorkflowData
                .getWorkflowDirectory(), queueData.getFileName());
              new IBISMultiplexerHelper(IBISCore.getAACExecutionDataFacade()).
                deleteMuxInputFileInCacheDirs(tmpWorkflowData, tmpEntryFile.getAbsolutePath());
            }
          }
          catch (Exception ex)
          {
            // The first failure ends the loop, so the rows after it keep their data.
            TRACER.error("DeleteProcessFailed", ex);
            throw new VelnonexException("DeleteProcessFailed", ex);
          }
        }
      }
    }
  }

  /**
   * @param queueData
   *          as the data to check
   * @return true if it is a multiplexer related queue data
   */
  private static boolean isMultiplexerQueueData(QueueData queueData)
  {
    // Requires module type "Multiplexer", ignoring case, and a set file name; without a file there
    // is nothing to delete from the multiplexer cache.
    return "Multiplexer"
      .equalsIgnoreCase(queueData.getModuleType())
      && StringUtil.isSet(queueData.getFileName());
  }

  /**
   * Cleans up the data
   * 
   * @param processID
   *          as the process ID
   * @param startTime
   *          as the start time
   * @param ic
   *          as the IBISController
   * @param tmpWorkflowName
   *          as the name of the workflow
   */
  private static void deleteSyspendedQueueData(String processID, long startTime,
      IBISController ic, String tmpWorkflowName)
  {
    // dirName stays empty when the workflow is unknown; otherwise it is the workflow directory
    // with a trailing separator.
    String dirName = "";
    WorkflowData tmpWorkflowData = ic.getWorkflowEngine().getWorkflowData(
      tmpWorkflowName);
    if (tmpWorkflowData != null)
    {
      dirName = tmpWorkflowData.getWorkflowDirectory() + File.separator;
    }
    // The suspended transaction is deleted before its queued entry. Both calls use the row's
    // workflow name with the caller's process ID and start time.
    IBISTransactionManager.getInstance().deleteTransactionSuspended(
      tmpWorkflowName, processID, dirName, true);
    IBISController.getInstance().getSchedulerInstance().deleteQueued(
      tmpWorkflowName, processID, true, startTime);
  }

  /**
   * Checks if the given queue data belongs to the provided Task Generator
   * 
   * @param queueData
   *          as the provided queue data
   * @return true if the given queue data belongs to the provided Task Generator
   */
  private static boolean isTaskGeneratorWaitingData(QueueData queueData)
  {
    // The status is compared first, so getModuleType() is read only for -10 rows. For those rows
    // it must be non-null, because equalsIgnoreCase is called on it.
    return queueData.getStatus() == -10
      && queueData.getModuleType().equalsIgnoreCase(
        "Task Generator");
  }

  /**
   * Returns the List of Queue data
   * 
   * @param processID
   *          as the current id of process
   * @param moduleName
   *          as the name of the module
   * @param startTime
   *          as the start time
   * @param nodeName
   *          as the node name
   * @param ic
   *          as the IBISController
   * @return List of Queue data
   */
  private static Vector<QueueData> getQueueDataList(String processID,
      String moduleName, long startTime, String nodeName, IBISController ic)
  {
    Vector<QueueData> queueDataList = null;
    // The narrowed query needs both a non-zero start time and a node name; moduleName only matters
    // there.
    if (startTime != 0 && nodeName != null)
    {
      queueDataList = ic.getLoggerInstance().logsDAO.getQueueLogData(
        Long.parseLong(processID), startTime, nodeName, moduleName);
    }
    else
    {
      queueDataList = ic.getLoggerInstance().logsDAO.getQueueLogData(Long
        .parseLong(processID));
    }
    return queueDataList;
  }

  /**
   * @param fileName
   *          as the name of the file
   * @return The name of the role
   */
  private static String getRoleName(final String fileName)
  {
    String roleName = null;

    // Returns the text between the second and third separator; for example "a/b/c/d.xml" gives
    // "c". With fewer than three separators the result is null and only a trace is written.
    int index1 = fileName.indexOf(File.separator);
    if (index1 != -1)
    {
      int index2 = fileName.indexOf(File.separator, index1 + 1);
      if (index2 != -1)
      {
        int index3 = fileName.indexOf(File.separator, index2 + 1);
        if (index3 != -1)
        {
          roleName = fileName.substring(index2 + 1, index3);
        }
        else
        {
          TRACER.debug("deleteProcess: index3 == -1");
        }
      }
      else
      {
        TRACER.debug("deleteProcess: index2 == -1");
      }
    }
    else
    {
      TRACER.debug("deleteProcess: index1 == -1");
    }
    return roleName;
  }

  /**
   * Logs that the process is deleted in SystemLog.
   * 
   * @param loginUserName
   *          as the username responsible
   * @param workflowName
   *          as the name of the workflow
   * @param processID
   *          as the current process ID
   * @param ic
   *          as the IBISController
   * @param workflowData
   *          as the WorkflowData
   */
  private static void logProcessDeletionInSystemLog(String loginUserName,
      String workflowName, String processID, IBISController ic,
      WorkflowData workflowData)
  {
    // Transient workflows are not written to the logs. Both entries carry the same error string
    // built from a WFCancelled exception, and the workflow entry uses the same time as its start
    // and end.
    if (!workflowData.getIsTransientMode())
    {
      // insert info for deleting process (other entries are removed,
      // because it is deleted from these tables)
      String currentDateString = IBISUtilsHandler
        .getCurrentDateAsStringPlusSeconds();
      String errorString = IBISLogging.getErrorStringFromException(
        new VelnonexException("WFCancelled"));
      ic.getLoggerInstance().logSystemMessage(loginUserName, "OK",
        workflowName, "System", errorString, processID);
      ic.getLoggerInstance().logWorkflowMessage(workflowName, processID,
        "System", "System", "System", "System", "OK", currentDateString,
        currentDateString, errorString, processID, 0, 0);
    }
  }

  /**
   * retry the specified file
   * 
   * @param workflowName
   *          as the name of the workflow
   * @param fileName
   *          as the name of the file
   * @throws VelnonexException
   *           - if something did wrong
   */
  private static void retryProcessWorkflow(String workflowName, String fileName)
    throws VelnonexException
  {
    TRACER.debug("retryProcessWorkflow: workflowName = " + workflowName
      + ", fileName = " + fileName);

    // get the workflow
    WorkflowData workflow = IBISController.getInstance().getWorkflowEngine()
      .getWorkflowData(workflowName);

    // A missing workflow throws before any stream is opened, so there is nothing to close.
    if (workflow == null)
    {
      throw new VelnonexException("MissingWorkflowWithName", workflowName);
    }
    TRACER.debug("retryProcessWorkflow(): workflow found");

    InputStream wfDataStream = null;
    try
    {
      // The data stream is opened first and closed in the finally block on every path, including
      // the throws below.
      wfDataStream = QueueManageRetryUtil.getRetryDataStream(workflow,
        fileName);

      IBISPropertyHandler wfVariables = QueueManageRetryUtil.getRetryVariables(
        workflow, fileName);
      // Marks the run as a manual error retry in the variables handed to the conversion.
      wfVariables.setProperty("manualErrorRetryFlag.internProperty", true);
      // Mux retry?
      String retryModuleId;
      // For a file on a multiplexer, the module that fed the multiplexer is looked up, and its
      // lowercased name and ID are stored as retryPreviousMuxModuleNameAndId. The retry itself
      // starts at the multiplexer's module ID taken from the file name. Otherwise the module ID is
      // read from the file name directly.
      if (QueueManageRetryUtil.isRetryOnMux(fileName))
      {
        String retryPreviousMuxModuleId = QueueManageRetryUtil
          .getRetryMuxInputModuleId(fileName);

        WorkflowModuleData retryPreviousMuxModuleData =
          IBISController.getInstance().getWorkflowEngine()
            .getModuleDataForWorkflowDataAndModuleId(
            workflowName,
            workflow,
            retryPreviousMuxModuleId, null);

        String retryPreviousMuxModuleNameAndId = retryPreviousMuxModuleData
          .getModuleNameAndId().toLowerCase();

        wfVariables.setProperty("retryPreviousMuxModuleNameAndId",
          retryPreviousMuxModuleNameAndId);

        retryModuleId = QueueManageRetryUtil
          .getMuxModuleIdFromRetryFileName(fileName);
      }
      else
      {
        retryModuleId = IBISFileHandler.getModuleIdFromFileName(fileName);
      }
      // This check runs before the logs are touched, so a failed module lookup leaves the error
      // and waiting rows in place.
      if (StringUtil.isNotSet(retryModuleId)
        || "0".equals(retryModuleId))
      {
        // no module could be determined for the retry
        throw new VelnonexException("ISMissingConnectorInWF", "", workflowName);
      }

      // The old error and waiting rows of this file are removed before the conversion and are not
      // restored if the conversion then fails.
      String processId = IBISFileHandler.getProcessIdFromFileName(fileName);
      deleteWFIdWithFileNameInLogs(processId,fileName);
      TRACER.debug("retryProcessWorkflow(): cleared old process ID from logs");     

      WorkflowModuleData retryModuleData = QueueManageRetryUtil
        .getRetryModuleData(
          workflowName, retryModuleId, wfVariables);

      // Task generator retries also receive the error file's path relative to the IBIS root, built
      // from the workflow's error directory and the file name.
      if ("Task Generator".equals(retryModuleData
        .getPluginName()))
      {
        IBISController.getInstance().convertMessage(workflow.getUser(),
          workflowName, retryModuleData, false, new InputStream[] {
            wfDataStream }, processId, wfVariables,
          ExecutionDataBinaryStoreUtil.getBinaryPathWithoutIBISRoot(workflow.getErrorDirectory()) + File.separator + fileName);
      }
      else
      {

        IBISController.getInstance().convertMessage(workflow.getUser(),
          workflowName, retryModuleData, false, new InputStream[] {
            wfDataStream }, processId, wfVariables);
      }
    }
    catch (IOException ex)
    {
      // Only IOException is wrapped here; VelnonexException and runtime exceptions from the calls
      // above pass through unchanged.
      TRACER.error("RetryProcessFailed", ex);
      throw new VelnonexException("RetryProcessFailed", ex);
    }
    finally
    {
      IBISPluginStreamUtils.close(wfDataStream);
    }
  }

  /**
   * delete all entries of the process ID from the waiting and error data
   * 
   * @param processId
   *          - as the ID of the process
   * @param fileName 
   *          - as the fileName to delete   
   */
  private static void deleteWFIdWithFileNameInLogs(String processId, String fileName)
  {
    TRACER.debug("deleteWFIdWithFileNameInLogs: deleteError/Waiting/DAO ... for processId="
      + processId + ", fileName=" + fileName);

    // An unset process ID does nothing.
    if (StringUtil.isSet(processId))
    {
      IBISLogsDAO dao = IBISController.getInstance().getLoggerInstance().logsDAO;
      try
      {
        long processIdLong = Long.parseLong(processId);
        // With a file name only the rows of that file are deleted. With null, all error and
        // waiting rows of the process are deleted and its timeout is stopped as well.
        // retryProcessWorkflow always passes its file name, so it uses the first branch.
        if (fileName != null)
        {
          dao.deleteError(processIdLong, fileName);
          dao.deleteWaiting(processIdLong, fileName);
        }
        else
        {
          dao.deleteError(processIdLong);
          dao.deleteWaiting(processIdLong);
          IBISController.getInstance().getCronJobInstance()
              .stopTimeOut(processId);
        }
      }
      catch (NumberFormatException e)
      {
        // A non-numeric process ID is logged and otherwise ignored instead of being propagated.
        TRACER.error("deleteWFIdWithFileNameInLogs: Exception during DAO error/waiting delete ignored",
          e);
      }

    }
  }

  /**
   * 
   * @param suParentUserName -
   *          the name of the 'super parent' (suParentUserName) user. This can
   *          be null!
   * @param userName -
   *          the current user
   * @param workflowName -
   *          the name of the current workflow
   * @param processId -
   *          the current process ID
   */
  public static void stopProcess(String suParentUserName, String userName, String workflowName,
      String processId)
  {
    TRACER.debug("stopProcess: workflowName = " + workflowName
      + ", processId = " + processId);

    // Order of steps: the job data facade stops the process, then an audit entry and a WFCancelled
    // log entry are written, and the transaction manager stops the process last. No owner check is
    // made here; stopProcessById checks before calling.
    IBISCore.getAACJobDataFacade().stopProcess(workflowName, processId);

    IBISController.getInstance().getLoggerInstance().logsDAO.insertAuditLog(
      "AuditLogStopProcess", processId, System.currentTimeMillis(), true, "",
      userName, suParentUserName);

    logErrorToSystemAndWorkflowLog("WFCancelled", workflowName, processId,
      userName);

    IBISTransactionManager.getInstance().stopProcess(processId);
  }

  /**
   * Return the queue data for provided process ID
   * 
   * @param processId
   *          - the current process ID as String
   * @return queue data as Vector
   */
  private static Vector<QueueData> getQueueData(final String processId)
  {
    // The transaction manager fills its running processes before every query, here and in
    // getQueueDataForSpecificStatus. The ID must parse as a long.
    IBISTransactionManager.getInstance().fillRunningProcesses();
    IBISLogsDAO logsDAO = IBISController.getInstance().getLoggerInstance().logsDAO;
    Vector<QueueData> queueDataList = logsDAO.getQueueLogData(Long
      .parseLong(processId));
    TRACER.debug("getQueueData: queueDataList.size="
      + queueDataList.size());
    return queueDataList;
  }

  /**
   * Return the queue data for provided process ID and the specific process
   * status
   * 
   * @param processId
   *          - the current process ID as String
   * @param status
   *          - the current status of the process queue as integer
   * @return queue data as Vector
   */
  private static Vector<QueueData> getQueueDataForSpecificStatus(
      final String processId, final int status)
  {
    // Like getQueueData, but only rows with the given status are returned; retryErrorProcessById
    // asks for -15.
    IBISTransactionManager.getInstance().fillRunningProcesses();
    IBISLogsDAO logsDAO = IBISController.getInstance().getLoggerInstance().logsDAO;
    Vector<QueueData> queueDataList = logsDAO.getQueueLogData(Long
      .parseLong(processId), status);
    TRACER.debug("getQueueDataForSpecificStatus: queueDataList.size="
      + queueDataList.size());
    return queueDataList;
  }

  /**
   * Check if the given userName has the permission to access the processOwner
   * 
   * @param userName
   *          - the current user name
   * @param processOwner
   *          - the current owner of the process
   * @return true if user is allowed to suspend process otherwise false
   */
  private static boolean isUserAllowedToSeeProcess(final String userName,
      final String processOwner)
  {
    // Access is granted in three cases: the user is the owner, the user is "root", or the user
    // engine finds a user or group relation between them. A null or unset user name is always
    // refused. For example, user "u1" with owner "u1" passes without asking the user engine.
    if (StringUtil.isNotSet(userName))
    {
      TRACER.debug("isUserAllowedToSeeProcess: given userName is not set");
      return false;
    }
    return userName.equals(processOwner)
      || "root".equals(userName)
      || IBISUserEngine.getInstance()
        .checkIfUserOrUserGroupIsInGroupOrSuperGroup(userName,
          processOwner);
  }

  /**
   * log message in system log and workflow log
   * 
   * @param error
   *          - error
   * @param workflowName
   *          - workflow name
   * @param processId
   *          - workflow id
   * @param userName
   *          - user name
   */
  private static void logErrorToSystemAndWorkflowLog(final String error,
      final String workflowName, final String processId, final String userName)
  {
    // Does the same logging as logProcessDeletionInSystemLog, but takes the error key as a
    // parameter and writes nothing when the workflow is unknown.
    IBISController ic = IBISController.getInstance();
    WorkflowData workflowData = ic.getWorkflowEngine().getWorkflowData(
      workflowName);
    
    // transient mode: do not insert into DB
    if (workflowData != null && !workflowData.getIsTransientMode())
    {
      String errorMessage = IBISLogging
        .getErrorStringFromException(new VelnonexException(error));
      String currentDateString = IBISUtilsHandler
        .getCurrentDateAsStringPlusSeconds();
      ic.getLoggerInstance().logSystemMessage(userName, "OK", workflowName,
        SYSTEM, errorMessage, processId);
      ic.getLoggerInstance().logWorkflowMessage(workflowName, processId,
        SYSTEM, SYSTEM, SYSTEM,
        SYSTEM, "OK", currentDateString, currentDateString,
        errorMessage, processId, 0, 0);
    }
  }

  /**
   * Stops the process with the given process ID
   * 
   * @param suParentUserName
   *          the name of the 'super parent' (suParentUserName) user. This can
   *          be null!
   * @param userName
   *          - the current user name
   * @param processId
   *          - the current process ID
   * @throws VelnonexException
   *           - if permissions doesn't valid The current user is not allowed to
   *           stop the process , or id could not be found
   */
  public static void stopProcessById(final String suParentUserName,
      final String userName, final String processId)
    throws VelnonexException
  {
    TRACER.debug("stopProcessById: processId = " + processId + ", userName = "
      + userName);
    // An empty result throws ProcessWithIdNotFound below; otherwise each row is checked and
    // handled in turn.
    Vector<QueueData> queueDataList = getQueueData(processId);
    if (!queueDataList.isEmpty())
    {
      for (QueueData queueData : queueDataList)
      {
        TRACER.debug("Process ID=" + processId + " is owned by user="
          + queueData.getOwner());
        // The permission check runs per row. An unauthorised row throws StopProcessNotAllowed
        // after earlier rows of the same process may already have been stopped or deleted.
        if (isUserAllowedToSeeProcess(userName, queueData.getOwner()))
        {
          String queueDataProcessId = String.valueOf(queueData.getProcessId());
          // Rows with status -5 or -20 are stopped through stopProcess; any other status deletes
          // the process, using the row's module name and ID.
          if (queueData.getStatus() != -5
            && queueData.getStatus() != -20)
          {
            // deleteProcess receives the caller's ID text unchanged, while stopProcess receives
            // the ID as read back from the row. For example, an input "007" reaches stopProcess as
            // "7".
            deleteProcess(suParentUserName, userName, queueData.getWorkflowName(), processId,
              queueData.getModuleNameAndId(), false, 0, null);
          }
          else
          {
            stopProcess(suParentUserName, userName, queueData.getWorkflowName(), queueDataProcessId);
          }
        }
        else
        {
          throw new VelnonexException("StopProcessNotAllowed", processId);
        }
      }
    }
    else
    {
      throw new VelnonexException("ProcessWithIdNotFound", processId);
    }
  }
  
  /**
   * Return a list of comma separated values
   * 
   * @param values
   *          as the comma separated sequence of string
   * @return the list of string
   */
  private static List<String> getCommaSeparatedValues(String values)
  {
    return StringUtil.explode(COMMASEPERATOR, values, true);
  }

  /**
   * Starts the error process with the given process ID from the queue
   * 
   * @param userName
   *          - the current user name
   * @param processId
   *          - the current process ID or comma separated list of IDs
   * @throws VelnonexException
   *           - if the current process ID could not be found , or the
   *           selectedprocesses is not in error state
   */
  public static void startErrorProcessById(final String userName,
      final String processId)
    throws VelnonexException
  {
    TRACER.debug("stopProcessById: processId = " + processId + ", userName = "
      + userName);
    // IDs that are unknown or not in error state are collected instead of thrown at once, so every
    // listed ID is tried before one combined exception is raised. For example, "12,99" with 99
    // unknown retries 12 and then reports [99].
    Set<String> processIdsNotExist = new HashSet<String>();
    Set<String> processIdsInvalid = new HashSet<String>();
    List<String> processIdList = getCommaSeparatedValues(processId);
    for (String proId : processIdList)
    {
      List<QueueData> queueDataList = getQueueData(proId);
      if (!queueDataList.isEmpty())
      {
        for (QueueData queueData : queueDataList)
        {
          // A permission failure, unlike the other problems, ends the call at once and leaves
          // later IDs untried.
          if (!isUserAllowedToSeeProcess(userName, queueData.getOwner()))
          {
            throw new VelnonexException("RestartProcessNotAllowed", proId);
          }
          // Only status -15 rows are retried; other rows mark the ID as invalid. An ID with mixed
          // rows is therefore both retried and reported.
          if (queueData.getStatus() == -15)
          {
            retryProcessWorkflow(queueData.getWorkflowName(), queueData
              .getFileName());
          }
          else
          {
            processIdsInvalid.add(proId);
          }
        }
      }
      else
      {
        processIdsNotExist.add(proId);
      }
    }
    // check if the given processIds not exist
    processErrorMessage(processIdsNotExist, processIdsInvalid);
  }

  /**
   * collect and throw all relevant messages after processing all given
   * processIds
   * 
   * @param processIdsNotExist
   *          as Set
   * @param processIdsInvalid
   *          as Set
   * @throws VelnonexException
   *           - if errorMessages is not empty
   */
  private static void processErrorMessage(final Set<String> processIdsNotExist,
      final Set<String> processIdsInvalid)
    throws VelnonexException
  {
    // If the not-found set is {5} and the invalid set is {7}, the message is the not-found
    // language string for "[5]" followed by ";No error process found with id [7]". IDs appear in
    // HashSet iteration order. With both sets empty nothing is thrown.
    String errorMessage = "";
    if (!processIdsNotExist.isEmpty())
    {
      errorMessage = IBISUtilsHandler.getErrorLangString("ProcessWithIdNotFound",
        processIdsNotExist.toString());
    }
    if (!processIdsInvalid.isEmpty())
    {
      if (!errorMessage.isEmpty())
      {
        errorMessage = errorMessage + ";";
      }
      errorMessage = errorMessage + "No error process found with id "
        + processIdsInvalid;
    }
    if (!errorMessage.isEmpty())
    {
      throw new VelnonexException(errorMessage);
    }

  }

  /**
   * Suspends the process with the given process ID
   * 
   * @param userName
   *          - the current user name
   * @param processId
   *          - the current process ID
   * @throws VelnonexException
   */
  public static void suspendProcessById(final String userName,
      final String processId) throws VelnonexException
  {
    TRACER.debug("suspendProcessById: processId = " + processId);
    Vector<QueueData> queueDataList = getQueueData(processId);

    if (!queueDataList.isEmpty())
    {
      // Rows are only collected inside the loop, and suspension starts after it, so an
      // unauthorised row throws before any row of the process is suspended.
      QueueManagerRows rows = new QueueManagerRows();
      for (QueueData data : queueDataList)
      {
        if (isUserAllowedToSeeProcess(userName, data.getOwner()))
        {
          QueueManagerRow row = new QueueManagerRow(data);
          rows.add(row);
        }
        else
        {
          throw new VelnonexException("StopProcessNotAllowed", processId);
        }
      }
      
      Document xml = rows.asXml();
      // The rows are serialized to compact UTF-8 XML and suspended with immediately set to false.
      suspendProcess(XmlUtil.serializeCompactUTF8(xml), false);
    }
    else
    {
      throw new VelnonexException("ProcessWithIdNotFound", processId);
    }
  }
 
  /**
   * Suspends the processes described by the XML via the job data facade
   * 
   * @param xmlString -
   *          the incoming XML string
   * @param immediately -
   *          should the suspend be done immediately?
   */
  public static void suspendProcess(String xmlString, boolean immediately)
  {
    // Hands the row XML unchanged to the job data facade; suspendProcessIntern parses the same row
    // XML format with QueueManagerRows.
    IBISCore.getAACJobDataFacade().suspendProcess(xmlString, immediately);
  }
  
  /**
   * suspend the process
   * 
   * @param xmlString
   *          - as the current XML string to suspend
   * @param immediately -
   *          stop now?
   * @throws VelnonexException - in case of an error
   */
  public static void suspendProcessIntern(final String xmlString, final boolean immediately)
    throws VelnonexException
  {
    TRACER.debug("suspendProcess:");
    
    // Suspend IDs are gathered in a set so that the scheduler gets one call for all queued rows.
    HashSet<String> suspendIds = new HashSet<String>();
    IBISWorkflowEngine workflowEngine = ServerComponentRegistry.getInstance()
      .getWorkflowEngine();
    QueueManagerRows rows = new QueueManagerRows(xmlString);
    for (QueueManagerRow row : rows.getRows())
    {
      // Only rows with status "Queued" get a suspend ID, built from process ID, workflow, module
      // and file. Every row, queued or not, is added to its workflow's list of processes to
      // suspend, keyed by its ID, or by its file name when the ID is "0".
      if ("Queued".equals(row.getStatus()))
      {
        suspendIds.add(ProcessingData.getSuspendId(row.getId(),
          row.getWorkflow(), row.getModuleNameAndId(), row.getFile()));
      }
      
      String processIdOrFileName = getSuspendResumeProcessIdOrFileName(row);
      workflowEngine.getWorkflowData(row.getWorkflow())
        .addToListOfProcessesToBeSuspended(processIdOrFileName);
    }

    // Queued entries are suspended in the scheduler in one call after all rows have been read.
    if (!suspendIds.isEmpty())
    {
      IBISController.getInstance().getSchedulerInstance().suspendQueued(suspendIds);      
    }

    // With immediately set, the execution of every row is stopped by ID, module name and file,
    // queued rows included.
    if (immediately)
    {
      IBISPluginExecutorManager manager = ServerComponentRegistry.getInstance()
        .getPluginExecutorManager();

      for (QueueManagerRow row : rows.getRows())
      {
        manager.stopExecution(row.getId(), row.getModuleName(), row.getFile(),
          true);
      }
    }
  }
  
  /**
   * immediately suspend the process
   * 
   * @param xmlString - the XML definition for the processes
   */
  public static void suspendProcessImmediately(final String xmlString)
  {
    TRACER.debug("suspendProcessImmediately:");
    // Equals suspendProcess with immediately set, so it also goes through the job data facade
    // rather than calling suspendProcessIntern directly.
    suspendProcess(xmlString, true);
  }

  /**
   * resume the process
   * 
   * @param xmlString
   *          - the XML definition for the processes as string
   * @throws VelnonexException -
   *           in case that a required property has not been set
   */
  public static void resumeProcess(final String xmlString)
    throws VelnonexException
  {
    QueueManagerRows rows = new QueueManagerRows(xmlString);
    resumeProcess(rows);
  }

  /**
   * resume the process
   * 
   * @param user
   *          - the user name
   * @param processId
   *          - the process ID to resume
   * @throws VelnonexException -
   *           in case of an error
   */
  public static void resumeProcessById(final String user, String processId)
    throws VelnonexException
  {
    // "0" is refused here because resumeProcess treats an ID of "0" as a queued entry identified
    // by workflow, module and file, not as a suspended transaction.
    if (processId.equals("0"))
    {
      throw new VelnonexException(processId + " is not a valid process ID!");
    }

    QueueManagerRows rows = new QueueManagerRows();
    rows.add(new QueueManagerRow(processId, user));
    resumeProcess(rows);
  }

  /**
   * resume the process
   * 
   * @param rows
   *          - the QueueManagerRows
   * @throws VelnonexException -
   *           in case that a required property has not been set
   */
  private static void resumeProcess(final QueueManagerRows rows)
    throws VelnonexException
  {
    Set<String> idNotFound = new HashSet<String>();
    
    Set<String> suspendIds = new HashSet<String>();
    
    // 1st part: get the suspended data that needs to be resumed
    // 
    for (QueueManagerRow row : rows.getRows())
    {
      // Each row takes one of two routes. An unset ID or "0" only adds its suspend ID, so its
      // queued entry gets unsuspended. Any other ID needs a suspended transaction, which is turned
      // into processing data, queued for the scheduler, and has its suspend ID recorded.
      String processId = row.getId();
      // check if we can find the transaction for this process
      if (!StringUtil.isSet(processId) || processId.equals("0"))
      {
        suspendIds.add(ProcessingData.getSuspendId(row.getId(),
          row.getWorkflow(), row.getModuleNameAndId(), row.getFile()));
      }
      else
      {
        TransactionData taData = IBISTransactionManager.getInstance()
          .getSuspendedTransactionData(processId);
        TRACER.debug("resumeProcess(): try to find tx for process="
          + processId + "; found=" + taData);
        // Missing transactions are collected instead of thrown, so the other rows still resume.
        if (taData == null)
        {
          idNotFound.add(processId);
        }
        else
        {
          try
          {
            // create processing data and put it into the queue
            ProcessingData processingData = createResumeProcessingData(taData,
              row);
            addProcessingDataToQueue(processingData);
            suspendIds.add(processingData.getSuspendId());
          }
          catch (Exception e)
          {
            TRACER.error("Error resuming process " + processId + "; taData: "
              + taData, e);
            // A failure while building or queueing one row ends the whole call at once, before any
            // collected suspend IDs are unsuspended, and the message key is left empty.
            throw new VelnonexException("", e);
          }
        }
      }
    }
    
    // 2nd part: unsuspend the queued entries of the collected suspend IDs
    //
    if (!suspendIds.isEmpty())
    {
      // All collected suspend IDs are unsuspended through the job data facade in a single call.
      IBISCore.getAACJobDataFacade().suspendOrUnsuspendQueued(suspendIds, false);
    }

    if (!idNotFound.isEmpty())
    {
      // Only one missing ID is named. It is taken from a HashSet, so with several missing IDs the
      // one reported is not fixed.
      throw new VelnonexException("ProcessWithIdNotFound", idNotFound
        .iterator().next());
    }
  }
  
  /**
   * Adds ProcessingData to the queue
   * 
   * @param processingData
   *          as the ProcessingData
   * @throws InterruptedException
   *           - if the thread got interrupted
   */
  private static void addProcessingDataToQueue(ProcessingData processingData)
    throws InterruptedException
  {
    // During shutdown the resume job is dropped without an error, while resumeProcess still
    // records its suspend ID and unsuspends it.
    if (IBISController.shutdownInProgress())
    {
      // ignore resume job
      return;
    }

    TRACER.debug("addProcessingDataToQueue: " + processingData);
    IBISController.getInstance().getSchedulerInstance().addConversion(
      processingData);
  }

  /**
   * create ProcessingData for a specific TransactionData object
   * 
   * @param taData
   *          - as the TransactionData object for message store and variables
   * @param row
   *          - as the QueueManagerRow which contains the user name
   * @return ProcessingData for a specific TransactionData object
   */
  private static ProcessingData createResumeProcessingData(TransactionData taData,
      final QueueManagerRow row)
  {
    String processId = row.getId();
    TRACER.debug("createResumeProcessingData: taData = " + taData + ", row = "
      + processId);
    String workflowName = taData.getWorkflowName();
    LogTransactionData logTransactionData = taData.getLogTransactionData();
    // The run restarts at the module that was current when the transaction was suspended, looked
    // up in the workflow version of the transaction's tag. If that ID is not a module of the
    // version itself, the workflow frame lookup is tried.
    WorkflowModuleNameAndId startModuleNameAndId = WorkflowModuleNameAndId.
      createFromModuleNameAndIdString(taData.getCurrentModuleNameAndId());
    String startModuleId = startModuleNameAndId.getModuleIdString();
    TRACER.debug("createResumeProcessingData: workflowName=" + workflowName
      + ", startModuleName=" + startModuleNameAndId.getModuleName() + ", startModuleId = "
      + startModuleId);
    
    String tagName = taData.getTagName();
    IBISWorkflowEngine workflowEngine = IBISController.getInstance()
      .getWorkflowEngine();
    WorkflowData workflowData = workflowEngine.getWorkflowDataForTag(
      workflowName, tagName);
    WorkflowModuleData moduleData = workflowData.getModuleById(startModuleId);
    if (moduleData == null)
    {
      moduleData = IBISWorkflowEngine.getModuleDataForWorkflowFrame(
        workflowData, startModuleId);
      TRACER.debug("createResumeProcessingData: after "
        + "getModuleDataForWorkflowFrame moduleData = " + moduleData);
    }
    
    // now we load the variables

    IBISPropertyHandler workflowSystemProperties = null;
    
    try
    {
      // The variables key is the workflow's suspend directory, plus the file part of the
      // transaction's file name, plus ".wfsp". A read failure is only logged, and the run then
      // resumes with null variables.
      String suspendVariablesKey = CoreHelper.getSuspendUserDirectory(
          workflowData.getWorkflowDirectory()) + File.separator +
          CoreHelper.getFileNameFromPath(taData.getFileName()) + 
          WFSP;
      
      workflowSystemProperties = IBISCore.getAACExecutionDataFacade()
        .getSuspendTransactionVariables(
          new SuspendVariablesKey(suspendVariablesKey));
    }
    catch (Exception ex)
    {
      TRACER.error("createResumeProcessingData: error reading suspended variables", ex);
    }
    // The stack variable is rebuilt only if three things hold: the log transaction holds stack
    // values, variables were loaded, and "_hidden.ISWFConnectorStack" is missing. A null result
    // from createValueForISWFConnectorStackVariable leaves the variables unchanged.
    if ((logTransactionData.isValuesSet())
      && (workflowSystemProperties != null)
      && (!workflowSystemProperties
        .containsProperty("_hidden.ISWFConnectorStack")))
    {
      // rebuild the call stack if the workflow connectors did not pass it on
      TRACER.debug("createResumeProcessingData: logTAIS[*]Stack values are set "
        + "but no ISWFConnectorStack; that means the 'suspend' occurred in a sub "
        + "workflow but the call stack option was not set in the "
        + "workflow connector(s)");
      TRACER.debug("createResumeProcessingData: building a ISWFConnectorStack "
        + "variable to enable the back-jumps");
      String isWFConnectorStack = logTransactionData
        .createValueForISWFConnectorStackVariable();
      if (isWFConnectorStack != null)
      {
        workflowSystemProperties.setProperty(
          "_hidden.ISWFConnectorStack", isWFConnectorStack);
      }
    }

    // A fixed pseudo file name is passed as the message file name. The process ID is passed in two
    // positions, and the user comes from the row, not from the transaction.
    String messageFileName = "ISServer@@@Resume";
    
    return new ProcessingData(workflowName, workflowData, null, null,
      messageFileName,
      row.getUserName(), moduleData, processId, workflowSystemProperties, false,
      processId, "", false, false, tagName);
  }
  
  /**
   * @param row The QueueManagerRow
   * @return the ID of the workflow/process or the file name (= suspend ID)
   */
  private static String getSuspendResumeProcessIdOrFileName(QueueManagerRow row)
  {
    // With the ID "0" the file name is returned instead of the ID; suspendProcessIntern uses the
    // result as the key in the workflow's list of processes to suspend.
    if ("0".equals(row.getId()))
    {
      return row.getFile();
    }
    return row.getId();
  }

  /**
   * Starts the input or output message log if it exists
   * 
   * @param userName
   *          - the current user name
   * @param objectName
   *          - the objectName
   * @throws VelnonexException
   *           - if something did wrong
   */
  public static void startProcessWorkflowNowForInputOutputMessageLog(
      final String userName, final String objectName)
    throws VelnonexException
  {
    TRACER.debug("startProcessWorkflowNowForInputOutputMessageLog(userName="
      + userName + ", objectName=" + objectName + ")");
    IBISController ic = IBISController.getInstance();
    InputStream[] inputArray = new InputStream[1];
    FileInputStream fis = null;
    FileInputStream wfspFis = null;
    try
    {
      // Extract
      int wfIndex = objectName.indexOf("###");
      // objectName must have the form "<workflow>###<processId>@@@<module>(<moduleId>)...". For
      // example "wf###12@@@In(3).msg" gives workflow "wf", file "12@@@In(3).msg", process ID "12",
      // module "In" and module ID "3". A missing marker returns quietly, leaving only a trace.
      if (wfIndex == -1)
      {
        TRACER.debug("wfIndex == -1  -> return");
        return;
      }

      String workflowName = objectName.substring(0, wfIndex);
      String fileName = objectName.substring(wfIndex + 3);

      int wfIdIndex = fileName.indexOf("@@@");
      if (wfIdIndex == -1)
      {
        TRACER.debug("wfIdIndex == -1  -> return");
        return;
      }
      String processId = fileName.substring(0, wfIdIndex);

      int moduleIndex = fileName.indexOf("(");
      if (moduleIndex == -1)
      {
        TRACER.debug("moduleIndex == -1  -> return");
        return;
      }
      // The module name runs from after "@@@" to the first "(" in the file name, and the ID to the
      // first ")". A "(" or ")" placed earlier in the name moves these bounds.
      String moduleName = fileName.substring(wfIdIndex + 3, moduleIndex);

      int moduleIdEndIndex = fileName.indexOf(")");
      if (moduleIdEndIndex == -1)
      {
        TRACER.debug("moduleIdEndIndex == -1  -> return");
        return;
      }
      String moduleId = fileName.substring(moduleIndex + 1, moduleIdEndIndex);
      TRACER.debug("fileName=" + fileName + ", workflowName=" + workflowName
        + ", moduleName=" + moduleName + ", moduleId=" + moduleId);
      // The workflow is looked up in lowercase, while the later module lookups and the conversion
      // use workflowName as given.
      WorkflowData wfData = ic.getWorkflowEngine().getWorkflowData(
        workflowName.toLowerCase());
      if (wfData == null)
      {
        TRACER.debug("wfData == null  -> return");
        return;
      }
      String workflowLogDir = wfData.getWorkflowDirectory() + File.separator
        + "log";
      File file = new File(workflowLogDir, fileName);
      // Both the log file and its ".wfsp" companion must resolve canonically below "<workflow
      // dir>/log". A name such as "../x" lands outside it, and the method returns without reading.
      if (!isInsideDirectory(new File(workflowLogDir), file)
        || !isInsideDirectory(new File(workflowLogDir),
          new File(workflowLogDir, fileName + WFSP)))
      {
        TRACER.debug("file not in " + workflowLogDir + "  -> return");
        return;
      }
      // If the log file does not exist, nothing is started and only the trace below is written.
      if (file.exists())
      {
        fis = new FileInputStream(file);
        // The file is copied into memory so that the single input stream does not depend on fis,
        // which the finally block closes.
        inputArray[0] = new ByteArrayInputStream(IBISUtilsHandler.readStream(
          fis).toByteArray());
          IBISPropertyHandler workflowSystemProperties = null;
        File wfspFile = new File(workflowLogDir, fileName
          + WFSP);
        WorkflowModuleData inputConnector = null;
        // read the variables stored with the logged message
        if (wfspFile.exists())
        {
          // Variables from the companion file get inputMessageLogRetryFlag.internProperty set to
          // whether the file name contains "@@@Output.". A set ISTagName value selects the module
          // from that tagged version.
          workflowSystemProperties = new IBISPropertyHandler(wfspFile);
          workflowSystemProperties.setProperty(
            "inputMessageLogRetryFlag.internProperty", fileName
              .contains("@@@Output."));

          String tagName = workflowSystemProperties
            .getProperty("ISTagName");
          if (StringUtil.isSet(tagName))
          {
            inputConnector = ic.getWorkflowEngine()
              .getModuleDataForWorkflowAndModuleIdForTag(workflowName,
                moduleId, false, null, tagName);
          }
        }
        TRACER.debug(fileName + WFSP
          + " found " + wfspFile.exists() + " in " + workflowLogDir);
        // Without a tag match the module is looked up by ID in the current version; if none is
        // found, the method returns without starting anything.
        inputConnector = getWorkflowModuleData(ic, workflowName, moduleId,
            inputConnector);
        if (inputConnector == null)
        {
          return;
        }
        // The conversion runs under the calling user with the original process ID;
        // workflowSystemProperties stays null when there is no companion file.
        ic.convertMessage(userName, workflowName, inputConnector, false,
          inputArray, processId, workflowSystemProperties);
      }
      TRACER.debug(fileName + " found " + file.exists() + " in "
        + workflowLogDir);
    }
    catch (Exception ex)
    {
      // Every failure is reported as RetryProcessFailed, including the IOException from the
      // canonical path check.
      TRACER.error("RetryProcessFailed for input/output message log",
        ex);
      throw new VelnonexException("RetryProcessFailed", ex);
    }
    finally
    {
      CoreHelper.closeInputStream(fis);
      CoreHelper.closeInputStream(wfspFis);
    }
  }

  /**
   * @param directory
   *          as the base directory
   * @param file
   *          as the file to check
   * @return true if the file lies below the given directory
   * @throws IOException
   *           if a canonical path cannot be determined
   */
  private static boolean isInsideDirectory(File directory, File file)
    throws IOException
  {
    // Appending the separator keeps a sibling such as "/data/log2/x" from counting as inside
    // "/data/log". Canonical paths resolve "." and ".." segments before the prefix comparison.
    String basePath = directory.getCanonicalPath();
    if (!basePath.endsWith(File.separator))
    {
      basePath = basePath + File.separator;
    }
    return file.getCanonicalPath().startsWith(basePath);
  }

  /**
   * @param ic
   *          as the IBISController
   * @param workflowName
   *          as the name of the workflow
   * @param moduleId
   *          as the ID of the module
   * @param inputConnector
   *          as the input connector
   * @return the workflow module data
   */
  private static WorkflowModuleData getWorkflowModuleData(IBISController ic,
      String workflowName, String moduleId, WorkflowModuleData inputConnector)
  {
    // A connector already found through the tag is returned unchanged; only otherwise is the
    // module looked up by workflow and ID.
    if (inputConnector == null)
    {
      inputConnector = ic.getWorkflowEngine()
        .getModuleDataForWorkflowAndModuleId(workflowName, moduleId,
          false, null);
    }
    if (inputConnector == null)
    {
      TRACER.debug("inputConnector == null  -> return");
      return null;
    }
    return inputConnector;
  }

  /**
   * Starts the given workflow at the first matching module
   * 
   * @param workflowName
   *          as the workflow name
   * @param moduleName
   *          as the name of the module
   */
  public static void startProcess(String workflowName, String moduleName)
  {
    TRACER.debug("startProcess: workflowName  = " + workflowName
      + ",  moduleName = " + moduleName);
    IBISWorkflowEngine workflowEngine = IBISController.getInstance()
      .getWorkflowEngine();
    // An active tag other than "head", compared ignoring case, selects that tagged version. If
    // that version is missing, a warning is logged and the untagged data is used. An unknown
    // workflow makes the method do nothing.
    String tag = workflowEngine.getActiveWorkflowTag(workflowName);
    WorkflowData workflowData = null;
    // if a tag is set, try to retrieve the data from the tagged wf!
    if (tag != null && !tag.equalsIgnoreCase("head"))
    {
      workflowData = workflowEngine.getWorkflowDataForTag(workflowName, tag);
      if (workflowData == null)
      {
        TRACER.warn("startProcess: workflowData not found for workflow '"
          + workflowName + "' and tag=" + tag);
      }
    }
    if (workflowData == null)
    {
      workflowData = workflowEngine.getWorkflowData(workflowName);
    }
    if (workflowData != null)
    {
      WorkflowModuleData workflowModuleData =
        IBISWorkflowEngine.getFirstMatchingModule(workflowData, moduleName);

      // The shutdown check comes after the module lookup; during shutdown the method returns
      // without starting anything.
      if (IBISController.shutdownInProgress())
      {
        return;
      }
      IBISController.getInstance().getSchedulerInstance()
        .addWorkflowToProcess(workflowData, workflowModuleData);
    }
  }

  /**
   * <p>Deletes the process with the given process ID.</p>
   *
   * <p>
   * This method does not check any permissions.
   * </p>
   * 
   * @param suParentUserName
   *          the name of the 'super parent' (suParentUserName) user. This can
   *          be null!
   * @param user
   *          - the current user
   * @param processId
   *          the process ID
   * @throws VelnonexException
   *           - if something did wrong
   */
  public static void deleteProcessById(final String suParentUserName,
      final String user, final long processId)
    throws VelnonexException
  {
    TRACER.log("deleteProcessById(user=" + user + ", processId="
      + processId + ")");
    // Rows are deduplicated on workflow name plus "_" plus module name and ID. For example, two
    // rows that both give "wf_In(3)" trigger a single deleteProcess, while rows of the same
    // workflow with different modules each trigger one.
    Set<String> alreadyDeletedWorkflows = new HashSet<String>();
    Vector<QueueData> queueDataList = getQueueData(String.valueOf(processId));
    for (int cnt = 0; cnt < queueDataList.size(); cnt++)
    {
      QueueData queueData = queueDataList.get(cnt);
      String workflowNameModuleName = queueData.getWorkflowName()
        + "_"
        + queueData.getModuleNameAndId();
      TRACER.debug(cnt + ".) deleteProcessById: workflowName="
        + queueData.getWorkflowName() + ", moduleName="
        + queueData.getModuleNameAndId() + ", status=" + queueData.getStatus()
        + ", fileName=" + queueData.getFileName());
      if (!alreadyDeletedWorkflows.contains(workflowNameModuleName))
      {
        alreadyDeletedWorkflows.add(workflowNameModuleName);

        // Each call uses start time 0 and no node name, so it reloads all rows of the process. An
        // exception from it ends the loop.
        deleteProcess(suParentUserName, user, queueData.getWorkflowName(), Long
          .toString(processId), queueData.getModuleNameAndId(), false, 0, null);
      }
      else
      {
        TRACER
          .debug("deleteProcessById: workflow already deleted, ignore ...");
      }
    }
  }

  /**
   * <p>Deletes the processes with the given workflow name.</p>
   *
   * @param suParentUserName
   *          the name of the 'super parent' (suParentUserName) user. This can
   *          be null!
   * @param user
   *          - the current user
   * @param workflowName
   *          as the name of the workflow
   */
  public static void deleteProcessByWorkflowName(final String suParentUserName,
      final String user, final String workflowName)
  {
    TRACER.log("deleteProcessByWorkflowName(user=" + user
      + ", workflowName=" + workflowName + ")");
    // Rows are deduplicated by process ID, so each process of the workflow is deleted once.
    // Failures are logged per process and the loop goes on, unlike in deleteProcessById.
    Set<Long> alreadyDeletedWorkflows = new HashSet<Long>();
    Vector<QueueData> queueDataList = IBISController.getInstance()
      .getLoggerInstance().logsDAO.getQueueLogData(workflowName);
    for (int cnt = 0; cnt < queueDataList.size(); cnt++)
    {
      QueueData queueData = queueDataList.get(cnt);
      long processId = queueData.getProcessId();
      TRACER.debug(cnt + ".) deleteProcessByWorkflowName: processId="
        + processId + ", moduleName=" + queueData.getModuleNameAndId()
        + ", status=" + queueData.getStatus() + ", fileName="
        + queueData.getFileName());
      if (!alreadyDeletedWorkflows.contains(processId))
      {
        alreadyDeletedWorkflows.add(processId);
        try
        {
          deleteProcess(suParentUserName, user, workflowName,
              Long.toString(processId), queueData.getModuleNameAndId(), false,
              0, null);
        }
        catch (Exception ex)
        {
          TRACER.error("deleteProcessByWorkflowName: exception "
            + "ignored during preprocessing ...", ex);
        }
      }
      else
      {
        TRACER.debug("deleteProcessByWorkflowName: workflow "
          + "already deleted, ignore ...");
      }
    }
  }

  /**
   * Starts error from message store with the given process ID
   * 
   * @param userName
   *          - the current user name
   * @param processId
   *          - as id of the process to retry
   * @throws VelnonexException
   *           - if id cant be found or if user not allowed to retry error
   *           process
   */
  public static void retryErrorProcessById(final String userName,
      final String processId)
  throws VelnonexException
{
  TRACER
      .debug("retryErrorProcessById: processId = " + processId);
  // Only -15 rows are queried, so a process without such rows is reported as not found. Rows are
  // retried in order, and the first unauthorised row throws after earlier rows were already
  // retried.
  Vector<QueueData> queueDataList = getQueueDataForSpecificStatus(processId,
      -15);
  if (!queueDataList.isEmpty())
  {
      for (QueueData data : queueDataList)
      {
          if (isUserAllowedToSeeProcess(userName, data.getOwner()))
          {
              retryProcessWorkflow(data.getWorkflowName(), data.getFileName());
          }
          else
          {
              throw new VelnonexException("RestartProcessNotAllowed",
                  processId);
          }
      }
  }
  else
  {
      throw new VelnonexException("ProcessWithIdNotFound", processId);
  }

}
  
  /**
   * 
   * @param user -
   * the current user
   * @param objectName
   * as the input of objectName
   * @throws VelnonexException
   * as the velnonex exception
   */
  public static void startAllFilteredFromQueue(final String user, final String objectName)
          throws VelnonexException
  {
    TRACER.debug("startAllFilteredFromQueue()");
    // The logs DAO is cast to IBISGenericLogsDAO for the filter query; a null or empty result does
    // nothing. No owner check is made here, and the user is only used for resuming.
    IBISGenericLogsDAO ibisGenericLogsDAO = (IBISGenericLogsDAO) ServerComponentRegistry.getInstance().getLogging().logsDAO;
    ArrayList<QueueData> queueLogDataByFilter = ibisGenericLogsDAO.getQueueLogDataByFilter(objectName);
    if (queueLogDataByFilter != null && !queueLogDataByFilter.isEmpty())
    {
      for (QueueData queueData : queueLogDataByFilter)
      {
        String workflowName = queueData.getWorkflowName();
        String fileName = queueData.getFileName();
        String processid = Long.toString(queueData.getProcessId());
        int status = queueData.getStatus();
        
        // Any positive status becomes 11, so startProcessWorkflowNow calls startRetryNow for the
        // file before restarting it. Rows with -15 are retried from their error data and rows with
        // -25 are resumed by ID. All other statuses are restarted directly with their process ID.
        if (status > 0)
        {
          status = 11;
        }
        if (-15 == status)
        {
          retryProcessWorkflow(workflowName, fileName);
        }
        else if (-25 == status)
        {
          resumeProcessById(user, processid);
        }
        else
        {         
          startProcessWorkflowNow(workflowName, fileName, queueData.getModuleNameAndId(),
                  Integer.toString(status), processid);
        }
      }
    }
  }
  
  
  /**
   * private method to form the xml from the queue data of the filter query
   * 
   * @param queueLogDataByFilter
   * @return the rows as XML document
   */
  private static Document getQueueManagerRowsAsXml(ArrayList<QueueData> queueLogDataByFilter)
  {
    
    TRACER.debug("getQueueManagerRowsAsXml:");
    
    // Builds the row XML that QueueManagerRows reads for suspension: a "Rows" root with one "Item"
    // per row, carrying id, module, workflow, file, user and status attributes.
    Document document = DocumentHelper.createDocument();
    Element root = document.addElement("Rows");

      for (QueueData queueData : queueLogDataByFilter)
      {
        Element element = root.addElement("Item");
        
        element.addAttribute("id", Long.toString(queueData.getProcessId()));
        element.addAttribute("module", queueData.getModuleNameAndId());
        element.addAttribute("workflow", queueData.getWorkflowName());
        element.addAttribute("file", queueData.getFileName());
        element.addAttribute("user", queueData.getOwner());
        
        int status = queueData.getStatus();
        // Only status -5 is labelled "Processing" and every other status "Queued".
        // suspendProcessIntern therefore builds suspend IDs for every row except the -5 ones.
        if (-5 == status)
        {
          element.addAttribute("status", "Processing");
        }
        else
        {
          element.addAttribute("status", "Queued");
        }
      }

    return document;
  }
  
  /**
   * 
   * @param objectName - as the object name
   * @param immediately - stop now?
   * @throws VelnonexException
   */
  public static void suspendAllFilteredProcesses(final String objectName, final boolean immediately)
    throws VelnonexException
  {
    TRACER.debug("suspendAllFilteredProcesses()");
    IBISGenericLogsDAO ibisGenericLogsDAO = (IBISGenericLogsDAO) ServerComponentRegistry.getInstance()
      .getLogging().logsDAO;
    ArrayList<QueueData> queueLogDataByFilter = ibisGenericLogsDAO
      .getQueueLogDataByFilter(objectName);
    if (queueLogDataByFilter != null && !queueLogDataByFilter.isEmpty())
    {
      // The filtered rows are pretty-printed and passed to suspendProcess, with immediately passed
      // on unchanged.
      String xmlString = XmlUtil.serializePretty(getQueueManagerRowsAsXml(queueLogDataByFilter));
      suspendProcess(xmlString, immediately);
    }
  }

}
