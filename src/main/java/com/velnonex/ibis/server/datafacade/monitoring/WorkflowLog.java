/*
 * Contract for recording a workflow log entry through one insert call.
 */
package com.velnonex.ibis.server.datafacade.monitoring;

public interface WorkflowLog {

    public void insert(WorkflowLogEntry logEntry);
}
