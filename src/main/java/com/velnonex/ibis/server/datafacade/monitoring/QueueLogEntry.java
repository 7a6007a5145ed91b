/*
 * Typed view of a queue log row on top of raw column access, exposing process, workflow, module,
 * timing, status, file, owner, priority, node and user-defined values; only some of them have
 * setters.
 */
package com.velnonex.ibis.server.datafacade.monitoring;

public interface QueueLogEntry extends LogsDBEntry {

    String getGlobalProcessId();

    void setGlobalProcessId(String globalProcessId);

    long getProcessId();

    void setProcessId(long processId);

    String getWorkflowName();

    String getModuleNameAndId();

    void setModuleNameAndId(String moduleNameAndId);

    String getTag();

    String getModuleType();

    long getStartTime();

    long getNextStartTime();

    int getStatus();

    String getFileName();

    void setFileName(String fileName);

    long getFileSize();

    String getOwner();

    int getPriority();

    String getNodeName();

    void setNodeName(String nodeName);

    String[] getUserDefinedFields();

}
