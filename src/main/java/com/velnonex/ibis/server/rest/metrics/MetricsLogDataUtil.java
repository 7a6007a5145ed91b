/*
 * Builds a per-owner table of log-entry counts by status and publishes it through
 * IBISGenericLogsDAO.setUserMap. loadUserMap runs three queries in a fixed order on the caller's
 * connection: the system log, counted as OK, then the queue log with status -10, counted as
 * Waiting, then the queue log with status -15, counted as Error. Each owner's status map is seeded
 * by IBISGenericLogsDAO.initStatusMap, and row counts are added with Integer::sum, so repeated
 * rows for one owner accumulate. A failing query is logged at debug level only, and the map is
 * still published with the counts the other queries loaded.
 */
package com.velnonex.ibis.server.rest.metrics;

import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.log.IBISGenericLogsDAO;
import com.velnonex.ibis.server.log.VelnonexLogTableDef;
import com.velnonex.ibis.server.log.VelnonexQueueTableDef;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.jdbc.IBISJDBC;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MetricsLogDataUtil {

    /**
     * These strings are the keys of each owner's status map and must match the keys that
     * initStatusMap seeds.
     */
    private static final String ERROR = "Error";
    private static final String OK = "OK";
    private static final String WAITING = "Waiting";
    /**
     * The SQL text is built once, when the class loads, and reused for each call.
     */
    private static final String SYSTEM_LOG_QUERY = VelnonexLogTableDef.selectSystemLogQueryStatement();
    private static final String QUEUE_LOG_QUERY = VelnonexQueueTableDef.selectQueueLogQueryStatement();
    private static final String FEATURE_NAME = "velnonex Metrics";
    /** logger */
    private static final IBISTracer Tracer = IBISTracer.getTracer(MetricsLogDataUtil.class);
    /**
     * Column label read from every result row to get the count for that owner.
     */
    private static final String COUNTROW = "countRow";

    /**
     * Does nothing when the "velnonex Metrics" feature is unavailable, so the previously published
     * map stays. The caller owns the connection, and it is never closed here.
     */
    public void loadUserMap(Connection connection) {
        if (IBISController.checkIfFeatureAvailable(FEATURE_NAME)) {
            // A new map on each call means owners missing from the latest queries drop out when
            // the map is replaced.
            ConcurrentHashMap<String, Map<String, Integer>> userMap = new ConcurrentHashMap<>();
            fetchSystemLogCount(userMap, connection);
            // The status goes in as a string and is parsed back to a number for binding, and the
            // same string picks the status key further down.
            fetchQueueLogCount(userMap, connection, String.valueOf(-10));
            fetchQueueLogCount(userMap, connection, String.valueOf(-15));
            IBISGenericLogsDAO.setUserMap(userMap);
        }
    }

    private void fetchQueueLogCount(ConcurrentHashMap<String, Map<String, Integer>> userMap, Connection connection, String status) {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = connection.prepareStatement(QUEUE_LOG_QUERY);
            // The parsed status is bound to the query's only parameter, so -10 selects waiting
            // entries and -15 selects errored ones.
            ps.setLong(1, Integer.parseInt(status));
            rs = ps.executeQuery();
            while (rs.next()) {
                String userOrGroup = rs.getString(VelnonexQueueTableDef.IS_OWNER.columnName());
                // initStatusMap is evaluated on every row, even when the owner already has a map,
                // and putIfAbsent keeps the existing one.
                userMap.putIfAbsent(userOrGroup, IBISGenericLogsDAO.initStatusMap());
                //add new setting
                Map<String, Integer> statusMap = userMap.get(userOrGroup);
                // Only "-10" goes to Waiting, and every other status is counted as Error. For
                // example, if owner A has 3 rows with status -15 totalling 4, then 4 is added to
                // A's seeded Error value.
                if (status.equals(String.valueOf(-10))) {
                    statusMap.merge(WAITING, rs.getInt(COUNTROW), Integer::sum);
                } else statusMap.merge(ERROR, rs.getInt(COUNTROW), Integer::sum);

            }
        } catch (SQLException ex) {
            // The exception is swallowed, so loadUserMap goes on to the next query and still
            // publishes.
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("Loglimit: failed to update user processes status cache:" + ex);
            }
        } finally {
            // The result set is closed before its statement, and the connection stays open for the
            // caller.
            IBISJDBC.closeQuietly(rs);
            IBISJDBC.closeQuietly(ps);
        }
    }

    private void fetchSystemLogCount(ConcurrentHashMap<String, Map<String, Integer>> userMap, Connection connection) {
        PreparedStatement preparedStatement = null;
        ResultSet resultSet = null;
        try {
            preparedStatement = connection.prepareStatement(SYSTEM_LOG_QUERY);
            resultSet = preparedStatement.executeQuery();
            // The row loop lives in a separate method whose SQLException lands in the catch below.
            fillUserMapWithResultSetValue(userMap, resultSet);
        } catch (SQLException ex) {
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("Loglimit: failed to update user processes status cache", ex);
            }
        } finally {
            IBISJDBC.closeQuietly(resultSet);
            IBISJDBC.closeQuietly(preparedStatement);
        }
    }

    /**
     * Any SQLException from reading rows stops the loop partway, so rows already read stay
     * counted.
     */
    private void fillUserMapWithResultSetValue(ConcurrentHashMap<String, Map<String, Integer>> userMap, ResultSet rs) throws SQLException {
        while (rs.next()) {
            String userOrGroup = rs.getString(VelnonexLogTableDef.IS_OWNER.columnName());
            //add new if not exists
            userMap.putIfAbsent(userOrGroup, IBISGenericLogsDAO.initStatusMap());
            //add new setting
            Map<String, Integer> statusMap = userMap.get(userOrGroup);
            // Example: if owner B has a system-log count of 5 and no queue rows, B ends with 5
            // added to its seeded OK value and the seeded Waiting and Error values left unchanged.
            statusMap.merge(OK, rs.getInt(COUNTROW), Integer::sum);
        }

    }
}
