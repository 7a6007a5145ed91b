package com.velnonex.ibis.configuration.ui.tree.xml.actions;

import com.velnonex.ibis.configuration.ui.tree.actions.AppendTreeNodeAction;
import com.velnonex.ibis.configuration.ui.tree.xml.nodes.XmlBaseTreeNode;
import com.velnonex.ibis.configuration.ui.tree.xml.nodes.XmlCommentTreeNode;
import com.velnonex.ibis.configuration.ui.tree.xml.nodes.XmlElementTreeNode;
import com.velnonex.ibis.utils.VelnonexException;

/**
 * Abstract tree action labelled "Comment" that gives the inherited append logic a new comment
 * node.
 */
public abstract class AppendCommentAction extends AppendTreeNodeAction<XmlBaseTreeNode> {

	public AppendCommentAction()
	{
		super("Comment");
	}

	@Override
	protected XmlBaseTreeNode createNewNode() throws VelnonexException
	{
		return new XmlCommentTreeNode();
	}

	@Override
	public boolean canPerform()
	{
		// The action is enabled only when the inherited checks pass and the selected node is an
		// element, so a comment cannot be appended beneath an attribute, text or comment node.
		if (super.canPerform())
			return getBaseTree().getSelectedNode() instanceof XmlElementTreeNode;
		return false;
	}
}
