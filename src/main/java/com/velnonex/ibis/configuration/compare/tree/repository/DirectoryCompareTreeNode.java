/*
 * Repository comparison node for a directory, adding nothing to the base node built from its XML
 * element.
 */
package com.velnonex.ibis.configuration.compare.tree.repository;

import org.dom4j.Element;

public class DirectoryCompareTreeNode extends RepositoryCompareTreeNode {

	public DirectoryCompareTreeNode(Element xmlElement) {
		super(xmlElement);
	}

}
