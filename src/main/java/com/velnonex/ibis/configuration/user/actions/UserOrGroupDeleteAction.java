/*
 * Deletes the selected users or user groups after a confirmation dialog. The dialog asks whether
 * user references, and with them repository files, should be cleared. canPerform allows only
 * selections that are all users or all groups, that share one parent and that hold no protected
 * entry. beforeDeletion shows a progress dialog whose runnable sends one delete request per node
 * to the server, with both choices encoded in the request string, and then queues a refresh of the
 * user panel. The two checkbox fields are created anew in perform and read later, when the
 * runnables are built.
 */
package com.velnonex.ibis.configuration.user.actions;

import com.velnonex.ibis.client.globalvariable.GlobalVariableUtil;
import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.InfoButtonWithBalloonTip;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.dialog.cells.DlgCell;
import com.velnonex.ibis.configuration.ui.dialog.cells.DlgCellFixed;
import com.velnonex.ibis.configuration.ui.tree.AbstractBaseTree;
import com.velnonex.ibis.configuration.ui.tree.TreeUtil;
import com.velnonex.ibis.configuration.ui.tree.actions.DeleteTreeNodesAction;
import com.velnonex.ibis.configuration.user.trees.users.UserTreeNode;
import com.velnonex.ibis.configuration.user.trees.users.UsersTree;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.workflowtool.dialogs.progress.ProgressDialog;
import com.velnonex.ibis.configuration.workflowtool.dialogs.progress.ProgressDialogRunnable;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.event.ActionEvent;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeNode;

public abstract class UserOrGroupDeleteAction extends DeleteTreeNodesAction<UserTreeNode> {

    private static final IBISTracer Tracer = IBISTracer.getTracer(UserOrGroupDeleteAction.class);

    /**
     * This holds the repository option from the latest dialog. It only takes effect when
     * userReference is also selected, because the runnable constructors force it to false
     * otherwise.
     */
    private IBISJCheckBox clearRepositoryFiles;
    private IBISJCheckBox userReference;

    @Override
    public String getDeleteQuestion() {
        // The wording depends on the kind and number of nodes. A single user is named, a single
        // group is named and an empty group gets its own text, and several nodes get a generic
        // plural text.
        List<UserTreeNode> nodes = getUsersTree().getSelectedNodes();
        if (UsersTree.containsOnlyUserNodes(nodes)) {
            if (nodes.size() == 1) {
                return getLangString("DeleteUser", new String[] { nodes.get(0).getUserName() });
            }
            return getLangString("DeleteUsers");
        } else {
            if (nodes.size() == 1) {
                String userGroupName = nodes.get(0).getUserGroup();
                // The group is looked up by name under the tree's root node, so the question can
                // tell an empty group from one that still has members.
                boolean groupIsEmpty = UsersTree.isEmptyGroup(userGroupName, getUsersTree().getRootNode());
                if (groupIsEmpty) {
                    return getLangString("DeleteEmptyUserGroup", new Object[] { userGroupName });
                } else {
                    return getLangString("DeleteUserGroup", new Object[] { userGroupName });
                }
            }
            return getLangString("DeleteUserGroups");
        }
    }

    @Override
    public void perform(ActionEvent event) throws VelnonexException {

        // Both checkboxes are rebuilt on every call, so no choice carries over from an earlier
        // deletion into this dialog.
        this.clearRepositoryFiles = IBISComponentFactory
                .createCheckBox(getLangString("UserRepoReferenceCheckBox")).withName("ClearRepositoryFiles");
        this.userReference = IBISComponentFactory.createCheckBox(getLangString("UserReferenceCheckBox"))
                .withName("ClearUserReference");
        InfoButtonWithBalloonTip userReferencetip = new InfoButtonWithBalloonTip(getLangString("userReference.delete.info"));

        DialogPanel userRequestPanel = new DialogPanel();
        userRequestPanel.addAsRow(this.userReference);
        this.userReference.setEnabled(true);
        // The reference option starts out selected, so by default references are removed along
        // with the user or group.
        this.userReference.setSelected(true);
        // repository files can only be cleared together with the user references
        this.userReference.addItemListener(e -> {
            // The listener only reacts to changes of the reference box. Unticking it disables the
            // repository box, and ticking it again re-enables it.
            this.clearRepositoryFiles.setEnabled(this.userReference.isSelected());
        });

        // The 25 pixel left inset sets the repository option visually beneath the reference option
        // it depends on.
        this.clearRepositoryFiles.setBorder(BorderFactory.createEmptyBorder(0, 25, 0, 0));
        // The info button sits in a fixed cell beside the repository option and carries the
        // explanatory balloon text.
        userRequestPanel.addAsRow(this.clearRepositoryFiles, new DlgCell[] { new DlgCellFixed(userReferencetip) });
        int answer = IBISMessage.getInstance().showQuestion(getDeleteQuestion(), JOptionPane.OK_CANCEL_OPTION,
                userRequestPanel);
        // Only OK continues. Cancel, or any other answer, leaves the tree and the server
        // untouched.
        if (answer == JOptionPane.OK_OPTION) {
            doDeletion();
        }
    }

    @Override
    public boolean canPerform() {
        if (!super.canPerform()) {
            return false;
        }
        final List<UserTreeNode> selectedNodes = getUsersTree().getSelectedNodes();
        // A null or empty selection disables the action.
        if (selectedNodes == null || selectedNodes.isEmpty()) {
            return false;
        }
        if (UsersTree.containsOnlyUserNodes(selectedNodes)) {
            // A selection that mixes users and groups is neither all users nor all groups, so it
            // reaches the final else and is refused.
            return isUserCanBeDeleted(selectedNodes);
        } else if (UsersTree.containsOnlyUserGroupNodes(selectedNodes)) {
            // The admin and own-group checks apply to every selected group. Several groups also
            // need a common parent.
            for (UserTreeNode selectedNode : selectedNodes) {
                String nameOfUserGroupToDelete = selectedNode.getUserGroup();
                // A single protected group anywhere in the selection blocks the whole action.
                if (!canDeleteGroup(nameOfUserGroupToDelete)) {
                    return false;
                }
            }
            // For example, two groups directly under the root are accepted together, but groups
            // under different parents are refused.
            return TreeUtil.havingSameParent(selectedNodes);
        } else {
            return false;
        }
    }

    /**
     * Returns true if the user can be deleted.
     */
    private boolean isUserCanBeDeleted(List<UserTreeNode> selectedNodes) {
        // The root, own-user and federation checks apply to every selected user. Several
        // users also need a common parent.
        for (UserTreeNode selectedNode : selectedNodes) {
            String nameOfUserToDelete = selectedNode.getUserName();
            // The name checks and the federation check both apply to each user. The first user
            // that fails either check refuses the whole selection.
            if (!canDeleteUser(nameOfUserToDelete)) {
                return false;
            }
            if (selectedNode.getUserEntity().isFederationUser()) {
                return false;
            }
        }
        return TreeUtil.havingSameParent(selectedNodes);
    }

    @Override
    public void beforeDeletion(final List<UserTreeNode> selectedNodes) {
        // For a selection that canPerform accepted, only one of these two checks can hold, so at
        // most one progress dialog is shown.
        if (UsersTree.containsOnlyUserGroupNodes(selectedNodes)) {
            deleteUserGroups(selectedNodes);
        }
        if (UsersTree.containsOnlyUserNodes(selectedNodes)) {
            deleteUsers(selectedNodes);
        }
        // update the user panel
        SwingUtilities.invokeLater(() -> BasePanel.getUserPanel().refresh());
    }

    /**
     * Should delete all existing repository files.
     */
    private boolean deleteRepositoryFiles() {
        return this.clearRepositoryFiles.isSelected();
    }

    /**
     * Should delete all user references.
     */
    private boolean userReferenceDelete() {
        return this.userReference.isSelected();
    }

    /**
     * Delete the selected users.
     */
    private void deleteUsers(final List<UserTreeNode> selectedNodes) {
        ProgressDialog progressDialog = new ProgressDialog(getUsersTree(),
                new DeleteUsersRunnable(selectedNodes, deleteRepositoryFiles(), userReferenceDelete())) {
            @Override
            public String getComponentName() {
                return "DeleteUsers";
            }

            @Override
            protected String getDialogTitle() {
                return UserOrGroupDeleteAction.this.getLangString("DeleteUsers.ProgressDialog.Title");
            }
        };

        progressDialog.pack();
        progressDialog.pack();
        progressDialog.setLocationRelativeToOwner();
        progressDialog.setVisible(true);
    }

    /**
     * Delete the selected user groups.
     */
    private void deleteUserGroups(final List<UserTreeNode> selectedNodes) {
        ProgressDialog progressDialog = new ProgressDialog(getUsersTree(),
                new DeleteUserGroupsRunnable(selectedNodes, deleteRepositoryFiles(), userReferenceDelete())) {
            @Override
            public String getComponentName() {
                return "DeleteUserGroupss";
            }

            @Override
            protected String getDialogTitle() {
                return UserOrGroupDeleteAction.this.getLangString("DeleteUserGroups.ProgressDialog.Title");
            }
        };

        progressDialog.pack();
        progressDialog.pack();
        progressDialog.setLocationRelativeToOwner();
        progressDialog.setVisible(true);
    }

    /**
     * Returns true, if possible to delete the group.
     */
    private boolean canDeleteGroup(String userGroupNameToDelete) {
        // An unset group name cannot be matched against the protected names, so it is refused
        // outright.
        if (StringUtil.isNotSet(userGroupNameToDelete)) {
            return false;
        }
        // The comparison ignores case. For example, a user whose own group is "Sales" cannot
        // delete "SALES", and "Admin" is blocked like "admin".
        boolean isAdminGroup = userGroupNameToDelete.equalsIgnoreCase("admin");
        boolean isCurrentGroup = userGroupNameToDelete.equalsIgnoreCase(CurrentUser.getGroup());
        // never possible to delete the admin group or the own group
        return !isAdminGroup && !isCurrentGroup;
    }

    /**
     * Returns true, if possible to delete user.
     */
    private boolean canDeleteUser(String userNameToDelete) {
        if (StringUtil.isNotSet(userNameToDelete)) {
            return false;
        }
        // The comparison ignores case here too, so "Root" is blocked, and so is the logged-in
        // user's own name in any case.
        boolean isAdmin = userNameToDelete.equalsIgnoreCase("root");
        boolean isCurrentUser = userNameToDelete.equalsIgnoreCase(CurrentUser.getName());
        // never possible to delete root user or the current user
        return !isAdmin && !isCurrentUser;
    }

    @Override
    public AbstractBaseTree<UserTreeNode> getBaseTree() {
        return getUsersTree();
    }

    /**
     * @return the users tree that should be used
     */
    public abstract AbstractBaseTree<UserTreeNode> getUsersTree();

    public void updateActionName() {
        // The label follows the kind of the selected node. With no selection, or a node that is
        // neither user nor group, the previous label is kept.
        UserTreeNode node = getUsersTree().getSelectedNode();
        if (node != null) {
            if (node.isUser()) {
                putValue(NAME, BasePanel.getLangString("UserUnregistration"));
            } else if (node.isUserGroup()) {
                putValue(NAME, BasePanel.getLangString("DelUserGroup"));
            }
        }
    }

    /**
     * Deletes each user in turn and reports one progress step per node, so the step maximum equals
     * the number of selected nodes.
     */
    static class DeleteUsersRunnable extends ProgressDialogRunnable {

        private List<UserTreeNode> selectedUserNodes;
        private boolean deleteRepositoryFiles;
        private boolean deleteUserReferences;

        public DeleteUsersRunnable(List<UserTreeNode> selectedNodes, boolean deleteFiles, boolean deleteUserReferencesValue) {
            this.selectedUserNodes = selectedNodes;
            this.deleteUserReferences = deleteUserReferencesValue;
            // The repository flag is dropped unless references are deleted. This matches the
            // dialog, where the repository box is disabled while the reference box is unticked.
            if (this.deleteUserReferences) {
                this.deleteRepositoryFiles = deleteFiles;
            } else {
                this.deleteRepositoryFiles = false;
            }

        }

        @Override
        public int getMaximumStepSize() {
            return this.selectedUserNodes.size();
        }

        @Override
        public void startProgress() {
            // The blocking client instance is used. If it is null, the loop is skipped and no step
            // is reported.
            I_IBISClientInterface client = IBISClient.getBlockingInstance();
            if (client != null) {
                for (final UserTreeNode node : this.selectedUserNodes) {
                    setNextStep(BasePanel.getLangString("DeleteUsers.ProgressDialog.DeleteUserMessage", node.toString()));
                    try {
                        // The third argument chains fields with "###". For example, a client UID
                        // of 7 with no repository clearing but with reference deletion gives
                        // "user###7###shouldClearRepofalse###shallDeleteUserReferencestrue".
                        client.deleteObject(CurrentUser.getName(), node.getUserName(),
                                "user###" + CurrentUser.getClientUID() + "###shouldClearRepo" + this.deleteRepositoryFiles
                                        + "###shallDeleteUserReferences" + this.deleteUserReferences);
                        // Global variables are updated for a user only after the server call for
                        // that user returned without an exception.
                        GlobalVariableUtil.updateGlobalVariableAfterDeletingUser(node.getUserName());

                    } catch (Exception ex) {
                        Tracer.error("unregisterUser(...): " + ex.getMessage(), ex);
                        IBISMessage.getInstance().showWarning(
                                BasePanel.getLangString("NoUserDelete", node.getUserName()),
                                BasePanel.getLangString("UserUnregistrationFailed"));
                        // The first failure ends the loop, so any remaining users are not
                        // attempted. The finally block still marks the current step finished.
                        return;
                    } finally {
                        setNextStepFinished();
                    }
                }
            }
        }

    }

    /**
     * Deletes each group in turn with the same step, flag and error scheme as the user runnable.
     * It also cleans up the local group list and the global variables of the group's members.
     */
    static class DeleteUserGroupsRunnable extends ProgressDialogRunnable {

        private List<UserTreeNode> selectedUserGroupNodes;
        private boolean deleteRepositoryFiles;
        private boolean deleteUserReferences;

        public DeleteUserGroupsRunnable(List<UserTreeNode> selectedNodes, boolean deleteFiles,
                boolean deleteUserReferencesValue) {
            this.selectedUserGroupNodes = selectedNodes;
            this.deleteUserReferences = deleteUserReferencesValue;
            if (this.deleteUserReferences) {
                this.deleteRepositoryFiles = deleteFiles;
            } else {
                this.deleteRepositoryFiles = false;
            }

        }

        @Override
        public int getMaximumStepSize() {
            return this.selectedUserGroupNodes.size();
        }

        @Override
        public void startProgress() {
            I_IBISClientInterface client = IBISClient.getBlockingInstance();
            if (client != null) {
                for (final UserTreeNode node : this.selectedUserGroupNodes) {
                    setNextStep(BasePanel.getLangString("DeleteUserGroups.ProgressDialog.DeleteUserMessage",
                            node.toString()));
                    try {
                        // The request string starts with "user_group" instead of "user" and is
                        // otherwise built the same way.
                        client.deleteObject(CurrentUser.getName(), node.getUserGroup(),
                                "user_group###" + CurrentUser.getClientUID() + "###shouldClearRepo"
                                        + this.deleteRepositoryFiles + "###shallDeleteUserReferences"
                                        + this.deleteUserReferences);
                        // The deleted group is also removed from the logged-in user's additional
                        // groups held in CurrentUser.
                        CurrentUser.getAdditionalGroups().remove(node.getUserGroup());

                        // Preparing names for GlobalVariable update
                        int length = node.getChildCount();
                        Set<String> userNames = new HashSet<>();

                        for (int i = 0; i < length; i++) {
                            TreeNode tr = node.getChildAt(i);
                            userNames.add(((UserTreeNode) tr).getUserName());
                        }
                        GlobalVariableUtil.updateGlobalVariableAfterDeletingUserGroup(userNames);

                    } catch (Exception ex) {
                        Tracer.error("deleteGroup(): " + ex.getMessage(), ex);
                        IBISMessage.getInstance()
                                .showWarning(BasePanel.getLangString("NoAdminGroupDelete", node.getUserGroup()));
                        // As with users, the first failed group stops the loop, and later groups
                        // are not sent.
                        return;
                    } finally {
                        setNextStepFinished();
                    }
                }
            }
        }

    }
}
