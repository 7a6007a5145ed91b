/*
 * Deletes user roles from the role tree. Deletion is allowed only for a selected node that is
 * neither the root nor a user node and whose role UserRolesTree reports as empty. Before the nodes
 * are removed, each role's profile is taken out of the profile engine and the profiles are saved
 * on the server. The users panel is then refreshed on the Swing event thread.
 */
package com.velnonex.ibis.configuration.user.actions;

import com.velnonex.ibis.configuration.ui.tree.AbstractBaseTree;
import com.velnonex.ibis.configuration.ui.tree.actions.DeleteTreeNodesAction;
import com.velnonex.ibis.configuration.user.UserConfigPanel;
import com.velnonex.ibis.configuration.user.trees.roles.RoleTreeNode;
import com.velnonex.ibis.configuration.user.trees.roles.users.UserRolesTree;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.utils.IBISTracer;

import java.util.List;

import javax.swing.SwingUtilities;

/**
 * user role delete action
 * 
 */
public abstract class UserRoleDeleteAction extends DeleteTreeNodesAction<RoleTreeNode> {

	private static final IBISTracer Tracer = IBISTracer.getTracer(UserRoleDeleteAction.class);

	/**
	 * ctor
	 */
	public UserRoleDeleteAction() {
		super(BasePanel.getLangString("DeleteRole"));
	}

	@Override
	public String getDeleteQuestion() {
		String role = getBaseTree().getSelectedNode().getRole();
		return BasePanel.getLangString("DeleteEmptyRole", role);
	}

	@Override
	public void beforeDeletion(List<RoleTreeNode> selectedNodes) {
		// The profiles are saved on the server after each single removal. An exception stops the
		// loop at that role, so the roles after it are not removed from the profile engine.
		try {
			for (RoleTreeNode selectedNode : selectedNodes) {
				String delRole = selectedNode.getRole();
				if (Tracer.isDebugEnabled()) {
					Tracer.debug("deleting role " + delRole);
				}
				BasePanel.myProfileEngine.removeUserProfile(delRole);
				UserConfigPanel.saveProfilesOnServer();
			}
		}
		catch (Exception ex) {
			Tracer.error("deleteRole(...): " + ex.getMessage(), ex);
			IBISMessage.getInstance().showError(ex);
		}
		// The refresh is scheduled even after a failure, but only when a users panel exists.
		if (BasePanel.getUserPanel() != null) {
			SwingUtilities.invokeLater(new Runnable() {

				@Override
				public void run() {
					BasePanel.getUserPanel().refresh();
				}
			});
		}
	}

	@Override
	public boolean canPerform() {
		if (!super.canPerform()) {
			return false;
		}
		RoleTreeNode treeNode = getBaseTree().getSelectedNode();
		// Root and user nodes can never be deleted; role nodes only when isEmptyRole returns true
		// for their role.
		if (treeNode == null || treeNode.isRoot() || treeNode.isUser()) {
			return false;
		}
		return getUserRoleTree().isEmptyRole(treeNode.getRole());
	}

	@Override
	public AbstractBaseTree<RoleTreeNode> getBaseTree() {
		return getUserRoleTree();
	}

	/**
	 * method getUserRoleTree
	 * 
	 * @return UserRolesTree
	 */
	public abstract UserRolesTree getUserRoleTree();

}
