/*
 * Decides whether the selected node of a user tree or role tree may be edited, then opens a user
 * dialog or a user-group dialog for it and passes the result on. canPerform and canUseEdit filter
 * the selection by node kind. editNode sends UserTreeNode users and groups, and RoleTreeNode
 * users, to editUser or editUserGroup. Both edits return early on cancel once setVisible returns.
 * Otherwise they either send a synchronous TOOLSET_RESTART notification, or refresh the user,
 * user-role and process-role panels later on the event thread and reselect the user. The groups
 * offered when editing a group exclude the group itself and its whole subtree.
 */
package com.velnonex.ibis.configuration.user.actions;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.ui.tree.actions.EditTreeNodeAction;
import com.velnonex.ibis.configuration.user.UserConfigPanel;
import com.velnonex.ibis.configuration.user.dialogs.UserDialog;
import com.velnonex.ibis.configuration.user.dialogs.UserGroupDialog;
import com.velnonex.ibis.configuration.user.trees.roles.RoleTreeNode;
import com.velnonex.ibis.configuration.user.trees.roles.process.ProcessRolesTree;
import com.velnonex.ibis.configuration.user.trees.roles.users.UserRolesTree;
import com.velnonex.ibis.configuration.user.trees.users.UserTreeNode;
import com.velnonex.ibis.configuration.user.trees.users.UsersTree;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.swing.Action;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

/**
 * Generic over the node type, so the same action serves a users tree of UserTreeNode and role
 * trees of RoleTreeNode; the tree always comes from getBaseTree.
 */
public abstract class EditUserOrGroupAction<T extends DefaultMutableTreeNode>
        extends EditTreeNodeAction<T> {
    private static final long serialVersionUID = 1L;

    /**
     * Creates a new instance
     */
    public EditUserOrGroupAction() {
        super(BasePanel.getLangString("UserModification"));
    }

    /**
     * Beyond the base check, a UserTreeNode passes only when it carries an entity and is either a
     * non-federation user or a user group other than the admin group. A RoleTreeNode passes only
     * when it is a non-federation user. A null selection, any other node kind, or a UserTreeNode
     * without an entity gives false.
     */
    @Override
    public boolean canPerform() {

        if (super.canPerform()) {
            T baseTreeNode = getBaseTree().getSelectedNode();

            if (baseTreeNode == null) {
                return false;
            }

            if (baseTreeNode instanceof UserTreeNode) {
                UserTreeNode userTreeNode = (UserTreeNode) baseTreeNode;
                if (userTreeNode.getUserEntity() != null) {
                    if (userTreeNode.isUser() && !userTreeNode.getUserEntity().isFederationUser()) {
                        return true;
                    }
                    if (userTreeNode.isUserGroup()) {
                        return !UsersTree.isAdminUserGroup(userTreeNode);
                    }
                }
                return false;
            }
            if (baseTreeNode instanceof RoleTreeNode) {
                RoleTreeNode roleTreeNode = (RoleTreeNode) baseTreeNode;
                return roleTreeNode.isUser() && !roleTreeNode.isFederationUser();
            }
        }

        return false;
    }

    /**
     * there can be a common edit action for UserTreeNode and RoleTreeNode, thus dispatch the valid
     * nodes that can be used for this generic edit
     * 
     * @return true if the selected node is a user or user group node, or a user node of a role tree
     */
    public boolean canUseEdit() {
        // Unlike canPerform, this ignores the base check, federation status and the admin group,
        // so it only tells whether the node kind fits this edit; a null selection fails both
        // instanceof tests and yields false.
        T baseTreeNode = getBaseTree().getSelectedNode();
        if (baseTreeNode instanceof UserTreeNode) {
            return ( ((UserTreeNode) baseTreeNode).isUser() || ((UserTreeNode) baseTreeNode).isUserGroup());
        }
        if (baseTreeNode instanceof RoleTreeNode) {
            return ((RoleTreeNode) baseTreeNode).isUser();
        }
        return false;
    }

    @Override
    public void editNode(T baseTreeNode)
            throws VelnonexException {
        // These are separate ifs, not else-ifs, so a UserTreeNode reporting both user and group
        // would open the user dialog and then the group dialog.
        if (baseTreeNode instanceof UserTreeNode) {
            UserTreeNode userTreeNode = (UserTreeNode) baseTreeNode;
            if (userTreeNode.isUser()) {
                editUser(userTreeNode.getUserEntity());
            }
            if (userTreeNode.isUserGroup()) {
                editUserGroup(userTreeNode);
            }
        }
        if (baseTreeNode instanceof RoleTreeNode) {
            RoleTreeNode roleTreeNode = (RoleTreeNode) baseTreeNode;
            // Role tree nodes give only a user name, so the entity is looked up through
            // UserConfigPanel before the user dialog is built.
            editUser(UserConfigPanel.getUserEntity(roleTreeNode.getUserName()));
        }
    }

    private void editUserGroup(UserTreeNode userGroupToEdit) {

        // The list is built before the dialog opens because it is the set of groups this group may
        // switch to.
        List<String> groups = getUserGroups(userGroupToEdit);

        UserGroupDialog d = new UserGroupDialog(getBaseTree(), 2, userGroupToEdit, groups);
        d.pack();
        d.pack();
        d.setLocationRelativeToOwner();
        d.setVisible(true);
        if (d.isCanceled()) {
            return;
        }

        // The cast needs the base tree to be a UsersTree; the group shown is the one the dialog
        // returns, which may carry a new name.
        ObservationManager.notifySync("TOOLSET_RESTART", UserConfigPanel.class);
        ( (UsersTree) getBaseTree()).showUserGroupNode(d.getUserGroup());
    }

    /**
     * When the given userGroup is the visible root node only its toString() value is returned, as we
     * only want this node to appear.<br/>
     * <br/>
     * Otherwise all user groups are collected except the given one and its descendants.
     * 
     * @return all available user groups a group can switch to
     */
    private List<String> getUserGroups(UserTreeNode userGroupToEdit) {
        List<String> groups;
        // Example: editing the first visible group gives a one-entry list with only its own name,
        // so no other group can be chosen.
        if (isVisibleRootNode(userGroupToEdit)) {
            groups = new ArrayList<String>(1);
            groups.add(userGroupToEdit.toString());
        }
        else {
            // Example: with groups A, B and C, where C is a child of B, editing B removes B and
            // then C, leaving only A.
            groups = BasePanel.getUserPanel().getUsersPanel().getTree().getUserGroupsDeepCopy();
            groups.remove(userGroupToEdit.toString());
            removeChildren(groups, userGroupToEdit);
        }
        return groups;
    }

    /**
     * Depth-first walk over the whole subtree. List.remove drops only the first matching string,
     * so a name present twice keeps one copy. Every child is cast to UserTreeNode, so the subtree
     * must hold nothing else.
     */
    private void removeChildren(List<String> groups, UserTreeNode userGroup) {
        Enumeration<TreeNode> userGroupChildren = userGroup.children();
        while (userGroupChildren.hasMoreElements()) {
            UserTreeNode child = (UserTreeNode) userGroupChildren.nextElement();
            groups.remove(child.toString());
            removeChildren(groups, child);
        }
    }

    /**
     * True for the real tree root, or for the first child of the users tree root when that root
     * has children; a null or childless root gives false for any non-root group.
     */
    private boolean isVisibleRootNode(UserTreeNode userGroupToEdit) {
        if (userGroupToEdit.isRoot()) {
            return true;
        }
        UsersTree usersTree = BasePanel.getUserPanel().getUsersPanel().getTree();
        UserTreeNode root = usersTree.getRootNode();
        if (root != null && root.getChildCount() > 0) {
            TreeNode firstVisibleChild = usersTree.getRootNode().getChildAt(0);
            return firstVisibleChild.equals(userGroupToEdit);
        }
        return false;
    }

    /**
     * The old group and role must be non-null, because equals is called on them below.
     */
    private void editUser(IBISUserEntity userEntity) {
        UserDialog d = createUserDialog(userEntity);
        d.pack();
        d.pack();
        d.setLocationRelativeToOwner();
        d.setVisible(true);

        if (d.isCanceled()) {
            return;
        }

        String oldUserGroup = userEntity.getUserGroup();
        String oldUserRole = userEntity.getRole();

        if (CurrentUser.getName().equals(d.getUserName())) {
            // user currently logged-in, so update the email as well
            CurrentUser.setEmail(d.getEmail());
        }

        // A role or group change of the logged-in user triggers a synchronous restart notification
        // instead of a refresh; any other edit, including edits of other users, only refreshes the
        // panels.
        if (d.getUserName().equals(CurrentUser.getName())
                && (! (oldUserRole.equals(d.getUserRole())) || ! (oldUserGroup.equals(d.getUserGroup())))) {
            ObservationManager.notifySync("TOOLSET_RESTART", UserConfigPanel.class);
        }
        else {
            refreshTree(d.getUserName());
        }
    }

    private UserDialog createUserDialog(IBISUserEntity userEntity) {
        List<String> availableUserGroups = BasePanel.getUserPanel().getUsersPanel().getTree()
                .getUserGroupsDeepCopy();
        List<String> availableUserRoles = UserRolesTree.getAllUserRoles();
        List<String> availableProcessRoles = ProcessRolesTree.getAllProcessRoles();

        // A null DN also counts as non-empty here, because equals is called on the literal; sync
        // then depends only on the server setting.
        boolean useLDAPSync = (! ("".equals(userEntity.getWholeUserDN())) && ServerConfiguration
                .isLDAPAutoSynchronizing());

        return new UserDialog(getBaseTree(), availableUserGroups, availableUserRoles,
                availableProcessRoles, useLDAPSync, userEntity);
    }

    private void refreshTree(final String userName) {
        // Deferred so it runs on the event dispatch thread after the current handler returns; each
        // panel is null-checked, so panels that do not exist are skipped.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                if (BasePanel.getUserPanel() != null) {
                    BasePanel.getUserPanel().refresh();
                    BasePanel.getUserPanel().getUsersPanel().getTree().showUserNode(userName);
                }
                if (BasePanel.getUserRolePanel() != null) {
                    BasePanel.getUserRolePanel().refresh();
                    BasePanel.getUserRolePanel().getTree().showUserNode(userName);
                }
                if (BasePanel.getProcessRolePanel() != null) {
                    BasePanel.getProcessRolePanel().refresh();
                    BasePanel.getProcessRolePanel().getTree().showUserNode(userName);
                }
            }
        });
    }

    /**
     * Only a UsersTree selection changes the label. For role trees, a null selection, or a node
     * that is neither user nor group, the current name stays.
     */
    public void updateActionName() {
        if (getBaseTree() instanceof UsersTree) {
            UserTreeNode selectedNode = ( (UsersTree) getBaseTree()).getSelectedNode();
            if (selectedNode == null) {
                return;
            }
            if (selectedNode.isUser()) {
                putValue(Action.NAME, BasePanel.getLangString("UserModification"));
            }
            else if (selectedNode.isUserGroup()) {
                putValue(Action.NAME, BasePanel.getLangString("RenUserGroup"));
            }
        }
    }
}
