/*
 * Holds the target of a link as workflow type, workflow name and module id, together with an
 * origin flag and a display-label flag. Equality, hashing and cloning are built on these fields,
 * while the target module's name is not stored but resolved on demand through the ServerWorkflows
 * singleton. Only the module id and the display flag can change after construction.
 */
package com.velnonex.ibis.configuration.workflowtool.links;

import com.velnonex.ibis.configuration.workflowtool.ServerWorkflows;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.I_WorkflowModule;

import java.io.Serializable;

public class LinkData implements Cloneable, Serializable {

    private boolean origin;
    private String targetWorkflowType,
                   targetWorkflowName, 
                   targetModuleId;
    private boolean displayLinkedLabel;

    public LinkData(boolean origin, String targetWorkflowType, String targetWorkflowName, String targetModuleId, boolean displayLinkedLabel) {
        this.origin = origin;
        this.targetWorkflowType = targetWorkflowType;
        this.targetWorkflowName = targetWorkflowName;
        this.targetModuleId = targetModuleId;
        this.displayLinkedLabel = displayLinkedLabel;
    }

    public LinkData(boolean origin, String targetWorkflowType, String targetWorkflowName, String targetModuleId) {
        this(origin, targetWorkflowType, targetWorkflowName, targetModuleId, false);
    }

    /**
     * Takes type and name from the workflow and id from the module, and leaves displayLinkedLabel
     * false through the four-argument constructor.
     */
    public LinkData(boolean origin, I_Workflow targetWorkflow, I_WorkflowModule targetModule) {
        this(origin, targetWorkflow.getType(), targetWorkflow.getName(), targetModule.getId());
    }

    public boolean isOrigin() {
        return origin;
    }

    public String getTargetWorkflowType() {
        return targetWorkflowType;
    }

    public boolean isTargetWorkflowType(String... workflowTypes) {
        return StringUtil.isOneOf(targetWorkflowType, workflowTypes);
    }

    public String getTargetWorkflowName() {
        return targetWorkflowName;
    }

    /**
     * Resolves the name by looking up the workflow by name only (the stored type plays no part)
     * and then the module by id. Returns null when the id is not set, the workflow is unknown to
     * ServerWorkflows, or the module is not found.
     */
    public String getTargetModuleName() {
        if (StringUtil.isSet(targetModuleId)) {
            I_Workflow serverWorkflow = ServerWorkflows.getInstance().getWorkflow(targetWorkflowName);
            if (serverWorkflow != null) {
                I_WorkflowModule module = serverWorkflow.getModuleById(targetModuleId);
                if (module != null) {
                    return module.getName();
                }
            }
        }
        return null;
    }

    public String getTargetModuleId() {
        return targetModuleId;
    }

    public void setTargetModuleId(String targetModuleId) {
        this.targetModuleId = targetModuleId;
    }

    public boolean isDisplayLinkedLabel() {
        return displayLinkedLabel;
    }

    public void setDisplayLinkedLabel(boolean displayLinkedLabel) {
        this.displayLinkedLabel = displayLinkedLabel;
    }

    /**
     * Only name, type and module id are compared, so two links that differ only in origin or
     * displayLinkedLabel count as equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj != null && obj instanceof LinkData) {
            LinkData other = (LinkData) obj;
            return this.targetWorkflowName.equals(other.targetWorkflowName)
                    && this.targetWorkflowType.equals(other.targetWorkflowType)
                    && this.targetModuleId.equals(other.targetModuleId);
        }
        return false;
    }

    /**
     * Uses the same three fields as equals, keeping equal links on equal hash codes.
     */
    @Override
    public int hashCode() {
        int result = targetWorkflowType.hashCode();
        result = 31 * result + targetWorkflowName.hashCode();
        result = 31 * result + targetModuleId.hashCode();
        return result;
    }

    /**
     * Copies all five fields; the strings are immutable, so the copy shares nothing that can
     * change.
     */
    @Override
    public Object clone() {
        return new LinkData(origin, targetWorkflowType, targetWorkflowName, targetModuleId, displayLinkedLabel);
    }

    @Override
    public String toString() {
        return "LinkData{" +
                "origin=" + origin +
                ", targetType=" + targetWorkflowType +
                ", targetWorkflowName='" + targetWorkflowName + '\'' +
                ", targetModuleId='" + targetModuleId + '\'' +
                '}';
    }
}
