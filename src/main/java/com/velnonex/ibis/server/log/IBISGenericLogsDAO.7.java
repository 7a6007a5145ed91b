package com.velnonex.ibis.server.log;

import com.velnonex.ibis.server.IBISCore;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.cluster.RemoteOperationsLoggingUtil;
import com.velnonex.ibis.server.data.LogData;
import com.velnonex.ibis.server.data.logging.LoggingTaskWorkflow;
import com.velnonex.ibis.server.datafacade.monitoring.SystemLogEntry;
import com.velnonex.ibis.server.datafacade.monitoring.WorkflowLogEntry;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.jdbc.IBISJDBC;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.sql.DataSource;

/**
 * JDBC access to the system, workflow and statistic log tables. Most writes go through the shared
 * loggingConnection. Each insert returns without writing when checkConnection() is false, and logs
 * failures instead of throwing them.
 */
public class IBISGenericLogsDAO implements IBISLogsDAO{

    private static final IBISTracer Tracer = IBISTracer
            .getTracer(IBISGenericLogsDAO.class);

    protected static final String INSERT_SYSTEM_LOG = VelnonexLogTableDef.insertStatement();

    protected static final String INSERT_WORKFLOW_LOG = VelnonexWorkflowTableDef.insertStatement();

    protected static final String INSERT_SYSTEM_STATISTIC_LOG = VelnonexSystemStatisticLogTableDef.insertStatement();
    public static IBISEntriesLimiter entriesLimiter;

    /**
     * Counts per admin user and status. This class only ever increments "OK".
     */
    protected static Map<String, Map<String, Integer>> userMap = new ConcurrentHashMap<>();

    /** Source of database connections */
    private DataSource dataSource;
    Connection loggingConnection;

    /** Configuration values, i.e: buffer sizes */
    private final LogsDBConfiguration logsDBConfig;

    private final ExecutorService entriesLimiterExecutorService = Executors
            .newSingleThreadExecutor();

    /**
     * Written by the limiter task thread and read by inserting threads.
     */
    private boolean entriesLimiterCurrentlyBeingInvoked = false;

    @Override
    public void insertSystemStatisticLog(long cpuUsage, long memoryUsage,
            long swapUsage, long harddiscUsage, long velnonexISMemoryUsage, long velnonexISProcessingWorkflows, long velnonexNonHeapISMemoryUsage,long freeHardDiscSize,
            long velnonexSize) {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("insertSystemStatisticLog:" + cpuUsage + ":"
                    + memoryUsage + ":" + harddiscUsage + ":"
                    + velnonexISMemoryUsage + ":" + velnonexISProcessingWorkflows
                    + ":" + freeHardDiscSize + ":" + velnonexSize);
        }
        Connection connection = null;
        PreparedStatement ps = null;
        try {
            connection = getConnection(true);
            // Without a connection only a warning is written and the sample is dropped.
            if (connection != null) {
                ps = connection
                        .prepareStatement(INSERT_SYSTEM_STATISTIC_LOG);
                // Row timestamp in epoch milliseconds, taken when the row is written.
                ps.setLong(1, System.currentTimeMillis());
                ps.setLong(2, cpuUsage);
                ps.setLong(3, memoryUsage);
                ps.setLong(4, swapUsage);
                ps.setLong(5, harddiscUsage);
                ps.setLong(6, velnonexISMemoryUsage);
                ps.setLong(7, velnonexISProcessingWorkflows);
                ps.setLong(
                        8,
                        ServerComponentRegistry.getInstance().getDataFacade().getTaskAccess().countOfLoggedPortalUsers());
                ps.setString(
                        9,
                        ServerComponentRegistry.getInstance().getDataFacade().getConfigurationDataFacade().getNodeName().getName());
                ps.setLong(10, velnonexNonHeapISMemoryUsage);
                ps.setLong(11, freeHardDiscSize);
                ps.setLong(12, velnonexSize);
                ps.executeUpdate();
                connection.commit();
            } else {
                Tracer.warn("insertSystemStatisticLog: Broken connection to log database, systemdata log did not insert to database");
            }

        } catch (Throwable ex) {
            Tracer.error("insertSystemStatisticLog: ", ex);
        } finally {
            IBISJDBC.releaseResources(connection, ps, null);
        }
    }

    @Override
    public int getBlockInsertSize() {
        return logsDBConfig.getBlockInsertSize();
    }

    @Override
    public int getQueueLogMaxSize() {
        return logsDBConfig.getMaxQueueLogSize();
    }

    @Override
    public void insertSystemLog(LogData logData, boolean commit) {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("insertSystemLog: logData = " + logData + ", commit = " + commit);
        }
        long startTime = System.nanoTime();
        try {
            if (!checkConnection()) {
                return;
            }
            insertSystemLogData(logData, commit);
            checkEntryLimit();
            if(commit)
            {
                // The event is only published when the row was committed.
                publishEvent(1,"SystemLogEvent", "ObjectCreation", logData.getWorkflowNameLast(),logData.getProcessId(), logData.getAdminUser());
            }
            String user = logData.getAdminUser();
            String status = logData.getSuccess();

            // putIfAbsent followed by get means concurrent callers share one status map per user
            // instead of replacing each other's. ConcurrentHashMap rejects a null key, so a null
            // admin user ends in the Throwable handler.
            userMap.putIfAbsent(user, initStatusMap());
            Map<String,Integer> statusMap = userMap.get(user);

            // Only successful entries are counted. Other statuses leave the map untouched.
            if(status.equals("OK")){
                statusMap.merge("OK",1,Integer::sum);
            }
        } 
        catch (OutOfMemoryError ex)
        {
            IBISUtilsHandler.freeMemory(0L);
            // After an OutOfMemoryError the connection is released as well, and the error is
            // logged as ignored.
            IBISJDBC.releaseResources(loggingConnection, null, null);
            Tracer.error("insertSystemLog: ignore", ex);
        }
        catch (Throwable ex) {
            Tracer.error("insertSystemLog: ", ex);
            IBISJDBC.releaseResources(loggingConnection, null, null);
        }
        finally
        {
            Tracer.debug("In finally block.. trying to release resources");
            // The shared logging connection is released on every path, success included.
            IBISJDBC.releaseResources(loggingConnection, null, null);
        }
        // Nanoseconds divided by 1,000,000 gives whole milliseconds. 2,700,000 ns is reported as 2
        // ms.
        RemoteOperationsLoggingUtil.logRemoteOpDuration(Tracer, (System.nanoTime()-startTime)/1000000, "insertSystemLog()");
    }

    /**
     * Writes system log entries for processes that appear in the workflow log but not in the system log,
     * skipping queued and running processes.
     */
    @Override
    public void logCrashedSynchronousWorkflows() {
        Tracer.debug("logCrashedSynchronousWorkflows:");
        // Only the active node coordinator does this work. Other nodes return at once.
        if (!isActiveNodeCoordinator()) {
            Tracer.debug("logCrashedSynchronousWorkflows: not coordinator, do nothing, return");
            return;
        }
        Connection connection = null;
        try {
            connection = getConnection(true);
            if (connection == null) {
                Tracer.warn("logCrashedSynchronousWorkflows: Broken connection to log database, log data did not insert to database");
                return;
            }
            // The cleanup runs and commits before the search, so the NOT EXISTS query only sees
            // rows inside the system log's time range.
            deleteOldWorkflowLogEntries(connection);
            // Queued and running processes have no system log entry yet, so they must not be
            // reported as crashed.
            Set<String> queuedRunningProcessIds = IBISCore.getAACJobDataFacade().getQueuedAndRunningProcessIds();
            List<Long> notInSystemLogProcessIds = getProcessIdsInWorkflowLogButNotSystemLog(
                    connection,
                    queuedRunningProcessIds);
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("logCrashedSynchronousWorkflows: notInSystemLogProcessIds = " + notInSystemLogProcessIds);
            }
            int blockInsertSize = getBlockInsertSize();
            int counter = 0;
            // create log data and commit
            for (long processId : notInSystemLogProcessIds) {
                counter++;
                // Commits every blockInsertSize rows and after the last row, so a crash part way
                // loses at most one block. With a block size of 100 and 250 ids, commits happen
                // after rows 100, 200 and 250. The block size must be positive; zero makes the
                // modulo throw ArithmeticException, which the handler below logs.
                boolean commit = ((counter % blockInsertSize == 0)
                        || (notInSystemLogProcessIds.size() == counter));
                insertSystemLogData(prepareLogdata(connection, processId), commit);
            }
        } catch (Throwable ex) {
            Tracer.error("logCrashedSynchronousWorkflows: ", ex);
        } finally {
            IBISJDBC.releaseResources(connection, null, null);
        }
        Tracer.debug("logCrashedSynchronousWorkflows: done");
    }

    protected static void deleteOldWorkflowLogEntries(Connection connection) throws SQLException {
        // Drops workflow rows that ended before the oldest system log entry. Those processes would
        // otherwise look like they are missing from the system log. If the system log is empty,
        // min() is NULL and the comparison is never true, so nothing is deleted.
        String delStmt = String
                .format("delete from %1$s where "+ VelnonexWorkflowTableDef.IS_END_TIME+" < (select min("+VelnonexLogTableDef.IS_ENDTIME+") from %2$s)",
                        VelnonexWorkflowTableDef.tableName(), VelnonexLogTableDef.tableName());
        PreparedStatement ps = null;
        try {
            ps = connection.prepareCall(delStmt);
            int deletedRows = ps.executeUpdate();
            connection.commit();
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("deleteOldWorkflowLogEntries: Deleted rows for logging cleanup = " + deletedRows);
            }
        } finally {
            IBISJDBC.releaseResources(null, ps, null);
        }
    }

    /**
     * @param connection - connection to database
     * @param processIdsToIgnore - process ids which are to be skipped, i.e. queued and running processes
     * @return a list of process ids which are in the workflow log but not in the system log
     * @throws SQLException - if any
     */
    protected static List<Long> getProcessIdsInWorkflowLogButNotSystemLog(Connection connection,
            Set<String> processIdsToIgnore) throws SQLException {
        List<Long> notInSystemLogProcessIds = new ArrayList<Long>();
        // distinct gives one id per process, even though a process has one workflow row per module
        // step.
        String stmt = String
                .format("SELECT distinct %1$s.%3$s FROM %1$s WHERE NOT EXISTS (SELECT 1 FROM %2$s WHERE %1$s.%3$s = %2$s.%4$s)",
                    VelnonexWorkflowTableDef.tableName(), VelnonexLogTableDef.tableName(),
                    VelnonexWorkflowTableDef.IS_WORKFLOW_ID, VelnonexLogTableDef.IS_WORKFLOW_ID);
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = connection.prepareStatement(stmt);
            rs = ps.executeQuery();
            while (rs.next()) {
                long processId = rs.getLong(1);
                if (Tracer.isDebugEnabled()) {
                    Tracer.debug("getProcessIdsInWorkflowLogButNotSystemLog: processId = " + processId);
                }
                // The ignore set holds ids as strings, so the long is compared by its decimal
                // text.
                if (!processIdsToIgnore.contains(processId + "")) {
                    notInSystemLogProcessIds.add(processId);
                }
            }
        } finally {
            IBISJDBC.releaseResources(null, ps, rs);
        }
        return notInSystemLogProcessIds;
    }

    private LogData prepareLogdata(Connection connection, long processId) {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("prepareLogdata: processId = " + processId);
        }
        LogData logData = new LogData(processId);
        // Sets the start data first, then the end data. Each lookup swallows its own SQLException,
        // so a half-filled LogData can still be inserted.
        setInputModuleData(connection, processId, logData);
        setOutputModule(connection, processId, logData);
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("prepareLogdata: logData = " + logData);
        }
        return logData;
    }

    private void setOutputModule(Connection connection, long processId, LogData logData) {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("setOutputModule:");
        }
        // The latest end time of the process picks the row whose module is taken as the output
        // module.
        long endTime = getTime(connection, processId,
                "SELECT max(" + VelnonexWorkflowTableDef.IS_END_TIME + ") FROM " + VelnonexWorkflowTableDef.tableName()
                        + " WHERE " + VelnonexWorkflowTableDef.IS_WORKFLOW_ID + " = ?");
        logData.setEndTime(endTime);

        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = connection.prepareStatement(VelnonexWorkflowTableDef.selectModuleNameForWorkFlowIdAndEndTimeStatement());
            ps.setLong(1, processId);
            ps.setLong(2, endTime);
            rs = ps.executeQuery();
            if (rs.next()) {
                logData.setOutputModule(rs.getString(1));
            }
        } catch (SQLException ex) {
            Tracer.error("setOutputModule:", ex);
        } finally {
            IBISJDBC.releaseResources(null, ps, rs);
        }
    }

    private void setInputModuleData(Connection connection, long processId, LogData logData) {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("setInputModuleData:");
        }
        // The earliest start time picks the row that supplies workflow name, input module and
        // node.
        long startTime = getTime(connection, processId, VelnonexWorkflowTableDef.selectMinStartTimeForWorkFlowIdStatement());
        logData.setStartTime(startTime);
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = connection.prepareStatement(VelnonexWorkflowTableDef.selectGlobalPIdAndModuleNameAndNodeStatement());
            ps.setLong(1, processId);
            ps.setLong(2, startTime);
            rs = ps.executeQuery();
            if (rs.next()) {
                logData.initFromWorkflowName(rs.getString(1));
                logData.setInputModule(rs.getString(2));
                logData.setNodeName(rs.getString(3));
            }
        } catch (SQLException ex) {
            Tracer.error("setInputModuleData:", ex);
        } finally {
            IBISJDBC.releaseResources(null, ps, rs);
        }
    }

    private long getTime(Connection connection, long processId, String sql) {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("getTime: processId = " + processId + ", sql = " + sql);
        }
        // Stays 0 when no row comes back, when the aggregate is SQL NULL (getLong returns 0 for
        // NULL), or on SQLException. Callers then run their follow-up query with 0.
        long time = 0;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = connection.prepareStatement(sql);
            ps.setLong(1, processId);
            rs = ps.executeQuery();
            if (rs.next()) {
                time = rs.getLong(1);
            }
        } catch (SQLException ex) {
            Tracer.error("getTime:", ex);
        } finally {
            IBISJDBC.releaseResources(null, ps, rs);
        }
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("getTime: time = " + time + " - " + new Date(time));
        }
        return time;
    }

    public void insertSystemLogData(LogData logData, boolean commit) throws SQLException {
        PreparedStatement ps = null;
        try {
            if (!checkConnection()) {
                return;
            }

            ps = loggingConnection.prepareStatement(INSERT_SYSTEM_LOG);
            setQueryTimeout(ps);
            setParamsForInsertSystemLogStmt(logData, ps);
            ps.executeUpdate();
            // Without commit the row stays in the open transaction of loggingConnection until a
            // later call commits.
            if (commit) {
                loggingConnection.commit();
            }
        } catch (Throwable ex) {
            Tracer.error("insertSystemLogData:", ex);
            // On failure the shared connection is released too, not just the statement.
            IBISJDBC.releaseResources(loggingConnection, ps, null);
        } finally {
            IBISJDBC.releaseResources(null, ps, null);
        }

    }
    protected void setParamsForInsertSystemLogStmt(LogData logData, PreparedStatement ps) throws SQLException {
		ps.setString(1, logData.getGlobalProcessIdNotNull());
		ps.setLong(2, logData.getProcessIdLong());
		ps.setString(3, logData.getWorkflowNameLast());
		ps.setString(4, logData.getTag());
		ps.setString(5, logData.getInputModule());
		ps.setString(6, logData.getOutputModule());
		ps.setLong(7, logData.getInputFileSizeLong());
		ps.setLong(8, logData.getOutputFileSizeLong());
		ps.setLong(9, logData.getTimeProcessStartLong());
		ps.setLong(10, logData.getTimeProcessEndLong());
		ps.setBoolean(11, logData.getSuccessBoolean());
		ps.setString(12, logData.getMessageLimitedLength());
		ps.setString(13, logData.getAdminUser());
		ps.setInt(14, QueryData.getPriority(logData.getPriority()));
		ps.setString(15, logData.getNodeName());
		// User-defined values bind from placeholder 16 onward, one each. Their count must match
		// the placeholders in INSERT_SYSTEM_LOG.
		int col = 16;
		for (String value : logData.getUserDefinedForSystem()) {
			// A value longer than 256 characters is stored as its first 255. A value of exactly
			// 256 is kept as is.
			if(value!=null && value.length()>256) {
				value=value.substring(0, 255);
			}
			ps.setString(col++, value);
		}
	}

    /**
     * Insert in the DB the previously obtained data from a module on a workflow
     */
    @Override
    public void insertWorkflowLogEntry(WorkflowLogEntry logEntry, boolean commit) {
        PreparedStatement ps = null;
        try {
            if (!checkConnection()) {
                return;
            }
            ps = loggingConnection.prepareStatement(INSERT_WORKFLOW_LOG);
            setQueryTimeout(ps);
            ps.setString(1, logEntry.getGlobalProcessId());
            ps.setLong(2, logEntry.getProcessId());
            ps.setString(3, logEntry.getModuleName());
            ps.setString(4, logEntry.getPreviousModule());
            ps.setString(5, logEntry.getNextModule());
            ps.setString(6, logEntry.getMessage());
            ps.setLong(7, logEntry.getStartTime());
            ps.setLong(8, logEntry.getEndTime());
            ps.setString(9, logEntry.getNodeName());
            ps.setString(10, logEntry.getWorkflowVersion());
            setLongOrNull(ps,11,logEntry.getSection());
            setLongOrNull(ps,12,logEntry.getChildSection());
            ps.executeUpdate();
            if (commit) {
                loggingConnection.commit();
            }
        } catch (Throwable ex) {
            Tracer.error("insertWorkflowLogEntry:", ex);
            IBISJDBC.releaseResources(loggingConnection, ps, null);
        } finally {
            IBISJDBC.releaseResources(null, ps, null);
        }
    }

    /**
     * Binding a null Long with setLong would unbox and throw NullPointerException. NULL is bound
     * with type NUMERIC instead.
     */
    private void setLongOrNull(PreparedStatement ps, int position, Long value) throws SQLException {
        if(value != null){
            ps.setLong(position, value);
        } else {
            ps.setNull(position, Types.NUMERIC);
        }
    }


    @Override
    public void insertSystemLogEntry(SystemLogEntry logEntry, boolean commit) {
        PreparedStatement ps = null;
        try {
            if (!checkConnection()) {
                return;
            }
            ps = loggingConnection.prepareStatement(INSERT_SYSTEM_LOG);
            setQueryTimeout(ps);
            ps.setString(1, logEntry.getGlobalProcessId());
            ps.setLong(2, logEntry.getProcessId());
            ps.setString(3, logEntry.getWorkflowName());
            ps.setString(4, logEntry.getTag());
            ps.setString(5, logEntry.getInputModule());
            ps.setString(6, logEntry.getOutputModule());
            ps.setLong(7, logEntry.getInputSize());
            ps.setLong(8, logEntry.getOutputSize());
            ps.setLong(9, logEntry.getStartTime());
            ps.setLong(10, logEntry.getEndTime());
            ps.setBoolean(11, logEntry.isSuccess());
            ps.setString(12, logEntry.getMessage());
            ps.setString(13, logEntry.getOwner());
            ps.setInt(14, logEntry.getPriority());
            ps.setString(15, logEntry.getNodeName());
            // These values are bound from 16 onward without truncation, unlike
            // setParamsForInsertSystemLogStmt.
            String[] userDefined = logEntry.getUserDefinedFields();
            for (int i = 0; i < userDefined.length; i++) {
                ps.setString(16 + i, userDefined[i]);
            }
            ps.executeUpdate();
            if (commit) {
                loggingConnection.commit();
            }
        } catch (Throwable ex) {
            Tracer.error("insertSystemLogEntry:", ex);
            IBISJDBC.releaseResources(loggingConnection, ps, null);
        } finally {
            IBISJDBC.releaseResources(null, ps, null);
        }
    }

    private static void setQueryTimeout(PreparedStatement ps) {
    	try {
    		// Every statement may run for at most 60 seconds. If the driver cannot set a timeout,
    		// the insert still runs without one.
    		ps.setQueryTimeout(60);
		} catch (Throwable e) {
			// ignore
		}
    }

    /**
     * Check if the number of the entries do not exceed a limit. If there are too many, some of them will be deleted
     * due to the order of insertion
     */
    private void checkEntryLimit() {
        // A null limiter turns entry limiting off.
        if(null == entriesLimiter) {
            return;
        }
        if (!isActiveNodeCoordinator()) {
            return;
        }
        if (entriesLimiterExecutorService.isShutdown()) {
            return;
        }
        // skip when the limiter has delete constraints
        if(entriesLimiter.hasDeleteConstraints()) {
            return;
        }
        // Skips queuing another run while one is in progress. The single-thread executor keeps
        // runs sequential anyway.
        if(entriesLimiterCurrentlyBeingInvoked) {
            return;
        }

        entriesLimiterExecutorService.execute(new Runnable() {

            @Override
            public void run() {
                // Set inside the task and cleared in finally, so an exception never leaves the
                // limiter blocked.
                entriesLimiterCurrentlyBeingInvoked = true;
                Connection connection = null;

                try {
                    // Without a data source the run fails with an VelnonexException that is only
                    // logged.
                    if(IBISGenericLogsDAO.this.dataSource == null) {
                        throw new VelnonexException("DBConnectorConnectionFailed");
                    }
                    // The limiter uses its own connection from the data source, separate from the
                    // transaction on loggingConnection.
                    connection = dataSource.getConnection();
                    entriesLimiter.handleEntriesLimit(connection, false);

                } catch(SQLException se) {
                    Tracer.error("SQLException - getConnectionFromDataSource: ", se);
                } catch(VelnonexException ie) {
                    Tracer.error("VelnonexException - getConnectionFromDataSource: ", ie );
                } finally {
                    entriesLimiterCurrentlyBeingInvoked = false;
                    IBISJDBC.releaseResources(connection, null, null);
                }
            }
        });
    }

    @Override
    public void insertWorkflowLog(LoggingTaskWorkflow data, boolean commit) {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("insertWorkflowLog: data = " + data + ", commit = " + commit);
        }

        long startTime = System.nanoTime();
        PreparedStatement ps = null;
        try {
            if (!checkConnection()) {
                return;
            }
            // When a child section and an end time are both set, the existing row for that process
            // and child section gets its end time updated. Otherwise a new row is inserted.
            if (data.getWorkflowExecutionChildSection()>0 && data.getEndTime() > 0) {
                ps = loggingConnection.prepareStatement(VelnonexWorkflowTableDef.updateEndTimeStatement());
                setQueryTimeout(ps);
                ps.setLong(1, data.getEndTime());
                ps.setLong(2, data.getProcessId());
                ps.setLong(3, data.getWorkflowExecutionChildSection());
            } else {
                ps = loggingConnection.prepareStatement(VelnonexWorkflowTableDef.insertStatement());
                setQueryTimeout(ps);
                ps.setString(1, data.getWorkflowName());
                ps.setLong(2, data.getProcessId());
                ps.setString(3, data.getModuleName());
                ps.setString(4, data.getPreviousModule());
                ps.setString(5, data.getNextModule());
                ps.setString(6, data.getMessage());
                ps.setLong(7, data.getStartTime());
                ps.setLong(8, data.getEndTime());
                ps.setString(9,
                        ServerComponentRegistry
                                .getInstance()
                                .getDataFacade()
                                .getConfigurationDataFacade()
                                .getNodeName()
                                .getName());
                ps.setString(10, data.getWorkflowVersion());
                ps.setLong(11, data.getWorkflowExecutionSection());
                // A child section of zero or less is stored as SQL NULL rather than 0.
                if (data.getWorkflowExecutionChildSection() > 0) {
                    ps.setLong(12, data.getWorkflowExecutionChildSection());
                }else {
                    ps.setNull(12, Types.NUMERIC);
                }
            }
            ps.executeUpdate();
            if (commit) {
                loggingConnection.commit();

                if (Tracer.isDebugEnabled()) {
                    Tracer.debug("insertWorkflowLog: commit DONE.");
                }
            }
        }
        catch (Throwable ex) {
            Tracer.error("insertWorkflowLog: ignore", ex);
            IBISJDBC.releaseResources(loggingConnection, ps, null);

        } finally {
            // As in insertSystemLog, the logging connection is released on success as well as on
            // failure.
            IBISJDBC.releaseResources(loggingConnection, ps, null);
        }
        RemoteOperationsLoggingUtil.logRemoteOpDuration(Tracer, (System.nanoTime() - startTime)/1000000, "insertWorkflowLog()");
    }
}
