/*
 * A repository compare tree node built from a dom4j element whose name is fixed to "Root" once the
 * superclass constructor has run.
 */
package com.velnonex.ibis.configuration.compare.tree.repository;

import org.dom4j.Element;

public class RootCompareTreeNode extends RepositoryCompareTreeNode {


    public RootCompareTreeNode(Element xmlElement) {
        super(xmlElement);
        this.name = "Root";
    }


}
