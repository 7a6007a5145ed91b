/*
 * Creates a new user role from a dialog and stores it, instead of building a tree node itself.
 * createNewNode gives NewUserRoleDialog the existing user role names and the process profile
 * names. Once the dialog is accepted, it sets up the role in the user role panel's authorisation
 * tree and may copy a base role's permissions into it. It then saves the panel and selects the
 * role in the tree that subclasses supply through getUserRolesTree.
 */
package com.velnonex.ibis.configuration.user.actions;

import com.velnonex.ibis.configuration.ui.tree.AbstractBaseTree;
import com.velnonex.ibis.configuration.ui.tree.actions.AppendTreeNodeAction;
import com.velnonex.ibis.configuration.user.dialogs.NewUserRoleDialog;
import com.velnonex.ibis.configuration.user.trees.roles.RoleTreeNode;
import com.velnonex.ibis.configuration.user.trees.roles.users.UserRolesTree;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import java.util.List;
import java.util.Set;

/**
 * user role create action
 * 
 */
public abstract class UserRoleCreateAction extends AppendTreeNodeAction<RoleTreeNode> {

	/**
	 * serial version UID
	 */
	private static final long serialVersionUID = 1L;
	private static final IBISTracer Tracer = IBISTracer.getTracer(UserRoleCreateAction.class);

	/**
	 * ctor
	 */
	public UserRoleCreateAction() {
		super(BasePanel.getLangString("NewRole"));
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * com.velnonex.ibis.configuration.ui.tree.actions.AppendTreeNodeAction#createNewNode
	 * ()
	 */
	@Override
	protected RoleTreeNode createNewNode() throws VelnonexException {
		List<String> userRoles = UserRolesTree.getAllUserRoles();
		Set<String> processRoles = BasePanel.myProfileEngine.getProcessProfileNames();
		NewUserRoleDialog dialog = new NewUserRoleDialog(getBaseTree(), userRoles, processRoles);
		dialog.pack();
		dialog.pack();
		dialog.setLocationRelativeToOwner();
		dialog.setVisible(true);
		// Cancelling ends here with null, before anything is created or saved.
		if (dialog.isCanceled()) {
			return null;
		}
		String newRole = dialog.getRoleName();
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("creating an empty role table");
		}
		// Sets up the new role in the authorisation tree, which the trace above calls creating an
		// empty role table.
		BasePanel.getUserRolePanel().updateAuthorisationTree(newRole);
		String baseRole = dialog.getBaseRoleName();
		// Only when a base role was chosen, the new role is selected first and the base role's
		// permissions are then applied through the authorisation tree, all before the save below.
		if (StringUtil.isSet(baseRole)) {
			getUserRolesTree().showRoleTreeNode(newRole);
			// apply settings
			BasePanel.getUserRolePanel().getAuthorisationTree().applyRolePermissions(baseRole);
		}
		BasePanel.getUserRolePanel().save();
		// show node
		getUserRolesTree().showRoleTreeNode(newRole);

		// null is returned on this path too; the role becomes visible through the showRoleTreeNode
		// call above.
		return null;
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * com.velnonex.ibis.configuration.ui.tree.actions.AppendTreeNodeAction#getBaseTree
	 * ()
	 */
	@Override
	public AbstractBaseTree<RoleTreeNode> getBaseTree() {
		// Delegates to the abstract getUserRolesTree, so every tree operation of this action works
		// on the tree the subclass provides.
		return getUserRolesTree();
	}

	/**
	 * method getUserRolesTree
	 * 
	 * @return UserRolesTree
	 */
	public abstract UserRolesTree getUserRolesTree();

}
