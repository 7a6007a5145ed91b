package com.velnonex.ibis.server.log;
import com.velnonex.ibis.common.database.DatabaseProductName;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.IBISCore;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.cluster.ActiveNodeCoordinatorProvider;
import com.velnonex.ibis.server.data.MonitoringQuery;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.datafacade.MonitoringQueriesFacade;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.jdbc.IBISJDBC;
import com.velnonex.ibis.utils.query.IdentifierQuoter;

import java.io.File;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import org.dom4j.Document;

/**
 * Backend JDBC implementation of the IBISLogsDAO interface.
 */

public class IBISGenericLogsDAO implements IBISLogsDAO
{

	private static final IBISTracer Tracer = IBISTracer.getTracer(IBISGenericLogsDAO.class);

	public static Map<String, QueryData> queries;
	
	
	// guards the access to the queries cache
    private static final ReentrantReadWriteLock queriesLock = new ReentrantReadWriteLock(true);
    
	private final LogsDBConfiguration logsDBConfig;

	
	private class DeleteTempFilesThread extends Thread {
		private final HashSet<String> deletedProcessIds;
		
    	DeleteTempFilesThread(HashSet<String> deletedProcessIds) {
    		this.deletedProcessIds = deletedProcessIds;
    	}
    	@Override
		public void run() {
			Connection connection = null;			
			try {
				connection = getConnection();
				for (String processId: deletedProcessIds) {
					deleteTmpFilesForLocalWFVariables(connection, processId);
				}
			} catch (VelnonexException | SQLException e) {
				e.printStackTrace();
			} finally {
				IBISJDBC.releaseResources(connection, null, null);
			}
		}
    }	

	/**
	 * Removes the local workflow variables stored for the given process id. This is only done if there are no more
	 * queue entries with the same process id in the queue table.
	 *
	 * @param connection
	 * @param processId
	 * @throws SQLException
	 */
	private void deleteTmpFilesForLocalWFVariables(Connection connection, String processId) throws SQLException
	{
		long rowCount;
		//Check if there are other queue-entries with the same workflowId. If there are still entries,
		//the variables must not be deleted.
		rowCount = IBISJDBC.getRowCount(connection, false, VelnonexQueueTableDef.tableName() + " WHERE " + VelnonexQueueTableDef.IS_WORKFLOW_ID + "=" + Integer.valueOf(processId), Tracer, "Loglimit:");
		if (rowCount == 0) { //No more queue entries with this processID in the queue-table, so we can delete those local variables
			Tracer.debugf("deleteTmpFilesForLocalWFVariables(processId="+processId+")");
			List<String> localWFCVariablesKeys = IBISCore.getAACExecutionDataFacade().getLocalWFCVariablesKeysForProcessID(processId);
			for (String key : localWFCVariablesKeys) {
				String keyWithoutFileName = key.substring(0, key.lastIndexOf("/"));
				IBISCore.getAACExecutionDataFacade().removeLocalWFCVariables(key, null, keyWithoutFileName);
			}
		}
	}
	
	/**
	 * Removes the stored error stream and error variables of the queue entry at the current row.
	 * 
	 * @param rs
	 * @param ic
	 * @param errorDirs
	 * @param workflowName
	 * @throws SQLException
	 */
    private void deleteErrorFiles(ResultSet rs, IBISController ic, HashMap<String, File> errorDirs, String workflowName) throws SQLException
    {
		Tracer.debug("deleteErrorFiles: workflowName = " + workflowName);

		File dir = errorDirs.get(workflowName);
		if (dir == null) {
				WorkflowData workflowData = ic.getWorkflowEngine().getWorkflowData(workflowName);
				if (workflowData != null) {
					dir = new File(workflowData.getErrorDirectory());
					errorDirs.put(workflowName, dir);
				}
		}
		if (dir != null) {

			String fileName = rs.getString("is_fileName");

			//remove Data for error directories as well
			IBISCore.getAACExecutionDataFacade().removeErrorStream(dir + File.separator + fileName);
			IBISCore.getAACExecutionDataFacade().removeErrorVariables(dir + File.separator + fileName + ".wfsp");
		}
    }


	/**
	 * deletes rows of the QueueManager table with given status
	 * currently only error objects can be deleted this way
	 * also deletes error files related to deleted elements
	 * @return number of rows that were deleted
	 */
	@Override
	public int deleteRowsFromQueueManagerWithStatus(String suParentUserName, String loginUserName, String status) throws VelnonexException
	{
		Tracer.debug("deleteRowsFromQueueManagerWithStatus: status = " + status);

		 Connection connection = getConnection(true);
		 if(connection == null){
			 Tracer.debug("deleteRowsFromQueueManagerWithStatus: connection == null");
			 throw new VelnonexException("DBConnectorConnectionFailed");
		 }

		PreparedStatement ps = null;
		ResultSet rs = null;
		int count = 0;
		HashSet<String> processesDeleted = new HashSet<String>();
		HashMap<String, File> errorDirs = new HashMap<String, File>();
		IBISController ic = IBISController.getInstance();

		try {

			String whereExpression = " WHERE is_status = ?";

			Tracer.debug("deleteRowsFromQueueManagerWithStatus: prepare statement " + whereExpression);

			ps = connection.prepareStatement(VelnonexQueueTableDef.selectForWhereConditionStatement(whereExpression));

			int statusCode = 0;

			// fill conditionvariables
			// currently only error status can be deleted using this method
			if (status.equalsIgnoreCase("Error")) {
				statusCode = -15;
				ps.setInt(1, statusCode);
			}

			rs = ps.executeQuery();
			while (rs.next()) {
				String tmpWorkflowId = rs.getString("is_workflowId");
				if ((tmpWorkflowId != null) && !(tmpWorkflowId.equalsIgnoreCase(""))) {
					processesDeleted.add(tmpWorkflowId);
				}
				String workflowName = rs.getString("is_workflowName");

				if (statusCode == -15){
					deleteErrorFiles(rs, ic, errorDirs, workflowName);
				}
			}
			rs.close();
			ps.close();
			
			Tracer.debug("deleteRowsFromQueueManagerWithStatus: start delete " + whereExpression);
			ps = connection.prepareStatement(VelnonexQueueTableDef.deleteRowForWhereExpressionStatement(whereExpression));
			ps.setInt(1, statusCode);
			count = ps.executeUpdate();

			connection.commit();

			DeleteTempFilesThread deleteThread = new DeleteTempFilesThread(processesDeleted);
			deleteThread.start();

			for (String workflowID : processesDeleted) {
				insertAuditLog("AuditLogDeleteProcess", workflowID, System.currentTimeMillis(), true, "", loginUserName, suParentUserName);
			}

		}
		catch (Exception ex) {
			Tracer.error("deleteRowsFromQueueManagerWithStatus:", ex);
		}
		finally {
			IBISJDBC.releaseResources(connection, ps, rs);
		}

		Tracer.debug("deleteRowsFromQueueManagerWithStatus: deleted rows count = " + count);

		return count;
	}

    /**
     * Updates the QueryData with the settings stored in the monitoringquery mq  
     * 
     * @param queryData 
     * @param mq
     * @param queryId
     */
    private void updateQueryDataByMonitoringQuery(QueryData queryData, MonitoringQuery mq, String queryId )
    {
        queryData.setId(queryId); //set query id
        queryData.setRestrict(mq.getRestrict());
        queryData.setAllData(mq.getIsAllData());
        queryData.setSortOrder(mq.getSortOrder());
        queryData.setFilter(mq.getFilter());
        queryData.setFilterValues(mq.getFilterValues());
        if (queryData instanceof QueryDataQueueLog) {
        	QueryDataQueueLog qdql = (QueryDataQueueLog) queryData;
        	qdql.setIsFilter(mq.getIsFilter());
            qdql.setIsFirstTime(mq.getIsFirstTime());
        }

    }
    
	/**
	 * execute a "select" on the database
	 * 
	 * @return the XML-result-String will set rowCount <= <restrict>
	 */
	public String getRows(String xmlRequest, Connection connection) throws VelnonexException
	{
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("getRows: xmlRequest = " + xmlRequest);
		}

		String xmlResult = "";

		Properties properties = null;
		QueryData queryData	= null;
		String clms[] = null;
		
		try {
			// 1) get properties, data from XML-request
			Document document = XmlUtil.getDocument(new StringReader(xmlRequest));
			properties = QueryData.getAttributesAsProperties(document.getRootElement());			
			String queryId = properties.getProperty("id");
			
	    	queriesLock.readLock().lock();
	    	try
	        {			
			// 2) get QueryData from configurations
			queryData = queries.get(queryId);
	
			// 3) if query is unknown, look for it in the MonitoringDataFacade
			if (queryData == null) {
			    queriesLock.readLock().unlock(); //not found, unlock
				MonitoringQueriesFacade mdf = ServerComponentRegistry.getInstance().getDataFacade().getMonitoringQueriesFacade();
				if (mdf.existsQuery(queryId) == false) {
					if (Tracer.isDebugEnabled()) {
						Tracer.debug("Query-ID NOT found in cache queryId=" + queryId);
					}
					throw new VelnonexException("IdNotFound");
				}
	
				MonitoringQuery mq = mdf.getQuery(queryId);	
				if (Tracer.isDebugEnabled()) {
					Tracer.debug("monitoring query from cache queryId=" + queryId
						+ ", mq=" + mq);
				}
				// init a queryData-object with the given type
				Object[] queryAndResponse = createQueryData(mq.getToolsetId(),"DUMMY", mq.getLogType(), connection,"root");	
				queryData = (QueryData) queryAndResponse[0];				
				// apply the settings of the monitoring query and store the queryData in the {@link #queries} map
				if (Tracer.isDebugEnabled()) {
					Tracer.debug("queryData after creation qd=" + queryData);
				}
				updateQueryDataByMonitoringQuery(queryData, mq, queryId);
				
				if (Tracer.isDebugEnabled()) {
					Tracer.debug("queryData after update from cache qd=" + queryData);
				}
				
				//take the write-lock to store the new entry
				queriesLock.writeLock().lock();
				try
				{
				    queries.put(queryId, queryData);
				}
				finally 
				{  //downgrade 
				    queriesLock.readLock().lock();
				    queriesLock.writeLock().unlock();
				}
			}
	
			// 4) set start & amount
			int start = Integer.parseInt(properties.getProperty("start"));
			int amount = Integer.parseInt(properties.getProperty("amount"));
			if (amount > queryData.getRowCount()) {
				amount = (int)queryData.getRowCount(); 
			}
			if ("getAllData".equals(properties.get("type"))) {
				clms = queryData.getColumnsForResponse();
				queryData.resetColumnsToDefault();
			}
			
			PreparedStatement ps = null;
			String sql = "";
			try {
				//5) prepare select
				if (logsDBConfig.getSelectLimit() == null) {
					//5b) no-'SelectLimit' - feature used
					//5c) => read all db-rows from table; get resultset
					Tracer.debug("getRows: NOT using SELECT LIMIT - start:" + start + " amount:" + amount + " ToolSet-ID:" + queryData.toolset_ID+" queryData_id:"+queryId);

					sql =	"SELECT "	 + queryData.getColumnsAsSqlSelectListString() 
						+  " FROM " + queryData.getTableNames()
						+  queryData.getSqlWhereClause()
						+  queryData.getSqlOrderClause();
					
					IdentifierQuoter quoter = new IdentifierQuoter(connection);
					sql = quoter.replaceQuotePlaceholder(sql);
					
					ps = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
		            queryData.prepareStatement(connection, ps);
					
					queryData.setResultSet(ps.executeQuery());

					//5d) prepare result as xml; send only [start, start+amount] records over the network
					xmlResult = queryData.getResultAsXml(connection, start, amount);

				}else{	//5a) IF YES => on db => select all rows using database-feature 'SelectLimit'
					Tracer.debug("getRows: using SELECT LIMIT - start:" + start + " amount:" + amount + " ToolSet-ID:" + queryData.toolset_ID+" queryData_id:"+queryId);

					//get resultset
					sql = prepareLimitSelect(connection, queryData,properties.getProperty("amount"),properties.getProperty("start"));
					
					ps = connection.prepareStatement(sql);
		            queryData.prepareStatement(connection, ps);
					
					queryData.setResultSet(ps.executeQuery());
					
					//5b) prepare result as xml; send only [start, start+amount] records over the network
					xmlResult = queryData.getResultAsXml(connection, amount);	
				}
			}catch(SQLException ex) {
				Tracer.error("error in sql select", ex);
				throw ex;
			} finally {
				IBISJDBC.closeQuietly(ps);
			}
			//close db-resultset
			queryData.closeResultSet();
			
			} //try.lock
	    	finally
	        {
	        	if (queriesLock.getReadHoldCount() > 0) {
	        		queriesLock.readLock().unlock();
	        	}
	        }
			
			
		} catch (Throwable t) {
			Tracer.error("getRows: ", t);
			throw new VelnonexException(t.getMessage());
		} finally {
			if (queryData != null) {
				try {
					queryData.closeResultSet();
				} catch (SQLException ex) {
					Tracer.debug("failed to close ResultSet", ex);
				}
			}
			try {
				connection.commit();
			} catch (SQLException ex) {
				Tracer.error("failed to commit getRows()");
			}	
			if (clms != null && queryData != null) {
				queryData.setColumns(clms);
			}
		}
		return xmlResult;
	}
	
	/**
	 * prepares DB-Query using SELECT LIMIT, which gets only the specified amount of rows
	 */
	protected String prepareLimitSelect(Connection connection, QueryData queryData,String amount, String start)  throws SQLException {
		if (Tracer.isDebugEnabled())
			Tracer.debug("prepareLimitSelect:");
		DatabaseMetaData metaData = connection.getMetaData();
		String sql = "";
		String dbProductName = IBISJDBC.guessDatabaseType(metaData).toString();
		//if type = ORACLE
		//----------------
		if (!isIbisLogTable(queryData.getTableNames(), getIBISLogTableNames()) &&
				(DatabaseProductName.ORACLE.toString().equals(dbProductName) ||
				//if type = PostgreSQL
				//--------------------
				DatabaseProductName.POSTGRESQL.toString().equals(dbProductName) ||
				//if type = DB2
				//--------------------
				DatabaseProductName.DB2.toString().equals(dbProductName))) {
			sql = IBISUtilsHandler.replaceChars("SELECT ${column.names} FROM (SELECT ROW_NUMBER() OVER(${order}) rownum1, ${column.names} FROM ${table.names} ${where}) inline_view1 WHERE rownum1 BETWEEN ${offset} AND ${offset} + ${amount}", "${amount}", amount);
			//if type = MYSQL, MariaDB or H2
			//--------------------
		} else if (DatabaseProductName.MYSQL.toString().equals(dbProductName) ||
				DatabaseProductName.MARIADB.toString().equals(dbProductName) ||
				DatabaseProductName.H2.toString().equals(dbProductName)) {
			sql = IBISUtilsHandler.replaceChars("SELECT ${column.names} FROM ${table.names} ${where} ${order} LIMIT ${offset} , ${amount}", "${amount}", amount);
			//if type = MSSQL
			//--------------------
		} else if(DatabaseProductName.SQL_SERVER.toString().equals(dbProductName)) {
			sql = IBISUtilsHandler.replaceChars("SELECT ${column.names} FROM ( SELECT ${column.names}, ROW_NUMBER() OVER(${order}) AS row FROM ${table.names} ${where} ) a WHERE a.row BETWEEN ${offset} AND ${offsetPlusAmount}", "${amount}", amount);
		} else {
			sql = IBISUtilsHandler.replaceChars(logsDBConfig.getSelectLimit(), "${amount}", amount);
		}
		
		
		sql = IBISUtilsHandler.replaceChars(sql, "${offset}", start);		
		
		sql = IBISUtilsHandler.replaceChars(sql, "${offsetPlusAmount}", String.valueOf(Integer.valueOf(start)+Integer.valueOf(amount)));
		if(ServerConfiguration.getBoolProperty(ServerConfiguration.ServerDBCaseSensitivityEnabled)){
			if (DatabaseProductName.ORACLE.toString().equals(dbProductName) ||
					 DatabaseProductName.POSTGRESQL.toString().equals(dbProductName) ||
					 DatabaseProductName.DB2.toString().equals(dbProductName)) {
				if(queryData.getTableNames().toLowerCase().contains("velnonex") && (isIbisLogTable(queryData.getTableNames(), getIBISLogTableNames()))){
					sql = IBISUtilsHandler.replaceChars(sql, "${column.names}", queryData.getColumnsAsSqlSelectListString());
					sql = IBISUtilsHandler.replaceChars(sql, "${table.names}", queryData.getTableNames());
				}else{
					sql = IBISUtilsHandler.replaceChars(sql, "${column.names}", QueryData.getColumnsAsSqlSelectListStringWithQuotes(queryData.getColumns()));
					sql = IBISUtilsHandler.replaceCharsWithQuotes(sql, "${table.names}", queryData.getTableNames());	
				}
			} else {
				sql = IBISUtilsHandler.replaceChars(sql, "${column.names}", queryData.getColumnsAsSqlSelectListString());
				sql = IBISUtilsHandler.replaceChars(sql, "${table.names}", queryData.getTableNames());	
			}
		} else {
			sql = IBISUtilsHandler.replaceChars(sql, "${column.names}", queryData.getColumnsAsSqlSelectListString());
			sql = IBISUtilsHandler.replaceChars(sql, "${table.names}", queryData.getTableNames());	
		}
		
		IdentifierQuoter quoter = new IdentifierQuoter(metaData);
		sql = quoter.replaceQuotePlaceholder(sql);
		
		sql = IBISUtilsHandler.replaceChars(sql, "${where}", queryData.getSqlWhereClause());
		sql = IBISUtilsHandler.replaceChars(sql, "${order}", queryData.getSqlOrderClause());
		// an empty OVER() gets a constant ORDER BY
		if(metaData.getDriverName().toUpperCase().contains("ORACLE")) {
			//oracle needs 'FROM DUAL'
			sql = IBISUtilsHandler.replaceChars(sql, "OVER()", "OVER(ORDER BY (SELECT 1 FROM DUAL))");
		} else {
			sql = IBISUtilsHandler.replaceChars(sql, "OVER()", "OVER(ORDER BY (SELECT 1))");
		}	
		if (Tracer.isDebugEnabled())
			Tracer.debug("prepareLimitSelect: prepared sql = " + sql);
		return sql;
	}
	@Override
	public boolean emptyTable(String tableName) {

		try{
			
			
			if(!IBISJDBC.isTableExist(getConnection(), true, tableName, Tracer, "emptyTable:")){
				return false;
			}
			
			if (!IBISJDBC.dropTable(getConnection(), true, tableName, Tracer)) {
				return false;
			}
			createLogTables(tableName, false);
			alterLogTables(tableName, false);			
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("emptyTable - " + tableName + " DONE.");
			}
			return true;
		}
		catch(VelnonexException | SQLException t){
			Tracer.error("emptyTable: ", t);
			
		}
		return false;
	}
	@Override
	public boolean emptyUserData(String tableName,String userOrGroup) throws VelnonexException{
		
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("emptyUserData - table:" + tableName+" for user:"+userOrGroup);
		}
		Connection con = null;

		String sql = ""; // kept for the error message

		long rows = 0;
		try {
			con = getConnection(true);
			if (!IBISJDBC.isTableExist(con, false, tableName, Tracer, "emptyUserData:")) {
				return false;
			}
		
			if(tableName.equalsIgnoreCase(VelnonexWorkflowTableDef.tableName())){
				sql = "DELETE FROM " + VelnonexWorkflowTableDef.tableName() + " WHERE "
					+ VelnonexWorkflowTableDef.IS_WORKFLOW_ID + " IN (SELECT "
					+ VelnonexLogTableDef.IS_WORKFLOW_ID + " FROM " + VelnonexLogTableDef.tableName()
					+ " WHERE "+new QueryDataSystemLog().getUserColumnName()+"=?)";

				
				try (PreparedStatement pstmt = con.prepareStatement(sql)) {

					pstmt.setObject(1,userOrGroup);

					rows += pstmt.executeUpdate();
				}
				con.commit();
			}
			
			// delete data from tables using prepared statements
				if(tableName.equalsIgnoreCase(VelnonexAuditTableDef.tableName())){
					sql = "DELETE FROM " + VelnonexAuditTableDef.tableName() + " WHERE "
							+ new QueryDataAuditLog().getUserColumnName() + " = ? ";
						}
				if(tableName.equalsIgnoreCase(VelnonexQueueTableDef.tableName())){
					sql = "DELETE FROM " + VelnonexQueueTableDef.tableName() + " WHERE "
							+ new QueryDataQueueLog().getUserColumnName() + " = ? ";
						}
				if(tableName.equalsIgnoreCase(VelnonexLogTableDef.tableName())){
					sql = "DELETE FROM " + VelnonexLogTableDef.tableName() + " WHERE "
							+ new QueryDataSystemLog().getUserColumnName() + " = ? ";
						}
				
					if (Tracer.isDebugEnabled()) {
						Tracer.debug("emptyUserData - execute sql:" + sql);
					}
					try (PreparedStatement pstmt = con.prepareStatement(sql)) {
					
						pstmt.setObject(1,userOrGroup);
				
						rows += pstmt.executeUpdate();
					}
					con.commit();
			
			
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("emptyUserData - table:" + tableName+" for user:"+userOrGroup+" DONE. deleted rows:"+rows);
			}
			
			return true;

		} catch (SQLException SQLex) {
			String message = "emptyUserData: SQL-ERROR - "	+ SQLex.getMessage() + " ..used statement:" + sql;
			Tracer.error(message, SQLex);
			throw new VelnonexException(message,  SQLex);
		} finally {
			IBISJDBC.closeQuietly(con);
		}
		
	}
	@Override
	public void deleteAllRows() {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("deleteAllRows: START");
		}
		emptyTable(VelnonexWorkflowTableDef.tableName());
		emptyTable(VelnonexLogTableDef.tableName());
		emptyTable(VelnonexAuditTableDef.tableName());
		emptyTable(VelnonexConnectionTableDef.tableName());
		emptyTable(VelnonexKeyManagerTableDef.tableName());
		emptyTable(VelnonexQueueTableDef.tableName());
		emptyTable(VelnonexSchedulerTableDef.tableName());
		emptyTable(VelnonexWebserviceTableDef.tableName());
		emptyTable(VelnonexSystemStatisticLogTableDef.tableName());
		emptyTable(VelnonexEDIUserLogTableDef.tableName());
	
		

		if (Tracer.isDebugEnabled()) {
			Tracer.debug("deleteAllRows: DONE.");
		}
	}

	private static boolean isActiveNodeCoordinator() {
		ActiveNodeCoordinatorProvider coordinatorProvider = ServerComponentRegistry
				.getInstance().getActiveNodeCoordinatorProvider();
		return coordinatorProvider != null
				&& coordinatorProvider.isActiveNodeCoordinator();
	}
}
