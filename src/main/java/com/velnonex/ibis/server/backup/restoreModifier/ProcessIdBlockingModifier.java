/*
 * Blocks each process id it can read from restored retry tasks, log entries, timeout tasks,
 * processing data, workflow properties and tasks by adding it to BlockedProcessIdsDataFacade under
 * the operation id given at construction. Ids that arrive as strings or Longs go through a parsing
 * overload that logs and drops unset or non-numeric values. A task's long id is passed straight
 * through. Transaction data and cache keys are left untouched.
 */
package com.velnonex.ibis.server.backup.restoreModifier;

import com.velnonex.ibis.server.data.ProcessingData;
import com.velnonex.ibis.server.data.TransactionData;
import com.velnonex.ibis.server.datafacade.BlockedProcessIdsDataFacade;
import com.velnonex.ibis.server.datafacade.monitoring.QueueLogEntry;
import com.velnonex.ibis.server.datafacade.monitoring.SystemLogEntry;
import com.velnonex.ibis.server.datafacade.monitoring.WorkflowLogEntry;
import com.velnonex.ibis.server.retry.RetryTaskCache;
import com.velnonex.ibis.server.task.Task;
import com.velnonex.ibis.server.timeout.TimeoutTask;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;

import java.util.UUID;

/**
 * Blocks all Process IDs found in the restored entries.
 * See {@link BlockedProcessIdsDataFacade} for further information
 */
public class ProcessIdBlockingModifier implements Modifier {

    private static final IBISTracer Tracer = IBISTracer
            .getTracer(ProcessIdBlockingModifier.class);

    private final BlockedProcessIdsDataFacade blockedPIdFacade;

    /**
     * Fixed for the instance's lifetime, so every id blocked through this modifier is recorded
     * under the same operation.
     */
    private final UUID operationId;

    public ProcessIdBlockingModifier(BlockedProcessIdsDataFacade blockedPIdFacade, UUID operationId) {
        this.blockedPIdFacade = blockedPIdFacade;
        this.operationId = operationId;
    }

    @Override
    public void modify(RetryTaskCache retryTask) {
        String processId = retryTask.getProcessId();
        blockProcessId(processId);
    }

    @Override
    public void modify(WorkflowLogEntry workflowLogEntry) {
        // A null Long becomes the text "null" here, which reaches Long.parseLong and is logged as
        // unparseable rather than thrown.
        String processId = String.valueOf(workflowLogEntry.getProcessId());
        blockProcessId(processId);
    }

    @Override
    public void modify(QueueLogEntry queueLogEntry) {
        String processId = String.valueOf(queueLogEntry.getProcessId());
        blockProcessId(processId);
    }

    @Override
    public void modify(SystemLogEntry systemLogEntry) {
        String processId = String.valueOf(systemLogEntry.getProcessId());
        blockProcessId(processId);
    }

    @Override
    public void modify(TimeoutTask timeoutTask) {
        String processId = timeoutTask.getProcessId();
        blockProcessId(processId);
    }

    @Override
    public void modify(ProcessingData processingData) {
        String processId = processingData.getProcessId();
        blockProcessId(processId);
    }

    @Override
    public void modify(IBISPropertyHandler workflowProperties) {
        String processId = workflowProperties.getProperty("ISProcessId");
        blockProcessId(processId);
    }

    @Override
    public void modify(Task task) {
        // Already a primitive long, so it skips the string checks and goes straight to the long
        // overload; zero is blocked like any other value.
        long processId = task.getProcess();
        blockProcessId(processId);
    }

    @Override
    public void modify(TransactionData transactionData) {
        // nothing to do here
    }

    @Override
    public String modifyCacheKey(String cacheKey) {
        return cacheKey;
    }

    /**
     * Neither a rejected nor an unparseable value throws to the caller: "42" blocks 42, while
     * "abc" logs the NumberFormatException and blocks nothing.
     */
    private void blockProcessId(String processId) {
        try {
            if (StringUtil.isSet(processId)) {
                blockProcessId(Long.parseLong(processId));
            }
            else {
                Tracer.error("process id is null");
            }
        }
        catch (NumberFormatException e) {
            Tracer.error("Could not parse process id from workflow properties to long. Process id is '" + processId + "'", e);
        }
    }

    private void blockProcessId(long processId) {
        // Both overloads end here, so each id is handed to the facade together with this
        // instance's operation id.
        blockedPIdFacade.add(operationId, processId);
    }

}
