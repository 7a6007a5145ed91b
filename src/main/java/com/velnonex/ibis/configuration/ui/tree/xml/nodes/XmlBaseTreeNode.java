/*
 * Tree node holding an XML node's name, prefix and value. The name is also kept as the user
 * object, so the tree's display follows renames.
 */
package com.velnonex.ibis.configuration.ui.tree.xml.nodes;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Base of the tree nodes that stand for the nodes of an XML document: a name, a namespace prefix
 * and a value. The node shows its name wherever it is rendered as a string.
 */
public class XmlBaseTreeNode extends DefaultMutableTreeNode {

	private String name;
	private String prefix;
	/**
	 * The value starts as empty text rather than null.
	 */
	private String value = "";

	public XmlBaseTreeNode(String name) {
		// Without a prefix, the prefix is empty text.
		this(name, "");
	}

	public XmlBaseTreeNode(String name, String prefix) {
		super(name);
		this.name = name;
		this.prefix = prefix;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
		// The user object is changed along with the name so the two never differ.
		setUserObject(name);
	}

	public String getPrefix() {
		return prefix;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return name;
	}
}
