/*
 * A mutable holder for three process identifiers of a task, each behind a plain getter/setter
 * pair; all three start null, and the setters accept any value, including null, without checks.
 */
package com.velnonex.ibis.server.task.generatetask;

public class TaskProcessProperties {
   private String processId;
   private String globalProcessId;
   /**
    * Stored independently of processId and globalProcessId; nothing here keeps the three
    * identifiers consistent with each other.
    */
   private String currentRunningProcessId;

    public String getProcessId() {
        return processId;
    }

    public void setProcessId(String processId) {
        this.processId = processId;
    }

    public String getGlobalProcessId() {
        return globalProcessId;
    }

    public void setGlobalProcessId(String globalProcessId) {
        this.globalProcessId = globalProcessId;
    }

    public String getCurrentRunningProcessId() {
        return currentRunningProcessId;
    }

    public void setCurrentRunningProcessId(String currentRunningProcessId) {
        this.currentRunningProcessId = currentRunningProcessId;
    }
}
