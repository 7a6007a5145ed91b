package com.velnonex.ibis.configuration.workflowtool.trees;

import javax.swing.tree.TreeNode;

/**
 * Interface for filters which should be able to answer "isLeaf()"-Questions for {@link TreeNode}s, that is
 * whether filtered out {@link TreeNode} flag themselves as "isLeaf()==true" or let them behave like usual
 * 
 */
public interface TreeLeafFilter {
	
	
	/**
	 * @return the effective isLeaf value for the given {@link TreeNode} 
	 */
	public boolean isLeaf(TreeNode anyNode);

}
