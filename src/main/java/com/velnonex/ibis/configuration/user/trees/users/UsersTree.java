/*
 * A Swing tree of users and user groups. The constructor installs a UsersTreeModel,
 * multi-selection and a renderer, plus a selection listener that renames the edit, activate,
 * delete and export actions whenever the selection changes. Each action is created on the first
 * call to its getter and cached in a field; most are anonymous subclasses whose tree getter
 * returns this tree, so they act on its selection. Overridden hooks add the actions to key
 * bindings, enablement and the context menu, where user-only entries appear just when the
 * selection holds users alone. addUserOrGroup builds the tree by placing each entity under the
 * group node found by searching from the root, or under the root itself, and records group names
 * in userGroups.
 */
package com.velnonex.ibis.configuration.user.trees.users;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.ISMenu;
import com.velnonex.ibis.configuration.ui.ISPopupMenu;
import com.velnonex.ibis.configuration.ui.tree.AbstractBaseTree;
import com.velnonex.ibis.configuration.user.actions.AdditionalUserGroupsUpdateAction;
import com.velnonex.ibis.configuration.user.actions.ChangePasswordAction;
import com.velnonex.ibis.configuration.user.actions.EditQueueManagerFilterAction;
import com.velnonex.ibis.configuration.user.actions.EditUserOrGroupAction;
import com.velnonex.ibis.configuration.user.actions.LDAPUserImportAction;
import com.velnonex.ibis.configuration.user.actions.UserActivateAction;
import com.velnonex.ibis.configuration.user.actions.UserCreateAction;
import com.velnonex.ibis.configuration.user.actions.UserGroupCreateAction;
import com.velnonex.ibis.configuration.user.actions.UserOrGroupDeleteAction;
import com.velnonex.ibis.configuration.user.actions.UserOrGroupExportAction;
import com.velnonex.ibis.configuration.user.actions.UserRoleUpdateAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.wizards.imports.user.ImportUserOrUserGroupWizard;
import com.velnonex.ibis.utils.DeepCopy;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;

public class UsersTree extends AbstractBaseTree<UserTreeNode> {
	private static final IBISTracer Tracer = IBISTracer.getTracer(UsersTree.class);
	/**
	 * Names of the groups added through addUserOrGroup; that method adds each name once.
	 * getUserGroups hands out this same object.
	 */
	private final Vector<String> userGroups = new Vector<String>();
	private UserOrGroupDeleteAction fDeleteUserOrGroupAction;
	private UserCreateAction fAppendUserAction;
	private UserGroupCreateAction fAppendUserGroupAction;
	private EditUserOrGroupAction<UserTreeNode> fEditUserAction;
	private ChangePasswordAction fChangePasswordAction;
	private EditQueueManagerFilterAction fEditQueueManagerFilterAction;
	private AdditionalUserGroupsUpdateAction fAdditionalUserGroupsAction;
	private UserRoleUpdateAction<UserTreeNode> fUpdateUserProcessRoleAction;
	private UserActivateAction fActivateUserAction;
	private UserOrGroupExportAction fExportUserGroupAction;
	private ImportUserGroupAction fImportUserGroupAction;
	private ImportUserAction fImportUserAction;
	private LDAPUserImportAction fImportLDAPUserAction;

	public UsersTree() {
		super(false, false, false, false);
		setTreeModel(new UsersTreeModel());
		// Lets several separate nodes be selected at once, which the list-based helpers below are
		// written for.
		getSelectionModel().setSelectionMode(javax.swing.tree.TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
		setCellRenderer(new UserTreeNodeRenderer());
		// Runs on every selection change, so the action labels follow what is selected; the
		// getters create the actions if they do not exist yet.
		addTreeSelectionListener(new TreeSelectionListener() {
			public void valueChanged(TreeSelectionEvent e) {
				getEditSelectedNodeAction().updateActionName();
				getActivateUserAction().updateActionName();
				getDeleteSelectedNodesAction().updateActionName();
				getExportUserOrGroupAction().updateActionName();
			}
		});
	}

	/**
	 * Registers all actions for the shortcut triggering within the tree.
	 */
	@Override
	public void registerKeyBindings(){
		super.registerKeyBindings();
		// Adds bindings for the user-specific actions after the base ones; the delete, edit,
		// append-user, edit-filter and LDAP-import actions are not registered here.
		registerKeyBinding(getActivateUserAction());
		registerKeyBinding(getAppendUserGroupAction());
		registerKeyBinding(getChangePasswordAction());
		registerKeyBinding(getExportUserOrGroupAction());
		registerKeyBinding(getImportUserAction());
		registerKeyBinding(getImportUserGroupAction());
		registerKeyBinding(getUpdateAdditionalUserGroupsAction());
		registerKeyBinding(getUpdateUserProcessRoleAction());
	}

	/**
	 * An empty list gives true because no element fails the check.
	 */
	public static boolean containsOnlyUserGroupNodes(List<UserTreeNode> treeNodes) {
		for (UserTreeNode treeNode : treeNodes) {
			if (!treeNode.isUserGroup()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * An empty list also gives true here, which is why appendEditActionsToContextMenu tests for
	 * emptiness first.
	 */
	public static boolean containsOnlyUserNodes(List<UserTreeNode> treeNodes) {
		for (UserTreeNode treeNode : treeNodes) {
			if (!treeNode.isUser()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Null or non-group nodes give false; a group node matches only when its group name is exactly
	 * "admin", case-sensitive.
	 */
	public static boolean isAdminUserGroup(UserTreeNode node) {
		if (node == null || !node.isUserGroup()) {
			return false;
		} else if (node.isUserGroup()) {
			return "admin".equals(node.getUserGroup());
		}
		return false;
	}
	
	/**
	 * True as soon as any node in the list is the root user; a null or empty list gives false.
	 */
	public static boolean isRootUser(List<UserTreeNode> nodes) {
		if( nodes == null || nodes.isEmpty() ) {
			return false;
		}
		for(UserTreeNode node : nodes) {
			if( UsersTree.isRootUser( node ) ) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * True if any node in the list belongs to the logged-in user; a null or empty list gives
	 * false.
	 */
	public static boolean isCurrentUser(List<UserTreeNode> nodes) {
		if( nodes == null || nodes.isEmpty() ) {
			return false;
		}
		for(UserTreeNode node : nodes) {
			if( UsersTree.isCurrentUser( node ) ) {
				return true;
			}
		}
		return false;
	}
	
	public static boolean isCurrentUser(UserTreeNode node) {
		if( node == null || !node.isUser() ) {
			return false;
		} else if( node.isUser() ) {
			// Exact, case-sensitive comparison with the name reported by CurrentUser.
			return node.getUserName().equals(CurrentUser.getName());
		}
		return false;
	}

	public static boolean isRootUser(UserTreeNode node) {
		if (node == null || !node.isUser()) {
			return false;
		} else if (node.isUser()) {
			// Only a user node whose name is exactly "root" matches; groups never do.
			return "root".equals(node.getUserName());
		}
		return false;
	}

	/**
	 * A null entity counts as not a group, so addUserOrGroup falls into its user branch, which
	 * then skips null.
	 */
	public static boolean isUserGroupEntity(IBISUserEntity entity) {
		if (entity == null) {
			return false;
		}
		return entity.isGroup();
	}

	public Vector<String> getUserGroupsDeepCopy() {
		return DeepCopy.copy(userGroups);
	}

	public Vector<String> getUserGroups() {
		// Unlike getUserGroupsDeepCopy, this returns the field itself, so a caller's edits change
		// the list kept by this tree.
		return userGroups;
	}

	/**
	 * Returns the direct children of parentNode that are groups, in child order, without visiting
	 * grandchildren. A null parent gives an immutable empty list; any other call returns a new
	 * mutable ArrayList.
	 */
	public List<UserTreeNode> getUserGroupsForOneLevel(UserTreeNode parentNode) {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("getUserGroupsForOneLevel()");
		}
		if (parentNode == null) {
			return Collections.emptyList();
		}
		ArrayList<UserTreeNode> userGroupList = new ArrayList<UserTreeNode>();
		int count = parentNode.getChildCount();
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("getUserGroupsForOneLevel: count=" + count);
		}
		for (int i = 0; i < count; i++) {
			UserTreeNode childNode = (UserTreeNode) parentNode.getChildAt(i);
			if (Tracer.isDebugEnabled()) {
				Tracer.debug(i + ".) userName=" + childNode.getUserName() + ", userType=" + childNode.getUserEntity().getUserType());
			}
			if (childNode.isUserGroup()) {
				if (Tracer.isDebugEnabled()) {
					Tracer.debug("getUserGroupsForOneLevel: child userGroup node found=" + childNode.getUserName());
				}
				userGroupList.add(childNode);
			}
		}
		return userGroupList;
	}

	/**
	 * Searches depth-first below treeNode, without comparing treeNode itself, for a group node
	 * whose group equals userGroup. It recurses only into group children, so nodes under a user
	 * are never searched. The first match in child order wins; null if there is none.
	 */
	private UserTreeNode searchParentUserGroup(String userGroup, UserTreeNode treeNode) {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("searchParentUserGroup ---> userGroup=" + userGroup);
		}
		if (treeNode == null) {
			return null;
		}
		for (int i = 0; i < treeNode.getChildCount(); i++) {
			UserTreeNode childNode = (UserTreeNode) treeNode.getChildAt(i);
			if (childNode.isUserGroup()) {
				if (childNode.getUserGroup().equals(userGroup)) {
					if (Tracer.isDebugEnabled()) {
						Tracer.debug("Parent userGroup node found ---> " + childNode.getUserName());
					}
					return childNode;
				}
				UserTreeNode parentUserGroupNode = searchParentUserGroup(userGroup, childNode);
				if (parentUserGroupNode != null) {
					return parentUserGroupNode;
				}
			}
		}
		return null;
	}

	/**
	 * Searches depth-first, checking treeNode itself and then every child, group or not, and
	 * returns the first node whose getUserGroup equals userGroupName.
	 */
	private UserTreeNode findUserGroupTreeNode(String userGroupName, UserTreeNode treeNode) {
		if (treeNode != null) {
			if (treeNode.getUserGroup().equals(userGroupName)) {
				return treeNode;
			}
			for (int i = 0; i < treeNode.getChildCount(); i++) {
				UserTreeNode userTreeNode = findUserGroupTreeNode(userGroupName, (UserTreeNode) treeNode.getChildAt(i));
				if (userTreeNode != null) {
					return userTreeNode;
				}
			}
		}
		return null;
	}

	public void showUserGroupNode(String userGroupName) {
		UserTreeNode root = getRootNode();
		UserTreeNode node = findUserGroupTreeNode(userGroupName, root);
		// A name that matches nothing passes null to showTreeNode.
		showTreeNode(node);
	}

	/**
	 * Same search as findUserGroupTreeNode, matching on getUserName instead.
	 */
	private UserTreeNode findUserTreeNode(String userName, UserTreeNode treeNode) {
		if (treeNode != null) {
			if (treeNode.getUserName().equals(userName)) {
				return treeNode;
			}
			for (int i = 0; i < treeNode.getChildCount(); i++) {
				UserTreeNode userTreeNode = findUserTreeNode(userName, (UserTreeNode) treeNode.getChildAt(i));
				if (userTreeNode != null) {
					return userTreeNode;
				}
			}
		}
		return null;
	}

	public void showUserNode(String userName) {
		showTreeNode(findUserTreeNode(userName, this.getRootNode()));
	}

	/**
	 * Keeps only the selected nodes reported as user leaves, in selection order.
	 */
	public List<UserTreeNode> getSelectedUserNodes() {
		List<UserTreeNode> userNodes = new Vector<UserTreeNode>();
		List<UserTreeNode> selectedNodes = getSelectedNodes();
		for (UserTreeNode selectedNode : selectedNodes) {
			if (selectedNode.isUserLeaf()) {
				userNodes.add(selectedNode);
			}
		}
		return userNodes;
	}

	public List<UserTreeNode> getSelectedGroupNodes() {
		List<UserTreeNode> userGroupNodes = new Vector<UserTreeNode>();
		List<UserTreeNode> selectedNodes = getSelectedNodes();
		for (UserTreeNode selectedNode :selectedNodes) {
			if (selectedNode.isUserGroup()) {
				userGroupNodes.add(selectedNode);
			}
		}
		return userGroupNodes;
	}

	/**
	 * Returns true when node has no children, or when a child whose group equals groupName is a
	 * leaf. Children of other groups are searched recursively, and the first true result is
	 * returned. A matching child that is not a leaf is skipped without descending into it.
	 */
	public static boolean isEmptyGroup(String groupName, UserTreeNode node) {
		int cnt = node.getChildCount();
		if (cnt == 0) {
			return true;
		}
		for (int i = 0; i < cnt; i++) {
			UserTreeNode childNode = (UserTreeNode) node.getChildAt(i);
			if (childNode.getUserGroup().equals(groupName)) {
				if (childNode.isLeaf()) {
					return true;
				}
			} else {
				boolean isEmpty = isEmptyGroup(groupName, childNode);
				if (isEmpty) {
					return isEmpty;
				}
			}
		}
		return false;
	}

	public UserCreateAction getAppendNodeAction() {
		if (fAppendUserAction == null) {
			// Created once and reused; the anonymous subclass ties the action to this tree, and
			// the getters below follow the same pattern.
			fAppendUserAction = new UserCreateAction() {
				public UsersTree getUsersTree() {
					return UsersTree.this;
				}
			};
		}
		return fAppendUserAction;
	}

	protected void appendCreateActionsToContextMenu(ISPopupMenu popupMenu) {
		// Only the create-group action is added here; the append-user action does not go into this
		// menu.
		if (getAppendUserGroupAction() != null) {
			popupMenu.addActionMenuItem(getAppendUserGroupAction());
		}
	}

	public UserGroupCreateAction getAppendUserGroupAction() {
		if (fAppendUserGroupAction == null) {
			fAppendUserGroupAction = new UserGroupCreateAction() {
				public UsersTree getBaseTree() {
					return UsersTree.this;
				}
			};
		}
		return fAppendUserGroupAction;
	}

	public UserOrGroupDeleteAction getDeleteSelectedNodesAction() {
		if (fDeleteUserOrGroupAction == null) {
			fDeleteUserOrGroupAction = new UserOrGroupDeleteAction() {
				public AbstractBaseTree<UserTreeNode> getUsersTree() {
					return UsersTree.this;
				}
			};
		}
		return fDeleteUserOrGroupAction;
	}

	public EditUserOrGroupAction<UserTreeNode> getEditSelectedNodeAction() {
		if (fEditUserAction == null) {
			fEditUserAction = new EditUserOrGroupAction<UserTreeNode>() {
				public AbstractBaseTree<UserTreeNode> getBaseTree() {
					return UsersTree.this;
				}
			};
		}
		return fEditUserAction;
	}

	protected void appendEditActionsToContextMenu(ISPopupMenu popupMenu) {
		// Emptiness is checked first because containsOnlyUserNodes is true for an empty list. A
		// mixed selection, or one holding groups, gets none of these entries.
		if (!getSelectedNodes().isEmpty() && containsOnlyUserNodes(getSelectedNodes())) {
			popupMenu.addActionMenuItem(getUpdateUserProcessRoleAction());
			popupMenu.addActionMenuItem(getUpdateAdditionalUserGroupsAction());
			popupMenu.addActionMenuItem(getActivateUserAction());
			popupMenu.addActionMenuItem(getChangePasswordAction());
			// The queue-manager filter entry is shown only to system administrators.
			if (CurrentUser.isSystemAdministrator()) {
				popupMenu.addActionMenuItem(getEditQueueManagerFilterAction());
			}
		}
	}

	public UserRoleUpdateAction<UserTreeNode> getUpdateUserProcessRoleAction() {
		if (fUpdateUserProcessRoleAction == null) {
			fUpdateUserProcessRoleAction = new UserRoleUpdateAction<UserTreeNode>() {
				public AbstractBaseTree<UserTreeNode> getBaseTree() {
					return UsersTree.this;
				}
			};
			// Clears the standard Swing Action icon and accelerator keys, once, when the action is
			// first created.
			fUpdateUserProcessRoleAction.putValue("SmallIcon", null);
			fUpdateUserProcessRoleAction.putValue("AcceleratorKey", null);
		}
		return fUpdateUserProcessRoleAction;
	}

	public AdditionalUserGroupsUpdateAction getUpdateAdditionalUserGroupsAction() {
		if (fAdditionalUserGroupsAction == null) {
			fAdditionalUserGroupsAction = new AdditionalUserGroupsUpdateAction() {
				public UsersTree getUsersTree() {
					return UsersTree.this;
				}
			};
		}
		return fAdditionalUserGroupsAction;
	}

	public ChangePasswordAction getChangePasswordAction() {
		if (fChangePasswordAction == null) {
			fChangePasswordAction = new ChangePasswordAction() {
				public UsersTree getBaseTree() {
					return UsersTree.this;
				}
			};
		}
		return fChangePasswordAction;
	}

	public EditQueueManagerFilterAction getEditQueueManagerFilterAction() {
		if (fEditQueueManagerFilterAction == null) {
			fEditQueueManagerFilterAction = new EditQueueManagerFilterAction() {
				public UsersTree getBaseTree() {
					return UsersTree.this;
				}
			};
		}
		return fEditQueueManagerFilterAction;
	}

	public UserActivateAction getActivateUserAction() {
		if (fActivateUserAction == null) {
			fActivateUserAction = new UserActivateAction() {
				public UsersTree getBaseTree() {
					return UsersTree.this;
				}
			};
		}
		return fActivateUserAction;
	}

	public UserOrGroupExportAction getExportUserOrGroupAction() {
		if (fExportUserGroupAction == null) {
			fExportUserGroupAction = new UserOrGroupExportAction() {
				public UsersTree getBaseTree() {
					return UsersTree.this;
				}
			};
		}
		return fExportUserGroupAction;
	}

	public ImportUserGroupAction getImportUserGroupAction() {
		if (fImportUserGroupAction == null) {
			// An inner class rather than an anonymous subclass; it reaches this tree through
			// UsersTree.this.
			fImportUserGroupAction = new ImportUserGroupAction();
		}
		return fImportUserGroupAction;
	}

	public ImportUserAction getImportUserAction() {
		if (fImportUserAction == null) {
			fImportUserAction = new ImportUserAction();
		}
		return fImportUserAction;
	}

	public LDAPUserImportAction getImportLDAPUserAction() {
		if (fImportLDAPUserAction == null) {
			fImportLDAPUserAction = new LDAPUserImportAction() {
				public UsersTree getBaseTree() {
					return UsersTree.this;
				}
			};
		}
		return fImportLDAPUserAction;
	}

	protected void appendImportExportActionsToContextMenu(ISPopupMenu popupMenu) {
		// The separator sets the import and export submenus apart from the entries above.
		popupMenu.addSeparator();
		addImportMenu(popupMenu);
		addExportMenu(popupMenu);
	}

	private void addImportMenu(ISPopupMenu popupMenu) {
		ISMenu menu = popupMenu.addMenu(BasePanel.getLangString("WorkflowImportMenu.Top"));
		menu.addOrNotActionMenuItem(getImportUserAction());
		menu.addOrNotActionMenuItem(getImportUserGroupAction());
		menu.addOrNotActionMenuItem(getImportLDAPUserAction());
	}

	private void addExportMenu(ISPopupMenu popupMenu) {
		ISMenu menu = popupMenu.addMenu(BasePanel.getLangString("WorkflowExportMenu.Top"));
		menu.addOrNotActionMenuItem(getExportUserOrGroupAction());
	}

	public void setTreeActionsEnabled() {
		// Sets the enabled state of the same user-specific actions that registerKeyBindings
		// registers, after the base handling.
		super.setTreeActionsEnabled();
		setTreeActionEnabled(getAppendUserGroupAction());
		setTreeActionEnabled(getActivateUserAction());
		setTreeActionEnabled(getChangePasswordAction());
		setTreeActionEnabled(getExportUserOrGroupAction());
		setTreeActionEnabled(getImportUserAction());
		setTreeActionEnabled(getImportUserGroupAction());
		setTreeActionEnabled(getUpdateAdditionalUserGroupsAction());
		setTreeActionEnabled(getUpdateUserProcessRoleAction());
	}

	@Override
	public String getComponentName() {
		return "Users";
	}

	public void addUsersOrGroups(List<IBISUserEntity> usersOrGroupsList) {
		// Null or empty lists do nothing. Entries are added in list order, so a group must come
		// before the members and subgroups that name it, or they are placed under the root.
		if (usersOrGroupsList == null || usersOrGroupsList.isEmpty()) {
			return;
		}
		for (IBISUserEntity userOrGroup : usersOrGroupsList) {
			addUserOrGroup(userOrGroup);
		}	
	}

	public void addUserOrGroup(IBISUserEntity userOrGroup) {
		if (isUserGroupEntity(userOrGroup)) {
			// The entity's own name is the node's second constructor value, while getUserGroup
			// names the parent it is placed under.
			UserTreeNode newUserGroupNode = new UserTreeNode("", userOrGroup.getUserName(), userOrGroup);
			UserTreeNode groupNode = findUserGroupNode(userOrGroup.getUserGroup());
			// If no parent group node is found, the node goes at top level under the root.
			if (groupNode == null) {
				getTreeModel().appendNode(getRootNode(), newUserGroupNode);
			} else {
				getTreeModel().appendNode(groupNode, newUserGroupNode);
			}
			// The name is recorded only once, even if the same group entity is added again.
			if (!userGroups.contains(userOrGroup.getUserName())) {
				userGroups.add(userOrGroup.getUserName());
			}
		} else if (userOrGroup != null) {
			// getUserNode first looks for a group node named after the user and creates a new node
			// only when none exists.
			UserTreeNode newUserNode = getUserNode(userOrGroup);
			UserTreeNode groupNode = findUserGroupNode(userOrGroup.getUserGroup());
			if (groupNode == null) {
				getTreeModel().appendNode(getRootNode(), newUserNode);
			} else {
				getTreeModel().appendNode(groupNode, newUserNode);
			}
			// Each additional membership adds another node for the same entity under that group. A
			// membership whose group is not in the tree yet is left out rather than placed under
			// the root.
			for (String additionalUserGroup : userOrGroup.getAdditionalUserGroups()) {
				String userName = userOrGroup.getUserName();
				UserTreeNode additionalUserNode = new UserTreeNode(userName, additionalUserGroup, userOrGroup);
				groupNode = findUserGroupNode(additionalUserGroup);
				if (groupNode != null) {
					getTreeModel().appendNode(groupNode, additionalUserNode);
				}
			}
		}
	}

	private UserTreeNode findUserGroupNode(String userGroupName) {
		return findUserGroupNode(userGroupName, getRootNode());
	}

	/**
	 * Called only with the root, so reading children from getRootNode matches the loop count. A
	 * top-level group is matched directly; otherwise searchParentUserGroup searches below it.
	 */
	private UserTreeNode findUserGroupNode(String userGroupName, UserTreeNode node) {
		for (int i = 0; i < node.getChildCount(); i++) {
			UserTreeNode childNode = (UserTreeNode) getRootNode().getChildAt(i);
			if (childNode.isUserGroup()) {
				if (childNode.getUserGroup().equals(userGroupName)) {
					return childNode;
				}
				UserTreeNode userGroupNode = searchParentUserGroup(userGroupName, childNode);
				if (userGroupNode != null) {
					return userGroupNode;
				}
			}
		}
		return null;
	}

	private UserTreeNode getUserNode(IBISUserEntity user) {
		UserTreeNode node = findUserGroupNode(user.getUserName());
		if (node == null) {
			node = new UserTreeNode(user.getUserName(), user.getUserGroup(), user);
		}
		return node;
	}

	public class ImportUserGroupAction extends AbstractToolsetAction {
		public ImportUserGroupAction() {
			// The label is the language string followed by an ellipsis.
			super(BasePanel.getLangString("UserGroupImport") + "...");
		}

		public void perform(ActionEvent event) throws VelnonexException {
			// The flag is true here and false in ImportUserAction, the only difference between the
			// two; the current selection goes to the wizard.
			ImportUserOrUserGroupWizard wizard = new ImportUserOrUserGroupWizard(true, UsersTree.this.getSelectedNodes());
			wizard.showWizard();
		}
	}

	public class ImportUserAction extends AbstractToolsetAction {
		public ImportUserAction() {
			super(BasePanel.getLangString("UserImport") + "...");
		}

		public void perform(ActionEvent event) throws VelnonexException {
			ImportUserOrUserGroupWizard wizard = new ImportUserOrUserGroupWizard(false, UsersTree.this.getSelectedNodes());
			wizard.showWizard();
		}
	}
}
