/*
 * Declares one modify overload for each kind of restored item, plus a hook for cache keys. The
 * overloads return nothing, so the implementations shown either change the passed object in place,
 * read values from it, or ignore it.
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

public interface Modifier {

    public void modify(RetryTaskCache retryTask);

    public void modify(QueueLogEntry queueLogEntry);

    public void modify(SystemLogEntry systemLogEntry);

    public void modify(WorkflowLogEntry workflowLogEntry);

    public void modify(TimeoutTask systemLogEntry);

    public void modify(ProcessingData processingData);

    public void modify(IBISPropertyHandler workflowProperties);

    public void modify(Task task);

    public void modify(TransactionData transactionData);

    /**
     * Returns the key to use in place of cacheKey; the implementations shown return it unchanged
     * or migrated to a newer format.
     */
    public String modifyCacheKey(String cacheKey);
}
