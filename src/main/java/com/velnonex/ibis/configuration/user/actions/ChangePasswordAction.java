/*
 * Offers a password-change dialog for the single selected user. A user may change their own
 * password, and the root user may change any user's password, but never a federation user's.
 * perform builds the dialog with the selected name and the caller's root flag. When the changed
 * account is the logged-in user, it sets the new password on connection data taken from
 * CurrentUser and obtains a client instance with it. Without that step, this running instance
 * would keep the old password.
 */
package com.velnonex.ibis.configuration.user.actions;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.user.dialogs.ChangeUserPasswordDialog;
import com.velnonex.ibis.configuration.user.trees.users.UserTreeNode;
import com.velnonex.ibis.configuration.user.trees.users.UsersTree;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.ConnectionData;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;

public abstract class ChangePasswordAction extends AbstractToolsetAction {

	public ChangePasswordAction() {
		super(BasePanel.getLangString("ChangePassword"));
	}

	public void perform(ActionEvent e) throws VelnonexException {
		// This assumes a selected node exists, which canPerform guarantees by requiring exactly
		// one.
		String name = this.getBaseTree().getSelectedNode().getUserName();
		ChangeUserPasswordDialog dialog = new ChangeUserPasswordDialog(
			this.getBaseTree(),
			name,
			CurrentUser.isUserRoot()); 
		dialog.pack();
		dialog.pack();

		dialog.setLocationRelativeToOwner();

		dialog.setVisible(true);
		if (dialog.isCanceled()) {
			return;
		} 
		
		
		// This comparison is case-sensitive, so a name that differs only in case does not update
		// this instance's connection.
		if (name.equals(CurrentUser.getName())) {
			String passwdNew = dialog.getNewPassword1();
			// The new password goes on the object returned by copy() instead of on CurrentUser's
			// connection data directly.
			ConnectionData con = CurrentUser.getConnectionData().copy();
			con.setPassword(passwdNew);
			//if we have changed the current user, we have to tell this instance
			// about the new password too.
			IBISClient.getInstance(con, CurrentUser.getTargetURL(),false,false);
		}
	}

	public boolean canPerform() {
		// Because of short-circuiting, isFederationUser only runs when exactly one node is
		// selected.
		boolean result = super.canPerform() && getBaseTree().getSelectedNodeCount() == 1
				&& !isFederationUser();

		if (result) {
			//Current user
			result = isCurrentUserNodeSelected() 	
				//Root user
				|| CurrentUser.isUserRoot();
		}
		return result;
	}
	
	private boolean isCurrentUserNodeSelected() {
		UserTreeNode selectedNode = getBaseTree().getSelectedNode();
		if (selectedNode != null) {
			return selectedNode.isUser()
					&& selectedNode.getUserName().equals(CurrentUser.getName());
		} else {
			return false;
		}
	}
	
	
	private boolean isFederationUser() {
		UserTreeNode node = getBaseTree().getSelectedNode();
		// An empty or non-user selection counts as "not federation" here, and
		// isCurrentUserNodeSelected then rejects it unless the caller is root.
		if (null != node &&  node.isUser()) {
			return node.getUserEntity().isFederationUser();
		}
		return false;
	}

	public abstract UsersTree getBaseTree();

}
