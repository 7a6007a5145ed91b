/*
 * Draws each client configuration node with the look-and-feel's closed-folder icon after the base
 * renderer has prepared the cell.
 */
package com.velnonex.ibis.configuration.settings;

import com.velnonex.ibis.configuration.ui.tree.BaseTreeCellRenderer;

import java.awt.Component;

import javax.swing.JTree;
import javax.swing.UIManager;

public class ClientConfigurationTreeCellRenderer extends BaseTreeCellRenderer {

    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean isSelected, boolean isExpanded, boolean isLeaf, int rowIndex, boolean hasFocus) {
        super.getTreeCellRendererComponent(tree, value, isSelected, isExpanded, isLeaf, rowIndex, hasFocus);
        // Other value types keep the base renderer's icon; configuration nodes get the same icon
        // whether expanded, collapsed or a leaf.
        if (value instanceof ClientConfigurationTreeNode) {
            setIcon(UIManager.getIcon("Tree.closedIcon"));
        }
        return this;
    }

}
