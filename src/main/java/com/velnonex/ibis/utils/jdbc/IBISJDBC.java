package com.velnonex.ibis.utils.jdbc;

import com.velnonex.ibis.common.database.DatabaseProductName;
import com.velnonex.ibis.common.time.ObjectsPerTimeFormatter;
import com.velnonex.ibis.server.log.VelnonexGenericTableDef;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.query.MetaDataAccessorImpl;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLTransactionRollbackException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

/**
 * Collection of simple implementations on different Databases
 */

public class IBISJDBC {
  /**
   * Nearly every method takes finallyCloseConnection. Internal calls pass false so that the
   * connection stays open for the following steps of the same operation.
   */
  private static final IBISTracer Tracer = IBISTracer.getTracer(IBISJDBC.class);

  /**
   * Applied to each statement by setQueryTimeout: 10 * 60 = 600 seconds.
   */
  private final static int QUERY_TIMEOUT_IN_SECONDS = 10 * 60; // 10 minutes;

  /**
   * Marker for a wildcard segment. A name segment containing it is emitted as a bare * without
   * quotes.
   */
  private final static String DB_STAR = "*";

  /**
   * create an index in the database
   * 
   * @param con - a database connection
   * @param finallyCloseConnection - close the connection afterwards
   * @param table - table of the index
   * @param commaSeparatedColumnNamesWithSortInformation - a collection of columns
   * @param unique - unique index
   * @param indexNameForCreation - name for the index
   * @param tracer - tracer for log-messages
   * @param debugPrefix - a String for debug-messages
   * @throws SQLException
   */
  public static void createIndex(Connection con,
                                 boolean finallyCloseConnection,
                                 String table,
                                 String commaSeparatedColumnNamesWithSortInformation,
                                 boolean unique,
                                 String indexNameForCreation,
                                 IBISTracer tracer,
                                 String debugPrefix) throws SQLException {

    // Plain concatenation. For example, unique=true, idx, T and "A ASC, B DESC" give "CREATE
    // UNIQUE  INDEX idx ON T (A ASC, B DESC)". With unique=false the result is "CREATE INDEX idx
    // ON T (...)".
    String sql = "CREATE" + (unique ? " UNIQUE " : "")
            + " INDEX " + indexNameForCreation
            + " ON " + table
            + " (" + commaSeparatedColumnNamesWithSortInformation + ")";

    executeUpdate(con,  // connection
                  finallyCloseConnection,  // finallyCloseConnection
                  sql,
                  true,    // commit
                  tracer,
                  debugPrefix,
                  true);
  }

  /**
   * Runs a complete CREATE INDEX statement supplied by the caller, and commits it.
   */
  public static void createIndex(Connection con,
                                 boolean finallyCloseConnection,
                                 String sqlIndexQuery,
                                 IBISTracer tracer,
                                 String debugPrefix) throws SQLException {

    executeUpdate(con,  // connection
                  finallyCloseConnection,  // finallyCloseConnection
                  sqlIndexQuery,
                  true,    // commit
                  tracer,
                  debugPrefix,
                  true);

  }

  /**
   * delete or drop an index in the database
   * 
   * @param con - a database connection
   * @param table - table of the index
   * @param columnNames - a collection of columns
   * @param unique - unique index
   * @throws SQLException
   * @return boolean
   */

  public static boolean dropIndex(Connection con,
                                  boolean finallyCloseConnection,
                                  String table,
                                  String[] columnNames,
                                  boolean unique,
                                  IBISTracer tracer,
                                  String debugPrefix) throws SQLException {
    try {
      String DBMS = con.getMetaData().getDatabaseProductName().toUpperCase();
      tracer.debug(debugPrefix + " dropIndex: table:" + table + " columnNames:" + StringUtil.serializeStringArray(columnNames) + " unique:" + unique + " databaseName:" + DBMS);

      long start = System.currentTimeMillis();
      // false keeps the connection open, because the DROP below still needs it.
      String indexName = findIndex(con, false, table, columnNames, unique, tracer, debugPrefix);

      if (null != indexName) {
        String sql;
        sql = "DROP INDEX " + indexName;

        // SQL Server is tested before the generic "MICROSOFT" check. These three products take
        // "DROP INDEX name ON table"; all others take plain "DROP INDEX name".
        if (DBMS.contains("SQL SERVER") || DBMS.contains("MSSQL")) {  // Microsoft-SQL-Server
          sql += " ON "+table;
        } else if (DBMS.contains("MICROSOFT")) {  // Microsoft-Access
          sql += " ON "+table;
        } else if (DBMS.contains("MYSQL")) { // MySQL
          sql += " ON "+table;
        }

        tracer.debug(debugPrefix + " DBMS:" + DBMS + " execute:" + sql);

        executeUpdate(con,  // con
                      false,  // finallyCloseConnection
                      sql,    // sql
                      true,    // commit
                      tracer,
                      debugPrefix,
                      true);

        tracer.debug(debugPrefix + " DONE. DBMS:" + DBMS + " executed:" + sql + " ms:" + (System.currentTimeMillis()-start));
        
        return true;
      } else {
        tracer.debug(debugPrefix + " dropIndex - INDEX NOT FOUND - DBMS:" + DBMS + " table:" + table + " columnNames:" + StringUtil.serializeStringArray(columnNames) + " unique:" + unique + " ms:" + (System.currentTimeMillis()-start));
        // A missing index is reported as false, not as an exception.
        return false;
      }
    } finally {
      // The connection is closed even after a failed lookup or DROP, if the caller asked for it.
      if (finallyCloseConnection) {
        releaseResources(con,null,null);
      }
    }
  }

  private static boolean isDataBaseWithSchemaPerUser(String DBMS) {
    return DBMS.startsWith(DatabaseProductName.DB2.toString())

            || DBMS.toUpperCase().contains(DatabaseProductName.ORACLE.toString().toUpperCase());
  }

  private static ResultSet getIndexInfoResultSet(String tableName, boolean unique, Connection connection, IBISTracer tracer, String debugPrefix) throws SQLException {
    String searchSchemaName = null;

    String DBMS = connection.getMetaData().getDatabaseProductName().toUpperCase();

    tracer.debug(debugPrefix + " getIndexInfoResultSet: table:"+tableName+"unique:"+unique+" DBMS:"+DBMS);

    // Only DB2 and Oracle restrict the lookup to a schema, and it is the upper-cased user name;
    // for every other product the schema filter is null and every schema is searched.
    if (isDataBaseWithSchemaPerUser(DBMS)) {
      searchSchemaName = connection.getMetaData().getUserName().toUpperCase();
    }

    // The result set is returned still open and positioned on its first row. The caller reads from
    // that row and must close it; a null return means none of the tried name spellings produced
    // any row.
    ResultSet resultset = connection.getMetaData().getIndexInfo(null, searchSchemaName, tableName, unique, true);
    if (resultset.next()) {
      return resultset;
    }
    releaseResources(null, null, resultset);

    // try uppercase
    resultset = connection.getMetaData().getIndexInfo(null, searchSchemaName, tableName.toUpperCase(), unique, true);
    if (resultset.next()) {
      return resultset;
    }
    releaseResources(null, null, resultset);

    // try lowercase
    resultset = connection.getMetaData().getIndexInfo(null, searchSchemaName, tableName.toLowerCase(), unique, true);
    if (resultset.next()) {
      return resultset;
    }

    releaseResources(null, null, resultset);
    tracer.debug(debugPrefix + " getIndexInfoResultSet: no index found");

    return null;
  }


  /**
   * find an index in the database
   * @param con - a database connection
   * @param finallyCloseConnection - close the connection afterwards
   * @param table - table of the index
   * @param columnNames - a collection of columns
   * @param unique - unique index
   * @param tracer - tracer for log-messages
   * @param debugPrefix - a String for debug-messages
   * @return the name of the matching index, or null if none matches
   * @throws SQLException
   */
  public static String findIndex(Connection con, boolean finallyCloseConnection, String table, String[] columnNames, boolean unique, IBISTracer tracer, String debugPrefix) throws SQLException {
    try {
      ResultSet resultset;

      String DBMS = con.getMetaData().getDatabaseProductName().toUpperCase();

      boolean debug = tracer.isDebugEnabled();
      
      if (debug) {
        tracer.debug("");
        tracer.debug(debugPrefix + " findIndex: table:" + table + " columnNames:"
                   + StringUtil.serializeStringArray(columnNames) + " unique:"
                   + unique + " DBMS:" + DBMS);
      }

      long start = System.currentTimeMillis();

      HashMap<String, ArrayList<String>> indices = new HashMap<String, ArrayList<String>>();

      String[] indexColumnNamesUpperCase;
      indexColumnNamesUpperCase = new String[columnNames.length];

      for (int i=0; i<indexColumnNamesUpperCase.length; i++) {
        indexColumnNamesUpperCase[i] = columnNames[i].toUpperCase();
      }

      resultset = getIndexInfoResultSet(table, unique, con, tracer, debugPrefix);

      if (resultset==null) { // not found
        return null;
      }

      try {
        // The result set arrives already positioned on its first row, so the loop reads that row
        // before calling next(); calling next() first would skip it.
        do {
          String indexName              = resultset.getString("INDEX_NAME");
          String columnName             = resultset.getString("COLUMN_NAME");

          String schema                 = resultset.getString("TABLE_SCHEM");

          if (null != columnName ) {
            columnName = columnName.toUpperCase();
          }

          if (debug) {
            tracer.debug(debugPrefix + " findIndex - schema:" + schema
                       + " index-name:" + indexName
                       + " column:" + columnName
                       + " nonUnique:" + resultset.getBoolean("NON_UNIQUE"));
          }

          // Rows are grouped by INDEX_NAME, so each index ends up with its distinct column names.
          // A row with a null INDEX_NAME is grouped under the null key.
          if (indices.containsKey(indexName)) {
            if (!indices.get(indexName).contains(columnName)) {
              indices.get(indexName).add(columnName);
            }
          } else {
            ArrayList<String> indexColumns = new ArrayList<String>();
            indexColumns.add(columnName);
            indices.put(indexName, indexColumns);
          }
        } while (resultset.next());
      } finally {
        releaseResources(null, null, resultset);
      }

      Iterator it = indices.keySet().iterator();

      // HashMap iteration order is unspecified, so when several indexes have the same column set,
      // which name is returned is not fixed.
      while (it.hasNext()) {
        String indexName = (String) it.next();

        ArrayList<String> indexColumns = indices.get(indexName);

        // An index matches only when it covers exactly the requested columns, in any order and
        // compared in upper case. For example, index (A,B) matches {"b","a"} but not {"a"} or
        // {"a","b","c"}. Requested duplicates such as {"a","a"} never match a one-column index,
        // because each index's column list holds no duplicates.
        if (indexColumns.containsAll(Arrays.asList(indexColumnNamesUpperCase))
                  && indexColumns.size() == Arrays.asList(indexColumnNamesUpperCase).size()) {
          if (debug) {
            tracer.debug(debugPrefix + " findIndex: INDEX FOUND - indexName:" + indexName + " ms:" + (System.currentTimeMillis()-start));
          }
          return indexName;
        } else {
          tracer.debug(debugPrefix + " findIndex: INDEX " + indexName + " does Not Match - columns: "
                     + StringUtil.serializeList(indexColumns, ',') + " countOfColumns:"
                     + indexColumns.size());
        }
      }

      if (debug) {
        tracer.debug(debugPrefix + " findIndex: INDEX NOT FOUND - ms:" + (System.currentTimeMillis()-start));
      }
      return null;
    } finally {
      if (finallyCloseConnection) {
        releaseResources(con,null,null);
      }
    }
  }

  /**
   * Drops a Table from the database if it exists. If the table does not exist nothing happens
   * @param con - a database connection
   * @param table - tablename
   * @param tracer - tracer for log-messages
   * 
   * @throws SQLException
   * @return boolean
   */
  public static boolean dropTable(Connection con, boolean finallyCloseConnection, String table, IBISTracer tracer) throws SQLException {
    try {
      // false keeps the connection open for the DROP. The method returns true whether or not the
      // table existed.
      if (isTableExist(con, false, table, tracer, "dropTable:")) {
        executeUpdate(con,
                      false,  // finallyCloseconnection
                      "DROP TABLE " + table,
                      true,
                      tracer,
                      "dropTable:",
                      true);
      }
      return true;
    } finally {
      if (finallyCloseConnection) {
        releaseResources(con,null,null);
      }
    }
  }

  /**
   * Get The names of all columns in a table.
   *
   * @param con - a database connection
   * @param table - the table to lookup
   * 
   * @throws SQLException
   * @return Collection<String>
   */
  public static Collection<String> getColumnNames(Connection con,
                                                  boolean finallyCloseConnection,
                                                  String table,
                                                  IBISTracer tracer,
                                                  String debugPrefix)  throws SQLException {
    long start = System.currentTimeMillis();

    Collection<String> columns;

    try {
         MetaDataAccessorImpl metaDataAccessor = new MetaDataAccessorImpl();
         // The connection is closed before the timing is logged, and timing is logged only on
         // success.
         columns = metaDataAccessor.getColumns(con, table);
    } finally {
      if (finallyCloseConnection) {
        releaseResources(con,null,null);
      }
    }

    if (tracer.isDebugEnabled()) {
      tracer.debug(debugPrefix + " getColumnNames of table " + table + " DONE. ms:" + (System.currentTimeMillis()-start));
    }

    return columns;
  }

  /**
   * commits the connection
   * @param con
   * @param tracer - tracer for log-messages
   * @param debugPrefix
   * @throws SQLException
   */
  public static void COMMIT(Connection con,
                            boolean finallyCloseConnection,
                            IBISTracer tracer,
                            String debugPrefix) throws SQLException {
  long start = System.currentTimeMillis();

    try {
      con.commit();
    } catch (SQLException ex) {
      traceSQLException(ex, "COMMIT", tracer, debugPrefix);
      throw ex;
    } finally {
      // With finallyCloseConnection set, the connection is closed even when the commit fails.
      if (finallyCloseConnection) {
        releaseResources(con,null,null);
      }
    }
    if (tracer.isDebugEnabled()) {
      tracer.debug(debugPrefix + " COMMIT DONE. ms:" + (System.currentTimeMillis() - start));
    }
  }

  /**
   * rollback a connection
   * @param con - the connection to rollback
   * @param tracer - tracer for log-messages
   * @param debugPrefix - for usage in log-messages
   * @throws SQLException
   */
  public static void ROLLBACK(Connection con, boolean finallyCloseConnection, IBISTracer tracer, String debugPrefix) throws SQLException {
    long start = System.currentTimeMillis();

    try {
      con.rollback();
    } catch (SQLException ex) {
      traceSQLException(ex, "ROLLBACK", tracer, debugPrefix);
      throw ex;
    } finally {
      // With finallyCloseConnection set, the connection is closed even when the rollback fails.
      if (finallyCloseConnection) {
        releaseResources(con,null,null);
      }
    }
    if (tracer.isDebugEnabled()) {
      tracer.debug(debugPrefix + " ROLLBACK DONE. ms:" + (System.currentTimeMillis() - start));
    }
  }

  /**
   * Checks if a table exists in the current Database.
   *
   * @param con - a database connection
   * @param table - tablename to check
   * @param tracer - tracer for log-messages
   * @param debugPrefix - for usage in log-messages
   * @return boolean
   */
  public static boolean isTableExist(Connection con,
                                     boolean finallyCloseConnection,
                                     String table,
                                     IBISTracer tracer,
                                     String debugPrefix) {
    long start = System.currentTimeMillis();
    boolean exists = false;
    PreparedStatement pstmt = null;
    ResultSet rs = null;
    try {
      String databaseType = null;
      // check for the table via the metadata of the current schema
      try {
          // Both lookups are guarded, so this method never throws. A metadata failure is logged at
          // info level and the method falls back to the direct query.
          DatabaseMetaData metaData = con.getMetaData();
          databaseType = guessDatabaseType(metaData).toString();
          String currentSchema = getCurrentSchema(con);
          String tableNameForQuery = adaptTableNameCaseForMetadataQuery(con, table);
          rs = metaData.getTables(null, currentSchema, tableNameForQuery, null);
          exists = rs != null && rs.next();
      } catch (SQLException e) {
        if (tracer != null && tracer.isInfoEnabled()) {
          tracer.info("Failed to read metadata for table=" + table, e);
        }
      }

      // fall back to querying the table directly (not for PostgreSQL)
      if (!exists && databaseType != null && !DatabaseProductName.POSTGRESQL.toString().equals(databaseType)) {
        try {
          pstmt = con.prepareStatement(VelnonexGenericTableDef.tableExistsStatement(table));
          setQueryTimeout(pstmt);
          pstmt.executeQuery();
          // Reaching this line means the statement executed without error, which is taken as proof
          // that the table exists. Any SQLException is taken to mean the table is absent.
          exists = true;
        } catch (SQLException e) {
          exists = false;
          if (tracer != null && tracer.isDebugEnabled()) {
            IBISJDBC.debugSQLException(e, "SELECT * FROM " + table + " WHERE 0=1 ", tracer, debugPrefix);
            tracer.debug(debugPrefix + " isTablesExist: (" + table + ") - table does NOT exist. ms:" + (System.currentTimeMillis() - start));
          }
        }
      }

    } finally {
      // The statement and the result set are always closed here; the connection is closed only
      // when the caller asked for it.
      releaseResources((finallyCloseConnection ? con : null), pstmt, rs);
    }

    if (exists && tracer != null && tracer.isDebugEnabled()) {
      tracer.debug(debugPrefix + "table exists - table:" + table + " ms:" + (System.currentTimeMillis() - start));
    }
    return exists;

  }


  /**
   * Applies the 600-second limit. A driver rejecting the limit does not stop the statement from
   * running without one.
   */
  private static void setQueryTimeout(Statement pstmt) {
    try {
      pstmt.setQueryTimeout(QUERY_TIMEOUT_IN_SECONDS);
    } catch (SQLException e){
      // nothing can do
    }
  }


  /**
   * Returns the RowCount of a Table.
   *
   * @param con - a database connection
   * @param table - the table to lookup
   * 
   * @throws SQLException
   * @return long
   */
  public static long getRowCount(Connection con,
                                 boolean finallyCloseConnection,
                                 String table,
                                 IBISTracer tracer,
                                 String debugPrefix)  throws SQLException {
    long start = System.currentTimeMillis();
    long count = 0;
    PreparedStatement pstmt = null;
    ResultSet rs = null;
    try {
      pstmt = con.prepareStatement(VelnonexGenericTableDef.rowCountWithWhereClauseStatement(table));
      setQueryTimeout(pstmt);
      rs = pstmt.executeQuery();
      // count stays 0 if the query returns no row.
      if (rs.next()) {
        count = rs.getLong(1);
      }
    } catch (SQLException ex) {
      traceSQLException(ex, "SELECT COUNT( * ) FROM " + table, tracer, debugPrefix);
      throw ex;
    } finally {
      releaseResources((finallyCloseConnection ? con : null), pstmt, rs);
    }
    if (tracer.isDebugEnabled()) {
      tracer.debug(debugPrefix + " getRowCount: table:" + table + " count:" + count + " ms:" + (System.currentTimeMillis() - start));
    }
    return count;
  }


  public static long getLongValue(Connection con,
                                  boolean finallyCloseConnection,
                                  String sql,
                                  IBISTracer tracer,
                                  String debugPrefix)  throws SQLException {
    long start = System.currentTimeMillis();
    long value = 0;

    Statement pstmt = null;
    ResultSet rs = null;
    try {
      pstmt = con.createStatement();
      setQueryTimeout(pstmt);
      rs = pstmt.executeQuery(sql);

      // Returns 0 both when there is no row and when the first column is SQL NULL.
      if (rs.next()) {
        value = rs.getLong(1);
      }
    } catch (SQLException ex) {
      traceSQLException(ex, sql, tracer, debugPrefix);
      throw ex;
    } finally {
      releaseResources((finallyCloseConnection ? con : null), pstmt, rs);
    }
    if (tracer.isDebugEnabled()) {
      tracer.debug(debugPrefix + " getLongValue - value:" + value + " ms:" + (System.currentTimeMillis() - start) + " SQL:" + sql);
    }
    return value;
  }

  public static String getStringValue(Connection con,
                                      boolean finallyCloseConnection,
                                      String sql,
                                      IBISTracer tracer,
                                      String debugPrefix)  throws SQLException {
    long start = System.currentTimeMillis();

    String value = null;

    Statement pstmt = null;
    ResultSet rs = null;
    try {
      pstmt = con.createStatement();
      setQueryTimeout(pstmt);
      rs = pstmt.executeQuery(sql);

      // Returns null both when there is no row and when the first column is SQL NULL.
      if (rs.next()) {
        value = rs.getString(1);
      }
    } catch (SQLException ex) {
      traceSQLException(ex, sql, tracer, debugPrefix);
      throw ex;
    } finally {
      releaseResources((finallyCloseConnection ? con : null), pstmt, rs);
    }
    if (tracer.isDebugEnabled()) {
      tracer.debug(debugPrefix + " getStringValue - value:" + value + " ms:" + (System.currentTimeMillis() - start) + " SQL:" + sql);
    }
    return value;
  }

  /**
   * execude a batch of updates
   * 
   * @param con - a database connection
   * @param batchedStatements - queries to execute
   * @param finallyCloseConnection - close the connection afterwards
   * @throws SQLException
   */

  public static void executeBatch(Connection con,
                                  PreparedStatement batchedStatements,
                                  boolean finallyCloseConnection,
                                  boolean doCommit,
                                  IBISTracer tracer,
                                  String debugPrefix)  throws SQLException {

    long start = System.currentTimeMillis();
    try {
      setQueryTimeout(batchedStatements);
      batchedStatements.executeBatch();

      if (doCommit) {
        COMMIT(con, false, tracer, debugPrefix);
      }
    } catch (SQLException ex) {
      traceSQLException(ex, null, tracer, debugPrefix);
      throw ex;
    } finally {
      // The batched statement is closed in every case, so the caller cannot reuse it after this
      // call.
      releaseResources((finallyCloseConnection ? con : null), batchedStatements, null);
    }
    if (tracer.isDebugEnabled()) {
      tracer.debug(debugPrefix + " executeBatch done ms:" + (System.currentTimeMillis() - start));
    }
  }


  /**
   * execute a single update
   * @param con - a database connection
   * @param sql - statement to execute
   * @throws SQLException
   */
  public static long executeUpdate(Connection con,
                                   boolean finallyCloseConnection,
                                   String sql,
                                   boolean doCommit,
                                   IBISTracer tracer,
                                   String debugPrefix,
                                   boolean debugSQLStatement)  throws SQLException {
    long start = System.currentTimeMillis();
    if (tracer.isDebugEnabled()) {
      tracer.debug(debugPrefix + " " + (debugSQLStatement ? sql : ""));
    }

    Statement single = null;
    long numberOfChangedRows = 0;
    try {
      single = con.createStatement();
      setQueryTimeout(single);
      numberOfChangedRows = single.executeUpdate(sql);
      // The commit follows only a successful update. A failure is logged and rethrown without any
      // rollback here, so rolling back is left to the caller.
      if (doCommit) {
        COMMIT(con, false, tracer, debugPrefix);
      }
    } catch (SQLException ex) {
      traceSQLException(ex, sql, tracer, debugPrefix);
      throw ex;
    } finally {
      // The statement is always closed. The connection is closed only when finallyCloseConnection
      // is set, even if the update or the commit failed.
      releaseResources((finallyCloseConnection ? con : null), single, null);
    }
    if (tracer.isDebugEnabled()) {
      tracer.debug(debugPrefix + " " + (debugSQLStatement ? sql : "") +
                   ", numberOfChangedRows:" + numberOfChangedRows +
                   " ms:" + (System.currentTimeMillis() - start) +
                   " " + ObjectsPerTimeFormatter.format(System.currentTimeMillis() - start, numberOfChangedRows));
    }
    return numberOfChangedRows;
  }

  /**
   * traceSQLException with tracer.error(...)
   * @param usedSQLStatement
   */
  public static void traceSQLException(SQLException e, String usedSQLStatement, IBISTracer tracer, String debugPrefix) {
    // Logged at error level with the stack trace; debugSQLException logs the same fields at debug
    // level without it.
    tracer.error(debugPrefix + " SQL-ERROR - usedSQL:" + usedSQLStatement +
                 " SQLErrorCode:" + e.getErrorCode() +
                 " SQLState:" + e.getSQLState() +
                 " SQLMessage:" + e.getMessage(),
                 e);
  }

  /**
   * traceSQLException with tracer.debug(...)
   * @param e
   * @param usedSQLStatement
   * @param tracer - tracer for log-messages
   * @param debugPrefix
   */
  public static void debugSQLException(SQLException e, String usedSQLStatement, IBISTracer tracer, String debugPrefix) {
    tracer.debug(debugPrefix + " SQL-ERROR - usedSQL:" + usedSQLStatement +
                 " SQLErrorCode:" + e.getErrorCode() +
                 " SQLState:" + e.getSQLState() +
                 " SQLMessage:" + e.getMessage());
  }

  /**
   * Close ibis specific resources in the following order: 1. given result set 2. given statement 3.
   * given connection
   *
   * @param conn - the connection to close
   * @param ps - the statement to close
   * @param rs - the result set to close
   */
  public static void releaseResources(Connection conn, Statement ps, ResultSet rs) {
      if (Tracer.isDebugEnabled()) {
          Tracer.debug("releaseResources: in progress...");
      }
      // Closing runs in dependent order: result set, then statement, then connection. Null
      // arguments are skipped, and a failing close is only logged as a warning.
      closeQuietly(rs);
      closeQuietly(ps);
      closeQuietly(conn);
      if (Tracer.isDebugEnabled()) {
          Tracer.debug("releaseResources: resources released");
       }
  }


  /**
   * Closes the given statement ignoring any exception
   * @param ps
   */
  public static void closeQuietly(Statement ps) {
      if(ps == null){
          return;
      }
      try {
          ps.close();
      } catch (SQLException e) {
          Tracer.warn("closeQuietly: Statement close fail", e);
      }
  }

  /**
   * Closes the given connection ignoring any exception
   * @param connection
   */
  public static void closeQuietly(Connection connection) {
      if(connection == null){
          return;
      }
      try {
          // An already closed connection is not closed again.
          if (!connection.isClosed()) {
              connection.close();
          }
      } catch (SQLException e) {
          Tracer.warn("closeQuietly: Connection close fail", e);
      }
  }

  /**
   * Closes the given result set ignoring any exception
   * @param rs
   */
  public static void closeQuietly(ResultSet rs) {
      if(rs == null){
          return;
      }
      try {
          rs.close();
      } catch (SQLException e) {
          Tracer.warn("closeQuietly: ResultSet close fail", e);
      }
  }

  /**
   * Adapts the case of the given table name according
   * to the rules to find the correct case for database specific
   * metadata queries. Works for IBM DB2, HSQL, Oracle, H2, Adabas D, PostgreSQL
   * @param con
   * @param tableName
   * @return the table name in the case expected by the database
   */
  static public String adaptTableNameCaseForMetadataQuery(Connection con, String tableName) throws SQLException {
      DatabaseMetaData metaData = con.getMetaData();
      String dbProduct = metaData.getDatabaseProductName();
      return adaptTableNameCaseForMetadataQuery(dbProduct, tableName);
  }

  static public String adaptTableNameCaseForMetadataQuery(String dbProduct, String tableName) {
      String adaptedCaseTableName = tableName;
      // Unlike guessDatabaseType, this compares exact, case-sensitive product names, except that
      // DB2 also accepts names that only start with it. Upper-case products get the name in upper
      // case, PostgreSQL gets it in lower case, and all others get it unchanged.
      if ((dbProduct.equals(DatabaseProductName.ORACLE.toString())) ||
          (dbProduct.equals(DatabaseProductName.ADABAS_D.toString())) ||
          (dbProduct.equals(DatabaseProductName.H2.toString())) ||
          (dbProduct.equals(DatabaseProductName.HSQL.toString())) ||
          (dbProduct.startsWith(DatabaseProductName.DB2.toString())) ||
          (dbProduct.equals(DatabaseProductName.DB2.toString()))) {
          adaptedCaseTableName = adaptedCaseTableName.toUpperCase();
      } else if (dbProduct.equals(DatabaseProductName.POSTGRESQL.toString())) {
          adaptedCaseTableName = adaptedCaseTableName.toLowerCase();
      }
      return adaptedCaseTableName;
  }

  /**
   * For supported databases (Oracle, DB2)
   * each user has its own schema.
   * For Oracle the current schema is queried from the database,
   * for DB2 it is the same as the current user name.
   * @param con
   * @return the current schema name for supported databases, null otherwise
   */
  static public String getCurrentSchema(Connection con) {
      String result = null;
      try {
          DatabaseMetaData metaData = con.getMetaData();
          // Only Oracle and DB2 yield a schema. Other products, and any SQLException (which is
          // logged), give null.
          switch (guessDatabaseType(metaData)) {
              case ORACLE:
                  result = getSchemaOfCurrentOracleUser(con,"");
                  break;
              case DB2:
                  result = metaData.getUserName().toUpperCase();
                  break;
              default:
          }
      } catch (SQLException e) {
          Tracer.error("Could not retrieve schema from connection. " + e.getMessage());
      }
      return result;
  }

  /**
   *
   * @param metaData
   * @return the db product name as guessed by the connection meta data
   * @throws SQLException
   */
  public static DatabaseProductName guessDatabaseType(
          DatabaseMetaData metaData) throws SQLException {
      DatabaseProductName type;
      String dbmsName = metaData.getDatabaseProductName().toLowerCase();

      // The first match wins, so the order of these checks matters. "mysql" is tested before
      // "mariadb", "h2" matches any name containing it, and "db2" must be a prefix of the name.
      if (dbmsName.contains("mysql")) {
          type = DatabaseProductName.MYSQL;
      } else if (dbmsName.contains("postgres")) {
          type = DatabaseProductName.POSTGRESQL;
      } else if (dbmsName.contains("h2")) {
          type = DatabaseProductName.H2;
      } else if (dbmsName.contains("hsql")) {
          type = DatabaseProductName.HSQL;
      } else if (dbmsName.startsWith("db2")) {
          type = DatabaseProductName.DB2;
      } else if (dbmsName.contains("sqlserver") || dbmsName.contains("microsoft")) {  // Microsoft-SQL-Server
          type = DatabaseProductName.SQL_SERVER;
      } else if (dbmsName.contains("oracle")) {
          type = DatabaseProductName.ORACLE;
      } else if (dbmsName.contains("adabas_d")) {
          type = DatabaseProductName.ADABAS_D;
      } else if (dbmsName.contains("mariadb")) {
          type = DatabaseProductName.MARIADB;
      } else {
          type = DatabaseProductName.UNKNOWN;
      }

      return type;
  }

    public static String getSchemaOfCurrentOracleUser(Connection connection, final String selectedSchema)
            throws SQLException {
        String schema;
        try {
            // A schema that is already set is returned as is, without a query. Any failure is
            // wrapped in a new SQLException with the cause attached.
            if (!StringUtil.isNotSet(selectedSchema)) {
                return selectedSchema;
            }
            try (Statement statement = connection.createStatement()) {
                try (ResultSet resultSet = statement.executeQuery("select sys_context('userenv', 'current_schema') from dual")) {
                    resultSet.next();
                    schema = resultSet.getString(1);
                }
            }
        } catch (SQLException e) {
            throw new SQLException("Cannot get database schema name of current user!", e);
        }
        return schema;
    }
    
    public static Vector<String> getSchemasOfCurrentOracleUser(Connection connection, final String currentSchema)
            throws SQLException {
        Vector<String> resultList = new Vector<String>();
        try {
            try (PreparedStatement statement = connection.prepareStatement(VelnonexGenericTableDef.oracleUserSchemaStatement())) {
                statement.setString(1, currentSchema );
                // The result set is closed together with the statement when the try-with-resources
                // block ends.
                ResultSet resultSet = statement.executeQuery();
                while(resultSet.next()) {
                  resultList.add(resultSet.getString("OWNER"));
                }
            }
        } catch (SQLException e) {
            throw new SQLException("Cannot get database schema name of current user!", e);
        }
        return resultList;
    }

    public static Vector<String> getPrivilagesOfCurrentOracleUser(Connection connection, final String selectedSchema)
            throws SQLException {
        Vector<String> resultList = new Vector<String>();
        try {
            try (PreparedStatement statement = connection.prepareStatement(VelnonexGenericTableDef.oracleUserPrivilegesStatement())) {
                statement.setString(1, selectedSchema );
                ResultSet resultSet = statement.executeQuery();
                while(resultSet.next()) {
                  resultList.add(resultSet.getString("PRIVILEGE"));
                }
            }
        } catch (SQLException e) {
            throw new SQLException("Cannot get database privilege of current user!", e);
        }
        return resultList;
    }

    public static String getSchemaForMySQL(Connection connection) throws SQLException {
        String schema = null;
        try (Statement statement = connection.createStatement()) {
            try (ResultSet resultSet = statement.executeQuery("SELECT DATABASE()")) {
                resultSet.next();
                // Oracle's sys_context and MySQL's DATABASE() may yield NULL, for example when no
                // database is selected, and null is then returned.
                schema = resultSet.getString(1);
            }
        }
        return schema;
    }
    
    public static String getSchemaForSQLServer(Connection connection) throws SQLException {
        String schema;
        try (Statement statement = connection.createStatement()) {
            try (ResultSet resultSet = statement.executeQuery("SELECT SCHEMA_NAME()")) {
                if(resultSet.next()){
                    // only one column is queried here
                    schema = resultSet.getString(1);
                } else{
                    // "dbo" is used when the query returns no row.
                    schema = "dbo";
                }
            }
        }

        return schema;
    }

  /**
   * Executes the given update statement quietly. Note that the update statement
   * will be executed by a new statement and not by a prepared statement!
   * @param connection the connection to use
   * @param sql the sql to execute
   * @return the number of affected results
   * @throws SQLException if something fails fatally during execution
   */
  public static int executeUpdate(Connection connection, String sql) throws SQLException {
      if(Tracer.isDebugEnabled()){
          Tracer.debug("executeUpdate: sql: "+sql);
      }
      Statement stmt = null;
      try {
          // No timeout and no commit are applied here, and the connection stays open; only the
          // statement is closed.
          stmt = connection.createStatement();
          return stmt.executeUpdate(sql);
      } finally {
          closeQuietly(stmt);
      }
  }

  /**
   * This does the following:
   * <li>Executes the given prepared statement quietly</li>
   * <li>If the execution fails because of a {@link SQLTransactionRollbackException}</li>
   * <li>Wait {@code timeBetween} milliseconds</li>
   * <li>Retrys up to {@code numberOfRetries}.</li>
   * @param stmt the statement to be executed
   * @param numberOfRetries the number of retries
   * @param timeBetween the number of milliseconds in between retried executions.
   * @return the number of affected records of the last successful execution.
   * @throws SQLException if the execution fails
   */
  public static int executeUpdateWithRetryOnTransactionRollback(final PreparedStatement stmt,
                                                                final int numberOfRetries,
                                                                final int timeBetween) throws SQLException {
      // counter counts attempts, so numberOfRetries is the total number of executions. With 3
      // there are at most three executions and two sleeps; with 0 or 1 the statement runs once.
      // Only SQLTransactionRollbackException is retried; every other SQLException propagates on
      // the first attempt.
      int counter = 1;
      while (true) {
          try {
              Tracer.debugf("executeUpdateWithRetryOnDeadlock: try number %s", counter);
              return stmt.executeUpdate();
          } catch (SQLTransactionRollbackException e) {
              if( counter < numberOfRetries ){
                  try{
                      Thread.sleep(timeBetween);
                      counter++;
                  }catch (InterruptedException e1){
                      // The interrupt flag is restored, and the rollback exception is rethrown in
                      // place of the InterruptedException, so the method still only throws
                      // SQLException.
                      Thread.currentThread().interrupt();
                      throw e;
                  }
              }else{
                  throw e;
              }
          }
      }
  }

    /**
     * removes all double quotes that are included in a table name
     * @param tableName
     * @return tableName without quotes
     */
    public static String removeDoubleQuotes(final String tableName){
        // A null input is returned as null. For example, "s"."t" becomes s.t.
        return (tableName != null ? tableName.replaceAll("\"", "") : tableName);
    }

    /**
     * @param tableName
     * @return string containing a table name surrounded with double quotes even if the input didn't have them
     */
    public static String surroundDoubleQuotes(final String tableName) {
        String quotedTableName = tableName;

        // The value is split into at most three whitespace-separated parts so that the pattern
        // "name AS alias" can be recognised. A fourth word stays in the alias part. tableName must
        // not be null.
        String[] tableNameAndAlias = quotedTableName.split("\\s+", 3);
        if (tableNameAndAlias.length == 3
            && tableNameAndAlias[1].equalsIgnoreCase(" AS ".trim())) {
            // When both sides already carry quotes, only the spacing is normalised. For example,
            // 'x'   AS "y" becomes 'x' AS "y".
            if ((tableNameAndAlias[0].contains("\'") || tableNameAndAlias[0].contains("\""))
                    && (tableNameAndAlias[2].contains("\'") || tableNameAndAlias[2].contains("\""))) {
                // table and alias are already quoted, e.g. 'schema.table' AS "alias"
                quotedTableName = tableNameAndAlias[0] + " AS " + tableNameAndAlias[2];
                return quotedTableName;
            } else {
                if (tableNameAndAlias[0].contains("\'") || tableNameAndAlias[0].contains("\"")) {  // table already contains apostroph
                    quotedTableName = tableNameAndAlias[0] + " AS " + tableNameAndAlias[2];
                    return quotedTableName;
                } else if (tableNameAndAlias[2].contains("\'") || tableNameAndAlias[2].contains("\"")) {  // alias already contains apostroph
                    quotedTableName = getQuotedTableNameWithSchemaName(tableNameAndAlias[0])
                                        + " AS " + tableNameAndAlias[2];
                    return quotedTableName;
                }
            }
        }

        tableNameAndAlias = new String[3];
        // Anything containing a parenthesis is passed on whole, so function calls and computed
        // expressions are never split.
        if ((!quotedTableName.contains("(") && !quotedTableName.contains(")"))) {
            tableNameAndAlias = quotedTableName.split("\\s+", 2);
        }else {
            // computed columns are returned as they are
            tableNameAndAlias = new String[] {quotedTableName};
        }

        // Only the first word is quoted. For example, t a becomes "t" a, and t AS a (alias without
        // quotes) becomes "t" AS a. DISTINCT s.t is handled the other way round and becomes
        // DISTINCT "s"."t".
        if (tableNameAndAlias.length == 2) {  // table name followed by the rest (e.g. an alias), or DISTINCT followed by a table name
            if (tableNameAndAlias[0].equalsIgnoreCase("distinct")) {
                quotedTableName = tableNameAndAlias[0] + " " + getQuotedTableNameWithSchemaName(tableNameAndAlias[1]);
            } else {
                quotedTableName = getQuotedTableNameWithSchemaName(tableNameAndAlias[0]) + " " + tableNameAndAlias[1];
            }
        } else if (tableNameAndAlias.length == 1) {
            quotedTableName = getQuotedTableNameWithSchemaName(tableNameAndAlias[0]);
        }

        return quotedTableName;
    }

    public static String getQuotedTableNameWithSchemaName(final String tableName) {
        String quotedTableName = tableName;

        //if a function should be part of the select the string should not be adapted
        if (tableName.contains("(") && tableName.contains(")")  ||  tableName.contains(",")) {
            return tableName;
        }

        //replace all existing double quotes
        String cleanTableName = removeDoubleQuotes(tableName);
        quotedTableName = cleanTableName;

        //process string digest
        String[] schemaAndTableNames = cleanTableName.split("\\.", 3);
        if (schemaAndTableNames.length == 3) {
            quotedTableName = schemaAndTableNames[0] + ".\"" +
                    schemaAndTableNames[1] + "\"." +
                    (schemaAndTableNames[2].contains(DB_STAR) ?
                            DB_STAR :
                            "\"" + schemaAndTableNames[2] + "\"");
        } else if (schemaAndTableNames.length == 2) {
            // Any part containing "*" is replaced by a bare *. For example, s.* becomes "s".* and
            // t* becomes *.
            if (schemaAndTableNames[1].contains(DB_STAR)) {
                quotedTableName = "\"" + schemaAndTableNames[0] + "\"." + DB_STAR;
            } else {
                quotedTableName = "\"" + schemaAndTableNames[0] + "\".\"" + schemaAndTableNames[1] + "\"";
            }
        } else if (schemaAndTableNames.length == 1) {
            quotedTableName = schemaAndTableNames[0].contains(DB_STAR) ? DB_STAR : "\"" + schemaAndTableNames[0] + "\"";
        }
        return quotedTableName;
    }
}
