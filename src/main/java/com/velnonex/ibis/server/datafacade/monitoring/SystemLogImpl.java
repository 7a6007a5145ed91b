/*
 * Stores system log entries by passing each one unchanged to the logs DAO's system log insert with
 * the flag true.
 */
package com.velnonex.ibis.server.datafacade.monitoring;

import com.velnonex.ibis.server.log.IBISLogsDAO;

public class SystemLogImpl implements SystemLog {

    private final IBISLogsDAO logsDAO;

    public SystemLogImpl(IBISLogsDAO logsDAO) {
        this.logsDAO = logsDAO;
    }

    @Override
    public void insert(SystemLogEntry systemLogEntry) {
        logsDAO.insertSystemLogEntry(systemLogEntry, true);
    }
}
