/*
 * Deletes process roles, or releases users from them, in a ProcessRolesTree. canPerform needs the
 * tree-level check, the base check and a non-empty selection in which every node is a non-root
 * leaf. beforeDeletion handles each selected node by its kind, then saves profiles on the server
 * once for the whole batch. Releasing a user removes the parent role's name from that user's
 * process roles and sends the change through UserRoleUpdateAction.
 */
package com.velnonex.ibis.configuration.user.actions;

import com.velnonex.ibis.configuration.ui.tree.AbstractBaseTree;
import com.velnonex.ibis.configuration.ui.tree.actions.DeleteTreeNodesAction;
import com.velnonex.ibis.configuration.user.UserConfigPanel;
import com.velnonex.ibis.configuration.user.trees.roles.RoleTreeNode;
import com.velnonex.ibis.configuration.user.trees.roles.process.ProcessRolesTree;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUserEntity;

import java.util.List;

public abstract class ProcessRoleDeleteAction extends DeleteTreeNodesAction<RoleTreeNode> {

    private static IBISTracer Tracer = IBISTracer.getTracer(ProcessRoleDeleteAction.class);

    public ProcessRoleDeleteAction() {
        super(BasePanel.getLangString("DeleteProcessRole"));
    }

    /**
     * Helper method to decide when action is allowed to execute
     *
     * @return true if all selected nodes can be deleted
     */
    @Override
    public boolean canPerform() {
        // only admin may create and edit process roles
        boolean canActionBePerformed = ProcessRolesTree.canActionBePerformed();
        if (canActionBePerformed) {
            if (super.canPerform()) {
                List<RoleTreeNode> selectedNodes = getBaseTree().getSelectedNodes();
                if ((selectedNodes == null) || selectedNodes.isEmpty()) {
                    return false;
                }
                else {
                    for (RoleTreeNode node : selectedNodes) {
                        if (!canDeleteNode(node)) {
                            return false;
                        }
                    }
                    return true;
                }
            }
            else {
                return false;
            }
        }
        else {
            return false;
        }
    }

    /**
     * Null and root nodes fail; any other node must be a leaf, so a role that still has user nodes
     * under it cannot be deleted until they are released.
     */
    private boolean canDeleteNode(RoleTreeNode selectedNode) {
        if ( (selectedNode == null) || selectedNode.isRoot()) {
            return false;
        }
        else {
            return selectedNode.isLeaf();
        }
    }

    @Override
    public String getDeleteQuestion() {
        RoleTreeNode selection = getBaseTree().getSelectedNode();
        String role = getBaseTree().getSelectedNode().getRole();
        if (selection.isUser()) {
            return BasePanel.getLangString("ReleaseUserFromProcessRoleQuestion",
                    new String[] { selection.getUserName(), role });
        }
        else {
            return BasePanel.getLangString("DeleteEmptyRole", role);
        }
    }

    @Override
    public void beforeDeletion(List<RoleTreeNode> selectedNodes) {
        // Each node is handled by kind, so one selection may mix role deletions and user releases.
        for (RoleTreeNode node : selectedNodes) {
            if (node.isUser()) {
                releaseUserFromProcessRole(node);
            }
            else {
                deleteProcessRole(node);
            }
        }
        // Saved once after the loop, so a multi-selection leads to a single server save, and only
        // after every node has been handled.
        UserConfigPanel.saveProfilesOnServer();
    }

    /**
     * delete the given selected node
     *
     * @param delNode
     *           the node to be deleted
     */
    private void deleteProcessRole(RoleTreeNode delNode) {
        if (delNode.isUser()) {
            IBISMessage.getInstance().showError(getBaseTree(), "User node selected!");
            return;
        }
        String delRole = delNode.getRole();
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("Deleting process role " + delRole);
        }
        // Only the profile engine changes here; the server save happens in beforeDeletion.
        BasePanel.myProfileEngine.removeProcessRight(delRole);
    }

    /**
     * release the user from its current process role
     *
     * @param userNode
     *           the user node to be released from its process role
     */
    private void releaseUserFromProcessRole(RoleTreeNode userNode) {
        if (!userNode.isUser()) {
            IBISMessage.getInstance().showError(getBaseTree(), "Not a user node selected!");
            return;
        }

        // The role name comes from the parent node, so the parent must be a RoleTreeNode.
        RoleTreeNode processRoleTreeNode = (RoleTreeNode) userNode.getParent();
        String processRoleName = processRoleTreeNode.getRole();
        String userName = userNode.getUserName();
        IBISUserEntity ue = UserConfigPanel.getUserEntity(userName);
        List<String> processRoles = ue.getProcessRoles();
        // Removes only the first match. The list is then written back, so the entity holds the
        // edited list whether or not getProcessRoles returned its own list.
        processRoles.remove(processRoleName);
        ue.setProcessRoles(processRoles);
        // A failed update is only traced; the other nodes are still handled and profiles are still
        // saved.
        try {
            UserRoleUpdateAction.updateProcessRoles(ue);
        }
        catch(Exception ex) {
            Tracer.error("modifyRole(...): " + ex.getMessage(), ex);
        }
        // Reselects the role the user was released from.
        getProcessRolesTree().showTreeNode(processRoleName);
    }

    @Override
    public AbstractBaseTree<RoleTreeNode> getBaseTree() {
        return getProcessRolesTree();
    }

    /**
     * @return The ProcessRolesTree on which this action will perform the task
     */
    public abstract ProcessRolesTree getProcessRolesTree();
}
