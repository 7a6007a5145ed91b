package com.velnonex.ibis.configuration.compare.tree.report;

import com.velnonex.ibis.configuration.ui.tree.AbstractBaseTree;
import com.velnonex.ibis.configuration.ui.tree.actions.AppendTreeNodeAction;
import com.velnonex.ibis.configuration.ui.tree.actions.DeleteTreeNodesAction;
import com.velnonex.ibis.configuration.ui.tree.actions.EditTreeNodeAction;
import com.velnonex.ibis.configuration.utils.trees.CheckBoxTreeMouseListener;

/**
 * checkbox tree used to show compare data for reports.
 *
 */
 public abstract class ReportCheckboxTree extends AbstractBaseTree<ReportCompareTreeNode>{


 /**
  * default tree without move and copy support.
  */
 protected ReportCheckboxTree() {
	 // Every flag is false: no node movement, no copy and paste, no level movement.
	 super(false, false, false);
	 // Each constructor calls initTree after super, so all variants share the same row height,
	 // selection and mouse handling.
	 initTree();
 }

  /**
  * setup the basic tree
  *
  * @param nodeMovementEnabled if true move actions are enabled
  * @param copyPasteEnabled if true copy actions are enabled
  * @param nodeLevelMovementEnabled if true node level movement is enabled
  */
 protected ReportCheckboxTree(final boolean nodeMovementEnabled, final boolean copyPasteEnabled, final boolean nodeLevelMovementEnabled) {
	 super(nodeMovementEnabled, copyPasteEnabled, nodeLevelMovementEnabled);
	 initTree();
 }

/**
  * setup the basic tree
  *
  * @param nodeMovementEnabled if true move actions are enabled
  * @param copyPasteEnabled if true copy actions are enabled
  * @param nodeLevelMovementEnabled if true node level movement is enabled
  * @param showRootNode if true the root node is shown
  */
 protected ReportCheckboxTree(final boolean nodeMovementEnabled, final boolean copyPasteEnabled, final boolean nodeLevelMovementEnabled, final boolean showRootNode) {
	 super(nodeMovementEnabled, copyPasteEnabled, nodeLevelMovementEnabled, showRootNode);
	 initTree();
 }

 /**
  * setup the tree
  */
 private void initTree(){
	 // A row height of zero or less makes Swing ask the cell renderer for each row's height.
	 setRowHeight(0);
     setSingleSelection();
    addMouseListener(new CheckBoxTreeMouseListener(this));
 }

 /**
  * Returning null means this tree offers no append, edit or delete action; the two methods below
  * do the same.
  */
 @Override
	public AppendTreeNodeAction<ReportCompareTreeNode> getAppendNodeAction() {

		return null;
	}

	@Override
	public EditTreeNodeAction<ReportCompareTreeNode> getEditSelectedNodeAction() {

		return null;
	}

	@Override
	public DeleteTreeNodesAction<ReportCompareTreeNode> getDeleteSelectedNodesAction() {

		return null;
	}
}
