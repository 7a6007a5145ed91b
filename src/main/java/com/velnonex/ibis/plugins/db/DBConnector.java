/*
 * Runs SQL against a JDBC database for a plugin call and writes either the query results or table
 * column metadata to an output stream. execute reads the module properties into fields through
 * configure, loads the driver and gets a connection. The connection comes from the server's log
 * database, a shared Tomcat JDBC pool, a one-off DataSource or DriverManager, with optional MySQL
 * SSL properties. It then runs the XML-driven parser or the metadata query, commits or rolls back,
 * frees temporary LOBs and closes the connection unless a transaction owns it. Static maps hold
 * the pools and metadata caches shared by all instances, and module-change and server-shutdown
 * listeners empty them. Calling setBeforeExecution first makes execute keep its connection in a
 * transaction that getAfterExecution hands back.
 */
package com.velnonex.ibis.plugins.db;

import com.velnonex.ibis.plugins.I_IBIS_SC_PluginInterface;
import com.velnonex.ibis.plugins.utils.IBISPluginPropertyHandler;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.data.PasswordManagerData;
import com.velnonex.ibis.server.lifecyle.IBISServerLifeCycleEvent;
import com.velnonex.ibis.server.lifecyle.IBISServerLifeCycleEventType;
import com.velnonex.ibis.server.lifecyle.IBISServerLifeCycleListener;
import com.velnonex.ibis.server.transaction.IBISDBTransaction;
import com.velnonex.ibis.server.transaction.IBISTransaction;
import com.velnonex.ibis.server.transaction.I_IBIS_TransactionPlugin;
import com.velnonex.ibis.server.utils.ModuleChangeListener;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.ISProperties;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.jdbc.IBISJDBC;
import com.velnonex.ibis.utils.property.PropertyHelper;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.query.CachingMetaDataAccessor;
import com.velnonex.ibis.utils.query.CaseAwareComponentFactory;
import com.velnonex.ibis.utils.query.MetaDataAccessor;
import com.velnonex.ibis.utils.query.MetaDataAccessorImpl;
import com.velnonex.ibis.utils.query.MetaDataToXml;
import com.velnonex.ibis.utils.query.OracleTempObjectUtil;
import com.velnonex.ibis.utils.query.QualifiedColumnNameBuilder;
import com.velnonex.ibis.utils.query.QueryException;
import com.velnonex.ibis.utils.query.ResultSetOutput;
import com.velnonex.ibis.utils.query.ResultSetToXml;
import com.velnonex.ibis.utils.query.SimpleXmlParser;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.lang.management.ManagementFactory;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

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
import org.dom4j.Element;

/**
 * uses the parser to execute sql statements
 *
 */
public class DBConnector implements I_IBIS_SC_PluginInterface, I_IBIS_TransactionPlugin {

	/**
	 * One tracer is shared by all instances and by both static listener classes.
	 */
	private static final IBISTracer Tracer = IBISTracer.getTracer(DBConnector.class);

	/**
	 * Message key for a VelnonexException raised when the JDBC driver class cannot be loaded, in
	 * both execute and testConnection.
	 */
	public static final String DB_CONNECTOR_DRIVER_CLASS_NOT_FOUND = "DBConnectorDriverClassNotFound";

	/**
	 * Compared with property values: with equals for useISLogDB and allwaysEnvelope, and ignoring
	 * case for the other flags.
	 */
	public static final String TRUE = "true";

	public static final String FALSE = "false";

	/**
	 * Pools keyed by the string from createDatabaseId, shared by every instance in the JVM;
	 * setupDataSource fills it and closeConnections closes and empties it.
	 */
	private static final Map<String, DataSource> DB_CONNECTION_POOLS = Collections
	        .synchronizedMap(new HashMap<String, DataSource>());

	/**
	 * Metadata caches keyed by the database id with the current schema appended, so two schemas on
	 * one account get separate caches.
	 */
	private static final Map<String, CachingMetaDataAccessor> DB_METADATA_CACHES = Collections
	        .synchronizedMap(new HashMap<String, CachingMetaDataAccessor>());

	/**
	 * One listener instance serves every module; execute registers it under each module's
	 * lowercased name.
	 */
	private static final ModuleChangeListener __moduleChangeListener = new MyModuleChangeListener();

	/**
	 * Registered once, when the class is loaded, by the static initializer below.
	 */
	private static final MyIBISServerLifeCycleListener __ibisServerLifeCycleEventListener = new MyIBISServerLifeCycleListener();

	/**
	 * Message key used for SQL, query and unclassified failures of execute.
	 */
	private static final String DB_CONNECTOR_SQL_EXCEPTION = "DBConnectorSqlException";

	/**
	 * Prefix that turns a plain key store or trust store path into the URL form put into the MySQL
	 * properties.
	 */
	private static final String FILE_KEYWORD = "file:";

	/**
	 * Property name under which the MySQL properties receive the client key store password.
	 */
	private static final String KEYSTORE_PASSWORD = "clientCertificateKeyStorePassword";

	private static final String CLIENT_CERTIFICATE_KEY_STORE_URL = "clientCertificateKeyStoreUrl";

	/**
	 * Flag indicating whether we are case sensitive wrt. the database vendor and metadata.
	 */
	private static boolean dbCaseSensitivityEnabled = true;

	/**
	 * Once true, isDBCaseSensitivityEnabled returns the static field instead of reading
	 * ServerConfiguration again; only configure sets it.
	 */
	private static boolean dbCaseSensitivitySet = false;


	static {
		// Runs once per class load, so shutdown closes all pools with closeConnections(true).
		ServerComponentRegistry.getInstance().getIBISServerLifeCycleInformer()
		.addIBISServerEventListener(__ibisServerLifeCycleEventListener);

		// If the server configuration is not ready yet, the default true stays until configure or
		// isDBCaseSensitivityEnabled reads it later.
		if(ServerConfiguration.isInitialized())
		{
			dbCaseSensitivityEnabled =
				ServerConfiguration.getBoolProperty(ServerConfiguration.ServerDBCaseSensitivityEnabled);
		}
	}

	/**
	 * Connection settings filled by configure on each execute, or by testConnection; empty strings
	 * until then.
	 */
	private String driver = "";
	private String url = "";
	private String user = "";
	private String password = "";
	private String outputClassName = "";
	private String staticQuery = "";
	/**
	 * Stays null unless configured; configureParser only passes it on when set, so the parser
	 * keeps its own default otherwise.
	 */
	private String encoding = null;
	private String quotationToken = null;
	/**
	 * Identifier delimiter; when not configured, configure derives it from the URL.
	 */
	private String enclosureToken = null;
	private String moduleName = "";
	private String moduleId = "";
	private String validationQuery = null;
	/**
	 * Kept as a string and handed to the parser unchanged; configure defaults it to "0".
	 */
	private String queryTimeout = null;

	/**
	 * Selects the metadata path in execute and MetaDataToXml as the default output.
	 */
	private boolean isMetaData = false;
	/**
	 * Decides whether execute commits and whether a failure is rolled back; setBeforeExecution
	 * sets it to false.
	 */
	private boolean isAutoCommit = false;
	private boolean isAutoTypeRecognition = false;
	/**
	 * With this set, column metadata is looked up through a CachingMetaDataAccessor kept across
	 * calls in DB_METADATA_CACHES.
	 */
	private boolean isCacheAutoTypeRecognition = false;
	private boolean isStaticQuery = false;
	private boolean isIgnoreErrors = false;
	/**
	 * Connections then come from the logger's DAO, and both driver loading and pooling are
	 * skipped.
	 */
	private boolean useISLogDB = false;
	/**
	 * Enables the shared Tomcat pool; configure only reads it when useISLogDB is false.
	 */
	private boolean isConnectionPooling = false;
	private boolean isTrimValues = false;
	/**
	 * Read from the property spelled allwaysEnvelope and passed to the parser.
	 */
	private boolean alwaysEnvelope = false;

	/**
	 * Null unless the module has a dbProperties map; when set, DriverManager receives it in place
	 * of user and password.
	 */
	private Properties dbProperties;

	/**
	 * Set by execute from the first property message and read later by loadJdbcDriver,
	 * queryMetaData, the output initializers and getPoolStatistic.
	 */
	private Properties moduleProperties;

	/**
	 * Created lazily by getOutputClass and reused on later calls of the same instance.
	 */
	private ResultSetOutput _output;

	/**
	 * The pool used by the latest pooled execute; read only for the pool statistics in the debug
	 * log.
	 */
	private DataSource __connection_pool;

	/**
	 * Set by setBeforeExecution or created by getConnection; while non-null, getConnection opens
	 * no new connection and uses the transaction's one.
	 */
	private IBISTransaction transaction;

	/**
	 * Set by setBeforeExecution; nothing in this class resets it, so the instance keeps
	 * connections open and skips its own commit from then on.
	 */
	private boolean isTransactional = false;

	/**
	 * Temporary LOB, SQLXML and Array lists, created on first add and freed and cleared at the end
	 * of every execute.
	 */
	private List<Blob> temporaryBlobs;

	private List<Clob> temporaryClobs;

	private List<SQLXML> temporarySqlXmlObjects;

	private List<Array> temporaryArrays;

	/**
	 * SSL settings filled by configure and testConnection; getMySQLSSLproperties turns them into
	 * MySQL driver properties.
	 */
	private boolean serverAuthentication = false;

	private String trustStoreFilePath = "";

	private String trustStorePassword = "";

	private String truststoreAlias = "";

	private boolean clientAuthentication = false;

	private String keyStoreFilePath = "";

	private String keyStorePassword = "";

	private String keystoreAlias = "";

	/**
	 * Password manager data looked up by alias; configure stores key store alias data here, while
	 * getMySQLSSLproperties stores trust store alias data here.
	 */
	PasswordManagerData pwdData;

	/**
	 * Password manager data looked up by alias; configure and testConnection store trust store
	 * alias data here, getMySQLSSLproperties key store alias data.
	 */
	PasswordManagerData keyData;



	/**
	 * closes all database connections.
	 *
	 * @param closeAll passed on to {@link DataSource#close(boolean)} of each pool
	 */
	public static void closeConnections(boolean closeAll) {

		Collection<DataSource> pools = DB_CONNECTION_POOLS.values();
		// toArray on the synchronized values view runs under the map's lock, so the loop below
		// works on a stable snapshot without holding it.
		DataSource[] poolArray = pools.toArray(new DataSource[DB_CONNECTION_POOLS.size()]);


		for (DataSource ds : poolArray) {
			// In the Tomcat pool, true also closes connections currently borrowed, while false
			// closes only idle ones.
			ds.close(closeAll);
		}
		// Emptying both maps makes the next setupDataSource and getMetaDataAccessor build fresh
		// objects instead of reusing closed ones.
		DB_CONNECTION_POOLS.clear();
        DB_METADATA_CACHES.clear();
	}

	/**
	 * determines whether this iBPMS instance is configured to be database-case-sensitive or not.
	 *
	 * @return whether this iBPMS instance is configured to be database-case-sensitive
	 */
	public static boolean isDBCaseSensitivityEnabled() {
		// Until configure has run, the server setting is read on every call; afterwards the static
		// field set by configure is returned.
		if (!dbCaseSensitivitySet && ServerConfiguration.isInitialized()) {
			return ServerConfiguration.getBoolProperty(ServerConfiguration.ServerDBCaseSensitivityEnabled);
		} else {
			return dbCaseSensitivityEnabled;
		}
	}

	public void addTemporaryBlob(Blob object) {
		// Created only on first use, so calls that register no LOBs allocate no list.
		if (temporaryBlobs == null) {
			temporaryBlobs = new ArrayList<Blob>(1);
		}
		temporaryBlobs.add(object);
	}

	public void addTemporaryClob(Clob object) {
		if (temporaryClobs == null) {
			temporaryClobs = new ArrayList<Clob>(1);
		}
		temporaryClobs.add(object);
	}

	public void addTemporarySqlXmlObject(SQLXML object) {
		if (temporarySqlXmlObjects == null) {
			temporarySqlXmlObjects = new ArrayList<SQLXML>(1);
		}
		temporarySqlXmlObjects.add(object);
	}

	public void addTemporaryArray(Array array) {
		if (temporaryArrays == null) {
			temporaryArrays = new ArrayList<Array>(1);
		}
		temporaryArrays.add(array);
	}

	/**
	 * Lists are freed in the order blobs, clobs, SQLXML, arrays; an exception from one group
	 * propagates before the later groups are freed.
	 */
	public void freeTemporaryObjects() throws SQLException {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("removeTemporaryObjects()");
		}
		if (temporaryBlobs != null) {
			freeTemporaryBlobs(temporaryBlobs);
			// Clearing after freeing keeps the same objects from being freed again by the next
			// execute of this reused instance.
			temporaryBlobs.clear();
		}
		if (temporaryClobs != null) {
			freeTemporaryClobs(temporaryClobs);
			temporaryClobs.clear();
		}
		if (temporarySqlXmlObjects != null) {
			freeTemporarySqlXmlObjects(temporarySqlXmlObjects);
			temporarySqlXmlObjects.clear();
		}
		if (temporaryArrays != null) {
			freeTemporaryArrays(temporaryArrays);
			temporaryArrays.clear();
		}
	}

	/**
	 * Every array gets a free attempt; failures are logged and only the last one is wrapped in the
	 * single SQLException thrown at the end.
	 */
	private void freeTemporaryArrays(List<Array> temporaryArrays) throws SQLException {
		Throwable lastThrowable = null;
		for (Array array : temporaryArrays) {
			try {
				array.free();
			} catch (Throwable t) {
				Tracer.debug("Failed to close SQL Array object", t);
				lastThrowable = t;
			}
		}
		if (lastThrowable != null) {
			throw new SQLException("Failed to close SQL Array object(s)", lastThrowable);
		}
	}

	private void freeTemporarySqlXmlObjects(List<SQLXML> sqlXmlObjects) throws SQLException {
		Throwable lastThrowable = null;
		for (SQLXML sqlXmlObject : sqlXmlObjects) {
			try {
				sqlXmlObject.free();
			} catch (Throwable t) {
				Tracer.debug("Failed to close SQLXML object", t);
				lastThrowable = t;
			}
		}
		if (lastThrowable != null) {
			throw new SQLException("Failed to close SQLXML object(s)", lastThrowable);
		}
	}

	private void freeTemporaryClobs(List<Clob> clobs) throws SQLException {
		Throwable lastThrowable = null;
		// Oracle is detected by the driver class name ignoring case; in this branch one try covers
		// the whole loop, so the first failure ends it.
		if (getDriverClassName().toUpperCase().contains("ORACLE")) {
			try {
				for (Clob clob : clobs) {
					OracleTempObjectUtil.freeOracleLOB(clob);
				}
			} catch (Throwable t) {
				Tracer.debug(t);
				lastThrowable = t;
			}
		} else {
			for (Clob clob : clobs) {
				try {
					clob.free();
				} catch (Throwable t) {
					Tracer.debug(t);
					lastThrowable = t;
				}
			}
		}
		if (lastThrowable != null) {
			throw new SQLException("Exception at removing temporary LOBs!", lastThrowable);
		}
	}

	private void freeTemporaryBlobs(List<Blob> blobs) throws SQLException {
		Throwable lastThrowable = null;
		// Same split as for clobs: Oracle LOBs go through OracleTempObjectUtil in one try, others
		// are freed one by one with each failure caught.
		if (getDriverClassName().toUpperCase().contains("ORACLE")) {
			try {
				for (Blob blob : blobs) {
					OracleTempObjectUtil.freeOracleLOB(blob);
				}
			} catch (Throwable t) {
				Tracer.debug(t);
				lastThrowable = t;
			}
		} else {
			for (Blob blob : blobs) {
				try {
					blob.free();
				} catch (Throwable t) {
					Tracer.debug(t);
					lastThrowable = t;
				}
			}
		}
		if (lastThrowable != null) {
			throw new SQLException("Exception at removing temporary LOBs!", lastThrowable);
		}
	}

	/**
	 * The driver class name from configure or testConnection; an empty string before either runs.
	 */
	public String getDriverClassName() {
		return driver;
	}

	@Override
	public String getSystemConnectionIdentifier(String moduleId, String moduleName,
	        IBISPluginPropertyHandler propertyHandler) throws VelnonexException {
		//build identifier for plugin
		String scIdentifier = "DATABASE_";
		// The identifier is "DATABASE_" followed by dbURL, or by moduleId when no dbURL is
		// configured; for example dbURL "jdbc:h2:mem:a" gives "DATABASE_jdbc:h2:mem:a".
		String dbURL = propertyHandler.getProperty("dbURL");

		if( dbURL != null )
		{
			scIdentifier += dbURL;
		}else{
			scIdentifier += moduleId;
		}

		if(Tracer.isDebugEnabled()){
			Tracer.debug("getSystemConnectionIdentifier: return scIdentifier="+scIdentifier);
		}

		//return result
		return scIdentifier;
	}

	@Override
	public HashMap<String, String> getSystemConnectionServerDetails(IBISPluginPropertyHandler propertyHandler)
			throws VelnonexException {
		// Maps the plugin's dbURL and user properties onto the generic keys serverUrl and
		// userName.
		HashMap<String,String> serverDetails = new HashMap<String,String>();
		serverDetails.put("serverUrl", propertyHandler.getProperty( "dbURL" ));
		serverDetails.put("userName", propertyHandler.getProperty( "user" ));
		return serverDetails;
	}

	/**
	 * Updates the linked system connector details from the given resource settings.
	 *
	 * It returns the updated (or sometimes same as incoming) values for serverURL and userName.
	 */
	@Override
	public HashMap<String, String> updateSystemConnectorResourceSettings(
			HashMap<String, String> linkedSCDetails,
			MapProperty resourceSettingsProperty) throws VelnonexException {

		// Changes the given map in place and returns it; only the dbURL and user settings alter
		// it, other settings are only traced.
		List<String> settingsList = resourceSettingsProperty.getPropertyNames();

		for( int i=0; i<settingsList.size(); i++ )
		{
			String propertyName = settingsList.get( i );
			IBISProperty property = resourceSettingsProperty.get( propertyName );
			String propertyValue = property.getStringValue();

			Tracer.debug( i+ ".)found propertyName="+propertyName+", propertyValue="+propertyValue );

			if( "dbURL".equals( propertyName ) )
			{
				linkedSCDetails.put( "serverUrl", propertyValue );
			}
			if( "user".equals( propertyName ) )
			{
				linkedSCDetails.put( "userName", propertyValue );
			}
		}

		return linkedSCDetails;
	}

	/**
	 * Only the first property message is required; input and output arrays are not checked here.
	 */
	private void validateParameters(InputStream[] inputMessages, InputStream[] propertyMessages, OutputStream[] outputMessages) throws VelnonexException {
		//Property messages are required
		if (propertyMessages == null || propertyMessages[0] == null) {
			throw new VelnonexException("MissingPropertyMessage");
		}
	}

	@Override
	public void setBeforeExecution(IBISTransaction transaction) {
		if (Tracer.isInfoEnabled()) {
			Tracer.info("setBeforeExecution() - transaction: " + transaction);
		}
		this.isTransactional = true;
		this.isAutoCommit = false;
		this.transaction = transaction;
	}

	@Override
	public IBISTransaction getAfterExecution() {
		Tracer.info("getAfterExecution() - transaction: " + transaction);
		return transaction;
	}

	@Override
	public void execute(InputStream[] inputMessages, InputStream[] propertyMessages, OutputStream[] outputMessages,
	        OutputStream[] propertyOutputMessages) throws VelnonexException {

		Tracer.debug("IBISDBConnector.execute");

		// Checked first, because the property handler below reads propertyMessages[0].
		validateParameters(inputMessages, propertyMessages, outputMessages);


		Connection connection = null;
		try {
			// The handler parses the first property message; its Properties copy is kept in a
			// field for the helper methods.
			IBISPropertyHandler ph = new IBISPropertyHandler(propertyMessages[0]);
			moduleProperties = ph.toProperties();

			// configure must run before populateDbProperties, which copies the user and password
			// fields into dbProperties.
			configure(moduleProperties);
			if(Tracer.isDebugEnabled()){
				Tracer.debug("user: "+this.user+"  url: "+ this.url+"  driver: "+ this.driver);
			}

			populateDbProperties(ph);

			// A second property message carries ISModuleName and ISModuleId; without it both keep
			// their earlier values, initially empty.
			if (propertyMessages.length >= 2) {
				populateModuleNameAndId(propertyMessages);
			}

			// Registers under the module name on each call, so a later change of that module
			// closes the shared pools and caches.
			if (IBISController.isControllerCreated()) {
				registerModuleChangeListener();
			}

			// The driver class is loaded before any DriverManager or DataSource call needs it.
			loadJdbcDriver();

			long start = System.currentTimeMillis();

			// The start time only feeds the pool timing written to the debug log.
			connection = getConnection(ph);
			printTimeNeeded(start);
			
			if (isMetaData) {
				ResultSet columnMetaData = queryMetaData(connection);
				writeMetaDataToOutput(outputMessages[0], connection, columnMetaData);
			} else {
				parseXmlAndExecuteQueryAndWriteOutput(inputMessages, outputMessages[0], connection);
			}
			// Commits only after the output has been written, so a failure while writing leads to
			// the rollback in the catch block.
			commitIfNecessary(connection);
		} catch (Throwable e) {
			Tracer.error(e);
			tryToRollback(connection);
			errorHandlingForQueryExceptions(e);
		} finally {

			try {
				// Temporary LOBs are freed before the connection that created them is closed; a
				// failure here is only logged so closing still happens.
				freeTemporaryObjects();
			} catch (SQLException ex) {
				Tracer.error(ex);
			}
			
			
			if (isConnectionPooling && Tracer.isDebugEnabled()) {
				Tracer.debug("Before close(): " + getPoolStatistic(moduleProperties, moduleName, moduleId));
			}
			// A transactional connection stays open because the transaction owns it and it is
			// handed on through getAfterExecution.
			if(!isTransactional){
				// For a pooled connection, closing returns it to the Tomcat pool instead of
				// closing the physical connection.
				IBISJDBC.closeQuietly(connection);
			}
			if (isConnectionPooling && Tracer.isDebugEnabled()) {
				Tracer.debug("After close(): " + getPoolStatistic(moduleProperties, moduleName, moduleId));
			}
		}
	}

	/**
	 * SQL and query errors map to DBConnectorSqlException, a missing driver maps to
	 * DBConnectorDriverClassNotFound, and VelnonexException passes unchanged. Anything else is also
	 * reported as DBConnectorSqlException.
	 */
	private static void errorHandlingForQueryExceptions(Throwable e) throws VelnonexException {
		// Never returns normally: each branch throws, so callers need no code after it.
		if ((e instanceof QueryException) || (e instanceof SQLException)) {
			throw new VelnonexException(DB_CONNECTOR_SQL_EXCEPTION, e);
		}

		else if (e instanceof ClassNotFoundException) {
			throw new VelnonexException(DB_CONNECTOR_DRIVER_CLASS_NOT_FOUND, e);
		}else if (e instanceof VelnonexException) {
			throw (VelnonexException) e;
		} else {
			throw new VelnonexException(DB_CONNECTOR_SQL_EXCEPTION, e);
		}
	}

	private void printTimeNeeded(long start) {
		// Runs only with pooling and debug logging, since the statistics exist only for pooled
		// connections.
		if (isConnectionPooling && Tracer.isDebugEnabled()) {
			long timeForGetConnection = System.currentTimeMillis() - start;
			Tracer.debug("Time4Connection:" + timeForGetConnection + "  isConnectionPooling:" +
			        isConnectionPooling + " After Open:" +
			        getPoolStatistic(moduleProperties, moduleName, moduleId));
		}
	}

	private void commitIfNecessary(Connection connection) throws SQLException {
		// Commits only when neither autocommit nor a transaction applies; a transaction's commit
		// is left to its owner.
		if (!isAutoCommit && !isTransactional) {
			connection.commit();
		}
	}

	private void tryToRollback(Connection connection) {
		try {

			// The connection is null when getConnection itself failed; a closed or autocommit
			// connection has nothing to roll back.
			if (connection != null && !connection.isClosed() && !isAutoCommit) {
				connection.rollback();
			}
		} catch (SQLException e) {
		}
	}

	private void parseXmlAndExecuteQueryAndWriteOutput(InputStream[] inputMessage, OutputStream outputMessage,
	        Connection connection) throws Exception {
		Tracer.debug("perform sql statement");

		SimpleXmlParser parser = null;
		try{
			// Null when auto type recognition is off; otherwise a per-call or cached accessor, see
			// getMetaDataAccessor.
			MetaDataAccessor metaDataAccessor = getMetaDataAccessor( connection );
			Tracer.debug("init the simpleXmlParser");
			parser = new SimpleXmlParser(connection, metaDataAccessor, this);


			// Parser settings must be applied before parse runs; configureParser copies the flags
			// read by configure.
			configureParser(parser);
			ResultSetOutput output = getOutputClass();
			Tracer.debug("output class: "+output.getClass().getName());
			// The output must be bound to the stream and the module properties before the parser
			// writes rows into it.
			output.initialize(outputMessage, moduleProperties);

			// The configured static query replaces the input message only when the flag is on and
			// the query text is set.
			if (isStaticQuery && StringUtil.isSet(staticQuery)) {
				// Builds a one-query document whose type attribute is the statement's first word;
				// for "SELECT * FROM t" the type is "SELECT" and the value text is the whole
				// statement.
				Document query = XmlUtil.getDocument(new StringReader(
				        "<queries><query properties='force'><value/></query></queries>"));
				Element element = query.getRootElement().element("query");
				int indexOfSpace = this.staticQuery.indexOf(' ');
				// A statement without a space, such as a single keyword, gives index -1 and is not
				// run at all; configure has trimmed it, so a leading space cannot give index 0.
				if (indexOfSpace > 0) {
					element.addAttribute("type", this.staticQuery.substring(0, indexOfSpace));

					element.element("value").setText(staticQuery);
					Tracer.debug("do the parsing with fix sql statement");
					parser.parse(XmlUtil.documentToInputStream(query), connection, output, queryTimeout);
				}
			}
			else {
				Tracer.debug("do the parsing with the input stream");
				// Without a static query the SQL comes from the first input message.
				parser.parse(inputMessage[0], connection, output, queryTimeout);
			}
		}catch (Throwable t) {
			// Once the parser exists, any failure is wrapped with the last query text when one is
			// known; failures before that are rethrown unchanged.
			if (parser != null) {
				String query = parser.getLastQueryString();
				if (StringUtil.isSet(query)) {
					throw new VelnonexException("DBConnectorSqlExceptionParam", t, query);
				} else {
					throw new VelnonexException(DB_CONNECTOR_SQL_EXCEPTION, t);
				}
			} 

			throw t;
		}

	}

	private MetaDataAccessor getMetaDataAccessor(Connection connection ) throws SQLException {
		MetaDataAccessor metaDataAccessor = null;
		if( isAutoTypeRecognition ) {

			// With caching, the accessor is shared across calls and instances for the same account
			// and schema.
			if (isCacheAutoTypeRecognition) {
				final String currentSchema = IBISJDBC.getCurrentSchema(connection);
				// The key is createDatabaseId plus the schema; url "jdbc:u", user "a", password
				// "p", autoCommit false and schema "S" give "jdbc:uapfalseS".
				final String dbMetaDataId = createDatabaseId( url, user, password, isAutoCommit).append(currentSchema).toString();

				metaDataAccessor = DB_METADATA_CACHES.get( dbMetaDataId );

				if( metaDataAccessor == null ) {
					QualifiedColumnNameBuilder qualifiedColumnNameBuilder =
						CaseAwareComponentFactory.getInstance().createQualifiedColumnNameBuilder(connection);
					CachingMetaDataAccessor cache =
						new CachingMetaDataAccessor(new MetaDataAccessorImpl(), qualifiedColumnNameBuilder, currentSchema);
					DB_METADATA_CACHES.put( dbMetaDataId, cache );
					metaDataAccessor = cache;
				}
			} else {
				// Without caching a fresh accessor is created for every call.
				metaDataAccessor = new MetaDataAccessorImpl();
			}
		}

		// The table-column map is cleared on every call, including for a cached accessor.
		if( metaDataAccessor != null ) {
			//clear the metaData for each call
			metaDataAccessor.clearTableColumnMetaDataMap();
		}
		return metaDataAccessor;
	}

	private void configureParser(SimpleXmlParser parser) {
		parser.setTrimValues(isTrimValues);
		// ignoreErrors reaches the parser only in autocommit mode; otherwise the parser keeps its
		// own setting.
		if (isAutoCommit) {
			parser.setIgnoreErrors(isIgnoreErrors);
		}

		if( StringUtil.isSet( encoding ) ) {
			parser.setEncoding(encoding);
		}

		parser.setAlwaysEnvelope(alwaysEnvelope);
		// Quotation and enclosure tokens are always passed, with configure's defaults when the
		// properties are absent.
		parser.setQuotationToken(quotationToken);
		parser.setEnclosureToken(enclosureToken);
	}

	private void writeMetaDataToOutput(OutputStream outputMessage, Connection connection, ResultSet columnsMetaData)
	        throws SQLException, QueryException {
		ResultSetOutput output = getOutputClass();

		// The JDBC driver's identifier quote string is compared with the configured token; a
		// mismatch only logs a warning and the output is still written.
		String enclosureString = connection.getMetaData().getIdentifierQuoteString();
		if (!enclosureString.equals(enclosureToken)) {
			Tracer.warn("Mismatch in identifier delimiter: props='" + enclosureToken + "', JDBC='" + enclosureString +
			        "'");
		}
		output.initialize(outputMessage, moduleProperties);
		output.parse(columnsMetaData);
	}

	private ResultSet queryMetaData(Connection connection) throws SQLException {
		Tracer.debug("retrieve metadata");
		MetaDataAccessor metaDataAccessor = new MetaDataAccessorImpl();
		// The table selection comes from the metadataTables property, an empty string when absent.
		return metaDataAccessor.getColumnsMetaDataAsResultSet(connection, moduleProperties
		        .getProperty("metadataTables", ""));
	}

	private Connection getConnection(IBISPropertyHandler ph) throws Exception {
		Connection connection = null;
		// With an active transaction this whole block is skipped and the transaction's connection
		// is used.
		if (transaction == null) {

			if (useISLogDB) {
				// The log database connection is taken as delivered, only its autocommit mode is
				// adjusted to this module's setting.
				connection = IBISController.getInstance().getLoggerInstance().logsDAO.getConnection();
				if (connection.getAutoCommit() != this.isAutoCommit) {
					connection.setAutoCommit(this.isAutoCommit);
				}
			} else {
				if( isConnectionPooling ) {
					// Returns the shared pool for the same URL, user, password and autocommit, or
					// creates and registers a new one.
					__connection_pool = setupDataSource(url, user, password, isAutoCommit, moduleProperties);
					if (Tracer.isDebugEnabled()) {
						Tracer.debug(" Before Open:" + getPoolStatistic(moduleProperties, moduleName, moduleId));
					}
					if(Tracer.isDebugEnabled()){
						Tracer.debug("get connection from Pool:");
					}

					// The pool was built with defaultAutoCommit set, so the autocommit check below
					// the non-pooled branch is not applied here.
					connection = __connection_pool.getConnection();
					if(Tracer.isDebugEnabled()){
						Tracer.debug("get connection from Pool DONE.");
					}


				} else {

					// If no user is set and neither dbProperties nor SSL settings are configured, the
					// connection is made with the URL alone.
					if( StringUtil.isNotSet(user) && dbProperties == null && !serverAuthentication && !clientAuthentication){
						if(Tracer.isDebugEnabled()){
							Tracer.debug("get connection without account");
						}
						connection = DriverManager.getConnection( url );
					}
					else
					{
						// useDataSource builds a one-off Tomcat DataSource with only URL and
						// driver class set.
						if (ph.getBoolProperty("useDataSource")) {
							if (Tracer.isDebugEnabled()) {
								Tracer.debug("Use DataSource");
							}
							PoolProperties properties = new PoolProperties();
							properties.setUrl(url);
							properties.setDriverClassName(this.getDriverClassName());									
							DataSource ds=new DataSource(properties);
							// Without a user the pool's default credentials are used; otherwise
							// the given user and password.
							try {
								if(StringUtil.isNotSet(user)) {
									connection = ds.getConnection();
								} else {
									connection = ds.getConnection(user, password);
								}
							} finally {
								// idle connections are closed now, the borrowed one when it is closed
								ds.close();
							}
						} else {
							Tracer.debug("get connection with account:");
							// Chooses between dbProperties, MySQL SSL, user and password, or URL
							// only, in that order of priority.
							connection = getConnection();
						}

					}

					// The driver's default autocommit mode is changed only when it differs from
					// the configured one.
					if( connection.getAutoCommit() != this.isAutoCommit ) {
						if( Tracer.isDebugEnabled() ){
							Tracer.debug( "autoCommit:"+ isAutoCommit );
						}
						connection.setAutoCommit( this.isAutoCommit );
					}
				}
			}
			// The transaction is created only on the first transactional call; later calls find it
			// set and skip the block above.
			if ((transaction == null) && isTransactional) {
				connection.setAutoCommit(false);
				transaction = new IBISDBTransaction(connection);
			}
		}
		if (isTransactional) {
			// For transactional calls the connection always comes from the transaction, whether
			// created just now or earlier.
			connection = (Connection) transaction.getConnection();
		}
		return connection;
	}

	private void loadJdbcDriver() throws ClassNotFoundException {
		// Nothing is loaded when a "DataSource" property is present or the log database is used.
		if( moduleProperties.getProperty("DataSource") == null ) {
			if (!useISLogDB) {
				Class.forName(getDriverClassName());
			}
		}
	}

	private void registerModuleChangeListener() {
		// The shared listener is registered under the lowercased module name from
		// populateModuleNameAndId.
		ServerComponentRegistry.getInstance().getEventManager().getModuleChangeInformer()
		.addModuleChangeListenerByName(moduleName, __moduleChangeListener);
	}

	private void populateModuleNameAndId(InputStream[] propertyMessages) {
		// Module name and id come from the second property message; the name is lowercased, the id
		// kept as it is.
		ISProperties systemPropertyHandler = new IBISPropertyHandler(propertyMessages[1]);
		this.moduleName = systemPropertyHandler.getProperty("ISModuleName", "");
		this.moduleId = systemPropertyHandler.getProperty("ISModuleId", "");
		if (StringUtil.isSet(moduleName)) {
			moduleName = moduleName.toLowerCase();
		}
	}

	private void populateDbProperties(IBISPropertyHandler ph) {
		MapProperty map = (MapProperty) ph.get("dbProperties");
		// dbProperties stays as before when the module has no such map, otherwise it is rebuilt on
		// each call.
		if (map != null) {
			dbProperties = new Properties();

			if( StringUtil.isSet( this.user ) ) {
				// User and password go in first, so a map entry with the same name overrides them.
				dbProperties.put("user", this.user);
				dbProperties.put("password", this.password);
			}

			for (IBISProperty property : map.getPropertyArray()) {
				dbProperties.put(property.getName(), property.getStringValue());
			}
		}
	}

	private Connection getConnection() throws SQLException, VelnonexException {
		if (dbProperties != null) {

			if (Tracer.isDebugEnabled()) {
				Tracer.debug("build connection with specific connection properties");
			}
			return DriverManager.getConnection(url, dbProperties);
		} else if ((driver.contains("mysql")) && (serverAuthentication || clientAuthentication)) {
			Properties mysqlProperties = getMySQLSSLproperties(this.clientAuthentication, this.serverAuthentication);
			return DriverManager.getConnection(url, mysqlProperties);
		}

		else if (StringUtil.isSet(this.user)) {
			return DriverManager.getConnection(url, this.user, this.password);
		} else {
			return DriverManager.getConnection(url);
		}
	}



	void configure(Properties properties) {

		// The module property overrides the static flag, which affects every instance because the
		// field is static.
		if(properties.getProperty("DBCaseSensitivityEnabled") != null) {
			dbCaseSensitivityEnabled =
				Boolean.valueOf(properties.getProperty("DBCaseSensitivityEnabled"));
			dbCaseSensitivitySet = true;
		} else if (ServerConfiguration.isInitialized()) {
			dbCaseSensitivityEnabled =
				ServerConfiguration.getBoolProperty(ServerConfiguration.ServerDBCaseSensitivityEnabled);
			dbCaseSensitivitySet = true; // Do not query dbCaseSensitivityEnabled again
		}

		// Only the exact lowercase "true" enables it, and configure never sets it back to false.
		if (properties.getProperty("useISLogDB", FALSE).equals(TRUE)) {
			useISLogDB = true;
		}

		driver = properties.getProperty("driverClass", "");
		// The URL is trimmed so stray spaces around it do not reach the driver or the prefix
		// checks further down.
		url = properties.getProperty("dbURL", "").trim();
		logODBCWarn(url);
		// An alias is used only when IsAliasSelected is "true" and an Alias name is set; otherwise
		// plain user and Password properties apply.
		if (properties.getProperty("IsAliasSelected", FALSE).equals(TRUE) &&
				StringUtil.isSet(properties.getProperty("Alias"))) {
			// Alias credentials given directly take precedence over a password manager lookup; the
			// stored password is deciphered first.
			if (StringUtil.isSet(properties.getProperty("AliasUserName", ""))) {
				user = properties.getProperty("AliasUserName");
				password = PropertyHelper.decipherPassword(properties.getProperty("AliasPassword"));
			} else {
				String alias = properties.getProperty("Alias", "");
				PasswordManagerData pmData = ServerComponentRegistry
				.getInstance()
				.getDataFacade()
				.getConfigurationDataFacade()
				.getPasswordDataFromAlias(alias);
				// When the alias is unknown, user and password keep the values from an earlier
				// call, initially empty strings.
				if (pmData != null) {
					user = pmData.getUserName();
					password = PropertyHelper.decipherPassword(pmData.getPassword());
				}
			}
		} else {
			user = properties.getProperty("user", "");
			password = properties.getProperty("Password", "");
		}

		// Boolean.valueOf yields true only for "true" in any case; any other value disables server
		// authentication.
		serverAuthentication = Boolean.valueOf(properties.getProperty("SSLAuthServer", "false"));
		truststoreAlias = properties.getProperty("SSLTruststoreAlias", "");

		// Without an alias, path and password come from properties; with an alias they come from
		// the password manager only when SSLServerAuthOption is "aliasText", otherwise the fields
		// keep earlier values.
		if (serverAuthentication) {
			if (StringUtil.isNotSet(truststoreAlias)) {
				trustStoreFilePath = properties.getProperty("SSLTrustStore", "");
				trustStorePassword = properties.getProperty("SSLTrustStorePass", "");
			} else if (StringUtil.isSet(truststoreAlias) &&
					"aliasText".equalsIgnoreCase(properties.getProperty("SSLServerAuthOption"))) {
				keyData = ServerComponentRegistry.getInstance().getDataFacade().getConfigurationDataFacade()
				.getPasswordDataFromAlias(truststoreAlias);

				if (keyData != null) {
					trustStoreFilePath = keyData.getTruststoreFile();
					trustStorePassword = keyData.getTruststorePassword();
				}
			}



		}

		clientAuthentication = Boolean.valueOf(properties.getProperty("SSLAuthClient", "false"));



		keystoreAlias = properties.getProperty("SSLKeystoreAlias", "");

		// Same rule for the client key store: properties without an alias, the password manager
		// only with SSLClientAuthOption "aliasText".
		if (clientAuthentication) {
			if (StringUtil.isNotSet(keystoreAlias)) {
				keyStoreFilePath = properties.getProperty("SSLKeyStore", "");
				keyStorePassword = properties.getProperty("SSLKeyStorePass", "");
			}
			else if (StringUtil.isSet(keystoreAlias) &&
					"aliasText".equalsIgnoreCase(properties.getProperty("SSLClientAuthOption"))) {
				pwdData = ServerComponentRegistry.getInstance().getDataFacade().getConfigurationDataFacade()
				.getPasswordDataFromAlias(keystoreAlias);
				if (pwdData != null) {
					keyStoreFilePath = pwdData.getKeystoreFile();
					keyStorePassword = pwdData.getKeystorePassword();
				}


			}
		}

		outputClassName = properties.getProperty("outputClass", "");
		// Boolean flags below compare with "true" ignoring case, so "TRUE" enables them as well.
		this.isMetaData = properties.getProperty("metadata", FALSE).equalsIgnoreCase(TRUE);
		this.isAutoCommit = properties.getProperty("autoCommit", FALSE).equalsIgnoreCase(TRUE);
		if( Tracer.isDebugEnabled() ){
			Tracer.debug( "autoCommit: "+isAutoCommit );
		}
		// With the log database, pooling is not read and keeps its earlier value, initially false.
		if (!useISLogDB) {
			isConnectionPooling = properties.getProperty("connectionPooling", FALSE).equalsIgnoreCase(TRUE);
		}

		if( Tracer.isDebugEnabled() ){
			Tracer.debug( "connectionPooling: "+isConnectionPooling );
		}

		// Unlike the other flags, auto type recognition defaults to true.
		this.isAutoTypeRecognition = properties.getProperty("autoTypeRecognition", TRUE).equalsIgnoreCase(TRUE);
		if( Tracer.isDebugEnabled() ){
			Tracer.debug( "autoTypeRecognition: "+isAutoTypeRecognition );
		}

		this.isCacheAutoTypeRecognition = properties.getProperty("cacheAutoTypeRecognition", FALSE).equalsIgnoreCase(TRUE);
		if( Tracer.isDebugEnabled() ){
			Tracer.debug( "cacheAutoTypeRecognition: "+isCacheAutoTypeRecognition );
		}
		this.isStaticQuery = properties.getProperty("useStaticQuery", FALSE).equalsIgnoreCase(TRUE);
		this.staticQuery = properties.getProperty("staticQuery", "");
		if (StringUtil.isSet(staticQuery)) {
			staticQuery = staticQuery.trim();
		}
		this.queryTimeout = properties.getProperty("queryTimeout", "0");
		this.isIgnoreErrors = properties.getProperty("ignoreErrors", FALSE).equalsIgnoreCase(TRUE);
		this.isTrimValues = properties.getProperty("trimQueryValue", FALSE).equalsIgnoreCase(TRUE);
		if( Tracer.isDebugEnabled() ){
			Tracer.debug( "trimQueryValue: "+isTrimValues );
		}
		this.encoding = properties.getProperty( "encoding", null );
		if( Tracer.isDebugEnabled() ){
			Tracer.debug( "encoding: "+encoding );
		}
		// The property name keeps its spelling allwaysEnvelope and needs the exact lowercase value
		// "true".
		this.alwaysEnvelope = properties.getProperty("allwaysEnvelope", FALSE).equals(TRUE);
		this.quotationToken = properties.getProperty("quotationToken", "'");
		this.enclosureToken = properties.getProperty("enclosureToken", null);
		if (enclosureToken == null) {
			//default enclosureToken, with special cases for mysql and sqlserver
			enclosureToken = "\"";
			if (url.toLowerCase().startsWith("jdbc:mysql")) {
				enclosureToken = "`";
			} else if (url.toLowerCase().startsWith("jdbc:sqlserver")) {
				enclosureToken = "[]";
			}
		}
		Tracer.debug("enclosureToken: "+ enclosureToken);
		//This query will be used by the connection pool to validate connections.
		this.validationQuery = properties.getProperty( "pool.validationQuery", null );
		if( Tracer.isDebugEnabled() ){
			Tracer.debug( "configure(): validation query ["+validationQuery+"]" );
		}
	}

	/**
	 * reads a property with the specified name.
	 *
	 * @param properties the properties to read from.
	 * @param propertyName the name of the property to read.
	 * @param defaultValue the default value in case the property is not set
	 * @return the value of the property
	 */
	private int readProperty( Properties properties, String propertyName, int defaultValue ) {
		String property = properties.getProperty( propertyName );
		if( property != null ) {
			// A non-numeric value throws NumberFormatException, which reaches execute's catch and
			// is reported as DBConnectorSqlException.
			return Integer.parseInt( property );
		}
		return defaultValue;
	}

	/**
	 * reads a property with the specified name.
	 *
	 * @param properties the properties to read from.
	 * @param propertyName the name of the property to read.
	 * @param defaultValue the default value in case the property is not set
	 * @return the value of the property
	 */
	private long readProperty( Properties properties, String propertyName, long defaultValue ) {
		String property = properties.getProperty( propertyName );
		if( property != null ) {
			// Same as the int version: a non-numeric value throws NumberFormatException instead of
			// falling back to the default.
			return Long.parseLong( property );
		}
		return defaultValue;
	}

	/**
	 * reads a property with the specified name.
	 *
	 * @param properties the properties to read from.
	 * @param propertyName the name of the property to read.
	 * @param defaultValue the default value in case the property is not set
	 * @return the value of the property
	 */
	private boolean readProperty( Properties properties, String propertyName, boolean defaultValue ) {
		String property = properties.getProperty( propertyName );
		if( property != null ) {
			// Any value other than "true" in any case gives false; "yes" gives false, not the
			// default.
			return Boolean.parseBoolean(property);
		}
		return defaultValue;
	}

	/**
	 * creates an instance of the {@link ResultSetOutput} with the specified outputClassName
	 *
	 * @return the instance of the {@link ResultSetOutput}
	 */
	private ResultSetOutput getOutputClass() {
		// The output object is created once per instance, so the choice between the metadata and
		// result formats is made on the first call.
		if ( _output == null ) {
			if( StringUtil.isSet( outputClassName ) ) {
				try {
					// The class is loaded through the thread's context class loader and must have
					// a public no-argument constructor.
					_output=(ResultSetOutput)Class.forName( outputClassName, true, Thread.currentThread().getContextClassLoader() ).newInstance();
				} catch( Throwable e ) {
					// Any load or construction failure becomes a RuntimeException carrying the
					// localized message and the class name.
					throw new RuntimeException(IBISUtilsHandler.getLangString("OutputClassNotFound")+outputClassName );
				}
			} 

			if( _output == null ) {
				if (isMetaData) {
					_output = new MetaDataToXml();
				} else {
					_output = new ResultSetToXml();
				}
			}
		}
		return _output;
	}

	private DataSource createDataSource(PoolProperties properties) {
		// A single place where pools are constructed, used by setupDataSource.
		return new DataSource(properties);
	}

	public String getPoolStatistic(Properties moduleProperties, String moduleName, String moduleId) {

		String statistics = "\n##### Pool statistic of module:" + moduleName + " moduleId:" + moduleId + " #### ";

		// Pool counters appear only after a pooled connection has been obtained by this instance.
		if(__connection_pool != null)
		{
			statistics += "\nActive: "+__connection_pool.getNumActive()+"  Idle: "+__connection_pool.getNumIdle()+"  Tests: "+__connection_pool.getNumTestsPerEvictionRun();
		}

		// Every module property whose name contains "pool." is appended, so the log shows the pool
		// settings next to the counters.
		for(String propertyName : moduleProperties.stringPropertyNames() ) {
			if (propertyName.contains("pool.")) {
				statistics += "\n" + propertyName + "=" + moduleProperties.get(propertyName);
			}
		}
		return statistics;
	}

	/**
	 * this method sets up a new DataSource or if already one initialized it will take
	 * it instead of setup a new DataSource
	 *
	 * @param connectURI		the connection URI
	 * @param user				the username for connecting to the DB
	 * @param password			the password for connecting to the DB
	 * @param autoCommit		should we autocommit this connection
	 * @param properties		the properties from the plugin
	 *
	 * @return					a pooling data source
	 */
	public DataSource setupDataSource(String connectURI, String user, String password,
	        boolean autoCommit, Properties properties)
	                throws VelnonexException {

		// The same id built from the same four values finds the same pool; getDataSource and
		// addDataSourceToPoolMap use this key as well.
		String connectionInstanceId = createDatabaseId(connectURI, user, password, autoCommit).toString();

		DataSource dataSource = DB_CONNECTION_POOLS.get(connectionInstanceId);

		// The JMX flag is read on every call, so registration can change while an existing pool is
		// reused.
		final boolean jmxEnabled = Boolean.parseBoolean(properties.getProperty("pool.jmxEnabled"));
		if( dataSource == null ) {
			if( Tracer.isDebugEnabled() ) {
				Tracer.debug( "setupDataSource(): validation query=["+validationQuery+"]" );
			}
			PoolProperties poolProperties = getPoolProperties(properties);

			dataSource = createDataSource(poolProperties);

			// The new pool is stored before its creation below, so later calls with the same id
			// reuse it.
			DB_CONNECTION_POOLS.put(connectionInstanceId, dataSource);
			if (Tracer.isDebugEnabled()) {
				// the instance id contains the password, so only the URI is logged
				Tracer.debug("generated database instance id for: " + connectURI);
			}
		}

		registerOrUnregisterTomcatCpMbeans(dataSource, jmxEnabled);

		return dataSource;
	}

	private void registerOrUnregisterTomcatCpMbeans(DataSource dataSource, boolean jmxEnabled) throws VelnonexException {
		try {
			// Tomcat's createPool builds the pool on first use and returns the existing one
			// afterwards; a failure becomes ErrorCreateTomcatConnectionPool.
			dataSource.createPool();
		} catch (SQLException e) {
			throw new VelnonexException("ErrorCreateTomcatConnectionPool", e);
		}

		try {
			// The module name ends the object name, so module "orders" gives path=/orders and an
			// empty name gives path=/.
			ObjectName name = new ObjectName(
					   "tomcat.jdbc:name=\"jdbc/DBConnector\",engine=Catalina,type=ConnectionPool,host=localhost,class=org.apache.tomcat.jdbc.pool.DataSource,path=/"+ this.moduleName);
			MBeanServer server = ManagementFactory.getPlatformMBeanServer();
			// Registered when JMX is enabled and the name is free; unregistered when JMX is
			// disabled but the name is still registered.
			if (jmxEnabled) {
				if (!server.isRegistered(name)) {
					registerMbeanIfJmxEnabled(dataSource, server, name);
				}
			} else if (server.isRegistered(name)) {
				// just to be sure .. in case it was registered in the past
				try {
					server.unregisterMBean(name);
				} catch (InstanceNotFoundException e) {
					Tracer.debug("ErrorUnregisterMBean");
				}
			}
		} catch (MalformedObjectNameException | NotCompliantMBeanException | MBeanRegistrationException e) {
			throw new VelnonexException("ErrorRegisterMBean", e);
		}

	}

	private void registerMbeanIfJmxEnabled(DataSource dataSource, MBeanServer server, ObjectName name)
			throws MBeanRegistrationException, NotCompliantMBeanException {
		try {
			// Registers the pool's JMX object under the name built in
			// registerOrUnregisterTomcatCpMbeans.
			server.registerMBean(dataSource.getPool().getJmxPool(), name);
		} catch (InstanceAlreadyExistsException e) {
			// as we check before if an mbean is already registered I would assume this can't happen ...
			Tracer.debug("ErrorRegisterMBean");
		}
	}

	private PoolProperties getPoolProperties(Properties properties) {
		PoolProperties p = new PoolProperties();
		// Connection data come from the fields set by configure, not from the properties argument.
		p.setUrl( this.url );
		p.setUsername( this.user );
		p.setPassword( this.password );
		p.setDriverClassName( this.driver );
		p.setDefaultAutoCommit( isAutoCommit );

		//the following properties have defaults if not defined by user:
		p.setMaxActive( readProperty( properties, "pool.maxActive", p.getMaxActive() ));
		p.setMaxWait( readProperty( properties, "pool.maxWait", p.getMaxWait()) );
		p.setMaxIdle( readProperty( properties, "pool.maxIdle", p.getMaxIdle() ) );
		p.setMinEvictableIdleTimeMillis( readProperty( properties, "pool.minEvictableIdleTimeMillis", p.getMinEvictableIdleTimeMillis()) );
		p.setMinIdle( readProperty( properties, "pool.minIdle", p.getMinIdle() ) );
		p.setTestOnBorrow(readProperty(properties, "pool.testOnBorrow", p.isTestOnBorrow()));
		p.setTestOnReturn(readProperty(properties, "pool.testOnReturn", p.isTestOnReturn()));
		p.setTestWhileIdle(readProperty( properties, "pool.testWhileIdle", p.isTestWhileIdle() ));
		p.setTestOnConnect(readProperty( properties, "pool.testOnConnect", p.isTestOnConnect() ));
		p.setTimeBetweenEvictionRunsMillis(readProperty( properties, "pool.timeBetweenEvictionRunsMillis", p.getTimeBetweenEvictionRunsMillis() ));

		p.setValidationQuery( this.validationQuery );
		// Lets callers unwrap the driver's own connection from the pooled proxy.
		p.setAccessToUnderlyingConnectionAllowed(true);
		p.setValidationInterval( readProperty( properties, "pool.validationInterval", p.getValidationInterval()));
		p.setValidationQueryTimeout( readProperty( properties, "pool.validationQueryTimeout", p.getValidationQueryTimeout()));
		p.setMaxAge( readProperty( properties, "pool.maxAge", p.getMaxAge() ) );
		
		// Tomcat's ConnectionState interceptor caches autocommit, read-only, isolation and catalog
		// and skips redundant driver calls.
		p.setJdbcInterceptors( "ConnectionState");
		p.setJmxEnabled( readProperty( properties, "pool.jmxEnabled", p.isJmxEnabled() ) );
		
		return p;
	}

	/**
	 * Parts are joined without separators, with unset user or password as empty; "jdbc:a", "u",
	 * "p", true give "jdbc:auptrue".
	 */
	private StringBuilder createDatabaseId(String connectURI, String user, String password, boolean autoCommit) {
		return new StringBuilder().append( connectURI).
				append(StringUtil.isNotSet(user)?"":user).
				append(StringUtil.isNotSet(password)?"":password).
				append(autoCommit);
	}


	@Override
	public void testConnection(IBISPluginPropertyHandler propertyHandler) throws VelnonexException {
		// Reads its own settings into the instance fields, which the next execute overwrites
		// through configure.
		useISLogDB = propertyHandler.getBoolProperty("useISLogDB");

		if (!useISLogDB) {
			this.driver = propertyHandler.getProperty("driverClass", "");
			this.url = propertyHandler.getProperty("dbURL", "");

			// Same alias rules as in configure: direct alias credentials first, then the password
			// manager, else plain user and Password.
			if (propertyHandler.getBoolProperty("IsAliasSelected", false) &&
					StringUtil.isSet(propertyHandler.getProperty("Alias"))) {
				if (StringUtil.isSet(propertyHandler.getProperty("AliasUserName", ""))) {
					this.user = propertyHandler.getProperty("AliasUserName");
					this.password = PropertyHelper.decipherPassword(propertyHandler.getProperty("AliasPassword"));
				} else {
					String alias = propertyHandler.getProperty("Alias", "");
					PasswordManagerData pmData = ServerComponentRegistry
					.getInstance()
					.getDataFacade()
					.getConfigurationDataFacade()
					.getPasswordDataFromAlias(alias);
					if (pmData != null) {
						user = pmData.getUserName();
						password = PropertyHelper.decipherPassword(pmData.getPassword());
					}
				}
			} else {
				this.user = propertyHandler.getProperty("user", "");
				this.password = propertyHandler.getProperty("Password", "");
			}

			logODBCWarn(url);

			try {
				// The driver is loaded only when not using the log database; any failure becomes
				// DBConnectorDriverClassNotFound.
				Class.forName(this.driver);
			} catch (Throwable ex) {
				Tracer.error(DB_CONNECTOR_DRIVER_CLASS_NOT_FOUND, ex);
				throw new VelnonexException(DB_CONNECTOR_DRIVER_CLASS_NOT_FOUND, ex);
			}
		}

		Connection connection = null;
		DataSource ds = null;
		try {
			if (useISLogDB) {
				connection = IBISController.getInstance().getLoggerInstance().logsDAO.getConnection();
			} else {
				// The one-off DataSource always gets user and password, even when both are empty.
				if (propertyHandler.getBoolProperty("useDataSource")) {
					PoolProperties properties = new PoolProperties();
					properties.setUrl(this.url);
					properties.setDriverClassName(this.driver);
					ds = new DataSource(properties);
					connection = ds.getConnection(user, password);
				} else {

					// SSL settings are read only on this DriverManager path and take effect only
					// for a MySQL driver.
					this.serverAuthentication = Boolean
							.valueOf(propertyHandler.getProperty("SSLAuthServer", "false"));
					this.truststoreAlias = propertyHandler.getProperty("SSLTruststoreAlias", "");
					this.clientAuthentication = Boolean
							.valueOf(propertyHandler.getProperty("SSLAuthClient", "false"));
					this.keystoreAlias = propertyHandler.getProperty("SSLKeystoreAlias", "");

					if ((this.driver.contains("mysql")) &&
							(this.serverAuthentication || this.clientAuthentication)) {
						// Trust and key store data come from properties without an alias and from
						// the password manager with one; getMySQLSSLproperties then builds the
						// driver properties.
						if (this.serverAuthentication && StringUtil.isNotSet(this.truststoreAlias)) {
							this.trustStoreFilePath = propertyHandler.getProperty("SSLTrustStore", "");
							this.trustStorePassword = propertyHandler.getProperty("SSLTrustStorePass", "");
						} else if (this.serverAuthentication && StringUtil.isSet(this.truststoreAlias)) {
							this.keyData = ServerComponentRegistry.getInstance().getDataFacade()
									.getConfigurationDataFacade()
									.getPasswordDataFromAlias(this.truststoreAlias);
							if (this.keyData != null) {
								this.trustStoreFilePath = this.keyData.getTruststoreFile();
								this.trustStorePassword = this.keyData.getTruststorePassword();
							}
						}
						if (this.clientAuthentication && StringUtil.isNotSet(this.keystoreAlias)) {
							this.keyStoreFilePath = propertyHandler.getProperty("SSLKeyStore", "");
							this.keyStorePassword = propertyHandler.getProperty("SSLKeyStorePass", "");
						} else if (this.clientAuthentication && StringUtil.isSet(this.keystoreAlias)) {
							this.pwdData = ServerComponentRegistry
									.getInstance()
									.getDataFacade()
									.getConfigurationDataFacade()
									.getPasswordDataFromAlias(this.keystoreAlias);
							if (this.pwdData != null) {
								this.keyStoreFilePath = this.pwdData.getKeystoreFile();
								this.keyStorePassword = this.pwdData.getKeystorePassword();
							}
						}
						Properties mysqlProperties = getMySQLSSLproperties(this.clientAuthentication,
								this.serverAuthentication);
						connection = DriverManager.getConnection(this.url, mysqlProperties);
					} else if (StringUtil.isNotSet(this.user)) {
						connection = DriverManager.getConnection(this.url);
					} else {
						connection = DriverManager.getConnection(this.url, this.user, this.password);
					}
				}
			}
		} catch (Exception ex) {
			Tracer.error("DBConnectorConnectionFailed", ex);
			throw new VelnonexException("DBConnectorConnectionFailed", ex);
		} finally {
			// Commit and clearWarnings failures are ignored so that close always runs; a commit on
			// an autocommit connection throws SQLException and is swallowed.
			if (connection != null) {
				try {
					connection.commit();
					connection.clearWarnings();
				} catch (Exception e) {
				}
				try {
					connection.close();
				} catch (Exception e) {
				}
			}
			// The one-off DataSource is closed after its connection so no idle connections stay
			// open.
			if (ds != null) {
				try {
					ds.close();
				} catch (Exception e) {
				}
			}
		}
	}

	private void logODBCWarn(final String dbUrl) {

		// ODBC URLs are only warned about; the connection attempt goes ahead.
		if (dbUrl != null && dbUrl.contains("jdbc:odbc:")) {
			Tracer.warn("Unsupported obsolete ODBC connection");
		}
	}

	public static boolean clearCache() {
		Tracer.debug("Clear metadata Caches of Databases.");


        // Iterating a synchronized map's view needs the map's own lock, otherwise a concurrent put
        // could break the loop.
        synchronized (DB_METADATA_CACHES) {
            for (Map.Entry<String, CachingMetaDataAccessor> entry : DB_METADATA_CACHES
                    .entrySet()) {
                MetaDataAccessor metaDataAccessor = entry.getValue();
                ((CachingMetaDataAccessor) metaDataAccessor).clearDBMetadataCaches();
            }
        }
		// Always returns true; only metadata caches are cleared, the connection pools stay open.
		return true;
	}

	private Properties getMySQLSSLproperties(boolean clientAuthentication, boolean serverAuthentication) throws VelnonexException {
		Properties mysqlProperties = new Properties();
		// User and password are added only when a user is set.
		if (StringUtil.isSet(this.user)) {
			mysqlProperties.put("user", this.user);
			mysqlProperties.put("password", this.password);
		}
		// Key store path "/k.jks" becomes "file:/k.jks"; with an alias, its entry is looked up
		// again and a missing one throws SSLAliasNotFound.
		if (clientAuthentication && StringUtil.isNotSet(this.keystoreAlias)) {
			mysqlProperties.put("clientCertificateKeyStoreUrl",
					"file:" + this.keyStoreFilePath);
			mysqlProperties.put("clientCertificateKeyStorePassword", this.keyStorePassword);

		}
		if (clientAuthentication && StringUtil.isSet(this.keystoreAlias)) {
			this.keyData = ServerComponentRegistry.getInstance().getDataFacade().getConfigurationDataFacade()
					.getPasswordDataFromAlias(keystoreAlias);
			if (keyData == null) {
				throw new VelnonexException("SSLAliasNotFound", keystoreAlias);
			}
			mysqlProperties.put("clientCertificateKeyStoreUrl", FILE_KEYWORD + keyData.getKeystoreFile());
			mysqlProperties.put(KEYSTORE_PASSWORD, keyData.getKeystorePassword());
		}
		// Trust store data follow the same rule: file path from the fields without an alias,
		// password manager entry with one.
		if (serverAuthentication && StringUtil.isNotSet(this.truststoreAlias)) {
			mysqlProperties.put("trustCertificateKeyStoreUrl", FILE_KEYWORD + this.trustStoreFilePath);
			mysqlProperties.put("trustCertificateKeyStorePassword", this.trustStorePassword);
			mysqlProperties.put("truststoreAlias", this.truststoreAlias);
		}
		if (serverAuthentication && StringUtil.isSet(this.truststoreAlias)) {
			this.pwdData = ServerComponentRegistry.getInstance().getDataFacade().getConfigurationDataFacade()
					.getPasswordDataFromAlias(this.truststoreAlias);
			if (this.pwdData == null) {
				throw new VelnonexException("SSLAliasNotFound", this.truststoreAlias);
			}
			mysqlProperties.put("trustCertificateKeyStoreUrl", FILE_KEYWORD +
					this.pwdData.getTruststoreFile());
			mysqlProperties.put("trustCertificateKeyStorePassword", this.pwdData.getTruststorePassword());

		}
		return mysqlProperties;
	}

	private static class MyModuleChangeListener implements ModuleChangeListener {

		/**
		 * Any module change closes every pool and metadata cache, not only those of the changed
		 * module, and only idle connections are closed.
		 */
		@Override
		public void notifyModuleChange(String moduleName, int type) {
			Tracer.debugf("CLEAR database connection pools and meta-data caches. " +
					"Triggered by module change moduleName=%s type=%s", moduleName, type);

			DBConnector.closeConnections(false);
		}

		@Override
		public boolean isExecuteOnAllNodes() {
			return true;
		}

		@Override
		public String toString() {
			return "[ModuleChangeListener in DBConnector]";
		}
	}

	private static class MyIBISServerLifeCycleListener implements IBISServerLifeCycleListener {

		@Override
		public void handleServerEvent(IBISServerLifeCycleEvent evt) {
			// Only the shutdown event acts, closing all pools including connections still
			// borrowed.
			if (IBISServerLifeCycleEventType.SHUT_DOWN == evt.getServerLifeCycleEventType()) {
				DBConnector.closeConnections(true);
			}
		}
	}

	public DataSource getDataSource(String url, String user, String password, boolean autoCommit){
		// Returns the pool stored under the same id as setupDataSource, or null when none exists.
		String connectionInstanceId = createDatabaseId(url, user, password, autoCommit).toString();

		return DB_CONNECTION_POOLS.get(connectionInstanceId);
	}

	public void addDataSourceToPoolMap(String url, String user, String password, boolean autoCommit, DataSource dataSource){
		// Replaces any pool stored under the same id; closeConnections later closes the given pool
		// too.
		String connectionInstanceId = createDatabaseId(url, user, password, autoCommit).toString();

		DB_CONNECTION_POOLS.put(connectionInstanceId, dataSource);
	}

}
