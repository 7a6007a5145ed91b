/*
 * Tracks the largest process id seen in workflow, queue and system log entries, and the largest
 * section value of workflow log entries, across all entries passed to it, without changing any
 * entry. Each modify call feeds its values into synchronized compare-and-set helpers. The getters
 * report the running maxima, so they reflect the whole restore only once every entry has been
 * passed.
 */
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
 * Detects the highest process id and sequence id of the restored entries.
 */
public class ProcessCounterModifier implements Modifier {

    /**
     * Both start at zero, so a getter returns 0 when no entry carried a positive id; null and
     * non-positive ids never replace the value.
     */
    private Long highestProcessID = 0L;
    private Long highestSequenceID = 0L;

    @Override
    public void modify(RetryTaskCache retryTask) {
        // nothing to do
    }

    @Override
    public void modify(WorkflowLogEntry workflowLogEntry) {
        Long processId = workflowLogEntry.getProcessId();
        compareAndSetProcessID(processId);

        // The section value serves as the sequence id, and only workflow log entries contribute to
        // it.
        Long sequenceID = workflowLogEntry.getSection();
        compareAndSetSequenceID(sequenceID);
    }

    /**
     * Synchronized so that concurrent calls cannot interleave the compare and the set and lose a
     * higher value; with a current maximum of 5, ids 7 then 3 leave 7.
     */
    private synchronized void compareAndSetProcessID(Long processID) {
        if (processID != null && processID > highestProcessID) {
            this.highestProcessID = processID;
        }
    }

    private synchronized void compareAndSetSequenceID(Long sequenceID) {
        if (sequenceID != null && sequenceID > highestSequenceID) {
            this.highestSequenceID = sequenceID;
        }
    }

    @Override
    public void modify(QueueLogEntry queueLogEntry) {
        Long processId = queueLogEntry.getProcessId();
        compareAndSetProcessID(processId);
    }

    @Override
    public void modify(SystemLogEntry systemLogEntry) {
        Long processId = systemLogEntry.getProcessId();
        compareAndSetProcessID(processId);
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
        // nothing to do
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

    public Long getHighestProcessID() {
        return highestProcessID;
    }

    public Long getHighestSequenceID() {
        return highestSequenceID;
    }

}
