/*
 * Tree model for EDI compare trees: its constructors either build a root node from a name or take
 * a ready one, and getNodeClass tells the generic base model which node type it holds.
 */
package com.velnonex.ibis.configuration.compare.tree.edi;

import com.velnonex.ibis.configuration.ui.tree.AbstractBaseTreeModel;

public class EDICompareTreeModel extends AbstractBaseTreeModel<EDICompareTreeNode> {

    public EDICompareTreeModel() {
        // Here the true goes to the node constructor rather than the base model, and the root has
        // no name.
        super(new EDICompareTreeNode(null, true));
    }

    public EDICompareTreeModel(String rootNode) {
        super(new EDICompareTreeNode(rootNode), true);
        setAsksAllowsChildren(true);
    }

    public EDICompareTreeModel(EDICompareTreeNode root) {
        super(root);
    }

    public EDICompareTreeModel(EDICompareTreeNode root, boolean asksAllowsChildren) {
        super(root, asksAllowsChildren);
    }

    @Override
    protected Class<EDICompareTreeNode> getNodeClass() {
        return EDICompareTreeNode.class;
    }

}
