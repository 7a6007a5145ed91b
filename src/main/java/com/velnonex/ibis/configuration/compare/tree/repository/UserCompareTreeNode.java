/*
 * A repository compare tree node for users, built from a dom4j element.
 */
package com.velnonex.ibis.configuration.compare.tree.repository;

import org.dom4j.Element;

public class UserCompareTreeNode extends RepositoryCompareTreeNode {

    public UserCompareTreeNode(Element xmlElement) {
        super(xmlElement);
    }
}
