package com.velnonex.ibis.configuration.admin;

import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A single node in the user tree may be a user or a user group.
 * 
 */
public class UserTreeNode extends DefaultMutableTreeNode implements Comparable<UserTreeNode> {
	private boolean isGroup = false; 
	
	/**
	 * Public constructor
	 * 
	 * @param parent
	 *            The parent tree node of this node, or null if this is the root
	 * @param isGroup
	 *            <b>true</b> if the object represented by this tree node is a
	 *            user group; <b>false</b> if the underlying object is a user
	 * @param name
	 *            The name of this node (will be the name of the
	 *            user/user group in the tree)
	 */
	public UserTreeNode(UserTreeNode parent, boolean isGroup, String name) {
		super(name); 
		// Only the child side of the link is set. The parent's child list changes only through
		// addChild, so callers must do both steps.
		setParent(parent); 
		setAllowsChildren(isGroup); 
		// This swaps in an empty vector, so getChildren never returns null and addChild can append
		// directly.
		children = new Vector<>();
		this.isGroup = isGroup;
	}
	
	/**
	 * Adds the passed node as a child node of this node
	 * 
	 * @param child
	 *            The child to add
	 */
	public void addChild(UserTreeNode child) {
		// This appends without the checks of DefaultMutableTreeNode.add. The child is not detached
		// from another parent, and allowsChildren is not consulted.
		children.add(child);
	}
	
	/**
	 * @return Returns a vector of the child elements of this node (see {@link #addChild(UserTreeNode)})
	 */
	public Vector getChildren() {
		return children;
	}
	
	/**
	 * @return Returns <b>true</b> if the object represented by this tree node is a
	 *         user group; <b>false</b> if the underlying object is a
	 *         user
	 */
	public boolean isGroup(){
		return isGroup; 
	}
	
	/**
	 * Compares this node to another node
	 * @return An int less than zero if this node is considered "smaller" than the other given node, zero if they are considered equal and an int greater than zero if this node is "bigger" than the other one. <br><br>This method alwaus returns negative/positive values if one of the compared nodes represents a group anf the other one not.
	 */
	@Override
	public int compareTo(UserTreeNode o) {
		// Here the other node's allowsChildren is read, while this side uses isGroup. Both come
		// from the same constructor argument, so they agree unless setAllowsChildren is changed
		// later.
		boolean objIsGroup = o.getAllowsChildren();
			
		if(isGroup() && !objIsGroup)
			return 1;
		else if(!isGroup() && objIsGroup)
			return -1;
		
		// Nodes of the same kind are ordered by case-sensitive String order, so "Zed" sorts before
		// "abc".
		return this.toString().compareTo(o.toString());
	}
}
