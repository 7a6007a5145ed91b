package com.velnonex.ibis.server.log;

import com.google.common.base.Joiner;
import com.velnonex.ibis.common.database.DatabaseProductName;
import com.velnonex.ibis.server.data.QueueData;
import com.velnonex.ibis.server.utils.ServerConfigurationHandler;
import com.velnonex.ibis.utils.IBISFileHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.jdbc.IBISJDBC;
import com.velnonex.ibis.utils.property.type.MapProperty;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Vector;
import javax.naming.NamingException;
import javax.sql.DataSource;

/**
 * Log database access through JDBC. Connections come from the data source on each call and are
 * closed by the code that asked for them.
 */
public class IBISGenericLogsDAO implements IBISLogsDAO {

    private static final IBISTracer Tracer = IBISTracer.getTracer(IBISGenericLogsDAO.class);

    /** Titles for userdefined columns in the systemlog tab */
    public static final String[] userDefinedColumnNamesSystem = new String[] {"", "", "", "", "" };

    /** Titles for userdefined columns in the queue tab */
    public static final String[] userDefinedColumnNamesQueue = new String[] {"", "", "", "", "" };

    /**
     * True until setUserDefinedColumns finds a non-empty queue column name.
     */
    public static boolean isUserDefinedColumnNamesQueueEmpty = true;

    /**
     * True until setUserDefinedColumns finds a non-empty system log column name.
     */
    public static boolean isUserDefinedColumnNamesSystemEmpty = true;

    protected static final String SELECT_ALL_QUEUE_LOG = VelnonexQueueTableDef.selectAllQueueLogStatement();

    protected static final String SELECT_QUEUE_LOG = VelnonexQueueTableDef.selectQueueLogStatement();

    /**
     * Has no WHERE clause and removes every key manager row.
     */
    protected static final String DELETE_ALL_KEY_MANAGER = "DELETE FROM " + VelnonexKeyManagerTableDef.tableName();

    private DataSource dataSource;

    /**
     * Committed and closed by closeConnections(), then set to null.
     */
    Connection loggingConnection;

    /**
     * Checked by getConnection(boolean) to run init only while false.
     */
    private boolean initialized = false;

    private boolean isOfflineSession = false;

    /**
     * Here we create Logdatabase Indizes for fast retriving of information
     */
    public void createLogIndizes() {
        //drop index first, if it exists
        try
        {
            // The two workflow indexes on (workflowId, endTime) and (workflowId) are dropped
            // before the (workflowId, childSection) index is looked for and created further down.
            IBISJDBC.dropIndex(getConnection(), true, VelnonexWorkflowTableDef.tableName(),
                new String[]{VelnonexWorkflowTableDef.IS_WORKFLOW_ID.columnName(), VelnonexWorkflowTableDef.IS_END_TIME.columnName()}, false, Tracer,
                "IBISGenericLogsDAO.createLogIndizes:");
        }
        catch(Throwable t)
        {
            // Each index step has its own try block, so one failing step does not stop the rest;
            // failures are logged only when debug is enabled and are otherwise silent.
            if(Tracer.isDebugEnabled()) {
                Tracer.error("createLogIndizes():dropIndex", t);
            }
        }

        try
        {
            IBISJDBC.dropIndex(getConnection(), true, VelnonexWorkflowTableDef.tableName(),
                new String[]{VelnonexWorkflowTableDef.IS_WORKFLOW_ID.columnName()}, false, Tracer,
                "IBISGenericLogsDAO.createLogIndizes:");
        }
        catch(Throwable t)
        {
            if(Tracer.isDebugEnabled()) {
                Tracer.error("createLogIndizes():dropIndex", t);
            }
        }

        try
        {
            //ensure we do have a non-unique index on log table
            if (null == IBISJDBC.findIndex(getConnection(), true, VelnonexLogTableDef.tableName(),
                new String[]{VelnonexLogTableDef.IS_WORKFLOW_ID.columnName()}, false, Tracer,
                "IBISGenericLogsDAO.createLogIndizes:"))
            {
                IBISJDBC.createIndex(getConnection(), true, VelnonexLogTableDef.tableName(), VelnonexLogTableDef.IS_WORKFLOW_ID.columnName(), false, "logIndex", Tracer,
                    "IBISGenericLogsDAO.createLogIndizes:");
            }
        }
        catch(Throwable t)
        {
            if(Tracer.isDebugEnabled()) {
                Tracer.error("createLogIndizes()", t);
            }
        }

        Connection connection = null;
        String dbName = "";

        try {
            connection = getConnection();

            // A null connection returns here and skips every index step below, including the
            // workflow, queue and system statistic indexes, not only the Oracle one.
            if (connection == null) {
                return;
            }
            // If this throws, dbName stays empty, so only the Oracle end time index is skipped and
            // the later steps still run.
            dbName = IBISJDBC.guessDatabaseType(connection.getMetaData()).toString();
        } catch (Throwable t) {
            if(Tracer.isDebugEnabled()) {
                Tracer.error("createLogIndizes()", t);
            }
        } finally {
            IBISJDBC.closeQuietly(connection);
        }

        try {
            //ensure we do have an end time index on log table (Oracle only)
            if (null == IBISJDBC.findIndex(getConnection(), true, VelnonexLogTableDef.tableName(),
                new String[]{VelnonexLogTableDef.IS_ENDTIME.columnName()}, false, Tracer,
                "IBISGenericLogsDAO.createLogIndizes:"))
            {
                // The end time index is created only when a CREATE_INDEX statement is set and the
                // database is detected as Oracle; other databases never get it.
                if (StringUtil.isSet(QueryDataSystemLog.CREATE_INDEX) && StringUtil.isSet(dbName) && DatabaseProductName.ORACLE.toString().equalsIgnoreCase(dbName)) {
                    IBISJDBC.createIndex(getConnection(), true, QueryDataSystemLog.CREATE_INDEX, Tracer, "IBISGenericLogsDAO.createLogIndizes:");
                }
            }
        } catch (Throwable t) {
            if(Tracer.isDebugEnabled()) {
                Tracer.error("createLogIndizes()", t);
            }
        }

        try
        {
            //ensure we do have a non-unique index on workflow table
            if (null == IBISJDBC.findIndex(getConnection(), true, VelnonexWorkflowTableDef.tableName(),
                new String[]{VelnonexWorkflowTableDef.IS_WORKFLOW_ID.columnName(), VelnonexWorkflowTableDef.IS_CHILD_SECTION.columnName()}, false, Tracer,
                "IBISGenericLogsDAO.createLogIndizes:"))
            {

                // Builds the column list for a two-column index, e.g. "<workflowId column> ASC
                // ,<childSection column> ASC ".
                String indexString = Joiner.on(",")
                    .join(new String[] {VelnonexWorkflowTableDef.IS_WORKFLOW_ID.columnName() + " ASC ", VelnonexWorkflowTableDef.IS_CHILD_SECTION.columnName() + " ASC "});
                IBISJDBC.createIndex(getConnection(), true, VelnonexWorkflowTableDef.tableName(), indexString, false, "workflowIndex_id_childSection", Tracer,
                    "IBISGenericLogsDAO.createLogIndizes:");
            }
        }
        catch(Throwable t)
        {
            if(Tracer.isDebugEnabled()) {
                Tracer.error("createLogIndizes()", t);
            }
        }

        try
        {
            //ensure we do have a non-unique index on queue table
            if (null == IBISJDBC.findIndex(getConnection(), true, VelnonexQueueTableDef.tableName(),
                new String[]{VelnonexQueueTableDef.IS_WORKFLOW_ID.columnName()}, false, Tracer,
                "IBISGenericLogsDAO.createLogIndizes:"))
            {
                IBISJDBC.createIndex(getConnection(), true, VelnonexQueueTableDef.tableName(), VelnonexQueueTableDef.IS_WORKFLOW_ID.columnName(), false, "queueIndex", Tracer,
                    "IBISGenericLogsDAO.createLogIndizes:");
            }
        }
        catch(Throwable t)
        {
            if(Tracer.isDebugEnabled()) {
                Tracer.error("createLogIndizes()", t);
            }
        }

        try
        {
            //ensure we do have a non-unique index on system statistic table
            if (null == IBISJDBC.findIndex(getConnection(), true, VelnonexSystemStatisticLogTableDef.tableName(),
                new String[]{VelnonexSystemStatisticLogTableDef.IS_LOG_TIME.columnName()}, false, Tracer,
                "IBISGenericLogsDAO.createLogIndizes:"))
            {

                IBISJDBC.createIndex(getConnection(), true, VelnonexSystemStatisticLogTableDef.tableName(), VelnonexSystemStatisticLogTableDef.IS_LOG_TIME.columnName(), false, "systemStatisticIndex",
                    Tracer, "IBISGenericLogsDAO.createLogIndizes:");
            }
        }
        catch(Throwable t)
        {
            if(Tracer.isDebugEnabled()) {
                Tracer.error("createLogIndizes()", t);
            }
        }
    }

    /**
     * Here we drop Logdatabase Indizes
     */
    @Override
    public void dropLogIndizes() throws VelnonexException {
        try
        {
            IBISJDBC.dropIndex(getConnection(), true, VelnonexWorkflowTableDef.tableName(),
                new String[]{VelnonexWorkflowTableDef.IS_WORKFLOW_ID.columnName(), VelnonexWorkflowTableDef.IS_END_TIME.columnName()}, false, Tracer,
                "IBISGenericLogsDAO.dropLogIndizes:");
        }
        catch(SQLException e)
        {
            if(Tracer.isDebugEnabled()) {
                Tracer.debug("dropLogIndizes()", e);
            }
        }

        try
        {
            IBISJDBC.dropIndex(getConnection(), true, VelnonexLogTableDef.tableName(),
                new String[]{VelnonexLogTableDef.IS_WORKFLOW_ID.columnName()}, false, Tracer,
                "IBISGenericLogsDAO.dropLogIndizes:");
        }
        catch(SQLException e)
        {
            if(Tracer.isDebugEnabled()) {
                Tracer.debug("dropLogIndizes()", e);
            }
        }

        try
        {
            IBISJDBC.dropIndex(getConnection(), true, VelnonexWorkflowTableDef.tableName(),
                new String[]{VelnonexWorkflowTableDef.IS_WORKFLOW_ID.columnName()}, false, Tracer,
                "IBISGenericLogsDAO.dropLogIndizes:");
        }
        catch(SQLException e)
        {
            if(Tracer.isDebugEnabled()) {
                Tracer.debug("dropLogIndizes()", e);
            }
        }

        try
        {
            // These literal column names must match the columns indexed in createLogIndizes, or
            // the index is not found and stays in place.
            IBISJDBC.dropIndex(getConnection(), true, VelnonexQueueTableDef.tableName(),
                new String[]{"is_workflowId"}, false, Tracer,
                "IBISGenericLogsDAO.dropLogIndizes:");
        }
        catch(SQLException e)
        {
            if(Tracer.isDebugEnabled()) {
                Tracer.debug("dropLogIndizes()", e);
            }
        }

        try
        {
            IBISJDBC.dropIndex(getConnection(), true, VelnonexSystemStatisticLogTableDef.tableName(),
                new String[]{"is_logTime"}, false, Tracer,
                "IBISGenericLogsDAO.dropLogIndizes:");
        }
        catch(SQLException e)
        {
            if(Tracer.isDebugEnabled()) {
                Tracer.debug("dropLogIndizes()", e);
            }
        }
    }

    /**
     * Deletes all entries in the log, queue and workflow tables whose workflow id is
     * greater than the value "WorkflowIdCounter" in IBISROOT/conf/ibis_id.xml,
     * and all key manager entries.
     */
    private void cleanOldDB(String ibis_root) {
        if(Tracer.isDebugEnabled()) {
            Tracer.debug("cleanOldDB:");
        }
        Connection connection = null;
        try {
            //LOGIC TO FIND WORKFLOW COUNTER
            File f = new File(ibis_root + File.separator + "conf" + File.separator + "ibis_id.xml");
            // A missing file, an empty WorkflowIdCounter element or a counter of 0 leaves id at 0,
            // and nothing is deleted.
            long id = 0;
            if (f.exists()) {
                String s = IBISFileHandler.parseXMLFileAndGetTextForElement(f.getAbsolutePath(), "WorkflowIdCounter");
                if (s != null && !s.isEmpty()) {
                    // A non-numeric counter throws NumberFormatException, which the Throwable
                    // catch below logs; nothing is deleted.
                    id = Long.parseLong(s);
                }
            }
            if(Tracer.isDebugEnabled()) {
                Tracer.debug("cleanOldDB: id = " + id);
            }
            if (id == 0) {
                if(Tracer.isDebugEnabled()) {
                    Tracer.debug("cleanOldDB: id == 0, return");
                }
                return;
            }
            connection = getConnection(true);
            if (connection == null) {
                if(Tracer.isDebugEnabled()) {
                    Tracer.debug("cleanOldDB: connection == null, return");
                }
                return;
            }
            // Only the active node coordinator deletes; other nodes open and close the connection
            // without changing anything.
            if (isActiveNodeCoordinator()) {
                // Rows up to and including the counter are kept, e.g. with counter 500 the row
                // with workflow id 501 is removed and 500 stays. The id is a long, so only digits
                // reach the SQL text.
                IBISJDBC.executeUpdate(connection, false, "DELETE FROM " + VelnonexLogTableDef.tableName() + " WHERE " + VelnonexLogTableDef.IS_WORKFLOW_ID + " > " + id, true, Tracer, "cleanOldDB:", true);
                IBISJDBC.executeUpdate(connection, false, "DELETE FROM " + VelnonexQueueTableDef.tableName() + " WHERE " + VelnonexQueueTableDef.IS_WORKFLOW_ID + " > " + id, true, Tracer, "cleanOldDB:", true);
                IBISJDBC.executeUpdate(connection, false, "DELETE FROM " + VelnonexWorkflowTableDef.tableName() + " WHERE " + VelnonexWorkflowTableDef.IS_WORKFLOW_ID + " > " + id, true, Tracer, "cleanOldDB:", true);
                // Key manager rows are removed completely, whatever the counter value, once the
                // counter is non-zero.
                IBISJDBC.executeUpdate(connection, false, DELETE_ALL_KEY_MANAGER, true, Tracer, "cleanOldDB:", true);
            }
        } catch (Throwable ex) {
            Tracer.error("cleanOldDB: ignore", ex);
            return;
        } finally {
            IBISJDBC.closeQuietly(connection);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void deleteAllKeyManager() {
        delete(DELETE_ALL_KEY_MANAGER);
    }

    /**
     * This method truncates the log, queue and workflow tables
     */
    @Override
    public void deleteAllVelnonexWorkflows() {
        if(Tracer.isDebugEnabled()) {
            Tracer.debug("deleteAllVelnonexWorkflows()");
        }
        Connection con = null;
        try {
            con = getConnection(true);
            if (con == null) {
                if(Tracer.isDebugEnabled()) {
                    Tracer.debug("deleteAllVelnonexWorkflows: connection == null, return");
                }
                return;
            }
            // Each table is truncated by its own statement; if one fails, the tables after it are
            // not truncated and the error is only logged.
            IBISJDBC.executeUpdate(con, false, "TRUNCATE TABLE " + VelnonexLogTableDef.tableName(), true, Tracer, "deleteAllVelnonexWorkflows", true);
            IBISJDBC.executeUpdate(con, false, "TRUNCATE TABLE " + VelnonexQueueTableDef.tableName(), true, Tracer, "deleteAllVelnonexWorkflows", true);
            IBISJDBC.executeUpdate(con, false, "TRUNCATE TABLE " + VelnonexWorkflowTableDef.tableName(), true, Tracer, "deleteAllVelnonexWorkflows", true);
        } catch (Exception ex) {
            Tracer.error("Failed to truncate workflow tables", ex);
            return;
        } finally {
            IBISJDBC.closeQuietly(con);
        }
    }

    /**
     * Finalizes (destroys) this server instance and closes its connections
     */
    @Override
    protected void finalize() {
        if(Tracer.isDebugEnabled()) {
            Tracer.debug("finalize: ");
        }
        // Relies on closeConnections() tolerating repeated calls, since it may already have been
        // called explicitly.
        closeConnections();
    }

    /**
     * Closes the resources connected to this server instance
     */
    @Override
    public void closeConnections() {
        if(Tracer.isDebugEnabled()) {
            Tracer.debug("closeConnections: ");
        }
        // A pending transaction on the logging connection is committed before closing; a failed
        // commit still leads to the close in the finally block.
        if (loggingConnection != null) {
            try {
                if (!loggingConnection.isClosed()) {
                    loggingConnection.commit();
                }
            } catch (SQLException ex) {
                Tracer.error("closeConnections: error during commit, ignore ", ex);
            } finally {
                try {
                    if (!loggingConnection.isClosed()) {
                        IBISJDBC.closeQuietly(loggingConnection);
                    }
                    // The field is cleared only when isClosed() does not throw, so a later call
                    // may try again.
                    loggingConnection = null;
                } catch (SQLException ex) {
                    Tracer.error("closeConnections: error during commit, ignore ", ex);
                }
            }
        }
        if (dataSource == null) {
            if(Tracer.isDebugEnabled()) {
                Tracer.debug("closeConnections: connections already closed");
            }
            return;
        }
        // Only a LogsDBDataSource is closed, unbound from JNDI and cleared; any other data source
        // stays set, so repeated calls reach this point again.
        if (dataSource instanceof LogsDBDataSource) {
            ((LogsDBDataSource)dataSource).closeConnections();
            try {
                unbindFromJNDIContext();
            } catch (NamingException e) {
                Tracer.debug("Error while unbinding IBISLOGSDB datasource from JNDI context", e);
            }
            dataSource = null;
        }
    }

    /* ---------------------------
     * methods connecting to the DB
     * ---------------------------
     */
    /**
     * Returns an OPEN connection from the ConnectionPool
     * Please do not forget to close() the connection!
     *
     * @return the open connection.
     */
    public Connection getConnectionFromDataSource() throws VelnonexException {
        if(Tracer.isDebugEnabled()) {
            Tracer.debug("getConnectionFromDataSource:");
        }
        if (dataSource == null) {
            // Without a data source no connection can be made, so this is reported as a connection
            // failure.
            throw new VelnonexException("DBConnectorConnectionFailed", new IllegalStateException("ConnectionPool is null"));
        }
        try {
            // The caller owns the returned connection and must close it.
            Connection connection = dataSource.getConnection();
            return connection;
        } catch (SQLException ex) {
            Tracer.error("getConnectionFromDataSource: ", ex);
            throw new VelnonexException("DBConnectorConnectionFailed", ex);
        }
    }

    /**
     * Returns an OPEN connection from the ConnectionPool
     * If you want to explicitely close the connection, please use:
     *              conn.close()
     *              or
     *              IBISJDBC.closeQuietly(connection)
     *
     * @return the open connection.
     */
    @Override
    public Connection getConnection() throws VelnonexException {
        return getConnection(false);
    }

    /**
     * @see #getConnection()
     * @param useTimeOut currently not evaluated
     * @return the open connection
     * @throws VelnonexException
     */
    public Connection getConnection(boolean useTimeOut) throws VelnonexException {

        // The first connection request runs init lazily with the stored offline flag.
        if (!initialized) {
            init(isOfflineSession);
        }
        Connection connection = getConnectionFromDataSource();
        // Callers get null back here only with a warning, so every caller checks for null before
        // use.
        if (connection == null) {
            Tracer.warn("getConnection: Broken connection to log database, connection = null");
        }
        return connection;
    }

    /* ---------------------------
     * methods for logging workflow
     * ---------------------------
     */
    /**
     * Updates userDefinedColumnNamesQueue & userDefinedColumnNamesSystem from the configured MapProperty
     * and updates isUserDefinedColumnNamesQueueEmpty, isUserDefinedColumnNamesSystemEmpty
     */
    @Override
    public void setUserDefinedColumns() {
        if(Tracer.isDebugEnabled()) {
            Tracer.debug("setUserDefinedColumns:");
        }
        initServerConfigurationIfNeeded();
        MapProperty mp = ServerConfiguration.getUserDefinedColumnsProperties();
        //System Tab
        userDefinedColumnNamesSystem[0] = mp.get("SystemLog1").getStringValue().trim();
        userDefinedColumnNamesSystem[1] = mp.get("SystemLog2").getStringValue().trim();
        userDefinedColumnNamesSystem[2] = mp.get("SystemLog3").getStringValue().trim();
        userDefinedColumnNamesSystem[3] = mp.get("SystemLog4").getStringValue().trim();
        userDefinedColumnNamesSystem[4] = mp.get("SystemLog5").getStringValue().trim();
        //Queue Tab
        userDefinedColumnNamesQueue[0] = mp.get("QueueManager1").getStringValue().trim();
        userDefinedColumnNamesQueue[1] = mp.get("QueueManager2").getStringValue().trim();
        userDefinedColumnNamesQueue[2] = mp.get("QueueManager3").getStringValue().trim();
        userDefinedColumnNamesQueue[3] = mp.get("QueueManager4").getStringValue().trim();
        userDefinedColumnNamesQueue[4] = mp.get("QueueManager5").getStringValue().trim();
        //Set empty values
        isUserDefinedColumnNamesQueueEmpty = true;
        isUserDefinedColumnNamesSystemEmpty = true;
        // One loop index covers both arrays, so they must keep the same length.
        for (int i = 0; i < userDefinedColumnNamesSystem.length; i++) {
            if(Tracer.isDebugEnabled()) {
                Tracer.debug("setUserDefinedColumns: system " + i + " = " + userDefinedColumnNamesSystem[i]);
                Tracer.debug("setUserDefinedColumns: queue " + i + " = " + userDefinedColumnNamesQueue[i]);
            }

            if (isUserDefinedColumnNamesQueueEmpty) {
                isUserDefinedColumnNamesQueueEmpty = userDefinedColumnNamesQueue[i].isEmpty();
            }

            if (isUserDefinedColumnNamesSystemEmpty) {
                isUserDefinedColumnNamesSystemEmpty = userDefinedColumnNamesSystem[i].isEmpty();
            }
        }

        if(Tracer.isDebugEnabled()) {
            Tracer.debug("setUserDefinedColumns: isUserDefinedColumnNamesQueueEmpty = " + isUserDefinedColumnNamesQueueEmpty + ", isUserDefinedColumnNamesSystemEmpty ="
                + isUserDefinedColumnNamesSystemEmpty);
        }
    }

    private static void initServerConfigurationIfNeeded() {
        // A failed initialization is only logged at debug level; setUserDefinedColumns then reads
        // the properties anyway.
        if (!ServerConfiguration.isInitialized()) {
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("setUserDefinedColumns: initializing ServerConfiguration...");
            }
            try {
                ServerConfiguration.initialize(ServerConfigurationHandler.createFromDefaultDataFacade());
            } catch (Throwable t) {
                if (Tracer.isDebugEnabled()) {
                    Tracer.debug("setUserDefinedColumns: error initializing ServerConfiguration", t);
                }
            }
        }
    }

    /**
     * Retrieve all queue log info and write it into the cache,
     * keyed by the process id
     */
    @Override
    public void getQueueLogData(HashMap<String, Vector<QueueData>> dbCache) {
        if(Tracer.isDebugEnabled()) {
            Tracer.debug("getQueueLogData:");
        }
        Connection connection = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            connection = getConnection();
            if (connection == null) {
                Tracer.warn("getQueueLogData: Broken connection to log database, connection == null");
                return;
            }
            ps = connection.prepareStatement(SELECT_ALL_QUEUE_LOG);
            rs = ps.executeQuery();
            // Rows are grouped by process id as a decimal string, e.g. process 42 goes under "42",
            // in query result order.
            while (rs.next()) {
                QueueData qd = createQueueDataFromQueueLogResultSet(rs);
                String wId = Long.toString(qd.getProcessId());
                if (!dbCache.containsKey(wId)) {
                    dbCache.put(wId, new Vector<QueueData>());
                }
                dbCache.get(wId).add(qd);
            }
        } catch (Throwable ex) {
            // On failure the rows already read stay in the cache, so it may be partly filled.
            Tracer.error("getQueueLogData: ", ex);
            return;
        } finally {
            IBISJDBC.releaseResources(connection, ps, rs);
        }
    }

    /**
     * Retrieve the queue log entries of the given process;
     * errors are thrown only if reportError is set
     */
    public Vector<QueueData> getQueueLogData(long processId, boolean reportError) throws VelnonexException{
        if(Tracer.isDebugEnabled()) {
            Tracer.debug("getQueueLogData: processId = " + processId);
        }
        Vector<QueueData> logs = new Vector<QueueData>();
        Connection connection = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            connection = getConnection();
            if (connection == null) {
                Tracer.warn("getQueueLogData: Broken connection to log database, connection == null");
                return logs;
            }

            ps = connection.prepareStatement(SELECT_QUEUE_LOG);
            // The single parameter of SELECT_QUEUE_LOG is the process id.
            ps.setLong(1, processId);
            rs = ps.executeQuery();
            while (rs.next()) {
                logs.add(createQueueDataFromQueueLogResultSet(rs));
            }
        } catch (Throwable ex) {
            Tracer.error("getQueueLogData: ", ex);
            // Without reportError the rows read before the failure are returned, possibly none.
            if(reportError){
                throw new VelnonexException("Error in connecting to logs DB : ", ex);
            }
        } finally {
            IBISJDBC.releaseResources(connection, ps, rs);
        }
        if(Tracer.isDebugEnabled()) {
            Tracer.debug("getQueueLogData: return logs = " + logs + " report error : " + reportError);
        }
        return logs;
    }

    /** {@inheritDoc} */
    @Override
    public Vector<QueueData> getQueueLogData(long processId) {
        Vector<QueueData> logs = new Vector<QueueData>();
        try {
            // Passing false means no failure escapes; an empty or partial vector is returned
            // instead.
            logs = getQueueLogData(processId, false);
        }
        catch (VelnonexException ex) {
            Tracer.error("getQueueLogData: ", ex);
        }
        if(Tracer.isDebugEnabled()) {
            Tracer.debug("getQueueLogData: return logs = " + logs);
        }
        return logs;
    }

}
