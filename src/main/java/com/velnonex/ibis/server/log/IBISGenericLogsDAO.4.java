package com.velnonex.ibis.server.log;
import com.velnonex.ibis.configuration.compare.tree.schedulermanager.SchedulerData;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.data.KeyData;
import com.velnonex.ibis.server.data.QueueData;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.jdbc.IBISJDBC;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * Log DAO over JDBC. Each method opens its own connection and releases it in finally. Except for
 * getDistinctLogColumns, failures are logged and the method returns whatever was collected before
 * the error. That can be an empty or a partial result, false, or "".
 */
public class IBISGenericLogsDAO implements IBISLogsDAO {

  private static final IBISTracer Tracer = IBISTracer.getTracer(IBISGenericLogsDAO.class);

  //SQL statements for log queries
  protected static final String SELECT_QUEUE_LOG = VelnonexQueueTableDef.selectQueueLogStatement();
  protected static final String SELECT_QUEUE_LOG_WITH_TIMESTAMP =
      VelnonexQueueTableDef.selectQueueLogWithTimeStatement();
  protected static final String SELECT_QUEUE_LOG_BY_WFNAME = VelnonexQueueTableDef.selectQueueLogByWfnameStatement();
  protected static final String SELECT_QUEUE_LOG_BY_OWNER = VelnonexQueueTableDef.selectQueueLogByOwnerStatement();
  protected static final String SELECT_QUEUE_LOG_BY_FILENAME = VelnonexQueueTableDef.selectQueueLogByFilenameStatement();
  protected static final String SELECT_QUEUE_LOG_WITH_STATUS = VelnonexQueueTableDef.selectQueueLogByStatusStatement();
  /**
   * "SELECT *" makes getKeyManagerData depend on the table's physical column order. Column 8 is
   * skipped there and column 9 is read last.
   */
  protected static final String SELECT_KEY_MANAGER_NAME = "SELECT * FROM " + VelnonexKeyManagerTableDef.tableName();
  protected static final String SELECT_KEY_MANAGER_NAME_IN_ORDER = "SELECT * FROM " + VelnonexKeyManagerTableDef.tableName() + " ORDER BY IS_NAME ASC";
  protected static final String SELECT_SCHEDULER_MANAGER_IN_ORDER = VelnonexSchedulerTableDef.selectSchedulerMangOrderStatement();
  protected static final String UPDATE_CONNECTION_VERSION = VelnonexConnectionTableDef.updateConnectionVersionStatement();
  protected static final String UPDATE_CONNECTION2 = VelnonexConnectionTableDef.updateConnectionStatement();
  protected static final String SELECT_TYPE_FROM_CONNECTION = VelnonexConnectionTableDef.selectTypeOfConnectionStatement();
  protected static final String COUNT_SYSTEM_LOG_FOR_PID = VelnonexLogTableDef.selectCountSystemLogPIDStatement();
  protected static final String SELECT_DISTINCT_AUDIT_OPERATION_TYPE = VelnonexAuditTableDef.selectDistinctAuditOperTypeStatement();
  protected static final String SELECT_DISTINCT_KEY_PROPERTY_DESC = VelnonexKeyManagerTableDef.selectDistinctKeyPropDescStatement();

  @Override
  public Vector<QueueData> getQueueLogData(final long processId, final long startTime, final String nodeName, final String moduleName) {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("getQueueLogData: processId = " + processId + ", startTime = " + startTime + ", nodeName = " + nodeName + ", moduleName = " + moduleName);
    }

    Vector<QueueData> logs = new Vector<QueueData>();
    Connection connection = null;
    PreparedStatement ps = null;
    ResultSet rs = null;

    try {
      connection = this.getConnection();

      if (connection == null) {
        Tracer.warn("getQueueLogData: Broken connection to log database, connection == null");
        return logs;
      }

      // The timestamp query is used only when startTime is non-zero and nodeName is set.
      // moduleName is then bound as given, even if null. Otherwise startTime, nodeName and
      // moduleName are ignored.
      if ((0 != startTime) && (null != nodeName)) {
        ps = connection.prepareStatement(SELECT_QUEUE_LOG_WITH_TIMESTAMP);
        ps.setLong(1, processId);
        ps.setLong(2, startTime);
        ps.setString(3, nodeName);
        ps.setString(4, moduleName);
      } else {
        ps = connection.prepareStatement(SELECT_QUEUE_LOG);
        ps.setLong(1, processId);
      }
      rs = ps.executeQuery();

      while (rs.next()) {
        logs.add(this.createQueueDataFromQueueLogResultSet(rs));
      }
    } catch (Throwable ex) {
      Tracer.error("getQueueLogData: ", ex);
    } finally {
      IBISJDBC.releaseResources(connection, ps, rs);
    }

    if (Tracer.isDebugEnabled()) {
      Tracer.debug("getQueueLogData: return logs = " + logs);
    }
    return logs;
  }

  @Override
  public Vector<QueueData> getQueueLogData(final String workflowName) {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("getQueueLogData: workflowName = " + workflowName);
    }

    Vector<QueueData> logs = new Vector<QueueData>();
    Connection connection = null;
    PreparedStatement ps = null;
    ResultSet rs = null;

    try {
      connection = this.getConnection();

      if (connection == null) {
        Tracer.warn("getQueueLogData: Broken connection to log database, connection == null");
        return logs;
      }

      ps = connection.prepareStatement(SELECT_QUEUE_LOG_BY_WFNAME);
      ps.setString(1, workflowName);
      rs = ps.executeQuery();

      while (rs.next()) {
        logs.add(this.createQueueDataFromQueueLogResultSet(rs));
      }
    } catch (Throwable ex) {
      Tracer.error("getQueueLogData: ", ex);
    } finally {
      IBISJDBC.releaseResources(connection, ps, rs);
    }

    if (Tracer.isDebugEnabled()) {
      Tracer.debug("getQueueLogData: return logs = " + logs);
    }
    return logs;
  }

  @Override
  public Vector<QueueData> getQueueLogData(final long processId, final int status) {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("getQueueLogData: processId = " + processId);
    }

    Vector<QueueData> logs = new Vector<QueueData>();
    Connection connection = null;
    PreparedStatement ps = null;
    ResultSet rs = null;

    try {
      connection = this.getConnection();

      if (connection == null) {
        Tracer.warn("getQueueLogData: Broken connection to log database, connection == null");
        return logs;
      }

      ps = connection.prepareStatement(SELECT_QUEUE_LOG_WITH_STATUS);
      ps.setLong(1, processId);
      ps.setInt(2, status);
      rs = ps.executeQuery();

      while (rs.next()) {
        logs.add(this.createQueueDataFromQueueLogResultSet(rs));
      }
    } catch (Throwable ex) {
      Tracer.error("getQueueLogData: ", ex);
    } finally {
      IBISJDBC.releaseResources(connection, ps, rs);
    }

    if (Tracer.isDebugEnabled()) {
      Tracer.debug("getQueueLogData: return logs = " + logs);
    }
    return logs;
  }

  @Override
  public Vector<QueueData> getQueueLogDataByFileName(final String fileName) {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("getQueueLogDataByFileName: fileName = " + fileName);
    }

    Vector<QueueData> logs = new Vector<QueueData>();
    Connection connection = null;
    PreparedStatement ps = null;
    ResultSet rs = null;

    try {
      connection = this.getConnection();

      if (connection == null) {
        Tracer.warn("getQueueLogDataByFileName: Broken connection to log database, connection == null");
        return logs;
      }

      ps = connection.prepareStatement(SELECT_QUEUE_LOG_BY_FILENAME);
      ps.setString(1, fileName);
      rs = ps.executeQuery();

      while (rs.next()) {
        logs.add(this.createQueueDataFromQueueLogResultSet(rs));
      }
    } catch (Throwable ex) {
      Tracer.error("getQueueLogDataByFileName: ", ex);
    } finally {
      IBISJDBC.releaseResources(connection, ps, rs);
    }

    if (Tracer.isDebugEnabled()) {
      Tracer.debug("getQueueLogDataByFileName: return logs = " + logs);
    }
    return logs;
  }

  @Override
  public Vector<QueueData> getQueueLogDataByOwner(final String owner) {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("getQueueLogDataByOwner: owner = " + owner);
    }

    Vector<QueueData> logs = new Vector<QueueData>();
    Connection connection = null;
    PreparedStatement ps = null;
    ResultSet rs = null;

    try {
      connection = this.getConnection();

      if (connection == null) {
        Tracer.warn("getQueueLogDataByOwner: Broken connection to log database, connection == null");
        return logs;
      }

      ps = connection.prepareStatement(SELECT_QUEUE_LOG_BY_OWNER);
      ps.setString(1, owner);
      rs = ps.executeQuery();

      while (rs.next()) {
        logs.add(this.createQueueDataFromQueueLogResultSet(rs));
      }
    } catch (Throwable ex) {
      Tracer.error("getQueueLogDataByOwner: ", ex);
    } finally {
      IBISJDBC.releaseResources(connection, ps, rs);
    }

    if (Tracer.isDebugEnabled()) {
      Tracer.debug("getQueueLogDataByOwner: return logs = " + logs);
    }
    return logs;
  }

  @Override
  public ArrayList<QueueData> getQueueLogDataByFilter(String queryId)  throws VelnonexException {
    Tracer.debug("getQueueLogDataByFilter: queryId = " + queryId);

    final QueryData queryData = this.getQueryData(queryId);
    final ArrayList<QueueData> queueDataList = new ArrayList<QueueData>();

    // An unknown queryId gives an empty list. A null connection also ends in an empty list,
    // because the exception thrown for it is caught below.
    if (null != queryData) {
      Connection connection = null;
      PreparedStatement ps = null;
      ResultSet rs = null;
      String query = null;
      try {
        final String whereExpression = queryData.getSqlWhereClause();

        connection = this.getConnection();
        if (connection == null) {
          Tracer.warn("getQueueLogDataByFilter: Broken connection to log database, connection == null");
          throw new VelnonexException("getQueueLogDataByFilter: Broken connection to log database, connection == null");
        }
        // The WHERE text comes from the stored query definition. Its placeholders are bound by
        // queryData on the next lines, which must happen before executeQuery.
        query = VelnonexQueueTableDef.selectAllForWhereExpressionStatement(whereExpression);

        ps = connection.prepareStatement(query);
        queryData.prepareStatement(connection, ps);
        rs = ps.executeQuery();

        while (rs.next()) {
          queueDataList.add(this.createQueueDataFromQueueLogResultSet(rs));
        }
        //catch all Exception possible...
      } catch (Exception ex) {
        Tracer.error("getQueueLogDataByFilter: ", ex);
      } finally {
        IBISJDBC.releaseResources(connection, ps, rs);
      }

      Tracer.debug("getQueueLogDataByFilter: return logs = " + queueDataList.size());
    }

    return queueDataList;
  }

  @Override
  public ArrayList<String> getDistinctOperationsAuditLog() {
    Tracer.debug("getDistinctOperationsAuditLog: start");

    final ArrayList<String> dataList = new ArrayList<String>();

    Connection connection = null;
    PreparedStatement ps = null;
    ResultSet rs = null;

    try {
      connection = this.getConnection();
      if (connection == null) {
        Tracer.warn("getDistinctOperationsAuditLog: Broken connection to log database, connection == null");
        throw new VelnonexException("getDistinctOperationsAuditLog: Broken connection to log database, connection == null");
      }

      // A null connection throws, but the catch below turns it into an empty list like any other
      // failure.
      ps = connection.prepareStatement(SELECT_DISTINCT_AUDIT_OPERATION_TYPE);
      rs = ps.executeQuery();

      while (rs.next()) {
        dataList.add(rs.getString(1));
      }
    } catch (Exception ex) {
      Tracer.error("getDistinctOperationsAuditLog: ", ex);
    } finally {
      IBISJDBC.releaseResources(connection, ps, rs);
    }

    Tracer.debug("getDistinctOperationsAuditLog: return list size = " + dataList.size());

    return dataList;
  }

  @Override
  public HashMap<String, Integer> getDistinctLogColumns(String columnName, String logName) throws VelnonexException {
    Tracer.debug("getDistinctLogColumns: start");
    final HashMap<String, Integer> dataList = new HashMap<String, Integer>();

    Connection connection = null;
    PreparedStatement ps = null;
    ResultSet rs = null;

    try {
      connection = this.getConnection();
      if (connection == null) {
        Tracer.warn("getDistinctLogColumns: Broken connection to log database, connection == null");
        throw new VelnonexException("getDistinctLogColumns: Broken connection to log database, " +
            "connection == null");
      }

      // the column name is put into the SQL text, so only plain identifiers are accepted
      if (columnName == null || !columnName.matches("[A-Za-z0-9_.]+")) {
        throw new VelnonexException("getDistinctLogColumns: invalid column name");
      }

      // The column name is placed in the SQL three times. For "is_status" the result is "SELECT
      // is_status, COUNT( is_status) FROM ${table.names} GROUP BY is_status" until the table
      // placeholder is filled below.
      String sql = IBISUtilsHandler.replaceChars("SELECT ${column.names}, COUNT( ${column.names}) " +
            "FROM ${table.names} GROUP BY ${column.names}", "${column.names}", columnName);

      sql = IBISUtilsHandler.replaceChars(sql, "${table.names}", getLogTableNamesForCount(logName));

      ps = connection.prepareStatement(sql);
      rs = ps.executeQuery();

      // The match is case-sensitive. "IS_STATUS" takes the generic branch and gets the raw numbers
      // as keys instead of display names.
      if (columnName.equals("is_status")) {
        // map the numeric status values to their display names
        while (rs.next()) {
          // Only these five status values are kept. Any other value, and a NULL (read as 0 by
          // getInt), is dropped without trace.
          switch (rs.getInt(1)) {
            case -10: {
                dataList.put("Waiting", rs.getInt(2));
                break;
              }
            case -15: {
              dataList.put("Error", rs.getInt(2));
              break;
            }
            case -5: {
              dataList.put("Processing", rs.getInt(2));
              break;
            }
            case -20: {
              dataList.put("Queued", rs.getInt(2));
              break;
            }
            case -25: {
              dataList.put("Suspend", rs.getInt(2));
              break;
            }
            default: {
              break;
            }
          }
        }
      } else {
        while (rs.next()) {
          // COUNT(column) ignores NULLs. A group of NULL values therefore appears under a null key
          // with a count of 0.
          dataList.put(rs.getString(1), rs.getInt(2));
        }
      }
    } catch (Exception ex) {
      Tracer.error("getDistinctLogColumns: ", ex);
      // Every failure in this try block, including a null connection and a rejected column name,
      // reaches the caller as this single "Invalid Table name" exception. The real cause is only
      // written to the trace. This is the one lookup here that throws instead of returning an
      // empty result.
      throw new VelnonexException("Invalid Table name");
    } finally {
      IBISJDBC.releaseResources(connection, ps, rs);
    }

    Tracer.debug("getDistinctLogColumns: return list size = " + dataList.size());

    return dataList;
  }

  @Override
  public ArrayList<String> getDistinctPropertyDescKeyLog() {
    Tracer.debug("getDistinctPropertyDescKeyLog: start");

    final ArrayList<String> dataList = new ArrayList<String>();

    Connection connection = null;
    PreparedStatement ps = null;
    ResultSet rs = null;

    try {
      connection = this.getConnection();
      if (connection == null) {
        Tracer.warn("getDistinctPropertyDescKeyLog: Broken connection to log database, connection == null");
        throw new VelnonexException("getDistinctPropertyDescKeyLog: Broken connection to log database, connection == null");
      }

      // As with the audit operations, a missing connection or a query error yields an empty list.
      ps = connection.prepareStatement(SELECT_DISTINCT_KEY_PROPERTY_DESC);
      rs = ps.executeQuery();

      while (rs.next()) {
        dataList.add(rs.getString(1));
      }
    } catch (Exception ex) {
      Tracer.error("getDistinctPropertyDescKeyLog: ", ex);
    } finally {
      IBISJDBC.releaseResources(connection, ps, rs);
    }

    Tracer.debug("getDistinctPropertyDescKeyLog: return list size = " + dataList.size());

    return dataList;
  }

  /**
   * Creates a new {@link QueueData} from the current row of the result set.
   *
   * @param rs the reference to the results of the query.
   * @return The Data filled from the database query;
   * @throws SQLException if a column cannot be read
   */
  private QueueData createQueueDataFromQueueLogResultSet(final ResultSet rs) throws SQLException {
    // Columns are read by position, not name, and not in constructor order. The queue-log
    // statements must keep this layout: 1, 3-6, 10, 12 and 14 as strings, 2, 7, 8 and 11 as longs,
    // 9 and 13 as ints.
    return new QueueData(rs.getString(1), rs.getString(3), rs.getString(4), rs.getString(5), rs.getString(6), rs
        .getString(10), rs.getString(12), rs.getLong(2), rs.getLong(7), rs.getLong(8), rs.getLong(11), rs.getInt(9), rs.getInt(13), rs.getString(14));
  }

  @Override
  public boolean checkSystemLogIfExists(final long processId) {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("checkSystemLogIfExists: processId = " + processId);
    }

    int count = 0;
    Connection connection = null;
    PreparedStatement ps = null;
    ResultSet rs = null;

    try {
      connection = this.getConnection();

      if (connection == null) {
        Tracer.warn("checkSystemLogIfExists: Broken connection to log database, connection == null");
        return false;
      }

      ps = connection.prepareStatement(COUNT_SYSTEM_LOG_FOR_PID);
      ps.setLong(1, processId);
      rs = ps.executeQuery();

      // Only the last row's value survives. No row leaves count at 0, and so does a failed query,
      // so both report false.
      while (rs.next()) {
        count = rs.getInt(1);
      }
    } catch (Throwable ex) {
      Tracer.error("checkSystemLogIfExists: ", ex);
    } finally {
      IBISJDBC.releaseResources(connection, ps, rs);
    }

    if (Tracer.isDebugEnabled()) {
      Tracer.debug("checkSystemLogIfExists: number of record exists = " + count);
    }

    return (count > 0);
  }

  @Override
  public Vector<KeyData> getKeyManagerData(final boolean dataInOrder) {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("getKeyManagerData()");
    }

    String sqlQuery;

    // Ordering by IS_NAME is applied only on request. Otherwise the row order is whatever the
    // database returns.
    if (dataInOrder) {
      sqlQuery = SELECT_KEY_MANAGER_NAME_IN_ORDER;
    } else {
      sqlQuery = SELECT_KEY_MANAGER_NAME;
    }

    Vector<KeyData> logs = new Vector<KeyData>();
    Connection connection = null;
    PreparedStatement ps = null;
    ResultSet rs = null;

    try {
      connection = this.getConnection();

      if (connection == null) {
        Tracer.warn("getKeyManagerData: Broken connection to log database, connection == null");
        return logs;
      }

      ps = connection.prepareStatement(sqlQuery);
      rs = ps.executeQuery();

      while (rs.next()) {
        logs.add(new KeyData(rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4), rs.getString(5), rs.getString(6), rs
            .getLong(7), rs.getString(9)));
      }
    } catch (Throwable ex) {
      Tracer.error("getKeyManagerData: ", ex);
    } finally {
      IBISJDBC.releaseResources(connection, ps, rs);
    }

    return logs;
  }

  @Override
  public ArrayList<SchedulerData> getSchedulerManagerData() {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("getKeyManagerData()");
    }

    ArrayList<SchedulerData> logs = new ArrayList<SchedulerData>();
    Connection connection = null;
    PreparedStatement ps = null;
    ResultSet rs = null;

    try {
      connection = this.getConnection();

      if (connection == null) {
        Tracer.warn("getSchedulerManagerData: Broken connection to log database, connection == null");
        return logs;
      }

      ps = connection.prepareStatement(SELECT_SCHEDULER_MANAGER_IN_ORDER);
      rs = ps.executeQuery();

      while (rs.next()) {
        // A property handler is looked up for every row, using columns 2, 7 and 3. An exception
        // here ends the loop and keeps the schedulers built so far.
        IBISPropertyHandler propertyHandler = IBISController.getInstance().
            getPropertyHandlerForModule(rs.getString(2), rs.getString(7), rs.getString(3));

        StringBuilder startDay = new StringBuilder();

        getStartDayPropertyValues(propertyHandler, startDay);

        String startTime = propertyHandler.getProperty("START_TIME");
        String startDate = propertyHandler.getProperty("START_DATE");
        String endDate = propertyHandler.getProperty("END_DATE");

        // SchedulerData receives the live result set, so it must read the current row before the
        // next call to rs.next().
        logs.add(new SchedulerData(rs, startDay.toString(), startTime, startDate, endDate));
      }
    } catch (Exception ex) {
      Tracer.error("getSchedulerManagerData: ", ex);
    } finally {
      IBISJDBC.releaseResources(connection, ps, rs);
    }

    return logs;
  }

  /**
   * Precedence is DAY, then MONTH, then WEEK; only the first present property is used. If none is
   * present, startDay stays empty.
   */
  private void getStartDayPropertyValues(IBISPropertyHandler propertyHandler, StringBuilder startDay) {
    if (propertyHandler.containsProperty("DAY")) {
      // An empty DAY value means the schedule runs on every day.
      if (propertyHandler.getProperty("DAY").isEmpty()) {
        startDay.append("every day");
      } else {
        startDay.append(propertyHandler.getProperty("DAY"));
      }
    } else if (propertyHandler.containsProperty("MONTH")) {
      List<String> chosenDays = StringUtil.explode(" ", propertyHandler.getProperty("MONTH"));

      // Only day numbers 0 to 31 are kept, each once and in ascending order. Other tokens are
      // dropped. For "15 3 3 40" the result is "3 15 " followed by "\n\n".
      for (int i = 0; i <= 31; i++) {
        if (chosenDays.contains(String.valueOf(i))) {
          startDay.append(String.valueOf(i)).append(" ");
        }
      }

      startDay.append("\n\n");
    } else if (propertyHandler.containsProperty("WEEK")) {
      startDay.append(propertyHandler.getProperty("WEEK"));
    }
  }

  @Override
  public void updateConnectionVersion(String remoteUrl, String version) {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("updateConnectionVersion: remoteUrl = " + remoteUrl);
    }

    Connection connection = null;
    PreparedStatement ps = null;

    try {
      connection = this.getConnection(true);

      if (connection == null) {
        Tracer.warn("updateConnectionVersion: Broken connection to log database," +
            " connection == null");
        return;
      }

      ps = connection.prepareStatement(UPDATE_CONNECTION_VERSION);
      ps.setString(1, version);
      ps.setString(2, remoteUrl);

      //execute query and commit
      int i = ps.executeUpdate();
      // The event is reached only if the update and the commit both succeed. It carries the
      // updated row count, which may be 0.
      connection.commit();

      //fire an event
      publishEvent(i, "ConnectionLogEvent", "ObjectModification");
    } catch (Throwable ex) {
      Tracer.error("updateConnectionVersion: ", ex);
    } finally {
      IBISJDBC.releaseResources(connection, ps, null);
    }
  }

  @Override
  public String updateConnection(String remoteUrl, String status) {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("updateConnection: remoteUrl = " + remoteUrl + ", status = " + status);
    }

    Connection connection = null;
    PreparedStatement ps = null;
    ResultSet rs = null;
    String type = "";

    try {
      connection = this.getConnection(true);

      if (connection == null) {
        Tracer.warn("updateConnection: Broken connection to log database, " +
            "connection == null");
        // Without a connection, nothing is updated and "" is returned, the same value as when no
        // type is found.
        return type;
      }
      //prepare statement
      ps = connection.prepareStatement(UPDATE_CONNECTION2);
      ps.setString(1, status);
      ps.setString(2, remoteUrl);

      //execute query and commit
      int i = ps.executeUpdate();
      ps.close();
      connection.commit();

      //fire an event
      if (Tracer.isDebugEnabled()) {
        Tracer.debug("updateConnection: count updated rows i = " + i);
      }
      publishEvent(i, "ConnectionLogEvent", "ObjectModification");

      // This releases only the update statement. The connection stays open, so the select below
      // runs on the same connection after the commit.
      IBISJDBC.releaseResources(null, ps, rs);

      //get current type of connection in order to return it
      ps = connection.prepareStatement(SELECT_TYPE_FROM_CONNECTION);
      ps.setString(1, remoteUrl);
      rs = ps.executeQuery();

      // Only the first matching row is used. The result is "" when no row matches or when the
      // select fails, but an update that was already committed stays committed.
      if (rs.next()) {
        type = rs.getString(1);
      }
    } catch (Throwable ex) {
      Tracer.error("updateConnection: ", ex);
    } finally {
      IBISJDBC.releaseResources(connection, ps, rs);
    }

    if (Tracer.isDebugEnabled()) {
      Tracer.debug("updateConnection: return type = " + type + " for URL = " + remoteUrl);
    }

    return type;
  }
}
