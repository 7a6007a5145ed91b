/*
 * Runs configured database operations for a plugin host in one of three modes, chosen on each call
 * to execute: archive processing, event listening, or carrying out the insert, update, delete,
 * select or stored-procedure verb of an XML input message. Each call first runs init, which reads
 * the plugin properties and the XML configuration into structure descriptions. It then borrows a
 * connection from a Tomcat JDBC pool, shared by all instances through a static map, runs the
 * session scripts and dispatches to the mode. In operator mode, doVerbFor turns each business
 * object into a SQLStmtDef through the build methods. The statement text may carry the prefix
 * markers '*', '#' or '$', which executeSQL reads to choose its path and to recurse into child
 * tables. Results are flattened by writeOut into the output stream; the connection is committed,
 * rolled back on any failure, and closed in every case.
 */
package com.velnonex.ibis.plugins.dbobject;

import com.velnonex.ibis.common.database.DatabaseProductName;
import com.velnonex.ibis.plugins.I_IBIS_SC_PluginInterface;
import com.velnonex.ibis.plugins.dbobject.utils.BusObject;
import com.velnonex.ibis.plugins.dbobject.utils.DBObjectConnException;
import com.velnonex.ibis.plugins.dbobject.utils.DBStructureDescription;
import com.velnonex.ibis.plugins.dbobject.utils.EventDetection;
import com.velnonex.ibis.plugins.dbobject.utils.FieldDef;
import com.velnonex.ibis.plugins.dbobject.utils.ProcessArchiveEvents;
import com.velnonex.ibis.plugins.dbobject.utils.SQLStmtDef;
import com.velnonex.ibis.plugins.dbobject.utils.TableDef;
import com.velnonex.ibis.plugins.utils.IBISPluginPropertyHandler;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.data.PasswordManagerData;
import com.velnonex.ibis.server.log.VelnonexGenericTableDef;
import com.velnonex.ibis.server.utils.ModuleChangeListener;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.ISFastProperties;
import com.velnonex.ibis.utils.ISProperties;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.jdbc.IBISJDBC;
import com.velnonex.ibis.utils.property.PropertyHelper;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.property.type.XMLDocumentProperty;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.lang.management.ManagementFactory;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;

import org.apache.tomcat.jdbc.pool.DataSource;
import org.apache.tomcat.jdbc.pool.PoolProperties;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.XPath;
import org.dom4j.io.SAXReader;

/**
 * Connector plugin to access database objects.
 */
public class DBObjectConnector implements I_IBIS_SC_PluginInterface {

  /**
   * Part of the sign that tags every log line and of the banner logged at the start of execute.
   */
  public final String version = "1.6.3";

  private static final String EXECUTE_SQL_MSG = "::executeSQL: ";

  /**
   * One pending row of the event table, held in the static eventQueue until a listener call
   * handles it. Events are ordered by retrieveTimeStamp alone, so execute can put the queue into a
   * TreeSet and take this connector's oldest event first.
   */
  public class DboListenerEvent implements Comparable {

    /**
     * Holds the sign of the connector that queued the event, not its plugin ID, because
     * addNewEventsToQueue passes sign here; execute and addNewEventsToQueue compare against sign
     * when they pick out their own events.
     */
    String pluginID;
    String eventID;
    String verb;
    String structureName;
    /**
     * Nine slots, filled in order from the columns pk1 to pk9; getBusObject maps slot i-1 to the
     * field whose primary-key index is i, and null or empty slots are skipped.
     */
    String[] primaryKeys;
    /**
     * Milliseconds taken from the retrieve_time column; this is the only sort key used by
     * compareTo.
     */
    long retrieveTimeStamp;

    public DboListenerEvent( String pluginID, String eventID, String verb, String structureName, String[] primaryKeys, long retrieveTimeStamp){
      this.pluginID = pluginID;
      this.eventID = eventID;
      this.verb = verb;
      this.structureName = structureName;
      this.primaryKeys = primaryKeys;
      this.retrieveTimeStamp = retrieveTimeStamp;
    }

    /**
     * Orders events ascending by retrieve time, e.g. an event with 1000 comes before one with
     * 2000. The argument is cast without a check, so comparing with any other type throws
     * ClassCastException.
     */
    @Override
    public int compareTo( Object o ){
      if (this.retrieveTimeStamp < ((DboListenerEvent)o).retrieveTimeStamp){
        return -1;
      }
      else if(this.retrieveTimeStamp > ((DboListenerEvent)o).retrieveTimeStamp){
        return 1;
      }
      else if(this.retrieveTimeStamp == ((DboListenerEvent)o).retrieveTimeStamp) {
        return 0;
      }
      return 0;
    }
  }


  /** Tomcat connection pools, key: DBMS URL + user + autocommit */
  protected static Hashtable<String,DataSource> __DBMS_pool = new Hashtable<String,DataSource>();
  /**
   * The pool that conn was borrowed from on the current call, taken from __DBMS_pool by
   * setupDataSource; getPoolStatistic reads it for debug logging.
   */
  private DataSource __connection_pool;

  /**
   * Static, so every connector instance in the JVM shares it. Keys are sign + SEPERATOR1 + event
   * ID, so two connectors can queue the same event ID without colliding; execute holds this map's
   * monitor while it polls, sorts and removes entries.
   */
  public static Hashtable<String, DboListenerEvent> eventQueue = new Hashtable<String, DboListenerEvent>();

  public static final IBISTracer Tracer = IBISTracer.getTracer(DBObjectConnector.class);

  /**
   * Joins sign and event ID into eventQueue keys; execute, addNewEventsToQueue and getBusObject
   * must all build the key this same way, or a removal misses its entry.
   */
  static final String SEPERATOR1 = "#@#@@@#@#";

  /**  identifies this plugin in the logs */
  private String sign       		  = null;

  /**  plugin Id set in the configdialog */
  public String ID 					      = null;

  /**  used to connect to the database: name of the class */
  private String driverClass 		  = null;

  /**  used to connect to the database: URL of the database*/
  private String dbURL 				    = null;

  /**  used to connect to the database: the user to access the database  */
  private String user 				    = null;

  /**  used to connect to the database: the password to access the database */
  private String passwd 				  = null;

  /**  name OR source of the script file */
  private String configFileName 		= null;

  /**  if true the connector acts as a inbound connector */
  private boolean in_               = false;

  /**  if true the connector act as a outbound connector */
  private boolean out_              = false;

  /**  if true, the connector works as Archive Processing */
  private boolean apMode            = false;

  /**  For listener - name of the event table to get events from */
  private String eventTable			    = "";

  /**  For listener - name of the archive table to put processed events to */
  private String archiveEventTable  = "";

  /**  if true the connector get the xml-config-script form an external URL (see next field) */
  private boolean useExternalScript = false;

  /**  the sql expression for each target DBMS to get actual timestamp */
  private String dateFunc			    	= null;

  /**
   * Read from the autoCommit property in init and used as the default autocommit of a newly built
   * pool in getPoolProperties.
   */
  private boolean isAutoCommit      = false;

  /**  will get passed to the jdbc connection*/
  private Properties connProps			= new Properties();

  /**  the connection to the database */
  private Connection conn           = null;

  /**  the event-detection instance */
  private EventDetection event      = null;

  /**  the ArchiveProcessing instance(struct.) */
  private ProcessArchiveEvents archive = null;

  /**  if true, the result is written to the output stream */
  private boolean writeOut 			    = false;

  /**
   *  DBStructureDescriptions from config-script.
   *  Key: (String) is name of structure
   *  Value:  struture {@link DBStructureDescription}
   */
  private Hashtable dbStructureDescriptions = new Hashtable();

  /**  @see  DBStructureDescription */
  private DBStructureDescription dbs;

  /**
   *  sql statements to initialize database sessions
   *  Key: is order of sql operation ascending
   *  value is script
   */
  private Hashtable initSessionScripts 	    = new Hashtable();

  /**  the lower case verb of the current request */
  private String sVerb;

  /**
   * Set from pool.validationQuery in init and handed to the pool as is; the default is an empty
   * string.
   */
  private String validationQuery = "";

  /**
   * Lower-cased ISModuleName system property, set in execute before setupDataSource runs, because
   * it ends the MBean name built in registerOrUnregisterTomcatCpMbeans.
   */
  private String moduleName = "";

  private static final String TRUE = "true";

  private static final String FALSE = "false";

  /**
   * Wraps the pool properties in a new Tomcat JDBC DataSource; the pool behind it is created
   * later, in registerOrUnregisterTomcatCpMbeans.
   */
  private DataSource createDataSource(PoolProperties poolProperties){
    return new DataSource(poolProperties);
  }


  /** Reports the statistic of the current connection pool (used for debug logging) */
  public String getPoolStatistic(){
    // Reports only the pool used by the last execute call; before the first call the field is null
    // and the else text is returned.
    if ( __connection_pool != null)
      return  "connection pool for this DBMS - active: " + __connection_pool.getNumActive() +
                                      " idle:" + __connection_pool.getNumIdle() + "  Tests: " + __connection_pool.getNumTestsPerEvictionRun() +
                                      " DBMS:" + dbURL;
    else
      return  "connection pool for this DBMS IS EMPTY ! DBMS:" + dbURL;
  }

  /** To check if dbms container exsist for this connectURI, user and autocommit  - Creates dbms container ( Tomcat Connectionpool ) if we not find inside Hashtable __DBMS_pool
   * @throws  VelnonexException  */
  public DataSource setupDataSource(String connectURI, String user, boolean autoCommit, Properties properties) throws VelnonexException {

    // Loads the driver class set by init, so init must run first. Any failure here or below,
    // including a badly formatted pool property number, is logged and rethrown as
    // VelnonexException carrying only the text of the cause.
    try {
      Tracer.debug(sign + "::execute setupDataSource - connectURI:" + connectURI + " user:" + user + " autoCommit:" + autoCommit );
      Class.forName(this.driverClass);

      // The pool key is the URL, the user (empty when null) and the autocommit flag, joined
      // without separators; e.g. URL 'jdbc:x', user 'u' and false give 'jdbc:xufalse'. execute
      // always passes false here.
      String connectionInstanceId = connectURI + (user == null ? "" : user) + autoCommit;
      //read jmx status once
      boolean jmxEnabled = Boolean.parseBoolean(properties.getProperty("pool.jmxEnabled"));

      // The map is static, so all connector instances with the same key share one pool. The pool
      // properties of whichever instance creates the pool are used, and later property changes
      // take no effect until the module change listener clears the map.
      DataSource dataSource = __DBMS_pool.get( connectionInstanceId );
      if ( dataSource == null ){
        //only when a new datasource is created the properties are read
        PoolProperties poolProperties = getPoolProperties(properties);
        dataSource = createDataSource(poolProperties);
        Tracer.debug( "ADD connection-pool to DBMS-pool - DBMS identifier:" + connectionInstanceId );
        __DBMS_pool.put( connectionInstanceId, dataSource );
      }
      else {
        Tracer.debug( "GOT connection-pool by DBMS-pool - DBMS identifier:" + connectionInstanceId );
      }

      // Runs for both new and cached pools, so MBean registration follows the jmxEnabled value of
      // the current call.
      registerOrUnregisterTomcatCpMbeans(dataSource, jmxEnabled);

      return dataSource;

    } catch (Throwable t ) {
      Tracer.fatal("setupDataSource", t );
      throw new VelnonexException( t.toString() );
    }
  }

  /**
   * Creates the connection pool and registers or unregisters its MBean for JMX monitoring.
   *
   * @param dataSource - the queried data source
   * @param jmxEnabled - a flag to register/unregister MBeans for the connection pool monitoring
   * @throws VelnonexException - if the connection pool cannot be created or
   *                           there are some problems during register/unregister MBeans for the connection pool monitoring
   */
  private void registerOrUnregisterTomcatCpMbeans( DataSource dataSource, boolean jmxEnabled) throws VelnonexException {
    //create connection pool
    try {
      // createPool is called on every setupDataSource call, for cached pools as well; a
      // SQLException from it becomes VelnonexException with the key
      // ErrorCreateTomcatConnectionPool.
      dataSource.createPool();
    } catch (SQLException e) {
      throw new VelnonexException("ErrorCreateTomcatConnectionPool", e);
    }

    MBeanServer mBeanServer;
    try {
      // The name is fixed except for the module name appended after path=/, so all pools used by
      // one module share one MBean name; while JMX stays enabled, the isRegistered check keeps the
      // first registered pool under that name.
      String mbeanName = "tomcat.jdbc:name=\"jdbc/DBOConnector\",engine=Catalina,type=ConnectionPool,host=localhost,class=org.apache.tomcat.jdbc.pool.DataSource,path=/"
              + moduleName ;
      ObjectName connectionPoolName = new ObjectName(mbeanName);

      mBeanServer = ManagementFactory.getPlatformMBeanServer();

      //register jmx data
      if( jmxEnabled ){
        // no op if the MBean is already registered
        if(!mBeanServer.isRegistered( connectionPoolName )){
          // Registers the pool's JMX view, not the DataSource object itself.
          mBeanServer.registerMBean(dataSource.getPool().getJmxPool(), connectionPoolName);
        }
      } else if(mBeanServer.isRegistered( connectionPoolName )){
        // With JMX turned off, an MBean left under this name from an earlier call is removed;
        // InstanceNotFoundException is rethrown with the key ErrorUnregisterMBean.
        try {
          //unregister previously registered MBeans
          mBeanServer.unregisterMBean(connectionPoolName);
        } catch ( InstanceNotFoundException e) {
          throw new VelnonexException("ErrorUnregisterMBean", e);
        }
      }
    } catch (MalformedObjectNameException | InstanceAlreadyExistsException | NotCompliantMBeanException | MBeanRegistrationException e) {
      throw new VelnonexException("ErrorRegisterMBean", e);
    }

  }


  /**
   * Builds the pool properties for a new data source
   * @return the pool properties
   */
  private PoolProperties getPoolProperties(Properties properties){
    // Starts from the Tomcat defaults. Each readProperty call falls back to the default value read
    // from this same object when its key is missing, so only the keys given in the plugin
    // properties change anything.
    PoolProperties poolProperties = new PoolProperties();
    // URL, credentials, driver and autocommit come from the fields filled by init, not from the
    // arguments of setupDataSource.
    poolProperties.setUrl(dbURL);
    poolProperties.setUsername(user);
    poolProperties.setPassword(passwd);
    poolProperties.setDriverClassName(driverClass);
    poolProperties.setDefaultAutoCommit(isAutoCommit);

    // Numbers are parsed strictly: a value such as 'ten' or '10 ' throws NumberFormatException,
    // which setupDataSource wraps into VelnonexException.
    poolProperties.setMaxActive( readProperty( properties, "pool.maxActive", poolProperties.getMaxActive() ) );
    poolProperties.setMaxWait( readProperty( properties, "pool.maxWait", poolProperties.getMaxWait() ) );
    poolProperties.setMaxIdle( readProperty( properties, "pool.maxIdle", poolProperties.getMaxIdle() ) );
    poolProperties.setMinEvictableIdleTimeMillis( readProperty( properties, "pool.minEvictableIdleTimeMillis", poolProperties.getMinEvictableIdleTimeMillis() ) );
    poolProperties.setMinIdle( readProperty( properties, "pool.minIdle", poolProperties.getMinIdle() ) );
    // Boolean keys never fail: any text other than 'true', in any case, means false.
    poolProperties.setTestOnBorrow( readProperty( properties, "pool.testOnBorrow", poolProperties.isTestOnBorrow() ) );
    poolProperties.setTestOnReturn( readProperty( properties, "pool.testOnReturn", poolProperties.isTestOnReturn() ) );
    poolProperties.setTestWhileIdle( readProperty( properties, "pool.testWhileIdle", poolProperties.isTestWhileIdle() ) );
    poolProperties.setTestOnConnect( readProperty( properties, "pool.testOnConnect", poolProperties.isTestOnConnect() ) );
    poolProperties.setTimeBetweenEvictionRunsMillis( readProperty( properties, "pool.timeBetweenEvictionRunsMillis", poolProperties.getTimeBetweenEvictionRunsMillis() ) );
    poolProperties.setValidationQuery( validationQuery );
    // Lets code reach the driver's own connection behind the pool's wrapper.
    poolProperties.setAccessToUnderlyingConnectionAllowed(true);
    poolProperties.setValidationInterval( readProperty( properties, "pool.validationInterval", poolProperties.getValidationInterval() ) );
    poolProperties.setValidationQueryTimeout( readProperty( properties, "pool.validationQueryTimeout", poolProperties.getValidationQueryTimeout() ) );
    poolProperties.setMaxAge(readProperty(properties, "pool.maxAge", poolProperties.getMaxAge()));
    // The ConnectionState interceptor caches connection settings such as autocommit on pooled
    // connections.
    poolProperties.setJdbcInterceptors("ConnectionState");
    // The same pool.jmxEnabled key is read separately by setupDataSource to decide on MBean
    // registration.
    poolProperties.setJmxEnabled(readProperty(properties, "pool.jmxEnabled", poolProperties.isJmxEnabled()));

    return poolProperties;
  }

  /**
   * read the property &gt;propertyName&lt; from the passed properties,
   * or use the default value otherwise
   *
   * @param properties the properties to read from
   * @param propertyName the name of the property to read from the passed properties
   * @param defaultValue the default value to use, if the requested &gt;propertyName&lt; does not exist
   * @return the read parameter from the passed &gt;properties&lt;, or <code>defaultValue</code>
   */
  private int readProperty( Properties properties, String propertyName, int defaultValue ){
    String property = properties.getProperty( propertyName );
    if( property != null ){
      // A value that is present but not numeric throws NumberFormatException instead of falling
      // back to the default; an empty string counts as present and throws too.
      return Integer.parseInt( property );
    } else {
      return defaultValue;
    }
  }

  /**
   * read the property &gt;propertyName&lt; from the passed properties,
   * or use the default value otherwise
   *
   * @param properties the properties to read from
   * @param propertyName the name of the property to read from the passed properties
   * @param defaultValue the default value to use, if the requested &gt;propertyName&lt; does not exist
   * @return the read parameter from the passed &gt;properties&lt;, or <code>defaultValue</code>
   */
  private long readProperty( Properties properties, String propertyName, long defaultValue ){
    String property = properties.getProperty( propertyName );
    if( property != null ){
      // Same rule for longs: '30000' gives 30000L, while 'x' or '' throws.
      return Long.parseLong( property );
    } else {
      return defaultValue;
    }
  }

  /**
   * read the property &gt;propertyName&lt; from the passed properties,
   * or use the default value otherwise
   *
   * @param properties the properties to read from
   * @param propertyName the name of the property to read from the passed properties
   * @param defaultValue the default value to use, if the requested &gt;propertyName&lt; does not exist
   * @return the read parameter from the passed &gt;properties&lt;, or <code>defaultValue</code>
   */
  private boolean readProperty( Properties properties, String propertyName, boolean defaultValue ){
    String property = properties.getProperty( propertyName );
    if( property != null ){
      // Never throws: 'TRUE' gives true, while 'yes' or '1' gives false.
      return Boolean.parseBoolean( property );
    } else {
      return defaultValue;
    }
  }

  /**
   * resets all connection pools on module changes
   */
  private static final ModuleChangeListener __moduleChangeListener = new MyModuleChangeListener();


  /** Creates the business objects from the children of the Data element */
  public Vector<BusObject> createBusinesObjects( Element el ) throws VelnonexException{

    // Expects a root element with MetaData and Data children. Every child of Data becomes one
    // BusObject that shares the same verb and structure name and gets its own element name, in
    // document order. A missing section throws VelnonexException, and an empty Data element yields
    // an empty vector.
    Vector<BusObject> businesObjects = new Vector<BusObject>();

    // children
    Element data = el.element("Data");

    if (data==null){
      throw new VelnonexException("Element 'Data' not found as child of root element.");
    }

    Element metaData = el.element("MetaData");
    if (metaData==null){
      throw new VelnonexException("Element 'MetaData' not found as child of root element.");
    }

    //------------------------ Values from <Metadata> Section  --------------------------------------------
    Element dbVerbElement = metaData.element("DBVerb");

    if (dbVerbElement==null){
      throw new VelnonexException("Element 'DBVerb' not found as child of 'MetaData' element.");
    }

    // Only trimmed here; execute lower-cases the first object's verb before validating it.
    String dbVerb = dbVerbElement.getTextTrim();


    Element dbStructElement = metaData.element("DBStructureName");
    if (dbStructElement==null){
      throw new VelnonexException("Element 'DBStructureName' not found as child of 'MetaData' element.");
    }

    String dbStructName = metaData.element("DBStructureName").getTextTrim();
    //------------------------ Values from <Metadata> Section  -----  END ----------------------------------

    //------------------------ Values from <Data Section>  ---------------------------

    List<Element> boList = data.elements();    //  get all child business objects from our element object
    int countOfBOs = boList.size();

    Tracer.debug("reading " + countOfBOs + " xml BusinesObjects:");
    //  fetch all child business objects
    for (Element bo : boList) {
      businesObjects.add( new BusObject( dbVerb, dbStructName, bo.getName(), bo ) );
    }
    //------------------------ Values from <Data Section>  ---------------------------  END -----

    if ( Tracer.isDebugEnabled() ){
      Tracer.debug("reading " + countOfBOs + " xml BusinesObjects done.");
    }
    return businesObjects;
  }



  /**
   * Executes the connector: archive processing, event listening or
   * processing of the business objects of the input message.
   *
   * @param inStream the input messages
   * @param propStream the property messages (plugin properties and system properties)
   * @param outStream the output messages
   * @param propOutStream the output property messages
   *
   * @throws   VelnonexException if an exception occures
   */
  @Override
  public void execute(InputStream[] inStream, InputStream[] propStream, OutputStream[] outStream, OutputStream[] propOutStream)
            throws VelnonexException {

    // The steps run in a fixed order: property checks, init, module name, pool setup, connection,
    // session scripts, then exactly one mode. Whatever happens, the borrowed connection is closed
    // in the finally block.
    if (Tracer.isDebugEnabled()) Tracer.debug("EXECUTE DBOCONNECTOR "+version+" #########");

    try {
      // Only the property streams are checked; outStream is first used when results are written.
      checkIn(propStream, outStream);

      IBISPluginPropertyHandler props = new IBISPluginPropertyHandler(propStream[0]);

      Properties properties = props.toProperties();

      // init runs on every call and must come before setupDataSource, because the pool properties
      // are taken from the fields it fills.
      init(props);

      // The second property stream carries the system properties; only ISModuleName is read from
      // it.
      ISProperties systemPropertyHandler = new ISFastProperties(propStream[1]);
      moduleName = systemPropertyHandler.getProperty("ISModuleName");

      if( moduleName != null ) {
          moduleName = moduleName.toLowerCase();
      }
      // the registration is enough, no need to keep the reference to the listener
      if (IBISController.isControllerCreated()) {
        // Registers the shared static listener under this module name on every call; when
        // notified, it closes every pool in the static map, not only this module's.
        ServerComponentRegistry.getInstance().getEventManager().getModuleChangeInformer().addModuleChangeListenerByName(moduleName, __moduleChangeListener);
      }

      boolean eventListener = false;

      if (!apMode) {
    	  // Listener mode applies only when the input is missing or empty and the connector is
    	  // inbound but not outbound, e.g. InputConnector true, OutputConnector false and an empty
    	  // stream. A missing input in any other non-archive setup is an error, while a present
    	  // but empty stream falls through to XML parsing.
    	  if ((inStream == null || inStream.length < 1 || inStream[0] == null || inStream[0].available() == 0) && in_ && !out_) {
          eventListener = true;
        }
        else if (inStream == null || inStream.length < 1 || inStream[0] == null) {
          //not eventlistener case
          throw new VelnonexException("Missing input messages.");
        }
      }

      /**  establish the dbms connection with the dbms pool*/
      __connection_pool = setupDataSource(this.dbURL, this.user, false, properties);
      Tracer.debug("Pool Statistic before getConnection from pool: " + getPoolStatistic());
      // Borrowed for this call and returned to the pool by the close in finally; every helper
      // below works on this field, so they only work while execute holds a connection.
      conn = __connection_pool.getConnection();
      Tracer.debug("Pool Statistic after getConnection from pool: " + getPoolStatistic());

      // Session scripts run on every borrowed connection before any statement of the request.
      doInitSessionScripts();

      if (apMode) {

        if (Tracer.isDebugEnabled()) Tracer.debug("Started in archive processing mode");

        if (this.archive == null) {
          throw new VelnonexException("Archive processing descriptor is not initialized.");
        }

        //find structure to get some info from
        dbs = (DBStructureDescription) this.dbStructureDescriptions.get(this.archive.getDBStrucName());

        if (dbs == null) {
          throw new VelnonexException("No DBStructureDescription found.");
        }


        // Archive rows are written out as select results of the archive structure.
        this.sVerb = "select";

        // processArchiveEvents commits or rolls back by itself and does not throw for database
        // errors, so this mode ends normally even when archiving failed.
        processArchiveEvents(dbs, this.archive.getDeleteArchiveEventsOlderThen(), outStream[0]);

      }
      else if (eventListener) {

        // The static queue stays locked across polling, sorting and removal, so concurrent
        // listener calls cannot pick the same queued event.
        synchronized (eventQueue) {

        if (Tracer.isDebugEnabled()) Tracer.debug("Started in Event Listener mode");

        /** * * * * * * * *  poll/listen for new event table ....   */
        this.addNewEventsToQueue();
        // handle the events in the order of their retrieve time
        Set<DboListenerEvent> sortedEvents = new TreeSet<DboListenerEvent>();
        // The queue holds the events of all connector instances; they are sorted by retrieve time
        // through compareTo and then filtered by sign below.
        Enumeration e = eventQueue.elements();
        while(e.hasMoreElements()){
          sortedEvents.add((DboListenerEvent)e.nextElement());
        }
        Iterator eventIterator = sortedEvents.iterator();
        while(eventIterator.hasNext()){
          DboListenerEvent listenerEvent = (DboListenerEvent)eventIterator.next();
          // Only the oldest event of this connector is handled per call; the break leaves the rest
          // queued for later calls, and addNewEventsToQueue loads no new rows while any of them
          // remain.
          if(this.sign.equals(listenerEvent.pluginID)){
            Tracer.debug("handle Event:" + this.sign + DBObjectConnector.SEPERATOR1 + listenerEvent.eventID);

            // getBusObject archives the event row and commits; when the row can't be found it also
            // removes the queue entry before throwing.
            BusObject bObj = this.getBusObject(listenerEvent);
            dbs = (DBStructureDescription) this.dbStructureDescriptions.get( bObj.getDBStrucName() );
            if (dbs == null) {
              throw new VelnonexException("No DBStructureDescription found.");
            }

            // Wrapped as a one-element list inside a one-element vector, the shape that writeOut
            // flattens.
            Vector<ArrayList> vec_al = new Vector<ArrayList>();
            ArrayList al = new ArrayList();
            vec_al.add(al);
            al.add(bObj);

            Vector<BusObject> bos = new Vector<BusObject>();
            bos.add(bObj);

            // writeOut reads the dbs field, which has just been set from the event's structure.
            writeOut(vec_al, outStream[0]);


            // Removed only after the output was written; if writeOut throws, the entry stays
            // queued and comes up again on the next call.
            eventQueue.remove(this.sign + DBObjectConnector.SEPERATOR1 + listenerEvent.eventID);
            //break loop after just one element
            break;
          }

        }
           // Returns from inside the lock; the finally block still closes the connection.
           return;
       }
      }
      else {

        if(Tracer.isDebugEnabled()) Tracer.debug("Started in BusinessObjects operator mode");

        // Operator mode: the whole first input stream is parsed with dom4j into one document.
        SAXReader reader = new SAXReader();
        Tracer.debug("READ INPUT STREAM DOM");
        Document aDoc = reader.read(inStream[0]);
        Tracer.debug("READ INPUT STREAM DOM done.");

        Tracer.debug("CREATE BUSINESS OBJECTS");
        // read BOs from XML (dom4j) with prepared Structure (DBStructure...)
        Vector<BusObject> bo = createBusinesObjects(aDoc.getRootElement());
        Tracer.debug("CREATE BUSINESS OBJECTS done.");

        // The structure and verb of the first object apply to every object of the message.
        dbs = (DBStructureDescription) this.dbStructureDescriptions.get( bo.get(0).getDBStrucName() );
        if (dbs == null) {
          throw new VelnonexException("No DBStructureDescription found.");
        }


        // Verbs are compared in lower case; a '_exec_sp:' verb keeps its remaining text, which
        // becomes the procedure call, e.g. '_exec_sp:p(?,?)'.
        sVerb = bo.get(0).getDBVerb().toLowerCase().trim();
        if (!sVerb.equals("insert") && !sVerb.equals("update") && !sVerb.equals("delete") && !sVerb.equals("select")
            && !sVerb.startsWith("_exec_sp:")) {
          throw new VelnonexException("Invalid verb: " + sVerb);
        }

        // Failover applies only to insert and update when the structure enables automatic
        // conversion: a failed insert is retried as an update and a failed update as an insert,
        // after whatever rollback executeSQL already did.
        boolean failOver = false;
        String originalVerb = sVerb;
        if ((sVerb.equals("insert") || sVerb.equals("update")) && this.dbs.isAutoSQLConv()) {
          failOver = true;
        }

        // Built before the try so failover can rebuild from the same business objects; doVerbFor
        // also sets the writeOut flag for insert, select and procedure verbs.
        Vector<SQLStmtDef> sqlStatements = this.doVerbFor(sVerb, bo, dbs);


        Vector<ArrayList> vec_deleted_al = new Vector<ArrayList>();
        Vector<BusObject> vec_bObj = new Vector<BusObject>();
        Vector<BusObject> vec_deleted_bObj = new Vector<BusObject>();

        Tracer.debug(this.sign + "::execute: Processing request: " + sVerb);

        Vector<ArrayList> vec_al;

        try{
          // A deleted row can't be read afterwards, so the rows are selected first and used as the
          // output in place of the delete result, which executeSQL leaves empty. Calling doVerbFor
          // with select also sets writeOut, which is how a delete produces output.
          if(sVerb.equals("delete")){
              Tracer.debug("DELETE BO's - Reading all business objects for workflow output.");
              Vector<SQLStmtDef> selectDeletedSqlStatement = this.doVerbFor("select", bo, dbs);
              vec_deleted_al = this.executeSQL(selectDeletedSqlStatement, false);

              for(ArrayList deleted_al : vec_deleted_al){
                try{
                  ((BusObject) deleted_al.get(0)).setDBStrucName(dbs.getName());
                  vec_deleted_bObj.add((BusObject) deleted_al.get(0));
                } catch (Throwable t){
                  Tracer.log(t);
                }
              }
              Tracer.debug("DELETE BO's - Reading all business objects for workflow output DONE.");
          }

          Tracer.debug("PERFORM "+sVerb+" Operation on BO's :");
          vec_al = this.executeSQL(sqlStatements, false);

          // Each entry holds one statement's objects; only the first object gets the structure
          // name and is collected, and a failure here is only logged without stopping the request.
          for(ArrayList al : vec_al ){
            try{
              ((BusObject) al.get(0)).setDBStrucName(dbs.getName());
              vec_bObj.add((BusObject) al.get(0));
            } catch (Throwable t){
              Tracer.log(t);
            }
          }
          Tracer.debug("PERFORM "+sVerb+" Operation on BO's DONE.");

          if(sVerb.equals("delete")){
              vec_al = vec_deleted_al;
              vec_bObj = vec_deleted_bObj;
          }

          // After an update the rows are selected again, so the output shows the values as stored;
          // this select also sets writeOut.
          if (sVerb.equals("update")) {

            Vector<SQLStmtDef> selectChangesSqlStatement = this.doVerbFor("select", bo, dbs);
            vec_al = this.executeSQL(selectChangesSqlStatement, false);

            for(ArrayList al : vec_al){
              try{
                ((BusObject) al.get(0)).setDBStrucName(dbs.getName());
              } catch (Throwable t){
                Tracer.log(t);
              }
            }
          }

          // One commit covers every statement and child operation of the request.
          _COMMIT_();
        } catch (Exception e) {
          Tracer.error(this.sign + "::execute: " + e.toString(),e);
          // Without failover, the exception goes to the outer handler, which rolls back and wraps
          // it.
          if (!failOver){
            throw e;
          }

          // A failed insert becomes an update; otherwise the failed verb was update and becomes an
          // insert. A failure of the retry goes to the outer handler.
          if (originalVerb.equals("insert")) {
            Tracer.info(this.sign + "::execute: Processing failover request: update");
            sqlStatements = this.doVerbFor("update", bo, dbs);
          }
          else {
            Tracer.info(this.sign + "::execute: Processing failover request: insert");
            sqlStatements = this.doVerbFor("insert", bo, dbs);
          }

           // The output of a failover is the result of the retry, which for insert and update is
           // the list of input objects.
           vec_al = this.executeSQL(sqlStatements, false);

           for(ArrayList al : vec_al){
             try{
               ((BusObject) al.get(0)).setDBStrucName(dbs.getName());
             } catch (Throwable t){
               Tracer.log(t);
             }
           }
           _COMMIT_();
        }

        // The flag is set by doVerbFor; while it stays false, nothing is written and the output
        // stream is left open.
        if (this.writeOut) {
          /**  * * * * * * *  send result message   */
          this.writeOut(vec_al, outStream[0]);
          Tracer.info(this.sign + "::execute: Result BusObject is written out");

          /**   * * * * * * * * * * close stream   */
          try {
            outStream[0].flush();
            outStream[0].close();
          }
          catch (IOException e) {
            Tracer.error(this.sign + "::execute: Error during closing output stream: " + e.toString(),e);
          }
        }
      }
    }
    catch (Throwable t) {
      // Any failure in any mode is rolled back on the current connection and rethrown with only
      // the text of the cause.
      Tracer.error("execute: ",t);
      _ROLLBACK_();
      throw new VelnonexException(t.toString());
    }
    finally {
      // Returns the borrowed connection to the pool; the field keeps its reference afterwards.
      try{
        if ( conn != null )
             conn.close();
      }
      catch (SQLException ex){
        Tracer.log(ex);
      }
      Tracer.debug( "DBO DONE - Pool Statistic after close connection: " + getPoolStatistic());
    }
  }

  /**
   * Commits conn when there is one; a failure is only logged, so callers carry on as if the commit
   * had succeeded.
   */
  private void _COMMIT_(){
      try{
          if ( conn != null ){
               conn.commit();
          }
          Tracer.debug("COMMIT - DONE.");
      }
      catch ( Throwable t2 ) {
        Tracer.error("COMMIT - FAILED.",t2);
      }
  }

  /**
   * Rolls back conn when there is one; a failure is only logged, so error paths can call it
   * without the original exception being replaced.
   */
  private void _ROLLBACK_(){
    try{
        if ( conn != null ){
             conn.rollback();
        }
        Tracer.debug("ROLLBACK - DONE.");
    }
    catch ( Throwable t2 ) {
      Tracer.error("ROLLBACK - FAILED.",t2);
    }
  }

  /**
   * Writes the given business objects to the output message
   */
  public void writeOut(Vector<ArrayList> attachedBOs, OutputStream outStream) throws DBObjectConnException {
    try {

      Tracer.debug("writeOut:");

      // A template BusObject carries the current verb and structure name, so sVerb and dbs must be
      // set before calling. The lists of all statements are flattened in their order, e.g.
      // [[a],[b,c]] gives [a,b,c].
      BusObject boDefinition = new BusObject ();
      boDefinition.setDBVerb (this.sVerb,false);
      boDefinition.setDBStrucName (this.dbs.getName ());

      ArrayList<BusObject> resultingBOs = new ArrayList<BusObject>();

      if ((attachedBOs!=null)&&(attachedBOs.size () > 0)) {

        for(ArrayList<BusObject> al : attachedBOs){
            resultingBOs.addAll(al);
        }

      }


      // Called even when the list is empty or null, with no objects to write.
      boDefinition.writeOutBOs (resultingBOs, outStream);

      Tracer.debug("writeOut done.");

    }catch (Exception e) {
      Tracer.log(e);
      // Any failure, including one from the output stream, becomes DBObjectConnException with only
      // the text of the cause.
      throw new DBObjectConnException(e.toString()) ;
    }
  }

  /**
   * Walks the children of a parent object recursively. A child marked insert gets its foreign-key
   * values copied from the parent fields they point to and is inserted through executeSQL, which
   * then handles that child's own children; any other child is only descended into. A child
   * without a matching table definition, or an insert into a child table without FK fields, throws
   * DBObjectConnException.
   */
  private void doChildrenForInsert(BusObject papa, TableDef tab) throws DBObjectConnException,
      SQLException {
    ArrayList aChildren = papa.getChildren();
    for (int i = 0; i < aChildren.size(); i++) {
      BusObject cBO = (BusObject) aChildren.get(i);
      TableDef cTab = tab.findChildTable(cBO.getRootBO());
      if (cTab == null) {
        throw new DBObjectConnException("Couldn't find table definition for child table: " + cBO.getRootBO());
      }
      if (cBO.getDBVerb().equals("insert")) {
        ArrayList fk = cTab.getFKFields();
        if (fk.size() == 0) {
          throw new DBObjectConnException("No FK fields found for table " + cTab.getTagTableName());
        }
        for (int x = 0; x < fk.size(); x++) {
          cBO.setValueByName(((FieldDef) fk.get(x)).getTagFieldName(),
                             papa.getValueByName(((FieldDef) fk.get(x)).getForeignKeyFieldName()));
        }
        Vector<SQLStmtDef> vec_vev_sqlStmtDef = new Vector<SQLStmtDef>();
        vec_vev_sqlStmtDef.add(this.buildInsertStatement(cBO, cTab));
        this.executeSQL(vec_vev_sqlStmtDef, false);
      }
      else {
          doChildrenForInsert(cBO, cTab);
      }
    }
  }

  /**
   * Removes the child rows listed on the parent object, depth first: each child's own children go
   * before the child, so rows are removed from the leaves upward. With soft set, each child is
   * marked by its soft-delete update instead. executeSQL passes the object it read back from the
   * database, so these are the stored children, not those of the input message.
   */
  private void doChildrenForDelete(BusObject papa, TableDef tab, boolean soft) throws DBObjectConnException,
      SQLException {
    ArrayList aChildren = tab.getChildTables();
    for (int i = 0; i < aChildren.size(); i++) {
      TableDef cTab = (TableDef) aChildren.get(i);
      ArrayList al = papa.getAttributeValue(cTab.getTagTableName());
      if (al != null) {
        for (int z = 0; z < al.size(); z++) {
          BusObject bo = (BusObject) al.get(z);
          doChildrenForDelete(bo, cTab, soft);
          SQLStmtDef sql = null;
          if (!soft) {
            sql = buildDeleteStatement(bo, cTab);
          }
          else {
            sql = buildSoftDeleteStatement(bo, cTab);
          }
          this.executeSQLDeleteForChildren(sql);
        }
      }
    }
  }

  /**
   * Depth first over the children listed on the parent object: a child marked delete is removed,
   * or soft-deleted, only when delObsolete is set, and a child marked update is updated with the
   * same flags. Other verbs are left for doChildrenForInsert, which executeSQL runs after the
   * parent update. A child without a verb throws.
   */
  private void doChildrenForUpdate(BusObject papa, TableDef tab, boolean delObsolete, boolean softDel) throws
      DBObjectConnException, SQLException {
    ArrayList aChildren = tab.getChildTables();
    for (int i = 0; i < aChildren.size(); i++) {
      TableDef cTab = (TableDef) aChildren.get(i);
      ArrayList al = papa.getAttributeValue(cTab.getTagTableName());
      if (al != null) {
        for (int z = 0; z < al.size(); z++) {
          BusObject bo = (BusObject) al.get(z);
          doChildrenForUpdate(bo, cTab, delObsolete, softDel);
          SQLStmtDef sql = null;
          String sVerb = bo.getDBVerb();
          if (sVerb == null) {
            throw new DBObjectConnException("NULL DBVerb is not allowed");
          }
          if (sVerb.equals("delete") && delObsolete) {
            if (!softDel) {
              sql = buildDeleteStatement(bo, cTab);
            }
            else {
              sql = buildSoftDeleteStatement(bo, cTab);
            }
            this.executeSQLDeleteForChildren(sql);
          }
          else if (sVerb.equals("update")) {
            sql = buildUpdateStatement(bo, cTab, delObsolete, softDel);
            this.executeSQLUpdateForChildren(sql);
          }
        }
      }
    }
  }

  /**
   * For each child table, selects the rows whose FK columns match the parent's values, stores them
   * on the parent under the child's tag table name, links them to the parent and recurses, so the
   * whole tree below one row is read. One query runs per child table per object.
   */
  private void doChildrenForSelect(BusObject papa, TableDef tab) throws
      DBObjectConnException, SQLException {

    ArrayList aChildren = tab.getChildTables();
    for (int i = 0; i < aChildren.size(); i++) {
      TableDef cTab = (TableDef) aChildren.get(i);
      SQLStmtDef sql = buildSelectStatementForChildren(papa, cTab);

      ArrayList a = executeSQLSelectForChildren(sql);
      papa.setAttributeValue(cTab.getTagTableName(), a);

      for (int k = 0; k < a.size(); k++) {
        BusObject bo = (BusObject) a.get(k);
        bo.setParent(papa);
        doChildrenForSelect(bo, cTab);
      }
    }
  }

  /**
   * Turns each row of a child select into a select-verb BusObject linked to the parent, naming
   * column i after parameter name i-1; that works because buildSelectStatementForChildren fills
   * columns and names in one loop. The result set and the statement are always closed.
   */
  private ArrayList executeSQLSelectForChildren(SQLStmtDef sql) throws DBObjectConnException, SQLException {

    String sSQL = sql.getStatement();
    ArrayList alRet = new ArrayList();

    Statement stmt  = null;
    ResultSet  rs    = null;
    ResultSetMetaData md    = null;

    try {

      Tracer.info(this.sign + "::executeSQLSelectForChildren: Executing statement: " + sSQL);

      stmt  = this.conn.createStatement ();
      rs    = stmt.executeQuery (sSQL);
      md    = rs.getMetaData();
      while (rs.next()) {

        BusObject boRet = new BusObject();
        boRet.setDBVerb("select",true); boRet.setParent(sql.getBO());
        boRet.setRootBO(sql.getTable().getTagTableName());

        try {
            for ( int i = 1; i <= md.getColumnCount() ; i++){
                boRet.setValueByName((String)sql.getSpParamNames()[i-1], rs.getString(i) );

            }

            alRet.add(boRet);

          } catch (SQLException e) {
              // on read errors the row is added with empty values and reading stops
              for ( int i = 1; i <= md.getColumnCount() ; i++){
                boRet.setValueByName((String)sql.getSpParamNames()[i-1], "" );
              }
             alRet.add(boRet);
             break;
          }
      }
    }
    catch (SQLException e) {
      Tracer.debug ( this.sign + "::executeSQLSelectForChildren: Statement failed: " + sSQL );
      throw e;
    }
    catch (Exception e) {
      Tracer.debug( this.sign + "::executeSQLSelectForChildren: Statement failed: " + sSQL );
      throw new DBObjectConnException(e.toString());
    }
    finally {

      IBISJDBC.closeQuietly(rs);
      IBISJDBC.closeQuietly(stmt);

    }

    return alRet;
  }

  /**
   * Executes one child delete. A soft delete arrives as '$UPDATE ...' and loses its leading '$'
   * first, e.g. '$UPDATE T SET D=1 WHERE T.ID=5' runs as 'UPDATE T SET D=1 WHERE T.ID=5'. On
   * SQLException the statement is closed and the whole transaction is rolled back before the
   * exception is rethrown.
   */
  private void executeSQLDeleteForChildren(SQLStmtDef sql) throws SQLException {
    Statement stmt = null;
    try {
      Tracer.info(this.sign + "::executeSQLDeleteForChildren: Executing statement: " + sql.getStatement());
      stmt = this.conn.createStatement();
      String s = sql.getStatement();
      if (s.startsWith("$UPD")) {
        s = s.substring(1);
      }
      stmt.executeUpdate(s);
      stmt.close();
    }
    catch (SQLException e) {
      Tracer.debug(this.sign + "::executeSQLDeleteForChildren: Statement failed: " + sql.getStatement());
      try {
        if (stmt != null) {
          stmt.close();
        }
      }
      catch (Exception ex) {
        Tracer.debug(this.sign + "::executeSQLDeleteForChildren: Close statement failed: " + ex.toString());
      }
      this._ROLLBACK_();
      throw e;
    }
  }

  /**
   * Strips the markers buildUpdateStatement may put in front, '*' first and then '#', e.g.
   * '*#UPDATE ...' runs as 'UPDATE ...'. On SQLException the whole transaction is rolled back
   * before the exception is rethrown.
   */
  private void executeSQLUpdateForChildren(SQLStmtDef sql) throws SQLException {
    Statement stmt = null;
    try {
      Tracer.info(this.sign + "::executeSQLUpdateForChildren: Executing statement: " + sql.getStatement());
      stmt = this.conn.createStatement();
      String s = sql.getStatement();
      if (s.startsWith("*")) {
        s = s.substring(1);
      }
      if (s.startsWith("#")) {
        s = s.substring(1);
      }
      stmt.executeUpdate(s);
      stmt.close();
    }
    catch (SQLException e) {
      Tracer.debug(this.sign + "::executeSQLUpdateForChildren: Statement failed: " + sql.getStatement());
      try {
        if (stmt != null) {
          stmt.close();
        }
      }
      catch (Exception ex) {
        Tracer.debug(this.sign + "::executeSQLUpdateForChildren: Close statement failed: " + ex.toString());
      }
      this._ROLLBACK_();
      throw e;
    }
  }

  /**
   * Runs the statements in order, choosing the path from each statement's prefix: update with
   * optional '*' and '#' markers, delete or '$UPDATE' soft delete, insert, select or
   * stored-procedure call; any other text throws. It returns one list per insert or update,
   * holding the input object, and one list per select that found rows; the delete and call paths
   * add nothing. Internal lookups call it again with forPoll set.
   */
  private Vector<ArrayList> executeSQL(Vector<SQLStmtDef> sqls, boolean forPoll) throws DBObjectConnException,
      SQLException {

    Vector<ArrayList> result = new Vector<ArrayList>();

    for (SQLStmtDef sql : sqls) {
      // The input object of this statement: inserts and updates return it as their result, and a
      // procedure call writes its outputs into it.
      String sSQL = sql.getStatement();
      BusObject bo = sql.getBO();

      String updatedSQL = "";

      // A '$UPDATE' soft delete does not match here, because it starts with '$'.
      if (sSQL.startsWith("UPDATE") || sSQL.startsWith("#") || sSQL.startsWith("*")) {
        BusObject boToUpd = null;
        // The stored row is looked up by primary key. A select without rows adds no list, so
        // get(0) throws, the empty catch leaves boToUpd null, and the update is refused before
        // anything is written.
        try {
          Vector<SQLStmtDef> sqlStemtDef = new Vector<SQLStmtDef>();
          sqlStemtDef.add(this.buildSelectStatement(sql.getBO(), sql.getTable(), true));
          boToUpd = (BusObject)this.executeSQL(sqlStemtDef, true).get(0).get(0);
        }
        catch (Exception e) {}
        if (boToUpd == null) {
          throw new DBObjectConnException("Attempt to update business object does not exist");
        }
        boolean delObsolete = false;
        // Markers appear in the order '*' then '#', the order in which buildUpdateStatement writes
        // them.
        if (sSQL.startsWith("*")) {
          delObsolete = true;
          sSQL = sSQL.substring(1);
        }
        boolean softDel = false;
        if (sSQL.startsWith("#")) {
          softDel = true;
          sSQL = sSQL.substring(1);
        }
        Tracer.info(this.sign + "::executeSQL:  Executing statement: " + sSQL);
        BusObject papa = sql.getBO();
        TableDef table = sql.getTable();
        // The input object is compared with the stored one before the children are processed.
        papa.compare(boToUpd, table);
        Statement stmt = null;
        try {
          stmt = this.conn.createStatement();
          // The null-pattern rewrite applies to update, delete and insert texts, never to selects.
          updatedSQL = buildNullPatternQueryForPostgresSQL(sSQL);
          // Existing children are updated or deleted before the parent row, and new children are
          // inserted only after the parent update reported at least one row.
          this.doChildrenForUpdate(papa, table, delObsolete, softDel);
          if (stmt.executeUpdate(updatedSQL) < 1) {

            // Zero affected rows raises DBObjectConnException, not SQLException, so this branch
            // does not roll back; the outer handler in execute does.
            throw new DBObjectConnException("Nothing was updated");
          }
          this.doChildrenForInsert(papa, table);
          ArrayList alRet = new ArrayList();
          alRet.add(bo);
          result.add(alRet);
        }
        catch (SQLException e) {
          Tracer.debug( this.sign + "::executeSQL: Statement failed: " + updatedSQL );
          _ROLLBACK_();
          throw e;
        }
        finally {
          try {
            if (stmt != null) {
              stmt.close();
            }
          }
          catch (Exception ex) {
            Tracer.error(this.sign + "::executeSQL: Close statement failed: " + ex.toString());
          }
        }
      }
      else if (sSQL.startsWith("DELETE") || sSQL.startsWith("$UPDATE")) {
        BusObject boToDel = null;
        try {
          Vector<SQLStmtDef> sqlStemtDef = new Vector<SQLStmtDef>();
          // Looked up with every filled select field, not only the key; the object found, with the
          // child tree loaded by doChildrenForSelect, drives the child deletion.
          sqlStemtDef.add(this.buildSelectStatement(sql.getBO(), sql.getTable(), false));
          boToDel = (BusObject)this.executeSQL(sqlStemtDef, true).get(0).get(0);
        }
        catch (Exception e) {
        }
        if (boToDel == null) {
          throw new DBObjectConnException("Attempt to delete business object does not exist");
        }
        boolean soft = false;
        if (sSQL.startsWith("$UPDATE")) {
          soft = true;
          // Dropping the '$' turns the soft delete into a plain UPDATE text for the driver.
          sSQL = sSQL.substring(1);
        }
        Statement stmt = null;
        Tracer.info(this.sign + "::executeSQL: Executing statement: " + sSQL);
        try {
            stmt = this.conn.createStatement();
            updatedSQL = buildNullPatternQueryForPostgresSQL(sSQL);
            // The stored children are removed or marked before the parent row.
            this.doChildrenForDelete(boToDel, sql.getTable(), soft);
            if (stmt.executeUpdate(updatedSQL) < 1) {
              throw new DBObjectConnException("Nothing was deleted");
            }
        }
        catch (SQLException e) {
          Tracer.debug(this.sign + "::executeSQL: Statement failed: " + updatedSQL);
          _ROLLBACK_();
          throw e;
        }
        finally {
          try {
            if (stmt != null) {
              stmt.close();
            }
          }
          catch (Exception ex) {
            Tracer.debug(this.sign + "::executeSQL: Close statement failed: " + ex.toString());
          }
        }
      }
      else if (sSQL.startsWith("INSERT")) {
        Statement stmt = null;
        Tracer.info(this.sign + "::executeSQL: Executing statement: " + sSQL);
        try {
          stmt = this.conn.createStatement();
          updatedSQL = this.buildNullPatternQueryForPostgresSQL(sSQL);
          // The parent row is inserted first; its children then receive the parent's key values in
          // doChildrenForInsert, including an auto ID that buildInsertStatement has already stored
          // on the object.
          if (stmt.executeUpdate(updatedSQL) < 1) {
            throw new DBObjectConnException("Nothing was inserted");
          }
          this.doChildrenForInsert(sql.getBO(), sql.getTable());
          ArrayList alRet = new ArrayList();
          alRet.add(bo);
          result.add(alRet);
        }
        catch (SQLException e) {
          Tracer.debug(this.sign + "::executeSQL: Statement faild: " + updatedSQL, e);
          _ROLLBACK_();
          throw e;
        }
        finally {
          try {
            if (stmt != null) {
              stmt.close();
            }
          }
          catch (Exception ex) {
            Tracer.debug(this.sign + "::executeSQL: Close statement failed: " + ex.toString());
          }
        }
      }
      else if (sSQL.startsWith("SELECT")) {
        Statement stmt = null;
        ResultSet rs = null;
        Tracer.info(this.sign + "::executeSQL: Executing statement: " + sSQL);
        try {

          stmt = this.conn.createStatement ();
          rs = stmt.executeQuery (sSQL);
          ResultSetMetaData md = rs.getMetaData();

          // No row means no entry in the result, which callers detect by get(0) failing.
          if (rs.next()) {

            if(forPoll){
              try{
                rs.getString(1);
              } catch (SQLException e){
              }
            }


            BusObject boRet = new BusObject();
            boRet.setDBVerb("select",true);
            boRet.setRootBO(sql.getTable().getTagTableName());

            // Column i maps to parameter name i-1, because buildSelectStatement fills the column
            // list and the names in the same loop.
            for (int i = 1; i <= md.getColumnCount(); i++) {
              boRet.setValueByName( (String) sql.getSpParamNames()[i - 1], rs.getString(i));
            }
            // Each found row gets its whole child tree loaded before the next row is read.
            this.doChildrenForSelect(boRet, sql.getTable());

            ArrayList alRet = new ArrayList();
            alRet.add(boRet);

            while (rs.next()) {
              boRet = new BusObject();
              boRet.setDBVerb("select", true);
              boRet.setRootBO(sql.getTable().getTagTableName());

              for (int i = 1; i <= md.getColumnCount(); i++) {
                boRet.setValueByName( (String) sql.getSpParamNames()[i - 1], rs.getString(i));
              }
              this.doChildrenForSelect(boRet, sql.getTable());
              alRet.add(boRet);
            }

            result.add(alRet);
          }

        }
        catch (SQLException e) {
          // Select failures are logged and rethrown without a rollback here; the caller decides.
          Tracer.log(e);
          throw e;
        }finally {

          IBISJDBC.closeQuietly(rs);
          IBISJDBC.closeQuietly(stmt);

        }
      }

      else if (sSQL.startsWith("{CALL ")) {
        CallableStatement cs = null;
        Tracer.info(this.sign + "::executeSQL: Executing statement: " + sSQL);
        try {
          // Every parameter is bound as a string input and also registered as a VARCHAR output,
          // then read back into the same object under its parameter name, so the procedure's
          // outputs replace the input values; a single failed read-back is logged and skipped.
          cs = this.conn.prepareCall(sSQL);
          Object[] params = sql.getSpParamValues();
          for (int i = 0; i < params.length; i++) {
            cs.setString(i + 1, (String) params[i]);
            cs.registerOutParameter(i + 1, Types.VARCHAR);
          }
          cs.execute();

          for (int i = 0; i < params.length; i++) {
            try {
              bo.setValueByName( (String) sql.getSpParamNames()[i], cs.getString(i + 1));
            }
            catch (Exception e) {
              Tracer.error(this.sign + "::executeSQL: " + e.toString(),e);
            }
          }
        }
        catch (SQLException e) {
          Tracer.error(this.sign + "::executeSQL: " + e.toString(),e);
          _ROLLBACK_();
          throw e;
        }
        finally {
          try {
            if (cs != null) {
              cs.close();
            }
          }
          catch (Exception ex) {
            Tracer.debug(this.sign + "::executeSQL: Close statement failed: " + ex.toString());
          }
        }
      }
      else {
        throw new DBObjectConnException("Unsupported SQL statement: " + sSQL);
      }
    }

    return result;
  }

  private String buildNullPatternQueryForPostgresSQL(String sSQL) throws SQLException {
    String updatedSQL = sSQL;
    // for PostgreSQL, replace '@null' values by SQL null if the system property is set
    Tracer.debug("System Property (dbo.postgres.timestamp.null.value):" + System.getProperty("dbo.postgres.timestamp.null.value")); //$NON-NLS-1$
    boolean isDboTimestampNullValuePostgres = Boolean.parseBoolean(System.getProperty("dbo.postgres.timestamp.null.value")); //$NON-NLS-1$
    if( isDboTimestampNullValuePostgres) {
      DatabaseMetaData metaData = conn.getMetaData();
      Tracer.debug("metaData.getDatabaseProductName():" + metaData.getDatabaseProductName()); //$NON-NLS-1$
      if( metaData.getDatabaseProductName().contains( DatabaseProductName.POSTGRESQL.toString() ) ) {
        updatedSQL = sSQL.replaceAll( "'@(?i)null'", "null" );
      }
    }
    return updatedSQL;
  }

  /**
   * Builds one statement per business object against the structure's root table. A replacement
   * procedure configured for the verb turns it into '_exec_sp:' plus the procedure text, and
   * because verb is reassigned, the later objects of the call use it too. Insert, select and
   * procedure verbs set the writeOut flag; update takes delObsolete from the structure and soft
   * delete from the table.
   */
  private Vector<SQLStmtDef> doVerbFor(String verb, Vector<BusObject> busObjects, DBStructureDescription dbs) throws
      DBObjectConnException, SQLException {

    Vector<SQLStmtDef> sqlStmtDef = new Vector<SQLStmtDef>();

    for (BusObject bo : busObjects) {
      TableDef table = dbs.getRootTable();
      if (verb.equals("insert") && table.getSpInsteadInsert() != null) {
        verb = "_exec_sp:" + table.getSpInsteadInsert();
      }
      else if (verb.equals("update") && table.getSpInsteadUpdate() != null) {
        verb = "_exec_sp:" + table.getSpInsteadUpdate();
      }
      else if (verb.equals("delete") && table.getSpInsteadDelete() != null) {
        verb = "_exec_sp:" + table.getSpInsteadDelete();
      }
      else if (verb.equals("select") && table.getSpInsteadSelect() != null) {
        verb = "_exec_sp:" + table.getSpInsteadSelect();
      }

      if (verb.equals("insert")) {
        this.writeOut = true;
        bo.setDBVerb("insert",true);
        sqlStmtDef.add(this.buildInsertStatement(bo, table));
      }
      else if (verb.equals("update")) {

        boolean delObsolete = dbs.isDelObsoleteChildren();
        // A soft-delete field on the table makes child deletes during an update soft as well.
        boolean softDel     = (table.getSoftDelField() != null);

        sqlStmtDef.add(this.buildUpdateStatement(bo, table, delObsolete, softDel));
      }
      else if (verb.equals("delete")) {
        // A table with a soft-delete field is never deleted from, only marked.
        if (table.getSoftDelField() != null) {
          sqlStmtDef.add(this.buildSoftDeleteStatement(bo, table));
        }
        else {
          sqlStmtDef.add(this.buildDeleteStatement(bo, table));
        }
      }
      else if (verb.equals("select")) {
        this.writeOut = true;
        sqlStmtDef.add(this.buildSelectStatement(bo, table, false));
      }
      else if (verb.startsWith("_exec_sp:")) {
        this.writeOut = true;
        sqlStmtDef.add(this.buildSPCallStatement(bo, table, verb));
      }
      else {
        throw new DBObjectConnException("Unknown verb: " + verb);
      }

      Tracer.debug ( "Build SQL Statement (" + verb + ") of StructureDesc: " + dbs.getName () +
              " for Table:" + table.getDbTableName() + ", SQL:" + sqlStmtDef.lastElement().getStatement () );

    }

    return sqlStmtDef;
  }



  /**
   * Fills eventQueue from the event table only when this connector, matched by sign, has no events
   * left in it, so a connector works through its batch before polling again. At most 1000 rows are
   * queued per poll. A row without verb or structure name is archived as an error and ends the
   * poll with an exception, while SQL errors during reading are only logged.
   */
  private synchronized void addNewEventsToQueue() throws SQLException, Exception{
    // load all new events to queue
    String sSQL = VelnonexGenericTableDef.selectEventsToAddToQueueStatement(eventTable, dateFunc);

    DboListenerEvent listenerEvent;

    int eventCountForThisListener = 0;
    Enumeration<DboListenerEvent> listenerEvents = eventQueue.elements();

    while(listenerEvents.hasMoreElements()){
      listenerEvent = listenerEvents.nextElement();
      if(this.sign.equals(listenerEvent.pluginID)){
        eventCountForThisListener ++;
      }
    }

    if ( eventCountForThisListener > 0) {
      Tracer.debug(this.sign + "::addNewEventsToQueue: add NO Events for this plugin (" + this.sign +
        ") because " + eventCountForThisListener + " events are still in queue. OverAllQueueSize:" + eventQueue.size() );
      return;
    }

    Tracer.debug(this.sign + "::addNewEventsToQueue: " + eventCountForThisListener + " events for this plugin are still in queue. OverAllQueueSise:" + eventQueue.size() );

      try( PreparedStatement pstmt = conn.prepareStatement(sSQL);){
    // The plugin ID is bound as the statement's single parameter.
    pstmt.setObject(1, this.ID);

    Tracer.debug(this.sign + "::addNewEventsToQueue: Executing statement: " + sSQL);
    ResultSet rs = pstmt.executeQuery();

    int readCount = 0;
    int eventQueueOldSize = eventQueue.size();
    try{
      // The counter is checked after rs.next(), so at most 1000 events are queued per poll, e.g.
      // 1500 pending rows give 1000 queued events.
      while (rs.next() && (readCount++ < 1000) )
      {
        // The sign, not the plugin ID, is stored as pluginID; retrieve_time must be present, since
        // getTime is called on it directly.
        listenerEvent = new DboListenerEvent(
                                 this.sign,
                                 rs.getString("id"),
                                 rs.getString("verb"),
                                 rs.getString("is_structure_name"),
                                 new String[]{rs.getString("pk1"), rs.getString("pk2"), rs.getString("pk3"),
                                              rs.getString("pk4"), rs.getString("pk5"), rs.getString("pk6"),
                                              rs.getString("pk7"), rs.getString("pk8"), rs.getString("pk9")},
                                 rs.getTimestamp("retrieve_time").getTime());
        // The bad row is archived and committed by archiveEvent before the exception leaves, so it
        // is not read again; rows queued before it stay queued.
        if(listenerEvent.verb == null || listenerEvent.verb.equals("")){
  	      archiveEvent(listenerEvent.eventID, "Error", "No verb");
          throw new Exception("Can't get verb for event ID: " + listenerEvent.eventID);
        }
        else if(listenerEvent.structureName == null || listenerEvent.structureName.equals("")){

          archiveEvent(listenerEvent.eventID, "Error", "No DB structure name");
          throw new Exception("Can't get structure name for event ID: " + listenerEvent.eventID);
        }
        else{

          if ( Tracer.isDebugEnabled() )
              Tracer.debug("add new Event to queue - EventID:" + listenerEvent.eventID + " RetrieveTimeStamp:" + listenerEvent.retrieveTimeStamp );

          // The key format must match the removals in execute and getBusObject.
          eventQueue.put(this.sign + DBObjectConnector.SEPERATOR1 + listenerEvent.eventID,  listenerEvent);
        }
      }
    }
    catch (SQLException e) {
      Tracer.log(e);
    }
    finally {
      IBISJDBC.closeQuietly(rs);
      }
    Tracer.debug(this.sign + "::addNewEventsToQueue DONE. eventQueueOldSize:" + eventQueueOldSize + " eventQueueNewSize:" + eventQueue.size() );
      }
  }

  /**
   * Turns a queued event into the object to send: verb and structure from the event, primary-key
   * values from its nine slots, and, except for deletes, the current row read from the database.
   * The event row is archived with OK when that row is found, or with Error when it isn't; then
   * the queue entry is also removed and an exception raised. SQLException passes through, any
   * other failure becomes DBObjectConnException.
   */
  private BusObject getBusObject(DboListenerEvent dboListenerEvent )throws DBObjectConnException, SQLException{
    BusObject busObject = new BusObject();

    try {
      Tracer.debug ( "getBusObject for pluginID:" + dboListenerEvent.pluginID + " eventID:" + dboListenerEvent.eventID +
              " verb:"+ dboListenerEvent.verb + " structure:" + dboListenerEvent.structureName );

      /* * * * * * * * * * * * * * *  Prepare BusinessObject */
      busObject.setDBVerb(dboListenerEvent.verb,true);
      busObject.setDBStrucName(dboListenerEvent.structureName);
      // An event naming an unknown structure fails here and ends as DBObjectConnException through
      // the outer catch.
      TableDef table = ((DBStructureDescription)this.dbStructureDescriptions.get(dboListenerEvent.structureName)).getRootTable();

      boolean pkSet = false;
      // Slot i-1 goes to the field whose primary-key index is i, e.g. a value in pk2 goes to the
      // field with index 2; slots without such a field are ignored, and at least one value must be
      // set.
      for(int i=1; i<=9; i++){
        String sPK = dboListenerEvent.primaryKeys[i-1];
        if(sPK != null && sPK.length() >0){
          String pkColumnName;
          try{
            pkColumnName = table.findFieldDefByPKIdx(i).getTagFieldName();
          }
          catch( NullPointerException e){
            pkColumnName = null;
          }
          if(pkColumnName != null && !pkColumnName.equals("")){
            busObject.setValueByName(pkColumnName, sPK);
            pkSet = true;
          }
        }
      }

      if(pkSet == false){
        throw new Exception("Failed to set PK expression");
      }

      // A deleted row can't be read back, so the object carries only the key values and the table
      // name, and this path archives nothing.
      if( dboListenerEvent.verb.equalsIgnoreCase("delete") )
      {
        /* * * * * * * * * * * * * * * * * * *  wont query it of course, its deleted */
        busObject.setRootBO(table.getTagTableName());
      }
      else
      {
        SQLStmtDef sqlStemtDef = this.buildSelectStatement (busObject, table, false);

        try{
          // Cleared first so that a failed or empty lookup, whose exception the empty catch drops,
          // leaves it null.
          busObject = null;
          Vector<SQLStmtDef> vec_sqlStemtDef = new Vector<SQLStmtDef>();
          vec_sqlStemtDef.add(sqlStemtDef);
          busObject = (BusObject)this.executeSQL(vec_sqlStemtDef, true).get(0).get(0);
        }
        catch (Exception e) {}

        if (busObject == null) {
          Tracer.error( this.sign + "::getBusObject: " + "NO corresponding BusObject found. Event ID: "
                 + dboListenerEvent.eventID + " ..used SQL:" + sqlStemtDef.getStatement());

          this.archiveEvent (dboListenerEvent.eventID, "Error", "BusObject was not found. Event ID: " + dboListenerEvent.eventID);
          // archived, so the next poll goes on with the other events
          eventQueue.remove(this.sign + DBObjectConnector.SEPERATOR1 + dboListenerEvent.eventID);

          throw new VelnonexException (this.sign + "::doPoll: No corresponding BusObject found. Event ID: "
                               + dboListenerEvent.eventID + " ..used SQL:" + sqlStemtDef.getStatement());
        }
        else {
          // found
          Tracer.debug(this.sign + "::getBusObject: corresponding BusObject found. Event ID: "
                 + dboListenerEvent.eventID + " ..used SQL:" + sqlStemtDef.getStatement());

          //set verb, structure and rootBO back to selected busObject
          busObject.setDBVerb(dboListenerEvent.verb,true);
          busObject.setDBStrucName(dboListenerEvent.structureName);
          busObject.setRootBO(table.getTagTableName());

          // Archiving commits the transaction on conn.
          this.archiveEvent (dboListenerEvent.eventID, "OK", "EventID: " + dboListenerEvent.eventID );
        }

      }

    }
    catch (Throwable e) {
      Tracer.error (this.sign + "::getBusObject: ",e);
      if (e instanceof SQLException){
        throw (SQLException)e;
      }
      throw new DBObjectConnException(e.toString());
    }

    return busObject;
  }

  /**
   * Delete current event from event table and log it to the archive event table
   * @param eventID
   * @param message
   * @param comment
   * @throws DBObjectConnException
   */
  private void archiveEvent (String eventID, String message, String comment) throws DBObjectConnException {
    // The table names come from the EventDetection built in init, which exists only for input
    // connectors; the dateFunc text is put into the archive insert.
    String tEvent    = this.event.getEventTableName   ();
    String tArchicve = this.event.getArchiveEventTableName();
    String sSQL1 = VelnonexGenericTableDef.insertArchiveEventStatement(tArchicve,tEvent, this.dateFunc, message, comment);
    String sSQL2 = VelnonexGenericTableDef.deleteArchiveEventStatement(tEvent);

    try {
      boolean ok = true;

      // Both statements take the event ID as their only parameter; the copy into the archive runs
      // before the delete, and a zero row count on either is logged while the other still runs.
      try( PreparedStatement pstmt = conn.prepareStatement(sSQL1);){
      pstmt.setObject(1, eventID);
      if (pstmt.executeUpdate() < 1) {

        Tracer.error( this.sign + "::archiveEvent: Failed to insert event with ID: " + eventID + " to archive table. sql:" + sSQL1 );
        ok = false;
      }
      }

      try( PreparedStatement pstmt = conn.prepareStatement(sSQL2);){
      pstmt.setObject(1, eventID);
      if (pstmt.executeUpdate() < 1) {

        Tracer.error(this.sign + "::archiveEvent: Failed to delete event with ID: " + eventID + " sql:" + sSQL2);
        ok = false;
      }

      if (!ok && pstmt.executeUpdate() < 3) {

        Tracer.error( this.sign + "::archiveEvent: Failed to update event with ID: " + eventID );
      }

      }

      Tracer.debug(this.sign + "::archiveEvent: Event with ID: " + eventID + " was successful archived");
      // Commits both statements together; any exception rolls back and is rethrown as
      // DBObjectConnException.
      _COMMIT_();
    }
    catch (Exception e) {
      Tracer.error(this.sign + "::archiveEvent: " + e.toString() + " slq1:" + sSQL1 + "  sql2:" + sSQL2,e);
      _ROLLBACK_();
      Tracer.debug("throwing..");
      throw new DBObjectConnException(e.getMessage());
    }
  }

  /**
   * Reads the archive rows older than a cutoff, optionally writes them out as objects of the
   * archive structure, optionally deletes them with the same cutoff, then commits. The cutoff is
   * now minus daysOld days, or now when daysOld is 0 or less; e.g. 30 gives the moment 30 days
   * before the call. Database errors are rolled back and only logged, never thrown.
   */
  private void processArchiveEvents(DBStructureDescription dbs,
                                    int daysOld, OutputStream outs) throws VelnonexException {
      String sSQLSel = VelnonexGenericTableDef.processArchiveEventsSelectStatement(this.archiveEventTable);
      String sSQLDel = VelnonexGenericTableDef.processArchiveEventsDeleteStatement(this.archiveEventTable);
      TableDef table = dbs.getRootTable();

     if (table == null) {
       throw new VelnonexException("No table definition in " + dbs.getName() + " found.");
     }
     ResultSet rs = null;
     ArrayList alRet = new ArrayList();
     Calendar cal = java.util.Calendar.getInstance();
     if (daysOld > 0) {
       cal.add(Calendar.DATE, -daysOld);
     }
     Timestamp ts = new Timestamp(cal.getTime().getTime());

     try {
       try( PreparedStatement pstmt = this.conn.prepareStatement(sSQLSel); ){

         Tracer.debug ( this.sign + "::processArchiveEvents: processing archive events older than: " + ts );
         pstmt.setTimestamp( 1, ts );

         rs = pstmt.executeQuery();

         ResultSetMetaData md = rs.getMetaData ();

         while ( rs.next() ) {
           BusObject boRet = new BusObject ();
           boRet.setDBVerb(this.sVerb, false);
           boRet.setRootBO (table.getTagTableName ());
           boRet.setDBStrucName(dbs.getName());

           for ( int i = 1; i <= md.getColumnCount (); i++ ) {
             // Columns are matched by label to the DB field names of the structure; unmatched
             // columns are skipped and only logged.
             String sColName = md.getColumnLabel(i);    // CASE for oracle
             FieldDef fd = table.findFieldDefByDBName(sColName);
             if (fd != null) {
               boRet.setValueByName (fd.getTagFieldName (), rs.getString (i) );
             }else{
               Tracer.debug("sColName:" + sColName + " not found is archive structure");
             }
           }

           alRet.add (boRet);
         }
       }


       // Rows are deleted only if their backup write succeeded or was not needed, so a failed
       // write keeps them for the next run.
       boolean okFlag = true;
       // Backup and deletion follow the ProcessArchiveEvents object built in init, which enables
       // both.
       if (this.archive.needToBackupArchiveEvents()) {
         if ( alRet.size() > 0 ) {
           try {
             Vector<ArrayList> attachedBOs = new Vector<ArrayList>();
             attachedBOs.add(alRet);
             this.writeOut(attachedBOs,outs);  // send found EventIDs to out
             Tracer.debug( this.sign + "::processArchiveEvents: archive events backup done" );
           } catch (DBObjectConnException e) {
             Tracer.error ( this.sign + "::processArchiveEvents: " + e.toString());
             okFlag = false;
           }
         }
       }

       // delete events
       if (okFlag) {
         if (this.archive.needToDeleteArchiveEvents()) {

            try( PreparedStatement pstmt = this.conn.prepareStatement(sSQLDel);) {
            pstmt.setTimestamp( 1, ts );

            int xx = pstmt.executeUpdate();

                 Tracer.debug( this.sign + "::processArchiveEvents: archive events deleted: " + xx );
            }
         }
       }
       this._COMMIT_();
     }
     catch ( Exception e ) {
       Tracer.error(this.sign + "::processArchiveEvents: " + e.toString());
       _ROLLBACK_();
       return;
     }
     finally {
       IBISJDBC.closeQuietly(rs);
     }

  }

  /**
   * Builds 'INSERT INTO table (f1 ,f2) VALUES (v1 ,v2)' from the object's fields, each checked
   * against its field definition. A blank auto field gets a new ID from getNextUID, stored back
   * into the object so children and output see it. An empty primary key is left out so the
   * database can set it, and an empty value or an empty quoted literal becomes NULL. An unknown
   * field or an invalid value throws.
   */
  private SQLStmtDef buildInsertStatement(BusObject bo, TableDef table) throws DBObjectConnException,
      SQLException {

    SQLStmtDef sqlRet = new SQLStmtDef();
    String sql = "INSERT INTO " + table.getDbTableName();
    StringBuffer sFields = new StringBuffer(" (");
    StringBuffer sValues = new StringBuffer(" VALUES (");
    HashMap hmTemp = bo.getFields();
    StringBuffer sValue = null;

    Iterator i = hmTemp.keySet().iterator();
    while (i.hasNext()) {
      String sName = (String) i.next();
      try{
        sValue = new StringBuffer((String) hmTemp.get(sName));
      }catch(NullPointerException e){
  		sValue = new StringBuffer();
      }

      FieldDef fd = table.findFieldDefByTagName(sName);
      if (fd == null) {
        throw new DBObjectConnException("Failed to find field description for: " + sName);
      }
      if (fd.isAuto() == true && ((String) hmTemp.get(sName)).trim().length() == 0) {
        long newID = this.getNextUID( table.getDbTableName(), fd.getDBFieldName () );
        bo.setValueByName(sName, String.valueOf(newID));
        sValue.setLength(0);
        sValue.append(newID);
      }
      // Validation runs after any auto value is filled in, so a generated ID is checked like a
      // given one.
      if (!fd.checkFieldValue(sValue, true)) {
        throw new DBObjectConnException("Invalid value for " + sName + ": " + sValue);
      }
      if( fd.getPrimaryKey() >0 && sValue.length()==0 ){
    	  continue;   // ignore here these pks - so their db operator set them self
      }
      sFields.append( fd.getDBFieldName() + " ," );
      sValues.append( (   sValue.length()==0
    		               || (sValue.length()==2 && sValue.charAt(0)=='\'' && sValue.charAt(1)=='\'')
    		             ) ? "NULL ," : (sValue + " ,") );

    }

    // Remove the last komma from "field" part...
    if (sFields.charAt(sFields.length()-1) == ',' ){
      // Each item ends with ' ,', so two characters are cut, e.g. ' (A ,B ,' becomes ' (A ,B';
      // with no fields the text ends in '(' and stays as it is.
      sFields.setLength(sFields.length()-2);
    }
    // ..and the last komma in the "value" part
    if (sValues.charAt(sValues.length()-1) == ',' ){
      sValues.setLength(sValues.length()-2);
    }
    sql = sql + sFields + ")" + sValues + ")";

    sqlRet.setBO(bo);
    sqlRet.setTable(table);
    sqlRet.setStatement(sql);

    return sqlRet;
  }

  /**
   * Builds 'UPDATE table SET ... WHERE ...' keyed by every primary-key field that holds a valid
   * value, assigning all non-auto fields of the object; auto fields are never written. A leading
   * '*' means obsolete children are deleted and '#' means deletes are soft, e.g. '*#UPDATE T SET
   * ...'; executeSQL strips both. Missing key fields, no usable key value, an unknown field or an
   * invalid value throws.
   */
  private SQLStmtDef buildUpdateStatement(BusObject bo,
                                          TableDef table, boolean delObsolete,
                                          boolean softDel) throws DBObjectConnException {

    SQLStmtDef sqlRet = new SQLStmtDef();

    // pk:
    ArrayList pk = table.getPKFields();
	    if (pk.size() == 0) {
	      throw new DBObjectConnException("No PK fields found");
	    }

    // prefix markers: '*' delete obsolete children, '#' soft delete
    String sRet = "";
    if (delObsolete) {
      sRet = sRet + "*";
    }
    if (softDel) {
      sRet = sRet + "#";
    }

    sRet = sRet + "UPDATE " + table.getDbTableName() + " SET ";

    StringBuffer sQuery   = new StringBuffer();
    StringBuffer sWhere   = new StringBuffer();
    StringBuffer sVal     = null;
    StringBuffer sValue   = null;

    Tracer.debug("System Property (dbo.update.postgres):" + System.getProperty("dbo.update.postgres")); //$NON-NLS-1$
    boolean isUpdatePostgres = Boolean.parseBoolean(System.getProperty("dbo.update.postgres")); //$NON-NLS-1$

    Tracer.debug("After parsing the system property (dbo.update.postgres) to boolean:" + isUpdatePostgres); //$NON-NLS-1$

    for (int i = 0; i < pk.size(); i++) {
      try{
        sVal = new StringBuffer(bo.getValueByName(((FieldDef )pk.get(i)).getTagFieldName() ));
      }catch(NullPointerException e){
        sVal = new StringBuffer();
      }

      if ( ((FieldDef) pk.get(i)).checkFieldValue(sVal, true) ) {

        if (sWhere.length() > 0) {
        sWhere.append( " AND " );
        }
        // With system property dbo.update.postgres true, columns are not qualified by the table
        // name, e.g. 'ID=5' instead of 'T.ID=5', and an empty datetime value is set to NULL below.
        if (isUpdatePostgres) {
          sWhere.append( (((FieldDef )pk.get(i)).getDBFieldName() + "=" + sVal) );
        } else {
          sWhere.append( (table.getDbTableName() + "." + ((FieldDef )pk.get(i)).getDBFieldName() + "=" + sVal) );
        }
      }

    }
    if (sWhere.length() == 0) {
      throw new DBObjectConnException("Failed to build where clause");
    }

    // all fields - beside auto fields
    HashMap hmTemp = bo.getFields();
    Iterator i = hmTemp.keySet().iterator();
    while (i.hasNext()) {
      String sName = (String) i.next();
        try{
          sValue = new StringBuffer((String) hmTemp.get(sName));
        }catch(NullPointerException e){
          sValue = new StringBuffer();
        }
	      FieldDef fd = table.findFieldDefByTagName(sName);

	      if (fd == null) {
	        throw new DBObjectConnException("Failed to find field description for: " + sName);
	      }
	      if (fd.isAuto()==true) {
	        continue;
	      }
	      if ( ! fd.checkFieldValue(sValue, true) ) {
	        throw new DBObjectConnException("Invalid value for " + sName + ": " + sValue);
	      }
          if (isUpdatePostgres) {
            Tracer.debug("Field Type:" + fd.getFieldType() + "  Field value:" + sValue); //$NON-NLS-1$ //$NON-NLS-2$
            if ("datetime".equalsIgnoreCase(fd.getFieldType()) && "''".equals(sValue.toString())) { //$NON-NLS-1$ //$NON-NLS-2$
              // set to null for empty date time values
              sValue = null;
            }
            sQuery.append(fd.getDBFieldName() + "=" + (sValue == null || sValue.length() == 0 ? "NULL" : sValue) + ", ");
          } else {
            sQuery.append(  table.getDbTableName()+"."+fd.getDBFieldName()+"="+
                            ( sValue == null || sValue.length()==0 ? "NULL" : sValue ) + ", "
                           );
          }
    }


    // Remove the last komma from "field" part...
    if( sQuery.charAt(sQuery.length()-2) == ',' ){
    	// Each assignment ends with ', ', so the last two characters are cut, e.g. 'T.A=1, T.B=2,
    	// ' becomes 'T.A=1, T.B=2'.
    	sQuery.setLength(sQuery.length()-2);
    }

    sRet = sRet + sQuery + " WHERE " + sWhere;

    sqlRet.setBO(bo);
    sqlRet.setTable(table);
    sqlRet.setStatement(sRet);

    return sqlRet;
  }

  /**
   * Builds the select for one child table: the WHERE matches each FK column to the parent's value
   * of the field it refers to, and the column list covers every field of the child table. Chosen
   * by the driver class name, Oracle date and timestamp columns are wrapped in TO_CHAR and MySQL
   * ones in DATE_FORMAT with a date-T-time pattern. Parameter names follow the column order, which
   * executeSQLSelectForChildren relies on.
   */
  private SQLStmtDef buildSelectStatementForChildren(BusObject bo,
                                                        TableDef table) throws
      DBObjectConnException {
    SQLStmtDef sqlRet = new SQLStmtDef();
    ArrayList fk = table.getFKFields();
    if (fk.size() == 0) {
      throw new DBObjectConnException("No FK fields found for table " + table.getTagTableName());
    }
    String sRet = "SELECT ";
    StringBuffer sQuery = new StringBuffer();
    StringBuffer sWhere = new StringBuffer();
    StringBuffer sVal = null;
    ArrayList paramNames = new ArrayList();

    for (int i = 0; i < fk.size(); i++) {

      try{
				sVal = new StringBuffer(
						bo.getValueByName(((FieldDef) fk
								.get(i)).getForeignKeyFieldName()));
      }catch(NullPointerException e){
      		sVal = new StringBuffer();
      }
      if ( ((FieldDef) fk.get(i)).checkFieldValue(sVal, true) ) {
        if (sWhere.length() > 0) {
          sWhere.append(" AND ");
        }
				sWhere.append(
						table.getDbTableName() +
						"." +
						((FieldDef) fk.get(i)).getDBFieldName() +
						"=" + sVal);
      }
    }

    HashMap hmTemp = table.getFields();
    Iterator i = hmTemp.keySet().iterator();
    while (i.hasNext()) {
      String sName = (String) i.next();
      FieldDef field = table.findFieldDefByTagName(sName);
      if (field != null) {
        if (this.driverClass.toUpperCase().contains("ORACLE") &&
            ( field.getFieldType().toUpperCase().contains("DATE") ||
              field.getFieldType().toUpperCase().contains("TIMESTAMP") ) ) {
          sQuery.append("TO_CHAR(" + table.getDbTableName() + "." + field.getDBFieldName() + "), ");
        }
        else if ( this.driverClass.toUpperCase().contains("MYSQL") &&
            ( field.getFieldType().toUpperCase().contains("DATE") ||
              field.getFieldType().toUpperCase().contains("TIMESTAMP") ) ) {
          sQuery.append("DATE_FORMAT(" + table.getDbTableName() + "." + field.getDBFieldName() +", '%Y-%m-%dT%H:%i:%S' ), ");
        }
        else {
          sQuery.append(table.getDbTableName() + "." + field.getDBFieldName() + ", ");
        }
        paramNames.add(field.getTagFieldName());
      }
    }

    if (sQuery.charAt(sQuery.length() - 2) == ',') {
      sQuery.setLength(sQuery.length() - 2);
    }
    sRet = sRet + sQuery + " FROM " + table.getDbTableName() + " WHERE " + sWhere;

    sqlRet.setSpParamNames(paramNames.toArray());
    sqlRet.setBO(bo);
    sqlRet.setTable(table);
    sqlRet.setStatement(sRet);

    return sqlRet;
  }

  /**
   * Builds a select on the table. The WHERE uses the table's select fields that hold a valid
   * value, only primary-key fields when identifyOnlyByPK is set, and the column list is every
   * table field, with the same Oracle and MySQL date formatting as the child select. A field with
   * a select expression gets that expression before the value instead of '=', e.g. expression '>'
   * and value 5 give 'T.N>5'. No select fields or no usable value throws.
   */
  private SQLStmtDef buildSelectStatement(BusObject bo, TableDef table,
                                          boolean identifyOnlyByPK) throws
      DBObjectConnException {

    SQLStmtDef sqlRet = new SQLStmtDef();

	ArrayList keys = table.getSelectFields();

    if (keys.size() == 0) {
      throw new DBObjectConnException("No fields for SELECT found");
    }
    String sRet = "SELECT ";
    StringBuffer sQuery = new StringBuffer();
    StringBuffer sWhere = new StringBuffer();
    StringBuffer sVal = null;
    ArrayList paramNames = new ArrayList();

    for (int i = 0; i < keys.size(); i++) {

    		try{
			sVal = new StringBuffer(
					bo.getValueByName(((FieldDef) keys
							.get(i)).getTagFieldName()));
    		}catch(NullPointerException e){
    			sVal =new StringBuffer();
    		}
      if ( ((FieldDef) keys.get(i)).checkFieldValue(sVal, true) &&
          (!identifyOnlyByPK || ((FieldDef) keys.get(i)).getPrimaryKey() >= 1)
         ) {
        if (sWhere.length() > 0) {
          sWhere.append(" AND ");
        }

        sWhere.append( table.getDbTableName() + "." +  ((FieldDef) keys.get(i)).getDBFieldName() );

        if ( ((FieldDef) keys.get(i)).getSelectExpr() != null ) {
          sWhere.append( ((FieldDef) keys.get(i)).getSelectExpr() + sVal );
        }
        else{

				sWhere.append("=" +	sVal);
        }

      }
    }
    if (sWhere.length() == 0) {
      throw new DBObjectConnException("Failed to build where clause");
    }

    HashMap hmTemp = table.getFields();
    Iterator i = hmTemp.keySet().iterator();
    while (i.hasNext()) {
      String sName = (String) i.next();
      FieldDef field = table.findFieldDefByTagName(sName);
      if ( field != null ) {

        if (this.driverClass.toUpperCase().contains("ORACLE") &&
            ( field.getFieldType().toUpperCase().contains("DATE") ||
              field.getFieldType().toUpperCase().contains("TIMESTAMP") ) ) {
          sQuery.append("TO_CHAR(" + table.getDbTableName() + "." + field.getDBFieldName() + "), ");
        }
		else if ( this.driverClass.toUpperCase().contains("MYSQL") &&
		            ( field.getFieldType().toUpperCase().contains("DATE") ||
		              field.getFieldType().toUpperCase().contains("TIMESTAMP") ) ) {
		          sQuery.append("DATE_FORMAT(" + table.getDbTableName() + "." + field.getDBFieldName() +", '%Y-%m-%dT%H:%i:%S' ), ");
		        }
        else {
          sQuery.append(table.getDbTableName() +
                        "." + field.getDBFieldName() + ", ");
        }

        paramNames.add(field.getTagFieldName());
      }
    }
    if (sQuery.charAt(sQuery.length() - 2) == ',') {
      sQuery.setLength(sQuery.length() - 2);
    }
    sRet = sRet + sQuery + " FROM " + table.getDbTableName() + " WHERE " +
        sWhere;

    sqlRet.setSpParamNames(paramNames.toArray());
    sqlRet.setBO(bo);
    sqlRet.setTable(table);
    sqlRet.setStatement(sRet);

    return sqlRet;
  }

  /**
   * Turns '_exec_sp:' plus a procedure text into a JDBC call escape, e.g. '_exec_sp:p(?,?)' gives
   * '{CALL p(?,?)}'. Every '?' or '*' in the text counts as one parameter; parameter j takes the
   * field whose procedure index is j, and its name and checked value are collected in that order
   * for executeSQL to bind and read back by position. A missing index or an invalid value throws.
   */
  private SQLStmtDef buildSPCallStatement(BusObject bo, TableDef table,
                                          String verb) throws
      DBObjectConnException {

    SQLStmtDef sqlRet = new SQLStmtDef();
    ArrayList paramNames = new ArrayList();
    ArrayList paramValues = new ArrayList();

    // strip the "_exec_sp:" prefix
    String sProcName = verb.substring(9);

    if (sProcName == null || sProcName.equals("")) {
      throw new DBObjectConnException("Failed to evaluate SP name");
    }

    String sRet = "{CALL " + sProcName + "}";

    int count = 0;

    for (int i = 0; i < sProcName.length(); i++) {
      if (sProcName.substring(i, i + 1).equals("?") ||
          sProcName.substring(i, i + 1).equals("*")) {
        count++;
      }
    }

    HashMap hmTemp = bo.getFields();
    StringBuffer sValue = null;

    FieldDef field = null;
    for (int j = 1; j <= count; j++) {
      // Procedure indexes start at 1, matching the JDBC parameter positions that executeSQL uses.
      field = table.findFieldDefBySPIdx(j);
      if (field == null) {
        throw new DBObjectConnException("Failed to find SP param with index: " + j);
      }

      try{
        sValue = new StringBuffer((String) hmTemp.get(field.getTagFieldName()));
      }catch(NullPointerException e){
				sValue = new StringBuffer();
      }

      if (!field.checkFieldValue(sValue, false)) {
        throw new DBObjectConnException("Invalid value for " + field.getTagFieldName() + ": " + sValue);
      }

      paramNames.add(field.getTagFieldName());
      paramValues.add(sValue.toString());
    }

    sqlRet.setSpParamNames(paramNames.toArray());
    sqlRet.setSpParamValues(paramValues.toArray());
    sqlRet.setBO(bo);
    sqlRet.setTable(table);
    sqlRet.setStatement(sRet);

    return sqlRet;
  }

  /**
   * Builds '$UPDATE table SET softField=softValue WHERE T.K=v ...' from the primary-key fields
   * with valid values; the leading '$' lets executeSQL and executeSQLDeleteForChildren tell a soft
   * delete from a real update, and it is stripped before the statement runs.
   */
  private SQLStmtDef buildSoftDeleteStatement(BusObject bo, TableDef table) throws
      DBObjectConnException {

    SQLStmtDef sqlRet = new SQLStmtDef();

    // pk:
    ArrayList pk = table.getPKFields();

    if (pk.size() == 0) {
      throw new DBObjectConnException("No PK fields found");
    }

    String sRet = "$UPDATE " + table.getDbTableName() + " SET ";
    StringBuffer sQuery = new StringBuffer(table.getSoftDelField() + "=");
    StringBuffer sWhere = new StringBuffer();
    StringBuffer sVal = null;

    for (int i = 0; i < pk.size(); i++) {

    		try{
			sVal = new StringBuffer(
					bo.getValueByName(((FieldDef) pk
							.get(i)).getTagFieldName()));
    		}catch(NullPointerException e){
    			sVal = new StringBuffer();
    		}

      if ( ((FieldDef) pk.get(i)).checkFieldValue(sVal, true) ) {
        if (sWhere.length() > 0) {
          sWhere.append(" AND ");
        }

				sWhere.append(
						table.getDbTableName() + "." +
						((FieldDef) pk.get(i)).getDBFieldName() + "=" +
						sVal);
      }
    }
    if (sWhere.length() == 0) {
      throw new DBObjectConnException("Failed to build where clause");
    }

    sQuery.append(table.getSoftDelValue());
    sRet = sRet + sQuery + " WHERE " + sWhere;

    sqlRet.setBO(bo);
    sqlRet.setTable(table);
    sqlRet.setStatement(sRet);

    return sqlRet;
  }

  /**
   * Builds 'DELETE FROM table WHERE T.K1=v1 AND T.K2=v2' from the primary-key fields whose values
   * pass the check; keys with invalid values are left out, and if none remain it throws rather
   * than build a delete without a WHERE.
   */
  private SQLStmtDef buildDeleteStatement(BusObject bo, TableDef table) throws DBObjectConnException {
    SQLStmtDef sqlRet = new SQLStmtDef();
    ArrayList pk = table.getPKFields();
    if (pk.size() == 0) {
      throw new DBObjectConnException("No PK fields found");
    }
    String sRet = "DELETE FROM " + table.getDbTableName();
    StringBuffer sWhere = new StringBuffer();
    StringBuffer sVal = null;

    for (int i = 0; i < pk.size(); i++) {

    		try{
			sVal = new StringBuffer(
					bo.getValueByName(((FieldDef) pk
							.get(i)).getTagFieldName()));
    		}catch(NullPointerException e){
    			sVal = new StringBuffer();
    		}

      if ( ((FieldDef) pk.get(i)).checkFieldValue(sVal, true) ) {
        if (sWhere.length() > 0) {
          sWhere.append(" AND ");
        }

        sWhere.append( table.getDbTableName() + "." +
                      ((FieldDef) pk.get(i)).getDBFieldName() + "=" +
                      sVal
                    );
      }
    }
    if (sWhere.length() == 0) {
      throw new DBObjectConnException("Failed to build where clause");
    }

    sRet = sRet + " WHERE " + sWhere;

    sqlRet.setBO(bo);
    sqlRet.setTable(table);
    sqlRet.setStatement(sRet);

    return sqlRet;
  }

  /**
   * Gets the next ID for an auto field by calling the database procedure getNewID with the table
   * and column name and reading its BIGINT output parameter. On failure the statement is closed
   * and the SQLException is rethrown.
   */
  private long getNextUID (String tableName, String fieldName) throws SQLException {

    CallableStatement cstmt = null;
    long lRet = -1;
    try {
        cstmt = this.conn.prepareCall("{call getNewID(?, ?, ?)}");
        cstmt.setString(1, tableName);
        cstmt.setString(2, fieldName );
        cstmt.registerOutParameter(3, Types.BIGINT);
        cstmt.execute();
        lRet=cstmt.getLong(3);
        cstmt.close();
        Tracer.debug("getNextUID:" + lRet  +" - tableName: "+tableName+" - fieldName: " + fieldName);

    }
    catch (SQLException e) {
      Tracer.error( this.sign + "::openConnection: " + e.toString(),e );
      if (cstmt != null)
        cstmt.close();
      throw (e);
    }

    return lRet;
  }

  /**
   * Reads the plugin properties into fields and loads the XML configuration: ID, connection
   * settings and credentials, mode flags, checks of the required settings, date function and extra
   * connection properties, then session scripts and structure descriptions from the document. For
   * input connectors it also adds the archive structure and the event detection and archive
   * processing descriptors. A missing required setting throws DBObjectConnException.
   */
  private void init(IBISPluginPropertyHandler props) throws
      DBObjectConnException {

    this.ID = props.getProperty("Plug-inID");
    if (this.ID == null || this.ID.equals("")) {
      throw new DBObjectConnException("Failed to get Pligin ID");
    }

    this.driverClass = props.getProperty("driverClass", null);
    this.dbURL = props.getProperty("dbURL", null);
    this.useExternalScript = props.getBoolProperty("useExternalConfigFile", false);

    // an alias is selected: the user name and password of the alias are used
    if (props.getProperty("IsAliasSelected", "false").equals("true") && StringUtil.isSet(props.getProperty("Alias"))) {

      // With an alias, a user name set on the module wins and its password is deciphered;
      // otherwise the credentials come from the password manager entry of the alias, and stay null
      // when there is none, which the checks below reject.
      if ( StringUtil.isSet(props.getProperty("AliasUserName","")) ) {
		  this.user = props.getProperty("AliasUserName");
		  this.passwd = PropertyHelper.decipherPassword(props.getProperty("AliasPassword"));
      } else {
		  String alias = props.getProperty("Alias","");
		  PasswordManagerData pmData = ServerComponentRegistry.getInstance().getDataFacade().getConfigurationDataFacade().getPasswordDataFromAlias(alias);

		  if (pmData!=null) {
          this.user   = pmData.getUserName();
		    this.passwd = PropertyHelper.decipherPassword(pmData.getPassword());
		  }
      }
    }
    // Typed Username and Password
    else {
      // Typed credentials are used as stored, without deciphering.
      this.user = props.getProperty("user", null);
      this.passwd = props.getProperty("Password", null);
    }

    // The sign identifies this connector in logs and in eventQueue entries, so it changes whenever
    // the ID or the URL changes.
    this.sign = this.getClass().getName() + " "+version+" (ID: " + this.ID + ")" + this.dbURL;

	this.configFileName = props.getProperty("config", null);
    this.in_          = props.getProperty("InputConnector", "false").equalsIgnoreCase("true");
    // Defaults: not inbound, outbound, not in archive mode.
    this.out_         = props.getProperty("OutputConnector",
                                          "true").equalsIgnoreCase("true");
    this.apMode       = props.getProperty("ArchiveProcessingMode",
                                          "false").equalsIgnoreCase("true");
    this.eventTable     = props.getProperty("EventTable", null);
    this.archiveEventTable = props.getProperty("ArchiveEventTable", null);

    this.validationQuery = props.getProperty("pool.validationQuery", "");
    this.isAutoCommit       = props.getProperty("autoCommit","false").equalsIgnoreCase("true");


    /*******************************************************************************************/
    if (this.driverClass == null) {
      throw new DBObjectConnException("Property driverClass is not set");
    }
    if (this.dbURL == null) {
      throw new DBObjectConnException("Property dbURL is not set");
    }
    if (this.user == null) {
      throw new DBObjectConnException("Property user is not set");
    }
    if (this.passwd == null) {
      throw new DBObjectConnException("Property Password is not set");
    }
    if (this.configFileName == null) {
      throw new DBObjectConnException("Property config is not set");
    }

    // Chosen by a substring of the driver class name; any driver that is neither Oracle nor MySQL
    // gets GETDATE().
    if(this.driverClass.toUpperCase().contains("ORACLE")){
      this.dateFunc = " sysdate   ";

    } else if(this.driverClass.toUpperCase().contains("MYSQL")){
      this.dateFunc = " now()     ";
    } else {
      this.dateFunc = " GETDATE() ";
    }

    Iterator i = props.getPropertyNames().iterator();
    while (i.hasNext()) {
      String key = (String)i.next();
      // Keys with the prefix 'Conn.prop.' are stored without it, e.g. 'Conn.prop.ssl' becomes
      // 'ssl'; these reach only openConnection, not the pool.
      if (key.startsWith("Conn.prop.")) {
        this.connProps.put(key.substring(10),props.getProperty(key));
      }
    }

    Document aDoc = null;
    String config_source ="internal";

    if (this.useExternalScript){
        config_source = "external";
        try {
          aDoc = DBOConnectorConfigModuleWizardPanel.getConfigFile(this.configFileName);

        } catch (Throwable t) {
          Tracer.log(t);
          throw new DBObjectConnException("Error read external DBO ConfigFile from url :" + t.toString() + " URL:" + this.configFileName);
        }
    }
    else{
       // The internal document comes from the internalConfigDocument property.
       aDoc = ((XMLDocumentProperty)props.get("internalConfigDocument")).documentValue ();
       if ( aDoc == null ){
         throw new DBObjectConnException("Error read internal DBO ConfigFile from property :internalConfigDocument");
       }
       else{
         Tracer.debug("init() - GOT " + config_source + " dbo config file:" + aDoc.asXML() );
       }
    }

    if ( aDoc == null ){
     throw new DBObjectConnException("Error read DBO ConfigFile. Source:" + config_source + " useExternalScript:" + this.useExternalScript + " uri:" + this.configFileName);
    }


    XPath xpathSelector = DocumentHelper.createXPath( "//InitSessionScript" );
    List initScripts = xpathSelector.selectNodes( aDoc );
    Iterator initScriptIterator = initScripts.iterator();

    while ( initScriptIterator.hasNext() ) {
      Element element = (Element) initScriptIterator.next();

      // Keys are 0, 1, 2 and so on in document order, so doInitSessionScripts replays the scripts
      // in that order.
      this.initSessionScripts.put(
             Integer.valueOf(this.initSessionScripts.size()), element.getData());
      Tracer.debug(this.sign + "init - Found initSessionScript:" + element.getData());
    }

    // get all structures
    xpathSelector = DocumentHelper.createXPath( "//DBStructureDescription" );
    List result = xpathSelector.selectNodes( aDoc );
    Iterator structureIterator = result.iterator();

    while ( structureIterator.hasNext() ) {
      Element element = (Element) structureIterator.next();

      DBStructureDescription dbs = new DBStructureDescription(element);
      // Invalid structures are only logged and left out, so a request naming one later fails with
      // 'No DBStructureDescription found'.
      if (dbs.isValid()) {

        this.dbStructureDescriptions.put(dbs.getName(), dbs);
        Tracer.debug(this.sign + "::init: Found valid DBStructureDescription");

      }
      else {
        Tracer.error(this.sign + "::init: Found wrong DBStructureDescription. Check your configuration");
      }
    }

    // Input connectors also get a built-in structure for the archive event table, whose table and
    // tag name are replaced by the configured ArchiveEventTable; a failure while building it
    // leaves that structure out and init goes on.
    if (props.isInputConnector()) {
      try{

    	  //Build table from ArchiveTableName definition in wizzard - and add it to "this.dbStructureDescriptions"
         Element eventArchiveStructure=(Element) XmlUtil.getDocument(
        		 new StringReader(
		        		 "<DBStructureDescription AutoInsertUpdateConversion='N' SoftDelete='N' DeleteObsoleteChilds='N' DBStructureName='ISDBArchiveEvents'>'" +
		                 "      <Table DBSoftDeleteValue='' DBSoftDeleteField='' DBProc_InsteadDelete='' DBProc_InsteadSelect='' DBProc_InsteadInsert='' DBProc_InsteadUpdate='' TagTableName='events_archive_entered_in_wizzard' DBTableName='events_archive_entered_in_wizzard'>" +
		                 "        <Field DefaultValue='' IsRequired='N' IsAutoField='Y' DBIsPrimaryKey='1' DBFieldLength='10'  DBFieldType='int'  TagFieldName='IS_Plugin_ID'      DBFieldName='IS_PLUGIN_ID'/>" +
		                 "        <Field DefaultValue='' IsRequired='N' IsAutoField='Y' DBIsPrimaryKey='1' DBFieldLength='10'  DBFieldType='int'  TagFieldName='Event_ID'          DBFieldName='ID'/>" +
		                 "        <Field DefaultValue='' IsRequired='N' IsAutoField='N' DBIsPrimaryKey='N' DBFieldLength='10'  DBFieldType='char' TagFieldName='IS_Structure_Name' DBFieldName='IS_STRUCTURE_NAME'/>" +
		                 "        <Field DefaultValue='' IsRequired='N' IsAutoField='N' DBIsPrimaryKey='N' DBFieldLength='10'  DBFieldType='char' TagFieldName='Verb'              DBFieldName='VERB'/>" +
		                 "        <Field DefaultValue='' IsRequired='N' IsAutoField='N' DBIsPrimaryKey='N' DBFieldLength='10'  DBFieldType='int'  TagFieldName='State'             DBFieldName='STATUS'/>" +
		                 "        <Field DefaultValue='' IsRequired='N' IsAutoField='N' DBIsPrimaryKey='N' DBFieldLength='10'  DBFieldType='char' TagFieldName='IS_Message'        DBFieldName='IS_MESSAGE'/>" +
		                 "        <Field DefaultValue='' IsRequired='N' IsAutoField='N' DBIsPrimaryKey='N' DBFieldLength='45'  DBFieldType='date' TagFieldName='Event_Timestamp'   DBFieldName='TIMESTAMP'/>" +
		                 "        <Field DefaultValue='' IsRequired='N' IsAutoField='N' DBIsPrimaryKey='N' DBFieldLength='45'  DBFieldType='date' TagFieldName='Archive_Timestamp' DBFieldName='ARC_TIMESTAMP'/>" +
		                 "        <Field DefaultValue='' IsRequired='N' IsAutoField='N' DBIsPrimaryKey='N' DBFieldLength='10'  DBFieldType='char' TagFieldName='Pk1'               DBFieldName='PK1'/>" +
		                 "        <Field DefaultValue='' IsRequired='N' IsAutoField='N' DBIsPrimaryKey='N' DBFieldLength='10'  DBFieldType='char' TagFieldName='Pk2'               DBFieldName='PK2'/>" +
		                 "        <Field DefaultValue='' IsRequired='N' IsAutoField='N' DBIsPrimaryKey='N' DBFieldLength='10'  DBFieldType='char' TagFieldName='Pk3'               DBFieldName='PK3'/>" +
		                 "        <Field DefaultValue='' IsRequired='N' IsAutoField='N' DBIsPrimaryKey='N' DBFieldLength='10'  DBFieldType='char' TagFieldName='Pk4'               DBFieldName='PK4'/>" +
		                 "        <Field DefaultValue='' IsRequired='N' IsAutoField='N' DBIsPrimaryKey='N' DBFieldLength='10'  DBFieldType='char' TagFieldName='Pk5'               DBFieldName='PK5'/>" +
		                 "        <Field DefaultValue='' IsRequired='N' IsAutoField='N' DBIsPrimaryKey='N' DBFieldLength='10'  DBFieldType='char' TagFieldName='Pk6'               DBFieldName='PK6'/>" +
		                 "        <Field DefaultValue='' IsRequired='N' IsAutoField='N' DBIsPrimaryKey='N' DBFieldLength='10'  DBFieldType='char' TagFieldName='Pk7'               DBFieldName='PK7'/>" +
		                 "        <Field DefaultValue='' IsRequired='N' IsAutoField='N' DBIsPrimaryKey='N' DBFieldLength='10'  DBFieldType='char' TagFieldName='Pk8'               DBFieldName='PK8'/>" +
		                 "        <Field DefaultValue='' IsRequired='N' IsAutoField='N' DBIsPrimaryKey='N' DBFieldLength='10'  DBFieldType='char' TagFieldName='Pk9'               DBFieldName='PK9'/>" +
		                 "      </Table>" +
		                 "</DBStructureDescription>"
        		 )).getRootElement().detach();

         DBStructureDescription dbs = new DBStructureDescription(eventArchiveStructure);

         dbs.getRootTable().setDbTableName( this.archiveEventTable);
         dbs.getRootTable().setTagTableName(this.archiveEventTable);
         if ( dbs.isValid() ) {
            this.dbStructureDescriptions.put(dbs.getName(), dbs);
         }
      }catch(Throwable e){

      }

      // Event detection is enabled unless archive processing mode is on.
      EventDetection ed = new EventDetection( !props.getBoolProperty("ArchiveProcessingMode", false), this.eventTable, this.archiveEventTable);
      if (!ed.isValid()) {
        throw new DBObjectConnException("Found wrong EventDetection. Check your configuration");
      }
      this.event = ed;
      Tracer.debug(this.sign + "::init: Found valid EventDetection");

      // Both backup and deletion of archived events are enabled; the age limit comes from
      // DeleteArchivedEventsOlderThanDays, default 0.
      ProcessArchiveEvents ar = new ProcessArchiveEvents(true, true,
          props.getIntProperty("DeleteArchivedEventsOlderThanDays", 0));
      if (!ar.isValid()) {
        throw new
            DBObjectConnException("Found wrong ProcessArchiveEvents. Check your configuration");
      }
      this.archive = ar;
      Tracer.debug(this.sign + "::init: Found valid ProcessArchiveEvents");
    }
  }

  /**
   * Checks only that the plugin property stream exists.
   */
  private void checkIn (InputStream[] propStream, OutputStream[] outStream) throws DBObjectConnException  {
    if (propStream == null) {
      throw new DBObjectConnException("Missing property messages.");
    }
    if (propStream[0] == null) {
      throw new DBObjectConnException("Missing property message.");
    }
  }

  /**
   * Opens a direct connection outside the pool through DriverManager, using the Conn.prop.
   * properties plus user and password; testConnection uses it. Any failure, including a missing
   * driver class, becomes SQLException with the text of the cause.
   */
  private Connection openConnection() throws SQLException {
    try {
      Tracer.debug( this.sign + "::openConnection: Establishing connection to DB /" + this.dbURL + "/" );
      Class.forName(this.driverClass);
      this.connProps.put("user",this.user);
      this.connProps.put("password",this.passwd);
      return DriverManager.getConnection(this.dbURL, this.connProps);

    }catch (Exception e) {
      throw new SQLException ( e.toString() );
    }
  }

  /**
   * Runs each configured session script on conn with one Statement; Integer keys sort numerically,
   * so the scripts run in document order. The first failing script stops the rest and becomes
   * SQLException, and the statement is always closed.
   */
  private void doInitSessionScripts() throws SQLException {

    Statement stmt = null;
    try {
      Object[] keys = this.initSessionScripts.keySet().toArray();
      // execute the scripts in the order of the configuration
      Arrays.sort(keys);
      stmt = this.conn.createStatement ();
      for (int i = 0; i < keys.length; i++) {
        Tracer.debug(this.sign + "::doInitSessionScripts:" + (String) this.initSessionScripts.get(keys[i]));
        stmt.execute( (String)  this.initSessionScripts.get(keys[i])  );
      }
    }
    catch (Exception e) {
      Tracer.debug ( this.sign + "::doInitSessionScripts: Statement failed: " + e.getMessage() );
      throw new SQLException ( e.toString() );
    }
    finally {
      try {
        if (stmt != null) {
          stmt.close();
        }
      }
      catch (Exception ex) {
        Tracer.debug(this.sign + "::doInitSessionScripts: Close statement failed: " + ex.toString());
      }
    }
  }

  /**
   * Closes conn and always clears the field, logging a failed close instead of throwing.
   */
  private void closeConnection () {

    try {

      if ( this.conn != null ) {
         this.conn.close();
      }

      Tracer.debug( this.sign + "::closeConnection: Connection to DB closed" );

    } catch (SQLException e) {
      Tracer.error ( this.sign + "::closeConnection: Failed to close connection: " + e.getMessage(),e );
    }
    finally {
      this.conn = null;
    }

  }

  //just for testing
  public static void main(String[] args) {

    try {

      // Test harness: runs execute against files on disk with one property stream and writes the
      // output to a file in the working directory; exceptions are only logged.
      DBObjectConnector ec = new DBObjectConnector();

      InputStream [] inStream = new InputStream[1];
      InputStream [] propInStream = new InputStream[1];
      OutputStream [] outStream = new OutputStream[1];
      OutputStream [] propOutStream = new OutputStream[1];

      inStream[0] = new FileInputStream("D:/Programs/velnonexIS31/XML/JDBC_OUT_ConsumptHeaderTable_sel.xml");

      propInStream[0] = new FileInputStream("D:/Programs/velnonexIS31/server/ibis_root/root/module/exampleobjectconnector.xml");

      outStream[0] = new FileOutputStream("_output.xml");

      ec.execute(inStream, propInStream, outStream, propOutStream);
      inStream[0].close();
      propInStream[0].close();
      outStream[0].close();
      propOutStream[0].close();
    } catch (Exception e) {
      Tracer.error(e);
    }

  }

  /**
   * Test Connection
   * throws VelnonexException
   */
  @Override
  public void testConnection (IBISPluginPropertyHandler props) throws VelnonexException {
    // Runs init, so it needs the full property set including the configuration document, then
    // opens and closes a direct connection; any failure becomes VelnonexException, and errors on
    // close are ignored.
    Connection conn = null;
    try {
      this.init(props);
      conn = this.openConnection();
    }
    catch (Exception e) {
      throw new VelnonexException ("Test connection failed",e);
    }
    finally {
      if(conn!=null){
        try{
        conn.close ();
        }catch(Throwable e){
        }
      }
    }
  }

  /**
   * Builds the SystemConnectionIdentifier from the database URL,
   * or from the module id if no URL is set
   */
  @Override
  public String getSystemConnectionIdentifier(
    String moduleId,
    String moduleName,
    IBISPluginPropertyHandler  propertyHandler
  ) throws com.velnonex.ibis.utils.VelnonexException
  {
    // The identifier is 'DBO_DATABASE_' plus the dbURL, e.g. URL 'jdbc:x' gives
    // 'DBO_DATABASE_jdbc:x'; without a URL the module ID is used instead.
    String scIdentifier = "DBO_DATABASE_";
    String dbURL = propertyHandler.getProperty("dbURL");
    if ( dbURL != null ){
      scIdentifier = scIdentifier + dbURL;
    } else {
      scIdentifier = scIdentifier + moduleId;
    }

    if (Tracer.isDebugEnabled())
    {
      Tracer.debug("getSystemConnectionIdentifier: return scIdentifier=" + scIdentifier);
    }
    return scIdentifier;
  }

  /**
   * return server details
   * @param modulePropertyHandler
   * @return Hashmap containing server details
   * @throws VelnonexException
   */
  @Override
  public HashMap<String,String> getSystemConnectionServerDetails (IBISPluginPropertyHandler  modulePropertyHandler) throws VelnonexException {

    // Values are null when the module has no dbURL or user property.
    HashMap<String,String> serverDetails = new HashMap<String,String> ();

    serverDetails.put ("serverUrl", modulePropertyHandler.getProperty ("dbURL"));
    serverDetails.put ("userName",  modulePropertyHandler.getProperty ("user"));

    return serverDetails;
  }

  /**
   * Updates the SystemConnector resourceDetails with the resource settings of a module.
   *
   * @param linkedSCDetails a HashMap containing the SystemConnector resourceDetails
   * @param resourceSettingsProperty the MapProperty containing the current resource settings
   * @return the updated resource details map
   * @throws VelnonexException
   */
  @Override
  public HashMap<String, String> updateSystemConnectorResourceSettings(
    HashMap<String, String>  linkedSCDetails
    , MapProperty resourceSettingsProperty
  ) throws VelnonexException
  {
    // Only dbURL and user are copied, as serverUrl and userName; other settings are ignored, and
    // the given map is changed in place and returned.
    List<String> settingsList = resourceSettingsProperty.getPropertyNames();

    for(int i = 0; i < settingsList.size(); i++)
    {

      String propertyName = settingsList.get(i);
      IBISProperty property = resourceSettingsProperty.get(propertyName);

      String propertyValue = property.getStringValue();
      Tracer.debug(i+".)found propertyName=" +propertyName+ ", propertyValue=" + propertyValue);
      if ("dbURL".equals(propertyName))
      {
          linkedSCDetails.put("serverUrl", propertyValue);
      }
      if ("user".equals(propertyName))
      {
        linkedSCDetails.put("userName", propertyValue);
      }
    }

    return linkedSCDetails;
  }

  /**
   * Closes and drops every pool in the static map on any module change notice, whatever the module
   * or change type, so the next execute of each connector builds a new pool. execute registers it
   * per module, but it acts on all pools.
   */
  private static class MyModuleChangeListener implements ModuleChangeListener {
    @Override
    public void notifyModuleChange(String moduleName, int type) {
      Tracer.log("DBObjectConnector - RESET DBMS POOL AND CONNECTION POOL - ( activator:  moduleName:" + moduleName + " type:" + type + " )" );
      Collection<DataSource> pools = DBObjectConnector.__DBMS_pool.values();
      // Copies the pools into an array, closes each, then clears the map.
      DataSource[] poolArray = pools.toArray( new DataSource[DBObjectConnector.__DBMS_pool.size()] );
      for (DataSource ds : poolArray){
        ds.close();
      }
     __DBMS_pool.clear();
   }

    /**
     * Asks to be notified on every node.
     */
    @Override
    public boolean isExecuteOnAllNodes() {
      return true;
    }

    @Override
    public String toString() {
      return "[ModuleChangeListener in DBObjectConnector]";
    }

  }

}
