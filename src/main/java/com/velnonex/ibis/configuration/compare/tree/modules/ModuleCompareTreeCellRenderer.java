/*
 * Renders the cells of the module comparison tree, choosing each icon from the node's type and the
 * name of the module group above it. Server-information nodes get the look-and-feel's
 * closed-folder icon. Group and type nodes get a group-specific open or closed folder, and module
 * leaves get a group-specific leaf icon plus a foreground colour derived from their compare
 * results. The group name must be one of five fixed labels; any other name makes rendering throw.
 */
package com.velnonex.ibis.configuration.compare.tree.modules;

import com.velnonex.ibis.configuration.admin.configuration.nodes.ServerInformationTreeNode;
import com.velnonex.ibis.configuration.compare.CompareResultUtil;
import com.velnonex.ibis.configuration.ui.tree.BaseTreeCellRenderer;
import com.velnonex.ibis.configuration.utils.ImageServer;

import java.awt.Component;

import javax.swing.JTree;
import javax.swing.UIManager;

/**
 * Cellrenderer class for Compare Modules Tree
 */
public class ModuleCompareTreeCellRenderer extends BaseTreeCellRenderer {

    public ModuleCompareTreeCellRenderer() {
        super();
    }

    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean focus) {
        // Run the base renderer first so the label, selection state and default icon are set; the
        // branches below then replace only the icon and, for module leaves, the foreground.
        super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, focus);

        if (value instanceof ServerInformationTreeNode) {
            //Closed Folder Icon is used!
            setIcon(UIManager.getIcon("Tree.closedIcon"));
        } else if (value instanceof ModuleGroupNode) {
            ModuleGroupNode node = (ModuleGroupNode) value;
            node.setUserObject(node.getUserObject());
            String nodeVal = node.toString();
            setIconForTypeAndGroup(expanded, nodeVal);

        } else if (value instanceof ModuleTypeNode) {
            ModuleTypeNode node = (ModuleTypeNode) value;
            node.setUserObject(node.getUserObject());
            // A type node's own label is not a group name, so its icon is chosen from its parent
            // group's label, e.g. a type under "Utilities" gets the utilities folder.
            String nodeVal = node.getParent().toString();
            setIconForTypeAndGroup(expanded, nodeVal);
        } else if (value instanceof ModuleNode) {
            // Module leaves sit two levels under their group (group, then type, then module), so
            // the grandparent's label picks the leaf icon.
            String nodeVal = ((ModuleNode) value).getParent().getParent().toString();
            ModuleNode moduleNode = (ModuleNode) value;
            // The text colour comes from the module's own compare results, so differing and
            // matching modules can be told apart in the tree.
            setForeground(CompareResultUtil.setColorCoding(moduleNode.getResults()));
            switch (nodeVal) {
                case "Format Adapter" -> setIcon(ImageServer.getInstance().getImageIcon("16x16/colored/leaf_format_active_16.png"));
                case "Workflow Controls" -> setIcon(ImageServer.getInstance().getImageIcon("16x16/colored/leaf_work_active_16.png"));
                case "Utilities" -> setIcon(ImageServer.getInstance().getImageIcon("16x16/colored/leaf_util_active_16.png"));
                case "Data Converter" -> setIcon(ImageServer.getInstance().getImageIcon("16x16/colored/leaf_data_active_16.png"));
                case "System Connector" -> setIcon(ImageServer.getInstance().getImageIcon("16x16/colored/leaf_sysc_active_16.png"));
                // An unknown group label is treated as a programming error rather than falling
                // back to a default icon.
                default -> throw new IllegalStateException("Unexpected value: " + nodeVal);
            }

        }
        return this;
    }

    /**
     * Shared by group and type nodes: nodeVal must be one of the five group labels, and expanded
     * chooses between the open and closed variant of that group's folder icon.
     */
    private void setIconForTypeAndGroup(boolean expanded, String nodeVal) {
        switch (nodeVal) {
            case "Format Adapter" ->
                    setIcon(ImageServer.getInstance().getImageIcon(expanded ? "16x16/colored/folder_format-adapter_open_16.png" : "16x16/colored/folder_format-adapter_closed_16.png"));
            case "Workflow Controls" ->
                    setIcon(ImageServer.getInstance().getImageIcon(expanded ? "16x16/colored/folder_workflow-controls_open_16.png" : "16x16/colored/folder_workflow-controls_closed_16.png"));
            case "Utilities" ->
                    setIcon(ImageServer.getInstance().getImageIcon(expanded ? "16x16/colored/folder_utilities_open_16.png" : "16x16/colored/folder_utilities_closed_16.png"));
            case "Data Converter" ->
                    setIcon(ImageServer.getInstance().getImageIcon(expanded ? "16x16/colored/folder_data-converter_open_16.png" : "16x16/colored/folder_data-converter_closed_16.png"));
            case "System Connector" ->
                    setIcon(ImageServer.getInstance().getImageIcon(expanded ? "16x16/colored/folder_system-connector_open_16.png" : "16x16/colored/folder_system-connector_closed_16.png"));
            // Same rule as for leaves: any label outside the five groups aborts rendering with an
            // exception.
            default -> throw new IllegalStateException("Unexpected value: " + nodeVal);
        }
    }
}
