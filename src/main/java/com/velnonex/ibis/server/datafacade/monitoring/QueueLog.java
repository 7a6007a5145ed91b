package com.velnonex.ibis.server.datafacade.monitoring;

/**
 * this interface represents the QueueLog interface
 */
public interface QueueLog {

    /**
     * QueueLogImpl converts the entry to QueueLogData before handing it to the DAO.
     */
    void insert(QueueLogEntry queueLogEntry);
}
