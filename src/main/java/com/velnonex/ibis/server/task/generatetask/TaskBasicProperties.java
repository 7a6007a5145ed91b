/*
 * Plain mutable holder of five strings: the user, the workflow, the module name and id, and the
 * workflow thread name. Each field starts null and changes only through its setter, which performs
 * no checks.
 */
package com.velnonex.ibis.server.task.generatetask;

/**
 * Who creates a task and where: the user, the workflow, the module and the workflow thread.
 */
public class TaskBasicProperties {
    private String userName;
    private String workflowName;
    private String moduleName;
    /**
     * Set independently of moduleName; nothing here keeps the two consistent.
     */
    private String moduleId;
    private String wfThreadName;

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getWorkflowName() {
        return workflowName;
    }

    public void setWorkflowName(String workflowName) {
        this.workflowName = workflowName;
    }

    public String getModuleName() {
        return moduleName;
    }

    public void setModuleName(String moduleName) {
        this.moduleName = moduleName;
    }

    public String getModuleId() {
        return moduleId;
    }

    public void setModuleId(String moduleId) {
        this.moduleId = moduleId;
    }

    public String getWfThreadName() {
        return wfThreadName;
    }

    public void setWfThreadName(String wfThreadName) {
        this.wfThreadName = wfThreadName;
    }
}
