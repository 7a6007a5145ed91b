/*
 * Tree node for an XML processing instruction, built with an empty string.
 */
package com.velnonex.ibis.configuration.ui.tree.xml.nodes;

public class XmlProcessingInstructionTreeNode extends XmlBaseTreeNode {

	public XmlProcessingInstructionTreeNode()
	{
		super("");
	}
}
