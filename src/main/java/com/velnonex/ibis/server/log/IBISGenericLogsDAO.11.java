package com.velnonex.ibis.server.log;
import com.velnonex.ibis.common.database.DatabaseProductName;
import com.velnonex.ibis.plugins.processdatalogger.DBUtils;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.IBISCore;
import com.velnonex.ibis.server.IBISSchedulerThread;
import com.velnonex.ibis.server.data.TransactionData;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.jdbc.IBISJDBC;
import com.velnonex.ibis.utils.query.IdentifierQuoter;
import com.velnonex.ibis.xsltext.Formatter;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Reads the log, workflow and queue tables over JDBC. Public methods obtain and release their own
 * connection. The protected helpers use the caller's connection and release only their own
 * statements and result sets.
 */
public class IBISGenericLogsDAO implements IBISLogsDAO {


    /**
     * The Tracer for debugging
     */
    private static final IBISTracer Tracer = IBISTracer.getTracer(IBISGenericLogsDAO.class);
	
	/**
	 * necessary SQL queries
	 */
	private final LogsDBConfiguration logsDBConfig;
	
	/**
	 * Returns the first non-empty error message found in the workflow table, then the log table,
	 * then the workflow's error variables. Returns "" if none is found or if any step fails.
	 */
	@Override
	public String getErrorMessage(String workflowIdModuleNameMessageSize){
    	if (Tracer.isDebugEnabled()) {
    		Tracer.debug("getErrorMessage: workflowIdModuleName = " + workflowIdModuleNameMessageSize);
    	}
    	Connection _connection = null;
        PreparedStatement ps = null;
        ResultSet result = null;
		
        try {
        	// StringTokenizer treats "@@@" as a set of single '@' delimiters, so a run of any
        	// length separates fields and no field may contain '@'. Missing or non-numeric fields
        	// throw, and the Throwable catch below turns that into an empty result.
        	StringTokenizer tk = new StringTokenizer(workflowIdModuleNameMessageSize, "@@@");
        	long workflowId = Long.parseLong(tk.nextToken());
        	String moduleName = tk.nextToken();     	
        	long msgSize = Long.parseLong(tk.nextToken());
        	String workflowName = tk.nextToken();        	
        	// Switching the delimiter set to '#' makes this call return the rest of the current
        	// segment, starting at the '@' after the workflow name, and that part is discarded.
        	// Example: "42@@@Mod@@@1024@@@Flow@@@x###err1" yields id 42, module Mod, size 1024,
        	// workflow Flow, the skipped "@@@x" and file name err1.
        	tk.nextToken("###");
        	String fileName =tk.nextToken("###");
        	
        	if (Tracer.isDebugEnabled()) {
        		Tracer.debug("getErrorMessage - workflowId=" + workflowId + ", moduleName=" + moduleName +
        				", is_outputSize=" + msgSize + ", workflowName=" + workflowName + ", fileName=" + fileName);
        	}
        	
        	_connection = getConnection();
        	
        	
        	//first, try to get error message from table velnonex_workflow
        	ps = _connection.prepareStatement(VelnonexWorkflowTableDef.selectWorkflowErrorMsgStatement());
	        ps.setLong(1, workflowId);
	        ps.setString(2, moduleName);
	        
	        result = ps.executeQuery();
	        if(result.next()){
	        	 String msg = result.getString(1);
	             if(msg != null && !msg.isEmpty()) {
	            	 if (Tracer.isDebugEnabled()) {
	            		 Tracer.debug("getErrorMessage from velnonexWorkflow - return msg = " + msg);
	            	 }
	                 return msg;     			
	             }
	        }
	        // Only the statement and result set are released here. The connection is reused for
	        // the next lookup and closed in finally.
	        IBISJDBC.releaseResources(null, ps, result);
	        
	        
	        //second, try to get error message from table velnonex_log
	        ps = _connection.prepareStatement(VelnonexLogTableDef.selectErrorMsgFromVelnonexLogStatement());
	        ps.setLong(1, workflowId);
	        ps.setString(2, moduleName);
	        ps.setLong(3, msgSize);
	        ps.setBoolean(4, false);

	        result = ps.executeQuery();
	        while(result.next()){
	            String msg = result.getString(1);
	            if(msg != null && !msg.isEmpty()) {
	            	if (Tracer.isDebugEnabled()) {
	            		Tracer.debug("getErrorMessage from velnonexLog - return msg = " + msg);
	            	}
	            	return msg;     			
	            }
	        }	            
	        
	        //third, try to get error message from WFSP File
	        String errorMsgfromWFSP = getErrorMessageFromWorkflowVariable(workflowName,fileName);	        
	        if(errorMsgfromWFSP != null && !errorMsgfromWFSP.isEmpty()) {
       	 		if (Tracer.isDebugEnabled()) {
       	 			Tracer.debug("getErrorMessage from Workflow Variable ISErrorString - return msg = " + errorMsgfromWFSP);
       	 		}
       	 		return errorMsgfromWFSP;     			
        	}
	        
        } catch(Throwable t){
        	Tracer.error("getErrorMessage: ", t); 
        } finally {
            IBISJDBC.releaseResources(_connection, ps, result);
        }
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("getErrorMessage - return empty error msg");
        }
        return "";
    }
	
    private String getErrorMessageFromWorkflowVariable(String workflowName, String fileName){

    	String msg = null;
    	IBISController ic = IBISController.getInstance();
    	WorkflowData workflowData = ic.getWorkflowEngine().getWorkflowData(workflowName);  
		if (workflowData != null){

		    try {
		    	// The error variables are looked up by the path of the .wfsp file in the
		    	// workflow's error directory.
		    	String key = workflowData.getErrorDirectory() + File.separator + fileName + ".wfsp";
		    	IBISPropertyHandler ph = IBISCore.getAACExecutionDataFacade().getErrorVariables(key);
				msg = ph.getProperty("ISErrorString");
		    } catch (IOException ex) {
		    	Tracer.error("Unable to getErrorMessage from WFSP File:", ex);
		    }
		}
    	

    	// Null when the workflow is unknown or the file cannot be read.
    	return msg;
    }    
    
    /**
     * get workflow log details
     * 
     * @return xml details
     */
    @Override
	public String getWorkflowLogDetails( String processId, String sectionId, String tagName) throws VelnonexException {
    	if (Tracer.isDebugEnabled()) {
            Tracer.debug("getWorkflowLogDetails: processId: " + processId + ", sectionId: " + sectionId);
        }
        String result = "";
        if (processId == null || processId.isEmpty()) {
        	return result;
        }

        String sql = "";
        Connection connection = null;
        PreparedStatement ps = null;
        ResultSet rs = null;      
        try {
            connection = getConnection();
            // A non-numeric section id becomes -1, which selects the rows with the earliest start
            // time instead of a given section number.
            long section = Formatter.isNumber(sectionId) ? Long.parseLong(sectionId) : -1;
            QueryDataWorkflowLog qd = new QueryDataWorkflowLog(processId, tagName);
            // A non-numeric process id throws here and reaches the caller as an VelnonexException.
            long id = Long.parseLong(processId);
            String columnsAsSqlSelectList = qd.getColumnsAsSqlSelectListString();
            IdentifierQuoter quoter = new IdentifierQuoter(connection);
            sql = "SELECT " + columnsAsSqlSelectList + " FROM " + qd.getTableNames() + " WHERE is_workflowId=? AND ";
            if(section == -1){
            	sql = sql + "is_startTime = ( SELECT MIN(is_startTime) FROM " + qd.getTableNames() + " WHERE is_workflowId=? )";
            }else{
            	sql = sql + "is_section=?";
            }
            sql = sql + " ORDER BY is_startTime ASC, is_endTime ASC";

            // Quote placeholders are resolved only after the whole statement is assembled, so
            // every fragment above is covered.
            sql = quoter.replaceQuotePlaceholder(sql);
            ps = connection.prepareStatement(sql);   

            ps.setLong(1, id);
            if(section == -1){
            	// The MIN subquery has its own workflow id placeholder, so the id is bound twice.
            	ps.setLong(2, id);
            }else{
            	ps.setLong(2, section);
            }
            
            if (Tracer.isDebugEnabled()) {
            	Tracer.debug("getWorkflowLogDetails - execute sql:" + sql);
            }
            
            rs = ps.executeQuery();
            qd.setResultSet(rs);
            Document doc = qd.getResultAsXml(connection);
            qd.closeResultSet();
            
			// Each processing entry for this process is merged into the document in turn, and each
			// call may return a different document.
			for (TransactionData transactionData : IBISSchedulerThread.getTransactionData(processId)) {
				doc = qd.addProcessing(transactionData, doc, sectionId);
			}
            
            result = XmlUtil.serializeUTF8(doc);
        } catch (SQLException ex) {
            IBISJDBC.traceSQLException(ex, sql, Tracer, "getWorkflowLogDetails: ");
            throw new VelnonexException("IError", ex);
        } catch (Throwable t) {
            Tracer.error("getWorkflowLogDetails: ", t);
            throw new VelnonexException("IError", t);
        } finally {
            IBISJDBC.releaseResources(connection, ps, rs);
        }
        
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("getWorkflowLogDetails: result = " + result);
        }

        return result;

    }
	

	
    /**
     * execute query get min max
     * 
     * @param data The QueryData to execute
     * @param connection The database connection to use
     * @return min and max value
     * @throws java.sql.SQLException 
     */
    protected String[] getMinMax(String strColumn, String strSQLTableNames, QueryData data, Connection connection) throws SQLException {
        String sql = "";
        String[] token = new String[2];
        
        if(ServerConfiguration.getBoolProperty(ServerConfiguration.ServerDBCaseSensitivityEnabled)){
	        String dbProductName = IBISJDBC.guessDatabaseType(connection.getMetaData()).toString();
	        // Double quotes are used only when case sensitivity is enabled, the database is
	        // Oracle, PostgreSQL or DB2, and the table is not a system log table.
	        if ((DatabaseProductName.ORACLE.toString().equals(dbProductName) || DatabaseProductName.POSTGRESQL.toString().equals(dbProductName) ||
	        		DatabaseProductName.DB2.toString().equals(dbProductName)) && !DBUtils.isVelnonexSystemLogTable(data.getTableNames())) {
	        	// identifiers in double quotes are case sensitive
	        	sql = this.logsDBConfig.getSelectMinMaxQuery() + " FROM \"" + strSQLTableNames+"\"";
	        	sql = IBISUtilsHandler.replaceCharsWithQuotes(sql, "${column.name}", strColumn);
	        } else {
	        	sql = this.logsDBConfig.getSelectMinMaxQuery() + " FROM " + strSQLTableNames;
	        	sql = IBISUtilsHandler.replaceChars(sql, "${column.name}", strColumn);
	        }
        }
        else{
            sql = this.logsDBConfig.getSelectMinMaxQuery() + " FROM " + strSQLTableNames;
            sql = IBISUtilsHandler.replaceChars(sql, "${column.name}", strColumn);        	
        }
        
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("getMinMax: sql = " + sql);
        }
        PreparedStatement ps = null;
        ResultSet rs  = null;
        try {
            ps = connection.prepareStatement(sql);
            // The QueryData binds its own parameters on the statement before it runs.
            data.prepareStatement(connection, ps);
            rs = ps.executeQuery();
            if (rs.next()) {
                if (Tracer.isDebugEnabled()) {
                    Tracer.debug("getMinMax: result = " + rs.getString(1) +", "+rs.getString(2));
                }
                token[0] = data.readMinMax(strColumn, rs, 1);
                token[1] = data.readMinMax(strColumn, rs, 2);
            }
        } finally {
            IBISJDBC.releaseResources(null, ps, rs);
        }        
        return token;
    }

    /**
     * Execute a query on the given connection and build the XML response with filters and size
     *
     * @param data The QueryData to execute
     * @param connection The database connection to use
     * @return Document XML
     * @throws java.sql.SQLException
     */
    protected String executeQuery(QueryData data, String queryId, Connection connection, boolean doCount) throws SQLException {
        String sql;
        
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("executeQuery: minMaxDistinct");
        }
        
        Document doc = DocumentHelper.createDocument();
        Element root = doc.addElement("Response");
        root.addAttribute("version", "1.0");

        String[] columnList = data.getColumnsForResponse();
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("length." + columnList.length);
        }
        for(String column:columnList){
            Element valEl = data.addColumnElement(root, column);
            // Filter values (min/max or a distinct list) are collected only when all data is
            // requested for exactly one column.
            if( data.isAllData() && columnList.length == 1){

                Object o = data.getType(column);

                if (QueryData.FORMATTED_LONG.equals(o) || QueryData.LONG.equals(o) || QueryData.DATE.equals(o)) {
                    String sqlTableNames =data.getTableNames()+ data.getSqlWhereClause();
                    String[] token = getMinMax(column, sqlTableNames, data, connection);
                    valEl.addAttribute("min", token[0]);
                    valEl.addAttribute("max", token[1]);
                    data.addDefinedFilters(valEl, column,o);
                }else if (column.equals("is_message") || column.equals("is_fileName")){
                	// no filter values for these columns
                	;
                }else{
                	if (Tracer.isDebugEnabled()) {
                		Tracer.debug("executeQuery: columnName=" + column);
                	}                	
					String sqlTableNames;
					if(ServerConfiguration.getBoolProperty(ServerConfiguration.ServerDBCaseSensitivityEnabled)){
						String dbProductName = IBISJDBC.guessDatabaseType(connection.getMetaData()).toString();
						if (!DatabaseProductName.ORACLE.toString().equals(dbProductName) && !DatabaseProductName.POSTGRESQL.toString().equals(dbProductName) &&
								!DatabaseProductName.DB2.toString().equals(dbProductName) || DBUtils.isVelnonexSystemLogTable(data.getTableNames())) {
							// The existing ORDER BY is kept only when it sorts by this column
							// alone. Otherwise the distinct values are ordered by the column
							// itself.
							if(data.getSortOrder()!= null && data.getSqlOrderClause().contains(column) && !data.getSqlOrderClause().contains(",")){
								sqlTableNames =  data.getTableNames() + data.getSqlWhereClause() + data.getSqlOrderClause() ;
							}else{
								sqlTableNames =  data.getTableNames() + data.getSqlWhereClause() + " ORDER BY " + column;
							}
							sql = "SELECT DISTINCT " + column + " FROM " + sqlTableNames;
						} else {
							// identifiers in double quotes are case sensitive
							sqlTableNames =  "\"" + data.getTableNames() + "\"" + data.getSqlWhereClause() + " ORDER BY \"" + column + "\"";
							sql = "SELECT DISTINCT \"" + column + "\" FROM " + sqlTableNames;
						}
					} else {
						sqlTableNames =  data.getTableNames() + data.getSqlWhereClause()+ " ORDER BY " + column; 

						sql = "SELECT DISTINCT " + column + " FROM " + sqlTableNames;
					}

                    PreparedStatement ps = null;
                    if (Tracer.isDebugEnabled()) {
                    	Tracer.debug("executeQuery: sql=" + sql);
                    }
                     
                    try {
                        ps = connection.prepareStatement(sql);
                        data.prepareStatement(connection, ps);
                        data.addFilters(connection, ps.executeQuery(), valEl, column);
                    } finally {
                        // Closing the statement also closes the result set passed to addFilters,
                        // so addFilters must read it completely before returning.
                        if (ps != null) {
                            ps.close();
                        }
                    }
                }
            }
        }
        if(doCount){
            long limit = data.getRowCount();
            long count = getCountLong(data,connection);
            // A limit of 0 means no cap, so the full count is reported. Example: limit 100 with
            // count 40 reports size 40, and limit 100 with count 250 reports size 100.
            if(limit == 0 || ((limit>0) && (count==0)) ||((limit>0) && (count<limit))){
                root.addAttribute("size", String.valueOf(count));
            }else if(limit<=count){
            	// getCountLong has already overwritten the row count with the full count, so the
            	// limit is written back here.
            	data.setRowCount(limit);
                root.addAttribute("size", String.valueOf(limit));
            }
        }
        
        root.addAttribute("id", queryId);
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("executeQuery DONE:  " + XmlUtil.serializePretty(doc));
        }
        return XmlUtil.serializeUTF8(doc);
    }

    /**
     * get row count of the query
     * 
     * @param data The QueryData to execute
     * @param connection The database connection to use
     * @return count of Results
     * @throws java.sql.SQLException 
     */
    protected long getCountLong(QueryData data, Connection connection) throws SQLException {
        // Stores the count in data as a side effect and returns it. With a null connection it
        // stores and returns 0.
        String sql;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            if(connection ==null){
                Tracer.error("getCountLong: connection is null");
                data.setRowCount(0L);
            }else{
            	String selectColumn = "*";
            	// Counts is_workflowId when that column is part of the query, otherwise COUNT(*).
            	if (Arrays.asList(data.getColumns()).contains("is_workflowId")) {
            		selectColumn = "is_workflowId";
            	}
            	
            	String sqlTableNames;
            	if(ServerConfiguration.getBoolProperty(ServerConfiguration.ServerDBCaseSensitivityEnabled)){
            	    String dbProductName = IBISJDBC.guessDatabaseType(connection.getMetaData()).toString();
            	    if (!isIbisLogTable(data.getTableNames(),getIBISLogTableNames()) && (DatabaseProductName.ORACLE.toString().equals(dbProductName) || DatabaseProductName.POSTGRESQL.toString().equals(dbProductName) ||
            	    		DatabaseProductName.DB2.toString().equals(dbProductName))) {
            	        // identifiers in double quotes are case sensitive
            	    	sqlTableNames = "\""+ data.getTableNames() + "\"" + data.getSqlWhereClause() ;
            	    	sql = "SELECT COUNT("+selectColumn+") FROM " +  sqlTableNames;
            	    } else {
            	    	sqlTableNames =  data.getTableNames() + data.getSqlWhereClause() ;
            	    	sql = "SELECT COUNT("+selectColumn+") FROM " +  sqlTableNames;
            	    }
            	} else {
            		sqlTableNames =  data.getTableNames() + data.getSqlWhereClause() ;
            		sql = "SELECT COUNT("+selectColumn+") FROM " + sqlTableNames;
            	}

                if (Tracer.isDebugEnabled()) {
                    Tracer.debug("getCountLong: sql = " + sql);
                }
                ps = connection.prepareStatement(sql);
                data.prepareStatement(connection, ps);
                rs = ps.executeQuery();
                // A COUNT query always yields exactly one row, so the result of next() is not
                // checked.
                rs.next();
                long count = rs.getLong(1);
                data.setRowCount(count);
                if (Tracer.isDebugEnabled()) {
                    Tracer.debug("getCountLong done. count=" + count);
                }
            }
        } finally {
            IBISJDBC.releaseResources(null, ps, rs);
        }
        return data.getRowCount();
    }

    /**
     * get count of errors in QueueManager
     * 
     * @return count
     */
    @Override
	public long getErrorsCount(String runData, long startTime) {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("getErrorsCount:");
        }
        // get count of all errors
        return getCountFromQueueManager(-15, runData,startTime);
    }

    /**
     * get count of waits filtered by runData
     * 
     * @return count
     */
    @Override
	public long getWaitsCount(String runData, long startTime) {
        if(Tracer.isDebugEnabled()){
            Tracer.debug("getWaitsCount:");
        }
        return getCountFromQueueManager(-10, runData,startTime );
    }

    /**
     * get count from QueueManager filtered by status, runData and start time
     * 
     * @return count
     */
    private long getCountFromQueueManager(int status, String runData, long startTime) {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("getCountFromQueueManager: status=" + status);
        }
        Connection connection = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        long count = 0L;
        // Any connection or SQL error is logged and yields 0, so callers cannot tell a failure
        // from an empty queue.
        try {
            connection = getConnection(true);
            if (connection == null) {
                if (Tracer.isDebugEnabled()) {
                    Tracer.debug("getCountFromQueueManager: connection=null, return 0");
                }
                return count;
            } else {
            	String sql = null;
            	//if runData is set, prepare sql by arguments
            	if(StringUtil.isSet(runData)){
            		sql = prepareFilterSqlStatement(runData, status, startTime);
            		
            	//if runData is not set, prepare simple sql
            	}else{
            		// Status and start time are numbers and are concatenated directly. Only
            		// runData values are bound as parameters.
            		sql = "SELECT COUNT(" + VelnonexQueueTableDef.IS_WORKFLOW_ID + ") FROM " + VelnonexQueueTableDef.tableName() + " WHERE " +
            			VelnonexQueueTableDef.IS_STATUS + " = " + status + " AND " + VelnonexQueueTableDef.IS_START_TIME + " > " + startTime;
            	}
                if (Tracer.isDebugEnabled()) {
                    Tracer.debug("getCountFromQueueManager: sql = " + sql);
                }
                ps = connection.prepareStatement(sql);
                if(StringUtil.isSet(runData)){
                	int index = 1;
                	// Values are bound in the same order in which prepareFilterSqlStatement emits
                	// its placeholders. Both must split runData the same way or the parameters
                	// shift.
                	for (String filterParam : getFilterValues(runData)) {
                		ps.setString(index++, filterParam);
                	}
                }
                rs = ps.executeQuery();
                rs.next();
                count = rs.getLong(1);
            }
        } catch (VelnonexException | SQLException ex) {
            Tracer.error("getCountFromQueueManager:", ex);
        } finally {
            IBISJDBC.releaseResources(connection, ps, rs);
        }

        if (Tracer.isDebugEnabled()) {
            Tracer.debug("getCountFromQueueManager() done. count=" + count);
        }

        return count;
    }

    /**
     * get count of waits filtered by processId
     * 
     * @return count
     */
    @Override
	public long getWaitsCount(long processId) {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("getWaitsCount: processId=" + processId);
        }
        return getWaitsCount(processId,null,-10,0,null);    	
    }
    
    /**
     * get count from QueueManager filtered by status and start time
     * 
     * @return count
     */    
    private long getWaitsCount(long id,String fileName, int status, long startTime, String node_name) {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("getWaitsCount: status=" + status);
        }
        Connection connection = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        long count = 0L;
        try {
            connection = getConnection(true);
            if (connection == null) {
                if (Tracer.isDebugEnabled()) {
                    Tracer.debug("getWaitsCount: connection=null, return 0");
                }
                return count;
            } else {
            	
            	String sql = VelnonexQueueTableDef.selectCountOfWorkFlowIdForStatusAndStartTimeStatement();
                if (Tracer.isDebugEnabled()) {
                    Tracer.debug("getWaitsCount: sql = " + sql);
                }
                ps = connection.prepareStatement(sql);
                ps.setInt(1, status);
                ps.setLong(2, startTime);

                rs = ps.executeQuery();
                rs.next();
                count = rs.getLong(1);
            }
        } catch (VelnonexException | SQLException ex) {
            Tracer.error("getWaitsCount:", ex);
        } finally {
            IBISJDBC.releaseResources(connection, ps, rs);
        }

        if (Tracer.isDebugEnabled()) {
            Tracer.debug("getWaitsCount() done. count=" + count);
        }

        return count;
    }
    
    protected String prepareFilterSqlStatement( String runData, int status, long startTime) {
		
		String[] filterList = runData.split("@@");
		String arguments = "";
		int k =0;
		for (String filterValue: filterList){
			String filterData = filterValue;
			String[] token = filterData.split("/");
			String column = token[0];
			// Each piece has the form column/<wrapped value>, and the first and last characters of
			// the value are stripped. A piece without '/', or with a value shorter than two
			// characters, throws a runtime exception that the counting method does not catch.
			String columnValue = token[1].substring(1, token[1].length()-1);
			
			if (k> 0 && k !=filterList.length){
				arguments = arguments.concat(" AND ");
			}
			
			String name = "";
			if ("workflow".equalsIgnoreCase(column)){
				name = "is_workflowname";
			}
			if ("tag".equalsIgnoreCase(column)){
				name = "is_tag";				
			}
			
			// Example: "workflow/'A,B'@@tag/'x'" becomes "(is_workflowname=? or is_workflowname=?)
			// AND is_tag=?" with the parameters A, B and x.
			if(columnValue.contains(",")){
				String[] values = columnValue.split(",");
				int j=0;
				String value="";
				for (String runDataParam: values){
					if (j> 0 && j !=values.length){
						value = value.concat(" or ");
					}
					// value is bound as a statement parameter
					value = value.concat(name+"=?");
					j++;
				}
				arguments = arguments.concat("("+value+")");
			}
			else{
				arguments = arguments.concat(name+"=?");
			}
			k++;
		}
		
		return  "SELECT COUNT(" + VelnonexQueueTableDef.IS_WORKFLOW_ID + ") FROM " + VelnonexQueueTableDef.tableName() + " WHERE " + arguments + " AND "+
				VelnonexQueueTableDef.IS_STATUS + " = " + status + " AND " + VelnonexQueueTableDef.IS_START_TIME + " > " + startTime;
	}

    private static List<String> getFilterValues(String runData) {
		List<String> params = new ArrayList<>();
		for (String filterValue : runData.split("@@")) {
			String[] token = filterValue.split("/");
			String columnValue = token[1].substring(1, token[1].length()-1);
			if (columnValue.contains(",")) {
				for (String runDataParam : columnValue.split(",")) {
					// Values from a comma list are trimmed, but a single value is bound exactly as
					// given.
					params.add(runDataParam.trim());
				}
			} else {
				params.add(columnValue);
			}
		}
		return params;
	}
    
}
