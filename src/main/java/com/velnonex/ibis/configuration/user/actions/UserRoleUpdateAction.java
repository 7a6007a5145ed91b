/*
 * Edits the process roles of a single user chosen from a role tree or a user tree, for any node
 * type T. canPerform and canUseEdit accept only nodes whose isUser returns true. editNode resolves
 * the user entity and shows ModifyProcessRoleDialog. On accept, it writes the chosen roles into
 * the entity and passes it to updateProcessRoles, which sends it to the server as XML and
 * schedules a refresh of the users panel. The process role panel is refreshed as well when it
 * exists.
 */
package com.velnonex.ibis.configuration.user.actions;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.IBISConfigurationSuite;
import com.velnonex.ibis.configuration.ui.tree.actions.EditTreeNodeAction;
import com.velnonex.ibis.configuration.user.UserConfigPanel;
import com.velnonex.ibis.configuration.user.dialogs.ModifyProcessRoleDialog;
import com.velnonex.ibis.configuration.user.trees.roles.RoleTreeNode;
import com.velnonex.ibis.configuration.user.trees.users.UserTreeNode;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.VelnonexException;

import java.util.Vector;

import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * user role update action
 */
public abstract class UserRoleUpdateAction<T extends DefaultMutableTreeNode> extends EditTreeNodeAction<T> {

	private static IBISTracer Tracer = IBISTracer.getTracer(UserRoleUpdateAction.class);

	public UserRoleUpdateAction() {
		super(BasePanel.getLangString("UserRoleModification"));
	}

	/**
	 * Stores the process roles of the given user on the server.
	 * 
	 * @param userEntity
	 *            the user whose process roles are saved
	 */
	public static void updateProcessRoles(IBISUserEntity userEntity) {
		// With no blocking client instance, nothing is sent and no refresh is scheduled.
		I_IBISClientInterface client = IBISClient.getBlockingInstance();
		if (client != null) {
			try {
				client.modifyObject(CurrentUser.getName(), userEntity.getUserName(),
				        "user###" + CurrentUser.getClientUID(),
				        userEntity.getUserName(), userEntity.toXMLString());
				// When the edited user is the logged-in one (compared ignoring case), the
				// session's process roles are updated too, so they match what was just sent.
				if (CurrentUser.getName().equalsIgnoreCase(userEntity.getUserName())) {
					CurrentUser.setProcessRoles(userEntity.getProcessRoles());
				}
			}
			catch (Exception ex) {
				// A failure is traced and shown to the user; the refresh below is still
				// scheduled.
				Tracer.error("modifyRole(...): " + ex.getMessage(), ex);
				IBISMessage.getInstance().showError(ex);
			}
			// refresh the 'Users' tree as well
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
		// Editing is refused when an external identity provider is in use, when zero or several
		// nodes are selected, or when the node is not a user.
		if (IBISConfigurationSuite.isIsExternalIdentityProvider()) {
			return false;
		}
		if (getBaseTree().getSelectedNodeCount() != 1) {
			return false;
		}
		T node = getBaseTree().getSelectedNode();
		if (node instanceof RoleTreeNode) {
			return ((RoleTreeNode) node).isUser();
		}
		if (node instanceof UserTreeNode) {
			return ((UserTreeNode) node).isUser();
		}

		return false;
	}

	/**
	 * Uses the same node test as canPerform, but without the identity provider and selection count
	 * checks.
	 */
	public boolean canUseEdit() {
		T selectedNode = getBaseTree().getSelectedNode();
		if (selectedNode instanceof UserTreeNode) {
			return ((UserTreeNode) selectedNode).isUser();
		}
		else if (selectedNode instanceof RoleTreeNode) {
			return ((RoleTreeNode) selectedNode).isUser();
		}
		return false;
	}

	@Override
	public void editNode(T nodeToEdit) throws VelnonexException {
		IBISUserEntity userEntity = getUserEntity(nodeToEdit);

		// When no entity could be resolved for the node, only an info trace is written and nothing
		// is shown.
		if (userEntity == null) {
			if (Tracer.isInfoEnabled()) {
				Tracer.info("Nothing to do, the user entity is not set!");
			}

			return;
		}
		ModifyProcessRoleDialog dialog = new ModifyProcessRoleDialog(getBaseTree(), userEntity);
		dialog.pack();
		dialog.pack();
		dialog.setLocationRelativeToOwner();
		dialog.setSize(400, 400);
		dialog.setVisible(true);

		if (!dialog.isCanceled()) {
			Vector<String> s = dialog.getSelectedProcessRoles();
			userEntity.setProcessRoles(s);
			UserRoleUpdateAction.updateProcessRoles(userEntity);
			BasePanel.getUserPanel().getUsersPanel().getTree().showUserNode(userEntity.getUserName());
			if (BasePanel.getProcessRolePanel() != null) {
				BasePanel.getProcessRolePanel().refresh();
			}
		}
	}

	/**
	 * get the user entity
	 * 
	 * @param node
	 * @return {@link IBISUserEntity}
	 */
	private IBISUserEntity getUserEntity(T node) {
		// A UserTreeNode carries its own entity; for a RoleTreeNode the entity is looked up by the
		// node's user name through UserConfigPanel, and any other type yields null.
		if (node == null) {
			return null;
		}
		else if (node instanceof UserTreeNode) {
			return ((UserTreeNode) node).getUserEntity();
		}
		else if (node instanceof RoleTreeNode) {
			return UserConfigPanel.getUserEntity(((RoleTreeNode) node).getUserName());
		}
		return null;
	}

}
