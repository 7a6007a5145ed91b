/*
 * A checkbox tree base for key manager comparison nodes that offers no append, edit or delete
 * actions. Each constructor forwards its movement, copy-paste and root-visibility flags to the
 * base tree and then runs the same setup. That setup sizes rows from the renderer, allows a single
 * selection and adds a mouse listener that handles the checkboxes.
 */
package com.velnonex.ibis.configuration.compare.tree.keymanager;

import com.velnonex.ibis.configuration.ui.tree.AbstractBaseTree;
import com.velnonex.ibis.configuration.ui.tree.actions.AppendTreeNodeAction;
import com.velnonex.ibis.configuration.ui.tree.actions.DeleteTreeNodesAction;
import com.velnonex.ibis.configuration.ui.tree.actions.EditTreeNodeAction;
import com.velnonex.ibis.configuration.utils.trees.CheckBoxTreeMouseListener;

/**
 * Dedicated {@link AbstractBaseTree} implementation providing a checkbox in front of each node,
 * not allowing any complex editation (deletion, adding, ...)
 */
public abstract class KeyManagerCheckBoxTree extends AbstractBaseTree<KeyManagerCompareTreeNode> {
	protected KeyManagerCheckBoxTree() {
		super(false, false, false);
		initTree();
	}

	protected KeyManagerCheckBoxTree(boolean nodeMovementEnabled, boolean copyPasteEnabled, boolean nodeLevelMovementEnabled) {
		super(nodeMovementEnabled, copyPasteEnabled, nodeLevelMovementEnabled);
		initTree();
	}

	protected KeyManagerCheckBoxTree(boolean nodeMovementEnabled, boolean copyPasteEnabled, boolean nodeLevelMovementEnabled, boolean showRootNode) {
		super(nodeMovementEnabled, copyPasteEnabled, nodeLevelMovementEnabled, showRootNode);
		initTree();
	}

	private void initTree(){
		// A row height of zero lets Swing size each row from its renderer instead of using a fixed
		// height.
		this.setRowHeight(0);
		setSingleSelection();
		this.addMouseListener(new CheckBoxTreeMouseListener(this));
	}

    @Override
    public AppendTreeNodeAction<KeyManagerCompareTreeNode> getAppendNodeAction() {
        // This returns null instead of an action, so this tree supplies no append action; the edit
        // and delete methods below do the same.
        return null;
    }

    @Override
    public EditTreeNodeAction<KeyManagerCompareTreeNode> getEditSelectedNodeAction() {
        return null;
    }

    @Override
    public DeleteTreeNodesAction<KeyManagerCompareTreeNode> getDeleteSelectedNodesAction() {
        return null;
    }
}
