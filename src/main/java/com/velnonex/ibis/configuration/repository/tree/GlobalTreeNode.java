package com.velnonex.ibis.configuration.repository.tree;

import org.dom4j.Element;

/**
 * Special repository tree node with the fixed name "Global".
 */
@SuppressWarnings("serial")
public class GlobalTreeNode extends RepositoryTreeNode {

	public GlobalTreeNode(Element xmlNode) {
		super(xmlNode);
		// Assigned after super(), so "Global" replaces any name taken from the XML.
		this.name = "Global";
	}
}
