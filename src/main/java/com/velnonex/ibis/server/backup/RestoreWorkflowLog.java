/*
 * Decorates a WorkflowLog: each entry to insert is run through all Modifiers in list order and
 * then written to the wrapped log.
 */
package com.velnonex.ibis.server.backup;

import com.velnonex.ibis.server.backup.restoreModifier.Modifier;
import com.velnonex.ibis.server.datafacade.monitoring.WorkflowLog;
import com.velnonex.ibis.server.datafacade.monitoring.WorkflowLogEntry;

import java.util.List;

public class RestoreWorkflowLog implements WorkflowLog {
    private final List<Modifier> modifiers;
    private final WorkflowLog originalWorkflowLog;
    
    public RestoreWorkflowLog(WorkflowLog originalWorkflowLog, List<Modifier> modifiers) {
        this.originalWorkflowLog = originalWorkflowLog;
        this.modifiers = modifiers;
    }

    @Override
    public void insert(WorkflowLogEntry workflowLogEntry) {
        // Every modifier acts on the same entry object, so the stored entry is whatever the last
        // one leaves.
        for(Modifier modifier : this.modifiers){
            modifier.modify(workflowLogEntry);
        }
        this.originalWorkflowLog.insert(workflowLogEntry);
    }

}
