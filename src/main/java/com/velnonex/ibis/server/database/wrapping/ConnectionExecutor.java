package com.velnonex.ibis.server.database.wrapping;

import java.sql.SQLException;

/**
 * Interface for the method which is going to be executed and which needs to
 * has retry capability in case of any connection problem.
 */
public interface ConnectionExecutor<T>
{
    /**
     * Callers pass the wrapper's configured retryCount and retryDelay unchanged.
     */
    void execute(int count, long delay) throws SQLException;
}
