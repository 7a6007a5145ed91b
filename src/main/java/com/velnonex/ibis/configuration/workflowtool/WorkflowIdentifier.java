/*
 * Immutable key made of a workflow name and an optional tag, used for equality and hashing. An
 * empty tag or "head" in any letter case is stored as null, so "head" and no tag give equal
 * identifiers. getId turns the pair into a "name||tag" string.
 */
package com.velnonex.ibis.configuration.workflowtool;

import com.velnonex.ibis.utils.StringUtil;

public class WorkflowIdentifier {

    /**
     * Sentinel for no workflow; clone returns this same instance for any identifier equal to it.
     */
    public final static WorkflowIdentifier NONE = new WorkflowIdentifier("___NONE___", null);


    private final String workflowName;
    private final String workflowTag;


    public WorkflowIdentifier(String workflowName, String workflowTag) {
        this.workflowName = workflowName;
        if (StringUtil.isSet(workflowTag)) {
            // The comparison ignores case, so "HEAD" and "Head" are also stored as null.
            if ("head".equalsIgnoreCase(workflowTag)) {
                this.workflowTag = null;
            } else {
                this.workflowTag = workflowTag;
            }
        } else {
            this.workflowTag = null;
        }
    }


    public String getWorkflowName() {
        return workflowName;
    }

    public String getWorkflowTag() {
        return workflowTag;
    }


    /**
     * Example: name "wf" with tag "v2" gives "wf||v2"; with no tag it gives "wf||head" when
     * includeHEAD is true and "wf" when it is false.
     */
    public String getId(boolean includeHEAD) {
        StringBuilder result = new StringBuilder(workflowName);
        if (StringUtil.isSet(workflowTag)) {
            result.append("||").append(workflowTag);
        } else if (includeHEAD) {
            result.append("||").append("head");
        }
        return result.toString();
    }

    public boolean isWorkflowTagSet() {
        return workflowTag != null;
    }


    @Override
    public int hashCode() {
        // Combines the same two fields that equals compares, so equal identifiers hash alike;
        // workflowName must not be null.
        int result = workflowName.hashCode();
        result = 31 * result + (workflowTag != null ? workflowTag.hashCode() : 0);
        return result;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        else if(other instanceof WorkflowIdentifier) {
            WorkflowIdentifier otherIdentifier = (WorkflowIdentifier) other;
            return workflowName.equals(otherIdentifier.workflowName)
                    && (workflowTag == null ? otherIdentifier.workflowTag == null : workflowTag.equals(otherIdentifier.workflowTag));
        }
        return false;
    }

    @Override
    @Deprecated
    public String toString() {
        return getId(false);
    }

    @Override
    public Object clone() {
        // Keeps NONE as a single instance, so comparisons with == still work after a clone.
        if (equals(NONE)) {
            return NONE;
        }

        return new WorkflowIdentifier(workflowName, workflowTag);
    }
}
