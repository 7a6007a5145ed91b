package com.velnonex.ibis.server.log;
import com.velnonex.ibis.api.runtimedata.RuntimeDataListFilter;
import com.velnonex.ibis.api.runtimedata.RuntimeDataValueFilter;
import com.velnonex.ibis.server.cluster.RemoteOperationsLoggingUtil;
import com.velnonex.ibis.server.data.logging.LoggingTaskUpdateProcessId;
import com.velnonex.ibis.server.data.logging.LoggingTaskUpdateProcessIdSystemLog;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.jdbc.IBISJDBC;
import com.velnonex.ibis.utils.query.CachingMetaDataAccessor;
import com.velnonex.ibis.utils.query.MetaDataAccessor;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicReference;

public class IBISGenericLogsDAO implements IBISLogsDAO {

    private static final IBISTracer Tracer = IBISTracer.getTracer(IBISGenericLogsDAO.class);

    /**
     * Index i of this array names the filter that maps to column is_userDefined(i+1); the array is
     * public and its entries can be replaced at runtime.
     */
    public static final String[] userDefinedColumnNamesQueue = {"","","","",""};
    
    /**
     * holds the sql command for deleting a row from the queue table
     */
    static final String DELETE_ROW_FROM_VELNONEX_QUEUE =
            "DELETE FROM " + VelnonexQueueTableDef.tableName();
    protected static final String DELETE_QUEUE = 
            "DELETE FROM " + VelnonexQueueTableDef.tableName() + " WHERE " + VelnonexQueueTableDef.IS_STATUS + " > 0";
    /**
     * The statement ends in WHERE; callers append a column and "= ?".
     */
    protected static final String GET_USERNAME = 
            "SELECT " + VelnonexQueueTableDef.IS_OWNER + " FROM " + VelnonexQueueTableDef.tableName() + " WHERE ";

    /**
     * holds the sql command for updating a row in the queue table after renaming
     * a workflow
     */
    static final String UPDATE_WORKFLOW_NAME = 
        VelnonexQueueTableDef.updateWorkflowNameStatement();

    static final String UPDATE_WORKFLOW_ID = 
        VelnonexWorkflowTableDef.updateWorkflowIDStatement();
    static final String UPDATE_GLOBAL_ID= 
        VelnonexWorkflowTableDef.updateGlobalIDStatement();
    static final String UPDATE_WORKFLOW_ID_SYSTEMLOG =
        VelnonexLogTableDef.updateWorkflowSystemIDLogStatement();
    static final String UPDATE_GLOBAL_ID_SYSTEMLOG =
        VelnonexLogTableDef.updateGlobalSystemIDLogStatement();

    /**
     * holds the sql command for deleting a retry row
     */
    protected static final String DELETE_RETRY_LOG =
            VelnonexQueueTableDef.deleteRetryLogStatement();

    /**
     * holds the sql command for updating jobs waiting until a concrete date
     */
    protected static final String UPDATE_WAITING = 
            VelnonexQueueTableDef.updateWaitingStatement();

    /**
     * connection used by {@link #updateProcessId(LoggingTaskUpdateProcessId, boolean)}
     * and {@link #updateProcessIdSystemLog(LoggingTaskUpdateProcessIdSystemLog, boolean)}
     */
    Connection loggingConnection;

    /**
     * Read through get() on every use, so a new accessor takes effect on the next call.
     */
    private final AtomicReference<MetaDataAccessor> metaDataAccessor = new AtomicReference<MetaDataAccessor>();
    
    private Set<String> executeFilterQuery(String columnNameToSelect, RuntimeDataListFilter filter) throws VelnonexException {
        String sqlStatement = createSqlStatementForFilterQuery(columnNameToSelect, filter);
        Set<String> resultSet = executeQuery(sqlStatement);
        return resultSet;
    }
    
    protected String createSqlStatementForFilterQuery(String columnNameToSelect, RuntimeDataListFilter filter) throws VelnonexException {
        String whereStatement = "";
        
        if (filter.isSet()) {
            int k=0;
            String whereConditionsString = "";
            List<RuntimeDataValueFilter> listRuntimeDataValueFilter = filter.getListRuntimeDataValueFilter();
            for (RuntimeDataValueFilter runtimeDataValueFilter : listRuntimeDataValueFilter) {
                // " AND " goes before every condition except the first.
                if ( k>0  && k!=listRuntimeDataValueFilter.size() ) whereConditionsString = whereConditionsString.concat(" AND ");
                boolean columnWithFilterNameFound = false;
                int i=0;
                while (i<userDefinedColumnNamesQueue.length){
                    if (Tracer.isDebugEnabled()) {
                        Tracer.debug("prepareUserDefinedColumns: userDefColumn #" + i + ": " + userDefinedColumnNamesQueue[i]);
                    }
                    // Empty entries are skipped so they never match a filter name.
                    if (!userDefinedColumnNamesQueue[i].isEmpty() && runtimeDataValueFilter.getName().equals(userDefinedColumnNamesQueue[i])){
                        columnWithFilterNameFound = true;
                        String columnName = "is_userDefined"+(i+1);
                        List<String> listValues = runtimeDataValueFilter.getValues();
                        whereConditionsString=appendToWhereConditionForFilterQuery(columnName,whereConditionsString, listValues);
                        // Setting i to the array length ends the scan, so the first matching entry
                        // wins; entry index 0 maps to is_userDefined1 and index 4 to
                        // is_userDefined5.
                        i = userDefinedColumnNamesQueue.length;
                    }
                    i++;
                }
                // A filter naming no configured column fails the whole query with the key
                // UserDefinedColumnNotFound instead of being ignored.
                if (!columnWithFilterNameFound) {
                    throw new VelnonexException("UserDefinedColumnNotFound",runtimeDataValueFilter.getName());
                }
                k++;
            }
            whereStatement = " WHERE "+whereConditionsString;
        }
        return "SELECT " + columnNameToSelect + " FROM " + VelnonexQueueTableDef.tableName() + whereStatement;
    }
    
    private String appendToWhereConditionForFilterQuery(String columnName, String whereConditionsStringParam, 
                                                        List<String> listValues) {
        String whereConditionsString=whereConditionsStringParam;
        String value = "";
        // Several values become an IN list, e.g. values a and b'c give col in ('a','b''c'); a
        // single value becomes col='value'.
        if (listValues.size()>1){
            int j=0 ;
            for (String runDataParam : listValues){
                // quotes are doubled so the value stays inside its SQL literal
                String escapedParam = String.valueOf(runDataParam).replace("'", "''");
                if ( j>0 ) {
                    value =value+",'" + escapedParam + "'";
                } else {
                    value =value+"'" + escapedParam + "'";
                }
                j++;
            }
            whereConditionsString = whereConditionsString.concat(columnName + " in (" + value +")");
        } else { 
            // This branch handles at most one value; the loop just picks it out of the list.
            for (String s : listValues) { value = s; }
            value = String.valueOf(value).replace("'", "''");
            whereConditionsString = whereConditionsString.concat( columnName + "='" + value +"'");
        }            
        return whereConditionsString;
    }    
    
    /**
     * Parameters are bound as strings in order from index 1; only the first column is read, and
     * duplicate values collapse in the set.
     */
    private Set<String> executeQuery(String sqlStatement, String... params) throws VelnonexException{
        Connection connection = null;
        PreparedStatement ps = null;
        ResultSet result = null;
        Set<String> values = new HashSet<String>();
        try {
            if ((connection = getConnection(true)) == null){
                throw new VelnonexException("JDBC Connection is null");            
            } else {
                ps = connection.prepareStatement(sqlStatement);
                for (int i = 0; i < params.length; i++){
                   ps.setString(i+1, params[i]);
                }
                result = ps.executeQuery();
                while(result.next()){
                    values.add(result.getString(1));
                }
            }
        } catch (SQLException e) {
            throw new VelnonexException("Error on executing query!",e);
        } finally {
            IBISJDBC.releaseResources(connection, ps, result);
        }
        return values;
    }
    
    /**
     * deletes a row from the database denoted by the given parameters
     * @param id - workflow id
     * @param fileName - file name, ignored if null
     * @param status - status to match, -99 matches any status
     * @return - the number of rows that were deleted
     */
    private int deleteRow(long id, String fileName, int status, long startTime, String node_name, String module_name) {
        int count = 0;
        StringBuilder sql = new StringBuilder(DELETE_ROW_FROM_VELNONEX_QUEUE +
                " WHERE is_workflowId =  " + id);

        // A start time of 0 or less adds no time condition, so rows with any start time match.
        if(startTime>0)
        {
           sql.append(" AND ").append(VelnonexQueueTableDef.IS_START_TIME).append(" = ")
                    .append(startTime);
        }

        if(node_name!=null)
        {
           sql.append(" AND ").append(VelnonexQueueTableDef.IS_NODE).append(" = '")
                    .append(node_name.replace("'", "''")).append("'");
        }

        // Any status other than -99 restricts the delete to that exact status.
        if(status != -99) // -99: delete regardless of status
        {
           sql.append(" AND is_status = ").append(status);
        }
        
        if(module_name!=null)
        {
           sql.append(" AND ").append(VelnonexQueueTableDef.IS_MODULE_NAME).append(" = '")
                    .append(module_name.replace("'", "''")).append("'");
        }
        Tracer.debug("Delete row:"+sql);

        Connection connection = null;
        PreparedStatement ps = null;
        String owner="";
       
        try {
            connection = getConnection(true);

            if (connection == null) {
                return 0;
            }
            // The owner is read before the delete runs, because the row is gone afterwards; the
            // cache is refreshed for that owner only when status is -10 and at least one row was
            // actually deleted.
            if(status==-10){
                owner=getOwnerName(id,null);
            }

            // The file name is the only bound parameter, so it must be appended after every
            // literal condition to stay at index 1.
            if (fileName != null) {
                sql.append(" AND is_fileName = ?");

                ps = connection.prepareStatement(sql.toString());
                ps.setString(1, fileName);
            } else {
                ps = connection.prepareStatement(sql.toString());
            }

            if (Tracer.isDebugEnabled()) {
                Tracer.debug("deleteRow: statement = " + sql);
            }

            count = ps.executeUpdate();
            connection.commit();
            if (status == -10 && count>0){
                updateCacheMap(owner);
            }
        } catch (Throwable ex) {
            Tracer.error("deleteRow: ", ex);
        } finally {
            IBISJDBC.releaseResources(connection, ps, null);
        }

        // The event is published even when nothing was deleted or the delete failed, with the
        // count as it stands (0 on failure).
        publishEvent(count, "QueueManagerEvent", "ObjectDeletion", "", String.valueOf(id), "");

        if (Tracer.isDebugEnabled()) {
            Tracer.debug("deleteRow: count = " + count);
        }

        return count;
    }

    private String getOwnerName(Long id,String nodeName) {
        StringBuilder sql = new StringBuilder();
        // A workflow id takes precedence over a node name; when both are null the statement stays
        // empty and "" is returned without querying.
        if(id!=null){
          sql = new StringBuilder(GET_USERNAME + VelnonexQueueTableDef.IS_WORKFLOW_ID + "= ?");
        } else if (nodeName != null){
          sql = new StringBuilder(GET_USERNAME + VelnonexQueueTableDef.IS_NODE + "= ?");          
        }
        Connection connection = null;
        PreparedStatement ps = null;
        ResultSet result = null;

        String userName = "";

        try {
            connection = getConnection(true);

            if (connection == null || sql.toString().isEmpty()) {
                if (Tracer.isDebugEnabled()) {
                    Tracer.debug("No active connection");
                }                
                return userName;
            } else {
                ps = connection.prepareStatement(sql.toString());
                if(id!=null){
                  ps.setLong(1, id);                                    
                }else if (nodeName != null){
                  ps.setString(1, nodeName);                                    
                }else{
                    if (Tracer.isDebugEnabled()) {
                        Tracer.debug("Not able to fetch user name");
                    }              
                    return userName;
                }

                result = ps.executeQuery();
                // Only the first row's owner is used when several rows match.
                if (result.next()){
                    userName = result.getString(1);
                    if (Tracer.isDebugEnabled()) {
                        Tracer.debug(" Owner:"+userName);
                    }

                }
                connection.commit();
            }
        } catch (Exception ex) {
            // Failures only reach the debug log, and the caller then gets "".
            Tracer.debug("Failed to get the owner of workflowid  " + ex);
        } finally {
            IBISJDBC.releaseResources(connection, ps, result);
        }    
        return userName;
    }
    
    /**
     * deletes the user's rows from the queue table, or all of the user's data
     * from the audit and log tables.
     * 
     * @param userName
     * @param deleteAllUserData
     */
    @Override
    public boolean deleteUser(String userName, boolean deleteAllUserData) {
        try {
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("deleteUser: userName = " + userName);
            }

            // Without deleteAllUserData only the user's queue rows are removed; otherwise audit
            // data is emptied first and, because && short-circuits, log data is emptied only if
            // that succeeded.
            if (!deleteAllUserData){
                deleteRows(userName, "is_owner");
                return true;
            } else
                return (
                        emptyUserData (VelnonexAuditTableDef.tableName(), userName)
                        && emptyUserData (VelnonexLogTableDef.tableName(), userName)
                       );
        } catch (Throwable t) {
            Tracer.warn("deleteUser()", t);
            return false;
        }
    }

    private int deleteRows(String name, String columnName) {
        int count = 0;

        Connection connection = null;
        PreparedStatement ps = null;
        
        try {
            connection = getConnection(true);
            if (connection == null) {
                return 0;
            }
            // The column name becomes part of the statement text; only the value is bound.
            String sql = VelnonexQueueTableDef.deleteRowForWhereConditionStatement(columnName, " = ? ");

            ps = connection.prepareStatement(sql);
            ps.setString(1, name);
            count =ps.executeUpdate();
            connection.commit();

            if (Tracer.isDebugEnabled()) {
                Tracer.debug("deleteRows: deleted rows = " + count +
                     ", sql = \"" + sql + "\", param = " + name);
            }
        } catch (Throwable ex) {
            Tracer.error("deleteRows: ", ex);
        } finally {
            IBISJDBC.releaseResources(connection, ps, null);
        }

        publishEvent(count, "QueueManagerEvent", "ObjectDeletion");
        return count;
    }

    /**
     * updates user in the queue, scheduler and webservice tables after user has been renamed
     * @param oldUserName
     * @param newUserName
     */
    @Override
    public void updateUserInMonitoring(String oldUserName, String newUserName) {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("updateUserInMonitoring: oldUserName = " + oldUserName +
                    ", newUserName = " + newUserName);
        }
        
        // Each table is updated on its own connection and committed separately, so a failure in
        // one table neither stops the others nor undoes earlier ones.
        updateUserInTable(
                VelnonexQueueTableDef.tableName(), 
                VelnonexQueueTableDef.updateIsOwnerStatement(), 
                oldUserName, 
                newUserName);
        
        updateUserInTable(
                VelnonexSchedulerTableDef.tableName(), 
                VelnonexSchedulerTableDef.updateIsOwnerStatement(), 
                oldUserName, 
                newUserName);
        
        updateUserInTable(
                VelnonexWebserviceTableDef.tableName(), 
                VelnonexWebserviceTableDef.updateIsOwnerStatement(), 
                oldUserName, 
                newUserName);
    }
    
    /**
     * updates user in the specified table after user has been renamed
     * @param tableName the name of the table whose rows will be processed
     * @param updateQuery as specific to respective table
     * @param oldUserName
     * @param newUserName
     */    
    private void updateUserInTable(String tableName, String updateQuery, String oldUserName, String newUserName) {

        if (Tracer.isDebugEnabled()) {
            Tracer.debug("updateUserInMonitoring: tableName = " + tableName + ", oldUserName = " + oldUserName +
                    ", newUserName = " + newUserName);
        }

        Connection connection = null;
        PreparedStatement ps = null;
        
        try {
            connection = getConnection(true);

            if (connection == null) {
                if (Tracer.isDebugEnabled()) {
                    Tracer.debug("updateUserInMonitoring: connection == null, return");
                }
                return;
            }

            ps = connection.prepareStatement(updateQuery);
            
            // The new name is bound first and the old name second; the table's update statement
            // must use that order.
            ps.setString(1, newUserName);
            ps.setString(2, oldUserName);
            
            int i = ps.executeUpdate();

            if (Tracer.isDebugEnabled())
                Tracer.debug("updateUserInMonitoring: update rows count = " + i);

            connection.commit();
        } catch (Throwable ex) {
            Tracer.error("updateUserInMonitoring: ", ex);
        } finally {
            IBISJDBC.releaseResources(connection, ps, null);
        }

        if (Tracer.isDebugEnabled()) {
            Tracer.debug("updateUserInMonitoring: end");
        }
    }

    /**
     * updates the the workflow name for renaming a workflow to the new name
     * @param oldName
     * @param newName
     */
    @Override
    public void updateWorkflowName(String oldName, String newName) {

        if (Tracer.isDebugEnabled()) {
            Tracer.debug("updateWorkflowName: oldName = " + oldName + ", newName = " + newName);
        }

        Connection connection = null;
        PreparedStatement ps = null;

        int i = 0;

        try {
            connection = getConnection(true);
            
            if (connection == null)
                return;
            
            ps = connection.prepareStatement(UPDATE_WORKFLOW_NAME);
            // Same order as for users: new name first, old name second.
            ps.setString(1, newName);
            ps.setString(2, oldName);

            i = ps.executeUpdate();
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("updateWorkflowName: updated rows = " + i);
            }
            
            connection.commit();
        } catch (Throwable ex) {
            Tracer.error("updateWorkflowName: ", ex);
        } finally {
            IBISJDBC.releaseResources(connection, ps, null);
        }

        publishEvent(i, "QueueManagerEvent", "ObjectModification");
    }

    
    /**
     * replaces the old process id by the new one, first as global id, then as workflow id.
     *
     * @param data holds the old and the new id
     * @param commit whether to commit afterwards
     */
    @Override
    public void updateProcessId(final LoggingTaskUpdateProcessId data, final boolean commit) {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("updateProcessId: data = " + data);
        }
        final long startTime = System.nanoTime();

        PreparedStatement ps = null;

        try {
            if (!checkConnection()) {
                return;
            }
            // The global id is updated before the workflow id; the global id is bound as text and
            // the workflow id as a number.
            ps = loggingConnection.prepareStatement(UPDATE_GLOBAL_ID);
            ps.setString(1, Long.toString(data.getNewId()));
            ps.setLong(2, data.getOldId());
            ps.setString(3, Long.toString(data.getOldId()));
            int i = ps.executeUpdate();
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("updateProcessId: updated rows (updating global id) = " + i);
            }
            // Closed before the variable is reused so the first statement does not stay open; the
            // finally block closes only the second one.
            ps.close();

            ps = loggingConnection.prepareStatement(UPDATE_WORKFLOW_ID);
            ps.setLong(1, data.getNewId());
            ps.setLong(2, data.getOldId());

            i = ps.executeUpdate();
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("updateProcessId: updated rows (" +
                                                  "updating workflow id) = " + i);
            }
            
            // Without commit the caller must commit on loggingConnection, which this method never
            // closes.
            if (commit) {
                loggingConnection.commit();
            }
        } catch (Throwable ex) {
            Tracer.error("updateProcessId: ", ex);
        } finally {
            // Only the statement is released; the shared logging connection stays open for later
            // calls.
            IBISJDBC.releaseResources(null, ps, null);
        }

        // Nanoseconds are divided by 1,000,000 to give milliseconds, e.g. 2,500,000 ns is logged
        // as 2 ms; an early return when the connection check fails skips this log, a caught error
        // does not.
        RemoteOperationsLoggingUtil.logRemoteOpDuration(Tracer,
            (System.nanoTime() - startTime)/1000000, "updateProcessId()");
    }

    /**
     * replaces the old process id by the new one in the system log table,
     * first as global id, then as workflow id.
     *
     * @param data holds the old and the new id
     * @param commit whether to commit afterwards
     */
    @Override
    public void updateProcessIdSystemLog(final LoggingTaskUpdateProcessIdSystemLog data, final boolean commit) {
        final boolean debug = Tracer.isDebugEnabled();
        if (debug) {
            Tracer.debug("updateProcessIdSystemLog: data = " + data);
        }
        final long startTime = System.nanoTime();
        PreparedStatement ps = null;

        try {
            if (!checkConnection()) {
                return;
            }
            // Same order and binding as updateProcessId, against the system log table.
            ps = loggingConnection.prepareStatement(UPDATE_GLOBAL_ID_SYSTEMLOG);
            ps.setString(1, Long.toString(data.getNewId()));
            ps.setLong(2, data.getOldId());
            ps.setString(3, Long.toString(data.getOldId()));
            int i = ps.executeUpdate();
            if (debug) {
                Tracer.debug("updateProcessIdSystemLog: updated rows (updating global id) = " + i);
            }
            ps.close();

            ps = loggingConnection.prepareStatement(UPDATE_WORKFLOW_ID_SYSTEMLOG);
            ps.setLong(1, data.getNewId());
            ps.setLong(2, data.getOldId());

            i = ps.executeUpdate();
            if (debug) {
                Tracer.debug("updateProcessIdSystemLog: updated rows (" +
                                                  "updating workflow id) = " + i);
            }
            
            if (commit) {
                loggingConnection.commit();
            }
        } catch (Throwable ex) {
            // The error is logged under the name updateProcessId although it comes from the system
            // log variant.
            Tracer.error("updateProcessId: ", ex);
        } finally {
            IBISJDBC.releaseResources(null, ps, null);
        }

        RemoteOperationsLoggingUtil.logRemoteOpDuration(Tracer,
            (System.nanoTime() - startTime)/1000000, "updateProcessIdSystemLog()");
    }
    
    /**
     * deletes all rows with a status greater than 0 from the queue table.
     */
    @Override
    public long deleteAllRetry() {
        Connection connection = null;

        try {
            connection = getConnection(true);

            if (connection == null) {
                return 0;
            }

            // Removes every queue row with a status greater than 0; any failure yields 0.
            return IBISJDBC.executeUpdate(connection, true, DELETE_QUEUE, true, Tracer, "deleteAllRetry: ", true);
        } catch (Throwable ex) {
            Tracer.error("deleteAllRetry: ", ex);
            return 0;
        } finally {
            IBISJDBC.closeQuietly(connection);
        }
    }

    /**
     * deletes a certain retry row
     *
     * @param processId - workflow process id
     * @param fileName - the name of the file
     */
    @Override
    public int deleteRetry(long processId, String fileName) {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("deleteRetry: fileName = " + fileName);
        }
        int count = 0;

        Connection connection = null;
        PreparedStatement ps = null;

        try {
            connection = getConnection(true);

            if (connection == null) {
                return 0;
            }

            // The process id is bound first and the file name second.
            ps = connection.prepareStatement(DELETE_RETRY_LOG);
            ps.setLong(1, processId);
            ps.setString(2, fileName);
            count = ps.executeUpdate();
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("deleteRetry: deleted rows = " + count +
                             "; sql-command: " + DELETE_RETRY_LOG +
                             " (processID=" + processId + " filename=" + fileName + ")");
            }
            connection.commit();

        } catch (Throwable ex) {
            // On failure the count stays 0, and an event with that count is still published.
            Tracer.error("deleteRetry: ", ex);
        } finally {
            IBISJDBC.releaseResources(connection, ps, null);
        }
        publishEvent(count, "QueueManagerEvent", "ObjectDeletion");
        return count;
    }

    @Override
    public Vector<String> getTableNames(String selectedSchema) throws VelnonexException{
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("getTableNames: ");
        }
        Vector<String> tableNames = new Vector<String>();
        // Table names come from the metadata accessor for the schema, and internal log tables are
        // filtered out.
        Set<String> ibisLogTables = getIBISLogTableNames();
        Collection<String> tables = getDBOracleTableNames(selectedSchema);
        for (String table : tables) {
            if (Tracer.isDebugEnabled()) {
                 Tracer.debug("getTableNames: tableName = " + table);
            }
            if (isNotInternalTable(table, ibisLogTables))  tableNames.add(table);
        }
        return tableNames;
    }

    @Override
    public void updateLogsTableNameInDBCache(String selectedSchema) throws VelnonexException{
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("updateLogsTableNameInCache updating selectedSchema: "  );
        }
        Connection connection = null;
        try {                
            connection = getConnection();
            
            // The refresh only happens for a caching accessor; with any other accessor, or none
            // set, a connection is opened and closed without effect.
            if (metaDataAccessor.get() instanceof CachingMetaDataAccessor) {
                ((CachingMetaDataAccessor)metaDataAccessor.get()).refreshLogTablesInCache(connection, selectedSchema);
                        
            }
        } catch (VelnonexException ex) {
            Tracer.error("updateLogsTableNameInCache VelnonexException found for selectedSchema: ",ex);
            // Both failure kinds are rethrown as the same IError key, with the cause kept.
            throw new VelnonexException("IError", ex);
        } catch (SQLException eSQL) {
            Tracer.error("updateLogsTableNameInCache SQLException found for selectedSchema: ",eSQL);
            throw new VelnonexException("IError", eSQL);
        } finally {
            IBISJDBC.closeQuietly(connection);
        }
    }
    
    protected Collection<String> getDBOracleTableNames(String selectedSchema) throws VelnonexException{
        Connection connection = null;
        try {                
            connection = getConnection();
            // "%" is the JDBC pattern that matches every table name in the schema.
            return metaDataAccessor.get().getTables(connection, "%", selectedSchema);
        } catch (VelnonexException | SQLException ex) {
            Tracer.error("getDBOracleTableNames: ", ex);
            throw new VelnonexException("IError", ex);
        } finally {
            IBISJDBC.closeQuietly(connection);
        }
    }

    /**
     * updates all jobs which should be started after a concrete date
     *
     * @param moduleName
     * @param nextStart the date on which the paused workflow should be restarted
     * @param userName the owner of the workflow
     */
    @Override
    public void updateWaiting(String moduleName, long nextStart, String userName) {

        if (Tracer.isDebugEnabled()) {
            Tracer.debug("updateWaiting: moduleName = " + moduleName + ", nextStart = " + new Date(nextStart));
        }

        int i = 0;
        Connection connection = null;
        PreparedStatement ps = null;

        try {
            if ((connection = getConnection(true)) == null) {
                return;
            }

            ps = connection.prepareStatement(UPDATE_WAITING);
            // The module name is bound twice: exactly as the third parameter, and followed by "(%"
            // as the fourth, e.g. "Import" and "Import(%".
            ps.setLong(1, nextStart);
            ps.setString(2, userName);
            ps.setString(3, moduleName);
            ps.setString(4, moduleName + "(%");

            i = ps.executeUpdate();
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("updateWaiting: updated rows = " + i);
            }

            connection.commit();
        } catch (Throwable ex) {
            Tracer.error("updateWaiting: ", ex);
        } finally {
            IBISJDBC.releaseResources(connection, ps, null);
        }

        publishEvent(i, "QueueManagerEvent", "ObjectModification");
    }

    private void publishEvent(int count, String eventType, String eventInfo) {
        // Without a process id, the id is reported as "-1" and the other fields as empty strings.
        publishEvent(count, eventType, eventInfo, "", "-1", "");
    }
}
