/*
 * A top-level folder node for one user group's workflows. It marks itself as a root user or
 * user-group folder, shows a localized prefix followed by the group name, and persists as "UGWTN:"
 * plus that group name.
 */
package com.velnonex.ibis.configuration.workflowtool.trees;

import com.velnonex.ibis.configuration.ui.PersistablePathEnabledTreeNode;
import com.velnonex.ibis.configuration.utils.BasePanel;

public class UserGroupWorkflowTreeNode extends WorkflowTreeNode implements
		PersistablePathEnabledTreeNode {

	
	public UserGroupWorkflowTreeNode(String userGroupName) {
		this.myUserGroup = userGroupName;
	}
	
	public boolean isRootUserOrUsergroupFolder() {
		return true;
	}

	public String getPersistablePathValue() {
		return "UGWTN:" + this.myUserGroup;
	}

	@Override
	public String toString() {
		return BasePanel.getLangString("WorkflowFromGroup") + this.myUserGroup;
	}
}
