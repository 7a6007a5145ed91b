/*
 * Runs one database-wizard request, described by an XML document, against a JDBC connection and
 * writes the answer to an OutputStream. The constructor copies the action name, schema, user,
 * synonym flag, connection properties and SQL texts from the document root into fields.
 * executeAction then opens a connection from the internal log database, a pooled DataSource or
 * DriverManager, turns auto-commit off and dispatches on the action string. Answers are XML
 * (column metadata, type info, select rows) or comma-separated text (schema and privilege lists).
 * On failure it rolls back, tries to write metadata to the stream, and rethrows as a wrapped
 * exception.
 */
package com.velnonex.ibis.server.utils;

import com.velnonex.ibis.plugins.db.DBConnector;
import com.velnonex.ibis.plugins.processdatalogger.DBUtils;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.log.IBISLogsDAO;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.jdbc.IBISJDBC;
import com.velnonex.ibis.utils.query.MetaDataAccessor;
import com.velnonex.ibis.utils.query.MetaDataAccessorImpl;
import com.velnonex.ibis.utils.query.MetaDataToXml;
import com.velnonex.ibis.utils.query.QueryException;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.tomcat.jdbc.pool.DataSource;
import org.apache.tomcat.jdbc.pool.PoolProperties;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class DBWizardActionHandler {

  private static final IBISTracer Tracer = IBISTracer.getTracer(DBWizardActionHandler.class);

  public static final String DB_WIZARD_ACTION_METADATA = "METADATA";
  public static final String DB_WIZARD_ACTION_DATATYPES = "DATATYPES";
  public static final String DB_WIZARD_ACTION_COMMIT = "COMMIT";
  public static final String DB_WIZARD_ACTION_SELECT = "SELECT";	
  public static final String DB_WIZARD_METADATA_DB_PRODUCT = "DB_PRODUCT";
  public static final String DB_WIZARD_METADATA_DB_PRODUCT_VERSION = "DB_PRODUCT_VERSION";
  public static final String DB_WIZARD_METADATA_DB_PRODUCT_MAJOR_VERSION = "DB_PRODUCT_MAJOR_VERSION";
  public static final String DB_WIZARD_METADATA_DB_PRODUCT_MINOR_VERSION = "DB_PRODUCT_MINOR_VERSION";
  public static final String DB_WIZARD_METADATA_DB_DRIVER = "DB_DRIVER";
  public static final String DB_WIZARD_METADATA_DB_DRIVER_VERSION = "DB_DRIVER_VERSION";
  public static final String DB_WIZARD_METADATA_DB_SQL_KEYWORDS = "DB_SQL_KEYWORDS";
  public static final String DB_WIZARD_METADATA_DB_IBIS_SYSTEM_TABLES = "DB_IBIS_SYSTEM_TABLES";
  public static final String DB_WIZARD_METADATA_DB_URL = "DB_URL";

  /**
   * Filled in document order from the children of Queries; COMMIT runs all of them, while SELECT
   * needs exactly one.
   */
  private final List<String> sqlStatements = new ArrayList<String>();

  /**
   * Sentinel meaning every table; when it is chosen, saveMetadataToOutputStream also loads the
   * full table list for the XML writer.
   */
  private static final String ALL_TABLES = "%";
  private static final String ONLY_THIS_TABLE = "onlyThisTable";

  /**
   * The empty default matches no action branch, so executeAction then only opens and releases a
   * connection without writing to out.
   */
  private String currentAction = "";
  
  private boolean includeSynonym = false;  

  /**
   * Stays null when the document has no ConnectionProperties element; getConnection and the
   * metadata code read it on every action, so requests must supply it.
   */
  private IBISPropertyHandler connectionProperties;
  
  private static final String DRIVER_NOTFOUND_MSGKEY = "DBConnectorDriverClassNotFound";
  private String selectedSchema = "";
  public static final String SCHEMA_DETAILS = "SCHEMADETAILS";
  public static final String SCHEMA_PRIVILIGE = "SCHEMAPRIVILIGE";
  public static final String CUURENT_SCHEMA = "CUURENTSCHEMA";
  
  /**
   * Empty means not yet known; getOracleCurrentSchemaDetails then asks the connection for it and
   * keeps the result in this field.
   */
  private String oracleUser = "";

  /**
   * All parsing happens here, once; the fields are not reset afterwards, so one handler serves the
   * single request its document describes.
   */
  public DBWizardActionHandler(Document dbWizardActionDocument) {
    parseProperties(dbWizardActionDocument);
  }

  private void parseProperties(Document dbWizardActionDocument) {
    this.sqlStatements.clear();
    if (dbWizardActionDocument != null) {     
      // Each attribute falls back to "" when absent; IncludeSynonym becomes true only for the text
      // "true" in any letter case, so "" or "yes" give false.
      this.selectedSchema = dbWizardActionDocument.getRootElement().attributeValue("Schema", "");
      this.oracleUser = dbWizardActionDocument.getRootElement().attributeValue("oracleUser", "");
      this.currentAction = dbWizardActionDocument.getRootElement().attributeValue("Action", "");
      this.includeSynonym = Boolean.valueOf(dbWizardActionDocument.getRootElement().attributeValue("IncludeSynonym", ""));  
      this.connectionProperties = parseConnectionProperties(dbWizardActionDocument);
      parseQueries(dbWizardActionDocument, this.sqlStatements);
    } else {
      if (Tracer.isDebugEnabled()) {
        Tracer.debug("parseProperties(): prop doc is [null]!");
      }
    }
  }

  private IBISPropertyHandler parseConnectionProperties(Document dbWizardActionDocument) {
    Element props = dbWizardActionDocument.getRootElement().element("ConnectionProperties");
    if (props != null) {
      List<Element> list = props.elements();
      // Only the first child element of ConnectionProperties is turned into the property handler;
      // any further children are ignored.
      Element prop = list.get(0);
      return new IBISPropertyHandler(prop);
    }
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("parseProperties(): connection properties are [null]!");
    }
    return null;
  }

  private void parseQueries(Document dbWizardActionDocument, List<String> sqlStatements) {
    Element queries = dbWizardActionDocument.getRootElement().element("Queries");
    if (queries != null) {
      List<Element> list = queries.elements();
      for (Element element : list) {
        // Each child's text is taken whole as one SQL statement; the text is not split on
        // semicolons.
        sqlStatements.add(element.getText());
      }
    }
  }

  public void executeAction(OutputStream out) throws VelnonexException {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("executeAction(): " + this.connectionProperties);
    }
    Connection connection = null;
    try {
      connection = getConnection();
      // With auto-commit off, COMMIT applies its statements as one unit, and a failure before
      // connection.commit() is undone by the rollback in the catch block.
      connection.setAutoCommit(false);
      // Plain string dispatch; an action name that matches none of these branches writes nothing
      // and raises no error.
      if (this.currentAction.equals(DB_WIZARD_ACTION_METADATA)) {
        saveMetadataThrowing(out, connection, this.includeSynonym);
      }
      else if (this.currentAction.equals(DB_WIZARD_ACTION_COMMIT)) {
        executeCommit(connection, out);
      }
      else if (this.currentAction.equals(DB_WIZARD_ACTION_SELECT)) {     	  
        executeSelect(connection, out);
      }
      else if (this.currentAction.equals(DB_WIZARD_ACTION_DATATYPES)) {
        getDatabaseDataTypes(connection, out);
      }      
      else if(this.currentAction.equals(SCHEMA_DETAILS)) {    	  
    	  getOracleCurrentSchemaDetails(out,connection);
      }      
      else if(this.currentAction.equals(SCHEMA_PRIVILIGE)) {      
    	  getOracleCurrentSchemaPrivileges(out,connection,selectedSchema);    	  
      }
    }
    catch (Exception e) {
      Tracer.error("executeAction() error:", e);
      rollbackConnection(connection);
      // Metadata is written to out before rethrowing, so the stream still describes the database
      // after a failed action; if the connection is null or this write fails too, that error is
      // only logged.
      saveMetadata(out, connection);
      // SQL errors carry their vendor error code and SQL state in the message parameter; a missing
      // driver class gets its own message key.
      if (e instanceof SQLException) {
        throw new VelnonexException("DBConnectorSqlExceptionParam", e, "\nSQL error code: " + ((SQLException) e).getErrorCode() + "\nSQL error state: " + ((SQLException) e).getSQLState());
      }
      else if (e instanceof java.lang.ClassNotFoundException) {
        throw new VelnonexException(DRIVER_NOTFOUND_MSGKEY, e);
      }
      else {
        throw new VelnonexException("DBConnectorSqlExceptionParam", e);
      }
    }
    finally {
      // Runs on success and on failure, so the connection is handed back on every path.
      IBISJDBC.releaseResources(connection, null, null);
    }
  }

  private void getOracleCurrentSchemaDetails(OutputStream out, Connection c){
		try {
			if (StringUtil.isNotSet(this.oracleUser)) {
				oracleUser = IBISJDBC.getSchemaOfCurrentOracleUser(c, "");
			}
			// The user name is appended last and entries are joined with commas, the trailing
			// comma cut: ["A","B"] with user "U" writes "A,B,U". On any failure only the user name
			// is written.
			List<String> schemaDetails = IBISJDBC.getSchemasOfCurrentOracleUser(
					c, this.oracleUser);
			schemaDetails.add(this.oracleUser);
			StringBuilder schemasDetails = new StringBuilder();
			for (String detail : schemaDetails) {
				schemasDetails.append(detail + ",");
			}
			byte[] byteArray = schemasDetails.substring(0, schemasDetails.length() - 1)
					.getBytes();
			out.write(byteArray);
		} catch (Exception e) {
			Tracer.error("getOracleCurrentSchemaDetails() error:", e);
			byte[] byteArray = this.oracleUser.getBytes();
			try {
				out.write(byteArray);
			} catch (IOException ex) {
				Tracer.error("getOracleCurrentSchemaDetails() error:", e);
			} 

		}

  }
  
  private void getOracleCurrentSchemaPrivileges(OutputStream out, Connection c, String selectedSchema){
	  try {
		  // Privileges are joined with commas and the trailing comma cut, e.g. ["SELECT","INSERT"]
		  // writes "SELECT,INSERT"; an empty list writes nothing at all.
		  List<String> schemaPrivileges = IBISJDBC.getPrivilagesOfCurrentOracleUser(c,selectedSchema);    	      	  
		  StringBuilder schemasPrivileges = new StringBuilder();
		  for(String privilege : schemaPrivileges)
			  	  schemasPrivileges.append(privilege + ",");        	  
		  if(schemasPrivileges.length() > 0){
		  byte[] byteArray = schemasPrivileges.substring(0, schemasPrivileges.length()-1).getBytes();
		  out.write(byteArray);
		  }
	  }catch(Exception e){
		  Tracer.error("getOracleCurrentSchemaPrivileges() error:", e);
		  // On any failure the caller receives this fixed list of four privileges instead of an
		  // error.
		  String schemasPrivileges = "SELECT,INSERT,UPDATE,DELETE";
		  byte[] byteArray = schemasPrivileges.getBytes();
		  try {
			out.write(byteArray);
		} catch (IOException ex) {
			Tracer.error("getOracleCurrentSchemaPrivileges() error:", e);
		} 
	  }
  }
  
  /**
   * Non-throwing wrapper for the error path; it always passes false for synonyms, whatever
   * IncludeSynonym said.
   */
  private void saveMetadata(OutputStream out, Connection connection) {
    try {
      saveMetadataThrowing(out, connection, false);
    }
    catch (Exception e) {
      Tracer.error("saveMetadata()", e);
    }
  }

  private void rollbackConnection(Connection connection) {
    try {
      if (connection != null) {
        connection.rollback();
      }
    }
    catch (SQLException e) {
      Tracer.error("rollbackConnection():", e);
    }
  }

  /**
   * Writes one row element per type from DatabaseMetaData.getTypeInfo, each child named after its
   * column label; null values produce no child, so rows can differ in shape.
   */
  private void getDatabaseDataTypes(Connection dbConnection, OutputStream out) throws SQLException {
    DatabaseMetaData metadata = dbConnection.getMetaData();
    ResultSet typeInfoResult = metadata.getTypeInfo();
    try {

      Element root = DocumentHelper.createElement("typeinfo");
      ResultSetMetaData typeInfoResultMetadata = typeInfoResult.getMetaData();

      int colCnt = typeInfoResultMetadata.getColumnCount();
      while (typeInfoResult.next()) {
        Element row = root.addElement("row");
        for (int i = 1; i <= colCnt; i++) {
          String colName = typeInfoResultMetadata.getColumnLabel(i);
          Object value = typeInfoResult.getObject(i);
          Element node = DocumentHelper.createElement(colName);
          if (value != null) {
            node.addText(value.toString());
            row.add(node);
          }
        }
      }

      XmlUtil.documentToOutputStream(DocumentHelper.createDocument(root), out);
    }
    finally {
      // Closes the type-info result set even when building or writing the XML fails.
      IBISJDBC.closeQuietly(typeInfoResult);
    }
  }

  private void executeSelect(Connection dbConnection, OutputStream out) throws SQLException {
    // Zero or several statements return silently, leaving out empty.
    if (this.sqlStatements.size() != 1) {
      return;
    }
    Statement state = null;
    ResultSet result = null;
    try {
      state = dbConnection.createStatement();

      String statement = this.sqlStatements.get(0);
      if (Tracer.isDebugEnabled()) {
        Tracer.debug("executeSelect(): statement=" + statement);
      }
      result = state.executeQuery(statement);

      Document resultDocument = buildSelectResultDocument(result);
      
      XmlUtil.documentToOutputStream(resultDocument, out);
    }
    finally {
      IBISJDBC.closeQuietly(result);
      IBISJDBC.closeQuietly(state);
    }
  }


  /**
   * Null values are skipped, but each kept cell records its 1-based column in number: a row (7,
   * null, "x") gives cells number=1 "7" and number=3 "x". An empty result set yields only the bare
   * result root.
   */
  private Document buildSelectResultDocument(ResultSet result) throws SQLException {
    Element root = DocumentHelper.createElement("result");
    while (result.next()) {
      Element row = root.addElement("row");
      int colCnt = result.getMetaData().getColumnCount();
      if (Tracer.isDebugEnabled()) {
        Tracer.debug("buildSelectResultDocument(): selected " + colCnt + " columns");
      }
      for (int i = 1; i <= colCnt; i++) {
        Object value = result.getObject(i);
        if (Tracer.isDebugEnabled()) {
          Tracer.debug("buildSelectResultDocument(" + i + "): value=[" + value + "]");
        }
        if (value != null) {
          Element node = row.addElement("cell");
          node.addAttribute("number", String.valueOf(i));
          node.addText(value.toString());
        }
      }
    }
    return DocumentHelper.createDocument(root);
  }

  /**
   * Statements run in list order, each on its own Statement that is closed afterwards; nothing is
   * committed until all have run.
   */
  private void executeCommit(Connection connection, OutputStream out) throws SQLException, QueryException {
    for (String statement : this.sqlStatements) {
      if (Tracer.isDebugEnabled()) {
        Tracer.debug("executeCommit(): statement=" + statement);
      }
      Statement stmt = null;
      try {
        stmt = connection.createStatement();
        stmt.executeUpdate(statement);
        // DBConnector's cache is cleared after every successful statement, not once at the end.
        DBConnector.clearCache();
      }
      catch (Exception e) {
        // Errors whose message contains "is not a constraint" are logged and skipped so later
        // statements still run; any other error ends the loop before commit, and executeAction
        // rolls back.
        if (e.getMessage().contains("is not a constraint")) {
          Tracer.debug("Ignore Constraint error");
        }
        else {
          throw e;
        }
      }
      finally {
        IBISJDBC.closeQuietly(stmt);
      }
    }
    // One commit covers every statement, then metadata read after the changes is written to out.
    connection.commit();
    saveMetadataThrowing(out, connection, false);
  }

  /**
   * Gathers product, version, driver, keyword and URL values into a map that MetaDataToXml writes
   * beside the column metadata; internal log table names are added only when the properties mark
   * the internal log database.
   */
  private void saveMetadataThrowing(OutputStream out, Connection connection, boolean includeSynonym) throws QueryException, SQLException {
    Map<String, String> additional = new HashMap<String, String>();

    DatabaseMetaData metaData = connection.getMetaData();
    
    setDBProductName(metaData.getDatabaseProductName(), additional);
    setDBProductVersion(metaData.getDatabaseProductVersion(), additional);
    setDBMinorVersion(metaData.getDatabaseMinorVersion(), additional);
    setDBMajorVersion(metaData.getDatabaseMajorVersion(), additional);
    setDBDriverName(metaData.getDriverName(), additional);
    setDBDriverVersion(metaData.getDriverVersion(), additional);
    setDBSqlKeywords(metaData.getSQLKeywords(), additional);
    setDBUrl(metaData.getURL(),additional);
    if (DBUtils.isVelnonexInternalLogDB(this.connectionProperties)) {
      setISInternalTableNames(additional);
    }

    saveMetadataToOutputStream(out, additional, connection, includeSynonym);
  }

  private void saveMetadataToOutputStream(OutputStream out, Map<String, String> additional, Connection connection, boolean includeSynonym) throws QueryException, SQLException {
    MetaDataToXml toXML = new MetaDataToXml();
    toXML.initialize(out, getMetadataProperties());

    // Table choice order is onlyThisTable, then metadataTables, then "%". Neither set gives "%",
    // which also fetches the full table list; onlyThisTable="ORDERS" limits columns to that value
    // and leaves allTables null.
    String onlyThisTable = this.connectionProperties.getProperty(ONLY_THIS_TABLE, "");
    if (StringUtil.isNotSet(onlyThisTable)) {
      onlyThisTable = this.connectionProperties.getProperty("metadataTables", "");
      if (onlyThisTable.equals("")) {
        onlyThisTable = ALL_TABLES;
      }
    }
    
    MetaDataAccessor metaDataAccessor = new MetaDataAccessorImpl();

    Collection<String> allTables = null;

    if (onlyThisTable.equals(ALL_TABLES)) {
      allTables = metaDataAccessor.getTables(connection);
    }
    // Without a selected schema the accessor's schema-less overload is used; otherwise column
    // metadata is requested for selectedSchema only.
    if(StringUtil.isNotSet(this.selectedSchema))
    	toXML.parse(metaDataAccessor.getColumnsMetaDataAsResultSet(connection, onlyThisTable, includeSynonym), additional, allTables,
               this.selectedSchema);
    else
    	toXML.parse(metaDataAccessor.getColumnsMetaDataAsResultSet(connection, onlyThisTable, includeSynonym,this.selectedSchema), additional, allTables,
                this.selectedSchema);
  }

  /**
   * Flags telling MetaDataToXml which column attributes to write; all eight are switched on.
   */
  private Properties getMetadataProperties() {
    Properties prop = new Properties();
    prop.setProperty("WRITE_DATA_TYPE", "true");
    prop.setProperty("WRITE_TYPE_NAME", "true");
    prop.setProperty("WRITE_COLUMN_SIZE", "true");
    prop.setProperty("WRITE_DECIMAL_DIGITS", "true");
    prop.setProperty("WRITE_NULLABLE", "true");
    prop.setProperty("WRITE_IS_NULLABLE", "true");
    prop.setProperty("WRITE_COLUMN_DEF", "true");
    prop.setProperty("WRITE_REMARKS", "true");
    return prop;
  }

  private void setISInternalTableNames(Map<String, String> additional) {
    Set tables = IBISController.getInstance().getLoggerInstance().logsDAO.getIBISLogTableNames();
    // The table-name set is stored as its toString text, as every value in the map must be a
    // String.
    additional.put(DB_WIZARD_METADATA_DB_IBIS_SYSTEM_TABLES, tables.toString());
  }

  /**
   * Each of these setters puts one value under its key; the try/catch logs an exception from put
   * so the remaining values are still collected.
   */
  private void setDBUrl(String url, Map<String, String> additional) {
    try {
      additional.put(DB_WIZARD_METADATA_DB_URL, url);
    }
    catch (Exception e) {
      Tracer.error("setDBUrl()", e);
    }
  }
  
  private void setDBSqlKeywords(String sqlKeywords, Map<String, String> additional) {
    try {
      additional.put(DB_WIZARD_METADATA_DB_SQL_KEYWORDS, sqlKeywords);
    }
    catch (Exception e) {
      Tracer.error("setDBSqlKeywords()", e);
    }
  }

  private void setDBDriverVersion(String driverVersion, Map<String, String> additional) {
    try {
      additional.put(DB_WIZARD_METADATA_DB_DRIVER_VERSION, driverVersion);
    }
    catch (Exception e) {
      Tracer.error("setDBDriverVersion()", e);
    }
  }

  private void setDBDriverName(String driverName, Map<String, String> additional) {
    try {
      additional.put(DB_WIZARD_METADATA_DB_DRIVER, driverName);
    }
    catch (Exception e) {
      Tracer.error("setDBDriverName()", e);
    }
  }

  private void setDBMajorVersion(int dbMajorVersion, Map<String, String> additional) {
    try {
      // Integer versions are stored as decimal strings, e.g. 19 becomes "19".
      String majorVersion = String.valueOf(dbMajorVersion);
      additional.put(DB_WIZARD_METADATA_DB_PRODUCT_MAJOR_VERSION, majorVersion);
    }
    catch (Exception e) {
      Tracer.error("setDBMajorVersion()", e);
    }
  }

  private void setDBMinorVersion(int dbMinorVersion, Map<String, String> additional) {
    try {
      String minorVersion = String.valueOf(dbMinorVersion);
      additional.put(DB_WIZARD_METADATA_DB_PRODUCT_MINOR_VERSION, minorVersion);
    }
    catch (Exception e) {
      Tracer.error("setDBMinorVersion()", e);
    }
  }

  private void setDBProductVersion(String dbProductVersion, Map<String, String> additional) {
    try {
      additional.put(DB_WIZARD_METADATA_DB_PRODUCT_VERSION, dbProductVersion);
    }
    catch (Exception e) {
      Tracer.error("setDBProductVersion()", e);
    }
  }

  private void setDBProductName(String dbProductName, Map<String, String> additional) {
    try {
      additional.put(DB_WIZARD_METADATA_DB_PRODUCT, dbProductName);
    }
    catch (Exception e) {
      Tracer.error("setDBProductName()", e);
    }
  }

  /**
   * The internal log database check comes first and skips user, URL and password; otherwise user
   * and password default to "" while dbURL has no default.
   */
  private Connection getConnection() throws VelnonexException, SQLException {
    if (DBUtils.isVelnonexInternalLogDB(this.connectionProperties)) {
      return getInternalConnection();
    }
    String user = this.connectionProperties.getProperty("user", "");
    String url = this.connectionProperties.getProperty("dbURL");
    String password = this.connectionProperties.getProperty("Password", "");
    // A pool is used only when connectionPooling is set; without it every request opens a fresh
    // DriverManager connection.
    if (this.connectionProperties.getBoolProperty("connectionPooling", false)) {
      return getDataSourceConnection(user, url, password);
    }
    return getDriverManagerConnection(user, url, password);
  }

  private Connection getDriverManagerConnection(String user, String url, String password) throws SQLException {
    Properties properties = new Properties();
    properties.setProperty("password", password);
    properties.setProperty("user", user);
    // The driver receives jdbcCompliantTruncation=false alongside the credentials as an extra
    // connection property.
    properties.setProperty("jdbcCompliantTruncation", "false");
    return DriverManager.getConnection(url, properties);
  }

  private Connection getDataSourceConnection(String user, String url, String password) throws VelnonexException, SQLException {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("getConnection(): use DataSource");
    }
    DBConnector dbconn = new DBConnector();
    // An existing pool is looked up first with the flag false, then true; a new pool is built only
    // when both lookups return null, and it is registered under false.
    DataSource ds = dbconn.getDataSource(url, user, password, false);
    if (ds == null) {
      ds = dbconn.getDataSource(url, user, password, true);
    }
    if (ds == null) {
      PoolProperties poolProperties = new PoolProperties();
      // getDriverClassName also loads the class, so a missing driver fails here before any pool
      // settings are read.
      poolProperties.setDriverClassName(getDriverClassName());
      poolProperties.setUrl(url);
      poolProperties.setUsername(user);
      poolProperties.setPassword(password);
      // Each pool.* property overrides the pool library's default, which is read from this fresh
      // PoolProperties instance.
      poolProperties.setMaxActive(readProperty(this.connectionProperties, "pool.maxActive", poolProperties.getMaxActive()));
      poolProperties.setMaxWait(readProperty(this.connectionProperties, "pool.maxWait", poolProperties.getMaxWait()));
      poolProperties.setMaxIdle(readProperty(this.connectionProperties, "pool.maxIdle", poolProperties.getMaxIdle()));
      poolProperties.setMinEvictableIdleTimeMillis(readProperty(this.connectionProperties, "pool.minEvictableIdleTimeMillis", poolProperties.getMinEvictableIdleTimeMillis()));
      poolProperties.setMinIdle(readProperty(this.connectionProperties, "pool.minIdle", poolProperties.getMinIdle()));
      poolProperties.setTestOnBorrow(readProperty(this.connectionProperties, "pool.testOnBorrow", poolProperties.isTestOnBorrow()));
      poolProperties.setTestOnReturn(readProperty(this.connectionProperties, "pool.testOnReturn", poolProperties.isTestOnReturn()));
      poolProperties.setTestWhileIdle(readProperty(this.connectionProperties, "pool.testWhileIdle", poolProperties.isTestWhileIdle()));
      poolProperties.setTestOnConnect(readProperty(this.connectionProperties, "pool.testOnConnect", poolProperties.isTestOnConnect()));
      poolProperties.setTimeBetweenEvictionRunsMillis(readProperty(this.connectionProperties, "pool.timeBetweenEvictionRunsMillis", poolProperties.getTimeBetweenEvictionRunsMillis()));
      poolProperties.setValidationQuery(this.connectionProperties.getProperty("pool.validationQuery"));
      poolProperties.setAccessToUnderlyingConnectionAllowed(true);
      poolProperties.setValidationInterval(readProperty(this.connectionProperties, "pool.validationInterval", poolProperties.getValidationInterval()));
      poolProperties.setValidationQueryTimeout(readProperty(this.connectionProperties, "pool.validationQueryTimeout", poolProperties.getValidationQueryTimeout()));
      poolProperties.setMaxAge(readProperty(this.connectionProperties, "pool.maxAge", poolProperties.getMaxAge()));
      poolProperties.setJdbcInterceptors("ConnectionState");
      poolProperties.setJmxEnabled(true);
      // New pools hand out connections with auto-commit off, the same state executeAction sets
      // explicitly.
      poolProperties.setDefaultAutoCommit(false);
      ds = new org.apache.tomcat.jdbc.pool.DataSource(poolProperties);
      dbconn.addDataSourceToPoolMap(url, user, password, false, ds);
    }
    return ds.getConnection();
  }

  /**
   * An absent property returns the default; present text is parsed strictly, so "20" gives 20
   * while "20ms" throws NumberFormatException out of getDataSourceConnection.
   */
  private int readProperty(IBISPropertyHandler properties, String propertyName, int defaultValue) {
    String property = properties.getProperty(propertyName);
    if (property != null) {
      return Integer.parseInt(property);
    }
    return defaultValue;
  }

  /**
   * Any text other than "true", in any letter case, gives false; this overload never throws on bad
   * text.
   */
  private boolean readProperty(IBISPropertyHandler properties, String propertyName, boolean defaultValue) {
    String property = properties.getProperty(propertyName);
    if (property != null) {
      return Boolean.parseBoolean(property);
    }
    return defaultValue;
  }

  /**
   * Long overload for the millisecond settings; same rule as the int version, so non-numeric text
   * throws NumberFormatException.
   */
  private long readProperty(IBISPropertyHandler properties, String propertyName, long defaultValue) {
    String property = properties.getProperty(propertyName);
    if (property != null) {
      return Long.parseLong(property);
    }
    return defaultValue;
  }

  private String getDriverClassName() throws VelnonexException {
    String driverClass = this.connectionProperties.getProperty("driverClass");
    // A missing or empty driverClass raises the driver-not-found error before any class loading is
    // tried.
    if (StringUtil.isNotSet(driverClass)) {
      throw new VelnonexException("DBConnectorDriverClassNotFound");
    }
    instantiateDriverClass(driverClass);
    return driverClass;
  }
  
  private void instantiateDriverClass(String driverClassName) throws VelnonexException {
    // loads the JDBC driver class so that it registers itself
    try {
      Class.forName(driverClassName);
    }
    catch (Throwable ex) {
      Tracer.error(DRIVER_NOTFOUND_MSGKEY, ex);
      if (ex instanceof NoClassDefFoundError ) {
        throw new VelnonexException(DRIVER_NOTFOUND_MSGKEY);   
      }
      else if (ex instanceof Exception ) {
        throw new VelnonexException(DRIVER_NOTFOUND_MSGKEY, ex);     
      }
      else {
        throw new VelnonexException(DRIVER_NOTFOUND_MSGKEY, ex.getMessage());
      }
    }
  }
  
  /**
   * Connections for the internal log database come from the log DAO; none of the user, URL,
   * password or pool settings are read.
   */
  private Connection getInternalConnection() throws VelnonexException {
    IBISLogsDAO logger = IBISController.getInstance().getLoggerInstance().logsDAO;
    return logger.getConnection();
  }

}
