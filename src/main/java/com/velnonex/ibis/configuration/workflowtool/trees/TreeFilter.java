package com.velnonex.ibis.configuration.workflowtool.trees;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Implementations return false to exclude a node from the filtered view.
 */
public interface TreeFilter {
	
	/**
	 * Decides whether the given tree node is accepted by this filter.
	 * @param treeNode compared item
	 */
	public boolean accepts(DefaultMutableTreeNode treeNode);

}
