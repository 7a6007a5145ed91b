package com.velnonex.ibis.server.cronJob;

import com.google.re2j.Matcher;
import com.google.re2j.Pattern;
import com.velnonex.ibis.processUser.ProcessUserSystemFactory;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.IBISLogging;
import com.velnonex.ibis.server.IBISSchedulerThread;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.cache.CacheManager;
import com.velnonex.ibis.server.cache.distexec.CacheCallable;
import com.velnonex.ibis.server.cache.distexec.OnClusterExecutor;
import com.velnonex.ibis.server.cluster.ActiveNodeCoordinatorProvider;
import com.velnonex.ibis.server.data.GlobalModuleData;
import com.velnonex.ibis.server.data.QueueData;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.datafacade.CacheBasedDataFacade;
import com.velnonex.ibis.server.datafacade.ExecutionDataFacade;
import com.velnonex.ibis.server.datafacade.binarystore.execution.InOutMessageKeyUtil;
import com.velnonex.ibis.server.log.IBISGenericLogsDAO;
import com.velnonex.ibis.server.utils.QueueManager;
import com.velnonex.ibis.server.websvc.CorrelationRegistry;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.jdbc.IBISJDBC;
import com.velnonex.ibis.utils.property.type.MapProperty;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

/**
 * Daily maintenance job. Each run schedules its successor one day later before doing any work, so
 * the chain continues even when the work fails.
 */
public class MidnightTask extends TimerTask
{
  private static final IBISTracer TRACER = IBISTracer.getTracer(MidnightTask.class);

  /**
   * 24 * 3600 * 1000 = 86,400,000 ms, which still fits in an int.
   */
  private static final int ONE_DAY = 24 * 3600 * 1000;

  private final Calendar startTime;
  private final Timer timer;
  private final IBISGenericLogsDAO logsDAO;

  /**
   * The start Calendar is advanced in place by run() and handed to the next instance, so one
   * Calendar object is shared along the whole chain.
   */
  public MidnightTask(final Calendar start, final Timer timer, final IBISGenericLogsDAO logsDAO)
  {
    TRACER.debug("MidnightTask: constructor, start time = " + start.getTime());
    startTime = start;
    this.timer = timer;
    this.logsDAO = logsDAO;
  }

  /**
   * Has no start time or timer. run() needs both, so this form suits only direct calls to
   * executeMidnightTask().
   */
  public MidnightTask(IBISGenericLogsDAO logsDAO)
  {
    TRACER.debug("MidnightTask: constructor");
    startTime = null;
    this.timer = null;
    this.logsDAO = logsDAO;
  }

  public void run()
  {
    TRACER.debug("run: MidnightTask, start time = " + startTime.getTime());
    try
    {
      // Rescheduling comes first so a failure below cannot stop later runs. Adding DAY_OF_YEAR
      // keeps the same local clock time across daylight-saving changes, which adding ONE_DAY
      // milliseconds would not.
      startTime.add(Calendar.DAY_OF_YEAR, 1);
      TRACER.debug("run: MidnightTask next start = " + startTime.getTime());
      timer.schedule(new MidnightTask(startTime, timer, this.logsDAO), startTime.getTime());

      executeMidnightTask();
    }
    catch (OutOfMemoryError ex)
    {
      // Try to free some memory...
      Runtime.getRuntime().gc();
      // Logging may itself run out of memory. That second error is swallowed so nothing escapes
      // the task.
      try
      {
        IBISUtilsHandler.printMemoryStatistic("After free memory");
        TRACER.error("MidnightTask.run() ... after free memory ", ex);
      }
      catch (OutOfMemoryError ex2)
      {
      }
    }
    catch (Exception t)
    {
      // Nothing may escape: an exception thrown from a TimerTask ends the Timer thread and with it
      // every later scheduled run.
      TRACER.warn("MidnightTask.run() ... ignore", t);
    }
  }

  /**
   * Temp-file, stale-data and session cleanup run on every node. Log trimming and shared-data
   * deletion run only on the active coordinator node.
   */
  public void executeMidnightTask() throws ExecutionException, InterruptedException
  {
    TRACER.debug("MidnightTask.executeMidnightTask() ... try to delete tmp files ...");

    IBISSchedulerThread.midnightCleanTmpDirs();

    deleteExecutionConnectorTmpFiles();
    deleteAutomaticStaleData();
    try
    {
      // ..automatically delete stale BPCSession connected to the user session ..
      deleteStaleBPCSessionData();
    }
    catch (VelnonexException e)
    {
      TRACER.error("MidnightTask.executeMidnightTask: Error in deleteStaleBPCSessionData:", e);
    }

    // Execute only in one node
    ActiveNodeCoordinatorProvider coordinatorProvider = ServerComponentRegistry.getInstance().getActiveNodeCoordinatorProvider();
    // With no coordinator provider, the shared cleanup is skipped entirely. This keeps several
    // nodes from deleting the same data at once.
    if (coordinatorProvider != null && coordinatorProvider.isActiveNodeCoordinator())
    {
      Connection connection = null;
      try
      {
        // A null connection only skips the entries limit; the deletions further down still run.
        connection = logsDAO.getConnection(true);
        if (connection != null)
        {
          IBISGenericLogsDAO.entriesLimiter.handleEntriesLimit(connection, true);
        }
        else
        {
          TRACER.debug("MidnightTask.executeMidnightTask: handleEntriesLimit not executed because connection == null");
        }
      }
      catch (Exception t)
      {
        TRACER.error("MidnightTask.executeMidnightTask: ignore", t);
      }
      finally
      {
        IBISJDBC.closeQuietly(connection);
      }

      // Runs even if the entries-limit step failed, because that failure is caught above.
      deleteObsoleteDataForAllUserEntities();
      CorrelationRegistry.getInstance().removeOldCorrelations();
    }
  }

  /**
   * Deletes stale data if the "automatic delete stale data" property is set to true.
   */
  private void deleteAutomaticStaleData()
  {
    TRACER.debug("MidnightTask.deleteAutomaticStaleData() ... try to delete stale data from IBIS_RT_OTHER_DATA_PERSIST table...");

    MapProperty staleData;
    // A missing "DeleteStaleData" property falls back to the default. A configured one is copied
    // before use.
    if (ServerConfiguration.getProperty("DeleteStaleData") == null)
    {
      staleData = ServerConfiguration.getStaleDataPropertyDefault();
    }
    else
    {
      staleData = (MapProperty) ServerConfiguration.getProperty("DeleteStaleData").copy();
    }
    // Element 0 is expected to hold the retention in days (Integer) and element 1 the on/off flag
    // (Boolean). With fewer than two elements nothing is deleted.
    if (staleData == null || staleData.size() < 2)
    {
      TRACER.debug("MidnightTask.deleteAutomaticStaleData: Automatic delete Stale data property is missing. ");
    }
    else
    {
      Boolean automaticDeleteStaleData = (Boolean) staleData.getPropertyArray()[1].getValue();
      if (automaticDeleteStaleData)
      {
        // The cast to long comes before the multiplication to avoid int overflow. Example: 30 days
        // = 2,592,000,000 ms, which is larger than Integer.MAX_VALUE.
        long milliSeconds = (long) ((Integer) staleData.getPropertyArray()[0].getValue()) * 24 * 3600 * 1000;
        // Cutoff timestamp: stale data older than this point is deleted.
        long timeIntervalInMilliseconds = System.currentTimeMillis() - milliSeconds;
        try
        {
          QueueManager.deleteStaleData(timeIntervalInMilliseconds);
        }
        catch (VelnonexException e)
        {
          // The failure is only logged, so the remaining midnight steps still run.
          TRACER.info("MidnightTask.deleteAutomaticStaleData: ignore " + e.getMessage());
        }
      }
    }
  }

  /**
   * Deletes the BPC session queue logs whose user session is no longer valid.
   * 
   * @throws VelnonexException
   */
  private void deleteStaleBPCSessionData() throws VelnonexException
  {
    TRACER.debug("MidnightTask.deleteStaleBPCSessionData() ...");
    List<String> sessionList = IBISController.getInstance().getPortalLoggerInstance().getAllBPCSession(logsDAO.getConnection());
    for (String sessionId : sessionList)
    {
      boolean isUserSessionInvalid = ProcessUserSystemFactory.getInstance().newInterface(null).isUserSessionInValid(sessionId);
      if (isUserSessionInvalid)
      {
        IBISController.getInstance().getPortalLoggerInstance().deleteBPCSessionQueueLog(sessionId, logsDAO.getConnection());
      }
    }
  }

  /**
   * Returns set of process IDs of running processes on all nodes
   * @return set of process IDs of running processes on all nodes
   */
  protected static Set<String> getRunningProcessIdsFromAllNodes() throws InterruptedException, ExecutionException
  {
    TRACER.debug("getRunningProcessIdsFromAllNodes:");
    final Set<String> allRunningProcessIds = new HashSet<String>();
    CacheCallable<Set<String>> getRunningProcessIdsCallable = new GetRunningProcessIds();
    OnClusterExecutor<Set<String>> onClusterExecutor = new OnClusterExecutor<Set<String>>(getRunningProcessIdsCallable, getCacheManager(), 2);
    // There is one future per cluster node. get() blocks for each one, and a failing node surfaces
    // as ExecutionException, which aborts the whole variable cleanup.
    final List<CompletableFuture<Set<String>>> nodeRunningPidsColl = onClusterExecutor.executeEverywhere();
    for (CompletableFuture<Set<String>> nodeRunningPids : nodeRunningPidsColl)
    {
      Set<String> nodePids = nodeRunningPids.get();
      // A union across nodes; a process running on several nodes counts once.
      allRunningProcessIds.addAll(nodePids);
    }
    TRACER.debug("getRunningProcessIdsFromAllNodes: allRunningProcessIds=" + allRunningProcessIds);
    return allRunningProcessIds;
  }

  private static CacheManager getCacheManager()
  {
    // Requires a cache-based data facade; any other implementation fails this cast.
    return ((CacheBasedDataFacade) ServerComponentRegistry.getInstance().getDataFacade()).getCacheManager();
  }

  /**
   * Deletes files older than one day from the %IBIS_ROOT%/tmp/executionConnector directory
   */
  protected void deleteExecutionConnectorTmpFiles()
  {
    TRACER.debug("deleteExecutionConnectorTmpFiles:");
    File dir = new File(IBISController.getIBISRootDirectory() + File.separator + "tmp" + File.separator + "executionConnector");
    // listFiles() returns null when the directory is missing or unreadable, and then nothing is
    // deleted.
    File[] files = dir.listFiles();
    if (files != null)
    {
      // Entries whose last modification is more than 24 hours old are deleted. A non-empty
      // subdirectory makes Files.delete throw, and that case is only logged.
      long yesterday = System.currentTimeMillis() - ONE_DAY;
      for (File file : files)
      {
        if (file.lastModified() < yesterday)
        {
          try
          {
            Files.delete(file.toPath());
          }
          catch (IOException e)
          {
            TRACER.warn(" Failed to delete file : " + file.getName());
          }
          TRACER.debugf("deleteExecutionConnectorTmpFiles: deleted: %s", file.getName());
        }
      }
    }
  }

  /**
   * Deletes obsolete in/out messages and local variable files.
   * Should be executed only once in HA-mode.
   * @throws InterruptedException if one of the threads was interrupted
   * @throws ExecutionException if at least one cluster node did not return result
   */
  protected void deleteObsoleteDataForAllUserEntities() throws ExecutionException, InterruptedException
  {
    TRACER.debug("deleteObsoleteDataForAllUserEntities...");
    // Variables are handled first. An ExecutionException from the cluster query therefore also
    // skips the in/out message cleanup.
    deleteObsoleteWfcVariables();
    deleteObsoleteInOutMessages();
  }

  /**
   * Deletes "in/out" messages whose process has no queue log data, unless they are
   * synchronised with the system log and a system log entry still exists.
   */
  protected void deleteObsoleteInOutMessages()
  {
    TRACER.debug("deleteObsoleteInOutMessages...");

    Set<String> allInOutMsgKeys = ServerComponentRegistry.getInstance().getDataFacade().getExecutionDataFacade().getAllInOutMessageKeys();
    // Caches only the positive result. A process with queue log data is queried once, no matter
    // how many keys it has.
    List<String> processIDsCanNotBeDeleted = new ArrayList<String>();

    for (String inOutMsgKey : allInOutMsgKeys)
    {
      String inOutMsgProcessIdString = InOutMessageKeyUtil.getProcessIdFromInOutMsgKey(inOutMsgKey);

      // Keys without a process id are never deleted.
      if (StringUtil.isNotSet(inOutMsgProcessIdString))
      {
        TRACER.warn("deleteObsoleteInOutMessages: unexpected key format: " + inOutMsgKey);
        continue;
      }

      boolean isInOutMessageKeyCanBeDeleted;
      // skip process ids already known to still have queue log data
      if (processIDsCanNotBeDeleted.contains(inOutMsgProcessIdString))
      {
        isInOutMessageKeyCanBeDeleted = false;
      }
      else
      {
        try
        {
          Vector<QueueData> processes = logsDAO.getQueueLogData(Long.parseLong(inOutMsgProcessIdString), true);
          isInOutMessageKeyCanBeDeleted = processes.isEmpty();
          if (isInOutMessageKeyCanBeDeleted)
          {
            // Even without queue log data, the message is kept while the system log entry it is
            // synchronised with still exists.
            if (isInOutMsgSyncdWithSystemLogAndLogExists(Long.parseLong(inOutMsgProcessIdString), inOutMsgKey))
            {
              isInOutMessageKeyCanBeDeleted = false;
            }
          }
          else
          {
            // remembered for the following keys of the same process id
            processIDsCanNotBeDeleted.add(inOutMsgProcessIdString);
          }
        }
        catch (VelnonexException ex)
        {
          // If the lookup fails, the key is kept.
          isInOutMessageKeyCanBeDeleted = false;
          TRACER.error(" Could not delete in/out messages for process id : " + inOutMsgProcessIdString);
        }
      }
      if (isInOutMessageKeyCanBeDeleted)
      {
        TRACER.debugf("deleteObsoleteInOutMessages: removing entry %s", inOutMsgKey);
        IBISLogging.deleteInputOutputMessageEntry(inOutMsgKey);
      }
    }
  }

  /**
   * If "input/output logging synchronised with system log" option is set ON at the workflow
   * or module level, check for the existence of the involved in/out message process in
   * system log. If entry exists return true, otherwise return false, also if the option
   * is OFF or the key has another format.
   * 
   * @param inOutMsgProcessId process id of the in/out message
   * @param inOutMsgKey in/out message key
   * @return true or false
   */
  private boolean isInOutMsgSyncdWithSystemLogAndLogExists(long inOutMsgProcessId, final String inOutMsgKey)
  {
    TRACER.debugf("isInOutMsgSyncdWithSystemLogAndLogExists: inOutMsgProcessId = %s, inOutMsgKey = %s", inOutMsgProcessId, inOutMsgKey);

    // Expected key shape: segment 1 is "workflow", segment 2 the workflow name, segment 4 the
    // module entry. Workflow and module are looked up by lowercased name.
    String delimiter = File.separator;
    String[] splitMsgKey = inOutMsgKey.split(java.util.regex.Pattern.quote(delimiter));
    if (splitMsgKey.length >= 5 && splitMsgKey[1].equalsIgnoreCase("workflow"))
    {
      String workflowName = splitMsgKey[2];
      String moduleName = splitMsgKey[4];
      String[] splitModuleName = moduleName.split("@@@");
      // The module name is the text between "@@@" and the first "(". Example: "x@@@Mapper(2)"
      // gives "Mapper".
      moduleName = splitModuleName[1].substring(0, splitModuleName[1].indexOf("("));

      WorkflowData workflowData = IBISController.getInstance().getWorkflowEngine().getWorkflowData(workflowName.toLowerCase());
      GlobalModuleData moduleData = IBISController.getInstance().getWorkflowEngine().getModuleData(moduleName.toLowerCase());

      // The flag on either the workflow or the module is enough.
      if ((workflowData != null && workflowData.getIsInputOutputLoggingSynchronized()) || (moduleData != null && moduleData.getIsInputOutputLoggingSynchronized()))
      {
        return logsDAO.checkSystemLogIfExists(inOutMsgProcessId);
      }
    }
    return false;
  }

  /**
   * Get process id from the provided local variables key. Key example:
   * "x_ABCDEF1234/com.velnonex.ibis.IBISDigits/vartmp/1234567890/50db7f15-50e0-49f9-b631-e230925f9d2d.block"
   * In example process id is 1234567890
   * @param localWfcVarsKey - local variables key
   * @return process id or null if it is not found
   */
  protected String getProcessIdFromLocalWfcVarsKey(String localWfcVarsKey)
  {
    // Group 3 is the digits directly after "vartmp/". At least one character must follow the slash
    // after them. Example: "a/vartmp/42/f.block" gives "42", while "a/vartmp/42/" does not match.
    Pattern pattern = Pattern.compile("(^|(.+/))vartmp/([0-9]+)/.+");
    Matcher matcher = pattern.matcher(localWfcVarsKey);
    if (matcher.matches())
    {
      return matcher.group(3);
    }
    TRACER.debugf("getProcessIdFromLocalWfcVarsKey: no process id found in %s", localWfcVarsKey);
    return null;
  }

  /**
   * Deletes variable files which are not used for running process instances
   * @throws ExecutionException if at least one cluster node returned an exception
   * @throws InterruptedException if one of the threads was interrupted
   */

  protected void deleteObsoleteWfcVariables() throws ExecutionException, InterruptedException
  {
    TRACER.debug("deleteObsoleteWfcVariables...");
    ExecutionDataFacade edf = ServerComponentRegistry.getInstance().getDataFacade().getExecutionDataFacade();
    Set<String> localWFCVarsKeys = edf.getAllLocalWFCVariablesKeys();
    Set<String> runningProcessIds = getRunningProcessIdsFromAllNodes();

    for (String localWFCVarsKey : localWFCVarsKeys)
    {
      // Example "x_ABCDEF1234/com.velnonex.ibis.IBISDigits/vartmp/1234567890/50db7f15-50e0-49f9-b631-e230925f9d2d.block"
      String pid = getProcessIdFromLocalWfcVarsKey(localWFCVarsKey);
      TRACER.debugf("deleteObsoleteWfcVariables: pid from local variable key=%s", pid);

      // A variable is deleted only if its process runs on no node and also has no queue log data.
      if (pid != null &&
          (runningProcessIds == null || !runningProcessIds.contains(pid)))
      {
        try
        {
          Vector<QueueData> queueDataList = logsDAO.getQueueLogData(Long.parseLong(pid), true);
          if (queueDataList.isEmpty())
          {
            // Removes every key of this process, not only the current one.
            List<String> unusedKeys = edf.getLocalWFCVariablesKeysForProcessID(pid);
            for (String unusedKey : unusedKeys)
            {
              // Strips the file name. Example: "a/vartmp/42/f.block" gives "a/vartmp/42".
              String keyWithoutFileName = unusedKey.substring(0, unusedKey.lastIndexOf("/"));
              edf.removeLocalWFCVariables(unusedKey, null, keyWithoutFileName);
              TRACER.debugf("deleteObsoleteWfcVariables: unusedKey=%s, keyWithoutFileName=%s", unusedKey, keyWithoutFileName);
            }
          }
        }
        catch (VelnonexException ex)
        {
          TRACER.error(" Could not delete variable files for process id : " + pid);
        }
      }
    }
  }

  /**
   * Gets running process IDs from local cluster node
   */
  private static class GetRunningProcessIds implements CacheCallable<Set<String>>
  {
    /**
     * Runs on each node and returns only that node's process ids. The per-id instance counts are
     * dropped.
     */
    @Override
    public Set<String> call(CacheManager cm) throws Exception
    {
      Hashtable<String, String> runningPid2NumberOfInstances =
          ServerComponentRegistry.getInstance().getIBISCore().getAllRunningProcessIds();
      return new HashSet<String>(runningPid2NumberOfInstances.keySet());
    }
  }

}
