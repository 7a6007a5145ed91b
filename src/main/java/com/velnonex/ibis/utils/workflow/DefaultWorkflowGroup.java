/*
 * Groups workflows of one workflow type, keyed by workflow id, and keeps a two-way link by setting
 * each added workflow's group to this one and clearing it on removal. The group's id is its name,
 * so setId renames the group. addWorkflow logs a workflow whose type differs from the group's type
 * and rejects it with an IllegalArgumentException.
 */
package com.velnonex.ibis.utils.workflow;

import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DefaultWorkflowGroup extends DefaultWorkflowObject implements I_WorkflowGroup {

	private final static IBISTracer TRACER = IBISTracer.getTracer(DefaultWorkflowGroup.class);

	/**
	 * Keys are the workflow ids at the time of adding; a workflow whose id changes later stays
	 * under its old key.
	 */
	private final Map<String, I_Workflow> myWorkflows = new HashMap<String, I_Workflow>();
	private String workflowType;
	private I_WorkflowGroup myParent;
	private List<String> portalProcessRoles;
	
	/**
	 * creates a new WorkflowGroup with the given name
	 * @param name
	 */
	public DefaultWorkflowGroup(String name, String workflowType) {
		// The superclass constructor calls setId, which this class routes to setName, so the given
		// name becomes the group name.
		super(name);
		setWorkflowType(workflowType);
	}
	
	/**
	 * convenience method for {@link #getName()}
	 */
	@Override
	public String getId() {
		return this.getName();
	}
	
	/**
	 * convenience method for {@link #setName(String)}
	 */
	@Override
	public void setId(String id) {
		this.setName(id);
	}

	public I_WorkflowGroup getParent() {
		return myParent;
	}

	public void setParent(I_WorkflowGroup parent) {
		myParent = parent;
	}

  public String getWorkflowType() {
    return workflowType;
  }

  @Override
  public void setWorkflowType(String workflowType) {
    // An unset type falls back to "technical". The constructor applies the same fallback through
    // this method.
    if (StringUtil.isSet(workflowType)) {
      this.workflowType = workflowType;
    }
    else {
      this.workflowType = "technical";
    }
  }

  @Override
  public void addWorkflow(I_Workflow workflow) {
    if (workflow == null) {
      return;
    }
    if (!this.workflowType.equals(workflow.getType())) {
      TRACER.error("addWorkflow: workflowType of this group ("+this.workflowType+") and type of given workflow ("+workflow.getType()+") differ!");
      throw new IllegalArgumentException("workflow of type '"+workflow.getType()+"' cannot be added to workflow groups for workflows of type '"+this.workflowType+"'");
    }
    // Adding the same workflow twice leaves one entry, but the group link below is still checked.
    if (!this.myWorkflows.containsValue(workflow)) {
      this.myWorkflows.put(workflow.getId(), workflow);
    }
    // setGroup is called only when the workflow is not already linked to this group, so repeated
    // adds do not reassign it.
    if ((workflow.getGroup() == null) || (!workflow.getGroup().equals(this))) {
      workflow.setGroup(this);
    }
  }

  @Override
  public void removeWorkflow(I_Workflow workflow) {
    if (workflow == null) {
      return;
    }
    if (this.myWorkflows.containsValue(workflow)) {
      // Removes the entry under the workflow's current id, then clears its group link.
      this.myWorkflows.remove(workflow.getId());
      workflow.setGroup(null);
    }
  }

  @Override
  public Collection<I_Workflow> getWorkflows() {
    return this.myWorkflows.values();
  }

  public List<String> getPortalProcessRoles() {
	return portalProcessRoles;
  }

  /**
   * Set the portalProcessRoles to the given list of roles.
   * @param portalProcessRoles list of role names
   */
  public void setPortalProcessRoles(List<String> portalProcessRoles) {
	this.portalProcessRoles = portalProcessRoles;
  }


}
