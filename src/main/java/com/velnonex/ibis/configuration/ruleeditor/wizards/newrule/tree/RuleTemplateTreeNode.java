/*
 * Base node for the template tree; an Element user object is labelled by its element name, and
 * anything else, such as the root's "Templates" string, by the default DefaultMutableTreeNode
 * text.
 */
package com.velnonex.ibis.configuration.ruleeditor.wizards.newrule.tree;

import javax.swing.tree.DefaultMutableTreeNode;

import org.dom4j.Element;

public class RuleTemplateTreeNode extends DefaultMutableTreeNode {

    public RuleTemplateTreeNode() {

    }

    public RuleTemplateTreeNode(Object userObject) {
        super(userObject);
    }

    @Override
    public String toString() {
        Object userObj = getUserObject();
        if (userObj instanceof Element) {
            Element element = (Element) userObj;
            return element.getName();
        } else {     //handle everything except Elements (e.g. Strings)
            return super.toString();
        }
    }
}
