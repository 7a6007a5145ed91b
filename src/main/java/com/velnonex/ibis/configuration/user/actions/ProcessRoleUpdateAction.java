/*
 * Renames a single process role in a ProcessRolesTree. canPerform needs the tree-level check, the
 * base check and exactly one selected node that is a non-root, non-user leaf. editNode shows the
 * update dialog with the role's stored comment. When the returned name differs, it replaces the
 * old right with the new name, saves profiles on the server and refreshes the process role panel
 * if one exists.
 */
package com.velnonex.ibis.configuration.user.actions;

import com.velnonex.ibis.configuration.ui.tree.AbstractBaseTree;
import com.velnonex.ibis.configuration.ui.tree.actions.EditTreeNodeAction;
import com.velnonex.ibis.configuration.user.UserConfigPanel;
import com.velnonex.ibis.configuration.user.dialogs.UpdateProcessRoleDialog;
import com.velnonex.ibis.configuration.user.trees.roles.RoleTreeNode;
import com.velnonex.ibis.configuration.user.trees.roles.process.ProcessRolesTree;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.utils.VelnonexException;

public abstract class ProcessRoleUpdateAction extends EditTreeNodeAction<RoleTreeNode> {

    public ProcessRoleUpdateAction() {
        super(BasePanel.getLangString("EditProperties"));
    }

    @Override
    public boolean canPerform() {
        // only a single selected process role leaf can be edited
        boolean canActionBePerformed = ProcessRolesTree.canActionBePerformed();
        if (canActionBePerformed && super.canPerform()) {
            RoleTreeNode selection = getBaseTree().getSelectedNode();
            // The leaf rule means a role with users under it cannot be edited, and a null
            // selection fails before any method is called on it.
            boolean editable = selection != null && !selection.isUser()
                    && !selection.isRoot() && selection.isLeaf();
            return getBaseTree().getSelectedNodeCount() == 1 && editable;
        }
        else {
            return false;
        }
    }


    @Override
    public void editNode(RoleTreeNode node)
            throws VelnonexException {
        // The tree's role nodes carry no comment, so the stored one is read and kept on a rename.
        final String processRoleComment = BasePanel.myProfileEngine.getProcessProfileComment(node.getRole());
        UpdateProcessRoleDialog dialog = new UpdateProcessRoleDialog(getBaseTree(), node.getRole(), processRoleComment);
        dialog.pack();
        dialog.pack();
        dialog.setLocationRelativeToOwner();
        dialog.setVisible(true);
        if (dialog.isCanceled()) {
            return;
        }

        final String processRoleName = dialog.getProcessRoleName();

        // rename process role
        if (!node.getRole().equals(processRoleName)) {
            // The old right is removed before the new one is added, and both happen before the
            // single server save.
            BasePanel.myProfileEngine.removeProcessRight(node.getRole());
            BasePanel.myProfileEngine.addProcessRight(processRoleName, processRoleComment);
            UserConfigPanel.saveProfilesOnServer();

            // The panel may not exist, so it is refreshed only when present.
            if (BasePanel.getProcessRolePanel() != null) {
                BasePanel.getProcessRolePanel().refresh();
            }
        }

    }

    @Override
    public AbstractBaseTree<RoleTreeNode> getBaseTree() {
        return getProcessRoleTree();
    }


    public abstract ProcessRolesTree getProcessRoleTree();

}
