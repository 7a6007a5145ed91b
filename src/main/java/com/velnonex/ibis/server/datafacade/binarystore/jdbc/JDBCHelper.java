/*
 * Builds the SQL text for a binary-store table whose columns are ID, TIMESTAMP, DATA_LEN and DATA.
 * The table name is checked once in the constructor and then joined directly into each statement.
 * Column types come from the data source's database flavour. Bulk deletes can be split into groups
 * of at most 1000 ids joined with OR. The Oracle-only ALTER statements cover shrinking table
 * space, row movement and the session DDL lock timeout.
 */
package com.velnonex.ibis.server.datafacade.binarystore.jdbc;

import com.google.common.collect.Lists;
import com.velnonex.ibis.server.IBISDataSource;
import com.velnonex.ibis.server.database.DatabaseFlavour;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class JDBCHelper {
  private static final IBISTracer tracer = IBISTracer.getTracer(JDBCHelper.class);

  private static final int MAX_TABLE_NAME_LENGTH = 30;

  private final IBISDataSource dataSource;

  private final String tableName;

  public static final int ORA_MAX_EXPRESSIONS = 1000; // this is max expressions by sql query (IN | OR)

  /**
   * Rejects a name that is not set or is longer than 30 characters.
   */
  public JDBCHelper(String tableName, IBISDataSource dataSource) {
    if (StringUtil.isNotSet(tableName)) {
      throw new IllegalArgumentException("tableName must be set");
    }

    if (tableName.length() > MAX_TABLE_NAME_LENGTH) {
      throw new IllegalArgumentException("tableName must not exceed 30 characters.");
    }

    this.dataSource = dataSource;
    this.tableName = tableName;
  }

  // Getters

  String getTableName() {
    return tableName;
  }


  IBISDataSource getDataSource() {
    return dataSource;
  }

  // constant column names

  private String getIDFieldName() {
    return "ID";
  }

  private String getTimestampFieldName() {
    return "TIMESTAMP";
  }

  public String getLengthFieldName() {
    return "DATA_LEN";
  }

  public String getDataFieldName() {
    return "DATA";
  }

  public int getBinaryStoreIDColumnLength() {
    return 255;
  }

  // create tables

  public String createBinaryStoreSQL() {
    // use mediumLengthStringIdASCIIType because max length is 255
    DatabaseFlavour databaseFlavour = dataSource.getDatabaseFlavour();
    return "CREATE TABLE " + getTableName()
      + " (" + getIDFieldName() + " " + databaseFlavour.getMediumLengthStringIdASCIIType() + " NOT NULL, "
      + getTimestampFieldName() + " " + databaseFlavour.getLongType() + " NOT NULL, "
      + getLengthFieldName() + " " + databaseFlavour.getLongType() + " NOT NULL, "
      + getDataFieldName() + " " + databaseFlavour.getBinaryType() + ", PRIMARY KEY (" + getIDFieldName() + ")) "
      + databaseFlavour.getLobStorageSettings(getDataFieldName());
  }

  // insert data

  public String insertBinarySQL() {
    // Placeholders bind in the order DATA, TIMESTAMP, DATA_LEN, ID, the same order as in
    // updateBinarySQL, so the same binding code can serve both statements.
    return "INSERT INTO " + getTableName()
      + " (" + getDataFieldName() + ", " + getTimestampFieldName() + ", " + getLengthFieldName() + ", " + getIDFieldName() + ") VALUES(?,?,?,?)";
  }

  // update binary data
  public String updateBinarySQL() {
    return "UPDATE " + getTableName()
      + " SET " + getDataFieldName() + " = ? , " + getTimestampFieldName() + " = ? , " + getLengthFieldName() + " = ? "
      + "WHERE " + getIDFieldName() + " = ?";
  }

  // update binary data id
  public String updateIDsSQL() {
    // The first parameter is the new ID and the second is the ID of the row to change.
    return "UPDATE " + getTableName()
      + " SET " + getIDFieldName() + " = ? "
      + "WHERE " + getIDFieldName() + " = ?";

  }

  // select data

  public String selectBinarySQL() {
    return "SELECT " + getDataFieldName() + " FROM " +
      getTableName() + " WHERE " + getIDFieldName() + " = ?";
  }

  public String selectTimestampSQL() {
    return "SELECT " + getTimestampFieldName() + " FROM " +
      getTableName() + " WHERE " + getIDFieldName() + " = ?";
  }

  public String selectLengthSQL() {
    return "SELECT " + getLengthFieldName() + " FROM " +
      getTableName() + " WHERE " + getIDFieldName() + " = ?";
  }

  // delete data

  public String deleteBinarySQL() {
    return "DELETE FROM " + getTableName()
      + " WHERE " + getIDFieldName() + " = ?";
  }

  public String deleteAllBinarySQL() {
    return "DELETE FROM " + getTableName();
  }

  /**
   * The ids are put inline as quoted literals rather than as bind parameters. joinQuotedIds
   * escapes any quotes inside them.
   */
  public String deleteBinarySQL(HashSet processIDs) {
    return "DELETE FROM " + getTableName()
      + " WHERE " + getIDFieldName() + " IN ('" + joinQuotedIds(processIDs) + "')";
  }

  // ORA-01795
  public String deleteBinarySQLOracle(Set<String> processIDs) {
    tracer.debug("Split query into multiple clauses for ids size " + processIDs.size());
    ArrayList<String> processIdList = new ArrayList<>(processIDs);
    StringBuilder sqlQuery = new StringBuilder("DELETE FROM " + getTableName() + " WHERE ");
    // Splits the ids into groups of at most ORA_MAX_EXPRESSIONS. For example, 2500 ids give groups
    // of 1000, 1000 and 500, which become "ID IN (...) OR ID IN (...) OR ID IN (...)".
    List<List<String>> lists = Lists.partition(processIdList, ORA_MAX_EXPRESSIONS);

    for (int i = 0; i < lists.size(); i++) {
      List<String> shortList = lists.get(i);
      tracer.debug("Shortened list size " + shortList.size());
      sqlQuery.append(getIDFieldName()).append(" IN ('").append(joinQuotedIds(shortList)).append("')");
      // The OR goes between groups only, never after the last one.
      if (i != (lists.size() - 1)) {
        sqlQuery.append(" OR ");
      }
    }

    return sqlQuery.toString();
  }

  // escape single quotes so that ids can be embedded in a quoted SQL list
  private static String joinQuotedIds(Collection<?> ids) {
    List<String> escaped = new ArrayList<>();
    for (Object id : ids) {
      escaped.add(id == null ? null : id.toString().replace("'", "''"));
    }
    return StringUtils.join(escaped, "', '");
  }


  public String selectIDDataSQL() {
    // Selects the rows whose timestamp is strictly earlier than the bound value.
    return " SELECT " + getIDFieldName() + ", " + getDataFieldName() + " FROM " + getTableName() + " WHERE " + getTimestampFieldName() + " < ?";
  }

  public int getShrinkTriggerCount() {
    // Returns 0 before the server configuration has been initialized, instead of reading an unset
    // value.
    if (!ServerConfiguration.isInitialized()) {
      return 0;
    }
    return ServerConfiguration.getShrinkTrigger();
  }

  // select ids
  public String selectIDsSQL() {
    return "SELECT " + getIDFieldName() + " FROM " + getTableName();
  }

  // SELECT ID FROM . . . WHERE ID LIKE 'text%';
  public String selectIDsSQLByCondition() {
    // The caller binds the whole LIKE pattern, including any wildcard such as a trailing '%'.
    return "SELECT " + getIDFieldName() + " FROM " + getTableName() + " WHERE " + getIDFieldName() + " LIKE ?";
  }

  // shrink
  public String shrinkBlobSpace() {
    // In Oracle, SHRINK SPACE needs row movement to be enabled on the table, which is what
    // enableRowMovement does.
    return "ALTER TABLE " + getTableName() + " SHRINK SPACE CASCADE";
  }

  //Rowmovement
  public String enableRowMovement() {
    return "ALTER TABLE " + getTableName() + " ENABLE ROW MOVEMENT";
  }

  public String disableRowMovement() {
    return "ALTER TABLE " + getTableName() + " DISABLE ROW MOVEMENT";
  }

  // Oracle DDL lock session timeout
  public static String setDDLLockSessionTimeout(int timeoutSeconds) {
    // The timeout is an int, so putting it inline needs no quoting.
    return "ALTER SESSION SET ddl_lock_timeout = " + timeoutSeconds;
  }
}
