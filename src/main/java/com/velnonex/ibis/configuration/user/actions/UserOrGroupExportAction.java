/*
 * Exports a single selected user or user group through an export wizard built from the selected
 * node. canPerform refuses the root user and the admin group, logging why at info level. It also
 * refuses any node that is neither a user nor a group. updateActionName changes the label to match
 * the kind of node selected. Subclasses supply the users tree through getBaseTree.
 */
package com.velnonex.ibis.configuration.user.actions;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.user.trees.users.UserTreeNode;
import com.velnonex.ibis.configuration.user.trees.users.UsersTree;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.wizards.exports.users.ExportUserOrUserGroupWizard;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;

public abstract class UserOrGroupExportAction extends AbstractToolsetAction {

    private static final IBISTracer Tracer = IBISTracer.getTracer(UserOrGroupExportAction.class);

    public UserOrGroupExportAction() {
        super(BasePanel.getLangString("UserExport"));
    }

    @Override
    public void perform(ActionEvent ae) throws VelnonexException {
        // The wizard receives the one selected node that canPerform accepted, and handles the rest
        // of the export itself.
        final ExportUserOrUserGroupWizard wizard = new ExportUserOrUserGroupWizard(getBaseTree().getSelectedNode());
        wizard.showWizard();

    }

    @Override
    public boolean canPerform() {
        if (super.canPerform() && getBaseTree().getSelectedNodeCount() == 1) {
            UserTreeNode node = getBaseTree().getSelectedNode();
            if (node == null) {
                return false;
            }
            if (node.isUser()) {
                if (UsersTree.isRootUser(node)) {
                    // The guard skips building the log message when info logging is off.
                    if (Tracer.isInfoEnabled()) {
                        Tracer.info("It is not possible to export the user with the name: " + node.getUserName() + "!");
                    }
                    return false;
                }
                // Any user other than the root user may be exported.
                return true;
            }
            if (node.isUserGroup()) {
                if (UsersTree.isAdminUserGroup(node)) {
                    if (Tracer.isInfoEnabled()) {
                        Tracer.info("It is not possible to export the user group with the name: " + node.getUserGroup()
                                + "!");
                    }
                    return false;
                }
                // Any group other than the admin group may be exported.
                return true;
            }
        }
        // This is also reached when the selection count is not exactly one, or when the node is
        // neither a user nor a group.
        return false;
    }

    public abstract UsersTree getBaseTree();

    public void updateActionName() {
        UserTreeNode node = getBaseTree().getSelectedNode();
        if (node != null) {
            if (node.isUser()) {
                putValue(NAME, BasePanel.getLangString("UserExport"));
            }
            // These are two independent checks. If a node reported itself as both, the group label
            // would be written last and win.
            if (node.isUserGroup()) {
                putValue(NAME, BasePanel.getLangString("UserGroupExport"));
            }
        }
    }
}
