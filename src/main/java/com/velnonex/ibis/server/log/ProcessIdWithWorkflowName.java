/*
 * Immutable value that pairs a process id with its workflow name and start time and is compared by
 * value. equals treats a start time of 0 as unknown, so it matches any other start time. hashCode
 * leaves start time out to stay consistent with that rule.
 */
package com.velnonex.ibis.server.log;

import java.io.Serializable;

/**
 * <b>Minimum information to get the workflow definition used for a process instance.</b>
 *
 *
 */
public class ProcessIdWithWorkflowName implements Serializable {

    private final String processId;

    private final String workflowName;

    private final long startTime;

    public ProcessIdWithWorkflowName(final String processId, final String workflowName, long startTime) {
        // Rejected because equals and hashCode dereference processId; workflowName may be null.
        if (processId == null) {
            throw new IllegalArgumentException("processId must not be null");
        }
        this.processId = processId;
        this.workflowName = workflowName;
        this.startTime = startTime;
    }

    public String getProcessId() {
        return processId;
    }

    public long getStartTime() {
        return startTime;
    }

    public String getWorkflowName() {
        return workflowName;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final ProcessIdWithWorkflowName that = (ProcessIdWithWorkflowName) o;

        if (!processId.equals(that.processId)) {
            return false;
        }
        
        // Start times are compared only when both are non-zero: (p, w, 0) equals both (p, w, 5)
        // and (p, w, 7), while those two are unequal to each other.
        if (!(that.startTime == 0 || startTime == 0) &&
            that.startTime != startTime) {
            return false;
        }
        return workflowName != null ? workflowName.equals(that.workflowName) : that.workflowName == null;

    }

    @Override
    public int hashCode() {
        int result = processId.hashCode();
        // startTime is left out, since a start time of 0 matches any start time in equals
        result = 31 * result + (workflowName != null ? workflowName.hashCode() : 0);
        return result;
    }
}
