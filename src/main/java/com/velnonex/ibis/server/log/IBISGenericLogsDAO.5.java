package com.velnonex.ibis.server.log;
import com.velnonex.ibis.common.database.DatabaseProductName;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.data.WorkflowModuleData;
import com.velnonex.ibis.utils.IBISProcessEntity;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.jdbc.IBISJDBC;
import com.velnonex.ibis.utils.keymanager.KeystoreDetails;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

/**
 * Log-database access for queue, scheduler, web service, connection and key manager tables. Each
 * method opens its own connection with getConnection(true) and releases it in finally. Failures
 * are logged rather than thrown, so callers get an empty result, 0 or -1 instead.
 */
public class IBISGenericLogsDAO implements IBISLogsDAO {

	private static final IBISTracer Tracer = IBISTracer.getTracer(IBISGenericLogsDAO.class);

	/**
	 * The SQL texts are built once from the table definition classes when the class loads.
	 */
	public static final String SELECT_COUNT_QUEUE_LOG = "SELECT COUNT(*) FROM " + VelnonexQueueTableDef.tableName();

	public static final String SELECT_GLOBAL_PID_QUEUE_LOG = VelnonexQueueTableDef.selectGlobalPIDStatement();

	protected static final String SELECT_FILE_NAMES = VelnonexQueueTableDef.selectFilenameStatement();

	protected static final String DELETE_ALL_SCHEDULERS = VelnonexSchedulerTableDef.deleteSchedulerStatement();

	protected static final String DELETE_MODULE_SCHEDULERS = VelnonexSchedulerTableDef.deleteModuleSchedulerStatement();

	protected static final String INSERT_SCHEDULERS = VelnonexSchedulerTableDef.insertStatement();

	protected static final String UPDATE_PORTAL_CONNECTION = VelnonexConnectionTableDef.updatePortalConnectionStatement();

	protected static final String DELETE_PORTAL_CONNECTION_FROM_VELNONEX =
			VelnonexConnectionTableDef.deletePortalConnectionConnectionStatement();

	protected static final String INSERT_CONNECTION_LOG_GUI = VelnonexConnectionTableDef.insertConnectionLogGUIStatement();

	protected static final String SELECT_EXPIRED_KEYS = VelnonexKeyManagerTableDef.selectExpiredKeysStatement();

	protected static final String INSERT_KEY_MANAGER = VelnonexKeyManagerTableDef.insertStatement();

	protected static final String INSERT_WEBSERVICES_MANAGER = VelnonexWebserviceTableDef.insertStatement();

	protected static final String DELETE_ALL_WEBSERVICES_MANAGER = VelnonexWebserviceTableDef.deleteAllWebserviceManagerStatement();

	Connection loggingConnection;

	/**
	 * Reopens the shared loggingConnection when it is null or already closed. Returns false only
	 * when no new connection can be obtained, so callers can skip the write and carry on.
	 */
	private boolean checkConnection() throws SQLException, VelnonexException {
		if (loggingConnection == null || loggingConnection.isClosed()) {
			if (Tracer.isDebugEnabled())
				Tracer.debug("checkConnection: connection == null");
			loggingConnection = getConnection(true);
			if (loggingConnection == null) {
				Tracer.warn("checkConnection: Broken connection to log database, log did not insert to database");
				return false;
			}
		}
		return true;
	}
	
	@Override
	public long delete(String query){
		if (Tracer.isDebugEnabled())
			Tracer.debug("delete: query = " + query);
		Connection connection = null;
		try {
			connection = getConnection(true);
			if (connection == null)
				return -1;
			return IBISJDBC.executeUpdate(connection, true, query, true, Tracer, "delete:", true);
		} catch (Throwable ex) {
			Tracer.error("delete: ", ex);
			return -1;
		} finally {
			try {
				// Resources are released only while the connection is still open; a close error
				// here is merely traced.
				if(connection != null && !connection.isClosed())
					IBISJDBC.releaseResources(connection, null, null);
			} catch (SQLException ex) {
				Tracer.debug("delete: " + ex);
			}
		}
	}
	
	@Override
	public int getCountofVelnonexQueue() {
		int queueManagerCount = 0;
		Connection connection = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			connection = getConnection(true);
			ps = connection.prepareStatement(SELECT_COUNT_QUEUE_LOG);
			rs = ps.executeQuery();
			// COUNT(*) yields one row; the loop keeps the last value read.
			while(rs.next()){
				queueManagerCount = rs.getInt(1);
			}
		} catch (VelnonexException | SQLException e) {
			e.printStackTrace();
			Tracer.log("getCountOfVelnonexQueue()" + e.getMessage());
		} finally {
			IBISJDBC.releaseResources(connection, ps, rs);
		}
		return queueManagerCount;
	}

	@Override
	public HashSet<String> getGlobalPIDFromVelnonexQueue(long time) {
		HashSet<String> globalId = new HashSet<String>();
		PreparedStatement ps = null;
		Connection connection = null;
		ResultSet rs = null;
		try {
			connection = getConnection(true);
			ps = connection.prepareStatement(SELECT_GLOBAL_PID_QUEUE_LOG);
			ps.setLong(1, time);
			rs = ps.executeQuery();
			while(rs.next()){
				globalId.add(rs.getString(1));
			}
		} catch (VelnonexException | SQLException e) {
			e.printStackTrace();
			Tracer.log("getGlobalPIDFromVelnonexQueue()" + e.getMessage());
		} finally {
			IBISJDBC.releaseResources(connection, ps, rs);
		}
		return globalId;
	}

	@Override
	public void deleteKeyManager(String moduleName) {
		if (Tracer.isDebugEnabled())
			Tracer.debug("deleteKeyManager: moduleName = " + moduleName);
		try {
			// quotes in the module name are doubled so the literal cannot be broken out of
			long updated = IBISJDBC.executeUpdate(getConnection(true), true, "DELETE FROM " + VelnonexKeyManagerTableDef.tableName() + " WHERE " + VelnonexKeyManagerTableDef.IS_NAME + " = '" + String.valueOf(moduleName).replace("'", "''") + "'", true,
					Tracer, "delete:", true);
			// The event carries 1 when any rows were deleted and 0 when none were, not the actual
			// row count.
			publishEvent((updated==0)?0:1,"KeyManagerEvent","ObjectDeletion");
		} catch (Throwable ex) {
			Tracer.error("deleteKeyManager: ", ex);
		}

	}

	@Override
	public void updateKeyManager(String moduleName, String propertyName, long newTime, String serialNumber, String subject) {
		if (Tracer.isDebugEnabled())
			Tracer.debug("updateKeyManager: moduleName = " + moduleName + ", propertyName = " + propertyName);
		Connection connection = null;
		PreparedStatement ps = null;
			try {
				connection = getConnection(true);
				if (connection == null)
					return;
				// The property name SSLKeyRemoteConnector is written under
				// SSLKeyStoreRemoteConnector.
				if ("SSLKeyRemoteConnector".equals(propertyName)) {
					propertyName = "SSLKeyStoreRemoteConnector";
				}
				ps = connection.prepareStatement(VelnonexKeyManagerTableDef.updateKeyManagerStatement());
				ps.setLong(1, newTime);
				ps.setString(2, serialNumber);
				ps.setString(3, subject);
				ps.setString(4, moduleName);
				ps.setString(5, propertyName);
				int i = ps.executeUpdate();
				connection.commit();
				publishEvent(i, "KeyManagerEvent","ObjectModification");
			} catch (Throwable ex) {
				Tracer.error("updateKeyManager: ", ex);
			} finally {
				IBISJDBC.releaseResources(connection, ps, null);
			}
		}

	@Override
	public void deleteRemoteISConnection(String systemId) {
		if (Tracer.isDebugEnabled())
			Tracer.debug("deleteRemoteISConnection: systemId = " + systemId);
		Connection connection = null;
		PreparedStatement ps = null;
		try {
			connection = getConnection(true);
			if (connection == null)
				return;
			ps = connection.prepareStatement(VelnonexConnectionTableDef.deleteRemoteISConnectionStatement());
			ps.setString(1, systemId);
			int i = ps.executeUpdate();
			connection.commit();
			publishEvent(i,"ConnectionLogEvent","ObjectDeletion");
		} catch (Throwable ex) {
			Tracer.error("deleteRemoteISConnection: ", ex);
		} finally {
			IBISJDBC.releaseResources(connection, ps, null);
		}

	}

	@Override
	public Set<String> getInactiveModules() {
		if (Tracer.isDebugEnabled())
			Tracer.debug("getInactiveModules: ");
		Set<String> modules = new HashSet<String>();
		try {
			// On an SQLException the lookup is retried once with 3 as the first argument. If the
			// retry fails as well, an empty set is returned and the first exception is logged.
			modules = getInactiveModulesFromDB(1, 100);
		} catch (SQLException ex) {
			Tracer.error("getInactiveModules:", ex);
			try {
				modules = getInactiveModulesFromDB(3, 100);
			} catch (Throwable e) {
				Tracer.error("getInactiveModules: From Catch block SQLException", ex);
			}
		} catch (Throwable ex) {
			Tracer.error("getInactiveModules:", ex);
		}
		if (Tracer.isDebugEnabled())
			Tracer.debug("getInactiveModules: return modules " + modules);
		return modules;
	}
	
	@Override
	public ArrayList getFileNames(long processId) {
		if (Tracer.isDebugEnabled())
			Tracer.debug("getFileNames: processId = " + processId);
		ArrayList<String> files = new ArrayList<String>();
		Connection connection = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			connection = getConnection(true);
			if (connection == null)
				return files;
			ps = connection.prepareStatement(SELECT_FILE_NAMES);
			ps.setLong(1, processId);
			rs = ps.executeQuery();
			while (rs.next()) {
				files.add(rs.getString(1));
			}
		} catch (Throwable ex) {
			Tracer.error("getFileNames: ", ex);
		} finally {
			IBISJDBC.releaseResources(connection, ps, rs);
		}
		if (Tracer.isDebugEnabled())
			Tracer.debug("getFileNames: files = " + files);
		return files;
	}

	@Override
	public void insertSchedulerEntities(Vector<IBISProcessEntity> entities) {
		if (Tracer.isDebugEnabled())
			Tracer.debug("insertSchedulerEntities: entities.size() = " + entities.size());
		Connection connection = null;
		PreparedStatement ps = null;
		try {
			connection = getConnection(true);
			if(connection == null)
				return;
			ps = connection.prepareStatement(DELETE_ALL_SCHEDULERS);
			ps.executeUpdate();
			ps = connection.prepareStatement(INSERT_SCHEDULERS);
			for(IBISProcessEntity entity : entities){
				int status = (entity.isActive())? 1 : 0;
				WorkflowData logWorkflowData = IBISController.getInstance().getWorkflowEngine().getWorkflowData(entity.getWorkflow());
				WorkflowModuleData workflowModuleData = IBISController.getInstance().getWorkflowEngine().getModuleFromWorkflow(entity.getConnectorName());
				// Entities whose module is not scheduled are skipped and leave no row.
				if(workflowModuleData.getIsScheduled()){
				ps.setString(1, entity.getWorkflow());
				ps.setString(2, entity.getConnectorName());
				ps.setString(3, entity.getTag());
				ps.setString(4, entity.getConnectorGroup());
				// Column 5 holds the entity's active flag only while both workflow and module are
				// active; otherwise it holds 2. PostgreSQL gets the flag as 1/0 through setInt,
				// other databases get it through setBoolean.
				if (logWorkflowData.getIsActive() && workflowModuleData.getIsActive()) {
					String dbProductName = IBISJDBC.guessDatabaseType(connection.getMetaData()).toString();
					if (!DatabaseProductName.POSTGRESQL.toString().equals(dbProductName)) {
						ps.setBoolean(5, entity.isActive());
					} else {
						ps.setInt(5, status);
					}
				} else {
					ps.setInt(5, 2);
				}
				ps.setLong(6, entity.getNextStart());
				ps.setString(7, entity.getOwner());
				ps.executeUpdate();
				}
				connection.commit();
			}
		} catch (Throwable ex) {
			Tracer.error("insertSchedulerEntities: ", ex);
		} finally {
			IBISJDBC.releaseResources(connection, ps, null);
		}

	}

	@Override
	public void deleteSchedulerEntities(String moduleName) {
		Connection connection = null;
		PreparedStatement ps = null;
		try {
			connection = getConnection(true);
			if(connection == null)
				return;
			ps = connection.prepareStatement(DELETE_MODULE_SCHEDULERS);
			ps.setString(1, moduleName);
			ps.executeUpdate();
			connection.commit();
		} catch (Exception ex) {
			Tracer.error("DeleteSchedulerEntities: ", ex);
		} finally {
			IBISJDBC.releaseResources(connection, ps, null);
		}
	}

	@Override
	public void insertWebserviceEntities(ArrayList<IBISProcessEntity> entities) {
		if (Tracer.isDebugEnabled())
			Tracer.debug("insertWebserviceEntities: entities.size() = " + entities.size());
		Connection connection = null;
		PreparedStatement ps = null;
		try {
			connection = getConnection(true);
			if(connection == null)
				return;
			ps =  connection.prepareStatement(DELETE_ALL_WEBSERVICES_MANAGER);
			ps.executeUpdate();			
			ps = connection.prepareStatement(INSERT_WEBSERVICES_MANAGER);
			for(IBISProcessEntity entity : entities){
				WorkflowData logWorkflowData = IBISController.getInstance().getWorkflowEngine().getWorkflowData(entity.getWorkflow());
				WorkflowModuleData workflowModuleData = IBISController.getInstance().getWorkflowEngine().getModuleFromWorkflow(entity.getConnectorName());
				ps.setString(1, entity.getWorkflow());
				ps.setString(2, entity.getConnectorName());
				ps.setString(3, entity.getTag());
				ps.setString(4, entity.getConnectorGroup());
				// Status codes in column 5: "true" is 1, "faulty" is 2, "false" and any other text
				// is 0. A missing or inactive workflow or module gives 3 regardless of status.
				if (logWorkflowData != null && logWorkflowData.getIsActive() && workflowModuleData != null && workflowModuleData.getIsActive()) {
					switch (entity.getStatus()) {
					case "false": {
						ps.setInt(5, 0);
						break;
					}
					case "true": {
						ps.setInt(5, 1);
						break;
					}
					case "faulty": {
						ps.setInt(5, 2);
						break;
					}
					default: {
						ps.setInt(5, 0);
					}
					}	
				} else {
					ps.setInt(5, 3);
				}				
				ps.setString(6, entity.getOwner());
				ps.executeUpdate();
			}
			connection.commit();
		} catch (Throwable ex) {
			Tracer.error("insertWebserviceEntities: ", ex);
		} finally {
			IBISJDBC.releaseResources(connection, ps, null);
		}
		

	}

	@Override
	public void insertPortalConnection(String systemId, String version, long connectionTime) {
		if (Tracer.isDebugEnabled())
			Tracer.debug("insertPortalConnection:");
		Connection connection = null;
		PreparedStatement ps = null;
		try {
			connection = getConnection(true);
			if(connection == null)
				return;
				ps = connection.prepareStatement(INSERT_CONNECTION_LOG_GUI);
				ps.setString(1, systemId);
				ps.setString(2, "Portal");
				ps.setString(3, version);
				ps.setString(4, "OK");
				ps.setLong(5, connectionTime);
				ps.executeUpdate();
				connection.commit();
		} catch (Throwable ex) {
			Tracer.error("insertPortalConnection:", ex);
		} finally {
			IBISJDBC.releaseResources(connection, ps, null);
		}
	}

	@Override
	public void updatePortalConnection(String systemId, long time) {
		if (Tracer.isDebugEnabled())
			Tracer.debug("updatePortalConnection: systemId = " + systemId);
		Connection connection = null;
		PreparedStatement ps = null;
		try {
			connection = getConnection(true);
			if(connection == null)
				return;
			ps = connection.prepareStatement(UPDATE_PORTAL_CONNECTION);
			ps.setLong(1, time);
			ps.setString(2, systemId);
			ps.executeUpdate();
			connection.commit();
		} catch (Throwable t) {
			Tracer.error("updatePortalConnection:", t);
		} finally {
			IBISJDBC.releaseResources(connection, ps, null);
		}

	}

	@Override
	public void deletePortalConnection(String systemId) {
		if (Tracer.isDebugEnabled())
			Tracer.debug("deletePortalConnection: systemId = " + systemId);
		Connection connection = null;
		PreparedStatement ps = null;
		try {
			connection = getConnection(true);
			if(connection == null)
				return;
			ps = connection.prepareStatement(DELETE_PORTAL_CONNECTION_FROM_VELNONEX);
			ps.setString(1, systemId);
			ps.executeUpdate();
			connection.commit();
		} catch (Throwable ex) {
			Tracer.error("deletePortalConnection: ", ex);
		} finally {
			IBISJDBC.releaseResources(connection, ps, null);
		}
	}

	@Override
	public void insertGuiConnections(Vector guis) {
		if (Tracer.isDebugEnabled())
			Tracer.debug("insertGuiConnections: ");
		Connection connection = null;
		PreparedStatement ps = null;
		try {
			connection = getConnection(true);
			if(connection == null)
				return;
			// Existing GUI rows are removed first, so the vector becomes the complete set of GUI
			// connections.
			IBISJDBC.executeUpdate(connection, false, DELETE_ALL_GUIS_FROM_INUBITCONNECTION, true, Tracer, "", true);
			int modified= 0;
			ps = connection.prepareStatement(INSERT_CONNECTION_LOG_GUI);
			for (Object guiObject : guis) {
				String[] gui = (String[]) guiObject;
				if (Tracer.isDebugEnabled())
					Tracer.debug("insertGuiConnections: systemID = " + gui[0] + " guiName = " + gui[3] + ", guiVersion = " + gui[2]);
				ps.setString(1, gui[0]);
				ps.setString(2, gui[3]);
				ps.setString(3, gui[2]);
				ps.setString(4, "OK");
				ps.setLong(5, Long.parseLong(gui[1]));
				// Rows inserted are summed so the event reports the total. For example, three GUIs
				// give 3.
				modified += ps.executeUpdate();
			}
			connection.commit();
			publishEvent(modified, "ConnectionLogEvent","ObjectModification");
		} catch (Throwable ex) {
			Tracer.error("insertGuiConnections: ", ex);
		} finally {
			IBISJDBC.releaseResources(connection, ps, null);
		}
	}

	@Override
	public Vector<Object[]> getExpiringKeys(long time) {
		if (Tracer.isDebugEnabled())
			Tracer.debug("getExpiredKeys:");
		Connection connection = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		Vector<Object[]> v = new Vector<Object[]>();
		try {
			connection = getConnection(true);
			
			if(connection == null)
				return v;
			ps = connection.prepareStatement(SELECT_EXPIRED_KEYS);
			ps.setLong(1, time);
			rs = ps.executeQuery();
			while (rs.next()) {
				v.add(new Object[] { rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4), rs.getString(5), rs.getString(6), new Date(rs.getLong(7)), rs.getString(8) });
			}
			connection.commit();
		} catch (Throwable ex) {
			Tracer.error("getExpiredKeys: ", ex);
		} finally {
			IBISJDBC.releaseResources(connection, ps, rs);
		}
		if (Tracer.isDebugEnabled())
			Tracer.debug("getExpiredKeys: v=" + v);
		return v;
	}

	@Override
	public void insertKeyManager(String name, String propertyName, String description, String tag, String type, KeystoreDetails keystoreDetails, String owner) {
		if (Tracer.isDebugEnabled())
			Tracer.debug("insertKeyManager: name=" + name + ", propertyName=" + propertyName + ", description=" + description + ", URL=" + keystoreDetails.getUrl() + ", type=" + type + ",date="
					+ keystoreDetails.getDate() + " ,serilaNumber=" + keystoreDetails.getSerialNumber() + " ,subject=" + keystoreDetails.getSubject());
		Connection connection = null;
		PreparedStatement ps = null;
		try {
			connection = getConnection(true);
			if (connection == null)
				return;
			ps = connection.prepareStatement(INSERT_KEY_MANAGER);
			ps.setString(1, name);
			ps.setString(2, propertyName);
			ps.setString(3, description);
			// A null tag is stored as an empty string.
			ps.setString(4, (tag == null) ? "" : tag);
			ps.setString(5, type);
			ps.setString(6, keystoreDetails.getUrl());
			ps.setLong(7, keystoreDetails.getDate());
			ps.setString(8, owner);
			ps.setString(9, keystoreDetails.getSerialNumber());
			ps.setString(10, keystoreDetails.getSubject());
			int i = ps.executeUpdate();
			ps.close();
			connection.commit();
			publishEvent(i, "KeyManagerEvent","ObjectModification");
		} catch (Throwable ex) {
			Tracer.error("insertKeyManager: ", ex);
		} finally {
			IBISJDBC.releaseResources(connection, ps, null);
		}
	}	

}
