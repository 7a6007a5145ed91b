/*
 * Copies a user role. A dialog lists the existing user and process roles, with the selected role's
 * name preset. Once the dialog is confirmed, the new role is created in the user role panel's
 * authorisation tree. The selected role's permissions are then applied to it, the panel is saved,
 * and the new role is shown in the tree. Any failure in these steps is logged and reported as a
 * "CreatingRoleFailed" error.
 */
package com.velnonex.ibis.configuration.user.actions;

import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.ui.tree.actions.CopyTreeNodesAction;
import com.velnonex.ibis.configuration.user.dialogs.CopyUserRoleDialog;
import com.velnonex.ibis.configuration.user.trees.roles.RoleTreeNode;
import com.velnonex.ibis.configuration.user.trees.roles.process.ProcessRolesTree;
import com.velnonex.ibis.configuration.user.trees.roles.users.UserRolesTree;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;
import java.util.List;

public abstract class UserRoleCopyAction extends CopyTreeNodesAction<RoleTreeNode> {

    private static final IBISTracer Tracer = IBISTracer.getTracer(UserRoleCopyAction.class);

    public UserRoleCopyAction() {
        super(BasePanel.getLangString("CopyRole"));
    }

    @Override
    public void perform(ActionEvent ae) throws VelnonexException {
        copyEntries(getBaseTree().getSelectedNodes());
    }

    private void copyEntries(List nodesToCopy) throws VelnonexException {
        // The name stays empty when nothing is selected. It is only used to prefill the dialog.
        String copyRoleName = "";
        RoleTreeNode selectedNode = getBaseTree().getSelectedNode();
        if (selectedNode != null) {
            copyRoleName = selectedNode.getRole();
        }
        // The cast assumes the base tree is a UserRolesTree. A different tree would throw
        // ClassCastException here.
        UserRolesTree userRolesTree = (UserRolesTree) getBaseTree();

        CopyUserRoleDialog dialog = new CopyUserRoleDialog(getBaseTree(), UserRolesTree.getAllUserRoles(),
                ProcessRolesTree.getAllProcessRoles());
        // The dialog starts with the source role's name, which the user is expected to change to
        // the new role's name.
        dialog.setRoleName(copyRoleName);
        dialog.pack();
        dialog.pack();
        dialog.setLocationRelativeToOwner();
        dialog.setVisible(true);

        // only continue if copying is confirmed
        if (dialog.isCanceled()) {
            return;
        }

        // The client is only checked for null. When it is unavailable, nothing is created, even
        // though the dialog was confirmed.
        I_IBISClientInterface client = IBISClient.getInstance();
        if (client != null) {
            String newRole = dialog.getRoleName();
            try {
                if (Tracer.isDebugEnabled()) {
                    Tracer.debug("creating an empty role table");
                }
                // The new role must be set up in the authorisation tree before the permissions are
                // applied and saved. Otherwise the copied permissions would have no role table to
                // land in.
                BasePanel.getUserRolePanel().updateAuthorisationTree(newRole);

                // the new role gets the permissions of the copied role
                String selectedRole = ((RoleTreeNode) nodesToCopy.get(0)).getRole();
                // The first of the passed nodes is the one canPerform required to be the only
                // selected node.
                BasePanel.getUserRolePanel().getAuthorisationTree().applyRolePermissions(selectedRole);
                BasePanel.getUserRolePanel().save();
                // The new role is revealed only after the save, and only if no step above threw.
                userRolesTree.showRoleTreeNode(newRole);
            } catch (Exception ex) {
                Tracer.error("copyRole(...): " + ex.getMessage(), ex);
                IBISMessage.getInstance().showErrorByKey("CreatingRoleFailed", ex);
            }
        }

    }

    @Override
    public boolean canPerform() {
        if (super.canPerform() && getBaseTree().getSelectedNodeCount() == 1) {
            RoleTreeNode node = getBaseTree().getSelectedNode();
            // Only a single role node can be copied. The root and user entries of the role tree
            // are refused.
            return !node.isRoot() && !node.isUser();
        }
        return false;
    }
}
