/*
 * A filter over workflows, passed to the selector overload of getWorkflows.
 */
package com.velnonex.ibis.utils.workflow;

public interface I_WorkflowSelector {

  public boolean accepts(I_Workflow workflow);

}
