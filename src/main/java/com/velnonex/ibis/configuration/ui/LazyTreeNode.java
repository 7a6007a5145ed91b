package com.velnonex.ibis.configuration.ui;

import javax.swing.JTree;

/**
 * A node of a tree component which is able to lazily load its children
 *
 */
public interface LazyTreeNode {

	/**
	 * Loads this node's child objects.
	 * 
	 * @param tree - the JTree component the TreeNode is part of
	 */
	public void loadChildren(JTree tree);
	
}
