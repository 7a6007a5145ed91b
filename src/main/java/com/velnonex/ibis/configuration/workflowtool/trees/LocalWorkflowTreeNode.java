/*
 * A tree node for one local workflow: it stores the user, user group and workflow in inherited
 * fields, always reports being a workflow, and shows the workflow's name.
 */
package com.velnonex.ibis.configuration.workflowtool.trees;

import com.velnonex.ibis.utils.workflow.I_Workflow;

public class LocalWorkflowTreeNode extends WorkflowTreeNode {

	public LocalWorkflowTreeNode(String user, String userGroup, I_Workflow wf) {
		this.myUser = user;
		this.myUserGroup = userGroup;
		this.myWorkflow = wf;
	}

	public boolean isWorkflow() {
		return true;
	}

	@Override
	public String toString() {
		return this.myWorkflow.getName();
	}
}
