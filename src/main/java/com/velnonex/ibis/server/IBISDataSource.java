/*
 * Wraps a JDBC DataSource so that callers get connections through a retry loop and inside IBIS
 * connection wrappers, which route SQLExceptions through a shared SQLExceptionHandler. The
 * instance is set up either from an existing DataSource or by building a Tomcat JDBC pool from an
 * IBISDataSourceConfiguration. That second path also picks the database flavour, re-enables pool
 * logging and registers the pool's JMX bean. Every connection and property call delegates to the
 * held DataSource, so init has to run first, and again after shutdown.
 */
package com.velnonex.ibis.server;

import com.velnonex.ibis.server.database.DatabaseFlavour;
import com.velnonex.ibis.server.database.DatabaseFlavourFactory;
import com.velnonex.ibis.server.database.IBISConnectionMonitor;
import com.velnonex.ibis.server.database.ResourceMonitor;
import com.velnonex.ibis.server.database.wrapping.IBISConnectionCheckWrapper;
import com.velnonex.ibis.server.database.wrapping.IBISConnectionWrapper;
import com.velnonex.ibis.server.database.wrapping.IBISSQLExceptionTranslator;
import com.velnonex.ibis.server.database.wrapping.RetryStatementExecutor;
import com.velnonex.ibis.server.database.wrapping.SQLExceptionHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.property.type.IBISProperty;

import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.management.InstanceAlreadyExistsException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;
import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.Logger;
import org.apache.tomcat.jdbc.pool.PoolProperties;
import org.apache.tomcat.jdbc.pool.jmx.ConnectionPool;

public class IBISDataSource implements DataSource {

	private static final IBISTracer Tracer = IBISTracer.getTracer(IBISDataSource.class);

	/**
	 * Pool log output is switched off when the class loads and turned back on only by
	 * configureLogging, so it stays silent unless some instance is initialised from a
	 * configuration.
	 */
	private static final String POOL_LOGGER_NAME = "org.apache.tomcat.jdbc";

	/**
	 * Period of the pool's eviction thread: 30 seconds, that is 30000 ms.
	 */
	private static final int POOL_TIME_BETWEEN_EVICTION_RUNS_IN_MILLIS = (int) TimeUnit.SECONDS.toMillis(30);

	/** two minutes, in seconds */
	private static final int UNRETURNED_CONNECTION_TIMEOUT = (int) TimeUnit.MINUTES.toSeconds(2);

	private static final boolean DEBUG_CONNECTION_LEAKS = false;
	
	
	/** node configuration property that enables the connection validity check */
	private static final String CHECK_VALID_CONNECTION = "CheckValidConnection";

	/**
	 * Read once when the class loads; if no runtime is registered then, it stays null and every
	 * connection gets the plain wrapper. Only a property whose booleanValue is true selects the
	 * checking wrapper.
	 */
	private static final IBISProperty checkIfConnectionIsValid = ServerComponentRegistry.getInstance().getRuntime() == null ? null : ServerComponentRegistry.getInstance().getRuntime()
			.getNodeConfiguration().getProperties().get(CHECK_VALID_CONNECTION);

	private String connectionPoolBeanName;

	/**
	 * Copied from RetryStatementExecutor's static values when the instance is built; they bound
	 * the loop in getConnectionWithRetries and are handed to each connection wrapper.
	 */
	private int cacheNoOfRetries = RetryStatementExecutor.cacheNoOfRetries;

	private long cacheRetryInterval = RetryStatementExecutor.cacheRetryInterval;

	private static final long POOL_VALIDATION_INTERVAL_IN_MILLIS = 30000L;

	/**
	 * Four minutes. With an eviction run every 30 seconds, an idle connection is closed after
	 * about 4 to 4.5 minutes of idleness, unless that would take the pool below its minimum idle
	 * size.
	 */
	private static final int POOL_MIN_EVICTABLE_IDLE_TIME_IN_MILLIS = 240000;

	private static final int POOL_VALIDATION_QUERY_TIMEOUT_IN_SECONDS = 5;

	static {
		((Logger) LogManager.getLogger(POOL_LOGGER_NAME)).setAdditive(false);
		((Logger) LogManager.getLogger(POOL_LOGGER_NAME)).setLevel(Level.OFF);
	}

	private DataSource dataSource;

	private SQLExceptionHandler sqlExceptionHandler;

	private DatabaseFlavour databaseFlavour;

	/**
	 * initializes with an already existing data source
	 */
	public void init(DataSource dataSource) throws SQLException {
		// The given source is used as is: no JMX bean is registered and the pool logger stays off.
		this.dataSource = dataSource;
		IBISSQLExceptionTranslator sqlExceptionTranslator = new IBISSQLExceptionTranslator(dataSource);
		sqlExceptionHandler = new SQLExceptionHandler(sqlExceptionTranslator);
		databaseFlavour = new DatabaseFlavourFactory().createDatabaseFlavour(dataSource);
	}

	/**
	 * creates a pooled data source from the given configuration
	 */
	public void init(IBISDataSourceConfiguration configuration) throws SQLException, ClassNotFoundException {
		Tracer.debug("init()");
		// Closes any earlier pool so that re-initialising does not leave its connections open.
		if (dataSource != null) {
			shutdown();
		}

		Tracer.debug("configure DataSource...");

		configureLogging();
		// Must come before pool creation, because createDataSource reads the validation query and
		// driver properties from this flavour.
		databaseFlavour = new DatabaseFlavourFactory().createDatabaseFlavour(configuration);
		dataSource = createDataSourceConnectionPool(configuration);

		Tracer.debug("configure DataSource finished.");
	}

	/**
	 * The class initializer turns the pool logger off and detaches it from parent appenders. This
	 * re-enables it at WARN and routes it to the com.velnonex.ibis appenders.
	 */
	private void configureLogging() {
		Collection<Appender> ibisLoggerAppenders = ((Logger) LogManager.getLogger("com.velnonex.ibis")).getAppenders().values();
		Logger logger = (Logger) LogManager.getLogger(POOL_LOGGER_NAME);
		logger.setLevel(Level.WARN);
		for (Appender appender : ibisLoggerAppenders) {
			logger.addAppender(appender);
		}
	}

	private DataSource createDataSourceConnectionPool(IBISDataSourceConfiguration configuration) {
		org.apache.tomcat.jdbc.pool.DataSource dataSource = createDataSource(configuration);
		
		// Creating the pool here opens its initial connections, so a bad URL or bad credentials
		// fail during init as a RuntimeException rather than on first use.
		createPool(dataSource);
		
		// getPool() only has a pool to return after createPool above, which is why the pool is
		// created before the bean is registered.
		registerTomcatCpMbeans(dataSource.getPool().getJmxPool());

		// The translator is built from the pool itself, and the handler it backs is the one used
		// by every wrapper that getConnection returns.
		IBISSQLExceptionTranslator sqlExceptionTranslator = new IBISSQLExceptionTranslator(dataSource);

		sqlExceptionHandler = new SQLExceptionHandler(sqlExceptionTranslator);
		Tracer.debug("configure DataSource finished.");

		return dataSource;
	}

	private void createPool(org.apache.tomcat.jdbc.pool.DataSource dataSource) {
		try {
			dataSource.createPool();
		} catch (SQLException e) {
			throw new RuntimeException("Error while creating tomcats connection pool.", e);
		}
	}

	public org.apache.tomcat.jdbc.pool.DataSource createDataSource(IBISDataSourceConfiguration configuration) {
		PoolProperties properties = new PoolProperties();
		properties.setUrl(configuration.getJdbcUrl());
		properties.setUsername(configuration.getUser());
		properties.setPassword(configuration.getPassword());
		properties.setDriverClassName(configuration.getDriverClass());

		// basic sizing
		properties.setInitialSize(configuration.getMinPoolSize());
		// Max active and max idle share one limit, so a returned connection is kept as long as the
		// pool is within its maximum; initial size and min idle share the lower limit.
		properties.setMaxActive(configuration.getMaxPoolSize());
		properties.setMaxIdle(configuration.getMaxPoolSize());
		properties.setMinIdle(configuration.getMinPoolSize());

		// timeout stuff
		properties.setValidationQuery(databaseFlavour.getValidationQuery()); // test query to check for the DB availability
		properties.setValidationInterval(POOL_VALIDATION_INTERVAL_IN_MILLIS); // checks not after each request but as defined in this interval
		properties.setValidationQueryTimeout(POOL_VALIDATION_QUERY_TIMEOUT_IN_SECONDS); // the timeout in seconds to decide if the DB is available
													// or NOT

		// maximum connection age: one hour in milliseconds
		properties.setMaxAge(3600 * 1000);

		// "closing" stuff:
		properties.setTimeBetweenEvictionRunsMillis(POOL_TIME_BETWEEN_EVICTION_RUNS_IN_MILLIS); // Runs (periodic)background thread that checks
																																														// idle connections and closes
																																														// evictable ones
		properties.setMinEvictableIdleTimeMillis(POOL_MIN_EVICTABLE_IDLE_TIME_IN_MILLIS); // Defines from when on a connection can be closed by
				// the background thread
		properties.setTestWhileIdle(true); // idle connections are validated by the background thread
		// checkout timeout in milliseconds
		properties.setMaxWait((int) configuration.getCheckoutTimeoutInMillisecs());
		
		// ConnectionState tracks the autocommit, read-only, isolation and catalog values of each
		// pooled connection, which lets the pool set them back to its defaults, including the
		// autocommit default below, when a connection is handed out.
		properties.setJdbcInterceptors("ConnectionState");
		// Each checkout starts in autocommit mode. The cache store's purge turns a connection's
		// autocommit off and returns it so, and a later plain write on it would stay uncommitted.
		properties.setDefaultAutoCommit(true);

		// JMX handling
		properties.setJmxEnabled(true);

		// further properties:
		properties.setConnectionProperties(convertToList(databaseFlavour.getDriverProperties()));

		// Removal of abandoned connections and its timeout come straight from the configuration;
		// the timeout is in seconds, as the Tomcat pool expects.
		properties.setRemoveAbandoned(configuration.isRemoveAbandoned());
		properties.setRemoveAbandonedTimeout(configuration.getRemoveAbandonedTimeout());

		return new org.apache.tomcat.jdbc.pool.DataSource(properties);
	}

	private void registerTomcatCpMbeans(ConnectionPool jmxConnectionPoolMbean) {
		try {
			// The bean name is placed inside quotes in the object name, so a name that is still
			// null when init runs shows up as the text null.
			ObjectName name = new ObjectName("tomcat.jdbc:name=\"" + connectionPoolBeanName
					+ "\",engine=Catalina,type=ConnectionPool,host=localhost,class=org.apache.tomcat.jdbc.pool.DataSource,path=/ibis");
			MBeanServer server = ManagementFactory.getPlatformMBeanServer();
			// If a bean is already registered under this name, for example after a second init
			// with the same name, registration is skipped and the earlier registration stays.
			if (!server.isRegistered(name)) {
				server.registerMBean(jmxConnectionPoolMbean, name);
			}
		} catch (MalformedObjectNameException | InstanceAlreadyExistsException | NotCompliantMBeanException | MBeanRegistrationException e) {
			throw new RuntimeException("Error when registering Tomcat Connection Pool MBean to server.", e);
		}
	}

	/**
	 * Joins the driver properties into name=value pairs separated by semicolons, the form Tomcat's
	 * connection-properties string takes; a=1 and b=2 give a=1;b=2, in set iteration order, and
	 * empty properties give an empty string.
	 */
	private String convertToList(Properties properties) {
		List<String> nameValuePairs = new ArrayList<>();
		for (String name : properties.stringPropertyNames()) {
			String value = properties.getProperty(name);
			nameValuePairs.add(name + "=" + value);
		}
		return StringUtils.join(nameValuePairs, ";");
	}

	public DatabaseFlavour getDatabaseFlavour() {
		return databaseFlavour;
	}

	@Override
	public Connection getConnection() throws SQLException {
		try {
			Connection connection = getConnectionWithRetries(null, null);
			if (Tracer.isDebugEnabled()) {
				// With debug tracing on, the connection is first wrapped in a monitor that reports
				// to the resource monitor, and the IBIS wrapper then sits outside it.
				connection = new IBISConnectionMonitor(connection, ResourceMonitor.getInstance());
			}

			String ibisdatasource = "IBISDB";

			if (checkIfConnectionIsValid != null && checkIfConnectionIsValid.booleanValue()) {
				return new IBISConnectionCheckWrapper(connection, sqlExceptionHandler, ibisdatasource, cacheNoOfRetries, cacheRetryInterval);
			} else {
				return new IBISConnectionWrapper(connection, sqlExceptionHandler, cacheNoOfRetries, cacheRetryInterval);
			}
		} catch (SQLException e) {
			// SQLExceptions from the retry loop or from wrapper creation are converted by the
			// handler, which returns the exception to throw; the RuntimeException raised on
			// OutOfMemoryError passes through unchanged.
			throw sqlExceptionHandler.handle(e);
		}
	}

	private Connection getConnectionWithRetries(String username, String password) throws SQLException {
		// Trace: with cacheNoOfRetries 3 and every attempt failing, retryCount climbs 1, 2, 3 with
		// a sleep after each of the first three failures, and the fourth failure is rethrown; four
		// attempts in all. With 0 retries there is a single attempt.
		int retryCount = 0;
		// the number of failures we saw so far
		int failures = 0;

		//perform retries until execution successfull or retry counter elapsed
		while (true) {
			try {
				// Both null uses the no-argument call; if only one of them is null, the
				// two-argument call receives that null.
				if (username == null && password == null) {
					return dataSource.getConnection();
				} else {
					return dataSource.getConnection(username, password);
				}

			} catch (SQLException e) {
				Tracer.warn(e);

				// An out-of-memory cause ends the loop at once, wrapped in an unchecked exception,
				// and uses up no retry.
				if (e.getCause() instanceof OutOfMemoryError) {
					Tracer.debugf("Cause is OutOfMemory so exit retry");
					throw new RuntimeException(e.getCause());
				}

				// A timeout cause is only traced; it is counted and retried like any other
				// failure.
				if(e.getCause() instanceof TimeoutException) {
					Tracer.debugf("TimeoutException ");
				}

				failures++;

				Tracer.warn("Failures so far: " + failures);
				
				// cache no of retries till n times made
				if (retryCount < cacheNoOfRetries) {
					retryCount++;
					Tracer.debugf("getConnectionWithRetry(): retry statement execution=" + retryCount);

					// delay without using spin
					try {
						// An interrupt during this sleep is traced, and the loop goes on to the
						// next attempt.
						Thread.sleep(cacheRetryInterval);
					} catch (InterruptedException exe) {
						String msg = "getConnectionWithRetry(): Error during delay";
						Tracer.error(msg, exe);
					}
				} else {
					Tracer.error("Error getting connection", e);
					throw e;
				}
			}
		}
	}

	@Override
	public Connection getConnection(String username, String password) throws SQLException {
		// Same path as getConnection(), except that the caller's credentials are passed to the
		// retry loop.
		try {
			Connection connection = getConnectionWithRetries(username, password);
			if (Tracer.isDebugEnabled()) {
				connection = new IBISConnectionMonitor(connection, ResourceMonitor.getInstance());
			}

			String ibisdatasource = "IBISDB";

			if (checkIfConnectionIsValid != null && checkIfConnectionIsValid.booleanValue()) {
				return new IBISConnectionCheckWrapper(connection, sqlExceptionHandler, ibisdatasource, cacheNoOfRetries, cacheRetryInterval);
			} else {
				return new IBISConnectionWrapper(connection, sqlExceptionHandler, cacheNoOfRetries, cacheRetryInterval);
			}
		} catch (SQLException e) {
			throw sqlExceptionHandler.handle(e);
		}
	}

	@Override
	public PrintWriter getLogWriter() throws SQLException {
		return dataSource.getLogWriter();
	}

	@Override
	public void setLogWriter(PrintWriter out) throws SQLException {
		dataSource.setLogWriter(out);
	}

	@Override
	public void setLoginTimeout(int seconds) throws SQLException {
		dataSource.setLoginTimeout(seconds);
	}

	@Override
	public int getLoginTimeout() throws SQLException {
		return dataSource.getLoginTimeout();
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		return dataSource.unwrap(iface);
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return dataSource.isWrapperFor(iface);
	}

	@Override
	public java.util.logging.Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}

	/**
	 * Null before init and after shutdown; connections taken directly from it bypass the retries
	 * and the IBIS wrappers.
	 */
	public DataSource getInternalDataSource() {
		return dataSource;
	}

	/**
	 * Only a Tomcat pool is closed, and close(true) also closes connections that are currently
	 * borrowed; a source given to init(DataSource) is merely released. Any Throwable is traced and
	 * swallowed, and if close throws, the fields keep their values.
	 */
	public void shutdown() {
		Tracer.debug("shutdown");
		try {

			// only the Tomcat connection pool is closed here
			if (dataSource instanceof org.apache.tomcat.jdbc.pool.DataSource) {
				((org.apache.tomcat.jdbc.pool.DataSource) dataSource).close(true);
			}

			dataSource = null;
			databaseFlavour = null;
		} catch (Throwable t) {
			Tracer.warn(t);
		}
	}

	/**
	 * Must be set before init(configuration), because the MBean name is built from it while the
	 * pool is created.
	 */
	public void setConnectionPoolBeanName(String connectionPoolBeanName) {
		this.connectionPoolBeanName = connectionPoolBeanName;
	}

}
