/*
 * A mutable bean of per-task update settings: names and identifiers as strings, two durations in
 * seconds and a start date, each behind an unchecked getter/setter pair. Reference fields start
 * null and both long durations start at 0, so reading an unset instance returns those defaults
 * rather than failing.
 */
package com.velnonex.ibis.server.task.generatetask;

import java.util.Date;

public class TaskUpdatingProperties {
   private String roleName;
   private String actionName;
   private String taskId;
   private String timeoutKey;
   private String referenceTasks;
   private String taskType;
   /**
    * Measured in seconds; there is no range check, so zero or negative values are stored exactly
    * as given.
    */
   private long taskTimeoutSeconds;
   /**
    * The setter keeps the caller's Date reference itself, so later changes that caller makes to
    * the same Date object show through getTaskStartDate.
    */
   private Date taskStartDate;
   private long taskLockTimeoutSeconds;
   /**
    * Held as a String, not a boolean, so any text or null may be stored; interpreting the value is
    * left to callers.
    */
   private String isPortalUser;

    public String getRoleName() {
        return roleName;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public String getActionName() {
        return actionName;
    }

    public void setActionName(String actionName) {
        this.actionName = actionName;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getTimeoutKey() {
        return timeoutKey;
    }

    public void setTimeoutKey(String timeoutKey) {
        this.timeoutKey = timeoutKey;
    }

    public String getReferenceTasks() {
        return referenceTasks;
    }

    public void setReferenceTasks(String referenceTasks) {
        this.referenceTasks = referenceTasks;
    }

    public String getTaskType() {
        return taskType;
    }

    public void setTaskType(String taskType) {
        this.taskType = taskType;
    }

    public long getTaskTimeoutSeconds() {
        return taskTimeoutSeconds;
    }

    public void setTaskTimeoutSeconds(long taskTimeoutSeconds) {
        this.taskTimeoutSeconds = taskTimeoutSeconds;
    }

    public Date getTaskStartDate() {
        return taskStartDate;
    }

    public void setTaskStartDate(Date taskStartDate) {
        this.taskStartDate = taskStartDate;
    }

    public long getTaskLockTimeoutSeconds() {
        return taskLockTimeoutSeconds;
    }

    public void setTaskLockTimeoutSeconds(long taskLockTimeoutSeconds) {
        this.taskLockTimeoutSeconds = taskLockTimeoutSeconds;
    }

    public String getIsPortalUser() {
        return isPortalUser;
    }

    public void setIsPortalUser(String isPortalUser) {
        this.isPortalUser = isPortalUser;
    }
}
