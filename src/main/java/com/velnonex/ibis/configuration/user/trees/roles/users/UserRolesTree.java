/*
 * Shows a two-level Swing tree of role names with the users holding each role listed beneath them.
 * The role names come from the profile engine and the users from UserConfigPanel. loadTree clears
 * the tracked role names and the model, appends one node per sorted role, and hangs each user with
 * a set role under its role node, creating role nodes on demand for roles the engine did not list.
 * The userRoles list mirrors the role names added so far and is handed out live by getUserRoles.
 * Create, delete, edit and copy actions are built once on first request and bound back to this
 * tree.
 */
package com.velnonex.ibis.configuration.user.trees.roles.users;

import com.velnonex.ibis.configuration.ui.tree.AbstractBaseTree;
import com.velnonex.ibis.configuration.ui.tree.AbstractBaseTreeModel;
import com.velnonex.ibis.configuration.ui.tree.actions.AppendTreeNodeAction;
import com.velnonex.ibis.configuration.ui.tree.actions.CopyTreeNodesAction;
import com.velnonex.ibis.configuration.ui.tree.actions.CutTreeNodesAction;
import com.velnonex.ibis.configuration.ui.tree.actions.DeleteTreeNodesAction;
import com.velnonex.ibis.configuration.ui.tree.actions.EditTreeNodeAction;
import com.velnonex.ibis.configuration.ui.tree.actions.PasteTreeNodesAction;
import com.velnonex.ibis.configuration.user.UserConfigPanel;
import com.velnonex.ibis.configuration.user.actions.EditUserOrGroupAction;
import com.velnonex.ibis.configuration.user.actions.UserRoleCopyAction;
import com.velnonex.ibis.configuration.user.actions.UserRoleCreateAction;
import com.velnonex.ibis.configuration.user.actions.UserRoleDeleteAction;
import com.velnonex.ibis.configuration.user.trees.roles.RoleTreeNode;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UserRolesTree extends AbstractBaseTree<RoleTreeNode> {

	private final static IBISTracer Tracer = IBISTracer.getTracer( UserRolesTree.class);
	
	private final List<String> userRoles = new ArrayList<String>();
	private DeleteTreeNodesAction<RoleTreeNode> deleteUserRoleAction;
	private EditUserOrGroupAction<RoleTreeNode> editUserRoleAction;
	private AppendTreeNodeAction<RoleTreeNode> createUserRoleAction;
	private CopyTreeNodesAction<RoleTreeNode> copyAction;
	
	public UserRolesTree() {
		super(false, true, false);
		
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("UserRolesTree(userRolesPanel=...)");
		}
		
		// The root's role text is the localized "UserRoles" label, so role lookups start at the
		// root and compare against it first.
		final RoleTreeNode rootNode = new RoleTreeNode("", BasePanel.getLangString("UserRoles"), "");
		// The anonymous model only supplies the node class that the generic base model needs at
		// runtime.
		final AbstractBaseTreeModel<RoleTreeNode> myTreeModel = new AbstractBaseTreeModel<RoleTreeNode>(rootNode) {
			@Override
			protected Class<RoleTreeNode> getNodeClass() {
				return RoleTreeNode.class;
			}
		};
		setTreeModel(myTreeModel);
		
		setCellRenderer(new UserRolesTreeNodeRenderer());
	}
	
	public void loadTree() {
		// Both the name list and the model are cleared, so repeated loads rebuild from scratch
		// instead of appending duplicate nodes.
		userRoles.clear();
		getTreeModel().deleteAllNodes();
		
		final List<String> allUserRoles = getAllUserRoles();
		// getAllUserRoles returns a fresh copy, so sorting here does not reorder the profile
		// engine's own collection.
		Collections.sort(allUserRoles);
		for (String userRole : allUserRoles) {
			addRole(userRole);
		}
		
		// Users are attached only after all listed roles exist, so each user finds its sorted role
		// node rather than creating a new one at the end.
		final List<IBISUserEntity> userList = UserConfigPanel.getUserList();
		for (IBISUserEntity user : userList) {
			addUserToRole(user);
		}
		
		getTreeModel().reload();
	}
	
	public static List<String> getAllUserRoles() {
		return new ArrayList<String>(BasePanel.myProfileEngine.getUserProfileNames());
	}
	
	/**
	 * The name is recorded only once, but a new node is appended on every call, so callers look up
	 * an existing node first, as addUserToRole does.
	 */
	private RoleTreeNode addRole(String userRole) {
		if (!userRoles.contains( userRole)) {
			userRoles.add( userRole);
		}
		
		final RoleTreeNode roleNode = new RoleTreeNode("", userRole, "");
		appendNode( roleNode);
		
		return roleNode;
	}
	
	private void addUserToRole(IBISUserEntity userEntity) {
		if (userEntity == null) {
			return;
		}
		
		addUserToRole(userEntity.getUserName(), userEntity.getRole(), userEntity.isFederationUser());
	}
	/**
	 * Users whose role fails StringUtil.isSet are not shown at all. A role missing from the
	 * engine's list gets a node appended after the sorted ones. For example, a user with role
	 * "audit" that the engine did not list adds an "audit" node at the end.
	 */
	private void addUserToRole(String userName, String userRole, boolean isFederationUser) {
		if(StringUtil.isSet(userRole)) {
			RoleTreeNode roleNode = findRoleTreeNode( userRole, getRootNode());
			if (roleNode == null) {
				roleNode = addRole( userRole);
			}
			// User nodes carry their role too, so findRoleTreeNode could match them. It does not
			// in practice, because it checks a parent before its children and the role node is
			// reached first.
			final RoleTreeNode newRoleUserNode = new RoleTreeNode( userName, userRole, "", isFederationUser);
			appendNode( roleNode, newRoleUserNode);
		}
	}
	/**
	 * Depth-first search that returns the first node whose role equals roleName, or null when none
	 * matches.
	 */
	private RoleTreeNode findRoleTreeNode(String roleName, RoleTreeNode node) {
		if (node.getRole().equals( roleName)) {
			return node;
		}
		
		final int size = getTreeModel().getChildCount( node);
		RoleTreeNode returnNode = null;
		for (int i = 0; i < size; i++) {
			returnNode = findRoleTreeNode( roleName, (RoleTreeNode)getTreeModel().getChild( node, i));
			if (returnNode != null) {
				return returnNode;
			}
		}
		
		return null;
	}
	public void showRoleTreeNode(String roleName) {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug( "showTreeNode(roleName=" + roleName + ")");
		}
		
		showTreeNode( findRoleTreeNode( roleName, getRootNode()));
	}

	public void showUserNode(String userName) {
		showTreeNode( findUserTreeNode( userName, getRootNode()));
	}
	/**
	 * Matches on the displayed text of user nodes only, so a role node whose text equals the user
	 * name is skipped.
	 */
	private RoleTreeNode findUserTreeNode(String userName, RoleTreeNode node) {
		if ( node.isUser() && node.toString().equals( userName)) {
			return node;
		}
		
		final int size = getTreeModel().getChildCount( node);
		RoleTreeNode returnNode = null;
		for (int i = 0; i < size; i++) {
			returnNode = findUserTreeNode( userName, (RoleTreeNode)getTreeModel().getChild( node, i));
			if (returnNode != null) {
				return returnNode;
			}
		}
		
		return null;
	}

	/**
	 * Returns the internal list itself. loadTree clears and refills it, so callers see it change
	 * on each reload.
	 */
	public List<String> getUserRoles() {
		return userRoles;
	}
	
	/**
	 * Looks only at the root's direct children. It is true when a role node of that name has no
	 * user nodes under it, and false when the name is absent or the node has users.
	 */
	public boolean isEmptyRole(String roleName) {
		final int size = getTreeModel().getChildCount( getRootNode());
		RoleTreeNode node = null;
		for (int i = 0; i < size; i++) {
			node = (RoleTreeNode)getTreeModel().getChild( getRootNode(), i);
			if (node.isLeaf() && node.getRole().equals( roleName)) {
				return true;
			}
		}
		
		return false;
	}
	
	@Override
	public AppendTreeNodeAction<RoleTreeNode> getAppendNodeAction() {
		// Built lazily and cached, so every caller shares one action instance tied to this tree.
		if (createUserRoleAction == null) {
			createUserRoleAction = new UserRoleCreateAction() {
				
				@Override
				public UserRolesTree getUserRolesTree() {
					return UserRolesTree.this;
				}
			};
		}
		return createUserRoleAction;
	}

	@Override
	public DeleteTreeNodesAction<RoleTreeNode> getDeleteSelectedNodesAction() {
		if (deleteUserRoleAction == null) {
			deleteUserRoleAction = new UserRoleDeleteAction() {
				@Override
				public UserRolesTree getUserRoleTree() {
					return UserRolesTree.this;
				}
			};
		}
		return deleteUserRoleAction;
	}

	@Override
	public EditTreeNodeAction<RoleTreeNode> getEditSelectedNodeAction() {
		if (editUserRoleAction == null) {
			editUserRoleAction = new EditUserOrGroupAction<RoleTreeNode>() {
				@Override
				public AbstractBaseTree<RoleTreeNode> getBaseTree() {
					return UserRolesTree.this;
				}
			};
		}
		return editUserRoleAction;
	}

	@Override
	public String getComponentName() {
		return "UserRoles";
	}

	@Override
	public PasteTreeNodesAction<RoleTreeNode> getPasteAction() {
		return null;
	}

	@Override
	public CutTreeNodesAction<RoleTreeNode> getCutAction() {
		return null;
	}

	@Override
	public CopyTreeNodesAction<RoleTreeNode> getCopyAction() {
		if (copyAction == null) {
			copyAction = new UserRoleCopyAction() {
				@Override
				public AbstractBaseTree<RoleTreeNode> getBaseTree() {
					return UserRolesTree.this;
				}
			};
		}
		return copyAction;
	}
}
