/*
 * Tree node built from a dom4j Element, adding nothing to RepositoryTreeNode.
 */
package com.velnonex.ibis.configuration.repository.tree;

import org.dom4j.Element;

@SuppressWarnings("serial")
public class DirectoryTreeNode extends RepositoryTreeNode {

	public DirectoryTreeNode(Element xmlNode) {
		super(xmlNode);
	}

}
