package com.velnonex.ibis.server.log;

import com.velnonex.ibis.server.IBISLogging;
import com.velnonex.ibis.server.data.EDIUserData;
import com.velnonex.ibis.server.data.EDIUserDataUtils;
import com.velnonex.ibis.server.data.EDIUserMetadata;
import com.velnonex.ibis.server.observation.events.WorkflowErrorData;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.jdbc.IBISJDBC;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes and reads the log database tables for audit, connection, EDI user and workflow error
 * data. Each public method opens its own connection, commits, and releases it. Failures are
 * written to the tracer rather than thrown, so callers cannot tell a failed write from a
 * successful one.
 */
public class IBISGenericLogsDAO implements IBISLogsDAO {

	private static final IBISTracer Tracer = IBISTracer.getTracer(IBISGenericLogsDAO.class);
	
	protected static final String INSERT_AUDIT_LOG = VelnonexAuditTableDef.insertStatement();
	protected static final String INSERT_WORKFLOW_ERROR_DATA = VelnonexWorkFlowErrorDataTableDef.insertStatement();
	protected static final String SELECT_WORKFLOW_ERROR_DATA = VelnonexWorkFlowErrorDataTableDef.selectStatement();
	protected static final String SELECT_WORKFLOW_ERROR_DATA_BY_PROCESS_ID = VelnonexWorkFlowErrorDataTableDef.selectByPrimaryKeyCountStatement();
	
	protected static final String SELECT_EDI_RULE_METADATA = VelnonexEDIUserLogTableDef.selectEDIRuleMetaDataStatement();
	protected static final String INSERT_EDI_RULE_METADATA = VelnonexEDIUserLogTableDef.insertStatement();
	protected static final String UPDATE_EDI_RULE_METADATA = VelnonexEDIUserLogTableDef.updateStatement();

	protected static final String INSERT_CONNECTION_LOG = VelnonexConnectionTableDef.insertStatement();
	protected static final String UPDATE_CONNECTION = VelnonexConnectionTableDef.updateLogConnectionStatement();
	protected static final String UPDATE_CONNECTION_STATUS_TIME = VelnonexConnectionTableDef.updateConnectionStatusTimeStatement();
	
	/**
	 * Static and shared by all instances. It must be assigned before the first audit insert of a
	 * non-offline session.
	 */
	public static IBISEntriesLimiter entriesLimiter;
	
	private boolean isOfflineSession = false;
	
	/**
	 * Insert new EDI rule metadata into the EDI user log table in the log DB
	 * @param ediUserMetadata EDIUserMetadata object
	 */
	@Override
	public void insertEDIUserMetadata(EDIUserMetadata ediUserMetadata) {
		Tracer.debug("insertEDIUserMetadata: userName=" + ediUserMetadata.getEdiUserData().getUserName() + 
				", modifiedTime=" + ediUserMetadata.getModifiedTime());
		EDIUserDataUtils ediUserDataUtils = new EDIUserDataUtils();
		// Marshalling happens before the connection is opened. A marshalling failure is not caught
		// here and reaches the caller.
		String updatedUserData = ediUserDataUtils.marshalEDIUserData(ediUserMetadata.getEdiUserData());
		
		Connection connection = null;
		PreparedStatement ps = null;
		try {
			connection = getConnection(true);
			if (connection == null) {
				return;
			}
			ps = connection.prepareStatement(INSERT_EDI_RULE_METADATA);
			ps.setString(1, ediUserMetadata.getRuleName());
			ps.setString(2, updatedUserData);
			ps.setLong(3, ediUserMetadata.getModifiedTime());
			ps.executeUpdate();
			ps.close();
			connection.commit();
		} catch (Throwable ex) {
			Tracer.error("insertEDIRuleMetaData: ", ex);
		} finally 
		{
			IBISJDBC.releaseResources(connection, ps, null);
		}
	}
	
	/**
	 * Update the user data and modified time of an EDI rule
	 * @param ediUserMetadata EDIUserMetadata object
	 */
	@Override
	public void updateEDIUserMetadata(EDIUserMetadata ediUserMetadata) {
		
		EDIUserDataUtils ediUserDataUtils = new EDIUserDataUtils();
		// Marshalled before the connection is opened, so the debug trace and the update both use
		// this same string.
		String updatedUserMetadata = ediUserDataUtils.marshalEDIUserData(ediUserMetadata.getEdiUserData());
		String tableName = VelnonexEDIUserLogTableDef.tableName();
		Tracer.debug(String.format("updateEDIRuleMetaData: tableName = %s, %s", tableName, ediUserMetadata));

		Connection connection = null;
		PreparedStatement ps = null;
		try {
			connection = getConnection(true);
			if (connection == null) {
				if(Tracer.isDebugEnabled()) {
					Tracer.debug("updateEDIRuleMetaData: connection == null, return");
				}
				return;
			}
			ps = connection.prepareStatement(UPDATE_EDI_RULE_METADATA);
			ps.setString(1, updatedUserMetadata);
			ps.setLong(2, ediUserMetadata.getModifiedTime());
			ps.setString(3, ediUserMetadata.getRuleName());
			// Zero updated rows is only traced; no insert follows, unlike the connection log
			// methods.
			int i = ps.executeUpdate();
			Tracer.debug("updateEDIRuleMetaData: update rows count = " + i);
			connection.commit();
		} catch (Throwable ex) {
			Tracer.error("updateEDIRuleMetaData: ", ex);
		} finally {
			IBISJDBC.releaseResources(connection, ps, null);
		}
		Tracer.debug("updateEDIRuleMetaData: end");
	}

	/**
	 * Return the EDIUserMetadata objects of a rule from the EDI user log table in the log DB
	 * @param ruleName rule name
	 */
	@Override
	public List<EDIUserMetadata> getEDIUserMetadata(String ruleName) {
		Tracer.debug("getEDIRuleMetaData: ruleName = " + ruleName);
		List<EDIUserMetadata> userMetadataList = new ArrayList<EDIUserMetadata>();
		Connection connection = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			connection = getConnection();
			if (connection == null) {
				Tracer.warn("getEDIUserMetadata: Broken connection to log database, connection == null");
				return userMetadataList;
			}
			ps = connection.prepareStatement(SELECT_EDI_RULE_METADATA);
			ps.setString(1, ruleName);
			rs = ps.executeQuery();
			// If reading fails partway, the rows read so far are still returned; on a null
			// connection the list is empty.
			while (rs.next()) {
				userMetadataList.add(createEDIUserMetadataSet(rs));
			}
		} catch (Throwable ex) {
			Tracer.error("getEDIUserMetadata: ", ex);
		} finally {
			IBISJDBC.releaseResources(connection, ps, rs);
		}
		Tracer.debug("getEDIUserMetadata: return ediUserMetadata = " + userMetadataList);
		return userMetadataList;
	}
	
	/**
	 * Create a EDIUserMetadata set. The method requires ResultSet with these fields:<br>
	 * ruleName, userData, modifiedTime
	 * @param rs ResultSet
	 * @return EDIUserMetadata
	 */
	private EDIUserMetadata createEDIUserMetadataSet(ResultSet rs) throws SQLException {
		EDIUserDataUtils ediUserDataUtils = new EDIUserDataUtils();
		// Columns are read by position in the order rule name, marshalled user data, modified
		// time.
		return new EDIUserMetadata(rs.getString(1), ediUserDataUtils.unmarshalEDIUserData(rs.getString(2)), rs.getLong(3));
	}

	
	/**
	 * Insert a velnonex instance to report, or update an existing one.
	 *
	 * @param systemType system type
	 * @param systemId system ID
	 * @param version version
	 * @param status status
	 * @param connectionTime connection time
	 * @param licenceLastUpdate last time of update the license
	 * @param licenceDuration period of validity of the license
	 */
	@Override
	public void insertConnectionLog(String systemType, String systemId, String version, String status, 
			long connectionTime, long licenceLastUpdate, long licenceDuration) {
		
		if	(Tracer.isDebugEnabled()) {
			Tracer.debug("insertConnectionLog: insert or update, systemType = " + systemType + ", systemId = " + systemId +
					", version = " + version + ", status = " + status + ", connectionTime = " + connectionTime +
					", licenceLastUpdate  = " + licenceLastUpdate + ", licenceDuration = " + licenceDuration);
		}
		Connection connection = null;
		PreparedStatement ps = null;
		try {
			connection = getConnection(true);
			if (connection == null) {
				return;
			}
			if	(Tracer.isDebugEnabled()) {
				Tracer.debug("insertConnectionLog: update");
			}
			
			// Try the update first and insert only when nothing matched. The update is committed
			// on its own before any insert runs.
			ps = connection.prepareStatement(UPDATE_CONNECTION);
			ps.setString(1, status);
			ps.setLong(2, connectionTime);
			ps.setLong(3, licenceLastUpdate);
			ps.setLong(4, licenceDuration);
			ps.setString(5, version);
			ps.setString(6, systemId);
			
			int i = ps.executeUpdate();
			connection.commit();
			if	(Tracer.isDebugEnabled()) {
				Tracer.debug("insertConnectionLog: count updated rows i =  " + i);
			}
			// No row matched the system ID, so this is the first report from that instance. Insert
			// it and publish a creation event instead of a modification event.
			if (i == 0) {
				if	(Tracer.isDebugEnabled()) {
					Tracer.debug("insertConnectionLog: insert");
				}	
				// Release only the update statement before ps is reused. The connection stays open
				// for the insert, and the finally block releases whichever statement ps holds
				// last.
				IBISJDBC.releaseResources(null , ps, null);
				
				ps = connection.prepareStatement(INSERT_CONNECTION_LOG);
				ps.setString(1, systemId);
				ps.setString(2, systemType);
				ps.setString(3, version);
				ps.setString(4, status);
				ps.setLong(5, connectionTime);
				ps.setLong(6, licenceLastUpdate);
				ps.setLong(7, licenceDuration);
				i = ps.executeUpdate();
				connection.commit();
				
				if	(Tracer.isDebugEnabled()) {
					Tracer.debug("insertConnectionLog: count  inserted rows = " + i);
				}	
				publishEvent(i, "ConnectionLogEvent", "ObjectCreation");
			}
			else {
				publishEvent(i, "ConnectionLogEvent", "ObjectModification");
			}
		} catch (Throwable ex) {
			Tracer.error("insertConnectionLog: ", ex);
		} finally {
			IBISJDBC.releaseResources(connection, ps, null);
		}
	}
	
	/**
	 * 
	 * Inserts or updates a Log entry for an velnonex instance.
	 *
	 * @param systemType system type
	 * @param systemId system ID
	 * @param version version
	 * @param status status
	 * @param connectionTime connection time
	 */
	@Override
	public void updateConnectionLogForVelnonexInstance(String systemType, String systemId, String version, String status, 
			long connectionTime) {
		
		if	(Tracer.isDebugEnabled()) {
			Tracer.debug("insertConnectionLog: insert or update, systemType = " + systemType + ", systemId = " + systemId +
					", version = " + version + ", status = " + status + ", connectionTime = " + connectionTime);
		}
		Connection connection = null;
		PreparedStatement ps = null;
		try {
			connection = getConnection(true);
			if (connection == null) {
				return;
			}
			if	(Tracer.isDebugEnabled()) {
				Tracer.debug("insertConnectionLog: update");
			}
			
			ps = connection.prepareStatement(UPDATE_CONNECTION_STATUS_TIME);
			ps.setString(1, status);
			ps.setLong(2, connectionTime);
			ps.setString(3, version);
			ps.setString(4, systemId);
			
			// Same update-then-insert flow as insertConnectionLog, but the update sets only
			// status, connection time and version for the system ID.
			int i = ps.executeUpdate();
			connection.commit();
			if	(Tracer.isDebugEnabled()) {
				Tracer.debug("insertConnectionLog: count updated rows i =  " + i);
			}
			if (i == 0) {
				if	(Tracer.isDebugEnabled()) {
					Tracer.debug("insertConnectionLog: insert");
				}
				
				IBISJDBC.releaseResources(null , ps, null);
				
				ps = connection.prepareStatement(INSERT_CONNECTION_LOG);
				ps.setString(1, systemId);
				ps.setString(2, systemType);
				ps.setString(3, version);
				ps.setString(4, status);
				ps.setLong(5, connectionTime);
				i = ps.executeUpdate();
				connection.commit();
				
				if	(Tracer.isDebugEnabled()) {
					Tracer.debug("insertConnectionLog: count  inserted rows = " + i);
				}	
				publishEvent(i, "ConnectionLogEvent", "ObjectCreation");
			} else {
				publishEvent(i, "ConnectionLogEvent", "ObjectModification");
			}
		} catch (Throwable ex) {
			Tracer.error("insertConnectionLog: ", ex);
		} finally {
			IBISJDBC.releaseResources(connection, ps, null);
		}
	}	
	
	@Override
	public void insertAuditLog(String operation, String objectName, boolean success, String message, String userName, String suParentUserName) {
		// Stamps the entry with the current time.
		insertAuditLog(operation, objectName, System.currentTimeMillis(), success, message, userName, suParentUserName);
	}

	@Override
	public void insertAuditLog(String operation, String objectName, long time, boolean success, String message, String userName, String suParentUserName) {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("insertAuditLog: ");
		}
		Connection connection = null;

		String logObjectName = objectName;

		try {
			connection = getConnection(true);
			if (connection == null) {
				return;
			}

			// The parent user name is appended in parentheses. A null object name becomes an empty
			// string first, giving for example " (parent)".
			if(StringUtil.isSet(suParentUserName)){
				if(logObjectName == null){
					logObjectName = "";
				}
				logObjectName += " (" + suParentUserName + ")";
			}

			if (logObjectName != null && logObjectName.length() > 255) 
			{
				Tracer.warn("insertAuditLog: objectName to long, object name.length > 255, " 
			+ "\norg objectName = " + logObjectName );
				// Keep the first 119 and last 119 characters around "[...]", so an over-long name
				// is stored as 243 characters. For example, a 300-character name loses its middle
				// 62 characters. The parent user suffix is added before this check and counts
				// toward the 255 limit.
				logObjectName = logObjectName.substring(0, 119) + "[...]"
							+ logObjectName.substring(logObjectName.length() - 119);
				Tracer.warn("insertAuditLog: objectName saved in logDB = " + logObjectName );
			}
			if (message != null && message.length() > 255) 
			{
				Tracer.warn("insertAuditLog: message to long, message.length > 255, "
				+ "\nmessage = " + message);
				// Same 119 + "[...]" + 119 rule as the object name. A message over 255 characters
				// is stored, and passed on to IBISLogging, as 243 characters.
				message = message.substring(0, 119) + "[...]" + message.substring(message.length() - 119);
				Tracer.warn("insertAuditLog: message saved in logDB = " + message);
			}
			insertAuditLogData(connection, operation, logObjectName, time, success, message, userName);
			
			// The entries limiter and the event publish run only when this is not an offline
			// session.
			if(!isOfflineSession) {
				// The audit row is already committed at this point. If entriesLimiter was never
				// assigned, the failure is caught and logged, and the inserted row stays.
				entriesLimiter.handleAuditEntriesLimitCounterBased(connection);
				publishEvent(1, "AuditLogEvent", "ObjectCreation", "", "-1", userName);
			}	
			
		} catch (Throwable ex) {
			Tracer.error("insertAuditLog: ", ex);
		} finally {
			IBISJDBC.releaseResources(connection, null, null);
		}
		
		// This runs after the finally block even when the insert threw, so the file audit log
		// still gets the entry. The early return on a null connection skips it, though.
		IBISLogging.logAudit(operation, logObjectName, time, success, message, userName);
	}
	
	@Override
	public void insertAuditLogLoginUser(String userName, String userGroup, long time, boolean success, String message) {
		String objectName = buildUserLoginOperationName(userName, userGroup);
		// The object name carries the group, while the user column gets the plain user name.
		insertAuditLog("AuditLogLoginUser", objectName, System.currentTimeMillis(), success, message, userName, null);
	}

	@Override
	public void insertAuditLogLogoutUser(String userName, String userGroup, long time, boolean success, String message) {
		String objectName = buildUserLoginOperationName(userName, userGroup);
		insertAuditLog("AuditLogLogoutUser", objectName, System.currentTimeMillis(), success, message, userName, null);
	}

	private String buildUserLoginOperationName(String userName, String userGroup) {
		// Without a group the name alone is used; otherwise the form is "user [group]".
		return userGroup == null ? userName : String.format("%s [%s]", userName, userGroup);
	}
	
	/**
	 * The caller owns the connection. This method commits it but releases only its own statement.
	 * SQLExceptions propagate to the caller.
	 */
	public static void insertAuditLogData(Connection connection, String operation, String objectName, long time, boolean success, String message, String userName) throws SQLException {
		if	(Tracer.isDebugEnabled()) {
			Tracer.debug("insertAuditLogData: connection");
		}
		PreparedStatement ps = null;
		try {
			ps = connection.prepareStatement(INSERT_AUDIT_LOG);
			setQueryTimeout(ps);
			ps.setString(1, operation);
			ps.setString(2, objectName);
			ps.setLong(3, time);
			ps.setBoolean(4, success);
			ps.setString(5, message);
			ps.setString(6, userName);
			ps.executeUpdate();
			connection.commit();
		} finally {
			IBISJDBC.releaseResources(null , ps, null);
		}
		if(Tracer.isDebugEnabled()) {
			Tracer.debug("insertAuditLogData: OK");
		}
	}
	
	/**
	 * Replaces the user name in the audit, log and EDI user log tables.
	 * @param oldUserName old user name to be replaced with new one
	 * @param newUserName new user name
	 */
	@Override
	public void updateDeletedUserOrGroupInLogsDatabase(String oldUserName, String newUserName) {
		Tracer.debug(String.format("updateUserInMonitoring: oldUserName = %s, newUserName = %s", oldUserName, newUserName));

		// Each table is updated through its own connection and commit. A failure in one table does
		// not undo or stop the others.
		updateDeletedUserInTable(VelnonexAuditTableDef.tableName(), oldUserName, newUserName);
		updateDeletedUserInTable(VelnonexLogTableDef.tableName(), oldUserName, newUserName);

		// The EDI user log table holds marshalled EDIUserData. Both names are therefore wrapped in
		// an EDIUserData carrying only the user name and marshalled the same way before being
		// compared.
		updateDeletedUserInTable(VelnonexEDIUserLogTableDef.tableName(), getMarshaledEDiUserData(oldUserName), getMarshaledEDiUserData(newUserName));
	}

	private static String getMarshaledEDiUserData(String userName) {
		EDIUserDataUtils ediUserDataUtils = new EDIUserDataUtils();
		EDIUserData ediUserData = new EDIUserData();
		ediUserData.setUserName(userName);
		Tracer.debug(String.format("getMarshaledEDiUserData: ediUserData = %s", ediUserDataUtils.marshalEDIUserData(ediUserData)));
		return ediUserDataUtils.marshalEDIUserData(ediUserData);
	}

	private void updateDeletedUserInTable(String tableName, String oldUserName, String newUserName) {
		if	(Tracer.isDebugEnabled()) {
			Tracer.debug(String.format("updateUserInMonitoring: tableName = %s, oldUserName = %s, newUserName = %s", tableName, oldUserName,
					newUserName));
		}
		Connection connection = null;
		PreparedStatement ps = null;
		try {
			connection = getConnection(true);
			if (connection == null) {
				if	(Tracer.isDebugEnabled()) {
					Tracer.debug("updateUserInMonitoring: connection == null, return");
				}
				return;
			}
			// Every branch binds the new name first and the old name second. Only the SQL
			// statement differs by table.
			if (tableName.equals("velnonexLog")) {
				ps = connection.prepareStatement(VelnonexLogTableDef.updateIsOwnerStatement());
				ps.setString(1, newUserName);
				ps.setString(2, oldUserName);
			} else if (tableName.equals(VelnonexEDIUserLogTableDef.tableName())) {
				ps = connection.prepareStatement(VelnonexEDIUserLogTableDef.updateIsUserDataStatement());
				ps.setString(1, newUserName);
				ps.setString(2, oldUserName);
			} else {
				ps = connection.prepareStatement(VelnonexGenericTableDef.updateIsUserStatement(tableName));
				ps.setString(1, newUserName);
				ps.setString(2, oldUserName);
			}

			int i = ps.executeUpdate();
			if(Tracer.isDebugEnabled()) {
				Tracer.debug("updateDeletedUserInTable: update rows count = " + i);
			}
			connection.commit();
		} catch (Throwable ex) {
			Tracer.error("updateDeletedUserInTable: ", ex);
		} finally 
		{
			IBISJDBC.releaseResources(connection, ps, null);
		}
		if	(Tracer.isDebugEnabled()) {
			Tracer.debug("updateDeletedUserInTable: end");
		}
	}

    /**
     * Inserts a WorkflowErrorData entity in the Log Database.
     * 
     * @param workflowErrorData
     *            a WorkflowErrorData entity.
     */
    @Override
    public void insertWorkflowErrorData(WorkflowErrorData workflowErrorData) {
        if(Tracer.isDebugEnabled()) {
        	Tracer.debug("insertWorkflowErrorData: workflowName = " + workflowErrorData.workflowName() + 
        			", moduleName = " + workflowErrorData.moduleName() + 
        			", serverId = " + workflowErrorData.serverId() + 
        			", serverName = " + workflowErrorData.serverName() + 
        			", errorKey = " + workflowErrorData.errorKey() + 
        			", errorString = " + workflowErrorData.errorString() + 
        			", errorMailContent = " + workflowErrorData.errorMailContent() + 
        			", processId = " + workflowErrorData.processId());
        }
        Connection connection = null;
        PreparedStatement ps = null;
        
        try {
            connection = getConnection(true);
            
            if(null == connection) {
            	return;
            }
            
            ps = connection.prepareStatement(INSERT_WORKFLOW_ERROR_DATA);
            
            // set the values
            ps.setString(1, workflowErrorData.serverName());
            ps.setString(2, workflowErrorData.serverId());
            ps.setLong(3, workflowErrorData.dateTimeStamp());
            ps.setString(4, workflowErrorData.workflowName());
            ps.setString(5, workflowErrorData.moduleName());
            // Key and process ID are limited to 255 characters; error string and mail content to
            // 1024.
            ps.setString(6, truncateString(workflowErrorData.errorKey(), 255));
            ps.setString(7, truncateString(workflowErrorData.errorString(), 1024));
            ps.setString(8, truncateString(workflowErrorData.errorMailContent(), 1024));
            ps.setString(9, truncateString(workflowErrorData.processId(), 255));
            
            ps.executeUpdate();
            connection.commit();
            
        } catch (Exception ex) {
            Tracer.error("insertWorkflowErrorData: ", ex);
        } finally {
            IBISJDBC.releaseResources(connection , ps, null);
        }
    }
    
    private String truncateString(String input, int maxLength) {
    	if (null != input && input.length() > maxLength) {
    		// Each kept part is (maxLength - 5) / 2 characters, with 5 being the length of
    		// "[...]". For 255 this gives 125 + 5 + 125 = 255. For 1024 the division drops one, so
    		// the result is 509 + 5 + 509 = 1023. Null and short inputs are returned unchanged.
    		int partLength = (maxLength - 5) / 2;
    		return input.substring(0, partLength) + "[...]"	+ input.substring(input.length() - partLength);    		
    	}
    	return input;
	}

    /**
     * Returns the number of Workflow Error Entries in the DB. Returns zero if no connection is available.
     * 
     * @return Number of Workflow Error Entries in the DB
     */
    @Override
    public long getWorkflowErrorCount() {

        if(Tracer.isDebugEnabled()) {
            Tracer.debug("getWorkflowErrorCount");
        }
        
        Connection connection = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        long count = 0L;

        try {
            // get the connection
            connection = getConnection(true);
            if(null == connection) {
                if(Tracer.isDebugEnabled()) {
                    Tracer.debug("getWorkflowErrorCount: connection=null, return 0");
                }
                return count;
            }

            if(Tracer.isDebugEnabled()) {
                Tracer.debug("getWorkflowErrorCount: sql = " + SELECT_WORKFLOW_ERROR_DATA_BY_PROCESS_ID);
            }
            // Despite its name, this statement is bound with no parameters, and its first column
            // is read as the count.
            ps = connection.prepareStatement(SELECT_WORKFLOW_ERROR_DATA_BY_PROCESS_ID);
            
            // execute query and get result set
            rs = ps.executeQuery();
            // The return value of next() is not checked. Any failure here leaves count at 0, which
            // is also what a null connection returns.
            rs.next();
            count = rs.getLong(1);
            
        } catch (Exception ex) {
            Tracer.error("getWorkflowErrorCount:", ex);
        } finally {
            // release resources
            IBISJDBC.releaseResources(connection, ps, rs);
        }

        if(Tracer.isDebugEnabled()) {
            Tracer.debug("getWorkflowErrorCount() done. count=" + count);
        }
        
        return count;
    }
    
    /**
     * Gets a collection of WorkflowErrorData entities from the Log Database.
     * If no records exists an empty list is returned.
     *
     * @return list of WorkflowErrorData entities.
     */
    @Override
    public List<WorkflowErrorData> getWorkflowErrorData() {
        Tracer.debug("getWorkflowErrorData");
        List<WorkflowErrorData> workflowErrorDataList = new ArrayList<WorkflowErrorData>();
       
        Connection connection = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            connection = getConnection();
            if (connection == null) {
                Tracer.warn("getWorkflowErrorData: Broken connection to log database, connection == null");
                return workflowErrorDataList;
            }
            
            ps = connection.prepareStatement(SELECT_WORKFLOW_ERROR_DATA);
            
            rs = ps.executeQuery();
            // As with the EDI query, an error partway returns the rows collected so far, and a
            // null connection returns an empty list.
            while (rs.next()) {
                workflowErrorDataList.add(createWorkflowErrorData(rs));
            }
            
        }catch (Exception ex) {
            Tracer.error("getWorkflowErrorData: ", ex);
        } finally {
            IBISJDBC.releaseResources(connection, ps, rs);
        }
        Tracer.debug("getWorkflowErrorData: return = " + workflowErrorDataList);
        return workflowErrorDataList;
    }
    
    /**
     * Creates a WorkflowErrorData entity from the ten columns of the current row of the ResultSet.
     * @param rs ResultSet
     * @return WorkflowErrorData
     */
    private WorkflowErrorData createWorkflowErrorData(ResultSet rs) throws SQLException {
        // The ten columns are read by position, so the select statement's column order must match
        // this constructor's argument order.
        return new WorkflowErrorData(rs.getLong(1), rs.getString(2), rs.getString(3),
                rs.getLong(4), rs.getString(5), rs.getString(6), rs.getString(7),
                rs.getString(8), rs.getString(9), rs.getString(10));
    }
}
