/*
 * Abstract tree action labelled "Text" that gives the inherited append logic a new text node, with
 * its own rule for when appending is allowed.
 */
package com.velnonex.ibis.configuration.ui.tree.xml.actions;

import com.velnonex.ibis.configuration.ui.tree.actions.AppendTreeNodeAction;
import com.velnonex.ibis.configuration.ui.tree.xml.nodes.XmlBaseTreeNode;
import com.velnonex.ibis.configuration.ui.tree.xml.nodes.XmlTextTreeNode;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

public abstract class AppendTextAction extends AppendTreeNodeAction<XmlBaseTreeNode> {

	public AppendTextAction()
	{
		super("Text");
	}

	@Override
	protected XmlBaseTreeNode createNewNode() throws VelnonexException
	{
		return new XmlTextTreeNode();
	}

	@Override
	public boolean canPerform()
	{
		/* only one text element may be appended, also no elements shall be created beneath a text element */
		if (super.canPerform())
			if (!(getBaseTree().getSelectedNode() instanceof XmlTextTreeNode))
				return StringUtil.isNotSet(getBaseTree().getSelectedNode().getValue());
		return false;
	}
}
