/*
 * Abstract tree action labelled "PI" that gives the inherited append logic a new
 * processing-instruction node.
 */
package com.velnonex.ibis.configuration.ui.tree.xml.actions;

import com.velnonex.ibis.configuration.ui.tree.actions.AppendTreeNodeAction;
import com.velnonex.ibis.configuration.ui.tree.xml.nodes.XmlBaseTreeNode;
import com.velnonex.ibis.configuration.ui.tree.xml.nodes.XmlElementTreeNode;
import com.velnonex.ibis.configuration.ui.tree.xml.nodes.XmlProcessingInstructionTreeNode;
import com.velnonex.ibis.utils.VelnonexException;

public abstract class AppendProcessingInstructionAction extends AppendTreeNodeAction<XmlBaseTreeNode> {

	public AppendProcessingInstructionAction()
	{
		super("PI");
	}

	@Override
	protected XmlBaseTreeNode createNewNode() throws VelnonexException
	{
		return new XmlProcessingInstructionTreeNode();
	}

	@Override
	public boolean canPerform()
	{
		// The new node may only go beneath an element; if the inherited check fails, or a text,
		// attribute or comment node is selected, the action is disabled.
		if (super.canPerform())
			return getBaseTree().getSelectedNode() instanceof XmlElementTreeNode;
		return false;
	}
}
