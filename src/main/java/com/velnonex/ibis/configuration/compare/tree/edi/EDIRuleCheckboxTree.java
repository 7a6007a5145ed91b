/*
 * Abstract tree over EDICompareTreeNode that adds checkbox handling on top of the base tree. Each
 * constructor forwards its flags to the base class and then runs initTree, which lets the renderer
 * size the rows, sets single selection and attaches a checkbox mouse listener. The append, edit
 * and delete actions are all returned as null.
 */
package com.velnonex.ibis.configuration.compare.tree.edi;

import com.velnonex.ibis.configuration.ui.tree.AbstractBaseTree;
import com.velnonex.ibis.configuration.ui.tree.actions.AppendTreeNodeAction;
import com.velnonex.ibis.configuration.ui.tree.actions.DeleteTreeNodesAction;
import com.velnonex.ibis.configuration.ui.tree.actions.EditTreeNodeAction;
import com.velnonex.ibis.configuration.utils.trees.CheckBoxTreeMouseListener;

/**
 * customized tree with checkbox support for EDI rules
 */
public abstract class EDIRuleCheckboxTree extends AbstractBaseTree<EDICompareTreeNode> {

	protected EDIRuleCheckboxTree() {
		// Node movement, copy-paste and level movement are all turned off.
		super(false, false, false);
		initTree();
	}

	protected EDIRuleCheckboxTree(boolean nodeMovementEnabled, boolean copyPasteEnabled, boolean nodeLevelMovementEnabled) {
		super(nodeMovementEnabled, copyPasteEnabled, nodeLevelMovementEnabled);
		initTree();
	}

	protected EDIRuleCheckboxTree(boolean nodeMovementEnabled, boolean copyPasteEnabled, boolean nodeLevelMovementEnabled, 
			boolean showRootNode) {
		super(nodeMovementEnabled, copyPasteEnabled, nodeLevelMovementEnabled, showRootNode);
		initTree();
	}

	/*
	 * common initialization
	 */
	private void initTree() {
		// A row height of 0 makes JTree ask the cell renderer for each row's height.
		setRowHeight(0);
		setSingleSelection();
		addMouseListener(new CheckBoxTreeMouseListener(this));	

	}
	
	/**
	 *  @return <code>AppendTreeNodeAction</code>
	 */
	@Override
	public AppendTreeNodeAction<EDICompareTreeNode> getAppendNodeAction() {
		
		return null;
	}

	/**
	 *  @return <code>EditTreeNodeAction</code>
	 */
	@Override
	public EditTreeNodeAction<EDICompareTreeNode> getEditSelectedNodeAction() {
		
		return null;
	}

	@Override
	public DeleteTreeNodesAction<EDICompareTreeNode> getDeleteSelectedNodesAction() {
		return null;
	}

}
