/*
 * Builds the cache keys for one suspended process. The transaction-data key comes from the process
 * id, and the message and variables keys come from the suspend file's path in the user's workflow
 * directory. The path is computed once, in the constructor.
 */
package com.velnonex.ibis.server.backup.process.suspend;

import com.velnonex.ibis.server.SuspendMessageKey;
import com.velnonex.ibis.server.SuspendTransactionDataKey;
import com.velnonex.ibis.server.SuspendVariablesKey;
import com.velnonex.ibis.server.data.WorkflowData;

import java.io.File;

public class SuspendCacheKeys
{
    private final long pid;
    private final String suspendFilePath;

    public SuspendCacheKeys(long pid, WorkflowData workflowData, String suspendFileName)
    {
        this.pid = pid;
        this.suspendFilePath = getSuspendFilePath(workflowData, suspendFileName);
    }

    public long getPid()
    {
        return pid;
    }

    public SuspendTransactionDataKey getTransactionDataKey()
    {
        return new SuspendTransactionDataKey(Long.toString(pid));
    }

    public SuspendMessageKey getInputKey()
    {
        return new SuspendMessageKey(suspendFilePath);
    }

    public SuspendVariablesKey getVariablesKey()
    {
        // The variables sit beside the message, so ".../suspend/s1" becomes ".../suspend/s1.wfsp".
        return new SuspendVariablesKey(suspendFilePath + ".wfsp");
    }

    private String getSuspendFilePath(WorkflowData workflowData, String suspendFileName)
    {
        String workflowName = workflowData.getWorkflowName();
        // Example with "/" as separator: user directory "/u", workflow "Order" and file "s1" give
        // "/u/workflow/order/suspend/s1", since the workflow name is lower-cased.
        return workflowData.getUserDirectory() + File.separator + "workflow" + File.separator + workflowName.toLowerCase() + File.separator +
            "suspend" + File.separator + suspendFileName;
    }
}
