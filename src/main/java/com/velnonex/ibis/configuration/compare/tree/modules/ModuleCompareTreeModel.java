/*
 * Tree model for the module comparison tree, binding the generic base model to
 * ModuleCompareTreeNode.
 */
package com.velnonex.ibis.configuration.compare.tree.modules;

import com.velnonex.ibis.configuration.ui.tree.AbstractBaseTreeModel;

/**
 * TreeModel for Compare Modules Tree
 */
public class ModuleCompareTreeModel extends AbstractBaseTreeModel<ModuleCompareTreeNode> {

    /**
     * With no root given, a fresh root with a null user object is created, and that root accepts
     * children.
     */
    public ModuleCompareTreeModel() {
        super(new ModuleCompareTreeNode(null, true));
    }

    public ModuleCompareTreeModel(ModuleCompareTreeNode rootNode) {
        super(rootNode);
    }

    public ModuleCompareTreeModel(ModuleCompareTreeNode root, boolean asksAllowsChildren) {
        super(root, asksAllowsChildren);
    }


    /**
     * Tells the generic base model which concrete node class it manages.
     */
    @Override
    protected Class<ModuleCompareTreeNode> getNodeClass() {
        return ModuleCompareTreeNode.class;
    }

}
