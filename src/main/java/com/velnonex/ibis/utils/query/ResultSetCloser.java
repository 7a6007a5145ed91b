package com.velnonex.ibis.utils.query;

import com.velnonex.ibis.utils.IBISTracer;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Default closer. The factory returns a UniDataResultSetCloser for UniData drivers in its place.
 */
class ResultSetCloser {

    private static final IBISTracer Tracer = IBISTracer.getTracer(ResultSetCloser.class);

    /**
     * Closes the ResultSet.
     * Does nothing if ResultSet is null.
     * @param resultSet A legal (but possibly closed) ResultSet or null.
     * @throws SQLException if the ResultSet can not be closed
     */
    void close(ResultSet resultSet) throws SQLException {
        // A null ResultSet is ignored, and closing an already closed one is allowed.
        if (resultSet != null) {
            Tracer.debug("Before ResultSet.close()");
            resultSet.close();
            Tracer.debug("After ResultSet.close()");
        }
    }


}
