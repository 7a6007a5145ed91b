package com.velnonex.ibis.server.log;
import com.velnonex.ibis.api.runtimedata.RuntimeDataListFilter;
import com.velnonex.ibis.common.database.DatabaseProductName;
import com.velnonex.ibis.plugins.processdatalogger.DBUtils;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.IBISCore;
import com.velnonex.ibis.server.cache.NodeName;
import com.velnonex.ibis.server.data.ProcessingData;
import com.velnonex.ibis.server.data.TransactionData;
import com.velnonex.ibis.server.websvc.CorrelationRegistry;
import com.velnonex.ibis.utils.CollectionUtil;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.jdbc.IBISJDBC;
import com.velnonex.ibis.utils.query.CaseAwareComponentFactory;
import com.velnonex.ibis.utils.query.MetaDataAccessor;
import com.velnonex.ibis.utils.query.QueryValidator;
import com.velnonex.ibis.utils.query.QueryValidatorImpl;
import com.velnonex.ibis.utils.query.TableName;
import com.velnonex.ibis.utils.query.ValidationException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

@SuppressWarnings("nls")
public class IBISGenericLogsDAO implements IBISLogsDAO {

  private static final IBISTracer Tracer = IBISTracer.getTracer(IBISGenericLogsDAO.class);
  /**
   * Five user-defined column name slots, bound in order to insert parameters 15 to 19; an empty
   * slot stays unused.
   */
  public static final String[] userDefinedColumnNamesQueue = new String[] { "", "", "", "", "" };
  /**
   * While true, prepareUserDefinedColumns returns null and no properties are fetched from the
   * async job cache.
   */
  public static boolean isUserDefinedColumnNamesQueueEmpty = true;

  
  /**
   * Both statements are built once, when the class is loaded.
   */
  static final String INSERT_QUEUE_LOG = VelnonexQueueTableDef.insertStatement();
  protected static final String SELECT_ERROR = VelnonexQueueTableDef.selectErrorStatement();

  Connection loggingConnection;
  private final AtomicReference<MetaDataAccessor> metaDataAccessor = new AtomicReference<MetaDataAccessor>();
  /**
   * Per-user status counters; only the keys "Waiting" (status -10) and "Error" (status -15) are
   * incremented here.
   */
  protected static Map<String, Map<String, Integer>> userMap = new ConcurrentHashMap<String, Map<String, Integer>>();

  @Override
  public void insertAllTablesWithThrow(String[] columnNames, String[] values, String tableName) throws VelnonexException {
    if (Tracer.isDebugEnabled()) Tracer.debug("insertAllTables: tableName = " + tableName);

    Connection connection = null;//final connection
    // The validator uses its own connection, separate from the one that runs the insert; both are
    // released in the finally block.
    Connection validatorConnection = null;//used only by validator, will be closed at the end of method
    PreparedStatement ps = null;
    try {
      validatorConnection = getConnection();
      QueryValidator queryValidator = new QueryValidatorImpl(
              validatorConnection, metaDataAccessor.get(), CaseAwareComponentFactory.getInstance());
      try {
        queryValidator.validateTable(new TableName(tableName));
      } catch (ValidationException e) {
        // Only an unknown-table error is retried, once, after refreshing the cached table names; a
        // second failure propagates and, like any other error, is rethrown as
        // LoggingTableCanNotInsert.
        if ("DBConnectorFieldNotFoundInAvailableNames".equals(e.getErrorKey())) {
          // table not known yet: refresh the cached logs table names
          updateLogsTableNameInDBCache();
          queryValidator.validateTable(new TableName(tableName)); // just retry...
        } else {
          throw e;
        }
      }
      StringBuilder buffer = new StringBuilder("INSERT INTO ");
      if (ServerConfiguration.getBoolProperty(ServerConfiguration.ServerDBCaseSensitivityEnabled)) {
        String dbProductName = IBISJDBC.guessDatabaseType(validatorConnection.getMetaData()).toString();
        // With case sensitivity on, Oracle, DB2 and PostgreSQL get quoted table and column names,
        // because these databases fold unquoted identifiers to one case; velnonex system log tables
        // are always left unquoted.
        if ((dbProductName.equals(DatabaseProductName.ORACLE.toString())
                || dbProductName.equals(DatabaseProductName.DB2.toString())
                || dbProductName.equals(DatabaseProductName.POSTGRESQL.toString())) && !DBUtils.isVelnonexSystemLogTable(tableName)) {
          buffer.append("\"").append(tableName).append("\" (");
          buffer.append(QueryData.getColumnsAsSqlSelectListStringWithQuotes(columnNames));
        } else {
          buffer.append(tableName).append(" (");
          buffer.append(QueryData.getColumnsAsSqlSelectListString(columnNames));
        }
      } else {
        buffer.append(tableName).append(" (");
        buffer.append(QueryData.getColumnsAsSqlSelectListString(columnNames));
      }
      buffer.append(") VALUES (");
      // One placeholder per column, so values must hold at least as many entries as columnNames,
      // or the loop below fails and the insert is rejected.
      String[] questMarks = new String[columnNames.length];
      Arrays.fill(questMarks, "?");
      buffer.append(QueryData.getColumnsAsSqlSelectListString(questMarks));
      buffer.append(")");
      connection = getConnection();
      ps = connection.prepareStatement(buffer.toString());
      for (int i = 0; i < columnNames.length; i++) {
        // JDBC parameter indexes are 1-based, so column i binds to i + 1.
        QueryDataAllTables.addToPrepareStatement(connection, ps, tableName, columnNames[i], values[i], i + 1, metaDataAccessor.get(), false);
      }
      // The updated row count is passed on to the published event.
      int i = ps.executeUpdate();
      connection.commit();

      publishEvent(i, "ProcessLogEvent", "ObjectCreation");
    } catch (Throwable ex) {
      Tracer.error("error insertAllTablesWithThrow: ", ex);
      throw new VelnonexException("LoggingTableCanNotInsert", ex, tableName);
    } finally {
      IBISJDBC.releaseResources(validatorConnection, ps, null);
      IBISJDBC.releaseResources(connection, null, null);
    }
  }

  @Override
  public void insertRetry(String globalPId, long processId, String workflowName, String moduleName, String tag, long startTime,
          long nextStart, int retryCount, String fileName, long fileSize, String userName, IBISPropertyHandler ph) {
    if (Tracer.isDebugEnabled()) Tracer.debug("insertRetry: processId=" + processId);

    insertQueue(globalPId, processId, workflowName, moduleName, tag, startTime, nextStart,
            retryCount, fileName, fileSize, userName, ph, NodeName.NOT_ASSIGNED);
  }

  @Override
  public void insertWaiting(String globalPId, long processId, String workflowName, String moduleName, String tag,
          long startTime, long nextStart, String fileName, long fileSize, String userName, IBISPropertyHandler ph)
  {
    if (Tracer.isDebugEnabled()) Tracer.debug("insertWaiting: processId=" + processId);

    // Status -10 marks a waiting entry and is counted as "Waiting" in userMap.
    insertQueue(globalPId, processId, workflowName, moduleName, tag, startTime, nextStart,
                -10, fileName, fileSize, userName, ph, NodeName.NOT_ASSIGNED);
  }

  @Override
  public void insertWaiting(String globalPId, long processId, String workflowName, String moduleName, String tag,
          long startTime, long nextStart, String fileName, long fileSize, String userName, IBISPropertyHandler ph, NodeName nodeName)
  {
    if (Tracer.isDebugEnabled()) Tracer.debug("insertWaiting with node name: processId=" + processId);

    insertQueue(globalPId, processId, workflowName, moduleName, tag, startTime, 
      nextStart, -10, fileName, fileSize, userName, ph, nodeName);
  }
  
  @Override
  public void insertError(String globalPId, long processId, String workflowName, String moduleName, String tag, long startTime,
                          String fileName, long fileSize, String userName, String [] userDefinedColumns)
  {
    if (Tracer.isDebugEnabled()) Tracer.debug("insertError:");
    // Error entries get nextStart 0 and status -15, which insertQueue counts as "Error".
    insertQueue(new QueueLogData(globalPId, processId, workflowName, moduleName, tag, startTime, 0L,
            -15, fileName, fileSize, userName, userDefinedColumns));
  }

  @Override
  public void insertProcessing(TransactionData data, String user) {
    if (Tracer.isDebugEnabled()) Tracer.debug("insertProcessing: processId = " + data.getProcessId());

    // Processing entries get status -5; they are neither counted in userMap nor published.
    insertQueue(new QueueLogData(data.getGlobalProcessId(), data.getProcessIdAsLong(), data.getWorkflowName() ,data.getModuleNameAndId(), data.getTagName(), data.getStartTime(),
            0L, -5, data.getFileName(), data.getFileSize(), user, data.getUserDefinedColumnPH(), data.getNodeNameNotEmpty()));
  }

  @Override
  public void insertQueuedIntoQueueManager(List<ProcessingData> pool) {
    boolean debug = Tracer.isDebugEnabled();
    if (!pool.isEmpty()) {
      if (debug)
        Tracer.debug("insertQueuedIntoQueueManager: queued pool size = " + pool.size());

      Connection connection = null;
      PreparedStatement ps = null;
      try {
        // When no connection is available the pool is dropped silently, without an exception.
        connection = getConnection(true);//if no connection --> return
        if (connection == null) {
          if (debug) Tracer.debug("insertQueuedIntoQueueManager: not inserted, connection = null");
          return;
        }
        ps = connection.prepareStatement(INSERT_QUEUE_LOG);
        for (ProcessingData d : pool) {
          ps.setString(1, d.getGlobalProcessId());
          ps.setLong(2, d.getProcessIdLong());
          ps.setString(3, d.getWorkflowName());
          ps.setString(4, d.getModuleNameAndId());
          ps.setString(5, d.getTagNotNull());
          ps.setString(6, d.getPluginName());
          ps.setLong(7, d.getCreationTime());
          ps.setLong(8, 0);
          // Queued entries are stored with status -25 when suspended and -20 otherwise.
          ps.setInt(9, d.isSuspend() ? -25 : -20);
          ps.setString(10, d.getMessageFileName());
          ps.setLong(11, d.getMessageFileSize());
          ps.setString(12, d.getEmail());
          ps.setInt(13, QueryData.getPriority(d.getPriorityString()));
          ps.setString(14, NodeName.NOT_ASSIGNED.getName());

          IBISPropertyHandler wfsp = d.getWorkflowSystemProperties();
          // The cache lookup runs only when the entry has no properties, user-defined columns are
          // configured, and the job is asynchronous and not in synchronous mode.
          if (wfsp == null && !isUserDefinedColumnNamesQueueEmpty && !d.isSynchronousMode() && d.isAsynchronousProcess()) {
            // get wfsp from cache for async job
            if (debug) Tracer.debug("Before insertQueuedIntoQueueManager: getting wfsp from cache...processingData=" + d);
            wfsp = IBISCore.getAACJobDataFacade().getWfspForAsyncJob(d);
            if (wfsp == null) {
              Tracer.warnf("insertQueuedIntoQueueManager: wfsp not found in cache; key=%s", d.getUniqueCacheKey());
            }
            if (debug) Tracer.debug("After insertQueuedIntoQueueManager: getting wfsp from cache...processingData=" + d);
          }
          for (int i = 0; i < userDefinedColumnNamesQueue.length; i++) {
            String userDefinedColumnName = userDefinedColumnNamesQueue[i];
            // Parameters 15 to 19 are always bound, empty when the slot has no name or there are
            // no properties, so every batch row has all its parameters.
            String value = StringUtil.isSet(userDefinedColumnName) && wfsp != null ? wfsp.getProperty(userDefinedColumnName, "") : "";
            ps.setString(15 + i, value);
          }
          ps.addBatch();
          if (debug) Tracer.debug("insertQueuedIntoQueueManager: after executeUpdate, insert data = " + d);
        }

        // The whole pool goes to the database as one batch; a failure here is only logged and
        // never rethrown to the caller.
        ps.executeBatch();
      } catch (OutOfMemoryError ex) {
        // An OutOfMemoryError is not rethrown: memory is released and the error is logged, and the
        // pool is lost.
        IBISUtilsHandler.freeMemory(0);
        Tracer.error("insertQueuedIntoQueueManager:", ex);
      } catch (Throwable ex) {
        Tracer.error("insertQueuedIntoQueueManager:", ex);
      } finally {
        if (connection != null) {
          try {
            // The commit runs even after a failure, so whatever the driver applied before the
            // error can still be committed.
            connection.commit();
          } catch (SQLException ex) {
            Tracer.error("insertQueuedIntoQueueManager:", ex);
          }
        }
        IBISJDBC.releaseResources(connection, ps, null);
      }
      if (debug)
        Tracer.debug("insertQueuedIntoQueueManager: DONE");
    }
  }

  @Override
  public void insertSuspend(String globalPId, long processId, String workflowName, String moduleName, String tag,
          long startTime, String fileName, long fileSize, String user, IBISPropertyHandler ph) {

    if (Tracer.isDebugEnabled()) Tracer.debug("insertSuspend:");
    // Suspended entries get status -25 and are not published.
    insertQueue(globalPId, processId, workflowName, moduleName, tag, startTime, 0L,  -25, fileName, fileSize, user, ph, NodeName.NOT_ASSIGNED);
  }

  private void insertQueue(String globalPId, long processId, String workflowName, String moduleName, String tag,
          long startTime, long nextStart, int status, String fileName, long fileSize,
          String userName, IBISPropertyHandler ph, NodeName nodeName)
  {
    if (Tracer.isDebugEnabled()) Tracer.debug("insertQueue: processId=" + processId + ", workflowName=" + workflowName + ", moduleName=" + moduleName +
            ", startTime=" + startTime + ", nextStart=" + nextStart + ", status=" + status +
            ", fileName=" + fileName + ", fileSize=" + fileSize + ", userName=" + userName + ", tag=" + tag +
            ", nodeName=" + nodeName.getName());

    insertQueue(new QueueLogData(globalPId, processId, workflowName, moduleName, tag, startTime, nextStart, status, fileName, fileSize, userName, ph, nodeName));
  }
  
  @Override
  public void insertQueue(QueueLogData queueData)
  {
    if (Tracer.isDebugEnabled()) Tracer.debug("insertQueue: queueData = " + queueData);
    Connection connection = null;//final connection
    PreparedStatement ps = null;
    try {
      connection = getConnection(true);//if no connection --> return
      if (connection == null) {
        if (Tracer.isDebugEnabled()) Tracer.debug("insertQueue: not inserted, connection = null");
        return;
      }
      // QueueLogData builds and binds the insert statement itself.
      ps = queueData.prepareStatement(connection);
      ps.executeUpdate();
      connection.commit();
//modify user's statusMap from userMap
      String user = queueData.getUserName();
      int status = queueData.status;

  // Counters change only after a successful commit, so a failed insert leaves them unchanged.
  userMap.putIfAbsent(user, initStatusMap());
  Map<String, Integer> statusMap = userMap.get(user);

  if (status == -10) {
    statusMap.merge("Waiting", 1, Integer::sum);
  }

  if (status == -15) {
    statusMap.merge("Error", 1, Integer::sum);
  }
    } catch (OutOfMemoryError ex) {
      IBISUtilsHandler.freeMemory(0);
      Tracer.error("insertQueue:", ex);
    } catch (Throwable ex) {
      Tracer.error("insertQueue:", ex);
    } finally {
      IBISJDBC.releaseResources(connection, ps, null);
    }

//Start publish
  if (!queueData.isStatusProcessing()&&
      !queueData.isStatusSuspend()) {
    publishEvent(1, "QueueManagerEvent", "ObjectCreation", queueData.getWorkflowName(), String.valueOf(queueData.getProcessId()), queueData.getUserName());
  }
//End publish
  }

  /**
   * Copies only the configured user-defined properties that exist in wfsp; returns null when none
   * are configured, wfsp is null, or nothing matched.
   */
  public static IBISPropertyHandler prepareUserDefinedColumns(IBISPropertyHandler wfsp) {
    if (Tracer.isDebugEnabled()) Tracer.debug("prepareUserDefinedColumns: isUserDefinedColumnNamesQueueEmpty=" +isUserDefinedColumnNamesQueueEmpty);

    if (isUserDefinedColumnNamesQueueEmpty || wfsp == null) {
      return null;
    }
    IBISPropertyHandler newPh = new IBISPropertyHandler();
    for (int i = 0; i < userDefinedColumnNamesQueue.length; i++) {
      String userDefinedColumnName = userDefinedColumnNamesQueue[i];
      if (Tracer.isDebugEnabled()) Tracer.debug("prepareUserDefinedColumns: userDefColumn #" + i + ": " + userDefinedColumnName);

      if (!userDefinedColumnName.isEmpty()
              && wfsp.containsProperty(userDefinedColumnName)) {
        newPh.setProperty(userDefinedColumnName,wfsp.getProperty(userDefinedColumnName));
      }
    }
    if (Tracer.isDebugEnabled()) Tracer.debug("prepareUserDefinedColumns: newPh=" + newPh);
    return newPh.isEmpty() ? null : newPh;
  }

  @Override
  public boolean existError(String globalPId, long processId, String workflowName, String moduleName, long startTime, String fileName, long fileSize, String userName) {
    if (Tracer.isDebugEnabled()) Tracer.debug("existError: processId = " + processId);

    boolean exist = false;

    Connection connection = null;
    PreparedStatement ps = null;
    ResultSet resultSet = null;
    try {
      connection = getConnection(true);
      // Without a connection the answer is false, the same as when no row matches.
      if (connection == null) {
        return exist;
      }
      
      ps = connection.prepareStatement(SELECT_ERROR);
      ps.setString(1, globalPId);
      ps.setLong(2, processId);
      ps.setString(3, workflowName);
      ps.setString(4, moduleName);
      ps.setLong(5, startTime);
      ps.setString(6, fileName);
      ps.setLong(7, fileSize);
      ps.setString(8, userName);

      resultSet = ps.executeQuery();
      // Any matching row counts as an existing error.
      exist = resultSet.next();
      connection.commit();
    } catch (Throwable ex) {
      Tracer.error("existError: ", ex);
    } finally {
      IBISJDBC.releaseResources(connection, ps, resultSet);
    }

    if (Tracer.isDebugEnabled()) Tracer.debug("existError: exist = " + exist);
    return exist;
  }

  @Override
  public int deleteError(long processId) {
    if (Tracer.isDebugEnabled()) Tracer.debug("deleteError: processId=" + processId);

    return deleteRow(processId, null, -15, 0, null, null);
  }

  @Override
  public int deleteWaiting(long processId) {
    if (Tracer.isDebugEnabled()) Tracer.debug("deleteWaiting: processId=" + processId);

    return deleteRow(processId, null, -10, 0, null, null);
  }

  @Override
  public int deleteProcessing(long processId) {
    if (Tracer.isDebugEnabled()) Tracer.debug("deleteProcessing: processId=" + processId);

    return deleteRow(processId, null, -5, 0, null, null);
  }

  @Override
  public int deleteWaiting(long processId, String fileName) {
    if (Tracer.isDebugEnabled()) Tracer.debug("deleteWaiting: processId=" + processId + ", fileName=" + fileName);

    return deleteRow(processId, fileName, -10, 0, null, null);
  }

  @Override
  public int deleteError(long processId, String fileName) {
    if (Tracer.isDebugEnabled()) Tracer.debug("deleteError: processId=" + processId + ", fileName=" + fileName);

    return deleteRow(processId, fileName, -15, 0, null, null);
  }

  @Override
  public int deleteProcess(long processId, long startTime, String node_name, String module_name) {
    if (Tracer.isDebugEnabled()) Tracer.debug("deleteProcess: processId=" + processId +
            ", startTime=" + startTime + ", node_name=" + node_name + ",module_name=" + module_name);

    // Status -99 together with startTime, node and module narrows the delete to one processing
    // run.
    return deleteRow(processId, null, -99, startTime, node_name, module_name);
  }

  @Override
  public int deleteVelnonexWorkflowEntries(String wfName) {
    if (Tracer.isDebugEnabled()) Tracer.debug("deleteVelnonexWorkflowEntries: from velnonexWorkflow WHERE is_globalPId=" + wfName);

    int count = 0;
    PreparedStatement ps = null;
    try {
      // This uses the shared loggingConnection, which is not released afterwards; only the
      // statement is closed.
      if (!checkConnection()) {
        return 0;
      }
      String sql = VelnonexWorkflowTableDef.deleteFromTableForGlobalPIdStatement();
      ps = loggingConnection.prepareStatement(sql);
      ps.setString(1, wfName);
      count = ps.executeUpdate();
      loggingConnection.commit();
    } catch (Throwable ex) {
      Tracer.error("deleteVelnonexWorkflowEntries: ", ex);
    } finally {
      IBISJDBC.releaseResources(null, ps, null);
    }

    return count;
  }

  @Override
  public int deleteWaitingModuleName(long workflowId, String moduleNameAndId) {
    if (Tracer.isDebugEnabled()) Tracer.debug("deleteWaitingModuleName: from velnonexQueue, workflowId = " + workflowId + ", moduleName = " + moduleNameAndId);

    int count = 0;
    String sql = VelnonexQueueTableDef.deleteRowForWorkFlowIdAndModuleNameStatement();
    Connection connection = null;
    PreparedStatement ps = null;
    String owner = "";
    try {
      connection  = getConnection(true);
      if (connection == null) {
        return 0;
      }

      // The owner is looked up before the delete; the cache update further down uses it only when
      // rows were removed.
      owner = getOwnerName(workflowId, null);
      ps = connection.prepareStatement(sql);
      ps.setLong(1, workflowId);
      ps.setString(2, moduleNameAndId);
      count = ps.executeUpdate();
      connection.commit();
//start modify user's statusMap
      if (count > 0) {
        updateCacheMap(owner);
      }
//End modify user's statusMap

      publishEvent(count, "QueueManagerEvent", "ObjectDeletion", "", String.valueOf(workflowId), "");
    } catch (Throwable ex) {
      Tracer.error("deleteWaitingModuleName: ", ex);
    } finally {
      IBISJDBC.releaseResources(connection, ps, null);
    }

    return count;
  }

  @Override
  public Set<String> getWorkflowsInQueue() throws VelnonexException, SQLException {
    // to get id & name of workflow model from velnonexQueue table
    Tracer.debug("getWorkflowsInQueue:");

    IBISController.getInstance().getSchedulerInstance().fillQueueManager();
    Set<String> activeWfInstanceKeys = new HashSet<>();
    Connection connection  = null;
    PreparedStatement ps = null;
    ResultSet result = null;
    try {
      // Unlike the insert methods, a missing connection here is an error rather than a silent
      // no-op.
      if ((connection = getConnection(true)) == null) {
        throw new VelnonexException("JDBC Connection is null");
      }
      ps = connection.prepareStatement(VelnonexQueueTableDef.selectWorkflowInQueueStatement());
      result = ps.executeQuery();

      while (result.next()) {
        // Each row yields one workflow instance key built from the first two columns.
        activeWfInstanceKeys.add(CorrelationRegistry.getWorkflowInstanceKey(result.getString(1), result.getString(2)));
      }
    } finally {
      IBISJDBC.releaseResources(connection, ps, result);
    }
    return activeWfInstanceKeys;
  }

  @Override
  public Set<String> getOwnerOfWorkflowsInQueue(RuntimeDataListFilter filter) throws VelnonexException {
    Tracer.debug("getOwnerOfWorkflowsInQueue:");

    return executeFilterQuery("is_owner", filter);
  }

  @Override
  public Set<Long> getProcessIdsOfWorkflowsInQueueLog(RuntimeDataListFilter filter) throws VelnonexException {
    Tracer.debug("getProcessIdsOfWorkflowsInQueueLog:");

    // Process ids come back as strings and are converted to a set of longs.
    Set<String> queryResult = executeFilterQuery("is_workflowId", filter);
    return CollectionUtil.toLongSet(queryResult);
  }
}
