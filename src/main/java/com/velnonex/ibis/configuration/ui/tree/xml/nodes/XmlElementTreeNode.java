/*
 * Tree node for an XML element whose attributes are held as XmlAttributeTreeNode children and
 * found by scanning the child list in order.
 */
package com.velnonex.ibis.configuration.ui.tree.xml.nodes;

import java.util.ArrayList;
import java.util.List;

import javax.swing.tree.TreeNode;

import org.apache.commons.lang3.StringUtils;

public class XmlElementTreeNode extends XmlBaseTreeNode {

	public XmlElementTreeNode(String name, String prefix)
	{
		super(name, prefix);
	}

	/**
	 * Returns the first child's value of the first attribute child with a matching name that has
	 * children. For example, attribute id holding a text child "42" gives "42". A null or empty
	 * name, or no match, gives "".
	 */
	public String getAttributeValue(String attributeName)
	{
		if (StringUtils.isNotEmpty(attributeName)) {
			for (int i = 0; i < getChildCount(); i++) {
				TreeNode child = getChildAt(i);
				if (child instanceof XmlAttributeTreeNode) {
					XmlAttributeTreeNode childNode = (XmlAttributeTreeNode) child;
					if (childNode.getName().equals(attributeName) && childNode.getChildCount() > 0)
						return ((XmlTextTreeNode)childNode.getChildAt(0)).getValue();
				}
			}
		}
		return "";
	}

	/**
	 * Attribute children are collected in child order into a new list, and other child kinds are
	 * skipped.
	 */
	public List<XmlAttributeTreeNode> getAttributes()
	{
		List<XmlAttributeTreeNode> attributes = new ArrayList<XmlAttributeTreeNode>();

		for (int i=0; i<this.getChildCount(); i++) {
			TreeNode child = this.getChildAt(i);
			if (child instanceof XmlAttributeTreeNode) {
				attributes.add((XmlAttributeTreeNode)child);
			}
		}
		return attributes;
	}
}
