/*
 * Repository comparison node for a group, adding nothing to the base node built from its XML
 * element.
 */
package com.velnonex.ibis.configuration.compare.tree.repository;

import org.dom4j.Element;

public class GroupCompareTreeNode extends RepositoryCompareTreeNode {

	public GroupCompareTreeNode(Element xmlElement) {
		super(xmlElement);
	}

}
