package com.velnonex.ibis.server.log;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.plugins.db.DBConnector;
import com.velnonex.ibis.plugins.processdatalogger.DBUtils;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.cache.NodeName;
import com.velnonex.ibis.server.utils.ModuleChangeListener;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.jdbc.IBISJDBC;
import com.velnonex.ibis.utils.query.MetaDataAccessor;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.tomcat.jdbc.pool.PoolProperties;

public class IBISGenericLogsDAO implements IBISLogsDAO {
	private static final IBISTracer Tracer = IBISTracer
			.getTracer(IBISGenericLogsDAO.class);
	/**
	 * Has no WHERE clause; callers append their own conditions.
	 */
	static final String DELETE_ROW_FROM_VELNONEX_QUEUE = "DELETE FROM " + VelnonexQueueTableDef.tableName();
	protected static final String INSERT_CONNECTION_LOG_GUI = VelnonexConnectionTableDef.insertConnectionLogGUIStatement();
	protected static final String DELETE_PORTAL_CONNECTION_FROM_CONNECTION_MANAGER = VelnonexConnectionTableDef.deletePortalConnectionFromConnMangStatement();
	protected static final String UPDATE_CONNECTION_MANAGER_PORTAL_CONNECTION = VelnonexConnectionTableDef.updateConnectionMangPortalStatement();
	protected static final String DELETE_CONNECTION_FROM_CON_MANAGER = VelnonexConnectionTableDef.deleteConnectionManagerStatement();
	/**
	 * Takes one parameter, the system type to count.
	 */
	protected static final String SELECT_CONNECTION_COUNT = "SELECT COUNT(*) FROM " +
		    VelnonexConnectionTableDef.tableName() + " WHERE "
		    + VelnonexConnectionTableDef.IS_SYSTEM_TYPE + " = ? ";
	protected static final String UPDATE_CONNECTION_MANAGER = VelnonexConnectionTableDef.updateConnectionManagerStatement();
	protected static final String UPDATE_CONNECTION_MANAGER_PROCESS_SERVER = VelnonexConnectionTableDef.updateConnectionMangProcessServerStatement();
	private final AtomicReference<MetaDataAccessor> metaDataAccessor = new AtomicReference<>();
	/**
	 * Maps an owner name to the counters built by initStatusMap.
	 */
	protected static Map<String, Map<String, Integer>> userMap = new ConcurrentHashMap<>();
	
	@Override
	public void checkDatabaseAccess() {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = getConnection(true);
			if (conn == null) {
				Tracer.error("IBISGenericLogsDAO.isDatabaseAccessible: connection=null");
				throw new RuntimeException("Logs DB access failed - DB connection could not be established");
			} else {
				String sql = VelnonexQueueTableDef.selectWorkFlowIdStatement();
				stmt = conn.prepareStatement(sql);
				// The query only proves that the table can be read; its rows are never read. A
				// failure or a null connection surfaces as a RuntimeException.
				rs = stmt.executeQuery();
			}
		} catch (VelnonexException | SQLException ex) {
			Tracer.error("IBISGenericLogsDAO.isDatabaseAccessible:", ex);
			throw new RuntimeException("Logs DB access failed", ex);
		} finally {
			IBISJDBC.releaseResources(conn, stmt, rs);
		}
	}
	
	@Override
	public void deleteWaitingWithNodeName(NodeName nodeName) {
		// nodeName must not be null; only its name is passed on.
		deleteWaitingWithNodeName(nodeName.getName());		
	}
	
	/**
	 * The node name is quoted into the statement. String.valueOf turns a null name into the text
	 * "null", which is then matched literally.
	 */
	@Override
	public void deleteWaitingWithNodeName(String nodeName) {
		// quotes in the node name are doubled so it stays inside the SQL literal
		StringBuilder sql = new StringBuilder(IBISGenericLogsDAO.DELETE_ROW_FROM_VELNONEX_QUEUE
				+ " WHERE is_node =  '" + String.valueOf(nodeName).replace("'", "''"))
				.append("' AND is_status = -10");
		Tracer.debug("deleteWaitingWithNodeName: statement = " + sql.toString());
		// The owner is looked up before the delete runs. The waiting counter is decremented only
		// when at least one row was removed, and by one per call, not per deleted row.
		String owner = getOwnerName(null, nodeName);
		long count = delete(sql.toString());
		if(count > 0) {
			updateCacheMap(owner);
		}
		Tracer.debug("deleteWaitingWithNodeName: count = " + count);
	}
	
	private void updateCacheMap(String owner) {
		try {
			if (null != owner && !owner.isEmpty()) {				
				Map<String, Integer> statusMap = IBISGenericLogsDAO.userMap.get(owner);
				// Owners without a status map are skipped. merge stores -1 when "Waiting" is
				// absent, and a counter at 0 also goes to -1, since nothing clamps it. Any failure
				// is only traced at debug level, so the delete never fails here.
				Optional.ofNullable(statusMap)
					.ifPresent(cacheMap -> cacheMap.merge("Waiting", -1, Integer::sum));
			}			
		} catch (Exception ex) {
			Tracer.debug("Failed to decrement count of waiting entry for owner " + owner);
		}		
	}
	
	protected static final String SELECT_INACTIVE_MODULES = VelnonexSchedulerTableDef.selectInactiveModuleStatement();

	/**
	 * Retries only on SQLException, up to maxRetryCount attempts with msTime milliseconds between
	 * them. For example, maxRetryCount 3 and msTime 500 give at most three queries and two sleeps,
	 * about one second of waiting. A value of 1 or less allows a single attempt. A null connection
	 * returns an empty set at once, without retrying.
	 */
	private Set<String> getInactiveModulesFromDB(int maxRetryCount, int msTime) throws Throwable {
		if(Tracer.isDebugEnabled()) Tracer.debug("getInactiveModulesFromDB: ");
		int counter = 1;
		while(true) {
			Tracer.debugf("getInactiveModulesFromDB: try number %s", counter);
			// A new set per attempt, so rows read before a failed attempt never leak into the
			// result of a later one.
			Set<String> modules = new HashSet<>();
			Connection conn = null;
			PreparedStatement ps = null;
			ResultSet rs = null;
			try {
				conn = getConnection(true);
				if (conn == null) {
					if(Tracer.isDebugEnabled()) Tracer.debug("getInactiveModulesFromDB: return modules" + modules);
					return modules;
				} 
				ps = conn.prepareStatement(SELECT_INACTIVE_MODULES);
				ps.setInt(1, 0);
				ps.setInt(2, 2);

				rs = ps.executeQuery();
				while (rs.next()) {
					modules.add(rs.getString(1));
				}
				if(Tracer.isDebugEnabled()) Tracer.debug("getInactiveModulesFromDB: return modules" + modules);
				return modules;
			} catch (SQLException e) {
				if(counter >= maxRetryCount) {
					throw e;
				} else {
					try {
						Thread.sleep(msTime);
					} catch (InterruptedException e2) {
						// The interrupt flag is restored and the last SQLException is thrown
						// instead of waiting for the remaining attempts.
						Thread.currentThread().interrupt();
						throw e;
					}
				}
			} finally {
				// Runs before counter++, so every attempt opens and releases its own connection.
				IBISJDBC.releaseResources(conn, ps, rs);
			}
			counter++;
		}
	}
	
	/**
	 * This will be responsible to get files related to the process id present
	 * in the DB and then cleaning them up
	 * 
	 */
	private class DeleteTempFilesThread extends Thread {
		
		private final HashSet<String> deletedProcessIds;
		
		DeleteTempFilesThread(HashSet<String> deletedProcessIds) {
			this.deletedProcessIds = deletedProcessIds;
		}
		
		@Override
		public void run() {
			Connection conn = null;
			try {
				conn = getConnection();
				// All ids share one connection. An exception on one id ends the loop, so later ids
				// are not cleaned up, and the error goes to standard error only.
				for(String processId: deletedProcessIds) {
					deleteTmpFilesForLocalWFVariables(conn, processId);
				}
				
			} catch (VelnonexException | SQLException e) {
				e.printStackTrace();
			} finally {
				IBISJDBC.releaseResources(conn, null, null);				
			}
		}
	}

	private static class LoggingModuleChangeListener implements ModuleChangeListener {
		
		@Override
		public void notifyModuleChange(String moduleName, int type) {
			Tracer.debugf("Clear logging meta-data cache. Triggered by module change moduleName=%s type=%s", moduleName, type);
			IBISLogsDAO instance = ServerComponentRegistry.getInstance().getLogging().logsDAO;
			// Only the generic DAO holds the metadata accessor; any other registered
			// implementation is left alone.
			if (!(instance instanceof IBISGenericLogsDAO)) {
				return;
			}
			IBISGenericLogsDAO logger = (IBISGenericLogsDAO) instance;
			Connection conn = null;
			try {
				conn = logger.getConnection();
				logger.clearMetaDataAccessor(conn);
			} catch (VelnonexException | SQLException e) {
				Tracer.error("Failed to clear meta-data cache!", e);
			} finally {
				IBISJDBC.closeQuietly(conn);
			}
		}
		
		@Override
		public boolean isExecuteOnAllNodes() {
			return true;
		}
		
		@Override
		public String toString() {
			return "[ModuleChangeListener in "+IBISGenericLogsDAO.class.getName()+"]";
		}
	}

	void clearMetaDataAccessor(Connection conn) throws SQLException {
		// The current value is read before the new accessor is built. If another thread swaps the
		// reference in between, the compare fails, the freshly built accessor is dropped and the
		// other thread's one is kept.
		metaDataAccessor.compareAndSet(metaDataAccessor.get(), createMetaDataAccessor(conn));
	}
	public static Map<String, Map<String, Integer>> getUserMap() {
		return userMap;
	}

	/**
	 * Replaces the shared map for all instances. updateCacheMap then works on whatever map is
	 * passed here.
	 */
	public static void setUserMap(Map<String, Map<String, Integer>> userMap) {
		IBISGenericLogsDAO.userMap = userMap;
	}
	
	public static Map<String, Integer> initStatusMap() {
		// A ConcurrentHashMap, so the merge in updateCacheMap updates a counter atomically. All
		// three counters start at 0.
		Map<String, Integer> statusMap = new ConcurrentHashMap<>();
		statusMap.put("Error", 0);
		statusMap.put("OK", 0);
		statusMap.put("Waiting", 0);
		return statusMap;
	}

	/**
	 * Returns a connection based on the given properties: the internal log
	 * connection, a pooled connection or a direct DriverManager connection.
	 */
	private Connection getConnection(ModulePropertyHandler connectionProperties) throws VelnonexException, SQLException{
		// The internal log database always uses the shared connection. Other targets use a pool
		// only when connectionPooling is set, and otherwise get a direct DriverManager connection.
		// "user" and "Password" fall back to an empty string; dbURL has no default.
		if(DBUtils.isVelnonexInternalLogDB(connectionProperties)){
			return getConnection();
		} 
		String userName = connectionProperties.getProperty("user", "");
		String dbURL = connectionProperties.getProperty("dbURL");
		String password = connectionProperties.getProperty("Password", "");
		if(connectionProperties.getBoolProperty("connectionPooling", false)) {
			return getDataSourceConnection(userName, dbURL, password, connectionProperties);
		}
		return getDriverManagerConnection(userName, dbURL, password);
	}
	
	private Connection getDriverManagerConnection(String userName, String dbURL, String password) throws SQLException {
		Properties properties = new Properties();
		properties.setProperty("password", password);
		properties.setProperty("user", userName);// set the user name properties
		// With drivers that honor this property, values longer than a column are not reported as
		// data truncation errors.
		properties.setProperty("jdbcCompliantTruncation", "false");
		return DriverManager.getConnection(dbURL, properties);
	}
	
	private Connection getDataSourceConnection(String userName, String dbURL, String password, ModulePropertyHandler connectionProperties) throws SQLException {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("getConnection(): use DataSource");
		}
		org.apache.tomcat.jdbc.pool.DataSource cpds = null;
		DBConnector dbCon = new DBConnector();
		// A cached pool is looked up under both flag values. A new pool is built only when both
		// lookups miss, and it is registered under false.
		cpds = dbCon.getDataSource(dbURL, userName, password, false);
		if(cpds == null){
			cpds = dbCon.getDataSource(dbURL, userName, password, true);
		}
		if (cpds == null) {
			PoolProperties poolProperties = new PoolProperties();
			poolProperties.setDriverClassName(connectionProperties.getProperty("driverClass", ""));
			poolProperties.setUrl(dbURL);
			poolProperties.setUsername(userName);
			poolProperties.setPassword(password);
			// Integer.parseInt throws NumberFormatException when a pool property is missing or not
			// numeric. It escapes as an unchecked exception before any pool is built.
			poolProperties.setMaxActive(Integer.parseInt(connectionProperties.getProperty("pool.maxActive")));
			poolProperties.setMaxWait(Integer.parseInt(connectionProperties.getProperty("pool.maxWait")));
			poolProperties.setMaxIdle(Integer.parseInt(connectionProperties.getProperty("pool.maxIdle")));
			poolProperties.setMinEvictableIdleTimeMillis(Integer.parseInt(connectionProperties.getProperty("pool.minEvictableIdleTimeMillis")));
			poolProperties.setMinIdle(Integer.parseInt(connectionProperties.getProperty("pool.minIdle")));
			poolProperties.setTestOnBorrow(connectionProperties.getBoolProperty("pool.testOnBorrow"));
			poolProperties.setTestOnReturn(connectionProperties.getBoolProperty("pool.testOnReturn"));
			poolProperties.setTestWhileIdle(connectionProperties.getBoolProperty("pool.testWhileIdle"));
			poolProperties.setTestOnConnect(connectionProperties.getBoolProperty("pool.testOnConnect"));
			poolProperties.setTimeBetweenEvictionRunsMillis(Integer.parseInt(connectionProperties.getProperty("pool.timeBetweenEvictionRunsMillis")));
			poolProperties.setValidationQuery(connectionProperties.getProperty("pool.validationQuery"));
			poolProperties.setAccessToUnderlyingConnectionAllowed(true);
			poolProperties.setValidationInterval(Integer.parseInt(connectionProperties.getProperty("pool.validationInterval")));
			poolProperties.setValidationQueryTimeout(Integer.parseInt(connectionProperties.getProperty("pool.validationQueryTimeout")));
			poolProperties.setMaxAge(Integer.parseInt(connectionProperties.getProperty("pool.maxAge")));
			poolProperties.setJdbcInterceptors("ConnectionState");
			poolProperties.setJmxEnabled(true);
			// Pooled connections start with auto-commit off, so the writers in this class call
			// commit themselves.
			poolProperties.setDefaultAutoCommit(false);
			cpds = new org.apache.tomcat.jdbc.pool.DataSource(poolProperties);
			dbCon.addDataSourceToPoolMap(dbURL, userName, password, false, cpds);
		} 
		return cpds.getConnection();
	}
	
	/**
	 * This method inserts a connection into the DB
	 */
	@Override
	public void insertConnections(String systemId, String version,
			long connectionTime, String connectionType) {
		if(Tracer.isDebugEnabled()) Tracer.debug("insertConnection:");
		// cut systemId to maximum 255 characters
		systemId = systemId.substring(0, Math.min(systemId.length(), 255));
		Connection conn = null;
		PreparedStatement ps = null;
		try {
			conn = getConnection(true);
			// A missing connection skips the insert without logging. Any other failure is traced
			// and swallowed, so callers never see an exception.
			if (null == conn) {
				return;
			}
			int modified = 0;
			ps = conn.prepareStatement(INSERT_CONNECTION_LOG_GUI);
			// Set parameters of PreparedStatement
			ps.setString(1,systemId);
			ps.setString(2, connectionType);
			ps.setString(3, version);
			ps.setString(4, "");
			ps.setLong(5,connectionTime);
			modified += ps.executeUpdate();
			conn.commit();
			publishEvent(modified, "ConnectionLogEvent",
					"ObjectModification");
		} catch (Exception ex) {
			Tracer.error("insertConnection:", ex);
		} finally {
			IBISJDBC.releaseResources(conn, ps, null);
		}
	}
	
	@Override
	public void deletePortalConnectionFromConManager() {
		if(Tracer.isDebugEnabled()) Tracer.debug("deletePortalConnection");
		Connection conn = null;
		PreparedStatement ps = null;
		try {
			conn = getConnection(true);
			if (null == conn) {
				return;
			}
			ps = conn.prepareStatement(DELETE_PORTAL_CONNECTION_FROM_CONNECTION_MANAGER);
			ps.executeUpdate();
			conn.commit();
		} catch (Exception ex) {
			Tracer.error("deletePortalConnection: ", ex);
		} finally {
			IBISJDBC.releaseResources(conn, ps, null);
		}
	}
	
	@Override
	public boolean getCountOfVelnonexPortalOrProcessConnection(String systemType){		
		int dbCount = 0;
		PreparedStatement ps = null;
		Connection conn = null;
		ResultSet rs = null;
		String sql = null;
		if("Portal".equals(systemType)) {
			sql = SELECT_COUNT_CONNECTION_MANAGER_PORTAL_CONNECTION;
		} else if("Process".equals(systemType)) {
			sql = SELECT_PROCESS_USER_COUNT;
		}
		try {
			conn = getConnection(true);
			ps = conn.prepareStatement(sql);
			rs = ps.executeQuery();
			// COUNT yields a single row. A query failure is traced and reported as false.
			while(rs.next()){
				dbCount = rs.getInt(1);
			}	
		} catch (VelnonexException | SQLException e) {
			Tracer.log("getCountofVelnonexPortalConnection()" + e.getMessage());
		} finally {
			IBISJDBC.releaseResources(conn, ps, rs);
		}
		return dbCount > 0;
	}
	
	@Override
	public void updateVelnonexPortalOrProcessConnection(String systemId, String version,
			long connectionTime, String connectionType, String systemType) {
		if(Tracer.isDebugEnabled()) Tracer.debug("updatePortalOrProcessConnection: systemId = "+systemId);
		// cut systemId to maximum 255 characters
		systemId = systemId.substring(0, Math.min(systemId.length(), 255));
		Connection connection = null;
		PreparedStatement prepStmt = null;
		try{
			connection = getConnection(true);
			if (null == connection) {
				return;
			}
			// Any systemType other than "Portal", including null, updates through the process
			// server statement.
			if("Portal".equals(systemType)){			
				prepStmt = connection.prepareStatement(UPDATE_CONNECTION_MANAGER_PORTAL_CONNECTION);
			} else {
				prepStmt = connection.prepareStatement(UPDATE_CONNECTION_MANAGER_PROCESS_SERVER);
			}
			prepStmt.setString(1, systemId);
			prepStmt.setString(2, connectionType);
			prepStmt.setString(3, version);
			prepStmt.setString(4, "");
			prepStmt.setLong(5, connectionTime);
			prepStmt.executeUpdate();
			connection.commit();
		} catch (Exception ex) {
			Tracer.error("update portal connection or process connection in connection manager tab:", ex);
		}finally{
			IBISJDBC.releaseResources(connection, prepStmt, null);
		}
	}
	
	@Override
	public void updateVelnonexConnection(String systemId, String version,
			long connectionTime, String connectionType) {
		if(Tracer.isDebugEnabled())Tracer.debug("update connection: systemId = "+systemId);
		// cut systemId to maximum 255 characters
		systemId = systemId.substring(0, Math.min(systemId.length(), 255));
		Connection connection = null;
		PreparedStatement prepStmt = null;
		try{
			connection = getConnection(true);
			if (null == connection) {
				return;
			}
			prepStmt = connection.prepareStatement(UPDATE_CONNECTION_MANAGER);
			prepStmt.setString(1, systemId);
			prepStmt.setString(2, connectionType);
			prepStmt.setString(3, version);
			prepStmt.setString(4, "");
			prepStmt.setLong(5, connectionTime);
			// connectionType is bound twice, as parameter 2 and as parameter 6.
			prepStmt.setString(6, connectionType);
			prepStmt.executeUpdate();
			connection.commit();
		} catch (Exception e) {
			Tracer.error("update connection in connection manager:", e);
		}finally{
			IBISJDBC.releaseResources(connection, prepStmt, null);
		}
		
	}
	/**
	 * This method delete connection from connection manager table 
	 * and based on systemType
	 */
	@Override
	public void deleteConnectionFromConManager(String systemType) {
		Connection connection = null;
		PreparedStatement prepStmt = null;
		try {
			connection = getConnection(true);
			if (null == connection) {
				return;
			}
			prepStmt = connection.prepareStatement(DELETE_CONNECTION_FROM_CON_MANAGER);
			prepStmt.setString(1, systemType);
			prepStmt.executeUpdate();
			connection.commit();
		} catch (Exception ex) {
			Tracer.error("DeleteConnectionFromConManager: ", ex);
		} finally {
			IBISJDBC.releaseResources(connection, prepStmt, null);
		}
		
	}

	/**
	 * Checks whether the DB holds connections of the given system type
	 * 
	 * @return boolean
	 */
	@Override
	public boolean getCountOfVelnonexConnections(String systemType) {
		int dbCount = 0;
		PreparedStatement ps = null;
		Connection conn = null;
		ResultSet rs = null;
		String sql = SELECT_CONNECTION_COUNT;
		try {
			conn = getConnection(true);
			ps = conn.prepareStatement(sql);
			ps.setString(1, systemType);
			rs = ps.executeQuery();
			while (rs.next()) {
				dbCount = rs.getInt(1);
			}
		} catch (VelnonexException | SQLException e) {
			Tracer.log("getCountOfVelnonexConnection()" + e.getMessage());
		} finally {
			IBISJDBC.releaseResources(conn, ps, rs);
		}
		// True when at least one connection of that system type exists. Database errors are traced
		// and read as false.
		return dbCount > 0;
	}

	/**
	 * This method helps in finding the table name for getting the count
	 * 
	 * @return tableName
	 * @throws VelnonexException
	 */
	private String getLogTableNamesForCount(String logName)
			throws VelnonexException {
		String tableName = "";
		try {
			// A null logName throws NullPointerException. Like the exception for an unknown name,
			// it is traced and rethrown.
			if (logName.equals("queueLog")) {
				tableName = VelnonexQueueTableDef.tableName();
			} else if (logName.equals("auditLog")) {
				tableName = VelnonexAuditTableDef.tableName();
			} else if (logName.equals("ediUserLog")) {
				tableName = VelnonexEDIUserLogTableDef.tableName();
			} else if (logName.equals("systemLog")) {
				tableName = VelnonexLogTableDef.tableName();
			} else if (logName.equals("workflowLog")) {
				tableName = VelnonexWorkflowTableDef.tableName();
			} else if (logName.equals("connectionLog")) {
				tableName = VelnonexConnectionTableDef.tableName();
			} else if (logName.equals("schedulerLog")) {
				tableName = VelnonexSchedulerTableDef.tableName();
			} else if (logName.equals("keyManagerLog")) {
				tableName = VelnonexKeyManagerTableDef.tableName();
			} else {
				throw (new VelnonexException("Invalid Table name"));
			}
			return tableName;
		} catch (Exception ie) {
			Tracer.error( ie);
			throw (ie);
		}
	}
}
