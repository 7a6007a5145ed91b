/*
 * Read-only Swing tree that shows rule templates: it installs a RuleTemplateTreeModel and a
 * renderer that draws each node as a dark red label with an XML element icon on striped rows. The
 * three action getters return null, so the tree offers no append, delete or edit action.
 */
package com.velnonex.ibis.configuration.ruleeditor.wizards.newrule.tree;

import com.velnonex.ibis.configuration.ui.tree.AbstractBaseTree;
import com.velnonex.ibis.configuration.ui.tree.actions.AppendTreeNodeAction;
import com.velnonex.ibis.configuration.ui.tree.actions.DeleteTreeNodesAction;
import com.velnonex.ibis.configuration.ui.tree.actions.EditTreeNodeAction;
import com.velnonex.ibis.configuration.utils.GfxUtil;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.utils.multicolorlabel.MultiColorLabel;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTree;
import javax.swing.tree.TreeCellRenderer;

public class RuleTemplateTree extends AbstractBaseTree<RuleTemplateTreeNode> {

    /**
     * One renderer instance serves every cell: each call resets text, icon, foreground and
     * background on the same label and returns it, so no state carries over from the previous
     * cell.
     */
    private class RuleTemplateTreeCellRenderer extends MultiColorLabel implements TreeCellRenderer {
        private final Color sourceTreeColor = new Color(110, 0, 0); //red
        private final Color sourceTreeBackroundColor = Color.WHITE;

        public Component getTreeCellRendererComponent(JTree tree, Object value,
                boolean selected, boolean expanded, boolean leaf, int row,
                boolean hasFocus) {
            // Both shades are derived from the white background: slightly darker for even rows,
            // darker still for the selected row.
            Color secondBackground = GfxUtil.changeBrightness(sourceTreeBackroundColor, -15);
            Color backgroundSelectionColor = GfxUtil.changeBrightness(sourceTreeBackroundColor, -35);
            Color backgroundNonSelectionColor = sourceTreeBackroundColor;
            // The label text comes from the node's toString, so each node subclass decides what
            // the tree shows.
            setText(value.toString());
            setIcon(ImageServer.getInstance().getImageIcon("16x16/colored/xml_element_16.png"));
            setForeground(sourceTreeColor);
            // Selection wins over striping; otherwise even rows (0, 2, 4) get the darker shade and
            // odd rows stay plain white.
            if(selected) {
                setBackground(backgroundSelectionColor);
            }else if(row%2==0){
                setBackground(secondBackground);
            }else {
                setBackground(backgroundNonSelectionColor);
            }
            return this;
        }
    }

    public RuleTemplateTree() {
        super(false, false, false, false);
        setTreeModel(new RuleTemplateTreeModel());
        setCellRenderer(new RuleTemplateTreeCellRenderer());
    }

    @Override
    public AppendTreeNodeAction<RuleTemplateTreeNode> getAppendNodeAction() {
        return null;
    }

    @Override
    public DeleteTreeNodesAction<RuleTemplateTreeNode> getDeleteSelectedNodesAction() {
        return null;
    }

    @Override
    public EditTreeNodeAction<RuleTemplateTreeNode> getEditSelectedNodeAction() {
        return null;
    }

    @Override
    public String getComponentName() {
        return "RuleTemplate";
    }

}
