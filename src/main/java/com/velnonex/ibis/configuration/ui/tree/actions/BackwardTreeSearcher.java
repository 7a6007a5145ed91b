package com.velnonex.ibis.configuration.ui.tree.actions;

import com.velnonex.ibis.configuration.workflowtool.trees.ServerWorkflowTreeNode;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A class responsible to search for a given <code>searchValue</code>
 * in a tree maintained in a {@link JTree}.
 * 
 * Searching takes place bottom up.
 * 
 * For searching and matching the {@link WildCardStringFinder} is used.
 * 
 * 
 */
public abstract class BackwardTreeSearcher extends AbstractTreeSearcher {

	public BackwardTreeSearcher(DefaultMutableTreeNode startNode) {
		super(startNode);
	}

	/**
	 * Calls {@link AbstractTreeSearcher#findSearchValueInTree()}.
	 * 
	 * A <code>startNode</code> has already been set it first
	 * starts the search from a given <code>startNode</code>.
	 * A <code>startNode</code> is set if a previous <code>searchValue</code> has been found.
	 * 
	 * If the <code>searchValue</code> has not been found until the <code>startNode</code>
	 * it continues searching at the end node of the tree.
	 * 
	 * @return The <code>TreeNode</code> which contains the <code>searchValue</code>
	 * 			otherwise <code>null</code>.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public DefaultMutableTreeNode findSearchValueInTree() {
		// The first pass runs backwards from the start node up to the root. Only if it finds
		// nothing does the search wrap to the last node of the tree.
		if (getStartNode() != null) {
			DefaultMutableTreeNode childNode = findSearchValueInTree(getStartNode(), null);
			if (childNode != null) {
				return childNode;
			}
		}
		DefaultMutableTreeNode node = getLastVisibleTreeNode();
		// The selected node is passed as nodeToStop, but the two-argument isMatchingNode ignores
		// it, so this pass also runs up to the root.
		return findSearchValueInTree(node, getSelectedTreeNode());
	}
	
	/**
	 * Called by <code>findSearchValueInTree</code> it searches backwards from the given <code>nodeToStart</code>,
	 * checking the previous siblings with their child nodes and then the parent nodes
	 * up to the root node.
	 * 
	 */
	private DefaultMutableTreeNode findSearchValueInTree(DefaultMutableTreeNode nodeToStart, DefaultMutableTreeNode nodeToStop) {
		if (nodeToStart == null) {
			return null;
		}
		// The start node itself is checked first.
		if (isMatchingNode(nodeToStart, nodeToStop)) {
			return nodeToStart;
		}
		DefaultMutableTreeNode parent = (DefaultMutableTreeNode)nodeToStart.getParent();
		if (parent != null) {
			// Earlier siblings are visited nearest first, and each sibling's descendants are
			// checked before the sibling itself. For example, with siblings A, B and the start
			// node C, the search looks at B's subtree, then B, then A's subtree, then A.
			if (shouldSearchPreviousChildren(parent, nodeToStart)) {
				int childIdx = parent.getIndex(nodeToStart) - 1;
				for (int i=childIdx; i>=0; i--) {
					DefaultMutableTreeNode ancestor = (DefaultMutableTreeNode)parent.getChildAt(i);
					// search within child nodes
					DefaultMutableTreeNode child = findSearchValueInChildNodes(ancestor, nodeToStop);
					if (child != null) {
						return child;
					}
					if (isMatchingNode(ancestor, nodeToStop)) {
						return ancestor;
					}
				}
			}
			// The parent comes after all earlier siblings and their subtrees. The recursion ends
			// at the root, where getParent is null.
			if (isMatchingNode(parent)) {
				return parent;
			} else {
				// continue searching on top of tree
				return findSearchValueInTree(parent, nodeToStop);
			}
		}
		return null;
	}
	
	/**
	 * Searches for the given <code>searchValue</code> inside all
	 * child nodes of the given <code>parent</code>.
	 * 
	 * Iterates from bottom up.
	 * 
	 * If a match is found search stops.
	 * 
	 * @param parent - The node to set to start the search.
	 * @param nodeToStop - The <code>DefaultMutableTreeNode</code> passed on to the match check
	 * 
	 * @return
	 * 			<li> The node which contains the <code>searchValue</code>
	 * 			<li> <code>null</code> if the <code>searchValue</code> could not be found
	 *  
	 */
	private DefaultMutableTreeNode findSearchValueInChildNodes(DefaultMutableTreeNode parent,
			DefaultMutableTreeNode nodeToStop) {
		if (parent == null) {
			return null;
		}
		// load children of module elements, otherwise nothing is found if according child node have not been loaded yet
		if (parent instanceof ServerWorkflowTreeNode && !((ServerWorkflowTreeNode)parent).isChildrenAlreadyLoaded()) {
			((ServerWorkflowTreeNode)parent).loadChildren(getBaseTree());
		}
		// Children are visited last to first and descendants before the child, giving the reverse
		// of a top-down walk.
		for (int i=parent.getChildCount() - 1; i>=0; i--) {
			DefaultMutableTreeNode child = (DefaultMutableTreeNode)parent.getChildAt(i);
			DefaultMutableTreeNode node = findSearchValueInChildNodes(child, nodeToStop);
			if (node != null) {
				return node;
			}
			if (isMatchingNode(child, nodeToStop)) {
				return child;
			}
		}
		return null;
	}

	/**
	 * Called by <code>findSearchValueInTree</code> to determine to continue search
	 * if there are previous sibling nodes of the given <code>childNode</code>.
	 */
	private boolean shouldSearchPreviousChildren(DefaultMutableTreeNode parent, DefaultMutableTreeNode childNode) {
		// True only when childNode has an earlier sibling. Index 0, or -1 for a node that is not a
		// child of parent, gives false.
		if (parent != null && childNode != null) {
			if (parent.getChildCount() > 0) {
				int idx = parent.getIndex(childNode);
				return idx > 0;
			}
		}
		return false;
	}
	
	private DefaultMutableTreeNode getSelectedTreeNode() {
		return getBaseTree().getSelectedNode();
	}
	
	private DefaultMutableTreeNode getLastVisibleTreeNode() {
		DefaultMutableTreeNode rootNode = getBaseTree().getRootNode();
		return getLastVisibleTreeNode(rootNode);
	}
	
	/**
	 * Called by
	 * {@link #getLastVisibleTreeNode()} to call itself until the very last node of a tree
	 * has been found.
	 * 
	 * @param parentNode - The node to check if it has child nodes
	 * 						or if it is the last of a tree..
	 *  
	 * @return The very last node of the tree
	 */
	@SuppressWarnings("unchecked")
	private DefaultMutableTreeNode getLastVisibleTreeNode(DefaultMutableTreeNode parentNode) {
		// Descends through last children until it reaches a leaf, without looking at expansion
		// state. A null root returns null.
		if (parentNode != null && parentNode.getChildCount() > 0) {
			DefaultMutableTreeNode lastNode = (DefaultMutableTreeNode)parentNode.getLastChild();
			return getLastVisibleTreeNode(lastNode);
		}
		return parentNode;
	}
	
	/**
	 * nodeToStop is not used; the result depends on node alone.
	 */
	private boolean isMatchingNode(DefaultMutableTreeNode node, DefaultMutableTreeNode nodeToStop) {
		return isMatchingNode(node);
	}
	
}
