package com.velnonex.ibis.configuration.ui.tree.xml.nodes;

/**
 * Attribute node built from a name and a prefix; its value is set separately.
 */
public class XmlAttributeTreeNode extends XmlBaseTreeNode {

	public XmlAttributeTreeNode(String name, String prefix)
	{
		super(name, prefix);
	}
}
