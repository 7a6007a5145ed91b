/*
 * Trims the workflow log table and the audit table by age and by row count, removing the oldest
 * rows by end time first while keeping per-workflow minimums for workflows with special system
 * logging. handleEntriesLimit reads candidate workflow ids that have no queue row and asks
 * deletionAllowed whether each may go. deleteExecutionGroup then queues the allowed ids, and
 * executeBatchDelete runs those batches every 4096 counted rows and again at the end, with a
 * commit after each flush. Wait counters, primed by initEntriesCounters and counted down by
 * hasDeleteConstraints and the audit handlers, spread the costly row counts over many calls. The
 * per-run sets and the two static special-logging maps are refilled by updateSpecialSystemLoggers
 * after a reset, and cleared again by cleanupAfterHandleEntriesLimit.
 */
package com.velnonex.ibis.server.log;

import com.velnonex.ibis.common.database.syntax.DBSyntaxFactory;
import com.velnonex.ibis.common.database.syntax.NativeSyntax;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.cache.CacheManager;
import com.velnonex.ibis.server.cache.NodeName;
import com.velnonex.ibis.server.cluster.ActiveNodeCoordinatorProvider;
import com.velnonex.ibis.server.cluster.RemoteOperationsLoggingUtil;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.datafacade.CacheBasedDataFacade;
import com.velnonex.ibis.server.rest.metrics.MetricsLogDataUtil;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.formatter.TimestampValidatorUtil;
import com.velnonex.ibis.utils.jdbc.IBISJDBC;
import com.velnonex.ibis.xsltext.Formatter;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;

import org.apache.commons.collections.CollectionUtils;

/**
 * Holds the configured limits for one pair of log and audit tables; handleEntriesLimit is
 * synchronized on the instance, but the two special-logging maps are static and so shared by every
 * instance of the class.
 */
public class IBISEntriesLimiter {

    private static final IBISTracer Tracer = IBISTracer.getTracer(IBISEntriesLimiter.class);
    /**
     * 86,400,000; it is multiplied by day limits in long arithmetic, so a limit of 30 days gives
     * 2,592,000,000 ms, which is past the int range.
     */
    private static final long MILLISECONDS_PER_DAY = 1000l * 60l * 60l * 24l;
    /**
     * Placeholder in the time based query, replaced textually with the cutoff in epoch
     * milliseconds, so the end time column is compared with a number literal rather than a bound
     * parameter.
     */
    private final static String PARAMETER_TAG = "${PARAMETER}";
    /**
     * Reads workflow id, workflow name and end time for every log row whose workflow id has no row
     * in the queue table (the LEFT JOIN with IS NULL), oldest end time first; handleEntriesLimit
     * reads these as getLong(1), getString(2) and getLong(3).
     */
    private static final String SELECT_INUBITLOG_WFIDS_FOR_DELETION =
            " SELECT "
                    + VelnonexLogTableDef.IS_WORKFLOW_ID.qualified() + ", " + VelnonexLogTableDef.IS_WORKFLOW_NAME.qualified()
                    + ", " + VelnonexLogTableDef.IS_ENDTIME.qualified() + " FROM " + VelnonexLogTableDef.tableName() +
                    " LEFT JOIN " + VelnonexQueueTableDef.tableName() + " ON "
                    + VelnonexLogTableDef.IS_WORKFLOW_ID.qualified()
                    + " = " + VelnonexQueueTableDef.IS_WORKFLOW_ID.qualified() +
                    " WHERE " + VelnonexQueueTableDef.IS_WORKFLOW_ID.qualified() + " IS NULL "
                    + " ORDER BY " + VelnonexLogTableDef.IS_ENDTIME.qualified() + " ASC ";
    /**
     * Same selection as above, limited to rows whose end time lies before the cutoff that replaces
     * PARAMETER_TAG.
     */
    private static final String SELECT_INUBITLOG_WFIDS_FOR_TIMEBASED_DELETION =
            "SELECT "
            + VelnonexLogTableDef.IS_WORKFLOW_ID.qualified() + ", " + VelnonexLogTableDef.IS_WORKFLOW_NAME.qualified()
                    + ", " + VelnonexLogTableDef.IS_ENDTIME.qualified() + " FROM " + VelnonexLogTableDef.tableName() +
                    " LEFT JOIN " + VelnonexQueueTableDef.tableName() + " ON "
                    + VelnonexLogTableDef.IS_WORKFLOW_ID.qualified()
                    + " = " + VelnonexQueueTableDef.IS_WORKFLOW_ID.qualified() +
                    " WHERE " + VelnonexQueueTableDef.IS_WORKFLOW_ID.qualified() + " IS NULL "
                    + " AND " + VelnonexLogTableDef.IS_ENDTIME.qualified() + " < " + PARAMETER_TAG
                    + " ORDER BY " + VelnonexLogTableDef.IS_ENDTIME.qualified() + " ASC ";
    /**
     * Workflow name to its special-logging limits and running row count; refilled on each run by
     * updateSpecialSystemLoggers and decremented by deleteExecutionGroup as groups are accepted.
     */
    protected static Hashtable<String, WorkflowSpecialSystemLoggingData> workflowsWithSpecialSystemLogging  = new Hashtable<>();
    /**
     * Id from the first column of the special-logging query to the names of special-logging
     * workflows that have entries under it; a key present here makes deletionAllowed return 2 for
     * a nonzero id.
     */
    protected static HashMap<Long, ArrayList<String> > allSpecialSystemLogEntries  = new HashMap<>();
    /**
     * Workflow name to the ids, as strings, whose rows were queued for deletion;
     * cleanupAfterHandleEntriesLimit passes it on so the related input and output messages are
     * removed too.
     */
    private final HashMap<String, HashSet<String>> deletedWorkflows = new HashMap<>();
    /**
     * Special-logging workflow names whose minimum count stopped a deletion in this run; any later
     * id that lists one of them is refused by deletionAllowed.
     */
    private final HashSet<String> blockedSpecialSystemloggers = new HashSet<>();
    /**
     * Nonzero ids already handled in this run, whether deleted or refused, so repeated result rows
     * for the same id are skipped.
     */
    private final HashSet<Long> deletedExecutionGroups = new HashSet<>();
    /**
     * Ids whose rows in the workflow table are deleted at the next flush; only ids that counted at
     * least one log row are added.
     */
    private final HashSet<Long> processIdsForBatchDeleteInVelnonexWorkflow = new HashSet<>();
    /**
     * End times of log rows with workflow id 0; such rows are deleted by end time rather than by
     * id, in their own batches.
     */
    private final HashSet<Long> workflowIdZero_endTimes_BatchTasks = new HashSet<>();
    /**
     * Ids whose log table rows are deleted at the next flush.
     */
    private final Set<Long> processIdsForBatchDeleteInVelnonexLog = new HashSet<>();
    /**
     * Rows counted as deleted in the current log run; handleEntriesLimit compares it with
     * count4deletion to stop early.
     */
    private long deletedCount;
    private long deletedCountAuditLog;
    /**
     * Rows counted since the last flush; above 4096 deleteExecutionGroup flushes both batches and
     * commits.
     */
    private long rowsToCommit;
    /**
     * Target number of log rows to remove in this run; zero in a time based run means no count cap
     * applies.
     */
    private long count4deletion;
    private final long maximumEntriesLimit;
    private final long minimumEntriesLimit;
    /**
     * Only a value above zero switches on the day cutoff, which is now minus this many days times
     * MILLISECONDS_PER_DAY.
     */
    private final long maximumDayLimit;
    private final long maximumEntriesLimitAuditLog;
    private final long minimumEntriesLimitAuditLog;
    private final long maximumDayLimitAuditLog;
    /**
     * Measured in calls of deleteInconsistencies, each made by a time based run.
     */
    private final long deleteInconsistenciesIntervalDays = 7;
    // counts down the time based runs until the next inconsistency cleanup
    private long deleteInconsistenciesIntervalDaysWaitCounter;
    /**
     * Calls of hasDeleteConstraints left before the log table is counted again: set to maximum
     * minus current count at init, to maximum minus minimum after a counter based run or a
     * failure, and raised by the rows deleted in a time based run.
     */
    private long velnonexLogWaitCounter;
    /**
     * Audit counterpart of velnonexLogWaitCounter, shared by the counter based and time based
     * audit handlers.
     */
    private long velnonexAuditWaitCounter;


    /**
     * Creates a new entries limiter and initializes the wait counters from the current table sizes.
     */
    public IBISEntriesLimiter(long minimumEntriesLimit, long maximumEntriesLimit, long maximumDayLimit,
                              long minimumEntriesLimitAuditLog, long maximumEntriesLimitAuditLog, long maximumDayLimitAuditLog,
                              Connection connection) throws SQLException {
        this.maximumEntriesLimit = maximumEntriesLimit;
        this.minimumEntriesLimit = minimumEntriesLimit;
        this.maximumDayLimit = maximumDayLimit;
        this.maximumEntriesLimitAuditLog = maximumEntriesLimitAuditLog;
        this.minimumEntriesLimitAuditLog = minimumEntriesLimitAuditLog;
        this.maximumDayLimitAuditLog = maximumDayLimitAuditLog;

        // Called last because it reads the limit fields assigned above.
        initEntriesCounters(connection);
    }

    /**
     * Sets each wait counter to the headroom left below its maximum. With maximumEntriesLimit
     * 100000 and 60000 rows, velnonexLogWaitCounter becomes 40000, so about that many calls pass
     * before the table is counted again. A maximum of zero or less skips the count; a table
     * already at or above its maximum leaves the counter untouched, which is zero on construction
     * and the previous value on a later re-init.
     */
    private void initEntriesCounters(Connection connection) throws SQLException {
        Tracer.debug("IBISEntriesLimiter.initEntriesCounters");

        try {
            // init waitCounter with the count of dataset in table inubitlog to avoid unneeded check in count database entries
            // in every thread before do deletion for the first time (every periodic execution of handleEntriesLimit())
            if (maximumEntriesLimit > 0) {
                long velnonexLogCount = IBISJDBC.getRowCount(connection, false, VelnonexLogTableDef.tableName(), Tracer, "EntriesLimiter.<init>");

                if (velnonexLogCount < maximumEntriesLimit) {
                    velnonexLogWaitCounter = maximumEntriesLimit - velnonexLogCount;
                }
            }

            if (maximumEntriesLimitAuditLog > 0) {
                long velnonexAuditCount = IBISJDBC.getRowCount(connection, false, VelnonexAuditTableDef.tableName(), Tracer, "EntriesLimiter.<init>");

                if (velnonexAuditCount < maximumEntriesLimitAuditLog) {
                    velnonexAuditWaitCounter = maximumEntriesLimitAuditLog - velnonexAuditCount;
                }
            }

            if (Tracer.isDebugEnabled()) {
	            Tracer.debug("Loglimit.<init> DONE. - velnonexLogWaitCounter:"+velnonexLogWaitCounter+
	                    " minimumEntriesLimit:"+minimumEntriesLimit+" maximumEntriesLimit:"+maximumEntriesLimit+" maximumDayLimit:"+maximumDayLimit+
	                    " velnonexAuditWaitCounter:"+velnonexAuditWaitCounter+" minimumEntriesLimitAuditLog:"+minimumEntriesLimitAuditLog+
	                    " maximumEntriesLimitAuditLog:"+maximumEntriesLimitAuditLog+" maximumDayLimitAuditLog:"+maximumDayLimitAuditLog);
            }
        } catch (SQLException e) {
            // The exception is traced and rethrown, so a failed count aborts construction.
            IBISJDBC.traceSQLException(e, "IBISJSBC.getRowCount()", Tracer, "Loglimit.<init>");
            throw e;
        }
    }

    /**
     * register an active node coordinator change listener
     */
    public final void registerActiveNodeChangeListener() {
        // Compares this node's name with the old and new coordinator of the event.
        ActiveNodeCoordinatorProvider.ActiveNodeCoordinatorChangedListener listener = new ActiveNodeCoordinatorProvider.ActiveNodeCoordinatorChangedListener() {
            @Override
            public void activeNodeCoordinatorChanged(ActiveNodeCoordinatorProvider.ActiveNodeCoordinatorChangedEvent evt) {
                // re-initialize the counters when this node gained or lost the coordinator role
                CacheManager cacheManager = ((CacheBasedDataFacade) ServerComponentRegistry.getInstance()
                        .getDataFacade()).getCacheManager();
                final NodeName nodeName = cacheManager.getNodeName();
                final boolean wasActiveNodeCoordinator = nodeName.equals(evt.getOldActiveNodeCoordinator());
                final boolean isNewActiveNodeCoordinator = nodeName.equals(evt.getNewActiveNodeCoordinator());
                // Only a change in this node's own role counts: a hand-over between two other
                // nodes leaves both flags false and the counters untouched.
                if (wasActiveNodeCoordinator != isNewActiveNodeCoordinator) {
                    activeNodeCoordinatorStatusChanged();
                }
            }
        };
        // Nothing reacts to coordinator changes until this method has been called once.
        ServerComponentRegistry.getInstance().getActiveNodeCoordinatorProvider().addListener(listener);
    }

    /**
     * Fetches a connection from the logging DAO and primes the counters again from the current
     * table sizes; any failure is logged and not passed on, and the connection is closed in the
     * finally block.
     */
    private void activeNodeCoordinatorStatusChanged() {
        Connection connection = null;
        try {
            Tracer.debug("IBISEntriesLimiter.activeNodeCoordinatorStatusChanged");
            IBISGenericLogsDAO logsDAO = (IBISGenericLogsDAO) ServerComponentRegistry.getInstance().getLogging().logsDAO;
            connection = logsDAO.getConnection(true);
            if (connection != null) {
                initEntriesCounters(connection);
            }
        } catch (Throwable t) {
            Tracer.error("IBISEntriesLimiter.activeNodeCoordinatorStatusChanged :---> ", t);
        } finally {
            IBISJDBC.closeQuietly(connection);
        }
    }

    /**
     * The three fields are longs, so the inherited clone copies their values and a clone works as
     * an independent backup for deleteExecutionGroup.
     */
    protected static class WorkflowSpecialSystemLoggingData implements Cloneable {
        long currentCountInSystemLog = 0L;
        long minCountInSystemLog = 0L;
        long minTimeInSystemLog = 0L;

        @Override
        public Object clone() throws CloneNotSupportedException {
            return super.clone();
        }
    }

    /**
     * For each workflow with special logging and a positive minimum count or minimum time, stores
     * its limits in workflowsWithSpecialSystemLogging and, for a minimum count, its current row
     * count in the log table. It then maps each id returned for that workflow by the
     * special-logging query to the workflow's name in allSpecialSystemLogEntries.
     */
    private void updateSpecialSystemLoggers(Connection connection) throws SQLException {
        if (Tracer.isDebugEnabled())
            Tracer.debug("Loglimit.updateSpecialSystemLoggers: get workflows with SpecialSystemLogging");

        // Workflows are listed by lowercase name, but the maps are keyed by the name from
        // WorkflowData, which is what the log queries return.
        Vector<String> workflowNamesLC = IBISController.getInstance().getWorkflowEngine().getWorkflowNamesLowerCase();
        String workflowName, workflowNameLC;
        PreparedStatement statement = null;
        ResultSet resultSet = null;
        for (Enumeration<String> workflowNamesLCEnum = workflowNamesLC.elements(); workflowNamesLCEnum.hasMoreElements(); ) {
            workflowNameLC = workflowNamesLCEnum.nextElement();
            WorkflowData workflowData = IBISController.getInstance().getWorkflowEngine().getWorkflowData(workflowNameLC);
            // Special logging with both minimums at zero or less adds nothing, so such workflows
            // are deleted like any other.
            if (workflowData.getHasSpecialSystemLogging() &&
                    (workflowData.getMinCountInSystemLog() > 0 || workflowData.getMinTimeInSystemLog() > 0)) {
                workflowName = workflowData.getWorkflowName();
                WorkflowSpecialSystemLoggingData wfSpecialLogData = new WorkflowSpecialSystemLoggingData();
                if (workflowData.getMinCountInSystemLog() > 0) {
                    wfSpecialLogData.minCountInSystemLog = workflowData.getMinCountInSystemLog();
                    // single quotes in the workflow name are doubled to keep the SQL literal intact
                    wfSpecialLogData.currentCountInSystemLog = IBISJDBC.getLongValue(connection, false,
                            "SELECT count(*)" + " FROM " + VelnonexLogTableDef.tableName()
                                    + " WHERE " + VelnonexLogTableDef.IS_WORKFLOW_NAME + " = '" + workflowName.replace("'", "''") + "'",
                            Tracer, "Loglimit.updateSpecialSystemloggers:");
                }
                if (workflowData.getMinTimeInSystemLog() > 0) {
                    wfSpecialLogData.minTimeInSystemLog = workflowData.getMinTimeInSystemLog();
                }
                // Stored before the id query, so every name that later appears in
                // allSpecialSystemLogEntries has an entry here; the backup loop in
                // deleteExecutionGroup dereferences this lookup without a null check.
                workflowsWithSpecialSystemLogging.put(workflowName, wfSpecialLogData);
                try {
                    String sql = VelnonexLogTableDef.selectSpecialSystemLoggingStatement();
                    if (Tracer.isDebugEnabled())
                        Tracer.debug("Loglimit.updateSpecialSystemloggers:" + sql);
                    // The statement and result set variables are reused for each workflow and
                    // released in the finally block of every iteration.
                    statement = connection.prepareStatement(sql);
                    statement.setObject(1, workflowName);
                    // A driver that rejects the one hour timeout does not stop the run; the query
                    // then runs without it.
                    try {
                        statement.setQueryTimeout(3600);
                    } catch (Throwable e) {
                        //ignore this type of exception
                    }
                    resultSet = statement.executeQuery();
                    while (resultSet.next()) {
                        // Groups workflow names by id: if id 42 has rows for workflows A and B,
                        // the list under 42 becomes [A, B] after both workflows are processed.
                        ArrayList<String> wfEnumeration = allSpecialSystemLogEntries.get(resultSet.getLong(1));
                        if (wfEnumeration == null) {
                            wfEnumeration = new ArrayList<>();
                            wfEnumeration.add(workflowName);
                            allSpecialSystemLogEntries.put(resultSet.getLong(1), wfEnumeration);
                        } else {
                            wfEnumeration.add(workflowName);
                        }
                    }
                } finally {
                    IBISJDBC.releaseResources(null, statement, resultSet);
                }
                if (Tracer.isDebugEnabled()) {
                    Tracer.debug("Loglimit.updateSpecialSystemloggers: workflow " + workflowName +
                            " has special systemLogging -" +
                            (wfSpecialLogData.minCountInSystemLog > 0 ?
                                    " minCountInSystemLog:" + wfSpecialLogData.minCountInSystemLog +
                                            " currentCountInSystemLog:" + wfSpecialLogData.currentCountInSystemLog : "") +
                            (wfSpecialLogData.minTimeInSystemLog > 0 ? " minTimeInSystemLog:" + wfSpecialLogData.minTimeInSystemLog : ""));
                }
            }
        }
        if (Tracer.isDebugEnabled())
            Tracer.debug("Loglimit.updateSpecialSystemloggers: workflows with SpecialSystemLogging:" +
                    workflowsWithSpecialSystemLogging.size() + " keySet:" + workflowsWithSpecialSystemLogging.keySet());
    }

    /**
     * Returns 0 to skip the id, 1 to delete it directly, or 2 to delete it only after
     * deleteExecutionGroup has checked the special-logging minimums.
     */
    private long deletionAllowed(long processId, String workflowName) {
        // True when the id is 0 or has not been handled in this run; id 0 is never skipped as a
        // duplicate, because such rows are deleted one by one by end time.
        if (!(processId != 0) || !deletedExecutionGroups.contains(processId)) {
            ArrayList<String> specialSystemLoggers = allSpecialSystemLogEntries.get(processId);
            // One blocked workflow in the id's list is enough to refuse the id.
            if ((specialSystemLoggers != null) && CollectionUtils.containsAny(specialSystemLoggers, blockedSpecialSystemloggers)) {
                if (Tracer.isDebugEnabled()) {
                    Collection blockers = CollectionUtils.intersection(specialSystemLoggers, blockedSpecialSystemloggers);
                    String debugLogString = blockers.size() > 1 ? "Loglimit: ID:" + processId + " wf:" + workflowName + " blocked by " + blockers.size() + " sysLoggers:" + blockers :
                            "Loglimit: ID:" + processId + " wf:" + workflowName + " blocked by one sysLogger:" + blockers;
                    Tracer.debug(debugLogString);
                }
                return 0;
            } else {
                // Id 0 goes the direct route even when special-logging entries are mapped to it.
                if ((processId != 0) && (specialSystemLoggers != null)) {
                    if (Tracer.isDebugEnabled())
                        Tracer.debug("Loglimit: ID:" + processId + " wf:" + workflowName + " OK! handleSysLoggers:");
                    return 2;
                } else {
                    if (Tracer.isDebugEnabled())
                        Tracer.debug("Loglimit: ID:" + processId + " wf:" + workflowName + " OK!");
                    return 1;
                }
            }
        } else {
            return 0;
        }
    }

    /**
     * Collects end times of workflow-id-0 rows and deletes them in one batch of the statement from
     * VelnonexLogTableDef once more than 1000 are queued. A call with emptyBatch set adds nothing
     * and flushes whatever is left.
     */
    private void deleteSystemLogEntriesWithWorkflowIdSetToZero(Connection connection, long isEndTime, boolean emptyBatch) throws SQLException {
        long startTime = System.nanoTime();
        if (!emptyBatch) {
            this.workflowIdZero_endTimes_BatchTasks.add(isEndTime);
        }
        // The batch runs at 1001 queued end times, or on the final emptyBatch call if anything
        // remains; an empty final call does nothing.
        if (this.workflowIdZero_endTimes_BatchTasks.size() > 1000
                || (emptyBatch && !this.workflowIdZero_endTimes_BatchTasks.isEmpty())) {
            if (Tracer.isDebugEnabled())
                Tracer.debug("Loglimit.deleteWorkflowIdZero: emptyBatch:" + emptyBatch + " batchTasks:" + workflowIdZero_endTimes_BatchTasks.size());
            PreparedStatement ps = connection.prepareStatement(VelnonexLogTableDef.deleteSystemLogEntryStatement());
            try {
                ps.setQueryTimeout(3600);
            } catch (Throwable e) {
                //ignore this type of exception
            }
            // The set holds each end time once, so rows sharing an end time take a single batch
            // entry.
            for (long endTime : this.workflowIdZero_endTimes_BatchTasks) {
                ps.setLong(1, endTime);
                ps.addBatch();
            }
            ps.executeBatch();
            IBISJDBC.releaseResources(null, ps, null);
            // This batch is committed on its own, apart from the id batches.
            IBISJDBC.COMMIT(connection, false, Tracer, "Loglimit.deleteSystemLogEntriesWithWorkflowIdSetToZero:");
            this.workflowIdZero_endTimes_BatchTasks.clear();
        }
        if (Tracer.isDebugEnabled())
            Tracer.debug("Loglimit.deleteWorkflowIdSero: DONE. emptyBatch:" + emptyBatch + " batchTasks:" + workflowIdZero_endTimes_BatchTasks.size());
        RemoteOperationsLoggingUtil.logRemoteOpDuration(Tracer, (System.nanoTime() - startTime) / 1000000,
                "deleteSystemLogEntriesWithWorkflowIdSetToZero()");
    }

    /**
     * Queues one id for deletion and returns the log rows counted for it, which the caller adds to
     * deletedCount. Id 0 always counts 1; an id that special logging refuses counts 0. It flushes
     * and commits both id batches once rowsToCommit passes 4096.
     */
    private long deleteExecutionGroup(Connection connection, long processId, String workflowName, long workflowEndtime,
                                      boolean handleSpecialSystemLoggers) throws SQLException, CloneNotSupportedException {
        long startTime = System.nanoTime();
        long deletedCountInVelnonexLog = 0;
        // Rows with workflow id 0 are removed by end time, and each counts as one row.
        if (processId == 0) {
            deleteSystemLogEntriesWithWorkflowIdSetToZero(connection, workflowEndtime, false);
            deletedCountInVelnonexLog = 1;
        } else if (!handleSpecialSystemLoggers) {
            // Rows are counted before the id is queued, because the count is what drives the batch
            // size and the stop test in handleEntriesLimit.
            deletedCountInVelnonexLog = IBISJDBC.getRowCount(connection, false,
                    VelnonexLogTableDef.tableName() + " WHERE " + VelnonexLogTableDef.IS_WORKFLOW_ID +
                            " = " + processId,
                    Tracer, "getNumberOfRowsToBeDeleted");
            processIdsForBatchDeleteInVelnonexLog.add(processId);
        }
        // The id is marked as handled even if the checks below refuse it, so a refused id is not
        // tried again in this run.
        deletedExecutionGroups.add(processId);
        if (handleSpecialSystemLoggers) {
            // back up the special logging data so it can be restored if the deletion is not allowed
            Hashtable<String, WorkflowSpecialSystemLoggingData> backupOfWorkflowsWithSpecialSystemLogging =
                    new Hashtable<>();
            // Clones the state of every special-logging workflow under this id, because the loop
            // below may decrement running counts before a later row refuses the deletion.
            for (String specialSystemLoggerWorkflowName : allSpecialSystemLogEntries.get(processId)) {
                backupOfWorkflowsWithSpecialSystemLogging.put(specialSystemLoggerWorkflowName,
                        (WorkflowSpecialSystemLoggingData) workflowsWithSpecialSystemLogging.get(specialSystemLoggerWorkflowName).clone());
            }
            PreparedStatement statement = null;
            ResultSet resultSet = null;
            boolean deletionAllowed = true;
            try {
                // Per workflow under this id, column 1 is the workflow name, column 2 the latest
                // end time and column 3 the number of rows, as read below.
                String sql = VelnonexLogTableDef.selectWorkFlowNameAndMaxEndTimeForProcessIdStatement();
                if (Tracer.isDebugEnabled())
                    Tracer.debug("Loglimit: " + sql);
                statement = connection.prepareStatement(sql);
                statement.setLong(1, processId);
                try {
                    statement.setQueryTimeout(1200);
                } catch (Throwable t) {
                    Tracer.error(t);
                }
                resultSet = statement.executeQuery();
                while (resultSet.next()) {

                    WorkflowSpecialSystemLoggingData wfSpecialLogData =
                            workflowsWithSpecialSystemLogging.get(resultSet.getString(1));

                    // With a minimum time of 30 days, a row whose latest end time is newer than
                    // now minus 2,592,000,000 ms keeps the whole id.
                    if (null != wfSpecialLogData && wfSpecialLogData.minTimeInSystemLog > 0 &&
                            resultSet.getLong(2) > System.currentTimeMillis() - (wfSpecialLogData.minTimeInSystemLog * MILLISECONDS_PER_DAY)) {
                        if (Tracer.isDebugEnabled())
                            Tracer.debug("Loglimit: Id:" + processId + " workflow:" + resultSet.getString(1) +
                                    " has timeLimitation: deleteOnlyBefore:" +
                                    TimestampValidatorUtil.getDateFormatted(new Date(System.currentTimeMillis() - (wfSpecialLogData.minTimeInSystemLog * MILLISECONDS_PER_DAY))) +
                                    " dataset currentTime:" + TimestampValidatorUtil.getDateFormatted(new Date(resultSet.getLong(2))));
                        deletionAllowed = false;
                        break;
                    } else if (null != wfSpecialLogData && wfSpecialLogData.minCountInSystemLog > 0) {
                        // With minimum 100 and running count 150, deleting 60 rows would leave 90,
                        // so the workflow is blocked; deleting 40 leaves 110 and the running count
                        // drops to 110.
                        if (wfSpecialLogData.currentCountInSystemLog - resultSet.getLong(3) < wfSpecialLogData.minCountInSystemLog) {
                            if (Tracer.isDebugEnabled())
                                Tracer.debug("Loglimit: Id:" + processId + " workflow:" + resultSet.getString(1) +
                                        " has countLimitation: minCountInSystemLog:" + wfSpecialLogData.minCountInSystemLog +
                                        " currentCountInSystemLog:" + wfSpecialLogData.currentCountInSystemLog +
                                        " rowsToDelete:" + resultSet.getLong(3));
                            // Unlike the time check, a count refusal also blocks every later id
                            // that lists this workflow, through deletionAllowed.
                            blockedSpecialSystemloggers.add(resultSet.getString(1));
                            deletionAllowed = false;
                            break;
                        } else {
                            wfSpecialLogData.currentCountInSystemLog -= resultSet.getLong(3);
                        }
                    }
                }
            } finally {
                IBISJDBC.releaseResources(null, statement, resultSet);
            }
            if (deletionAllowed) {
                deletedCountInVelnonexLog = IBISJDBC.getRowCount(connection, false,
                        VelnonexLogTableDef.tableName() + " WHERE " + VelnonexLogTableDef.IS_WORKFLOW_ID +
                                " = " + processId,
                        Tracer, "getNumberOfRowsToBeDeleted");
                processIdsForBatchDeleteInVelnonexLog.add(processId);
            } else { // restore data
                // Putting the clones back undoes any decrements made for earlier rows of this id.
                workflowsWithSpecialSystemLogging.putAll(backupOfWorkflowsWithSpecialSystemLogging);
            }

        }
        // Only ids that counted rows are recorded; id 0 counts 1, so 0 is added to the workflow
        // table batch and recorded as "0" under its workflow name.
        if (deletedCountInVelnonexLog > 0) {
            if (deletedWorkflows.containsKey(workflowName)) {
                deletedWorkflows.get(workflowName).add(String.valueOf(processId));
            } else {
                HashSet<String> workflowIDsForThatWorkflowName = new HashSet<>();
                workflowIDsForThatWorkflowName.add(String.valueOf(processId));
                deletedWorkflows.put(workflowName, workflowIDsForThatWorkflowName);
            }
            processIdsForBatchDeleteInVelnonexWorkflow.add(processId);
        }
        rowsToCommit += deletedCountInVelnonexLog;

        // The counter is reset before the flush; the log table batch runs first, then the workflow
        // table batch, then a single commit.
        if (rowsToCommit > 4096L) {
            Tracer.debugf("rowsToCommit size: %s and  deletedCountInVelnonexLog : %s", rowsToCommit, deletedCountInVelnonexLog);
            rowsToCommit = 0;
            executeBatchDelete(connection, processIdsForBatchDeleteInVelnonexLog, VelnonexLogTableDef.tableName());
            executeBatchDelete(connection, processIdsForBatchDeleteInVelnonexWorkflow, VelnonexWorkflowTableDef.tableName());
            IBISJDBC.COMMIT(connection, false, Tracer, "Loglimit:");
            Tracer.debugf("Loglimit: DONE. deletedCount: %s of %s", deletedCount, count4deletion);
        }
        RemoteOperationsLoggingUtil.logRemoteOpDuration(Tracer, (System.nanoTime() - startTime) / 1000000,
                "deleteExecutionGroup()");
        return deletedCountInVelnonexLog;
    }

    /**
     * Deletes the rows of every queued id in tableName with one batched statement, then empties
     * the set; an empty set issues no statement.
     */
    private void executeBatchDelete(Connection connection, Set<Long> processIdsToBeDeleted, String tableName) throws SQLException {
        long startTime = System.nanoTime();
        if (Tracer.isDebugEnabled())
            Tracer.debug("Loglimit.executeBatchDelete: number of process IDs:" + processIdsToBeDeleted.size() + "; table: " + tableName);
        if (!processIdsToBeDeleted.isEmpty()) {
            String sql = VelnonexGenericTableDef.deleteFromTableForWorkFlowIdStatement(tableName);
            PreparedStatement ps = connection.prepareStatement(sql);
            try {
                ps.setQueryTimeout(600);
            } catch (Throwable t) {
                Tracer.error(t);
            }
            for (long processId : processIdsToBeDeleted) {
                ps.setLong(1, processId);
                ps.addBatch();
            }
            ps.executeBatch();
            IBISJDBC.releaseResources(null, ps, null);
            // Emptying the set keeps the next flush from repeating these ids.
            processIdsToBeDeleted.clear();
        }
        RemoteOperationsLoggingUtil.logRemoteOpDuration(Tracer, (System.nanoTime() - startTime) / 1000000,
                "executeBatchDelete()");
    }

    /**
     * Decrements its counter on each call and runs when it reaches zero or less; as the counter
     * starts at zero, the first call runs, then every seventh call. The deletion removes workflow
     * table rows whose id is below the smallest positive id still in the log table.
     */
    private void deleteInconsistencies(Connection connection) throws VelnonexException, SQLException {
        deleteInconsistenciesIntervalDaysWaitCounter--;
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("Loglimit.deleteInconsistencies: deleteInconsistenciesIntervalDaysWaitCounter:" + deleteInconsistenciesIntervalDaysWaitCounter +
                    " deleteInconsistenciesIntervallDays:" + deleteInconsistenciesIntervalDays);
        }
        if (deleteInconsistenciesIntervalDaysWaitCounter <= 0) {
            long deletedInconsistencies = 0;
            try {
                // If the log table has no positive ids the subquery yields NULL, and a comparison
                // with NULL matches no row in SQL, so nothing is deleted.
                String sql = "DELETE FROM " + VelnonexWorkflowTableDef.tableName() + " WHERE " + VelnonexWorkflowTableDef.IS_WORKFLOW_ID +
                        " < ( SELECT MIN( " + VelnonexLogTableDef.IS_WORKFLOW_ID + " ) FROM " + VelnonexLogTableDef.tableName()
                        + " WHERE " + VelnonexLogTableDef.IS_WORKFLOW_ID + " > 0 ) ";
                deletedInconsistencies = IBISJDBC.executeUpdate(connection, false, sql, true, Tracer,
                        "Loglimit.deleteInconsistencies:", true);
            } finally {
                // Reset in the finally block, so a failing delete also waits the full interval
                // before the next try.
                deleteInconsistenciesIntervalDaysWaitCounter = deleteInconsistenciesIntervalDays;
                if (Tracer.isDebugEnabled())
                    Tracer.debug("Loglimit.deleteInconsistencies: COMPLETE deletedInconsistencies: " + deletedInconsistencies + " - deleteInconsistenciesIntervalDaysWaitCounter:" + deleteInconsistenciesIntervalDaysWaitCounter +
                            " deleteInconsistenciesIntervalDays:" + deleteInconsistenciesIntervalDays);
            }
        }
    }

    /**
     * Resets all instance variables for the handleEntriesLimit method.
     */
    public void resetHandleEntriesLimitInstanceVariables() {
        // The two static maps are cleared here as well, which affects every instance of the class.
        processIdsForBatchDeleteInVelnonexLog.clear();
        deletedExecutionGroups.clear();
        blockedSpecialSystemloggers.clear();
        processIdsForBatchDeleteInVelnonexWorkflow.clear();
        workflowIdZero_endTimes_BatchTasks.clear();
        workflowsWithSpecialSystemLogging.clear();
        allSpecialSystemLogEntries.clear();
        deletedWorkflows.clear();
    }

    /**
     * True only for a real range, for example minimum 8000 and maximum 10000; equal limits or any
     * limit of zero or less give false.
     */
    private boolean hasCounterConstraint() {
        return minimumEntriesLimit > 0 && maximumEntriesLimit > 0 && maximumEntriesLimit - minimumEntriesLimit > 0;
    }

    /**
     * Runs one deletion pass: time based when timeBasedDeletion is set, otherwise counter based.
     * Both passes read candidates oldest first, stop once deletedCount reaches count4deletion,
     * flush and commit the batches, flush the id-0 batch, and then clean up. Failures are logged
     * and not thrown, and most of them set the wait counter back to maximum minus minimum.
     */
    public synchronized void handleEntriesLimit(Connection connection, boolean timeBasedDeletion) {
        long entriesLimitStartTime = System.nanoTime();
        if (Tracer.isDebugEnabled())
            Tracer.debug("Loglimit: waitCounter:" + velnonexLogWaitCounter +
                    " timeBasedDelete:" + timeBasedDeletion + " maxDayLimit:" + maximumDayLimit);
        Statement statement = null;
        ResultSet resultset = null;
        String sql = null;
        try {
            long velnonexLogCount;
            long startTime;
            String datasetsPerSecond;
            if (timeBasedDeletion) {
                //********checking for time dependent limitation*************************
                if (this.maximumDayLimit > 0) {
                    startTime = System.currentTimeMillis();
                    long timeStamp_for_deletionbyDays;
                    try {
                        // Reset before the optional count, so the finally block below sees zero
                        // when the run returns early.
                        count4deletion = 0;
                        deletedCount = 0;
                        rowsToCommit = 0;
                        // beside time limitation check size limitation
                        if (minimumEntriesLimit > 0 && maximumEntriesLimit > 0 &&
                                maximumEntriesLimit - minimumEntriesLimit > 0) {
                            velnonexLogCount =
                                    IBISJDBC.getRowCount(connection, false, VelnonexLogTableDef.tableName(), Tracer,
                                            "Loglimit:");
                            // With a counter limit configured, time based deletion stops at
                            // minimumEntriesLimit. The early return still runs the finally block
                            // and skips the wait counter update; deleteInconsistencies and the
                            // audit log handling run before it.
                            if (velnonexLogCount <= minimumEntriesLimit) {
                                if (Tracer.isDebugEnabled())
                                    Tracer.debug("Loglimit: timeBasedDelete ABORTED, minEntriesLimit in table velnonexLog not reached. minEntriesLimit:" +
                                            minimumEntriesLimit + " velnonexLogCount:" + velnonexLogCount);
                                deleteInconsistencies(connection);
                                handleAuditEntriesLimitTimeBased(connection);
                                return;
                            }
                            count4deletion = velnonexLogCount - minimumEntriesLimit;
                        }
                        // Commits first so the deletions start in a new transaction of their own.
                        IBISJDBC.COMMIT(connection, false, Tracer, "Loglimit: begin new transaction:");
                        // The per-run state must be cleared before updateSpecialSystemLoggers
                        // refills the static maps, or entries from the previous run would remain.
                        resetHandleEntriesLimitInstanceVariables();
                        updateSpecialSystemLoggers(connection);

                        // With a day limit of 30, rows that ended more than 2,592,000,000 ms ago
                        // are candidates.
                        timeStamp_for_deletionbyDays = System.currentTimeMillis() -
                                (this.maximumDayLimit * MILLISECONDS_PER_DAY);
                        if (Tracer.isDebugEnabled())
                            Tracer.debug("Loglimit: TimePointForDeletion by Days:" +
                                    TimestampValidatorUtil.getDateFormatted(new Date(timeStamp_for_deletionbyDays)) + " maxDayLimit:" + maximumDayLimit);
                        sql = IBISUtilsHandler.replaceChars(SELECT_INUBITLOG_WFIDS_FOR_TIMEBASED_DELETION,
                                PARAMETER_TAG, String.valueOf(timeStamp_for_deletionbyDays));
                        if (Tracer.isDebugEnabled())
                            Tracer.debug("Loglimit: " + sql);
                        statement = connection.createStatement();
                        try {
                            statement.setQueryTimeout(3600);
                        } catch (Throwable e) {
                            //ignore this type of exception
                        }
                        resultset = statement.executeQuery(sql);
                        long result;
                        while (resultset.next()) {
                            // A count4deletion of zero, meaning no counter constraint, lets the
                            // loop run through every candidate.
                            if (count4deletion > 0 && deletedCount >= count4deletion) {
                                if (Tracer.isDebugEnabled())
                                    Tracer.debug("Loglimit: BREAK, deleted count reached: deletedCount:" +
                                            deletedCount + " count4deletion:" + count4deletion);
                                break;
                            }
                            // The result code chooses whether the id is skipped (0), deleted
                            // directly (1) or checked against special-logging minimums first (2).
                            result = deletionAllowed(resultset.getLong(1), resultset.getString(2));
                            if (result != 0) {
                                deletedCount =
                                        deletedCount + deleteExecutionGroup(connection, resultset.getLong(1),
                                                resultset.getString(2), resultset.getLong(3), (result == 2));
                            }
                        }
                        // Flushes the ids queued since the last 4096-row flush; log rows first,
                        // then workflow rows, then one commit.
                        executeBatchDelete(connection, processIdsForBatchDeleteInVelnonexLog, VelnonexLogTableDef.tableName());
                        executeBatchDelete(connection, processIdsForBatchDeleteInVelnonexWorkflow, VelnonexWorkflowTableDef.tableName());
                        IBISJDBC.COMMIT(connection, false, Tracer, "Loglimit:");
                        Tracer.debugf("Loglimit: DONE. deletedCount: %s of %s", deletedCount, count4deletion);
                        // The id-0 flush comes last and commits on its own.
                        deleteSystemLogEntriesWithWorkflowIdSetToZero(connection, 0, true);
                    } finally {
                        datasetsPerSecond = null;
                        try {
                            if (deletedCount > 0) {
                                datasetsPerSecond =
                                        Formatter.divide(String.valueOf(deletedCount),
                                                Formatter.divide(String.valueOf(System.currentTimeMillis() - startTime + 1), String.valueOf(1000), 2),
                                                2);
                                MetricsLogDataUtil logDataUtil = new MetricsLogDataUtil();
                                logDataUtil.loadUserMap(connection);
                            }
                        } catch (Throwable t) {
                            Tracer.error(t);
                        }
                        if (Tracer.isDebugEnabled()) {
                            Tracer.debug("Loglimit: timeBasedDelete COMPLETE - deleted rows:" +
                                    deletedCount + ", count4deletion:" + count4deletion + " ms:" + (System.currentTimeMillis() - startTime) +
                                    " datasets/sec:" + datasetsPerSecond);
                        }
                        // Runs on every exit from the try, including the early return, so the
                        // message cleanup and reset happen even after a failure.
                        cleanupAfterHandleEntriesLimit(statement, resultset);
                    }
                    // Rows removed by age give the same headroom back to the counter based check.
                    velnonexLogWaitCounter +=
                            deletedCount; // add number of deleted rows

                } else {
                    if (Tracer.isDebugEnabled())
                        Tracer.debug("Loglimit: timeBasedDelete DISABLED - maxDayLimit:" + maximumDayLimit);
                }
                // Runs on every time based call that passes the day-limit check, even when the day
                // limit is off, unless an exception skipped past it.
                deleteInconsistencies(connection);
                handleAuditEntriesLimitTimeBased(connection);
            } else {
                //*********checking for size dependent limitation*********************
                startTime = System.currentTimeMillis();
                velnonexLogCount =
                        IBISJDBC.getRowCount(connection, false, VelnonexLogTableDef.tableName(), Tracer,
                                "Counter based Loglimit:");
                // Example: 12000 rows and minimum 10000 give 2000 rows to delete; with a minimum
                // of zero the whole row count becomes the target.
                count4deletion = velnonexLogCount - minimumEntriesLimit;
                deletedCount = 0;
                rowsToCommit = 0;
                if (Tracer.isDebugEnabled())
                    Tracer.debug("Loglimit: velnonexLogCount before delete:" + velnonexLogCount + " count4deletion:" +
                            count4deletion + " maxEntriesLimit:" + maximumEntriesLimit);
                if (count4deletion > 0) {
                    try {
                        IBISJDBC.COMMIT(connection, false, Tracer, "Loglimit: begin new transaction:");
                        resetHandleEntriesLimitInstanceVariables();
                        updateSpecialSystemLoggers(connection);

                        long timeStampForDeletionByDaysLimit = System.currentTimeMillis()
                                - (this.maximumDayLimit * MILLISECONDS_PER_DAY);

                        // With a day limit set, only rows past the day cutoff are candidates even
                        // here, so fewer than count4deletion rows may be removed.
                        sql = (this.maximumDayLimit > 0) ? IBISUtilsHandler.replaceChars(SELECT_INUBITLOG_WFIDS_FOR_TIMEBASED_DELETION,
                                PARAMETER_TAG, String.valueOf(timeStampForDeletionByDaysLimit)) : SELECT_INUBITLOG_WFIDS_FOR_DELETION;

                        if (Tracer.isDebugEnabled()) {
                            Tracer.debug("Loglimit: " + sql);
                        }
                        statement = connection.createStatement();
                        try {
                            statement.setQueryTimeout(3600);
                        } catch (Throwable e) {
                            //ignore this type of exception
                        }
                        resultset = statement.executeQuery(sql);
                        long result;
                        while (resultset.next()) {
                            // Checked before each row, so the last group taken may go past the
                            // target: with 1990 counted and a group of 50 rows, 2040 are deleted.
                            if (deletedCount >= count4deletion) {
                                if (Tracer.isDebugEnabled())
                                    Tracer.debug("Loglimit: BREAK, deleted count reached: deletedCount:" +
                                            deletedCount + ", count4deletion:" + count4deletion);
                                break;
                            }
                            result = deletionAllowed(resultset.getLong(1), resultset.getString(2));
                            if (result != 0) {
                                deletedCount =
                                        deletedCount + deleteExecutionGroup(connection, resultset.getLong(1),
                                                resultset.getString(2), resultset.getLong(3), (result == 2));
                            }
                        }
                        executeBatchDelete(connection, processIdsForBatchDeleteInVelnonexLog, VelnonexLogTableDef.tableName());
                        executeBatchDelete(connection, processIdsForBatchDeleteInVelnonexWorkflow, VelnonexWorkflowTableDef.tableName());
                        IBISJDBC.COMMIT(connection, false, Tracer, "Loglimit:");
                        Tracer.debugf("Loglimit: DONE. deletedCount: %s of %s", deletedCount, count4deletion);
                        deleteSystemLogEntriesWithWorkflowIdSetToZero(connection, 0, true);
                    } finally {
                        cleanupAfterHandleEntriesLimit(statement, resultset);
                        if (deletedCount > 0) {
                            MetricsLogDataUtil logDataUtil = new MetricsLogDataUtil();
                            logDataUtil.loadUserMap(connection);
                        }
                    }
                }
                // Set on every counter based call, whether or not anything was deleted.
                velnonexLogWaitCounter = maximumEntriesLimit - minimumEntriesLimit;
                if (Tracer.isDebugEnabled()) {
                    // The table is counted again only to report the result in the debug log.
                    velnonexLogCount =
                            IBISJDBC.getRowCount(connection, false, VelnonexLogTableDef.tableName(), Tracer,
                                    "Loglimit:");
                    datasetsPerSecond = null;
                    try {
                        if (deletedCount > 0) {
                            datasetsPerSecond =
                                    Formatter.divide(String.valueOf(deletedCount),
                                            Formatter.divide(String.valueOf(System.currentTimeMillis() - startTime + 1), String.valueOf(1000), 2),
                                            2);
                        }
                    } catch (Throwable t) {
                        Tracer.error(t);
                    }
                    Tracer.debug("Loglimit: counterBasedDelete COMPLETE- databaseEntriesWaitCounter:" +
                            velnonexLogWaitCounter + " velnonexLogCount after delete:" + velnonexLogCount +
                            " deletedCount:" + deletedCount + " count4deletion:" +
                            count4deletion + " maxEntriesLimit:" + maximumEntriesLimit + " minEntriesLimit:" +
                            minimumEntriesLimit + " ms:" + (System.currentTimeMillis() - startTime) + " datasets/sec:" + datasetsPerSecond);
                }
            }
        } catch (VelnonexException ex) {
            // Treated as a cleanup already running elsewhere; the counter is reset, so this node
            // retries only after another full interval.
            velnonexLogWaitCounter = maximumEntriesLimit - minimumEntriesLimit;
            Tracer.info("Monitoring cleaning is currently running. Skip attempt by node "
                    + ServerComponentRegistry.getInstance().getDataFacade().getConfigurationDataFacade().getNodeName().getName());
        } catch (OutOfMemoryError ex) {
            // Nothing is reset here, so the wait counter keeps whatever value it had.
            Runtime.getRuntime().gc();
            try {
                IBISUtilsHandler.printMemoryStatistic("After free memory");
                Tracer.error("Loglimit: after free memory ", ex);
            } catch (OutOfMemoryError e) {
                Tracer.error("Loglimit: HAPPEN AGAIN:", ex);
            }
        } catch (SQLException ex) {
            try {
                // Rolls back the uncommitted part of the run; batches already flushed and
                // committed stay deleted.
                IBISJDBC.ROLLBACK(connection, false, Tracer, "Loglimit:");
            } catch (Throwable t) {
                Tracer.error(t);
            }
            velnonexLogWaitCounter = maximumEntriesLimit - minimumEntriesLimit;
            IBISJDBC.traceSQLException(ex, sql, Tracer, "Loglimit:");
        } catch (Throwable t) {
            velnonexLogWaitCounter = maximumEntriesLimit - minimumEntriesLimit;
            Tracer.error("Loglimit: " + t.getMessage(), t);
        }
        RemoteOperationsLoggingUtil.logRemoteOpDuration(Tracer, (System.nanoTime() - entriesLimitStartTime) / 1000000,
                "handleEntriesLimit()");
    }

    /**
     * Returns true while the log table should not be counted yet: the wait counter was still
     * positive before this call, or no counter constraint is configured.
     */
    public boolean hasDeleteConstraints() {
        boolean hasConstraints = false;

        // True when no valid minimum and maximum pair is configured, despite the name.
        final boolean hasCounterConstraints = !this.hasCounterConstraint();
        // The post-decrement tests the old value: a counter of 3 returns true and becomes 2, while
        // a counter of 0 becomes -1 and gives false unless no counter constraint exists; it keeps
        // going down until a counter based run resets it.
        if ((velnonexLogWaitCounter--) > 0) {
            hasConstraints = true;
        } else if (hasCounterConstraints) {
            if (Tracer.isDebugEnabled())
                Tracer.debug("Loglimit: counterBasedDelete DISABLED- minEntriesLimit:" +
                        minimumEntriesLimit + ", maxEntriesLimit:" + maximumEntriesLimit);
            hasConstraints = true;
        }
        if (Tracer.isDebugEnabled())
            Tracer.debug("Loglimit: hasDeleteConstraints :" + hasConstraints);
        return hasConstraints;
    }

    /**
     * The messages are removed before the reset, because the reset clears deletedWorkflows, which
     * lists them.
     */
    private void cleanupAfterHandleEntriesLimit(Statement statement, ResultSet resultset) {
        IBISJDBC.releaseResources(null, statement, resultset);
        // remove all remote Input/Output messages, of all deleted workflows
        if (!deletedWorkflows.isEmpty() && IBISController.isControllerCreated()) {
            IBISController.getInstance().getLoggerInstance().deleteInputOutputMessagesForWorkflows(deletedWorkflows);
        }
        resetHandleEntriesLimitInstanceVariables();
    }

    /**
     * Verifies the current size of the audit log and deletes the oldest entries above the minimum limit.
     */
    public void handleAuditEntriesLimitCounterBased(Connection connection) throws SQLException, VelnonexException {
        // Only acts with a valid audit range; each call decrements the counter and the table is
        // checked once it reaches zero or less. With maximum 10000 and minimum 8000 that is every
        // 2000th call, and the rows above the minimum are deleted.
        if (minimumEntriesLimitAuditLog > 0 && maximumEntriesLimitAuditLog > 0 &&
                maximumEntriesLimitAuditLog - minimumEntriesLimitAuditLog > 0) {

            velnonexAuditWaitCounter--;

            // only check the table once the wait counter has run out
            if (velnonexAuditWaitCounter > 0) {
                return;
            }

            try {
                final long deleteNumOfRows = getNumberOfAuditLogEntriesToDeleteByCount(connection);
                deletedCountAuditLog = limitAuditLog(connection, deleteNumOfRows);
            } finally {
                // Reset in the finally block, so a failing count or delete also waits the full
                // interval.
                velnonexAuditWaitCounter = maximumEntriesLimitAuditLog - minimumEntriesLimitAuditLog;
            }
        }
    }

    /**
     * Also needs a valid audit count range besides the day limit, and shares its counter with the
     * counter based handler, so calls to either count toward the next check.
     */
    public void handleAuditEntriesLimitTimeBased(Connection connection) throws VelnonexException, SQLException {
        if (maximumDayLimitAuditLog > 0 && minimumEntriesLimitAuditLog > 0 && maximumEntriesLimitAuditLog > 0 &&
                maximumEntriesLimitAuditLog - minimumEntriesLimitAuditLog > 0) {

            // Shares velnonexAuditWaitCounter with the counter based variant.
            velnonexAuditWaitCounter--;
            if (velnonexAuditWaitCounter > 0) {
                return;
            }

            try {
                final long deleteNumOfRows = getNumberOfAuditLogEntriesToDeleteByTime(connection);
                deletedCountAuditLog = limitAuditLog(connection, deleteNumOfRows);
            } finally {
                // Unlike the counter based handler, the counter grows by the rows just removed, so
                // a run that deletes nothing checks again on the next call.
                velnonexAuditWaitCounter += deletedCountAuditLog; // add number of deleted rows
            }
        }
    }

    /**
     * Gets the number of audit rows beyond the day limit from the statement built by
     * VelnonexAuditTableDef; zero if the day limit is off or the query returns no row.
     */
    private long getNumberOfAuditLogEntriesToDeleteByTime(Connection connection) throws SQLException, VelnonexException {
        if (maximumDayLimitAuditLog > 0) {
            PreparedStatement selectStatement = null;
            ResultSet rs = null;
            try {
                if (Tracer.isDebugEnabled())
                    Tracer.debug("getNumberOfAuditLogEntriesToDeleteByTime: start delete by DAYS - maximumDayLimit:" + maximumDayLimitAuditLog + " velnonexAuditWaitCounter:" + velnonexAuditWaitCounter);
                final String sql = VelnonexAuditTableDef.getRowCountForMaximumDayLimitStatement(maximumDayLimitAuditLog);
                selectStatement = connection.prepareStatement(sql);
                try {
                    selectStatement.setQueryTimeout(1200);
                } catch (Throwable t) {
                    Tracer.error(t);
                }
                long deleteNumOfRows = 0;
                rs = selectStatement.executeQuery();
                if (rs.next()) {
                    deleteNumOfRows = rs.getLong(1);
                }
                return deleteNumOfRows;
            } finally {
                IBISJDBC.releaseResources(null, selectStatement, rs);
            }
        }
        return 0L;
    }

    /**
     * Deletes the deleteNumOfRows audit rows with the lowest is_time values using the
     * database-specific statement, then commits. A count of zero or less, such as a table below
     * its minimum, deletes nothing and returns 0.
     */
    private long limitAuditLog(Connection connection, long deleteNumOfRows) throws SQLException, VelnonexException {
        long numOfRowsDeleted = 0;
        if (deleteNumOfRows > 0) {
            // The syntax is chosen by the product name reported by the connection metadata,
            // because deleting the lowest N rows is written differently per database.
            NativeSyntax dbSyntax = DBSyntaxFactory.getInstance(connection.getMetaData().getDatabaseProductName());
            String auditlogTimeColumn = "is_time";
            String sql = dbSyntax.generateDeleteLowestEntriesInTable(VelnonexAuditTableDef.tableName(), auditlogTimeColumn, deleteNumOfRows);

            if (Tracer.isDebugEnabled()) {
                Tracer.debug("limitAuditLog: " + sql);
            }
            numOfRowsDeleted = IBISJDBC.executeUpdate(connection, false, sql, false, Tracer,
                    "createLogTables:", true);
            IBISJDBC.COMMIT(connection, false, Tracer, String.format("limitAuditLog: deleted rows=%s", numOfRowsDeleted));
            if (Tracer.isDebugEnabled())
                Tracer.debug("limitAuditLog: counterBasedDeletion - COMPLETE,  deletedCount=" + numOfRowsDeleted + " deleteNumOfRows=" + deleteNumOfRows);
        }
        if (Tracer.isDebugEnabled())
            Tracer.debug("limitAuditLog: counterBasedDeletion - RETURN, NO VelnonexAuditEntries for deletion detected. " +
                    "minimumEntriesLimit=" + minimumEntriesLimit + " maximumEntriesLimit=" + maximumEntriesLimit + " maximumDayLimit=" + maximumDayLimit);
        return numOfRowsDeleted;
    }

    /**
     * Returns the row count minus the audit minimum, which is zero or negative when the table is
     * at or below it; limitAuditLog ignores such values.
     */
    private long getNumberOfAuditLogEntriesToDeleteByCount(Connection connection) throws SQLException {
        long velnonexAuditRowCount = IBISJDBC.getRowCount(connection, false, VelnonexAuditTableDef.tableName(), Tracer,
                "getNumberOfAuditLogEntriesToDeleteByCount");

        if (Tracer.isDebugEnabled())
            Tracer.debug("getNumberOfAuditLogEntriesToDeleteByCount: velnonexAuditRowCount = " + velnonexAuditRowCount);

        return (velnonexAuditRowCount - minimumEntriesLimitAuditLog);
    }

}
