/*
 * Tree node for XML text whose displayed string is its value.
 */
package com.velnonex.ibis.configuration.ui.tree.xml.nodes;

public class XmlTextTreeNode extends XmlBaseTreeNode {

	public XmlTextTreeNode()
	{
		super("");
	}

	@Override
	public String toString()
	{
		return getValue();
	}
}
