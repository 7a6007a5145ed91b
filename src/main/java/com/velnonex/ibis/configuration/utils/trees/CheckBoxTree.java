package com.velnonex.ibis.configuration.utils.trees;

import com.velnonex.ibis.configuration.ui.tree.AbstractBaseTree;
import com.velnonex.ibis.configuration.ui.tree.actions.AppendTreeNodeAction;
import com.velnonex.ibis.configuration.ui.tree.actions.DeleteTreeNodesAction;
import com.velnonex.ibis.configuration.ui.tree.actions.EditTreeNodeAction;

/**
 * A abstract JTree where the tree can integrate
 * checkbox in the node. A parent will be selected
 * if at least 1 child is selected.
 */
public abstract class CheckBoxTree extends AbstractBaseTree<CheckBoxTreeNode> {

    /**
     * Creates a new CheckBoxTree which cannot be edited.
     */
    public CheckBoxTree() {
        // Node movement, copy/paste and level movement are all disabled.
        super( false, false, false );
        initTree();
    }

    /**
     * Allows to overwrite selected functionalities of the abstracttree.
     * Initialises the basic checkbox stuff afterwards
     * 
     * @param nodeMovementEnabled
     * @param copyPasteEnabled
     * @param nodeLevelMovementEnabled
     */
    public CheckBoxTree(boolean nodeMovementEnabled, boolean copyPasteEnabled, boolean nodeLevelMovementEnabled) {
        super( nodeMovementEnabled, copyPasteEnabled, nodeLevelMovementEnabled );
        initTree();
    }
    
    /**
     * Unlike the other constructors, this one does not call initTree, so no
     * CheckBoxTreeMouseListener is attached.
     */
    public CheckBoxTree(boolean nodeMovementEnabled, boolean copyPasteEnabled, boolean nodeLevelMovementEnabled, boolean showRootNode) {
        super( nodeMovementEnabled, copyPasteEnabled, nodeLevelMovementEnabled, showRootNode );
        setRowHeight( 0 );
        setSingleSelection();
    }
    
    /**
     * Hardcoded calls of methods like setSingleSelection()
     */
    private void initTree(){
        // With row height 0, JTree asks the renderer for each row's height.
        setRowHeight( 0 );
        setSingleSelection();
        addMouseListener( new CheckBoxTreeMouseListener( this ) );
    }
    
    // Overwridden actions for in extensions of CheckBoxTree
    @Override
    public AppendTreeNodeAction<CheckBoxTreeNode> getAppendNodeAction() {
        // Checkbox trees offer no append, edit or delete node actions.
        return null;
    }

    @Override
    public EditTreeNodeAction<CheckBoxTreeNode> getEditSelectedNodeAction() {
        return null;
    }

    @Override
    public DeleteTreeNodesAction<CheckBoxTreeNode> getDeleteSelectedNodesAction() {
        return null;
    }
}
