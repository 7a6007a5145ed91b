/*
 * Abstract base for trees of ServerConfigCompareTreeNode that respond to check box clicks. Every
 * constructor passes its flags to AbstractBaseTree and then runs initTree. The append, edit and
 * delete action getters return null instead of an action.
 */
package com.velnonex.ibis.configuration.compare.tree;

import com.velnonex.ibis.configuration.ui.tree.AbstractBaseTree;
import com.velnonex.ibis.configuration.ui.tree.actions.AppendTreeNodeAction;
import com.velnonex.ibis.configuration.ui.tree.actions.DeleteTreeNodesAction;
import com.velnonex.ibis.configuration.ui.tree.actions.EditTreeNodeAction;
import com.velnonex.ibis.configuration.utils.trees.CheckBoxTreeMouseListener;

public abstract class ServerConfigCheckBoxTree extends
		AbstractBaseTree<ServerConfigCompareTreeNode>
{

	/**
	 * All three flags are false: no node movement, no copy and paste, no level movement.
	 */
	protected ServerConfigCheckBoxTree()
	{
		super(false,false,false);
		initTree();
	}

	protected ServerConfigCheckBoxTree(boolean nodeMovementEnabled,
			boolean copyPasteEnabled, boolean nodeLevelMovementEnabled)
	{
		super(nodeMovementEnabled, copyPasteEnabled, nodeLevelMovementEnabled);
		initTree();
	}

	protected ServerConfigCheckBoxTree(boolean nodeMovementEnabled,
			boolean copyPasteEnabled, boolean nodeLevelMovementEnabled,
			boolean showRootNode)
	{
		super(nodeMovementEnabled, copyPasteEnabled, nodeLevelMovementEnabled,
				showRootNode);
		initTree();
	}
	
	private void initTree()
	{
	  // JTree treats a row height of zero or less as a request to ask the renderer for the height
	  // of each row.
	  setRowHeight(0);
	  setSingleSelection();
	  addMouseListener(new CheckBoxTreeMouseListener(this));
	}

	@Override
	public AppendTreeNodeAction<ServerConfigCompareTreeNode> getAppendNodeAction()
	{
		return null;
	}

	@Override
	public EditTreeNodeAction<ServerConfigCompareTreeNode> getEditSelectedNodeAction()
	{
		return null;
	}

	@Override
	public DeleteTreeNodesAction<ServerConfigCompareTreeNode> getDeleteSelectedNodesAction()
	{
		return null;
	}

}
