package com.velnonex.ibis.configuration.ui.tree.actions;

import com.velnonex.ibis.configuration.workflowtool.trees.ServerWorkflowTreeNode;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Forward searcher, which looks for a matching node,
 * by starting from the currently selected node and by recursively
 * looking in forward order for the nodes in the whole tree structure.
 */
public abstract class ForwardTreeSearcher extends AbstractTreeSearcher {


    public ForwardTreeSearcher(DefaultMutableTreeNode nodeToStartSearch) {
        super(nodeToStartSearch);
    }


    /**
     * First pass covers the start node, its descendants, then the following siblings of it and of
     * each ancestor. Only when that finds nothing does a second pass begin at the top, so the
     * search wraps around to the start of the tree.
     */
    @Override
    public DefaultMutableTreeNode findSearchValueInTree() {
        // In case a start node was defined:
        // First recursively search for a matching node from this exact node
        // to the end of the tree
        if (getStartNode() != null) {
            DefaultMutableTreeNode result = findSearchValueInTree(getStartNode(), null);
            if (result != null) {
                return result;
            }
        }
        // In case the previous search did not return any match:
        // Now we recursively search for a match from the first visible tree node,
        // passing the current selected node as stop node
        DefaultMutableTreeNode currentNode = getFirstVisibleTreeNode();
        // When the root is hidden the search starts at its first child, so the root itself is
        // never matched.
        return findSearchValueInTree(currentNode, getSelectedTreeNode());
    }


    /**
     * Recursively searches over the whole tree node hierarchy for nodes != null matching the search value,
     * starting from nodeToStart and iterating over all subsequent nodes in the tree
     *
     * @param nodeToStart   node used to iterate over a set of nodes
     * @param nodeToStop    node to stop iteration, might be null; currently not evaluated by the matching
     * @return matching node for a search value != null or null if none available
     */
    private DefaultMutableTreeNode findSearchValueInTree(DefaultMutableTreeNode nodeToStart, DefaultMutableTreeNode nodeToStop) {
        // The start node itself is tested before any of its children.
        if (nodeToStart == null) {
            return null;
        }

        if (isMatchingNode(nodeToStart, nodeToStop)) {
            return nodeToStart;
        }

        DefaultMutableTreeNode searchResultNode = findSearchValueInNextChildNodes(nodeToStart, nodeToStop);
        if (searchResultNode != null) {
            return searchResultNode;
        }

        // Only reached when neither the node nor its subtree matched.
        return findSearchValueInNextSibling(nodeToStart, nodeToStop);
    }


    /**
     * Recursively searches over all children of the parent node
     *
     * @param parentNode    parent node where the search is performed on its children
     * @param nodeToStop    node the searching stops, might be null; currently not evaluated by the matching
     * @return matching node or null if none available
     */
    private DefaultMutableTreeNode findSearchValueInNextChildNodes(DefaultMutableTreeNode parentNode, DefaultMutableTreeNode nodeToStop) {
        // Returns the first match in depth-first preorder below parentNode, excluding parentNode
        // itself.
        if(parentNode == null) {
            return null;
        }

        // Lazily load children for lazy Server nodes
        if (parentNode instanceof ServerWorkflowTreeNode &&
                !((ServerWorkflowTreeNode)parentNode).isChildrenAlreadyLoaded()) {

            ((ServerWorkflowTreeNode)parentNode).loadChildren(getBaseTree());
        }

        for (int i = 0; i < parentNode.getChildCount(); i++) {
            DefaultMutableTreeNode child = (DefaultMutableTreeNode)parentNode.getChildAt(i);
            if (isMatchingNode(child, nodeToStop)) {
                return child;
            }

            DefaultMutableTreeNode subChild = findSearchValueInNextChildNodes(child, nodeToStop);
            if (subChild != null) {
                return subChild;
            }
        }
        return null;
    }


    /**
     * Recursively searches over all subsequent siblings of nodeToStart
     * and of its ancestors
     *
     * @param nodeToStart   node used to iterate over a set of nodes
     * @param nodeToStop    node to stop iteration, might be null; currently not evaluated by the matching
     * @return matching node or null if none available
     */
    private DefaultMutableTreeNode findSearchValueInNextSibling(DefaultMutableTreeNode nodeToStart, DefaultMutableTreeNode nodeToStop) {
        if(nodeToStart == null) {
            return null;
        }
        // Climbs one level per call; the recursion ends at the root, whose parent is null.
        DefaultMutableTreeNode ancestor = (DefaultMutableTreeNode)nodeToStart.getParent();
        if (ancestor != null) {

            if (shouldSearchNextChildren(ancestor, nodeToStart)) {

                // Only siblings after nodeToStart are checked; earlier siblings were already
                // passed in forward order.
                int childIdx = ancestor.getIndex(nodeToStart) + 1;

                for (int i = childIdx; i < ancestor.getChildCount(); i++) {
                    DefaultMutableTreeNode nodeToCheck = (DefaultMutableTreeNode)ancestor.getChildAt(i);
                    if (isMatchingNode(nodeToCheck, nodeToStop)) {
                        return nodeToCheck;
                    }

                    DefaultMutableTreeNode subChildNode = findSearchValueInNextChildNodes(nodeToCheck, nodeToStop);
                    if (subChildNode != null) {
                        return subChildNode;
                    }

                }
            }

            // After this level's later siblings, the search continues with the siblings that
            // follow the ancestor.
            return findSearchValueInNextSibling(ancestor, nodeToStop);
        }
        return null;
    }

    /**
     * True only if child is in parent and not its last child; for a parent with 3 children, a
     * child at index 2 gives false.
     */
    private boolean shouldSearchNextChildren(DefaultMutableTreeNode parent, DefaultMutableTreeNode child) {
        if (parent == null || child == null) {
            return false;
        }

        int idx = parent.getIndex(child);
        if (idx > -1) {
            return idx < parent.getChildCount() - 1;
        }
        return false;
    }

    private DefaultMutableTreeNode getSelectedTreeNode() {
        return getBaseTree().getSelectedNode();
    }

    /**
     * @return first visible tree node
     */
    private DefaultMutableTreeNode getFirstVisibleTreeNode() {
        DefaultMutableTreeNode rootNode = getBaseTree().getRootNode();
        if (getBaseTree().isRootVisible()) {
            return rootNode;
        }
        // Assumes the root has at least one child whenever it is hidden.
        return (DefaultMutableTreeNode)rootNode.getFirstChild();
    }

    /**
     * The second argument is not used; matching depends only on the node.
     */
    private boolean isMatchingNode(DefaultMutableTreeNode node, DefaultMutableTreeNode selectedTreeNode) {
        return isMatchingNode(node);
    }
}
