/*
 * A mutable holder for seven independent boolean task flags. Each flag has a JavaBeans-style
 * is/set pair with no validation and no coupling between flags, so callers may set any
 * combination.
 */
package com.velnonex.ibis.server.task.generatetask;

public class TaskBooleanProperties {
    /**
     * Every flag starts false through Java's default field initialisation, so a freshly
     * constructed instance reports every mode as off until a setter runs.
     */
    private boolean isTimeoutRetry;
    private boolean isResponseCall;
    private boolean isTestMode;
    private boolean workflowWasCanceled;
    private boolean isTaskLockTimeout;
    private boolean isSynchronousExecMode;
    private boolean watchOrTestWorkflowMode;

    /**
     * Under JavaBeans introspection the property is named after the accessor (timeoutRetry), not
     * after the field with its extra 'is' prefix; the same holds for the other 'is'-prefixed
     * fields.
     */
    public boolean isTimeoutRetry() {
        return isTimeoutRetry;
    }

    public void setTimeoutRetry(boolean timeoutRetry) {
        isTimeoutRetry = timeoutRetry;
    }

    public boolean isResponseCall() {
        return isResponseCall;
    }

    public void setResponseCall(boolean responseCall) {
        isResponseCall = responseCall;
    }

    public boolean isTestMode() {
        return isTestMode;
    }

    public void setTestMode(boolean testMode) {
        isTestMode = testMode;
    }

    /**
     * Here the bean property name workflowWasCanceled matches the field name, as it does for
     * watchOrTestWorkflowMode.
     */
    public boolean isWorkflowWasCanceled() {
        return workflowWasCanceled;
    }

    public void setWorkflowWasCanceled(boolean workflowWasCanceled) {
        this.workflowWasCanceled = workflowWasCanceled;
    }

    public boolean isTaskLockTimeout() {
        return isTaskLockTimeout;
    }

    public void setTaskLockTimeout(boolean taskLockTimeout) {
        isTaskLockTimeout = taskLockTimeout;
    }

    public boolean isSynchronousExecMode() {
        return isSynchronousExecMode;
    }

    public void setSynchronousExecMode(boolean synchronousExecMode) {
        isSynchronousExecMode = synchronousExecMode;
    }

    public boolean isWatchOrTestWorkflowMode() {
        return watchOrTestWorkflowMode;
    }

    public void setWatchOrTestWorkflowMode(boolean watchOrTestWorkflowMode) {
        this.watchOrTestWorkflowMode = watchOrTestWorkflowMode;
    }
}
