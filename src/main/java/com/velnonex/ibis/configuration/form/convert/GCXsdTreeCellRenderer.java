/*
 * Wraps the inherited schema tree rendering: the superclass first sets up the component for the
 * node, and only its enabled state is then changed per node.
 */
package com.velnonex.ibis.configuration.form.convert;

import com.velnonex.ibis.configuration.utils.xsdtree.XsdTreeCellRenderer;

import java.awt.Component;

import javax.swing.JTree;

/**
 * Renders the schema tree of the form generator like any schema tree, with the nodes that are
 * switched off drawn disabled.
 */
public class GCXsdTreeCellRenderer extends XsdTreeCellRenderer {

    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded,
            boolean leaf, int row, boolean hasFocus) {
        Component component = super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
        // Nodes of any other type always render enabled. A GCXsdTreeNode renders greyed out when
        // its isEnabled returns false.
        component.setEnabled(!(value instanceof GCXsdTreeNode) || ((GCXsdTreeNode) value).isEnabled());
        return component;
    }
}
