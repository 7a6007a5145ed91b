/*
 * Decides whether an assignment may target a sub-workflow variable by checking it against the
 * variable definitions the workflow engine holds for that workflow. isValidMapping reads the
 * sub-workflow name from the module's "WorkflowName" property and passes it, together with the
 * target name, to isValidInputVariable.
 */
package com.velnonex.ibis.server.utils.assignments;

import com.velnonex.ibis.server.workflow.IBISWorkflowEngine;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.workflow.assignments.I_SingleAssignment;
import com.velnonex.ibis.utils.workflow.assignments.to.ToWorkflowInputVariable;
import com.velnonex.ibis.utils.workflow.variable.WorkflowVariableDefinition;
import com.velnonex.ibis.utils.workflow.variable.WorkflowVariableDefinitions;

public class InputVariableHandler
{

  private final IBISWorkflowEngine workflowEngine;

  public InputVariableHandler(final IBISWorkflowEngine workflowEngine)
  {
    this.workflowEngine = workflowEngine;
  }

  public boolean isValidInputVariable(final String subWorkflowName, final String targetVar)
  {
    WorkflowVariableDefinitions subWorkflowVariables = workflowEngine.getWorkflowData(subWorkflowName)
        .getVariableDefinitions();

    // A name with no definition yields null, which makes the check below return false.
    WorkflowVariableDefinition subWorkflowVariable = subWorkflowVariables.containsVariableDefinition(targetVar) ? (WorkflowVariableDefinition) subWorkflowVariables
        .getVariableDefinition(targetVar) : null;

    // A variable that is defined but is not an input variable is also rejected.
    return null != subWorkflowVariable && subWorkflowVariable.isInputVariable();
  }

  public boolean isValidMapping(final I_SingleAssignment assignment, final IBISPropertyHandler moduleProperties)
  {
    // Only targets that are workflow input variables are checked, and all other target types pass
    // as valid.
    if (I_SingleAssignment.To.Type.WORKFLOW_INPUT_VARIABLE == assignment.getToType())
    {
      final I_SingleAssignment.To to = assignment.getTo();
      // A WORKFLOW_INPUT_VARIABLE target whose To object is of another class is also accepted.
      if (to instanceof ToWorkflowInputVariable)
      {
        final ToWorkflowInputVariable toVariable = (ToWorkflowInputVariable) to;
        final String subWorkflowName = moduleProperties.getProperty("WorkflowName");
        return isValidInputVariable(subWorkflowName, toVariable.getName());
      }
    }
    return true;
  }

}
