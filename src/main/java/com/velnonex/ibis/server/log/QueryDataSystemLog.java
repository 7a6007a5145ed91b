/*
 * Reads rows of the general process log table into XML. The fixed column list includes a computed
 * duration column, and readCell writes every value as text: strings with null as empty, numeric
 * and date columns as decimal numbers, booleans as true or false with a level 0 marker on false,
 * and integers through the superclass priority mapping. The constructor selects the log table and,
 * given visible users, restricts rows to those owners. Table name and create statements live in
 * static fields shared by all instances.
 */
package com.velnonex.ibis.server.log;

import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

import org.dom4j.Element;

/**
 *
 * This class overrides some of the methods of its superclass QueryData
 * in order to support special duties regarding the log table
 * (e.g. transformation of priority numbers to priority strings).
 *
 */
public class QueryDataSystemLog extends QueryData {

  private static final IBISTracer Tracer = IBISTracer.getTracer(QueryDataSystemLog.class);

  /**
   * Default select list, restored by resetColumnsToDefault; one entry is an SQL expression, end
   * time minus start time, built from the string form of the two constants, so each row also
   * carries its duration.
   */
  public static String[] COLUMNS =
  {
      VelnonexLogTableDef.IS_GLOBAL_PID.columnName(),
      VelnonexLogTableDef.IS_WORKFLOW_ID.columnName(),
      VelnonexLogTableDef.IS_WORKFLOW_NAME.columnName(),
      VelnonexLogTableDef.IS_TAG.columnName(),
      VelnonexLogTableDef.IS_INPUT_MODULE.columnName(),
      VelnonexLogTableDef.IS_OUTPUT_MODULE.columnName(),
      VelnonexLogTableDef.IS_INPUT_SIZE.columnName(),
      VelnonexLogTableDef.IS_OUTPUT_SIZE.columnName(),
      VelnonexLogTableDef.IS_START_TIME.columnName(),
      VelnonexLogTableDef.IS_ENDTIME.columnName(),
      "("+VelnonexLogTableDef.IS_ENDTIME+")-("+VelnonexLogTableDef.IS_START_TIME+")",
      VelnonexLogTableDef.IS_SUCCESS.columnName(),
      VelnonexLogTableDef.IS_MESSAGE.columnName(),
      VelnonexLogTableDef.IS_OWNER.columnName(),
      VelnonexLogTableDef.IS_PRIORITY.columnName(),
      VelnonexLogTableDef.IS_NODE.columnName(),
      VelnonexLogTableDef.IS_USER_DEFINED1.columnName(),
      VelnonexLogTableDef.IS_USER_DEFINED2.columnName(),
      VelnonexLogTableDef.IS_USER_DEFINED3.columnName(),
      VelnonexLogTableDef.IS_USER_DEFINED4.columnName(),
      VelnonexLogTableDef.IS_USER_DEFINED5.columnName()
  };
  public static String CREATE_TABLE = VelnonexLogTableDef.createStatement();
  public static String CREATE_INDEX = null;

  public QueryDataSystemLog() {

  }

  /**
   * Standard-Contructor.
   * @param xmlRequest request in form of xml-string
   */
  public QueryDataSystemLog(String xmlRequest, Set<String> visibleUsers) throws VelnonexException
  {
    super(xmlRequest);
    tableNames = VelnonexLogTableDef.tableName();
    if(visibleUsers != null) {
      // A null set applies no owner filter; otherwise only rows owned by these users are returned.
      setFilter(VelnonexLogTableDef.IS_OWNER.columnName(), visibleUsers);
    }
  }

  @Override
  public String getUserColumnName() {
    return VelnonexLogTableDef.IS_OWNER.columnName();
  }

  @Override
  public String getProcessIdColumnName() {
    return VelnonexLogTableDef.IS_WORKFLOW_ID.columnName();
  }

  public Element addColumnElement(Element element, String columnName)
  {
    Element elem = super.addColumnElement(element, columnName);
    // Both priority and owner cells are marked for translation; names are compared
    // case-insensitively.
    if (columnName.equalsIgnoreCase("is_priority")|| columnName.equalsIgnoreCase("is_owner"))
    {
      elem.addAttribute("type", "i18n");
    }
    return elem;
  }

  @Override
  void resetColumnsToDefault()
  {
    Tracer.debug("resetColumnsToDefault: ");
    columns = COLUMNS;
  }

  void readCell(Connection connection, String columnName, int resultColumnNr, ResultSet result, Element element)
      throws SQLException
  {
    Object type = columnTypes.get(columnName.toUpperCase());
    if (type == null || type.equals(STRING))
    {
      String s = result.getString(resultColumnNr);
      // A null string is written as empty text, so every string cell gets a text node.
      if (s == null)
      {
        s = "";
      }
      element.setText(s);
    }
    else if (type.equals(FORMATTED_LONG) || type.equals(LONG) || type.equals(DATE))
    {
      // No sentinel is skipped here: zero, and SQL NULL which getLong returns as 0, is written as
      // "0".
      element.setText(Long.toString(result.getLong(resultColumnNr)));
    }
    else if (type.equals(BOOLEAN))
    {
      boolean b = result.getBoolean(resultColumnNr);
      element.setText(String.valueOf(b));
      if (!b)
      {
        // Only false values get level 0; true values carry no level attribute.
        element.addAttribute("level", "0");
      }
    }
    else if (type.equals(INTEGER))
    {
      int i = result.getInt(resultColumnNr);
      // Every integer column is rendered as a priority, not only is_priority.
      element.setText(getPriority(i));
    }

  }

  void setTableName(String tableName)
  {
    if (tableName != null)
      VelnonexLogTableDef.setTableName(tableName);
  }
  void setCreateTable(String createTable)
  {
    if (createTable != null)
      CREATE_TABLE = createTable;
  }
  void setCreateIndex(String createIndex)
  {
    // A null argument keeps the previous index statement.
    if (createIndex != null)
      CREATE_INDEX = createIndex;
  }
}
