/*
 * Draws a tree cell as a checkbox followed by the component that WorkflowTreeNodeRenderer produces
 * for the same node. For a WorkflowTreeNode the checkbox mirrors the node's selected flag, and the
 * delegate's component replaces the previous one inside this panel, which is then returned. The
 * checkbox is exposed through the CheckBoxTreeCellRenderer interface.
 */
package com.velnonex.ibis.configuration.wizards.exports.labels.diagram;

import com.velnonex.ibis.configuration.utils.Colors;
import com.velnonex.ibis.configuration.utils.trees.CheckBoxTreeCellRenderer;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowTreeNode;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowTreeNodeRenderer;

import java.awt.Component;
import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.UIManager;

public class DiagramsTreeNodeRenderer extends JPanel implements CheckBoxTreeCellRenderer {

    private WorkflowTreeNodeRenderer workflowTreeNodeRenderer;
    private JCheckBox checkBox;
    private Component comp;

    public DiagramsTreeNodeRenderer() {
        // Zero gaps in a left-aligned flow keep the checkbox flush against the node's icon and
        // text.
        super(new FlowLayout(FlowLayout.LEFT, 0, 0));
        this.setBackground(UIManager.getColor("Tree.textBackground"));

        this.workflowTreeNodeRenderer = new WorkflowTreeNodeRenderer();
        checkBox = new JCheckBox();
        checkBox.setBorder(BorderFactory.createEmptyBorder(2, 0, 2, 4));
        checkBox.setBackground(Colors.backgroundColor);
        add(checkBox);
        add(comp = new JLabel());
    }

    @Override
    public JCheckBox getCheckBox() {
        return checkBox;
    }

    @Override
    public Component getTreeCellRendererComponent(
            JTree tree, Object value,
            boolean sel,
            boolean expanded,
            boolean leaf, int row,
            boolean hasFocus) {

        // The delegate runs for every value, so the icon, text and selection colors always come
        // from the standard workflow renderer.
        Component renderedWorkflowTreeNode = this.workflowTreeNodeRenderer.getTreeCellRendererComponent(tree, value, sel,
                expanded, leaf, row, hasFocus);

        if (value instanceof WorkflowTreeNode) {
            WorkflowTreeNode node = (WorkflowTreeNode)value;

            checkBox.setSelected(node.isSelected());
            checkBox.setEnabled(true);

            // Node displayed is a different object now, update the object
            remove(comp);
            comp = renderedWorkflowTreeNode;
            add(renderedWorkflowTreeNode);
            return this;
        }
        return comp;
    }
}
