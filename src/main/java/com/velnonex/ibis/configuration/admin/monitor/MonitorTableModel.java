/*
 * Serves as the Swing table model for a monitoring view. Column definitions, value filters and
 * sort settings all live in one dom4j request document, _filter, with one child element per
 * column. initServerCalls builds that document, either from a server poll or, for an external
 * database, from table metadata, and derives the column name index from its children. The setters
 * edit the column elements. reload runs pushFilter inline or on the shared executor: it sends the
 * document, takes the returned id and size, and builds a MonitorData that later calls ready. In
 * external database mode, setNonISLogsDB, setDbPropertyHandler and setTable must be called before
 * initServerCalls.
 */
package com.velnonex.ibis.configuration.admin.monitor;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.database.syntax.DBSyntaxFactory;
import com.velnonex.ibis.common.database.syntax.NativeSyntax;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.WorkerUtil;
import com.velnonex.ibis.configuration.utils.db.cache.DBManagerCache;
import com.velnonex.ibis.configuration.utils.options.MonitoringOptions;
import com.velnonex.ibis.server.log.QueryData;
import com.velnonex.ibis.server.monitoring.MonitoringConfiguration;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.XmlUtil;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * This class stores the table information and provides the values for the table
 * model.
 * 
 * This class also stores all column filter information.
 * 
 */
public class MonitorTableModel extends AbstractTableModel implements DataReceiver {

  private static final IBISTracer Tracer = IBISTracer.getTracer(MonitorTableModel.class);
  /**
   * Default threshold in milliseconds. Inside this class only the comparison of the current
   * threshold with NO_THREADING matters; the value itself is only exposed through
   * getOwnThreadThreshold.
   */
  static final long OWN_THREAD_MILLIS_DEFAULT = 400;
  static final long NO_THREADING = -1;
  /**
   * These are static, so the threading switch is shared by every model in the JVM;
   * __lastThreadMillis holds the value that setThreadingEnabled restores.
   */
  static long __ownThreadMillis = OWN_THREAD_MILLIS_DEFAULT;
  static long __lastThreadMillis = OWN_THREAD_MILLIS_DEFAULT;

  /**
   * Saves the current threshold before replacing it with NO_THREADING. If it is called twice in a
   * row, the second call saves NO_THREADING, and a later setThreadingEnabled then leaves threading
   * disabled.
   */
  public static void setThreadingDisabled() {
    __lastThreadMillis = __ownThreadMillis;
    __ownThreadMillis = NO_THREADING;
  }

  public static void setThreadingEnabled() {
    // Restores the value saved by the last disable; without any earlier disable it restores
    // OWN_THREAD_MILLIS_DEFAULT.
    __ownThreadMillis = __lastThreadMillis;
  }

  public static boolean isThreadingDisabled() {
    return __ownThreadMillis == NO_THREADING;
  }

  public static long getOwnThreadThreshold() {
    return __ownThreadMillis;
  }

  /**
   * These are sort order codes for setSort and toggleSorting; SORT_NULL also serves as sort level
   * zero, meaning unsorted.
   */
  public static final int SORT_NULL = 0;
  public static final int SORT_ASC = 1;
  public static final int SORT_DESC = 2;
  /**
   * Static and concurrent, so it is shared by all instances. It maps a random client id to the
   * column names of an external database request, is filled in getExternalDBLogResponse and is
   * handed to each MonitorData.
   */
  private static Map<String, List<String>> requestDocuments = new ConcurrentHashMap<String, List<String>>();
  /**
   * When this is non-null, pushFilter sends it as the RowLimit attribute, and it is also passed to
   * MonitorData.
   */
  private Long rowsLimit;


  public boolean isIgnoreUserDefinedColumns(){
    // Read from the workspace on every call, so a changed option is picked up by the next
    // initServerCalls or pushFilter.
    return WorkSpace.getBooleanProperty(MonitoringOptions.IgnoreUserDefinedColumnsForQueued);
  }
  /**
   * The child at position n of the root describes table column n. The document is both the model's
   * state and the message sent to the server.
   */
  private Document _filter;
  /**
   * Taken from nodeCount, which counts every child node of the root, so it equals the number of
   * column elements only while the root holds elements alone.
   */
  private int _columns;
  private String _id;
  /**
   * Both collections are filled by initServerCalls and never cleared, so a repeated call appends
   * names to the list while the map entries are overwritten.
   */
  private final List<String> columnNames = new ArrayList<String>();
  private final HashMap<String,Integer> columnNamesAndIndex = new HashMap<String, Integer>();
  private MonitorData _data;
  private final MonitorCommunicator _communicator;
  private final int _chainSize;
  private final int _chainQuantity;
  /**
   * Non-null after a failed initial poll; pushFilter calls initServerCalls again while it is set.
   */
  private VelnonexException _lastServerError;
  public MonitorHelper _monitorHelper;
  private int _highestSortLevel = SORT_NULL;
  private Future _future;
  /**
   * When true, column definitions and row counts come from a directly queried database table
   * instead of the monitoring server.
   */
  private boolean nonISLogsDB;
  private IBISPropertyHandler dbPropertyHandler;
  private String table;
  
  protected static final Map<String, Integer> columnTypes = new HashMap<String, Integer>();

  /**
   * Executor supplied by the caller; execute only submits a task when the previous future is
   * finished.
   */
  private final ExecutorService _executorService;

  public MonitorTableModel(ExecutorService executorService, String monitorType, int chainSize, int chainQuantity, I_IBISClientInterface client, String user, Locale locale) {
    // Only the helper and the communicator are set up here. _filter stays null until
    // initServerCalls runs, so the methods that read it must not be called before that.
    this.setHighestSortLevel(SORT_NULL);
    _chainSize = chainSize;
    _chainQuantity = chainQuantity;
    _monitorHelper = new MonitorHelper(locale);
    _communicator = new MonitorCommunicator(monitorType, client, user);
    _executorService = executorService;
    
  }

  public void initServerCalls() {
    try {
      Tracer.debug("initServerCalls() --> " +CurrentUser.getClientUID());
      // In server mode the poll uses the client id as its request. In external mode a null filter
      // makes getExternalDBLogResponse build the initial column definition response.
      if (!nonISLogsDB) {
        // Poll the server for the column definitions and store the response as _filter.
        _filter = _communicator.poll(CurrentUser.getClientUID(), false);
      } else {
        _filter = getExternalDBLogResponse(null);
      }
      // The response is reused as the request: renaming its root keeps every Column element, so
      // later pushes send the columns back unchanged.
      _filter.getRootElement().setName(MonitorHelper.REQUEST);
      _filter.getRootElement().addAttribute(MonitorHelper.ATTRIBUTE_IGNORE_USER_DEFINED_COLUMNS, Boolean.toString(isIgnoreUserDefinedColumns()));
      _lastServerError = null;
    } catch (VelnonexException e) {
      Tracer.debug(e);
      _lastServerError = e;
      // This fallback keeps _filter non-null, so the model reports zero columns instead of
      // failing.
      _filter = DocumentHelper.createDocument(DocumentHelper.createElement(MonitorHelper.REQUEST));
    }
    _columns = _filter.getRootElement().nodeCount();
    int column = 0;
    // A column's index is the element's position. With a duplicate name, both entries stay in
    // columnNames, but the map keeps the last index.
    for (Iterator i = _filter.getRootElement().elementIterator(); i.hasNext();) {
      String columnName = ((Element) i.next()).attributeValue(MonitorHelper.ATTRIBUTE_NAME);
      columnNames.add(columnName);
      columnNamesAndIndex.put(columnName, new Integer(column));
      column++;
    }
  }
  
  private Document getExternalDBLogResponse(Document filter) {
    // Answers in place of the server in external mode. A filter whose XML text contains the
    // setColumns type gets its column names stored under a new random id and is returned itself
    // with that id. Any other input, null included, gets the initial column definition response.
    // The check matches the serialized text, so it depends on the quoting that asXML produces.
    if (filter != null && filter.asXML().contains("type=\"setColumns\"")) {
      Tracer.debug("getExternalDBLogResponse() -->  type=\"setColumns\"");
      String clientId = UUID.randomUUID().toString();
      List<String> columns = new LinkedList<String>();
      // This is an absolute path, so it relies on the root being named Request, which
      // initServerCalls ensures.
      List<Node> columnNodes = filter.getRootElement().selectNodes("/Request/Column/@name");
      for (int i = 0; i < columnNodes.size(); i++) {
        Node cNode = columnNodes.get(i);
        String cname = cNode.getStringValue();
        columns.add(cname);
      }
      requestDocuments.put(clientId, columns);
      filter.getRootElement().addAttribute("id", clientId);
      return filter;
    } else {
      return initialgExtDBLogRequest();
    }
  }
  
  private Document initialgExtDBLogRequest() {
    // Builds a response shaped like the server's: one Column element per column of the configured
    // table, a size equal to the number of rows returned by a top-100 select, and a random id. Any
    // exception, for example table never being set so that table.equals throws, yields the fixed
    // empty response.
    Tracer.debug("getExternalDBLogResponse() -->  Initial Request:");
    Document document = DocumentHelper.createDocument();
    try {
      NativeSyntax dbSyntax = DBSyntaxFactory.getInstance(dbPropertyHandler);
      List<String> tempColumnNames = new ArrayList<String>();
      //placeholder for the table data
      Element responseElement = document.addElement("Response");
      
      responseElement.addAttribute("version", "1.0");
      Document tableData = getTableMetadata(dbPropertyHandler);
      Tracer.log(tableData.asXML());
      // The metadata is read as MetaData, then a grouping element, then table elements whose
      // children are columns carrying a DATA_TYPE child; only the table element whose name equals
      // table contributes columns.
      List<Node> tableNodes = tableData.getRootElement().selectNodes("/MetaData/*/*");
      for (int i = 0; i < tableNodes.size(); i++) {
        Node tNode = tableNodes.get(i);
        String tname = tNode.getName();
        if (table.equals(tname)) {
          List<Node> columnNodes = tNode.selectNodes("*");
          for (int j = 0; j < columnNodes.size(); j++) {
            Node cNode = columnNodes.get(j);
            String cName = cNode.getName();
            // DATA_TYPE holds a java.sql.Types code; a non-numeric value throws and ends in the
            // empty response.
            int cType = Integer.parseInt(cNode.selectSingleNode("DATA_TYPE").getText());
            tempColumnNames.add(cName);
            addColumnElement(responseElement, cName, cType);
          }
        }
      }
      String[] columnsArr = new String[tempColumnNames.size()];
      columnsArr = tempColumnNames.toArray(columnsArr);
      // The limit of 100 caps the reported size: a table with 250 rows reports size 100.
      String statement = dbSyntax.generateSelectTopValuesFromTable(table, columnsArr, 100L);
      DBManagerCache cache = new DBManagerCache(dbPropertyHandler);
      cache.addSqlStatement(statement);
      Document countDocument = cache.commitChangesToServer();
      // The number of result rows from the committed statement becomes the size that pushFilter
      // later reads back.
      Number count = countDocument.numberValueOf("count(/result/row)");
      responseElement.addAttribute("size", String.valueOf(count.intValue()));
      String id = UUID.randomUUID().toString();
      responseElement.addAttribute("id", id);
    } catch (Exception ex) {
      Tracer.log(ex);
      try {
        // The fallback uses size 0 and id -1, the same values pushFilter defaults to when these
        // attributes are missing.
        document = XmlUtil.getDocument(new StringReader("<Response version='1.0' size='0' id='-1'/>"));  
      } catch (VelnonexException e) {
        Tracer.log(ex);
      }
    } 
    return document;
  }

  public Element addColumnElement(Element element, String columnName, Object sqlType) {
    // sqlType must be an Integer, or the casts throw ClassCastException. A null or STRING type
    // gets an empty like attribute, while DATE, BOOLEAN and FORMATTED_LONG get a type attribute.
    // For example, VARCHAR gives like, TIMESTAMP gives type java.util.Date, and INTEGER, which
    // getType maps to LONG, matches none of these branches and keeps only name and SQLtype.
    Element colElem = element.addElement("Column").addAttribute("name", columnName);
    //TODO using the like element for strings and doing no mapping for other datatypes works for us atm but there is a better solution
    colElem.addAttribute("SQLtype", Integer.toString((Integer) sqlType));
    Object type = getType((Integer) sqlType);
    if (type == null || QueryData.STRING.equals(type)){
      colElem.addAttribute("like", "");
    } else if (QueryData.DATE.equals(type)){
      colElem.addAttribute("type", "java.util.Date");
    } else if (QueryData.BOOLEAN.equals(type)){
      colElem.addAttribute("type", "i18n");
    } else if (QueryData.FORMATTED_LONG.equals(type)){
      colElem.addAttribute("type", "java.lang.Long");
    }
    return colElem;
  }
  
  public Object getType(int type) {
    // Maps a java.sql.Types code to a QueryData type; every integer and decimal numeric code
    // becomes LONG, and any code not listed returns null.
    Object returnVal = null;
    switch (type) {
    case java.sql.Types.VARCHAR:
    case java.sql.Types.CHAR:
    case -1: // longvarchar
      returnVal = QueryData.STRING;
      break;
    case java.sql.Types.BIT:
      returnVal = QueryData.BOOLEAN;
      break;
    case java.sql.Types.DATE:
    case java.sql.Types.TIME:
    case java.sql.Types.TIMESTAMP:
      returnVal = QueryData.DATE;
      break;
    case java.sql.Types.TINYINT:
    case java.sql.Types.SMALLINT:
    case java.sql.Types.INTEGER:
    case java.sql.Types.BIGINT:
    case java.sql.Types.FLOAT:
    case java.sql.Types.REAL:
    case java.sql.Types.DOUBLE:
    case java.sql.Types.NUMERIC:
    case java.sql.Types.DECIMAL:
      returnVal = QueryData.LONG;
      break;
    default:
      //Unhandled any other data type
      break;
    }
    return returnVal;
  }
  
  /**
   * reads the table metadata through the DB wizard worker
   * @param dbPropertyHandler the connection properties of the database
   * @return Document
   */
  protected Document getTableMetadata(IBISPropertyHandler dbPropertyHandler) {
    // Sends a METADATA action, with the connection properties attached, to the worker as a
    // compressed document, and returns the first document it gets back.
    String fileName = "db_wizard_action";
    Document inputParam = DocumentHelper.createDocument(DocumentHelper.createElement("DB_Wizard"));
    inputParam.getRootElement().addAttribute("Action", "METADATA");
    Document properties = dbPropertyHandler.getDocument();
    Element prop = DocumentHelper.createElement("ConnectionProperties");

    // The copy leaves the handler's own document untouched; in dom4j an element already attached
    // to a document cannot be added under another parent.
    prop.add(properties.getRootElement().createCopy());
    inputParam.getRootElement().add(prop);
    String fileType = 
      XmlUtil.compressDocument(inputParam, "DB_Wizard");
    Document[] result = WorkerUtil.getDocuments(fileType, new String[] {fileName});
    return result[0];

  }
 
  /**
   * Applies the column filters of the current user to columns the user has not filtered yet
   */
  private void setFilterForUser() {
    // Pairs the two CurrentUser lists by index as column name and value. It skips unknown columns
    // and columns the user already filtered, groups the remaining values per column and writes
    // them with setFilters. Example: columns [A, A, B] with values [x, y, z], where B is already
    // filtered, gives A -> [x, y] and leaves B untouched. Lists of unequal length only log an
    // error.
    Tracer.debug("setFilterForUser() --> ");
    //Get the filter map which has already been set based on the input from user
    Map<Integer, Collection<String>> userFilterMap = getFilterMap();
    //List of columns against which filter is to be applied
    List<String> columnFilterList = CurrentUser.getColumnList();
    //The data against which the filtering has to be done
    List<String> filterDataList = CurrentUser.getFilterList();
    Map<Integer, Collection<String>> filterMap = new HashMap<Integer, Collection<String>>();
    if (columnFilterList != null && !columnFilterList.isEmpty() &&
        filterDataList != null && !filterDataList.isEmpty()) {
      if (columnFilterList.size() != filterDataList.size()) {
        Tracer.error("Mismatch in the data available to filter the rows in the queue manager. " +
        		         "ColumnList size ="+columnFilterList.size()+" and FilterDataList size ="+filterDataList.size());
      } else {
        //Get the filter data from the Lists and add it to the filterMap
        //These values will be used to set the filters before sending the request to the Queue Manager
        for (int i=0; i<columnFilterList.size(); i++) {
          String columnName = columnFilterList.get(i);
          String filterData = filterDataList.get(i);
          int columnIndex = findColumn(columnName);
          if (columnIndex != -1 && userFilterMap.get(columnIndex) == null) {
            Collection<String> filterValues = filterMap.get(columnIndex);
            if (filterValues == null) {
              filterValues = new ArrayList<String>();
            }
            filterValues.add(filterData);
            filterMap.put(columnIndex, filterValues);
          }
        }
        //Add these filters
        for (Map.Entry <Integer, Collection<String>> entry : filterMap.entrySet()) {
          // setFilters clears the column first, which only reaches columns that had no user
          // filter.
          setFilters(entry.getKey(), entry.getValue());
        }
      }
    }
  }
  
  /**
   * Returns the Filters provided by the user
   * @return filterMap For example, the user can filter for process_name "model1" and 
   * that filter is obtained here as part of the filterMap
   */
  private Map<Integer, Collection<String>> getFilterMap() {
    Tracer.debug("getFilterMap() ..... ");
    // Turns each column element's children into its list of filter values, keyed by column index.
    // A filter stored with a defined attribute has no text and contributes an empty string.
    Map<Integer, Collection<String>> filterMap = new HashMap<Integer, Collection<String>>();
    for (Iterator i = _filter.getRootElement().elementIterator(); i.hasNext();) {
      Element columnElement = (Element) i.next();
      List filterList = columnElement.content();
      if (filterList != null && !filterList.isEmpty()) {
        Collection<String> filterValues = new ArrayList<String>();
        for (int index = 0; index < filterList.size(); index++) {
          Element filter = (Element) filterList.get(index);
          filterValues.add(filter.getText());
        }
        // The column name must be in columnNamesAndIndex; otherwise intValue throws
        // NullPointerException.
        int columnIndex = columnNamesAndIndex.get(columnElement.attributeValue(MonitorHelper.ATTRIBUTE_NAME)).intValue();
        filterMap.put(columnIndex, filterValues);
      }
    }
    return filterMap;
  }

  /**
   * submits the query to the executor unless a previous query is still loading;
   * returns null if the query was skipped
   */
  @Override
  public Future execute(Runnable command) {
    // A call made while the previous future is still unfinished is dropped, not queued, and
    // returns null.
    if (!isLoading()) {
      _future = _executorService.submit(command);
      return _future;
    }

    return null;
  }

  @Override
  public boolean isLoading() {
    // A null future means nothing has been submitted yet.
    return _future != null && !_future.isDone();
  }

  /**
   * return the current highest sort level
   */
  public int getHighestSortLevel() {
    return _highestSortLevel;
  }

  /**
   * set the current highest sort level
   * 
   * @param sortLevel
   */
  public void setHighestSortLevel(int sortLevel) {
    _highestSortLevel = sortLevel;
  }
  
  /**
   * These package-private setters configure external database mode. initialgExtDBLogRequest reads
   * dbPropertyHandler and table, so they must be set before initServerCalls.
   */
  void setRowsLimit(Long rowsLimit) {
    this.rowsLimit = rowsLimit;
  }
  
  void setNonISLogsDB(boolean nonISLogsDB) {
    this.nonISLogsDB = nonISLogsDB;
  }

  void setDbPropertyHandler(IBISPropertyHandler dbPropertyHandler) {
    this.dbPropertyHandler = dbPropertyHandler;
  }

  void setTable(String table) {
    this.table = table;
  }

  @Override
  public int getRowCount() {
    return _data == null ? 0 : _data.getSize();
  }

  @Override
  public int getColumnCount() {
    // The count taken at initServerCalls time, not re-read from the document.
    return _columns;
  }

  @Override
  public Object getValueAt(int rowIndex, int columnIndex) {
    Object value;
    if (_data == null) {
      value = null;
    } else {
      try {
        // Any Throwable from the data object becomes an empty cell, so a failing row does not stop
        // the table from rendering.
        value = _data.getValueAt(rowIndex, columnIndex);
      } catch (Throwable e) {
      	Tracer.debug(e);
        value = null;
      }
    }
    return value;
  }

  @Override
  public String getColumnName(int column) {
    return columnNames.get(column);
  }

  @Override
  public Class getColumnClass(int columnIndex) {
    // Every column reports String, whatever the type attribute of its element.
    return String.class;
  }

  @Override
  public int findColumn(String columnName) {
    Integer column = columnNamesAndIndex.get(columnName);
    return column == null ? -1 : column.intValue();
  }

  public MonitorHelper getMonitorHelper() {
    return _monitorHelper;
  }

  public VelnonexException getLastServerError() {
    return _lastServerError;
  }

  /**
   * set the sort command for the selected column and return the new sort order
   * 
   * @param columnId
   */
  public int toggleSorting(int columnId) {
    // Cycles the clicked column through none, ascending, descending and back to none. A newly
    // sorted column gets the highest level plus one; removing a column's sort moves every higher
    // level down by one. Example: with A at level 1 and B at level 2, taking A from descending to
    // none leaves B at level 1. Returns the new order read back from the filter.
    int columnCount = columnNames.size();
    
    final CommunicationColumn clickedColumn = getFilterColumn(columnId);
    List<CommunicationColumn> allSortedColumns = getAllSortedColumns(columnCount);
    
    // Recomputed from the document, so levels written directly through setSort are taken into
    // account.
    _highestSortLevel = findHighestSortLevel(allSortedColumns);
    
    sortColumns(allSortedColumns, clickedColumn);
    return getFilterColumn(columnId).getSortOrderInt();
  }

  private int findHighestSortLevel(List<CommunicationColumn> allSortedColumns) {
    int highestSortLevel = SORT_NULL;
    
    for (CommunicationColumn column : allSortedColumns) {
      if (column.getSortLevelInt() > highestSortLevel) {        
        highestSortLevel = column.getSortLevelInt();
      }
    }
    
    return highestSortLevel;
  }

  private void sortColumns(List<CommunicationColumn> allSortedColumns, CommunicationColumn clickedColumn) {
    int sort = clickedColumn.getSortOrderInt();
    int sortLevel = clickedColumn.getSortLevelInt();
    //starting with no sort order, click on it => Highest level
    if (sort == SORT_NULL) {
      sort = SORT_ASC;
      // Level 0 means unsorted, so the first sorted column gets level 1.
      setHighestSortLevel(getHighestSortLevel()+1);
      sortLevel = getHighestSortLevel();
    //Toggle sorting order
    } else if (sort == SORT_ASC) {
        sort = SORT_DESC;
      // DESC ==>  NULL
    } else {
        sort = SORT_NULL;
        setHighestSortLevel(getHighestSortLevel()-1);
        
        // This must run while sortLevel still holds the removed column's level; only after it is
        // the level cleared.
        decrementAllHigherSortLevels(allSortedColumns, sortLevel);
        sortLevel = SORT_NULL;
    } 
    setSort(clickedColumn.getIndex(), sort, sortLevel);
  }

  private void decrementAllHigherSortLevels(List<CommunicationColumn> allSortedColumns, int sortLevel) {
    // Every sorted column above the removed level moves down by one, and a level that would drop
    // below zero is set to SORT_NULL.
    for (CommunicationColumn column : allSortedColumns) {
      if (column.getSortLevelInt() > sortLevel) {
        setSort(column.getIndex(), column.getSortOrderInt(),column.getSortLevelInt()-1);
        if (column.getSortLevelInt()<SORT_NULL) {
          setSort(column.getIndex(), column.getSortOrderInt(),SORT_NULL);
        }
      }
    }
  }

  private List<CommunicationColumn> getAllSortedColumns(int columnCount) {
    ArrayList<CommunicationColumn> columns = new ArrayList<CommunicationColumn>();
    for (int i = 0; i < columnCount; i++) {
      CommunicationColumn communicationColumn = getFilterColumn(i);
      communicationColumn.getSortLevelInt();
      int sort = communicationColumn.getSortOrderInt();
      if (sort != SORT_NULL) {
        columns.add(communicationColumn);
      }
    }
    
    return columns;
    
  }

  /**
   * writes the sort order and sort level of the column into the filter,
   * or removes both if the sort order is SORT_NULL
   */
  public void setSort(int column, int sort, int level) {
    // elements().get throws IndexOutOfBoundsException for a column outside the element list. A
    // sort code other than ASC or DESC still writes the level but leaves any existing sort
    // attribute as it is.
    Element e = _filter.getRootElement().elements().get(column);
    if (sort != SORT_NULL) {
      if (sort == SORT_ASC) {
        e.addAttribute(MonitorHelper.ATTRIBUTE_SORT, MonitorHelper.VALUE_ASC);
      } else if (sort == SORT_DESC) {
        e.addAttribute(MonitorHelper.ATTRIBUTE_SORT, MonitorHelper.VALUE_DESC);
      }
      e.addAttribute(MonitorHelper.ATTRIBUTE_SORTLEVEL, Integer.toString(level));
    } else {
      // SORT_NULL removes both attributes, so an unsorted column carries neither the sort nor the
      // sort level attribute.
      Attribute attribute = e.attribute(MonitorHelper.ATTRIBUTE_SORT);
      if (attribute != null) {
        attribute.detach();
      }
      attribute = e.attribute(MonitorHelper.ATTRIBUTE_SORTLEVEL);
      if (attribute != null) {
        attribute.detach();
      }
    }
  }

  public String getValueAt(int rowIndex, String columnName) {
    Integer col = this.findColumn(columnName);
    // findColumn returns -1 for an unknown name, which yields null here instead of a cell value.
    if (col.intValue() == -1) {
      return null;
    }
    
    Object value = getValueAt(rowIndex, col.intValue());
    return value == null ? null : value.toString();
  }

  /**
   * reload all data by contacting the server again
   */
  public void reload() {
    final MonitorTableModel tableModel = this;
    // With threading disabled the load runs on the calling thread; otherwise execute drops the
    // call if a load is still running.
    if (isThreadingDisabled()) {
      pushFilterAndRefresh(tableModel);
    } else {
      execute(() -> pushFilterAndRefresh(tableModel));
    }
  }

  private void pushFilterAndRefresh(final MonitorTableModel tableModel) {
    // A failed push is swallowed and leaves size 0, so the new MonitorData shows an empty table.
    // _data is replaced before the change event, and the event is posted to the Swing event
    // thread, because this may run on an executor thread.
    int size = 0;
    try {
      size = pushFilter();
    } catch (VelnonexException e) {}
    _data = new MonitorData(_communicator, _id, getColumnTypes(), size, _chainSize, _chainQuantity, _monitorHelper, tableModel, nonISLogsDB, dbPropertyHandler, table, requestDocuments, rowsLimit);
    SwingUtilities.invokeLater(tableModel::fireTableDataChanged);
  }

  public String[] getColumnTypes() {
    // The array is sized from getColumnCount while the loop walks the elements; a missing type
    // attribute leaves a null entry.
    String[] types = new String[getColumnCount()];
    List rows = _filter.getRootElement().elements();
    int rowsCount = rows.size();
    for (int i = 0; i < rowsCount; i++) {
      types[i] = ((Element) rows.get(i)).attributeValue(MonitorHelper.ATTRIBUTE_TYPE);
    }
    return types;
  }

  /**
   * This method returns a String array containing the column names of the
   * table.
   * 
   * @return String[] the column names
   */
  public String[] getColumnNames() {
    String[] names = new String[getColumnCount()];
    List rows = _filter.getRootElement().elements();
    int rowsCount = rows.size();
    for (int i = 0; i < rowsCount; i++) {
      names[i] = ((Element) rows.get(i)).attributeValue(MonitorHelper.ATTRIBUTE_NAME);
    }
    return names;
  }

  /**
   * sends the filter to the server and returns the number of matching rows
   */
  private int pushFilter() throws VelnonexException {
    if (_lastServerError != null) {
      initServerCalls();  // retry the connection to the server.
    }
    // pollAvailable sets the type to getAvailable on the same document, so the type must be set
    // again on every push.
    _filter.getRootElement().addAttribute(MonitorHelper.ATTRIBUTE_TYPE, MonitorHelper.CALL_TYPE_SETCOLUMNS);
    _filter.getRootElement().addAttribute(MonitorHelper.ATTRIBUTE_TOOLSETID, CurrentUser.getClientUID());
    _filter.getRootElement().addAttribute(MonitorHelper.ATTRIBUTE_IGNORE_USER_DEFINED_COLUMNS, Boolean.toString(isIgnoreUserDefinedColumns()));
    if (rowsLimit != null) {
      _filter.getRootElement().addAttribute("RowLimit", Long.toString(rowsLimit));
    }
    // Only the queue log applies the user's preset column filters.
    if (_communicator != null && _communicator.getType() != null && 
        MonitoringConfiguration.LogNameKey.QUEUE_LOG.toString().equals(_communicator.getType())) {
        setFilterForUser();
    }
    if (Tracer.isDebugEnabled()) {
      Element root = _filter.getRootElement();
      Tracer.debug("pushFilter() --> type: " + root.attributeValue("type") + "  size: " + 
      root.attributeValue("size") + "  id: " + root.attributeValue("id") + "  start: " +
      root.attributeValue("start") + "  amount: " + root.attributeValue("amount"));
    }
    Document response = null;
    if (nonISLogsDB) {
      // In external mode no server is contacted. getExternalDBLogResponse returns _filter itself,
      // now with a new random id under which the column names were stored.
      response = getExternalDBLogResponse(_filter);
    } else if (_communicator != null) {
      response = _communicator.poll(XmlUtil.serializeCompactUTF8(_filter), false);
    }
    if (response != null) {  // prevent npe
      // A response without an id sets _id to -1.
      _id = response.getRootElement().attributeValue(MonitorHelper.ATTRIBUTE_ID, "-1");
    } 

    // Writing the id back puts it into every later request sent from this document.
    _filter.getRootElement().addAttribute(MonitorHelper.ATTRIBUTE_ID, _id);
    _filter.getRootElement().addAttribute(MonitorHelper.ATTRIBUTE_TOOLSETID, CurrentUser.getClientUID());
    int count = 0;
    if(response != null){ // prevent npe
      // In external mode the response is _filter, so this reads the size attribute kept from the
      // initial metadata response, for example 100 after the top-100 select returned 100 rows.
      count = Integer.parseInt(response.getRootElement().attributeValue(MonitorHelper.ATTRIBUTE_SIZE, "0"));
    }
    return count;
  }

  /**
   * gets the possible column value of the given column
   * 
   * @param column
   * @throws VelnonexException
   */
  public CommunicationColumn pollAvailable(int column) throws VelnonexException {
    // Reuses the filter document with type getAvailable and restrict set to the column name, then
    // wraps the first Column element of the response. Both attributes stay on _filter; pushFilter
    // resets type, but restrict remains.
    _filter.getRootElement().addAttribute(MonitorHelper.ATTRIBUTE_TYPE, MonitorHelper.CALL_TYPE_GETAVAILABLE);
    _filter.getRootElement().addAttribute(MonitorHelper.ATTRIBUTE_RESTRICT, getColumnName(column));
    if (Tracer.isDebugEnabled()) {
      Element root = _filter.getRootElement();
      Tracer.debug("pollAvailable() --> type: " + root.attributeValue("type") + "  size: " + 
      root.attributeValue("size") + "  id: " + root.attributeValue("id") + "  start: " +
      root.attributeValue("start") + "  amount: " + root.attributeValue("amount"));
    }
    Document response = _communicator.poll(XmlUtil.serializeCompactUTF8(_filter), false);
    return new CommunicationColumn(column, response.
        getRootElement().element(MonitorHelper.ELEMENT_COLUMN), _monitorHelper);
  }

  public void setMinMax(int column, String min, String max) {
    // node(column) indexes every content node of the root, so the index matches the column only
    // while the root holds Column elements alone; otherwise the cast can fail.
    Element filterColumn = (Element) _filter.getRootElement().node(column);
    filterColumn.addAttribute(MonitorHelper.ATTRIBUTE_MIN, min);
    filterColumn.addAttribute(MonitorHelper.ATTRIBUTE_MAX, max);
  }

  public void setLike(int column, String like) {
    Element filterColumn = (Element) _filter.getRootElement().node(column);
    filterColumn.addAttribute(MonitorHelper.ATTRIBUTE_LIKE, like);
  }

  /**
   * replaces the filter values of the column; values ending with the defined
   * suffix are stored as defined attribute
   */
  public void setFilters(int column, Collection<String> stringValues) {
    // Clearing all children first makes the collection replace earlier values, and an empty
    // collection removes the column's value filters. Attributes such as like, min, max and sort
    // are kept. A value ending in DEFINED_SUFFIX loses three trailing characters, is
    // reverse-parsed as i18n and stored in a defined attribute with no text; any other value
    // becomes text content.
    Element filterColumn = (Element) _filter.getRootElement().node(column);
    filterColumn.clearContent();
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("setFilters: stringValues = "+stringValues);
    }
    for (Iterator i = stringValues.iterator(); i.hasNext();) {
      String text = i.next().toString();
      Element element = filterColumn.addElement(MonitorHelper.ELEMENT_FILTER);
      if (text.endsWith(MonitorHelper.DEFINED_SUFFIX)) {
        text = _monitorHelper.parseTypeReverse(text.substring(0, text.length() - 3), MonitorHelper.TYPE_I18N);
        element.addAttribute(MonitorHelper.ATTRIBUTE_DEFINED, text);
      } else {
        element.addText(text);
      }
    }
  }

  /**
   * remove any filter on that column
   * 
   * @param column
   */
  public void removeFilter(int column) {
    // Clears the value filters and the like, min and max bounds but keeps the sort attributes, so
    // sorting survives the removal of a filter.
    Element filterColumn = (Element) _filter.getRootElement().node(column);
    filterColumn.clearContent();
    Attribute attribute = filterColumn.attribute(MonitorHelper.ATTRIBUTE_LIKE);
    if (attribute != null) {
      attribute.detach();
    }
    attribute = filterColumn.attribute(MonitorHelper.ATTRIBUTE_MIN);
    if (attribute != null) {
      attribute.detach();
    }
    attribute = filterColumn.attribute(MonitorHelper.ATTRIBUTE_MAX);
    if (attribute != null) {
      attribute.detach();
    }
  }

  /**
   * returns the Column Element as a CommunicationColumn Object
   * 
   * @param column
   */
  public CommunicationColumn getFilterColumn(int column) {
    Element filterColumn = (Element) _filter.getRootElement().node(column);
    // Builds a new wrapper around the column's element on every call.
    return new CommunicationColumn(column, filterColumn, _monitorHelper);
  }

  /**
   * This method is called by the data class, if data has been loaded
   * 
   * @see com.velnonex.ibis.configuration.admin.monitor.DataReceiver#ready(com.velnonex.ibis.configuration.admin.monitor.DataReadyEvent)
   */
  @Override
  public void ready(DataReadyEvent event) {
    // Called when MonitorData has loaded a block. For example, row 200 with size 50 marks rows 200
    // through 250 as updated, and the structure change that follows tells every listener that the
    // columns changed too.
    int row = event.getRow();
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("RowCountManage: Data loaded - row: " + row + " size:" + event.getSize());
    }
    fireTableRowsUpdated(row, row + event.getSize());
    fireTableStructureChanged();
  }

  public String getId() {
    return _id;
  }

}
