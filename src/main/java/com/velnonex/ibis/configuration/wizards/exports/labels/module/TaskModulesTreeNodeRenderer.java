/*
 * A tree cell renderer that puts a checkbox in front of the normal module rendering. Each call
 * lets ModuleTreeNodeRenderer draw the cell. For a ModuleTreeNode, it sets the checkbox from
 * isSelected, swaps the previous rendered component for the new one and returns this panel. For
 * any other value, it returns the component kept from the previous call.
 */
package com.velnonex.ibis.configuration.wizards.exports.labels.module;

import com.velnonex.ibis.configuration.module.ModuleTreeNode;
import com.velnonex.ibis.configuration.module.ModuleTreeNodeRenderer;
import com.velnonex.ibis.configuration.utils.Colors;
import com.velnonex.ibis.configuration.utils.trees.CheckBoxTreeCellRenderer;

import java.awt.Component;
import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.UIManager;

/**
 * A Renderer for the {@link TaskModulesTree}
 * 
 * @see com.velnonex.ibis.configuration.utils.trees.CheckBoxTreeCellRenderer
 */
public class TaskModulesTreeNodeRenderer extends JPanel implements CheckBoxTreeCellRenderer
{
  /**
   * Delegate that draws the icon and text of the module.
   */
  private ModuleTreeNodeRenderer mtnr;

  private JCheckBox checkBox;

  /**
   * The component shown after the checkbox. It starts as an empty label, so the first remove in
   * getTreeCellRendererComponent has a child to take out.
   */
  private Component comp;

  public TaskModulesTreeNodeRenderer()
  {
    super(new FlowLayout(FlowLayout.LEFT, 0, 0));
    // Takes the tree background from the look and feel so that the panel blends with the tree.
    setBackground(UIManager.getColor("Tree.textBackground"));

    this.mtnr = new ModuleTreeNodeRenderer();

    this.checkBox = new JCheckBox();
    this.checkBox.setBorder(BorderFactory.createEmptyBorder(2, 0, 2, 4));
    this.checkBox.setBackground(Colors.backgroundColor);
    this.add(checkBox);

    add(comp = new JLabel());
  }

  @Override
  public JCheckBox getCheckBox()
  {
    return this.checkBox;
  }

  @Override
  public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf,
      int row, boolean hasFocus)
  {
    Component renderedModuleTreeNode = this.mtnr.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row,
        hasFocus);

    if (value instanceof ModuleTreeNode) {
      ModuleTreeNode node = (ModuleTreeNode) value;
      this.checkBox.setSelected(node.isSelected());
      this.checkBox.setEnabled(true);
      // Removing before adding keeps exactly two children: the checkbox and the current rendering.
      this.remove(comp);
      comp = renderedModuleTreeNode;
      this.add(renderedModuleTreeNode);
      return this;
    } else {
      return comp;
    }
  }
}
