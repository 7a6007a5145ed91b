/*
 * Search result for one variable mapping: the workflow and module names plus the source and target
 * of a single assignment. The setters store values as passed, with no interning or checks, so null
 * is accepted.
 */
package com.velnonex.ibis.server.globalsearch.result;

import com.velnonex.ibis.utils.workflow.assignments.I_SingleAssignment;

public class VariableMappingResult extends GlobalSearchResult {

    private String workflowName;
    
    private String moduleName;
    
    /**
     * From and To are nested types of I_SingleAssignment; this class holds the references as
     * given.
     */
    private I_SingleAssignment.From source;
    
    private I_SingleAssignment.To target;
    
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

    public I_SingleAssignment.To getTarget() {
        return target;
    }

    public void setTarget(I_SingleAssignment.To target) {
        this.target = target;
    }

    public I_SingleAssignment.From getSource() {
        return source;
    }

    public void setSource(I_SingleAssignment.From source) {
        this.source = source;
    }
    
}
