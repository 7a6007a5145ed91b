/*
 * Marker subclass that adds no behaviour; RepositoryTreeUtil recognises user nodes through
 * instanceof on it.
 */
package com.velnonex.ibis.configuration.repository.tree;

import org.dom4j.Element;

public class UserTreeNode extends RepositoryTreeNode {

    public UserTreeNode(final Element xmlNode) {
        super(xmlNode);
    }

}
