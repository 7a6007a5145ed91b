/*
 * Reads and writes the portal session queue log table, keyed by session id: it inserts a row for a
 * process instance, tests whether a session id has rows, lists all session ids, and deletes a
 * session's rows. Every public method takes a caller-supplied connection and releases or closes it
 * before returning, so each call needs its own connection. Errors are logged, not rethrown, and
 * the query methods then return an empty list or false.
 */
package com.velnonex.ibis.server.log;

import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.jdbc.IBISJDBC;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

public class IBISPortalQueueLogsDAO {
    private final static IBISTracer Tracer = IBISTracer.getTracer(IBISPortalQueueLogsDAO.class);

    protected static final String SELECT_FROM = "SELECT * FROM ";
    protected static final String DELETE_FROM = "DELETE FROM ";
    protected static final String SELECT_COUNT_FROM = "SELECT COUNT(*) FROM ";
    /**
     * These are built once when the class loads, so later calls reuse the same strings unchanged.
     */
    private static final String DELETE_ROW_FROM_PORTAL_SESSION_QUEUE_LOG = DELETE_FROM + VelnonexPortalSessionQueueLogTableDef.tableName();
    private static final String SELECT_ROW_FROM_PORTAL_SESSION_QUEUE_LOG = SELECT_COUNT_FROM + VelnonexPortalSessionQueueLogTableDef.tableName();
    private static final String SELECT_FROM_PORTAL_SESSION_QUEUE_LOG = SELECT_FROM + VelnonexPortalSessionQueueLogTableDef.tableName();
    private static final String INSERT_PORTAL_SESSION_QUEUE_LOG = VelnonexPortalSessionQueueLogTableDef.insertStatement();


    /*
     Deletes the rows of the given session id from the portal session queue log table.
     */
    public void deleteBPCSessionQueueLog(String sessionId, Connection connection) {
        Tracer.debug("deleteBPCSessionQueueLog: sessionId=" + sessionId);
        StringBuilder sql = new StringBuilder(DELETE_ROW_FROM_PORTAL_SESSION_QUEUE_LOG + " WHERE is_sessionId =  ?");
        Tracer.debug("deleteBPCSessionQueueRow:" + sql);
        PreparedStatement ps = null;
        try {
            // A null connection skips the delete, but the finally block still runs.
            if (connection == null) {
                return;
            }
            ps = connection.prepareStatement(sql.toString());
            ps.setString(1, sessionId);

            Tracer.debug("deleteRow: statement = " + sql);
            ps.execute();
            // The explicit commit makes the delete stick when the connection is not in auto-commit
            // mode; a failure here is only logged.
            connection.commit();
        } catch (Exception ex) {
            Tracer.error("deleteBPCSessionQueueRow: ", ex);
        } finally {
            // This releases the caller's connection too, so it must not be reused after this call.
            IBISJDBC.releaseResources(connection, ps, null);
        }
    }

    /*
     Returns the list of session ids in the portal session queue log table.
    */
    public List<String> getAllBPCSession(Connection connection) {
        Tracer.debug("getAllBPCSession:");
        List<String> sessionList = new ArrayList<String>();
        StringBuilder sql = new StringBuilder(SELECT_FROM_PORTAL_SESSION_QUEUE_LOG);
        Tracer.debug("getAllBPCSession:" + sql);
        try {
            // There is no null check here: a null connection throws inside the try, the error is
            // logged, and an empty list is returned.
            try(PreparedStatement ps = connection.prepareStatement(sql.toString()); ResultSet rs = ps.executeQuery())
            {
                Tracer.debug("getAllBPCSession: statement = " + sql);
                while (rs.next()) {
                    String sessionId = rs.getString("is_sessionId");
                    sessionList.add(sessionId);
                }
            }
        } catch (Exception ex) {
            Tracer.error("isBPCSessionPresent: ", ex);
        } finally {
            // Closes the caller's connection whether the query succeeded or not.
            IBISJDBC.closeQuietly(connection);
        }
        return sessionList;
    }


    public void insertBPCSessionQueueLog(long processInstanceKey,String processId, String engineName, String sessionId, Connection connection ) {
        Tracer.debug("insertBPCSessionQueueLog: ");
        try {
            if (connection == null) {
                return;
            }
            PreparedStatement ps = null;
            try {
                // Parameters are bound by position, so their order must match the placeholders of
                // the table definition's insert statement.
                ps = connection.prepareStatement(INSERT_PORTAL_SESSION_QUEUE_LOG);
                setQueryTimeout(ps);
                ps.setLong(1,  processInstanceKey);
                ps.setString(2, processId);
                ps.setString(3, engineName);
                ps.setString(4, sessionId);
                ps.executeUpdate();
                connection.commit();
            } finally {
                // The inner finally frees only the statement; the outer finally releases the
                // connection, even after the early null return.
                IBISJDBC.releaseResources(null, ps, null);
            }
        } catch (Exception ex) {
            Tracer.error("insertBPCSessionQueueLog: ", ex);
        } finally {
            IBISJDBC.releaseResources(connection, null, null);
        }
    }

    /*
    Checks whether the given session id is present in the portal session queue log table.
    */
    public boolean isBPCSessionPresent(String sessionId, Connection connection) {
        Tracer.debug("isBPCSessionPresent: sessionId=" + sessionId);
        int count = 0;
        String sql = SELECT_ROW_FROM_PORTAL_SESSION_QUEUE_LOG;
        sql = sql + " WHERE is_sessionId = ? ";
        ResultSet rs = null;
        try {
            try(PreparedStatement ps = connection.prepareStatement(sql))
           {
               ps.setString(1, sessionId);
               try(ResultSet rs2 = ps.executeQuery())
               {
                   rs = rs2;
                   while (rs.next()) {
                       // COUNT(*) yields one row, which is read as text and parsed; any count
                       // above zero means the session is present.
                       count = Integer.parseInt(rs.getString(1));
                   }
                   Tracer.debug("isBPCSessionPresent: count = " + count);
                   return count > 0;
               }
           }
        } catch (Exception ex) {
            Tracer.error("isBPCSessionPresent: ", ex);
        } finally {
            IBISJDBC.closeQuietly(connection);
        }
        // This is reached only when the query failed, so an error looks the same as an absent
        // session.
        return false;
    }


    private static void setQueryTimeout(PreparedStatement ps) {
        try {
            // The limit is sixty seconds. If the driver rejects it, the statement still runs
            // without a limit and only an info line is logged.
            ps.setQueryTimeout(60);
        } catch (Exception t) {
            Tracer.info("Query timeout could not be set!!");
        }
    }
}
