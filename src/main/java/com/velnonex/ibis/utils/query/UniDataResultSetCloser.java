package com.velnonex.ibis.utils.query;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Skips result sets that are null or already closed, so the inherited close runs only on open
 * ones.
 */
public class UniDataResultSetCloser extends ResultSetCloser
{

    /**
     * {@inheritDoc}
     * Closes the result set by calling the implementation if the open
     * flag of the driver says that the resultset is not closed.
     */
    @Override
    void close(ResultSet resultset) throws SQLException
    {
        if(resultset != null && !resultset.isClosed())
        {
            super.close(resultset);
        }
    }

}
