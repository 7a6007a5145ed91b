/*
 * Stores queue log entries by wrapping each one in QueueLogData and handing that to the logs DAO's
 * queue insert, one call per entry.
 */
package com.velnonex.ibis.server.datafacade.monitoring;

import com.velnonex.ibis.server.log.IBISLogsDAO;
import com.velnonex.ibis.server.log.QueueLogData;

public class QueueLogImpl implements QueueLog {

    private final IBISLogsDAO logsDAO;

    public QueueLogImpl(IBISLogsDAO logsDAO) {
        this.logsDAO = logsDAO;
    }

    @Override
    public void insert(QueueLogEntry queueLogEntry) {
        QueueLogData queueLogData = new QueueLogData(queueLogEntry);
        logsDAO.insertQueue(queueLogData);
    }
}
