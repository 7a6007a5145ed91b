/*
 * Tree node built from an XML element; its constructor sets the name to "Root" after the
 * superclass constructor runs.
 */
package com.velnonex.ibis.configuration.repository.tree;

import org.dom4j.Element;

public class RootTreeNode extends RepositoryTreeNode {

    public RootTreeNode(final Element xmlNode) {
        super(xmlNode);
        name = "Root";
    }

}
