/*
 * Builds chart data by running a report query over JDBC and grouping each result row either into
 * time periods or into categories. The string entry point parses the report properties, registers
 * this handler in a static job map under a job id, and then dispatches on the report type. While a
 * query runs, the handler keeps its connection in a field so that cancelCalculation, called from
 * another thread with the same id, can raise the cancel flag and close that connection.
 * Connections come from the log store, a pooled data source or a plain DriverManager connection,
 * depending on the data source type and the connectionPooling setting.
 */
package com.velnonex.ibis.server;

import com.velnonex.ibis.plugins.db.DBConnector;
import com.velnonex.ibis.server.data.importexport.ImportServiceRequestHandler;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.charts.GroupByElement;
import com.velnonex.ibis.utils.charts.GroupData;
import com.velnonex.ibis.utils.charts.ReportConfig;
import com.velnonex.ibis.utils.charts.ReportData;
import com.velnonex.ibis.utils.charts.ReportDataConfig;
import com.velnonex.ibis.utils.charts.ReportDataQueryBuilder;
import com.velnonex.ibis.utils.charts.ShowValueElement;
import com.velnonex.ibis.utils.query.QueryBuilder;
import com.velnonex.ibis.utils.query.QueryExecutor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

/** 
   Handler which performs creation of charts.
*/
public class IBISChartHandler {

  /**
   * Resolved against the configuration directory by importDefaultReports, with the platform
   * separator between the folder and the file name.
   */
  public static final String DEFAULT_ADMIN_REPORTS_ZIP = "report"+File.separator+"default_admin.reports.zip";

  static IBISTracer Tracer = IBISTracer.getTracer(IBISChartHandler.class);


  /**
   * Maps job ids to the handler computing them, so the static cancelCalculation can reach a
   * running instance. Entries exist only between registration and the finally block of the string
   * entry point, or until a cancel removes them first.
   */
  private static Hashtable<String, IBISChartHandler> myRunningJobs = new Hashtable<String, IBISChartHandler>();


  /**
   * Set by cancelCalculation or finalize; both row loops test it after each row, and the string
   * entry point returns null when it is set.
   */
  boolean myCancelCalculation = false;

  /**
   * Holds the connection of the query in progress so another thread can close it; each retrieve
   * method overwrites it and closes it in its finally block.
   */
  Connection myConnection = null;

  /**
     Creates a new instance of this class.
  */
  public IBISChartHandler(){
    
  }
  
  /**
   * Dispatches on report type without registering a job id, so a call through this overload cannot
   * be reached by cancelCalculation.
   */
  public ReportData retrieveDBResult(ReportConfig _config) throws VelnonexException {
    ReportData data;      
    // The four time-series type names get period bucketing; every other type, including unknown
    // ones, is grouped by category.
    if (_config.getReportType().equals("TimeSerie") || _config.getReportType().equals("TimeSerieBarchart")
        || _config.getReportType().equals("TimeSerieAreachart") || _config.getReportType().equals("TimeSerieTable")) {
      data = retrieveDBResultTimeSerie(_config);
    } else {
      data = retrieveDBResultCategory(_config);
    }

    return data;
  }
  /**
   * Returns null when the properties cannot be parsed or when the calculation was cancelled; query
   * failures still surface as VelnonexException.
   */
  public ReportData retrieveDBResult(String _props) throws VelnonexException  {     
    Tracer.log("retrieveDBResult: (start) ");
    ReportData     data    = null;
    IBISPropertyHandler pHandler =  null;
    try {
      pHandler = new IBISPropertyHandler(new java.io.StringReader(_props));
    } catch (Exception ex) {
      Tracer.log(ex);
      return null;
    }      
    ReportConfig config  = new ReportConfig(pHandler);

    // A fresh UID is the fallback; a jobID property overrides it, which lets a caller choose the
    // id it will later pass to cancelCalculation.
    String jobID = new java.rmi.server.UID().toString();
    jobID = pHandler.getProperty("jobID", jobID);      
    Tracer.log("register jobID: "+jobID);
    // Registration happens before the query starts, and the finally block below removes it even
    // when the query throws.
    myRunningJobs.put(jobID, this);

    try {
      if (config.getReportType().equals("TimeSerie") || config.getReportType().equals("TimeSerieBarchart")
          || config.getReportType().equals("TimeSerieAreachart") || config.getReportType().equals("TimeSerieTable")) {
        data = retrieveDBResultTimeSerie(config);
      } else {
        data = retrieveDBResultCategory(config);
      }
    } finally {
      Tracer.log("retrieveDBResult: (end) ");
      Tracer.log("remove jobID: "+jobID);
      myRunningJobs.remove(jobID); 
    }

    // Checked after the job is unregistered, so a cancel that arrives mid-query yields null even
    // if partial data was collected.
    if (myCancelCalculation) return null;
    return data;      
  }
  
  public static void cancelCalculation(String _jobID) {      
    Tracer.log("cancelCalculation: "+_jobID);
    if (_jobID == null) return;
    // Removing the entry first means a second cancel for the same id finds nothing and returns
    // early.
    IBISChartHandler ch = myRunningJobs.remove(_jobID);
    if (ch == null) return;
    
    Tracer.log("set chancelCalculation to true ");
    ch.myCancelCalculation = true;
    try {
      // Closing the connection from this thread interrupts the other thread's query; a close
      // failure is only logged.
      if ((ch.myConnection != null) && (!ch.myConnection.isClosed())) ch.myConnection.close();
    } catch (java.sql.SQLException ex) {
      Tracer.log(ex);
    }
  }
   
   
  /**
   * A null type or the VelnonexLog and SystemLog types use the log connection, and DBConnector opens
   * the configured database. Any other type returns null.
   */
  private Connection getConnection(ReportDataConfig _config) throws Exception {
    java.sql.Connection con = null;
    if ((_config.getDataSourceType()!= null) 
        && !_config.getDataSourceType().equalsIgnoreCase("VelnonexLog")
        && !_config.getDataSourceType().equalsIgnoreCase("SystemLog")) {
      if (_config.getDataSourceType().equalsIgnoreCase("DBConnector")) {
        Tracer.debug("getConnection() new db connector instance");
        // Connection settings come from the module named by the data source reference, after the
        // core resolves any system resource link into them.
        IBISPropertyHandler connectionProperties = IBISController.getInstance().getPropertyHandlerForModule(_config.getDataSourceReference(), null, null);
        
        ServerComponentRegistry.getInstance().getIBISCore().processSystemResourceLink(_config.getDataSourceReference(), connectionProperties);
        
        String driver = connectionProperties.getProperty("driverClass");
        
        String user = connectionProperties.getProperty("user", "");
        String url = connectionProperties.getProperty("dbURL");
        String password = connectionProperties.getProperty("Password", "");
        
        try {
          // Loads the driver class before connecting; a missing class is reported as
          // DBConnectorDriverClassNotFound, with the cause kept when it is an Exception or another
          // Throwable.
          Class.forName(driver);
        } catch (Throwable ex) {
          Tracer.error("DBConnectorDriverClassNotFound", ex);
          if(ex instanceof java.lang.NoClassDefFoundError) {
            throw new VelnonexException("DBConnectorDriverClassNotFound");
          } else if(ex instanceof java.lang.Exception) {
            throw new VelnonexException("DBConnectorDriverClassNotFound", (java.lang.Exception)ex);
          } else {
            throw new VelnonexException("DBConnectorDriverClassNotFound", ex);
          }
        }
        
        // With pooling on, connections come from a shared Tomcat pool data source; otherwise each
        // call opens a new DriverManager connection.
        boolean connectionPooling = connectionProperties.getBoolProperty("connectionPooling");
        if(connectionPooling) {
          Tracer.debug("Use DataSource");
          
          con = getConnection(driver, url, user, password, connectionProperties);
          
        } else {
          java.util.Properties properties = new java.util.Properties();
          
          properties.setProperty("password", password);
          properties.setProperty("user", user);
          // Passed to the driver as a plain connection property alongside the credentials.
          properties.setProperty("jdbcCompliantTruncation", "false");
          
          con = java.sql.DriverManager.getConnection(url, properties);
        }
      }
    } else {
      Tracer.debug("getConnection() new velnonex is log instance");
      // Log-type and null data sources reuse the connection of the logger's DAO instead of opening
      // a database connection.
      con = IBISController.getInstance().getLoggerInstance().logsDAO.getConnection();
    }
    
    return con;
  }
  
  
  /**
   * Returns a connection from a Tomcat JDBC pool shared through DBConnector, creating and
   * registering the pool on first use for a given url, user and password.
   */
  private Connection getConnection(String driver, String url, String user, String _password,
                                   IBISPropertyHandler _connectionProperties) throws SQLException {
    if (Tracer.isDebugEnabled()) {Tracer.debug("getConnection(): use DataSource");}

    DBConnector dbconn = new DBConnector();
    
    //get datasource if created
    org.apache.tomcat.jdbc.pool.DataSource ds = dbconn.getDataSource(url, user, _password, false);
    
    // The lookup is tried with the flag false and then true; a new pool is built only when neither
    // finds one.
    if(null==ds) {
      ds = dbconn.getDataSource(url, user, _password, true);
    }
    
    //create new DataSource and add to map
    if(null==ds) {	 	
       org.apache.tomcat.jdbc.pool.PoolProperties p = new org.apache.tomcat.jdbc.pool.PoolProperties();
       
       p.setDriverClassName(driver);
       p.setUrl(url);  
       p.setUsername(user);
       p.setPassword(_password);
       
       // Each pool.* property overrides the Tomcat default passed as the fallback; an absent
       // property keeps that default unchanged.
       p.setMaxActive(readProperty(_connectionProperties, "pool.maxActive", p.getMaxActive()));
       p.setMaxWait(readProperty(_connectionProperties, "pool.maxWait", p.getMaxWait()));
       p.setMaxIdle(readProperty(_connectionProperties, "pool.maxIdle", p.getMaxIdle()));
       p.setMinEvictableIdleTimeMillis(readProperty(_connectionProperties, "pool.minEvictableIdleTimeMillis", p.getMinEvictableIdleTimeMillis()));
       p.setMinIdle(readProperty(_connectionProperties, "pool.minIdle", p.getMinIdle()));
       p.setTestOnBorrow(readProperty(_connectionProperties, "pool.testOnBorrow", p.isTestOnBorrow()));
       p.setTestOnReturn(readProperty(_connectionProperties, "pool.testOnReturn", p.isTestOnReturn()));
       p.setTestWhileIdle(readProperty(_connectionProperties, "pool.testWhileIdle", p.isTestWhileIdle()));
       p.setTestOnConnect(readProperty(_connectionProperties, "pool.testOnConnect", p.isTestOnConnect()));
       p.setTimeBetweenEvictionRunsMillis(readProperty(_connectionProperties, "pool.timeBetweenEvictionRunsMillis", p.getTimeBetweenEvictionRunsMillis()));
       // Copied as read, so an absent property sets a null validation query.
       p.setValidationQuery(_connectionProperties.getProperty("pool.validationQuery"));
       p.setAccessToUnderlyingConnectionAllowed(true);
       p.setValidationInterval(readProperty(_connectionProperties, "pool.validationInterval", p.getValidationInterval()));   	      	  
       p.setValidationQueryTimeout(readProperty(_connectionProperties, "pool.validationQueryTimeout", p.getValidationQueryTimeout()));      
       p.setMaxAge(readProperty(_connectionProperties, "pool.maxAge", p.getMaxAge()));
       p.setJdbcInterceptors("ConnectionState");  
       
       p.setJmxEnabled(true);
       // Pooled connections start with auto-commit off.
       p.setDefaultAutoCommit(false);

       ds = new org.apache.tomcat.jdbc.pool.DataSource(p);
       
       // Registered with the flag false, so the first lookup above finds this pool on later calls.
       dbconn.addDataSourceToPoolMap(url, user, _password, false, ds);
    }
    
    return ds.getConnection();
  }
  
  
  /**
   * Parses an int override; a non-numeric value throws NumberFormatException from Integer.parseInt
   * instead of falling back.
   */
  private int readProperty(IBISPropertyHandler _properties,
                           String _propertyName,
                           int _defaultValue) {
    String property = _properties.getProperty(_propertyName);
    if(null!=property) {
      return Integer.parseInt(property);
    }
    
    return _defaultValue;
  }
  
  
  private boolean readProperty(IBISPropertyHandler _properties,
                               String _propertyName,
                               boolean _defaultValue) {
    String property = _properties.getProperty(_propertyName);
    if(null!=property) {
      // Only a case-insensitive "true" gives true; any other present value, such as "yes", gives
      // false rather than the default.
      return Boolean.parseBoolean(property);
    }
    
    return _defaultValue;
  }
  
  
  /**
   * Long variant used for the millisecond settings; a non-numeric value throws
   * NumberFormatException.
   */
  private long readProperty(IBISPropertyHandler _properties,
                            String _propertyName,
                            long _defaultValue) {
    String property = _properties.getProperty(_propertyName);
    if(null!=property) {
      return Long.parseLong(property);
    }
    
    return _defaultValue;
  }
  
  
  /**
   * Walks rows in query order, assigns each to the time period containing its first column, and
   * adds one GroupData per period that has rows, keyed by the period start.
   */
  private ReportData retrieveDBResultTimeSerie(ReportConfig _config) throws VelnonexException {
    Tracer.log("retrieveDBResultTimeSerie");
    ReportData     data    = new ReportData(_config);
    ReportDataConfig dataConfig = _config.getDataConfig();

    // Only the first group-by element drives bucketing; its SQL type decides how column 1 is read.
    GroupByElement groupByElement = dataConfig.getGroupByElements().get(0);   
    ReportDataQueryBuilder builder = new ReportDataQueryBuilder();
    QueryBuilder query = builder.getQuery(_config);

    Tracer.log("QUERY: "+query.buildSelect());

    QueryExecutor exec = null;

    try {
      this.myConnection = getConnection(dataConfig);
                              
      exec = new QueryExecutor(myConnection);
      exec.process(query);
      Vector<ShowValueElement> showValueElements = _config.getDataConfig().getShowValueElements();

      java.sql.ResultSet rs = exec.getResult();
      // Column of measure i is i + GROUP_BY_ELEM_INDEX + 1 + MEASURE_START_INDEX, so with the
      // constants 0 and 1 measure 0 is read from column 2, measure 1 from column 3, and so on.
      int numberOfValues = showValueElements.size();

      // set up begin and end
      if (rs.next()) {
        // The values vector is reused for every row and cleared before refilling.
        GroupData currentGroupData = null;
        java.util.Vector values = new java.util.Vector();
        Date current;

        Calendar begin = new java.util.GregorianCalendar();
        Calendar end = new java.util.GregorianCalendar();

        // TIMESTAMP columns are read as timestamps; any other type is read as epoch milliseconds.
        if (groupByElement.getSqlType() == java.sql.Types.TIMESTAMP) {
          begin.setTime(rs.getTimestamp(1));
        } else {
          begin.setTime(new java.util.Date(rs.getLong(1)));
        }
        // The first row fixes the first period; for EveryDay, a row at 14:30 gives begin
        // 00:00:00.000 and end 23:59:59.999 of that day in the default time zone.
        setInitTimePeriodBeginEnd(groupByElement, begin, end);
        Tracer.log("Begin"+begin.getTime());
        Tracer.log("End"+end.getTime());
        // The loop ends when rows run out or after the row in progress when a cancel arrives; the
        // group built so far is still added after the loop.
        do {
          current = new java.util.Date((long)1);
          if (groupByElement.getSqlType() == java.sql.Types.TIMESTAMP) {
            current.setTime(rs.getTimestamp(1).getTime());
          } else {
            current.setTime(rs.getLong(1));
          }
          // Both bounds are inclusive, which is why period ends are set to the last millisecond,
          // for example 23:59:59.999.
          if (current.compareTo(begin.getTime()) >= 0 && current.compareTo(end.getTime()) <= 0) {
            // fill group
            if (currentGroupData == null) {                  
              // Created lazily so the first row in the initial period starts the group.
              currentGroupData = new GroupData(begin.getTime(), showValueElements);
            }

            values.clear();
            for (int i=0; i<numberOfValues; i++) {                   
              Object o = rs.getObject(i+GROUP_BY_ELEM_INDEX+1+MEASURE_START_INDEX);
              // Booleans become Integer 1 or 0 and then fall into the Number branch, so true is
              // stored as 1.0.
              if (o instanceof Boolean) o = getBooleanValue(Boolean.parseBoolean(o.toString()));
              if (o instanceof Number) {
                values.add(( (java.lang.Number)o).doubleValue());
              } else {
                if (o != null) {
                  values.add(o);
                } else {
                  // A SQL NULL measure is recorded as 0.0; non-numeric, non-null objects are kept
                  // as they are.
                  values.add(Double.valueOf(0));
                }
              }
            }
            currentGroupData.addValues(values, false);

          } else {

            // A row outside the current period closes the running group before a new one starts.
            if (currentGroupData != null) {
              currentGroupData.finishCalculation(true);
              Tracer.debug("add GROUP "+currentGroupData.getGroup());
              data.addGroup(currentGroupData);
            }
            Tracer.log("current:"+current);
            Tracer.log("enter do while loop:" + begin.getTime()+":"+end.getTime());
            // Advances the period until it contains the row, so periods without rows produce no
            // group: daily rows on the 1st and 4th yield groups for only those two days. The
            // period only moves forward, so this relies on rows arriving in ascending time order.
            do{
              setNextTimePeriodBeginEnd(groupByElement, begin, end);
            }while(current.compareTo(begin.getTime()) < 0 || current.compareTo(end.getTime()) > 0);


            // The new group is keyed by the start of the period that now contains the row.
            currentGroupData = new GroupData(begin.getTime(), showValueElements);
            values.clear();
            for (int i=0; i<numberOfValues; i++) {
              Object o = rs.getObject(i+GROUP_BY_ELEM_INDEX+1+MEASURE_START_INDEX);
              if (o instanceof Boolean) o = getBooleanValue(Boolean.parseBoolean(o.toString()));
              if (o instanceof Number) {
                values.add(( (java.lang.Number)o).doubleValue());
              } else {
                if (o != null) {
                  values.add(o);
                } else {
                  values.add(Double.valueOf(0));
                }
              }
            }
            currentGroupData.addValues(values, false);
          }

        } while(rs.next() && !myCancelCalculation);

        // last entry
        if (currentGroupData != null) {
          currentGroupData.finishCalculation(true);
          Tracer.debug("add last GROUP "+currentGroupData.getGroup());
          data.addGroup(currentGroupData);
        }
      }

    } catch (Exception ex) {
      Tracer.log(ex);
      // Any failure, including an SQLException caused by a cancel closing the connection, is
      // logged and rethrown wrapped.
      throw new VelnonexException("", ex);
    } finally {
      if (exec != null) {
        exec.freeResources();
      }
      try {
        // Closes the connection on every path; a failure here is logged and does not replace the
        // result or the exception.
        myConnection.close();
      } catch (Exception ex2) {
        Tracer.log(ex2);
      }
    }
    return data;
  }

  /**
   * Builds one group per distinct group-column value, or one group per row, depending on the first
   * group-by element, then finishes every group and sorts the result.
   */
  private ReportData retrieveDBResultCategory(ReportConfig _config) throws VelnonexException {
    Tracer.log("retrieveDBResultCategory");
    try {
      // Logs the local host address; a lookup failure is only logged and does not stop the query.
      Tracer.log(java.net.InetAddress.getLocalHost().getHostAddress());
    } catch (Exception ex2) {
      Tracer.log(ex2);
    }
    ReportData     data    = new ReportData(_config);
    ReportDataQueryBuilder builder = new ReportDataQueryBuilder();
    int numberOfValues = _config.getDataConfig().getShowValueElements().size();

    QueryExecutor     valueExec  = null;

    try {
      this.myConnection = getConnection(_config.getDataConfig());
      valueExec = new QueryExecutor(this.myConnection);
      Vector<ShowValueElement> showValueElements = _config.getDataConfig().getShowValueElements();

      QueryBuilder query = builder.getQuery(_config);
      Tracer.log("QUERY: "+query.buildSelect());

      valueExec.process(query);

      java.sql.ResultSet rs = valueExec.getResult();
      // rs.next() is evaluated before the flag, so after a cancel one more row is fetched but not
      // processed.
      while(rs.next() && !myCancelCalculation){
        java.util.Vector<Object> values = new java.util.Vector<Object>();
        // When set, rows with equal group-column text are merged into one group.
        if(_config.getDataConfig().getGroupByElements().elementAt(0).isDoGroupingOnEqualValues()){
          String groupName = rs.getString(GROUP_BY_ELEM_INDEX+1);
          // Rows whose group value is SQL NULL are skipped entirely in this mode.
          if (groupName != null) {
            for (int i=0; i<numberOfValues; i++) {
              Object o = rs.getObject(i+GROUP_BY_ELEM_INDEX+1+MEASURE_START_INDEX);
              if (o instanceof Boolean) o = getBooleanValue(Boolean.parseBoolean(o.toString()));
              if (o instanceof Number) {
                values.add(( (java.lang.Number)o).doubleValue());
              } else {
                if (o != null) {
                  values.add(o);
                } else {
                  values.add(Double.valueOf(0));
                }
              }
            }
            java.util.Vector groups = data.getGroupsAsGroupData();

            GroupData currentGroupData = null;
            // Linear search over all groups for each row; if several matched, the last one would
            // win.
            for (int i=0; i<groups.size(); i++) {
              GroupData groupData = (GroupData)groups.elementAt(i);
              if (groupData.getGroup().equals(groupName)) {
                currentGroupData = groupData;
              }
            }
            // The first row with a new name creates its group and adds it to the result
            // immediately, so later rows find it here.
            if (currentGroupData == null) {
              Tracer.log("new Group:"+groupName);
              currentGroupData = new GroupData(groupName, showValueElements);
              data.addGroup(currentGroupData);
            }
            currentGroupData.addValues(values, false);
          }

        }else{
          // In this mode every row becomes its own group, duplicate or null names included, and
          // setValues replaces values instead of accumulating them.
          String groupName = rs.getString(GROUP_BY_ELEM_INDEX+1);
          GroupData groupData = null;
          for (int i=0; i<numberOfValues; i++) {
            Object o = rs.getObject(i+GROUP_BY_ELEM_INDEX+1+MEASURE_START_INDEX);
            if (o instanceof Boolean) o = getBooleanValue(Boolean.parseBoolean(o.toString()));
            if (o instanceof Number) {
              values.add(( (java.lang.Number)o).doubleValue());
            } else {
              if (o != null) {
                values.add(o);
              } else {
                values.add(Double.valueOf(0));
              }
            }
          }
          groupData = new GroupData(groupName, showValueElements);
          groupData.setValues(values);
          data.addGroup(groupData);
        }
      }

      // Groups are finished only after all rows are read, since merged groups may still receive
      // values until the last row.
      java.util.Vector groups = data.getGroupsAsGroupData();
      for (int i=0; i<groups.size(); i++) {
        GroupData groupData = (GroupData)groups.elementAt(i);
        groupData.finishCalculation(true);
      }

    } catch (Exception ex) {
      Tracer.log(ex);
      throw new VelnonexException("", ex);   
    } finally {
      if (valueExec != null) {
        valueExec.freeResources();
      }
      try {
        myConnection.close();
      } catch (Exception ex2) {
        Tracer.log(ex2);
      }
    }

    // Sorting happens after the connection is closed and only on success.
    data.sort();
    return data;

  }
  /**
   * Maps true to 1 and false to 0 so boolean measures can be summed and charted as numbers.
   */
  private static Object getBooleanValue(boolean val) {
    if (true == val) return Integer.valueOf(1);
    return Integer.valueOf(0);
  }
  /**
   * Moves both bounds forward by one period; unrecognised scales leave them unchanged.
   */
  private void setNextTimePeriodBeginEnd(GroupByElement _groupByElement, Calendar begin, Calendar end){
    if(_groupByElement.getDateScale().equals("EveryDay")){
      begin.add(Calendar.DATE,1);
      end.add(Calendar.DATE,1);
    }

    // The end is recomputed from the new begin instead of being shifted, because month lengths
    // differ: begin 1 Jan becomes 1 Feb, and end becomes 1 Mar minus one day, which is 28 or 29
    // Feb at 23:59:59.999.
    if(_groupByElement.getDateScale().equals("EveryMonth")){
      begin.add(Calendar.MONTH,1);
      end.setTime(begin.getTime());
      end.add(Calendar.MONTH,1);
      end.add(Calendar.DAY_OF_MONTH,-1);

      end.set(Calendar.HOUR_OF_DAY,23);
      end.set(Calendar.MINUTE,59);
      end.set(Calendar.SECOND,59);
      end.set(Calendar.MILLISECOND,999);
    }

    // Calendar.HOUR adds hours the same way as HOUR_OF_DAY when used with add.
    if(_groupByElement.getDateScale().equals("EveryHour")){
      begin.add(Calendar.HOUR,1);
      end.add(Calendar.HOUR,1);
    }

    if(_groupByElement.getDateScale().equals("EveryMinute")){
      begin.add(Calendar.MINUTE,1);
      end.add(Calendar.MINUTE,1);
    }

    // Weeks keep their Monday-to-Sunday span because both bounds move by exactly seven days.
    if(_groupByElement.getDateScale().equals("EveryWeek")){
      begin.add(Calendar.DATE,7);        
      end.add(Calendar.DATE,7);      
    }
    // Same recomputation as the monthly case: begin 1 Jan becomes 1 Apr and end becomes 30 Jun
    // 23:59:59.999.
    if(_groupByElement.getDateScale().equals("EveryQuarter")){
      begin.add(Calendar.MONTH,3);
      end.setTime(begin.getTime());
      end.add(Calendar.MONTH,3);
      end.add(Calendar.DAY_OF_MONTH,-1);

      end.set(Calendar.HOUR_OF_DAY,23);
      end.set(Calendar.MINUTE,59);
      end.set(Calendar.SECOND,59);
      end.set(Calendar.MILLISECOND,999);        
    }
    // Shifting both bounds by a year keeps begin on 1 Jan and end on 31 Dec.
    if(_groupByElement.getDateScale().equals("EveryYear")){
      begin.add(Calendar.YEAR,1);
      end.add(Calendar.YEAR,1);
    } 
  }

  /**
   * Aligns begin to the start of the period containing its current time and sets end to that
   * period's last millisecond; an unrecognised scale leaves both calendars untouched.
   */
  public static void setInitTimePeriodBeginEnd (GroupByElement _groupByElement, Calendar begin, Calendar end) {

    if(_groupByElement.getDateScale().equals("EveryDay")){

      begin.set(Calendar.HOUR_OF_DAY,0);
      begin.set(Calendar.MINUTE,0);
      begin.set(Calendar.SECOND,0);
      begin.set(Calendar.MILLISECOND,0);
      end.setTime(begin.getTime());
      end.set(Calendar.HOUR_OF_DAY,23);
      end.set(Calendar.MINUTE,59);
      end.set(Calendar.SECOND,59);
      end.set(Calendar.MILLISECOND,999);
    }

    if(_groupByElement.getDateScale().equals("EveryMonth")){
      begin.set(Calendar.DAY_OF_MONTH,1);
      begin.set(Calendar.HOUR_OF_DAY,0);
      begin.set(Calendar.MINUTE,0);
      begin.set(Calendar.SECOND,0);
      begin.set(Calendar.MILLISECOND,0);
      end.setTime(begin.getTime());
      end.add(Calendar.MONTH,1);
      end.add(Calendar.DAY_OF_MONTH,-1);
      end.set(Calendar.HOUR_OF_DAY,23);
      end.set(Calendar.MINUTE,59);
      end.set(Calendar.SECOND,59);
      end.set(Calendar.MILLISECOND,999);
    }

    if(_groupByElement.getDateScale().equals("EveryHour")){
      begin.set(Calendar.MINUTE,0);
      begin.set(Calendar.SECOND,0);
      begin.set(Calendar.MILLISECOND,0);
      end.setTime(begin.getTime());
      end.set(Calendar.MINUTE,59);
      end.set(Calendar.SECOND,59);
      end.set(Calendar.MILLISECOND,999);
    }

    if(_groupByElement.getDateScale().equals("EveryMinute")){
      begin.set(Calendar.SECOND,0);
      begin.set(Calendar.MILLISECOND,0);
      end.setTime(begin.getTime());
      end.set(Calendar.SECOND,59);
      end.set(Calendar.MILLISECOND,999);
    }


    if(_groupByElement.getDateScale().equals("EveryWeek")){
      // (DAY_OF_WEEK + 5) % 7 is the number of days since Monday: Monday (2) gives 0, Wednesday
      // (4) gives 2, Sunday (1) gives 6, so begin lands on the Monday of that week.
      begin.add(Calendar.DATE, -((begin.get(Calendar.DAY_OF_WEEK) + 5) % 7));
      begin.set(Calendar.HOUR_OF_DAY,0);
      begin.set(Calendar.MINUTE,0);
      begin.set(Calendar.SECOND,0);
      begin.set(Calendar.MILLISECOND,0);
      end.setTime(begin.getTime());
      end.add(Calendar.DATE,6);
      end.set(Calendar.HOUR_OF_DAY,23);
      end.set(Calendar.MINUTE,59);
      end.set(Calendar.SECOND,59);
      end.set(Calendar.MILLISECOND,999);
    }
    if(_groupByElement.getDateScale().equals("EveryQuarter")){
      // The day is set to 1 before the month changes, so a date such as 31 May cannot roll over
      // into the next month when moved to 30-day April.
      begin.set(Calendar.DAY_OF_MONTH,1);
      // The checks run in sequence, but after one matches the month is the first of its quarter,
      // so none of the later checks can match again.
      if(begin.get(Calendar.MONTH) == Calendar.JANUARY || begin.get(Calendar.MONTH) == Calendar.FEBRUARY || begin.get(Calendar.MONTH) == Calendar.MARCH){
        begin.set(Calendar.MONTH, Calendar.JANUARY);
      }
      if(begin.get(Calendar.MONTH) == Calendar.APRIL || begin.get(Calendar.MONTH) == Calendar.MAY || begin.get(Calendar.MONTH) == Calendar.JUNE){
        begin.set(Calendar.MONTH, Calendar.APRIL);
      }              
      if(begin.get(Calendar.MONTH) == Calendar.JULY || begin.get(Calendar.MONTH) == Calendar.AUGUST || begin.get(Calendar.MONTH) == Calendar.SEPTEMBER){
        begin.set(Calendar.MONTH, Calendar.JULY);
      } 
      if(begin.get(Calendar.MONTH) == Calendar.OCTOBER || begin.get(Calendar.MONTH) == Calendar.NOVEMBER || begin.get(Calendar.MONTH) == Calendar.DECEMBER){
        begin.set(Calendar.MONTH, Calendar.OCTOBER);
      }
      begin.set(Calendar.HOUR_OF_DAY,0);
      begin.set(Calendar.MINUTE,0);
      begin.set(Calendar.SECOND,0);
      begin.set(Calendar.MILLISECOND,0);
      end.setTime(begin.getTime());
      end.add(Calendar.MONTH,3);
      end.add(Calendar.DAY_OF_MONTH,-1);
      end.set(Calendar.HOUR_OF_DAY,23);
      end.set(Calendar.MINUTE,59);
      end.set(Calendar.SECOND,59);
      end.set(Calendar.MILLISECOND,999);
    }
    if(_groupByElement.getDateScale().equals("EveryYear")){
      begin.set(Calendar.MONTH,Calendar.JANUARY);
      begin.set(Calendar.DAY_OF_MONTH,1);
      begin.set(Calendar.HOUR_OF_DAY,0);
      begin.set(Calendar.MINUTE,0);
      begin.set(Calendar.SECOND,0);
      begin.set(Calendar.MILLISECOND,0);
      end.setTime(begin.getTime());
      // December 31 is fixed, so the yearly end needs no month arithmetic.
      end.set(Calendar.MONTH,Calendar.DECEMBER);
      end.set(Calendar.DAY_OF_MONTH,31);
      end.set(Calendar.HOUR_OF_DAY,23);
      end.set(Calendar.MINUTE,59);
      end.set(Calendar.SECOND,59);
      end.set(Calendar.MILLISECOND,999);
    }

  }

  /**
   * Removes only this handler's own entries from the shared map.
   */
  @Override
  @SuppressWarnings("deprecation")
  protected void finalize() throws Throwable {
    // Marks the handler cancelled and closes its connection before dropping it from the job map.
    this.myCancelCalculation = true;
    try {
      if (!this.myConnection.isClosed()) {
        this.myConnection.close();
      }
    } catch (Exception ex) {
      Tracer.log(ex);
    }
    myRunningJobs.values().removeAll(java.util.Collections.singleton(this));
    super.finalize();
  }

  /**
   * Uploads the bundled default report archive from the configuration directory into the root
   * folder of the file manager, using the user's import module command as the file type.
   */
  static void importDefaultReports(String _user) {
    try {
      if(Tracer.isDebugEnabled()) {
        Tracer.debug("Import default reports");
      }
      
      File reportsFile = new File(IBISController.getIBISConfDirectory(), DEFAULT_ADMIN_REPORTS_ZIP).getCanonicalFile();
      
      String fileName = reportsFile.getName();
      // The file type passed to uploadFile is the import command, which routes the archive to
      // report import instead of storing a plain file.
      String fileType = ImportServiceRequestHandler.getImportModuleCommand(_user);
      
      IBISFileManager fm = ServerComponentRegistry.getInstance().getFileManager();
      
      ByteArrayOutputStream outputStream = IBISUtilsHandler.readStream(new FileInputStream(reportsFile));
      
      fm.uploadFile("root", null, null, fileName, fileType, outputStream.toByteArray());
    } catch (VelnonexException ex) {
      // A VelnonexException whose error key is ImportData is ignored silently; any other error
      // key, and any I/O failure, is logged as an error and not rethrown.
      if(!"ImportData".equals(ex.getErrorKey())) {
        Tracer.error("Default reports not imported: ", ex);
      }
    } catch (IOException ex) {
      Tracer.error("Default reports not imported: ", ex);
    }
  }

  /**
   * Result set layout: the group-by value sits at JDBC column GROUP_BY_ELEM_INDEX + 1, and
   * measures start MEASURE_START_INDEX columns after it.
   */
  private static final int GROUP_BY_ELEM_INDEX = 0;
  private static final int MEASURE_START_INDEX = 1;

}
