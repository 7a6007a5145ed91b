/*
 * Tree node for a message-type element; it shows the element's ID attribute as its label and takes
 * its file name from a parent version node.
 */
package com.velnonex.ibis.configuration.ruleeditor.wizards.newrule.tree;

import javax.swing.tree.TreeNode;

import org.dom4j.Element;

public class MessageRuleTemplateTreeNode extends VersionRuleTemplateTreeNode {

    public MessageRuleTemplateTreeNode(Element msgElement) {
        super(msgElement);
    }

    public String getFileName() {
        TreeNode parentNode = this.getParent();
        // A detached node, or one whose parent is not a version node, gets an empty file name.
        if (parentNode instanceof VersionRuleTemplateTreeNode) {
            return ((VersionRuleTemplateTreeNode) this.parent).getFileName();
        } else {
            return "";
        }
    }

    @Override
    public String toString() {
        return this.getMessageName();
    }

    public String getMessageName() {
        Object userObj = getUserObject();
        if (userObj instanceof Element) {
            Element element = (Element) userObj;
            // A missing ID attribute, or a user object that is not an Element, yields an empty
            // label.
            return element.attributeValue("ID", "");
        } else {
            return "";
        }
    }
}
