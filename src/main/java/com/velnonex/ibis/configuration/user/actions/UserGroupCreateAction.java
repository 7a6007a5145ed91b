/*
 * Creates a new user group from the users tree. If a user is selected, its parent group node
 * becomes the default. That node and the existing group names are passed to a group dialog. Once
 * the dialog is confirmed, the user panel is refreshed and the new group is revealed by name. Both
 * steps are deferred to the Swing event thread, in that order.
 */
package com.velnonex.ibis.configuration.user.actions;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.user.dialogs.UserGroupDialog;
import com.velnonex.ibis.configuration.user.trees.users.UserTreeNode;
import com.velnonex.ibis.configuration.user.trees.users.UsersTree;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;
import java.util.Vector;

import javax.swing.SwingUtilities;

public abstract class UserGroupCreateAction extends AbstractToolsetAction {

    private static final long serialVersionUID = 1L;


    public UserGroupCreateAction() {
        super(BasePanel.getLangString("NewUserGroup"));
    }

    @Override
    public void perform(ActionEvent ae) throws VelnonexException {
        final UserTreeNode userGroupNode;
        // check if the currently selected node is a user
        // if so, use the respective group
        UserTreeNode defaultTreeNode = getBaseTree().getSelectedNode();
        if (defaultTreeNode.isUser()) {
            defaultTreeNode = (UserTreeNode) defaultTreeNode.getParent();
        }
        userGroupNode = defaultTreeNode;
        // The existing group names are read from the user panel's users tree, not from
        // getBaseTree.
        Vector<String> groups = BasePanel.getUserPanel().getUsersPanel().getTree().getUserGroupsDeepCopy();
        final UserGroupDialog dialog = new UserGroupDialog(getBaseTree(), 1, userGroupNode, groups);
        dialog.pack();
        dialog.pack();
        dialog.setLocationRelativeToOwner();
        dialog.setVisible(true);

        if (dialog.isCanceled()) {
            return;
        }

        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                BasePanel.getUserPanel().refresh();
                // This runs after the refresh inside the same queued task, so the group is
                // searched for in the reloaded tree.
                getBaseTree().showUserGroupNode(dialog.getUserGroup());
            }
        });
    }

    @Override
    public boolean canPerform() {
        if (super.canPerform() && getBaseTree().getSelectedNodeCount() == 1) {
            // The null check matters because perform calls isUser on the selected node without
            // checking it first.
            return getBaseTree().getSelectedNode() != null;
        }
        return false;
    }

    public abstract UsersTree getBaseTree();
}
