/*
 * Reads rows of the queue log table into XML elements, on top of the generic query handling in
 * QueryData. The constructor points the query at the queue table and, when a set of visible users
 * is given, limits rows to those owners. readCell turns numeric status codes into state names with
 * a level attribute and turns priority numbers into priority text. addFilters switches it into a
 * filter mode in which all retry counts collapse into a single entry. Table name and create
 * statements are held in static fields, so the setters change them for every instance.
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
 * in order to support special duties regarding the QueueTable
 * (e.g. transformation of different is_status values to strings like "Waiting" or "Processing"
 * and of is_priority values to priority strings).
 *
 */
public class QueryDataQueueLog extends QueryData {

  private static final IBISTracer Tracer = IBISTracer.getTracer(QueryDataQueueLog.class);

  public static String[] COLUMNS = VelnonexQueueTableDef.columns();
  public static String CREATE_TABLE = VelnonexQueueTableDef.createStatement();
  public static String CREATE_INDEX = null;
  /**
   * Set only while addFilters runs the superclass call; readCell reads it to decide whether a
   * retry status is rendered as text or as one filter entry.
   */
  boolean isFilter;
  /**
   * True until the first retry status is seen in filter mode, so that one element is kept and the
   * later ones are removed.
   */
  boolean isFirstTime;

  /**
   * Standard-Contructor.
   * @param xmlRequest request in form of xml-string
   */
  public QueryDataQueueLog(String xmlRequest, Set<String> visibleUsers) throws VelnonexException
  {
    super(xmlRequest);
    tableNames = VelnonexQueueTableDef.tableName();
    // A null set applies no owner filter; otherwise only rows whose owner column is in the set are
    // returned.
    if(visibleUsers != null) {
      setFilter(VelnonexQueueTableDef.IS_OWNER.columnName(), visibleUsers);
    }
  }

  public QueryDataQueueLog() {
  }

  @Override
  public String getUserColumnName() {
    return VelnonexQueueTableDef.IS_OWNER.columnName();
  }

  @Override
  public String getProcessIdColumnName() {
    return VelnonexQueueTableDef.IS_WORKFLOW_ID.columnName();
  }

  @Override
  void resetColumnsToDefault()
  {
    Tracer.debug("resetColumnsToDefault: ");
    columns = COLUMNS;
  }

  public Element addColumnElement(Element element, String columnName)
  {
    Element elem = super.addColumnElement(element, columnName);
    // Matched case-insensitively; marks priority cells for translation of the text readCell writes
    // for them.
    if (columnName.equalsIgnoreCase("is_priority"))
    {
      elem.addAttribute("type", "i18n");
    }
    return elem;
  }

  public void addFilters(Connection connection, ResultSet resultSet, Element resultElement, String currentElementName) throws SQLException
  {
    isFilter = true;
    // Reset on every call so the first retry value of each filter pass is kept again.
    isFirstTime = true;
    super.addFilters(connection, resultSet, resultElement, currentElementName);
    isFilter = false;
  }

  void readCell(Connection connection, String columnName, int resultColumnNr, ResultSet result, Element element)
      throws SQLException
  {
    // Types are looked up by upper-cased column name; a column with no registered type is read as
    // a string.
    Object type = columnTypes.get(columnName.toUpperCase());
    if (type == null || type.equals(STRING))
    {
      String s = result.getString(resultColumnNr);
      if (s != null)
      {
        element.setText(s);
      }
    }
    else if (type.equals(LONG)||type.equals(FORMATTED_LONG))
    {
      long l = result.getLong(resultColumnNr);
      // The value -1 leaves the element without text rather than writing it.
      if (l != -1)
      {
        element.setText(Long.toString(result.getLong(resultColumnNr)));
      }
    }
    else if (type.equals(DATE))
    {
      long l = result.getLong(resultColumnNr);
      // Zero, which is also what JDBC getLong returns for SQL NULL, leaves the element empty.
      if (l != 0)
      {
        element.setText(Long.toString(l));
      }
    }
    else if (type.equals(INTEGER))
    {
      int i = result.getInt(resultColumnNr);
      if(columnName.equalsIgnoreCase("is_status")){
        // negative values are fixed states, all others are retry counts
        switch (i) {
          case -20:{
            element.setText("Queued");
            element.addAttribute("level", "5");
            break;
          }
          case -10:{
            element.setText("Waiting");
            element.addAttribute("level", "1");
            break;
          }
          case -5:{
            element.setText("Processing");
            element.addAttribute("level", "2");
            break;
          }
          case -15:{
            element.setText("Error");
            element.addAttribute("level", "0");
            break;
          }
          case -25:{
            element.setText("Suspend");
            element.addAttribute("level", "6");
            break;
          }
          default:{ // retry
            //only add one retry-attribute to the filter page
            if(isFilter) {
              if(isFirstTime){
                element.addAttribute("defined", "Retry");
                isFirstTime = false;
              } else{
                // Later retry values in the same pass drop their element from its parent, so the
                // filter page lists Retry once however many different retry counts exist.
                element.getParent().remove(element);
              }
            } else{
              // Any value not matched above, including 0, lands here; for example a status of 2
              // becomes "2. Retry" with level 3.
              element.setText(i+". Retry");
              element.addAttribute("level", "3");
            }
            break;
          }
        }
      } else if(columnName.equalsIgnoreCase("is_priority")){
        // Priority text comes from the superclass mapping; integer columns other than is_status
        // and is_priority are left without text.
        element.setText(getPriority(i));
      }
    }
  }
  void setTableName(String tableName)
  {
    // Null keeps the current name; the table definition is static, so a change applies to every
    // query on this table.
    if (tableName != null)
      VelnonexQueueTableDef.setTableName(tableName);
  }
  void setCreateTable(String createTable)
  {
    if (createTable != null)
      CREATE_TABLE = createTable;
  }
  void setCreateIndex(String createIndex)
  {
    if (createIndex != null)
      CREATE_INDEX = createIndex;
  }
  @Override
  void updateSourceData()
  {
    // A new QueueLogRefresher is created on each call to reload the queue table's source rows.
    new QueueLogRefresher().refresh();
  }

   public boolean isFilter() {
    return isFilter;
  }

  public void setIsFilter(boolean isFilter) {
    this.isFilter = isFilter;
  }

  public boolean isFirstTime() {
    return isFirstTime;
  }

  public void setIsFirstTime(boolean isFirstTime) {
    this.isFirstTime = isFirstTime;
  }
}
