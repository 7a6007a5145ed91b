/*
 * Builds the template tree under a fixed "Templates" root from a dom4j standard element. EDIFACT
 * and X12 get a two-level shape, with a version node per Messages child and a message node per Msg
 * inside it. HL7 mirrors the whole element subtree, and any other standard gets only its named
 * node.
 */
package com.velnonex.ibis.configuration.ruleeditor.wizards.newrule.tree;

import com.velnonex.ibis.configuration.ui.tree.AbstractBaseTreeModel;
import com.velnonex.ibis.utils.StringUtil;

import java.util.List;

import org.dom4j.Element;

public class RuleTemplateTreeModel extends AbstractBaseTreeModel<RuleTemplateTreeNode> {

    public RuleTemplateTreeModel() {
        super(new RuleTemplateTreeNode("Templates"));
    }

    public void setStandardElement(Element fTemplateElement) {
        RuleTemplateTreeNode standardNode = new RuleTemplateTreeNode(fTemplateElement.getName());
        appendNode(getRootNode(), standardNode);

        // The match uses the node label, which for a String user object is the element name
        // itself.
        if (StringUtil.isOneOf(standardNode.toString(), "EDIFACT", "X12")) {
            List<Element> messagesList = fTemplateElement.elements("Messages");
            for (Element messageElement : messagesList) {
                //messages element to node
                RuleTemplateTreeNode versionNode = new VersionRuleTemplateTreeNode(messageElement);
                appendNode(standardNode, versionNode);

                //add 'msg'-Elements below verison node
                List<Element> msgList = messageElement.elements("Msg");
                for (Element msgElement : msgList) {
                    RuleTemplateTreeNode messageTypeNode = new MessageRuleTemplateTreeNode(msgElement);
                    appendNode(versionNode, messageTypeNode);
                }
            }
        }

        if (standardNode.toString().equals("HL7")) {
            // The recursion copies every descendant element depth first, each labelled by its
            // element name.
            buildHL7Model(standardNode, fTemplateElement.elements());
        }
        // Reload runs once after all appends; each call adds one more standard node under the root
        // without removing earlier ones.
        reload();
    }

    private void buildHL7Model(RuleTemplateTreeNode parent, List<Element> elements) {
        for (Element element : elements) {
            RuleTemplateTreeNode child = new RuleTemplateTreeNode(element);
            appendNode(parent, child);
            buildHL7Model(child, element.elements());
        }
    }

    @Override
    protected Class<RuleTemplateTreeNode> getNodeClass() {
        return RuleTemplateTreeNode.class;
    }
}
