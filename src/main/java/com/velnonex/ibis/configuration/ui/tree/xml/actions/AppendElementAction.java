/*
 * Abstract tree action labelled "Element" that gives the inherited append logic a new element node
 * named name with an empty prefix. It is enabled only beneath a selected element.
 */
package com.velnonex.ibis.configuration.ui.tree.xml.actions;

import com.velnonex.ibis.configuration.ui.tree.actions.AppendTreeNodeAction;
import com.velnonex.ibis.configuration.ui.tree.xml.nodes.XmlBaseTreeNode;
import com.velnonex.ibis.configuration.ui.tree.xml.nodes.XmlElementTreeNode;
import com.velnonex.ibis.utils.VelnonexException;

public abstract class AppendElementAction extends AppendTreeNodeAction<XmlBaseTreeNode> {

	public AppendElementAction()
	{
		super("Element");
	}

	@Override
	protected XmlBaseTreeNode createNewNode() throws VelnonexException
	{
		return new XmlElementTreeNode("name", "");
	}

	@Override
	public boolean canPerform()
	{
		// When the inherited checks fail, this returns false without looking at the selection.
		if (super.canPerform())
			return getBaseTree().getSelectedNode() instanceof XmlElementTreeNode;
		return false;
	}

}
