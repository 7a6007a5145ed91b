/*
 * Node for a Messages element; it is labelled "Version - " followed by the Version and Release
 * attributes, and it exposes the element's File attribute as its file name.
 */
package com.velnonex.ibis.configuration.ruleeditor.wizards.newrule.tree;

import org.dom4j.Element;

public class VersionRuleTemplateTreeNode extends RuleTemplateTreeNode {

    public VersionRuleTemplateTreeNode(Element messageElement) {
        super(messageElement);
    }

    @Override
    public String toString() {
        Object userObj = this.getUserObject();
        if (userObj instanceof Element) {
            Element messageElement = (Element) userObj;
            String attrVersion = messageElement.attributeValue("Version", "");
            String attrRelease = messageElement.attributeValue("Release", "");
            // Missing attributes become empty strings and the two are joined with no separator, so
            // Version "D" and Release "96A" give "Version - D96A", and neither gives "Version - ".
            return "Version - " + attrVersion + attrRelease;
        } else {
            return super.toString();
        }
    }

    public String getFileName() {
        Object userObj = getUserObject();
        if (userObj instanceof Element) {
            Element element = (Element) userObj;
            return element.attributeValue("File", "");
        }else{
            return "";
        }
    }


}
