/*
 * Repository comparison node built from an XML element, whose name is set to Global after the base
 * constructor runs.
 */
package com.velnonex.ibis.configuration.compare.tree.repository;

import org.dom4j.Element;

public class GlobalCompareTreeNode extends RepositoryCompareTreeNode {

	public GlobalCompareTreeNode(Element xmlElement) {
		super(xmlElement);
		this.name = "Global";
	}

}
