/*
 * Provides the logs database as a javax.sql.DataSource backed by a Tomcat JDBC pool. init stores
 * the LogsDBConfiguration, builds the pool from it in createPoolDataSource and registers the
 * pool's JMX bean. init must run before the getConnection methods, because they read retry and
 * check settings from that configuration. Each borrowed connection goes through
 * getConnectionWithRetries. When debug tracing is on it is wrapped in a resource monitor, and it
 * is then wrapped in an IBISConnectionCheckWrapper or IBISConnectionWrapper that shares the
 * SQLExceptionHandler built with the pool. closeConnections may run an H2 shutdown command and
 * then closes the pool, and the remaining DataSource methods delegate to the pool.
 */
package com.velnonex.ibis.server.log;

import com.velnonex.ibis.server.IBISMsgInterfaceHandler;
import com.velnonex.ibis.server.IBISUserEngine;
import com.velnonex.ibis.server.database.DatabaseFlavourFactory;
import com.velnonex.ibis.server.database.IBISConnectionMonitor;
import com.velnonex.ibis.server.database.ResourceMonitor;
import com.velnonex.ibis.server.database.wrapping.IBISConnectionCheckWrapper;
import com.velnonex.ibis.server.database.wrapping.IBISConnectionWrapper;
import com.velnonex.ibis.server.database.wrapping.IBISSQLExceptionTranslator;
import com.velnonex.ibis.server.database.wrapping.SQLExceptionHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.formatter.TimestampValidatorUtil;
import com.velnonex.ibis.utils.jdbc.IBISJDBC;

import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Date;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Logger;

import javax.management.InstanceAlreadyExistsException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.apache.tomcat.jdbc.pool.PoolProperties;
import org.apache.tomcat.jdbc.pool.jmx.ConnectionPool;

/**
 * DataSource for the logs database, backed by a Tomcat JDBC connection pool.
 */
public class LogsDBDataSource implements DataSource {
    
    private static final IBISTracer Tracer = IBISTracer.getTracer(
            LogsDBDataSource.class);
    
    /**
     * Pool settings and retry parameters; only init sets this, and the connection and shutdown
     * methods read it.
     */
    private LogsDBConfiguration logsDAOConfig;
    /**
     * The underlying pool; createPoolDataSource replaces it and closeConnections sets it to null.
     */
    private org.apache.tomcat.jdbc.pool.DataSource dataSource;
    /**
     * Translates SQLExceptions against the current pool; it is rebuilt whenever
     * createPoolDataSource creates a new pool, so it always refers to that pool.
     */
    private SQLExceptionHandler sqlExceptionHandler;
    /**
     * Stays true until the driver-not-found alert mail has actually been handed off, so later
     * failed pool creations try the mail again; after one success this instance sends no further
     * mail.
     */
    private boolean firstTime = true;
    
    /**
     * Validation interval for Tomcat connection pool. This defines a time in milliseconds,
     * a pooled Connections must be unused before it's tested again on borrowed.
     */
    private static final long POOL_VALIDATION_INTERVAL_IN_MILLIS = 30000L;
    
    /**
     * Minimum time an idle Connection must been existing in the pool before it is subject to being evicted.
     * Does only have an effect if "timeBetweenEvictionRunsMillis" is greater than zero.
     */
    private static final int POOL_MIN_EVICTABLE_IDLE_TIME_IN_MILLIS = 240000;
    
    /**
     * The query timeout for validation queries.
     */
    private static final int POOL_VALIDATION_QUERY_TIMEOUT_IN_SECONDS = 5;
    
    /**
     * Time between runs of the pool's idle connection evictor.
     */
    private static final int POOL_TIME_BETWEEN_EVICTION_RUNS_IN_MILLIS = (int) TimeUnit.SECONDS.toMillis(30);
    
    public LogsDBDataSource() throws NamingException {
    }

    /**
     * Wraps an existing pool, which must be a Tomcat pool DataSource or the cast throws
     * ClassCastException; only the pool and exception handler are set here, since logsDAOConfig is
     * set only by init.
     */
    public LogsDBDataSource(DataSource dataSource) throws NamingException {
        this.dataSource = (org.apache.tomcat.jdbc.pool.DataSource)dataSource;
        IBISSQLExceptionTranslator sqlExceptionTranslator = new IBISSQLExceptionTranslator(dataSource);
        this.sqlExceptionHandler = new SQLExceptionHandler(sqlExceptionTranslator);
    }
    
    /**
     * Order matters: the configuration must be stored before createPoolDataSource reads it, and
     * the pool must exist before its JMX bean can be registered; a null configuration is rejected
     * with IllegalArgumentException.
     */
    public void init(LogsDBConfiguration logsDAOConfig) throws VelnonexException {
        if (logsDAOConfig == null) {
            throw new IllegalArgumentException("No valid LogsDBConfiguration given!");
        }
        this.logsDAOConfig = logsDAOConfig;
        this.dataSource = createPoolDataSource();
        registerTomcatCpMbeans(dataSource.getPool().getJmxPool());
    }
    
    @Override
    public Connection getConnection() throws SQLException {
        try {
            Connection connection = getConnectionWithRetries(null, null);
            // Forces manual commit even if a pooled connection arrives with auto-commit on; the
            // pool default set in createPoolDataSource is also false.
            if (connection.getAutoCommit()) {
                connection.setAutoCommit(false);
            }
      
            // The resource monitor sits innermost, so the outer wrapper chosen below delegates to
            // it.
            if (Tracer.isDebugEnabled()) {
                connection = new IBISConnectionMonitor(connection, ResourceMonitor.getInstance());
            }
      
            String logsDbDatasource = "IBISLOGSDB";
  
            // Only the exact lowercase string "true" enables the checking wrapper; null or any
            // other value falls through to the plain IBISConnectionWrapper.
            if (logsDAOConfig.getCheckValidConnectionFlag() != null
                    && "true".equals(logsDAOConfig.getCheckValidConnectionFlag())) {
                return new IBISConnectionCheckWrapper(connection, this.sqlExceptionHandler, logsDbDatasource, this.logsDAOConfig.getNoOfRetries(), this.logsDAOConfig.getRetryInterval());
            }
            return new IBISConnectionWrapper(connection, this.sqlExceptionHandler, this.logsDAOConfig.getNoOfRetries(), this.logsDAOConfig.getRetryInterval());
        } catch (SQLException e) {
            // Failures from borrowing or from switching auto-commit go through the handler, which
            // supplies the exception actually thrown.
            throw this.sqlExceptionHandler.handle(e);
        }
    }
    
    /**
     * Tries the pool up to getNoOfRetries()+1 times, sleeping getRetryInterval() milliseconds
     * between attempts; with 2 retries, attempt 1 fails (0<2, sleep), attempt 2 fails (1<2,
     * sleep), attempt 3 fails (2<2 is false) and that last SQLException is rethrown, while 0 or a
     * negative count gives a single attempt.
     */
    private Connection getConnectionWithRetries (String username, String password) throws SQLException {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("getConnectionWithRetry:");
        }
        int retryCount = 0;
        int failures = 0;
        do {
            try {
                // The pool's configured user applies only when both credentials are null; if just
                // one is null, the two-argument call is made with it.
                if (username == null && password == null) {
                    return dataSource.getConnection();
                }
                return dataSource.getConnection(username, password);
            } catch (SQLException e) {
                Tracer.warn("Failures so far: " + failures);
                Tracer.warn(e);

                // An out-of-memory cause ends retrying at once and is rethrown unchecked as a
                // RuntimeException.
                if (e.getCause() instanceof OutOfMemoryError) {
                    Tracer.debugf("Cause is OutOfMemory so exit retry");
                    throw new RuntimeException(e.getCause());
                }

                // A timeout cause is only traced and is then retried like any other failure.
                if (e.getCause() instanceof TimeoutException) {
                    Tracer.debugf("TimeoutException ");
                }

                failures++;

                if (retryCount < logsDAOConfig.getNoOfRetries()) {                    
                    retryCount++;
                    Tracer.debugf("getConnectionWithRetry(): retry statement execution=" + retryCount);
                    try {
                        Thread.sleep(logsDAOConfig.getRetryInterval());                        
                    } catch (InterruptedException ex) {
                        Tracer.error("getConnectionWithRetry(): Error during delay", ex);
                    }                    
                } else {
                    Tracer.error("Error getting connection", e);
                    throw e;
                }                
            }
            //noinspection InfiniteLoopStatement
        } while(true);
    }
    
    /**
     * If the driver class cannot be loaded, this always throws VelnonexException. The alert mail is
     * tried until one is actually sent; it is not counted as sent while the user engine does not
     * exist yet.
     */
    public org.apache.tomcat.jdbc.pool.DataSource createPoolDataSource() throws VelnonexException {
        try {
            // Loads the driver class first, so a missing driver fails with VelnonexException
            // before any pool is built.
            Class.forName(logsDAOConfig.getDriver());
        } catch(ClassNotFoundException ex){
            Tracer.fatal("createPoolDataSource: ", ex);
            if (firstTime) {
                if (sendMessage(IBISUtilsHandler.getErrorLangString("DBConnectorDriverClassNotFound"), ex.getMessage())) {
                    firstTime = false;
                }
            }
            throw new VelnonexException("DBConnectorDriverClassNotFound", ex);
        }
        
        // For an specific set of tomcat database cp, check PoolProperties to know the property name
        PoolProperties p = new PoolProperties();
        p.setUrl(logsDAOConfig.getUrl());
        p.setUsername(logsDAOConfig.getDatabaseUsername());
        p.setPassword(logsDAOConfig.getDatabasePassword());
        p.setDriverClassName(logsDAOConfig.getDriver());
        // Initial size and minimum idle both use the min pool size, and max idle equals max
        // active, so the pool may keep its full size idle.
        p.setInitialSize(logsDAOConfig.getMinPoolSize());
        p.setMaxActive(logsDAOConfig.getMaxPoolSize());
        p.setMaxIdle(logsDAOConfig.getMaxPoolSize());
        // The checkout timeout is narrowed to int, so a value above Integer.MAX_VALUE milliseconds
        // wraps around.
        p.setMaxWait((int) logsDAOConfig.getCheckoutTimeoutInMillisecs());
        p.setMinIdle(logsDAOConfig.getMinPoolSize());
        // Tomcat measures the suspect timeout in seconds, so this is 600 seconds.
        p.setSuspectTimeout(600);
        // Null when the database flavour cannot be derived from the URL, and then no validation
        // query is set.
        p.setValidationQuery(buildValidationQuery());
        p.setValidationInterval(POOL_VALIDATION_INTERVAL_IN_MILLIS);
        p.setValidationQueryTimeout(POOL_VALIDATION_QUERY_TIMEOUT_IN_SECONDS);
        p.setMaxAge(logsDAOConfig.getMaxAgeInMillisecs());
        // Eviction runs every 30000 ms; with testWhileIdle set below, idle connections are
        // validated on those runs, and those idle at least 240000 ms may be evicted down to min
        // idle.
        p.setTimeBetweenEvictionRunsMillis(POOL_TIME_BETWEEN_EVICTION_RUNS_IN_MILLIS);
        p.setMinEvictableIdleTimeMillis(POOL_MIN_EVICTABLE_IDLE_TIME_IN_MILLIS);
        p.setDefaultAutoCommit(false);
        p.setTestWhileIdle(true);
        // Tomcat's ConnectionState interceptor caches auto-commit, read-only, isolation and
        // catalog, so repeated getters and setters avoid round trips.
        p.setJdbcInterceptors("ConnectionState");
        p.setJmxEnabled(true);
        p.setRemoveAbandoned(logsDAOConfig.isRemoveAbandoned());
        p.setRemoveAbandonedTimeout(logsDAOConfig.getRemoveAbandonedTimeout());

        // Driver matching is a case-insensitive substring test, e.g. oracle.jdbc.OracleDriver
        // contains "ORACLE"; properties are joined with ';', the separator Tomcat splits
        // connectionProperties on.
        if (logsDAOConfig.getDriver().toUpperCase().contains("ORACLE")) {
            String connectionPropertiesAsString = StringUtils.join(logsDAOConfig.getConnectionProperties(), ";");
            p.setConnectionProperties(connectionPropertiesAsString);
            Tracer.debug("Encryption Connection properties : " + connectionPropertiesAsString);
        }
        // If a driver name contained both words, this later setting would replace the Oracle one;
        // stringtype=unspecified makes the PostgreSQL driver send string parameters untyped, so
        // the server infers their type.
        if (logsDAOConfig.getDriver().toUpperCase().contains("POSTGRES")) {
            String connectionPropertiesAsString = "stringtype=unspecified";
            p.setConnectionProperties(connectionPropertiesAsString);
            Tracer.debug("Postgres Connection properties : " + connectionPropertiesAsString);
        }

        // Assigned to the field as well as returned, so the field and init's assignment both hold
        // this same pool.
        dataSource = new org.apache.tomcat.jdbc.pool.DataSource(p);
        IBISSQLExceptionTranslator sqlExceptionTranslator = new IBISSQLExceptionTranslator(dataSource);
        this.sqlExceptionHandler = new SQLExceptionHandler(sqlExceptionTranslator);
        
        Tracer.debug("configure DataSource finished.");
        
        return dataSource;
    }
    
    @Override
    public Connection getConnection(String username, String password) throws SQLException {
        try {
            Connection connection = getConnectionWithRetries (username, password);
            
            if (Tracer.isDebugEnabled()) {
                connection = new IBISConnectionMonitor(connection, ResourceMonitor.getInstance());
            }
      
            String logsDbDatasource = "IBISLOGSDB";
  
            if (StringUtil.isSet(this.logsDAOConfig.getCheckValidConnectionFlag())
                    && "true".equals(this.logsDAOConfig.getCheckValidConnectionFlag())) {
                return new IBISConnectionCheckWrapper(connection, this.sqlExceptionHandler, logsDbDatasource, this.logsDAOConfig
                        .getNoOfRetries(), this.logsDAOConfig.getRetryInterval());
            }
            
            return new IBISConnectionWrapper(connection, this.sqlExceptionHandler, this.logsDAOConfig.getNoOfRetries(),
                    this.logsDAOConfig.getRetryInterval());
        } catch (SQLException e) {
            throw this.sqlExceptionHandler.handle(e);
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
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        // Always throws SQLFeatureNotSupportedException.
        throw new SQLFeatureNotSupportedException();
    }
    
    /**
     * Returns the raw pool without retries or wrappers; null after closeConnections.
     */
    public DataSource getInternalDataSource() {
        return dataSource;
    }
    
	/**
	 * Returns at once when not initialised or already closed; for H2 drivers it borrows a
	 * connection through getConnection, with its retries and wrappers, to run the configured
	 * shutdown command, and any failure there is only logged so the pool still gets closed.
	 */
	public void closeConnections() {
		if (logsDAOConfig==null || dataSource==null) {
           return;
		}
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("closeConnections: try to shutdown database " + logsDAOConfig.getDriver());
		}
		if (logsDAOConfig.getDriver().toUpperCase().contains("ORG.H2")) {
			 Connection con = null;
			 try {
				 con = getConnection();
                 String shutdownCommand =  logsDAOConfig.getShutdownCommand();
                 if (shutdownCommand != null && !shutdownCommand.isEmpty()) {
					if (Tracer.isDebugEnabled()) {
						Tracer.debug("closeConnections: execute shutdown command, please wait, it could take few minutes ... shutdownCommand:" + shutdownCommand);
					}
					IBISJDBC.executeUpdate(con, false, shutdownCommand,
						false, Tracer, "closeConnections:", true);
					if (Tracer.isDebugEnabled()) {
						Tracer.debug("closeConnections: shutdown command on database executed");
					}
				}
			} catch (Throwable ex) {
				Tracer.error("closeConnection: during executing shutdown:", ex);
			} finally {
				 IBISJDBC.closeQuietly(con);
			}
          }
          try {
        	  if (Tracer.isDebugEnabled()) {
        		  Tracer.debug("closeConnections: try to close connection");
        	  }
        	  // close(true) closes every pooled connection, including ones still borrowed.
        	  dataSource.close(true);
        	  if (Tracer.isDebugEnabled()) {
        		  Tracer.debug("closeConnections: closed");
        	  }
          } catch (Throwable ex) {
              Tracer.error("closeConnection: exception during closing connection : " + ex.getMessage());
          } finally {
             // Cleared even when closing failed, so later calls return early.
             dataSource = null;
          }
	}
   
    /**
     * Picks the database-specific validation query from the URL; an unrecognised flavour gives
     * null with a warning.
     */
    private String buildValidationQuery() {
        String validationQuery;
        try {
            DatabaseFlavourFactory dbFlavourFactory = new DatabaseFlavourFactory();
            validationQuery = dbFlavourFactory.createDatabaseFlavour(logsDAOConfig.getUrl()).getValidationQuery();
        } catch (SQLException e) {
            Tracer.warn("createDataSource: Couldn't determine database flavor. No validation query is used!");
            validationQuery = null;
        }
        return validationQuery;
    }
    
    /**
     * Sends an e-mail about a log database error to the root user, from the admin's email address.
     * @param errorMessage Error Message related to DB Connection Error 
     *
     * @param details details of the error
     * @return false if the IBISUserEngine is not created yet and no message was sent, otherwise true
     */
    private boolean sendMessage(String errorMessage, String details) {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("sendMessage: errorMessage = " + errorMessage + ", details = " + details);
        }
        if (IBISUserEngine.isCreated() == false) {
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("sendMessage: message not send, because IBISUserEngine is not created, return false");
            }
            return false;
        }
        // The list stays empty when root is missing or has no e-mail address, and the message is
        // still handed to IBISMsgInterfaceHandler.
        Vector<String> receiverEmailList = new Vector<String>();
        IBISUserEntity rEntity = IBISUserEngine.getInstance().getUser("root");
        if (rEntity != null) {
            String rootUserEmail = rEntity.getEmail();
            if ((rootUserEmail != null) && (rootUserEmail.equals("") == false)) {
                receiverEmailList.add(rootUserEmail);
            }
        }
        String errorTimeDate =  TimestampValidatorUtil.getDateFormatted(new Date(System.currentTimeMillis()));
        

        String subjectText = "velnonex-IS <" + ServerConfiguration.getServerName() + ">: Error in log database [" + errorTimeDate + "]";
        String protocolType = "email";
        String messageText =
            "Server:     " + ServerConfiguration.getServerName() + "\n" +
            "Date:       " + errorTimeDate + "\n" +
            "Error:      " + errorMessage.trim() + "\n" +
            "Details:    " + details;
    
        IBISMsgInterfaceHandler.sendMessage(
            IBISUserEngine.getInstance().getAdminUserEmailAddress(),
            "root",
            protocolType,
            receiverEmailList,
            subjectText,
            messageText,
            ServerConfiguration.getProperty(ServerConfiguration.MonitoringSMTPPropertiesDefault));
    
        // True means only that the send call returned without throwing.
        return true;
    }

    /**
     * The ObjectName is fixed, so only the first pool registered in this JVM gets the bean and
     * later instances skip registration; registration errors become an unchecked RuntimeException
     * that propagates out of init.
     */
    private void registerTomcatCpMbeans(ConnectionPool jmxConnectionPoolMbean) {

        try {
            ObjectName name = new ObjectName("tomcat.jdbc:name=\"jdbc/IBISLOGSDB\",engine=Catalina,type=ConnectionPool,host=localhost,class=org.apache.tomcat.jdbc.pool.DataSource,path=/ibis");
            MBeanServer server = ManagementFactory.getPlatformMBeanServer();

            if (!server.isRegistered(name)) {
                server.registerMBean(jmxConnectionPoolMbean, name);
            }

        } catch (MalformedObjectNameException
                | InstanceAlreadyExistsException
                | NotCompliantMBeanException
                | MBeanRegistrationException e) {

            throw new RuntimeException("Error when registering Tomcat Connection Pool MBean to server.", e);
        }
    }
}
