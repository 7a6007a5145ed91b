/*
 * Implements the handler parameters by storing the module-level values given at construction and
 * reading the workflow-level values (name, XPath version, partner links, validation schema) from
 * the WorkflowData on every call. It also carries a module property handler that the interface
 * does not expose.
 */
package com.velnonex.ibis.server.utils.assignments;

import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.workflow.assignments.I_Assignments;
import com.velnonex.ibis.utils.workflow.partnerlink.WorkflowPartnerLinks;
import com.velnonex.ibis.utils.workflow.variable.VariableDefinitions;

import javax.xml.validation.Schema;

/**
 * Implementation of parameter handling for an {@link AssignmentHandler}.
 */
public class AssignmentHandlerParamsImpl implements AssignmentHandlerParams {
  
  private final String moduleName;
  private final I_Assignments assignments;
  /**
   * Queried on each workflow-level getter, so those getters see its current state and fail with a
   * NullPointerException if it is null.
   */
  private final WorkflowData workflowData;
  private final VariableDefinitions variables;
  private final String tagName;
  private final IBISPropertyHandler moduleProperties;
  
  
  public AssignmentHandlerParamsImpl(String moduleName, I_Assignments assignments,
                                     VariableDefinitions variables, WorkflowData workflowData, String tagName) {
    this.moduleName = moduleName;
    this.assignments = assignments;
    this.variables = variables;
    this.workflowData = workflowData;
    this.tagName = tagName;
    // Without a caller-given handler, an empty one is created, so getModuleProperties does not
    // return null.
    this.moduleProperties = new IBISPropertyHandler();
  }
  
  public AssignmentHandlerParamsImpl(String moduleName, I_Assignments assignments,
                                     VariableDefinitions variables, WorkflowData workflowData, String tagName, IBISPropertyHandler moduleProperties) {
    this.moduleName = moduleName;
    this.assignments = assignments;
    this.variables = variables;
    this.workflowData = workflowData;
    this.tagName = tagName;
    // The caller's handler is kept as given, with no null check.
    this.moduleProperties = moduleProperties;
  }

  /* (non-Javadoc)
   * @see AssignmentHandlerParams#getModuleName()
   */
  @Override
  public String getModuleName() {
    return moduleName;
  }

  /* (non-Javadoc)
   * @see AssignmentHandlerParams#getWorkflowName()
   */
  @Override
  public String getWorkflowName() {
    return workflowData.getWorkflowName();
  }

  /* (non-Javadoc)
   * @see AssignmentHandlerParams#getAssignments()
   */
  @Override
  public I_Assignments getAssignments() {
    return assignments;
  }

  /* (non-Javadoc)
   * @see AssignmentHandlerParams#getVariables()
   */
  @Override
  public VariableDefinitions getVariables() {
    return variables;
  }

  /* (non-Javadoc)
   * @see AssignmentHandlerParams#getXPathVersion()
   */
  @Override
  public String getXPathVersion() {
    return workflowData.getXPathVersion();
  }

  /* (non-Javadoc)
   * @see AssignmentHandlerParams#getTagName()
   */
  @Override
  public String getTagName() {
    return tagName;
  }
  
  /* (non-Javadoc)
   * @see AssignmentHandlerParams#getPartnerLinks()
   */
  @Override
  public WorkflowPartnerLinks getPartnerLinks() {
    return workflowData.getPartnerLinks();
  }

  /* (non-Javadoc)
   * @see AssignmentHandlerParams#getValidationSchema()
   */
  @Override
  public Schema getValidationSchema() throws VelnonexException {
      // Returns directly, so any exception from the workflow data reaches the caller unchanged.
      return workflowData.getValidationSchema();
  }

  /**
   * Not part of AssignmentHandlerParams, so callers that hold the interface type need this
   * concrete class to reach it.
   */
  public IBISPropertyHandler getModuleProperties() {
    return moduleProperties;
  }

}
