/*
 * Shows a tree of DefaultMutableTreeNodes through a filter without removing any node. When a
 * TreeFilter is set, getChildCount, getChild and getIndexOfChild count and index only the accepted
 * children, so the indices views see can differ from the real ones. nodeChanged reports changes
 * using those filtered indices. An optional TreeLeafFilter takes over the leaf decision, and
 * setFilter fires a structure change at the root so views re-read the filtered children.
 */
package com.velnonex.ibis.configuration.workflowtool.trees;

import com.velnonex.ibis.configuration.ui.tree.AbstractBaseTreeModel;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

/**
 * a filterable TreeModel
 * 
 * the filter is a "view only" filter, so the filter does not alter
 * the nodes of the tree
 */
public abstract class FilterableTreeModel<T extends DefaultMutableTreeNode> extends AbstractBaseTreeModel<T> {

    /**
     * the filter in use
     */
    private TreeFilter filter = null;

    /**
     * the filter in use which decides wether a node
     * gets displayed as a leaf
     */
    private TreeLeafFilter leafFilter = null;

    protected FilterableTreeModel(final T root) {
        super(root);
    }

    protected FilterableTreeModel(final T root, final boolean asksAllowsChildren) {
        super(root, asksAllowsChildren);
    }

    /**
     * overwrite to handle leafFilters for treenodes
     */
    @Override
    public boolean isLeaf(final Object node) {
        // Without a leaf filter the base model decides; with one, only the leaf filter decides,
        // even for nodes that have children.
        if (this.leafFilter == null) {
            return super.isLeaf(node);
        }
        return this.leafFilter.isLeaf((TreeNode) node);
    }

    /**
     * overwrite to handle filters
     */
    @Override
    public void nodeChanged(final TreeNode node) {
        if (this.filter == null) {
            super.nodeChanged(node);
        } else if (this.listenerList != null && node != null) {
            final TreeNode parent = node.getParent();

            if (parent != null) {
                // The index is in filtered terms, so a node the filter hides gets -1 and no event
                // is fired for it.
                final int anIndex = getIndexOfChild(parent, node);
                if (anIndex != -1) {
                    final int[] cIndexs = { anIndex };

                    fireTreeNodesChanged(this, getPathToRoot(parent), cIndexs,
                            new Object[] { node });
                }
            } else if (node == getRoot()) {
                // The root has no parent, so its change is passed to nodesChanged with no child
                // indices.
                nodesChanged(node, null);
            }
        }
    }

    /** {@inheritDoc}. Overwritten to handle filters */
    @Override
    public int getIndexOfChild(final Object parent, final Object child) {
        if (this.filter == null) {
            return super.getIndexOfChild(parent, child);
        }

        // idx counts only the accepted children before the match. Example: for children A
        // (hidden), B and C, asking for C gives 1 rather than its real index 2.
        int idx = 0;
        DefaultMutableTreeNode tmp;
        final DefaultMutableTreeNode parentNode = (DefaultMutableTreeNode) parent;
        final int numberOfChildren = parentNode.getChildCount();
        for (int i = 0; i < numberOfChildren; i++) {
            tmp = (DefaultMutableTreeNode) parentNode.getChildAt(i);
            // A child that is present but rejected by the filter is never matched, so it yields
            // -1.
            if (this.filter.accepts(tmp)) {
                if (tmp == child) {
                    return idx;
                }
                idx++;
            }
        }
        return -1;
    }

    /** {@inheritDoc}. overwritten to handle filters */
    @Override
    public Object getChild(final Object parent, final int index) {
        final DefaultMutableTreeNode node = (DefaultMutableTreeNode) parent;

        if (this.filter == null) {
            return node.getChildAt(index);
        }
        // Walks the real children, counting the accepted ones until the count reaches index, then
        // returns the real child at that position. Example: for children A (hidden), B and C with
        // index 1, the loop stops at i=2 and returns C.
        int pos = 0;
        int cnt = 0;
        DefaultMutableTreeNode child;
        final int numberOfChildren = node.getChildCount();
        for (int i = 0; i < numberOfChildren; i++) {
            child = (DefaultMutableTreeNode) node.getChildAt(i);
            if (this.filter.accepts(child)) {
                // cnt is compared before it is incremented, so index 0 maps to the first accepted
                // child.
                if (cnt++ == index) {
                    pos = i;
                    break;
                }
            }
        }
        return node.getChildAt(pos);
    }

    public int getChildCount(final Object parent) {
        final DefaultMutableTreeNode node = (DefaultMutableTreeNode) parent;

        if (this.filter == null) {
            return node.getChildCount();
        }
        // Must agree with getChild and getIndexOfChild, which apply the same accepts test to the
        // same children.
        int childCount = 0;
        DefaultMutableTreeNode child;
        final int numberOfChildren = node.getChildCount();
        for (int i = 0; i < numberOfChildren; i++) {
            child = (DefaultMutableTreeNode) node.getChildAt(i);
            if (this.filter.accepts(child)) {
                childCount++;
            }
        }
        return childCount;
    }

    /**
     * sets a filter and updates the tree
     * 
     * @param filter
     */
    public void setFilter(final TreeFilter filter) {
        this.filter = filter;

        // The event lists the root as its path and all of the root's real children at their real
        // indices, not the filtered ones.
        final Object[] path = { this.root };
        final int numberOfChildren = this.root.getChildCount();
        final int[] childIndices = new int[numberOfChildren];
        final Object[] children = new Object[numberOfChildren];
        for (int i = 0; i < numberOfChildren; i++) {
            childIndices[i] = i;
            children[i] = this.root.getChildAt(i);
        }

        // A structure change makes views reload everything below the root, so they ask again for
        // the filtered counts and children.
        this.fireTreeStructureChanged(this, path, childIndices, children);
    }

    /**
     * sets a leaf filter
     * 
     * @param filter
     */
    public void setLeafFilter(final TreeLeafFilter filter) {
        // Unlike setFilter, no event is fired, so views only pick up the new leaf state on their
        // next query.
        this.leafFilter = filter;
    }

}
