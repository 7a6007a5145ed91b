/*
 * Repository comparison node whose name is set to Attic. isEmpty is true only when the node has no
 * child nodes and getNumberOfObjects returns zero.
 */
package com.velnonex.ibis.configuration.compare.tree.repository;

import org.dom4j.Element;

public class AtticCompareTreeNode extends RepositoryCompareTreeNode {

	public AtticCompareTreeNode(Element xmlElement) {
		super(xmlElement);
		this.name = "Attic";
	}

	public boolean isEmpty() {
		return getChildCount() == 0 && getNumberOfObjects()==0;
	}

}
