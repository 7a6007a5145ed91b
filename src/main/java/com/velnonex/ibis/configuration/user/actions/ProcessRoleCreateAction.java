/*
 * Creates a new process role in a ProcessRolesTree. canPerform requires the tree-level check and
 * the base check, and when the tree shows its root it also needs a selected node. createNewNode
 * passes the existing user and process role names to the dialog. It then adds the entered role
 * with an empty comment to the profile engine and saves profiles on the server. Finally it
 * refreshes the process role panel on the event thread and selects the new role.
 */
package com.velnonex.ibis.configuration.user.actions;

import com.velnonex.ibis.configuration.ui.tree.AbstractBaseTree;
import com.velnonex.ibis.configuration.ui.tree.actions.AppendTreeNodeAction;
import com.velnonex.ibis.configuration.user.UserConfigPanel;
import com.velnonex.ibis.configuration.user.dialogs.NewProcessRoleDialog;
import com.velnonex.ibis.configuration.user.trees.roles.RoleTreeNode;
import com.velnonex.ibis.configuration.user.trees.roles.process.ProcessRolesTree;
import com.velnonex.ibis.configuration.user.trees.roles.users.UserRolesTree;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.utils.VelnonexException;

import java.util.Collection;

import javax.swing.SwingUtilities;

public abstract class ProcessRoleCreateAction extends AppendTreeNodeAction<RoleTreeNode> {

    public ProcessRoleCreateAction() {
        super(BasePanel.getLangString("NewProcessRole"));
    }

    @Override
    public boolean canPerform() {
        // only admin may create and edit process roles
        boolean canActionBePerformed = ProcessRolesTree.canActionBePerformed();
        if (canActionBePerformed && super.canPerform()) {
            // With a visible root at least one node must be selected; with a hidden root no
            // selection is needed.
            if (getBaseTree().isRootVisible()) {
                return getBaseTree().getSelectedNodeCount() > 0;
            }
            else {
                return true;
            }
        }
        else {
            return false;
        }
    }

    @Override
    protected RoleTreeNode createNewNode()
            throws VelnonexException {
        Collection<String> userRoles = UserRolesTree.getAllUserRoles();
        Collection<String> processRoles = ProcessRolesTree.getAllProcessRoles();

        NewProcessRoleDialog dlg = new NewProcessRoleDialog(getBaseTree(), userRoles, processRoles);
        dlg.pack();
        dlg.pack();
        dlg.setLocationRelativeToOwner();
        dlg.setVisible(true);
        if (dlg.isCanceled()) {
            return null;
        }

        // add the new process role to the profile and save it
        final String processRoleName = dlg.getRoleName();
        // The new right gets an empty comment and is saved on the server at once, before the view
        // is refreshed.
        BasePanel.myProfileEngine.addProcessRight(processRoleName, "");
        UserConfigPanel.saveProfilesOnServer();

        // update the role view, because it may show the same data
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                BasePanel.getProcessRolePanel().refresh();
                getProcessRolesTree().showTreeNode(processRoleName);
            }
        });

        // Returns null both here and on cancel, so no node is handed back to the base append
        // action; the view comes only from the refresh above.
        return null;
    }

    @Override
    public AbstractBaseTree<RoleTreeNode> getBaseTree() {
        return getProcessRolesTree();
    }

    public abstract ProcessRolesTree getProcessRolesTree();

}
