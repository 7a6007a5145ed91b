package com.velnonex.ibis.configuration.ui.tree.xml.nodes;

/**
 * Starts empty; the factory fills in the content through setValue.
 */
public class XmlCommentTreeNode extends XmlBaseTreeNode {

	public XmlCommentTreeNode()
	{
		super("");
	}
}
