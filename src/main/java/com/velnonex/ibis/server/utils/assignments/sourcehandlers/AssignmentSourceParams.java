/*
 * Wraps general assignment handler parameters and adds two flags for a single assignment: whether
 * missing source data is tolerated and whether uninitialized source variables are tolerated. Every
 * AssignmentHandlerParams method simply forwards to the wrapped object. The constructors either
 * build that object from raw parts or reuse an existing one, taking the flags directly or from a
 * single assignment.
 */
package com.velnonex.ibis.server.utils.assignments.sourcehandlers;

import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.utils.assignments.AssignmentHandlerParams;
import com.velnonex.ibis.server.utils.assignments.AssignmentHandlerParamsImpl;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.workflow.assignments.I_Assignments;
import com.velnonex.ibis.utils.workflow.assignments.I_SingleAssignment;
import com.velnonex.ibis.utils.workflow.partnerlink.WorkflowPartnerLinks;
import com.velnonex.ibis.utils.workflow.variable.VariableDefinitions;
import com.velnonex.ibis.utils.workflow.variable.WorkflowVariableDefinitions;

import javax.xml.validation.Schema;

public class AssignmentSourceParams implements AssignmentHandlerParams {

    /**
     * All the inherited getters delegate here; this class adds only the two flags below.
     */
    private final AssignmentHandlerParams assignmentHandlerParams;

    /**
     * When true, empty source values are returned instead of raising selection-failure faults.
     */
    private final boolean ignoreMissingFromData;
    /**
     * Exposed to handlers through isIgnoreUninitializedFromVariable.
     */
    private final boolean ignoreUninitializedFromVariable;

    /**
     * Builds a new AssignmentHandlerParamsImpl from the raw module, assignments, variables,
     * workflow data and tag name.
     */
    public AssignmentSourceParams(String moduleName, I_Assignments assignments, WorkflowVariableDefinitions variables, WorkflowData workflowData, String tagName, boolean ignoreMissingFromData, boolean ignoreUninitializedFromVariable) {
        this.assignmentHandlerParams = new AssignmentHandlerParamsImpl(moduleName, assignments, variables, workflowData, tagName);

        this.ignoreMissingFromData = ignoreMissingFromData;
        this.ignoreUninitializedFromVariable = ignoreUninitializedFromVariable;
    }

    /**
     * Reuses the given params object instead of building one, so both share the same underlying
     * configuration.
     */
    public AssignmentSourceParams(AssignmentHandlerParams handlerParams, boolean ignoreMissingFromData, boolean ignoreUninitializedFromVariable) {
        this.assignmentHandlerParams = handlerParams;

        this.ignoreMissingFromData = ignoreMissingFromData;
        this.ignoreUninitializedFromVariable = ignoreUninitializedFromVariable;
    }

    /**
     * Reads both flags from the assignment once, so later changes to the assignment are not seen.
     */
    public AssignmentSourceParams(AssignmentHandlerParams handlerParams, I_SingleAssignment assignment) {
        this(handlerParams, assignment.isIgnoreMissingFromData(), assignment.isIgnoreUninitializedFromVariable());
    }

    /**
     * Read by getSourceValue and getDataStreamSourceData to decide whether an empty value is a
     * fault.
     */
    public boolean isIgnoreMissingFromData() {
        return ignoreMissingFromData;
    }

    public boolean isIgnoreUninitializedFromVariable() {
        return ignoreUninitializedFromVariable;
    }

    @Override
    public I_Assignments getAssignments() {
        return assignmentHandlerParams.getAssignments();
    }

    @Override
    public String getModuleName() {
        return assignmentHandlerParams.getModuleName();
    }

    @Override
    public String getWorkflowName() {
        return assignmentHandlerParams.getWorkflowName();
    }

    @Override
    public WorkflowPartnerLinks getPartnerLinks() {
        return assignmentHandlerParams.getPartnerLinks();
    }

    @Override
    public Schema getValidationSchema() throws VelnonexException {
        return assignmentHandlerParams.getValidationSchema();
    }

    @Override
    public VariableDefinitions getVariables() {
        return assignmentHandlerParams.getVariables();
    }

    @Override
    public String getXPathVersion() {
        return assignmentHandlerParams.getXPathVersion();
    }

    @Override
    public String getTagName() {
        return assignmentHandlerParams.getTagName();
    }

}
