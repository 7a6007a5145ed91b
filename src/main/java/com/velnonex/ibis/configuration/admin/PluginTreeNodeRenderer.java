/*
 * Renders PluginTreeNode values in a JTree. Group nodes get a folder icon that follows the
 * expanded state, and plugin nodes get a coloured leaf icon chosen by the name of the group they
 * belong to. The base renderer runs first to set text and colours, and the icon is then
 * overwritten here.
 */
package com.velnonex.ibis.configuration.admin;

import com.velnonex.ibis.configuration.module.ModuleTreeNodeRenderer;
import com.velnonex.ibis.configuration.ui.tree.BaseTreeCellRenderer;
import com.velnonex.ibis.configuration.utils.ImageServer;

import java.awt.Component;

import javax.swing.ImageIcon;
import javax.swing.JTree;

public class PluginTreeNodeRenderer extends BaseTreeCellRenderer {

    /**
     * {@inheritDoc}.
     */
    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value,
            boolean sel, boolean expanded, boolean leaf, int row,
            boolean focus) {
        super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, focus);

        // Every value in the tree must be a PluginTreeNode, or this cast throws
        // ClassCastException.
        PluginTreeNode node = (PluginTreeNode) value;

        //Leaf, aber PluginGroup -> anderes LeafIcon!
        if (node.isLeaf() && node.isPluginGroup()) {
            // setLeafIcon changes renderer state that stays in place for later cells; updateUI
            // below restores the default leaf icon.
            setLeafIcon(closedIcon);
        }

        if (node.isPlugin()) {
            //get plugin type Icon
            ImageIcon modulePlugin = getPluginIcon(node);
            setIcon(modulePlugin);
        } else if (node.isPluginGroup()) {

            //icon auf folder ändern!
            setIcon(ModuleTreeNodeRenderer.getPluginGroupFolderIcon(node.getPluginGroup(), expanded));
        }
        return this;
    }

    private ImageIcon getPluginIcon(PluginTreeNode node) {

        // Group names are compared ignoring case; a plugin in any other group, for example "Misc",
        // falls through to the neutral icon.
        if (node.isPluginGroup("System Connector")) {
            return ImageServer.getInstance().getImageIcon("16x16/colored/leaf_sysc_active_16.png");
        } else if (node.isPluginGroup("Format Adapter")) {
            return ImageServer.getInstance().getImageIcon("16x16/colored/leaf_format_active_16.png");
        } else if (node.isPluginGroup("Data Converter")) {
            return ImageServer.getInstance().getImageIcon("16x16/colored/leaf_data_active_16.png");
        } else if (node.isPluginGroup("Workflow Controls")) {
            return ImageServer.getInstance().getImageIcon("16x16/colored/leaf_work_active_16.png");
        } else if (node.isPluginGroup("Utilities")) {
            return ImageServer.getInstance().getImageIcon("16x16/colored/leaf_util_active_16.png");
        }

        return ImageServer.getInstance().getImageIcon("16x16/colored/leaf_neutral_active_16.png");
    }

    @Override
    public void updateUI() {
        super.updateUI();
        setLeafIcon(getDefaultLeafIcon());
    }
}
