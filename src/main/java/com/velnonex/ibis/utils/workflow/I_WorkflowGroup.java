/*
 * Declares a named group that can nest under a parent group. It carries a workflow type string,
 * collects workflows through add and remove calls, and keeps its own list of portal process roles,
 * as a workflow does.
 */
package com.velnonex.ibis.utils.workflow;

import java.util.Collection;
import java.util.List;

public interface I_WorkflowGroup extends I_WorkflowObject {
	public I_WorkflowGroup getParent();
	public void setParent(I_WorkflowGroup parent);
	public String getWorkflowType ();
	public void setWorkflowType (String type);

	public void addWorkflow (I_Workflow workflow);
	public void removeWorkflow (I_Workflow workflow);
	public Collection<I_Workflow> getWorkflows ();

  public List <String> getPortalProcessRoles();
  public void setPortalProcessRoles(List <String> portalProcessRoles);
}
