/*
 * Adds a plugin group to the plugin tree. A dialog asks for the group name and, unless cancelled,
 * a new PluginTreeNode with that name is returned for the inherited append action, with the root
 * as its parent. Nothing is sent to the server here.
 */
package com.velnonex.ibis.configuration.admin.actions;

import com.velnonex.ibis.configuration.admin.PluginTreeData;
import com.velnonex.ibis.configuration.admin.PluginTreeNode;
import com.velnonex.ibis.configuration.admin.dialogs.PluginGroupNewDialog;
import com.velnonex.ibis.configuration.ui.tree.AbstractBaseTree;
import com.velnonex.ibis.configuration.ui.tree.actions.AppendTreeNodeAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.utils.VelnonexException;

public abstract class CreateNewPluginGroupAction extends
		AppendTreeNodeAction<PluginTreeNode> {

	public CreateNewPluginGroupAction() {
		super(BasePanel.getLangString("NewPluginGroup"));
	}

	@Override
	protected PluginTreeNode createNewNode() throws VelnonexException {
		// show dialog
		PluginGroupNewDialog dialog = new PluginGroupNewDialog(getPluginTree(), getPluginTree());
		dialog.pack();
		dialog.pack();
		dialog.setLocationRelativeToOwner();
        dialog.setVisible(true);
		
		if (dialog.isCanceled()) {
			// Returning null on cancel means no node is created.
			return null;
		}

		String newPluginGroupName = dialog.getPluginGroupName();

		// create plugin group
		return new PluginTreeNode(newPluginGroupName);

	}
	
	@Override
	public boolean canPerform() {
		if (super.canPerform()) {
			// Enabled only with exactly one selected node, whatever its kind.
			return getPluginTree().getSelectedNodeCount() == 1;
		}
		return false;
	}

	@Override
	public AbstractBaseTree<PluginTreeNode> getBaseTree() {
		return getPluginTree();
	}

	public abstract PluginTreeData getPluginTree();
	
	@Override
	protected PluginTreeNode getParentNode() {
		// New groups always go under the root, never under the selected node.
		return getPluginTree().getRootNode();
	}

}
