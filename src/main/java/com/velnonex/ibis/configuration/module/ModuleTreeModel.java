/*
 * Tree model for module nodes. Its two-argument insertNodeInto keeps ModuleTreeNode children
 * sorted by scanning for the first sibling that sorts after the new node, then passes that index
 * to the index-based insert of the base model.
 */
package com.velnonex.ibis.configuration.module;

import com.velnonex.ibis.configuration.workflowtool.trees.FilterableTreeModel;

import javax.swing.tree.MutableTreeNode;

/**
 * Filterable model of the module trees. The root is a placeholder until the tree sets the real one;
 * nodes are inserted in the order of ModuleTreeNode.compareTo.
 */
public class ModuleTreeModel extends FilterableTreeModel<ModuleTreeNode> {

    public ModuleTreeModel() {
        super(new ModuleTreeNode(null));
    }

    @Override
    protected Class<ModuleTreeNode> getNodeClass() {
        return ModuleTreeNode.class;
    }

    /**
     * Inserts the node before the first child of the parent that sorts after it, or at the end.
     */
    public void insertNodeInto(ModuleTreeNode newChild, MutableTreeNode parent) {
        int index = 0;
        // Children that are not ModuleTreeNodes are always skipped, and equal nodes are passed
        // over, so a new node lands after any sibling it compares equal to. For example, with
        // children b and d, a new c gets index 1.
        while (index < parent.getChildCount() && !(parent.getChildAt(index) instanceof ModuleTreeNode
                && newChild.compareTo(parent.getChildAt(index)) < 0)) {
            index++;
        }
        insertNodeInto(newChild, parent, index);
    }
}
