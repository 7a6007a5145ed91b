/*
 * Checks that the radio buttons of the composite details panel follow the type attribute of
 * whichever composite node was set last. One helper builds a CompositeElement tree node that
 * carries a type attribute. Another searches the panel's component tree for a radio button by its
 * component name.
 */
package com.velnonex.ibis.plugins.edi.ui.editors.rule.details;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velnonex.ibis.configuration.ui.components.IBISJRadioButton;
import com.velnonex.ibis.configuration.ui.tree.xml.nodes.XmlAttributeTreeNode;
import com.velnonex.ibis.configuration.ui.tree.xml.nodes.XmlElementTreeNode;
import com.velnonex.ibis.configuration.ui.tree.xml.nodes.XmlTextTreeNode;
import com.velnonex.ibis.plugins.edi.model.EDIFormat;
import com.velnonex.ibis.plugins.edi.model.EDILayout;

import java.awt.Component;
import java.awt.Container;

import org.junit.jupiter.api.Test;

/** The composite details show the type of the selected composite node. */
class CompositeDetailsPanelTest {

    /**
     * Builds the node in the shape the panel reads: the type value sits in a text child of an
     * attribute node, not on the element itself.
     */
    static XmlElementTreeNode composite(String type) {
        XmlElementTreeNode node = new XmlElementTreeNode("CompositeElement", "");
        XmlAttributeTreeNode attribute = new XmlAttributeTreeNode("type", "");
        XmlTextTreeNode text = new XmlTextTreeNode();
        text.setValue(type);
        attribute.add(text);
        node.add(attribute);
        return node;
    }

    /**
     * Depth-first search through nested containers; it returns null when no radio button in the
     * subtree has the name, so a missing button makes the test fail with a NullPointerException on
     * isSelected.
     */
    static IBISJRadioButton button(Container parent, String name) {
        for (Component child : parent.getComponents()) {
            if (child instanceof IBISJRadioButton && name.equals(((IBISJRadioButton) child).getComponentName())) {
                return (IBISJRadioButton) child;
            }
            if (child instanceof Container && button((Container) child, name) != null) {
                return button((Container) child, name);
            }
        }
        return null;
    }

    @Test
    void typeRowFollowsTheSelectedComposite() {
        CompositeDetailsPanel panel = new CompositeDetailsPanel();
        panel.setNode(composite("N"), new EDIFormat("EDIFACT"), new EDILayout("hwed"));
        assertTrue(button(panel, "Number").isSelected());
        // A second node set on the same panel checks that the selection moves from Number to Alpha
        // rather than keeping the first node's state.
        panel.setNode(composite("AN"), new EDIFormat("EDIFACT"), new EDILayout("hwed"));
        assertTrue(button(panel, "Alpha").isSelected());
    }
}
