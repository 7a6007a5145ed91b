/*
 * Workflow log that hands each entry straight to the logs DAO, passing true as the DAO's second
 * argument. The DAO, set once in the constructor, is its only state.
 */
package com.velnonex.ibis.server.datafacade.monitoring;

import com.velnonex.ibis.server.log.IBISLogsDAO;

/**
 * implementation of a workflow log
 *
 *
 */
public class WorkflowLogImpl implements WorkflowLog {

    private IBISLogsDAO logsDAO;

    /**
     * constructor
     */
    public WorkflowLogImpl(IBISLogsDAO dao) {
        logsDAO = dao;
    }

    /**
     * @see WorkflowLog#insert(WorkflowLogEntry)
     */
    @Override
    public void insert(WorkflowLogEntry logEntry) {
        logsDAO.insertWorkflowLogEntry(logEntry, true);
    }

}
