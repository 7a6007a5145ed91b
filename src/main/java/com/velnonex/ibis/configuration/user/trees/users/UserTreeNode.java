/*
 * Node of the checkbox user tree that holds a user name, a group name and an optional user entity.
 * A node without an entity, or one whose entity is a group, may have children; a plain user entity
 * may not. The node shows its user name when one is set and its group name otherwise. Every insert
 * re-sorts the siblings: nodes with a non-empty user name come first, then the rest, each part
 * ordered case-insensitively by display text.
 */
package com.velnonex.ibis.configuration.user.trees.users;

import com.velnonex.ibis.configuration.utils.trees.CheckBoxTreeNode;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.StringUtil;

import java.util.Collections;
import java.util.Comparator;

import javax.swing.tree.MutableTreeNode;

public class UserTreeNode extends CheckBoxTreeNode {

	
	private final static IBISTracer Tracer = IBISTracer.getTracer( UserTreeNode.class);
	
	private final String myUserName;
	private final String myUserGroup;
	private final IBISUserEntity myUserEntity;
	
	public UserTreeNode(String userName, String userGroup, IBISUserEntity userEntity) {
		super( null, true);
		
		if (Tracer.isDebugEnabled()) {
			Tracer.debug( "UserTreeNode(userName=" + userName + ", userGroup=" + userGroup + ", userEntity=" + userEntity + ")");
		}
		
		myUserName = userName;
		myUserGroup = userGroup;
		myUserEntity = userEntity;
		// Fixed at construction, so a node cannot later switch between container and user leaf.
		setAllowsChildren( myUserEntity == null || isUserGroup());
	}

	/**
	 * Stricter than isUser: it also needs a user type and no children.
	 */
	public boolean isUserLeaf() {
		return getUserEntity() != null && getUserEntity().getUserType() != null && !getUserEntity().isGroup() && isLeaf();
	}
	
	public boolean isUserGroup() {
		return getUserEntity() != null	&& getUserEntity().isGroup();
	}
	
	public boolean isUser() {
		return getUserEntity() != null	&& !getUserEntity().isGroup();
	}
	
	public String getUserName() {
		return myUserName;
	}
	
	public String getUserGroup() {
		return myUserGroup;
	}
	
	public IBISUserEntity getUserEntity() {
		return myUserEntity;
	}
	
	@Override
	public String toString() {
		return StringUtil.isSet(myUserName) ? myUserName : myUserGroup;
	}

	@Override
	public void insert(MutableTreeNode newChild, int childIndex) {
		super.insert(newChild, childIndex);
		// Sorting after every insert means childIndex does not decide the final position. For
		// example, inserting user "bob" at index 0 into [group "Admins", user "anna"] gives [anna,
		// bob, Admins].
		Collections.sort(children, nodeComparator);
	}
	
	/**
	 * A node counts as a user node when its user name is not the empty string; group or structural
	 * nodes have empty names.
	 */
	protected static Comparator nodeComparator = new Comparator() {
		public int compare(Object o1, Object o2) {
			boolean o1IsUserNode = !((UserTreeNode) o1).getUserName()
					.equals("");
			boolean o2IsUserNode = !((UserTreeNode) o2).getUserName()
					.equals("");

			if (o1IsUserNode && o2IsUserNode) {
				return o1.toString().compareToIgnoreCase(o2.toString());
			} else if (o1IsUserNode && !o2IsUserNode) {
				return -1;
			} else if (!o1IsUserNode && o2IsUserNode) {
				return 1;
			}

			// Two non-user nodes are compared by toString, which is their group name because their
			// user name is not set.
			return o1.toString().compareToIgnoreCase(o2.toString());
		}
	};
}
