/*
 * A filter over modules, passed to the selector overload of getModules on a workflow.
 */
package com.velnonex.ibis.utils.workflow;

public interface I_WorkflowModuleSelector {

  public boolean accepts (I_WorkflowModule module);
}
