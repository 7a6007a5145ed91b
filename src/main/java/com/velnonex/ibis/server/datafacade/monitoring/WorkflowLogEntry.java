package com.velnonex.ibis.server.datafacade.monitoring;

/**
 * represents one entry in the workflow log
 *
 *
 */
public interface WorkflowLogEntry extends LogsDBEntry {

    /**
     * @return the globalProcessId
     */
    public String getGlobalProcessId();

    /**
     * sets the global process id for this entry
     * @param processId
     */
    public void setGlobalProcessId(String processId);

    /**
     * @return the processId
     */
    public long getProcessId();

    /**
     * sets the process id
     * @param processId
     */
    public void setProcessId(long processId);

    /**
     * @return the moduleName
     */
    public String getModuleName();

    /**
     * @return the previousModule
     */
    public String getPreviousModule();

    /**
     * @return the nextModule
     */
    public String getNextModule();

    /**
     * @return message text
     */
    public String getMessage();

    /**
     * @return start time
     */
    public long getStartTime();

    /**
     * @return end time
     */
    public long getEndTime();

    /**
     * @return node name
     */
    public String getNodeName();

    /**
     * @return workflow version
     */
    public String getWorkflowVersion();

    /**
     * @return section from log entry
     */
    public Long getSection();

    /**
     * sets the section for the log entry
     * @param section
     */
    public void setSection(Long section);

    /**
     * @return child section from log entry
     */
    public Long getChildSection();

    /**
     * sets the child section for the log entry
     * @param childSection
     */
    public void setChildSection(Long childSection);



}
