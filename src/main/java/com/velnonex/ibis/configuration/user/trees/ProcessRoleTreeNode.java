package com.velnonex.ibis.configuration.user.trees;

import com.velnonex.ibis.configuration.user.trees.roles.RoleTreeNode;

/**
 * basic entity that holds data for processroles
 *
 */
public class ProcessRoleTreeNode extends RoleTreeNode {

	/**
	 * Creates a new node that can be inserted into the tree model
	 * @param userName The name of the user
	 * @param role The role
	 * @param comment The comment
	 */
	public ProcessRoleTreeNode(String userName, String role, String comment) {
		// This adds no state; user name, role and comment are all kept by RoleTreeNode.
		super(userName, role, comment);
	}
}
