/*
 * Abstract tree action labelled "Attribute" that gives the inherited append logic a new attribute
 * node named attr with an empty prefix. The action is offered only when the inherited checks pass
 * and the selected node is an element.
 */
package com.velnonex.ibis.configuration.ui.tree.xml.actions;

import com.velnonex.ibis.configuration.ui.tree.actions.AppendTreeNodeAction;
import com.velnonex.ibis.configuration.ui.tree.xml.nodes.XmlAttributeTreeNode;
import com.velnonex.ibis.configuration.ui.tree.xml.nodes.XmlBaseTreeNode;
import com.velnonex.ibis.configuration.ui.tree.xml.nodes.XmlElementTreeNode;
import com.velnonex.ibis.utils.VelnonexException;

public abstract class AppendAttributeAction extends AppendTreeNodeAction<XmlBaseTreeNode> {

	public AppendAttributeAction()
	{
		super("Attribute");
	}

	@Override
	protected XmlBaseTreeNode createNewNode() throws VelnonexException
	{
		return new XmlAttributeTreeNode("attr", "");
	}

	@Override
	public boolean canPerform()
	{
		// The inherited check runs first, so the selected node is inspected only after it passes.
		if (super.canPerform())
			return getBaseTree().getSelectedNode() instanceof XmlElementTreeNode;
		return false;
	}
}
