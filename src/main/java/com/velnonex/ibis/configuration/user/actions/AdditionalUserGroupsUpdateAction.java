/*
 * Lets an administrator change the additional user groups of one selected user and sends the
 * changed user to the server. perform reads the selected node's user entity and shows a dialog.
 * Unless the dialog is canceled, it writes the chosen groups into that entity and passes it to
 * updateAdditionalUserGroups. That method stores the entity through a blocking client and updates
 * CurrentUser when the edited user is the one logged in. It then refreshes the user panel on the
 * Swing event thread. canPerform decides when the action is offered, and subclasses supply the
 * tree through getUsersTree.
 */
package com.velnonex.ibis.configuration.user.actions;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.user.dialogs.ModifyAdditionalUserGroupsDialog;
import com.velnonex.ibis.configuration.user.trees.users.UserTreeNode;
import com.velnonex.ibis.configuration.user.trees.users.UsersTree;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;
import java.util.Vector;

import javax.swing.SwingUtilities;

public abstract class AdditionalUserGroupsUpdateAction extends AbstractToolsetAction {

	public AdditionalUserGroupsUpdateAction() {
		super(BasePanel.getLangString("AdditionalUserGroupsModification"));
	}

	public void perform(ActionEvent e) throws VelnonexException {
		// perform relies on canPerform having passed, so exactly one user node with a non-null
		// entity is selected here.
		UserTreeNode selectedNode = getUsersTree().getSelectedNode();
		IBISUserEntity userEntity = selectedNode.getUserEntity();
		
		ModifyAdditionalUserGroupsDialog actionDialog = new ModifyAdditionalUserGroupsDialog(getUsersTree(),userEntity);
		actionDialog.pack();
		actionDialog.setLocationRelativeToOwner();
		// An additional User Group dialog need resolution like at least 400*400.
		actionDialog.setSize(400, 400);
		actionDialog.setVisible(true);
		// The result is read right after setVisible, so this relies on the dialog blocking until
		// it is closed.
		if (actionDialog.isCanceled()) {
			return;
		} 

		Vector<String> newAdditionalUserGroups = actionDialog.getSelectedAdditionalUserGroups();
		// The local entity is changed before the server call, so if modifyObject throws, the
		// tree's entity still holds the new groups.
		userEntity.setAdditionalUserGroups(newAdditionalUserGroups);
		updateAdditionalUserGroups(userEntity);
	}

	private void updateAdditionalUserGroups(final IBISUserEntity userEntity) throws VelnonexException {
		I_IBISClientInterface client = IBISClient.getBlockingInstance();
		
		// The arguments are: the acting user's name, the target user's name, a "user###" key built
		// from the client UID, the target name again, and the entity serialized as XML.
		client.modifyObject(
				CurrentUser.getName(),
				userEntity.getUserName(),
				"user###" + CurrentUser.getClientUID(),
				userEntity.getUserName(),
				userEntity.toXMLString());
		
		// If we change the current user, we have to consider
		// to change the current user data at all different instances
		// of the program.
		if (CurrentUser.getName().equalsIgnoreCase(userEntity.getUserName())) {
			CurrentUser.setAdditionalGroups(userEntity.getAdditionalUserGroups());
		}
		// The refresh and reselection are queued on the event dispatch thread, so they run after
		// the current event has finished.
		SwingUtilities.invokeLater(new Runnable() {

			public void run() {
				// Renew tree.
				BasePanel.getUserPanel().refresh();
				// Show the modified user in the renewed tree.
				getUsersTree().showUserNode(userEntity.getUserName());
			}

		});

	}

	public boolean canPerform() {
		boolean result = super.canPerform();

		// A selection count of zero or of more than one disables the action, whatever the
		// superclass allows.
		if (result && getUsersTree().getSelectedNodeCount() == 1) {
			UserTreeNode selectedNode = getUsersTree().getSelectedNode();
			// The selection must be a user node with an entity, and federation users are excluded.
			result = selectedNode != null
					&& selectedNode.isUser()
					&& selectedNode.getUserEntity() != null
					&& !selectedNode.getUserEntity().isFederationUser();
		} else {
			result = false;
		}
		return result;
	}

	/**
	 * Called several times during a single perform and canPerform, so it should return the same
	 * tree each time.
	 */
	public abstract UsersTree getUsersTree();
}
