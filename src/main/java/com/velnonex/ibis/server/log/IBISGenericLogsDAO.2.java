package com.velnonex.ibis.server.log;

import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.cluster.NodeConfiguration;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.jdbc.IBISJDBC;
import com.velnonex.ibis.utils.query.CachingMetaDataAccessor;
import com.velnonex.ibis.utils.query.CaseAwareComponentFactory;
import com.velnonex.ibis.utils.query.MetaDataAccessor;
import com.velnonex.ibis.utils.query.MetaDataAccessorImpl;
import com.velnonex.ibis.utils.query.QualifiedColumnNameBuilder;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.sql.DataSource;

/**
 * Logs DB access: sets up and binds the logs data source in JNDI, creates missing log tables and
 * indexes, applies the column and table patches from patchLogsDB.xml, and owns the executor used
 * for the entries limiter.
 */
public class IBISGenericLogsDAO implements IBISLogsDAO {
    private static final IBISTracer Tracer = IBISTracer.getTracer(IBISGenericLogsDAO.class);
    public static IBISEntriesLimiter entriesLimiter;
    private DataSource dataSource;

    private final LogsDBConfiguration logsDBConfig;
    private final NodeConfiguration nodeConfiguration;
    /**
     * Single thread, so limiter tasks submitted to it run one at a time in submission order. Owned
     * by this DAO and stopped only through shutDown.
     */
    private final ExecutorService entriesLimiterExecutorService = Executors.newSingleThreadExecutor();


    /**
     * The caching accessor is tied to the schema that is current on this connection when it is
     * created.
     */
    MetaDataAccessor createMetaDataAccessor(final Connection connection) throws SQLException {
        final QualifiedColumnNameBuilder qualifiedColumnNameBuilder = CaseAwareComponentFactory.getInstance()
            .createQualifiedColumnNameBuilder(connection);
        return new CachingMetaDataAccessor(
            new MetaDataAccessorImpl(),
            qualifiedColumnNameBuilder,
            IBISJDBC.getCurrentSchema(connection));
    }

    public void shutDown() {
        shutDownDeleteExecutorService();
    }

    private void shutDownDeleteExecutorService() {
        // Guarded so a repeated shutDown does not wait again. The wait is at most 5 seconds, and
        // its result is ignored, so tasks still running after that are not cancelled here.
        if (!entriesLimiterExecutorService.isShutdown()) {
            entriesLimiterExecutorService.shutdown();
            try {
                entriesLimiterExecutorService.awaitTermination(5, TimeUnit.SECONDS);
            } catch (InterruptedException theException) {
                Tracer.warn("Exception while shutting down delete executor service!", theException);
            }
        }
    }

    /**
     * entriesLimiter is a public static field assigned elsewhere. If it is still null, the
     * listener is not registered and only an error is logged.
     */
    public static void installActiveNodeChangeListenerForEntriesLimiter() {
        if (entriesLimiter != null) {
            entriesLimiter.registerActiveNodeChangeListener();
        } else {
            Tracer.error("installEntriesLimiterOnActiveNodeChangeListener: entriesLimiter null");
        }
    }

    @Override
    public LogsDBConfiguration getLogsDBConfig() {
        return logsDBConfig;
    }

    /**
     * Lookup order: the name this method binds, then the node's configured location, then a new
     * LogsDBDataSource. An object already bound under "/ibis/jdbc/IBISLOGSDB" is returned as is,
     * without init or rebinding. Synchronized so concurrent callers cannot both reach the bind,
     * which would fail for the second caller once the name is bound.
     */
    public synchronized DataSource configureDataSource() throws VelnonexException, NamingException {
        InitialContext ic = new InitialContext();
        try {
            Object ds = ic.lookup("/ibis/jdbc/IBISLOGSDB");
            return (DataSource) ds;
        } catch (NamingException e) {
            Object ds;
            try {
                ds = ic.lookup(nodeConfiguration.getLogsDBDataSourceLocation());
            } catch (NamingException e1) {
                // ok, not found. We create the own datasource
                ds = new LogsDBDataSource();
            }
            // A lookup can return an object that is not a DataSource. That case is rejected with
            // the configured location in the message and nothing is bound.
            if (ds instanceof DataSource) {
                Tracer.debug("Init LogsDB data source...");
                LogsDBDataSource logsDBDataSource;
                // Only a LogsDBDataSource gets init(logsDBConfig). Any other DataSource found in
                // JNDI is wrapped instead, and logsDBConfig is not applied to it here.
                if (ds instanceof LogsDBDataSource) {
                    logsDBDataSource = (LogsDBDataSource) ds;
                    logsDBDataSource.init(logsDBConfig);
                } else {
                    DataSource dataSource = (DataSource) ds;
                    logsDBDataSource = new LogsDBDataSource(dataSource);
                }
                checkJNDIContext();
                bindToJNDIContext(logsDBDataSource);
                return logsDBDataSource;
            } else {
                throw new IllegalArgumentException(
                    "Unsupported or missing DataSource " + nodeConfiguration.getLogsDBDataSourceLocation());
            }
        }

    }

    /**
     * Subcontexts are created only when "ibis" itself is missing, parent before child, so that the
     * bind of "/ibis/jdbc/IBISLOGSDB" has a place to go.
     */
    private void checkJNDIContext() throws NamingException {
        InitialContext ic = new InitialContext();
        try {
            ic.lookup("ibis");
        } catch (NameNotFoundException e) {
            ic.createSubcontext("ibis");
            ic.createSubcontext("ibis/jdbc");
        }
    }

    /**
     * Bind IBISLOGSDB datasource to "/ibis/jdbc/IBISLOGSDB" in the JNDI context
     */
    private void bindToJNDIContext(LogsDBDataSource dataSource) throws NamingException {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("Start bind IBISLOGSDB datasource to JNDI context");
        }
        InitialContext ic = new InitialContext();
        ic.bind("/ibis/jdbc/IBISLOGSDB", dataSource);
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("Finished bind IBISLOGSDB datasource to JNDI context");
        }
    }

    private void unbindFromJNDIContext() throws NamingException {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("Start unbind IBISLOGSDB datasource from JNDI context");
        }
        InitialContext ic = new InitialContext();
        ic.unbind("/ibis/jdbc/IBISLOGSDB");
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("Finished unbind IBISLOGSDB datasource from JNDI context");
        }
    }


    /**
     * Removes "is_tag" from the column names and returns the same array when it is absent.
     * Example: {"a","is_tag","b"} becomes {"a","b"}. The new array is sized for exactly one
     * occurrence.
     */
    private static String[] getColumnsWithoutGivenColumn(final String[] columns) {
        final String columnToRemove = "is_tag";
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("getColumnsWithoutGivenColumn: columnToRemove = " + columnToRemove);
        }
        if (!Arrays.asList(columns).contains(columnToRemove)) {
            return columns;
        }
        final String[] newColumns = new String[columns.length - 1];
        int index = 0;
        for (String column : columns) {
            if (!columnToRemove.equals(column)) {
                newColumns[index++] = column;
            }
        }
        return newColumns;
    }


    /**
     * creates logstables, if not available.
     */
    @Override
    public void createLogTables(String tableName, boolean allTables) {
        // Every step shares one catch. The first failure is logged and all later tables in this
        // method are skipped, and nothing is rethrown to the caller.
        try {
            if (Tracer.isDebugEnabled()) Tracer.debug("createLogTables - tableName:" + tableName + " allTables:" + allTables);


            // Because allTables is tested first, tableName may be null only when allTables is
            // true. Names match case-insensitively.
            if (allTables || tableName.equalsIgnoreCase(VelnonexLogTableDef.tableName())) {
                if (!IBISJDBC.isTableExist(getConnection(), true, VelnonexLogTableDef.tableName(), Tracer, "createLogTables:"))
                    IBISJDBC.executeUpdate(getConnection(), true, QueryDataSystemLog.CREATE_TABLE, true, Tracer, "createLogTables:", true);
                // The index check runs even when the table already existed, so older tables also
                // get the index on the success/owner column pair.
                if (null == IBISJDBC.findIndex(getConnection(), true, VelnonexLogTableDef.tableName(), new String[]{VelnonexLogTableDef.IS_SUCCESS.columnName(), VelnonexLogTableDef.IS_OWNER.columnName()}, false, Tracer, "IBISGenericLogsDAO.createLogIndizes:"))
                    IBISJDBC.createIndex(getConnection(), true, VelnonexLogTableDef.tableName(), VelnonexLogTableDef.IS_SUCCESS.columnName() + "," + VelnonexLogTableDef.IS_OWNER.columnName(), false, "SuccessOwnerIndex", Tracer, "IBISGenericLogsDAO.createLogIndizes:");
            }

            if (allTables || tableName.equalsIgnoreCase(VelnonexWorkflowTableDef.tableName())) {
                if (!IBISJDBC.isTableExist(getConnection(), true, VelnonexWorkflowTableDef.tableName(), Tracer, "createLogTables:"))
                    IBISJDBC.executeUpdate(getConnection(), true, QueryDataWorkflowLog.createTable, true, Tracer, "createLogTables:", true);
            }

            if (allTables || tableName.equalsIgnoreCase(VelnonexQueueTableDef.tableName())) {
                if (!IBISJDBC.isTableExist(getConnection(), true, VelnonexQueueTableDef.tableName(), Tracer, "createLogTables:"))
                    IBISJDBC.executeUpdate(getConnection(), true, QueryDataQueueLog.CREATE_TABLE, true, Tracer, "createLogTables:", true);
                if (null == IBISJDBC.findIndex(getConnection(), true, VelnonexQueueTableDef.tableName(), new String[]{VelnonexQueueTableDef.IS_OWNER.columnName(), VelnonexQueueTableDef.IS_STATUS.columnName()}, false, Tracer, "IBISGenericLogsDAO.createLogIndizes:"))
                    IBISJDBC.createIndex(getConnection(), true, VelnonexQueueTableDef.tableName(), VelnonexQueueTableDef.IS_OWNER.columnName() + "," + VelnonexQueueTableDef.IS_STATUS.columnName(), false, "OwnerStatusIndex", Tracer, "IBISGenericLogsDAO.createLogIndizes:");
            }

            createPortalSessionQueueLogTable(tableName, allTables);

            if (allTables || tableName.equalsIgnoreCase(VelnonexAuditTableDef.tableName())) {
                if (!IBISJDBC.isTableExist(getConnection(), true, VelnonexAuditTableDef.tableName(), Tracer, "createLogTables:"))
                    IBISJDBC.executeUpdate(getConnection(), true, QueryDataAuditLog.CREATE_TABLE, true, Tracer, "createLogTables:", true);
            }

            if (allTables || tableName.equalsIgnoreCase(VelnonexEDIUserLogTableDef.tableName())) {
                // The EDI user table is created only when its create query exists in the logs DB
                // configuration. Otherwise a missing table stays missing without any error.
                if (!IBISJDBC.isTableExist(getConnection(), true, VelnonexEDIUserLogTableDef.tableName(), Tracer, "createLogTables:") &&
                    QueryDataEDIUserLog.isEDIUserCreateQueryExistInLogsDBConfig()) {

                    IBISJDBC.executeUpdate(getConnection(), true, QueryDataEDIUserLog.getCreateTable(), true, Tracer, "createLogTables:", true);
                }
            }

            if (allTables || tableName.equalsIgnoreCase(VelnonexConnectionTableDef.tableName())) {
                if (!IBISJDBC.isTableExist(getConnection(), true, VelnonexConnectionTableDef.tableName(), Tracer, "createLogTables:"))
                    IBISJDBC.executeUpdate(getConnection(), true, QueryDataConnectionLog.CREATE_TABLE, true, Tracer, "createLogTables:", true);
            }

            if (allTables || tableName.equalsIgnoreCase(VelnonexSchedulerTableDef.tableName())) {
                if (!IBISJDBC.isTableExist(getConnection(), true, VelnonexSchedulerTableDef.tableName(), Tracer, "createLogTables:"))
                    IBISJDBC.executeUpdate(getConnection(), true, QueryDataSchedulerLog.CREATE_TABLE, true, Tracer, "createLogTables:", true);
            }

            if (allTables || tableName.equalsIgnoreCase(VelnonexWebserviceTableDef.tableName())) {
                if (!IBISJDBC.isTableExist(getConnection(), true, VelnonexWebserviceTableDef.tableName(), Tracer, "createLogTables:"))
                    IBISJDBC.executeUpdate(getConnection(), true, QueryDataWebserviceManager.CREATE_TABLE, true, Tracer, "createLogTables:", true);
            }

            if (allTables || tableName.equalsIgnoreCase(VelnonexKeyManagerTableDef.tableName())) {
                if (!IBISJDBC.isTableExist(getConnection(), true, VelnonexKeyManagerTableDef.tableName(), Tracer, "createLogTables:"))
                    IBISJDBC.executeUpdate(getConnection(), true, QueryDataKeyManager.CREATE_TABLE, true, Tracer, "createLogTables:", true);
                else {
                    // The probe selects is_propertyName with "WHERE 0=1", so it returns no rows
                    // and only fails when the column (or the query) is invalid. Any Throwable here
                    // drops and recreates the key manager table, so all its existing rows are
                    // lost.
                    try {
                        //check for "is_propertyName"
                        IBISJDBC.getStringValue(getConnection(), true,
                                "SELECT " + VelnonexKeyManagerTableDef.IS_PROPERTY_NAME +
                                        " FROM " + VelnonexKeyManagerTableDef.tableName() + " WHERE 0=1 ",
                                Tracer, "createLogTables:");
                    } catch (Throwable t) {
                        //column is_propertyName does not exist, drop and create again
                        if (Tracer.isDebugEnabled())
                            Tracer.debug("checkKeyManagerTable: column is_propertyName does not exist! SQL-ERROR:", t);

                        IBISJDBC.executeUpdate(getConnection(), true, "DROP TABLE " + VelnonexKeyManagerTableDef.tableName(), true, Tracer, "createLogTables:", true);
                        IBISJDBC.executeUpdate(getConnection(), true, QueryDataKeyManager.CREATE_TABLE, true, Tracer, "createLogTables:", true);
                    }
                }
            }

            // These three tables ignore tableName and allTables, so every call checks them and
            // creates any that are missing.
            if (!IBISJDBC.isTableExist(getConnection(), true, VelnonexSystemStatisticLogTableDef.tableName(), Tracer, "createLogTables:"))
                IBISJDBC.executeUpdate(getConnection(), true, logsDBConfig.getCreateTableSystemStatisticLog(), true, Tracer, "createLogTables:", true);

            if (!IBISJDBC.isTableExist(getConnection(), true, logsDBConfig.getTableNameEvents(), Tracer, "createLogTables:"))
                IBISJDBC.executeUpdate(getConnection(), true, logsDBConfig.getCreateTableEvents(), true, Tracer, "createLogTables:", true);

            if (!IBISJDBC.isTableExist(getConnection(), true, logsDBConfig.getTableNameVelnonexWrokflowErrorData(), Tracer, "createLogTables:"))
                IBISJDBC.executeUpdate(getConnection(), true, logsDBConfig.getCreateWrokflowErrorData(), true, Tracer, "createLogTables:", true);

        } catch (Throwable t) {
            Tracer.error("createLogTables()", t);
        }
        if (Tracer.isDebugEnabled()) Tracer.debug("createLogTables - tableName:" + tableName + " allTables:" + allTables + " DONE.");
    }

    private void createPortalSessionQueueLogTable(String tableName, boolean allTables) throws VelnonexException, SQLException {
        // Same rule as the EDI user table: nothing, not even the index, is touched when the
        // configuration has no create query.
        if ((allTables || tableName.equalsIgnoreCase(VelnonexPortalSessionQueueLogTableDef.tableName()))
                && QueryDataPortalSessionQueueLog.isPortalSessionQueueCreateQueryExistInLogsDBConfig()) {
            QueryDataPortalSessionQueueLog queryDataObj = new QueryDataPortalSessionQueueLog();
            if (!IBISJDBC.isTableExist(getConnection(),
                    true, VelnonexPortalSessionQueueLogTableDef.tableName(), Tracer, "createLogTables:"))
                IBISJDBC.executeUpdate(getConnection(), true,
                        queryDataObj.getCreateTable(), true, Tracer, "createLogTables:", true);
            if (null == IBISJDBC.findIndex(getConnection(), true, VelnonexPortalSessionQueueLogTableDef.tableName(),
                    new String[]{VelnonexPortalSessionQueueLogTableDef.IS_WORKFLOW_ID.columnName(),
                            VelnonexPortalSessionQueueLogTableDef.IS_SESSION_ID.columnName()}, false, Tracer,
                    "IBISGenericLogsDAO.createLogIndizes:"))
                IBISJDBC.createIndex(getConnection(), true, VelnonexPortalSessionQueueLogTableDef.tableName(),
                        VelnonexPortalSessionQueueLogTableDef.IS_WORKFLOW_ID.columnName() + "," + VelnonexPortalSessionQueueLogTableDef.IS_SESSION_ID.columnName(),
                        false, "ProcessIdSessionMapIndex", Tracer, "IBISGenericLogsDAO.createLogIndizes:");

        }
    }

    /**
     * alters logstables by adding missing columns and creating missing tables from patchLogsDB.xml.
     */
    @Override
    public void alterLogTables(String tableName, boolean allTables) {
        // The patch file is read from the IBIS conf directory each time this method is called. A
        // missing or unreadable file ends up in the catch below.
        File patchLogsDBFile = new File(IBISController.getIBISConfDirectory() + File.separator + "patchLogsDB.xml");
        try {
            LogsDBPatchConfiguration logsDBPatchConfiguration =
                new LogsDBPatchConfiguration(patchLogsDBFile, logsDBConfig.getDriver());

            ArrayList<PatchQueryData> alterQueryList = logsDBPatchConfiguration.getAlterQueryData();
            ArrayList<PatchQueryData> createQueryList = logsDBPatchConfiguration.getCreateQueryData();

            // Alter queries run only for allTables or the key manager name, yet each entry names
            // its own target table. One call can therefore add columns to any table listed in
            // patchLogsDB.xml.
            if (allTables || tableName.equalsIgnoreCase(VelnonexKeyManagerTableDef.tableName())) {
                Tracer.info("Performing patch for " + tableName + " with QueryList " + alterQueryList);
                for (PatchQueryData patchQueryData : alterQueryList) {
                    String columnName = patchQueryData.getColumnName();
                    String patchTableName = patchQueryData.getTableName();
                    if (Tracer.isDebugEnabled()) Tracer.debug("alterLogTables - tableName: " + patchTableName + " added column: " + columnName);
                    // The column list is reread for each patch entry. A column already present, in
                    // any letter case, is left untouched, so rerunning the patch does no harm.
                    if (!isColumnExist(getColumnNames(patchTableName), columnName))
                        IBISJDBC.executeUpdate(getConnection(), true, patchQueryData.getAlterQuery(), true, Tracer,
                            "alterLogsTable:", true);
                }
            }
            if (allTables || tableName.equalsIgnoreCase(VelnonexEDIUserLogTableDef.tableName()))
                createPatchLogTables(VelnonexEDIUserLogTableDef.tableName(), createQueryList);

            if (allTables || tableName.equalsIgnoreCase(VelnonexPortalSessionQueueLogTableDef.tableName()))
                createPatchLogTables(VelnonexPortalSessionQueueLogTableDef.tableName(), createQueryList);

        } catch (Throwable t) {
            Tracer.error("alterLogTables() ", t);
        }

    }

    private void createPatchLogTables(String tableName, ArrayList<PatchQueryData> createQueryList)
            throws VelnonexException, SQLException {
        Tracer.info("Performing patch for " + tableName + " with QueryList " + createQueryList);
        for (PatchQueryData createQueryData : createQueryList) {
            String tableNamePatch = createQueryData.getTableName();
            Tracer.debug("createPatchLogTables - tableName: " + tableNamePatch);
            // Unlike the callers, this match on the table name is case-sensitive. A patch entry
            // whose name differs only in case is skipped.
            if (tableNamePatch.equals(tableName) &&
                    !IBISJDBC.isTableExist(getConnection(), true, tableName, Tracer, "createLogTables:")) {
                IBISJDBC.executeUpdate(getConnection(), true,
                        createQueryData.getCreateQuery(), true, Tracer, "createLogsTable:", true);
            }
        }
    }

    /**
     * Returns true on the first case-insensitive match, so "IS_TAG" matches "is_tag". An empty
     * list gives false.
     */
    private boolean isColumnExist(Vector<String> columnList, String columnName) {
        boolean isColumnExist = false;
        for (String column : columnList) {
            if (column.equalsIgnoreCase(columnName)) {
                isColumnExist = true;
                break;
            }
        }
        return isColumnExist;
    }

}
