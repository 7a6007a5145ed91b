/*
 * Typed view of a system log row on top of raw column access, giving process, workflow, module,
 * size, timing, success, message, owner, priority, node and user-defined values; only the process
 * ids can be set.
 */
package com.velnonex.ibis.server.datafacade.monitoring;

public interface SystemLogEntry extends LogsDBEntry {

    String getGlobalProcessId();

    void setGlobalProcessId(String globalProcessId);

    long getProcessId();

    void setProcessId(long processId);

    String getWorkflowName();

    String getTag();

    String getInputModule();

    String getOutputModule();

    long getInputSize();

    long getOutputSize();

    long getStartTime();

    long getEndTime();

    boolean isSuccess();

    String getMessage();

    String getOwner();

    int getPriority();

    String getNodeName();

    String[] getUserDefinedFields();

}
