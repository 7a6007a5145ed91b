/*
 * Lets the user register a new user from the users tree. A user dialog is opened with the selected
 * node's group as the default. Once the dialog is confirmed, the user panel is refreshed and the
 * new user is revealed by name. Subclasses supply the tree through getUsersTree, and getBaseTree
 * returns that same tree, so the selection checks and the dialog both work on it.
 */
package com.velnonex.ibis.configuration.user.actions;

import com.velnonex.ibis.configuration.ui.tree.AbstractBaseTree;
import com.velnonex.ibis.configuration.ui.tree.actions.AppendTreeNodeAction;
import com.velnonex.ibis.configuration.user.dialogs.UserDialog;
import com.velnonex.ibis.configuration.user.trees.roles.process.ProcessRolesTree;
import com.velnonex.ibis.configuration.user.trees.roles.users.UserRolesTree;
import com.velnonex.ibis.configuration.user.trees.users.UserTreeNode;
import com.velnonex.ibis.configuration.user.trees.users.UsersTree;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.utils.VelnonexException;

import java.util.List;

import javax.swing.SwingUtilities;

public abstract class UserCreateAction extends AppendTreeNodeAction<UserTreeNode> {

    private static final long serialVersionUID = 1L;

    public UserCreateAction() {
        super(BasePanel.getLangString("UserRegistration"));
    }

    @Override
    public boolean canPerform() {
        if (super.canPerform()) {
            // Exactly one node must be selected, because createNewNode reads the group of that
            // node as the dialog's default group.
            return getBaseTree().getSelectedNodeCount() == 1;
        }
        return false;
    }

    @Override
    protected UserTreeNode createNewNode() throws VelnonexException {
        final UserTreeNode defaultTreeNode = getBaseTree().getSelectedNode();
        String defaultUserGroup = defaultTreeNode.getUserGroup();

        // The group names come from the users tree and the roles from the static role trees. All
        // three lists become the choices offered by the dialog.
        List<String> availableUserGroups = getUsersTree().getUserGroupsDeepCopy();
        List<String> availableUserRoles = UserRolesTree.getAllUserRoles();
        List<String> availableProcessRoles = ProcessRolesTree.getAllProcessRoles();

        final UserDialog dialog = new UserDialog(getBaseTree(), availableUserGroups, availableUserRoles,
                availableProcessRoles, false, defaultUserGroup);
        dialog.pack();
        dialog.pack();
        dialog.setLocationRelativeToOwner();
        dialog.setVisible(true);

        if (dialog.isCanceled()) {
            // Null is returned on both paths. A confirmed user does not come back as the returned
            // node; it appears through the refresh queued below.
            return null;
        }

        // the new user is shown after the panel has been refreshed
        SwingUtilities.invokeLater(() -> {
            BasePanel.getUserPanel().refresh();
            // The user is looked up by the name entered in the dialog. This runs after the
            // refresh, so the lookup happens in the reloaded tree.
            getUsersTree().showUserNode(dialog.getUserName());
        });

        return null;
    }

    @Override
    public AbstractBaseTree<UserTreeNode> getBaseTree() {
        return getUsersTree();
    }

    public abstract UsersTree getUsersTree();
}
