package com.velnonex.ibis.server.backup.restoreModifier;

import com.velnonex.ibis.server.data.ProcessingData;
import com.velnonex.ibis.server.data.TransactionData;
import com.velnonex.ibis.server.datafacade.monitoring.QueueLogEntry;
import com.velnonex.ibis.server.datafacade.monitoring.SystemLogEntry;
import com.velnonex.ibis.server.datafacade.monitoring.WorkflowLogEntry;
import com.velnonex.ibis.server.retry.RetryTaskCache;
import com.velnonex.ibis.server.task.Task;
import com.velnonex.ibis.server.timeout.TimeoutTask;
import com.velnonex.ibis.utils.IBISPropertyHandler;

/**
 * Gives restored queue log entries a node name when they have none. Every other entry type, and
 * cache keys, pass through unchanged.
 */
public class NodeNameModifier implements Modifier {

    @Override
    public void modify(RetryTaskCache retryTask) {
        // nothing to do here
    }

    @Override
    public void modify(QueueLogEntry queueLogEntry) {
        // Only null is replaced with the "-" placeholder. An empty or blank node name is kept as
        // it is.
        if (queueLogEntry.getNodeName() == null) {
            queueLogEntry.setNodeName("-");
        }
    }

    @Override
    public void modify(SystemLogEntry systemLogEntry) {
        // nothing to do here
    }

    @Override
    public void modify(WorkflowLogEntry workflowLogEntry) {
        // nothing to do here
    }

    @Override
    public void modify(TimeoutTask systemLogEntry) {
        // nothing to do here
    }

    @Override
    public void modify(ProcessingData workflowLogEntry) {
        // nothing to do here
    }

    @Override
    public void modify(IBISPropertyHandler workflowLogEntry) {
        // nothing to do here
    }

    @Override
    public void modify(Task task) {
        // nothing to do here
    }

    @Override
    public void modify(TransactionData transactionData) {
        // nothing to do here
    }

    @Override
    public String modifyCacheKey(String cacheKey) {
        return cacheKey;
    }

}
