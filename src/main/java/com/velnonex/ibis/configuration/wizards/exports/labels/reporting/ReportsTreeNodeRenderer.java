/*
 * Tree cell renderer that puts a checkbox in front of the label drawn by the standard
 * ReportTreeNodeRenderer. For user, folder and report nodes it returns itself, a left-aligned
 * panel holding the checkbox and that label, with the box ticked to match the node's selected
 * state; any other value gets the plain label.
 */
package com.velnonex.ibis.configuration.wizards.exports.labels.reporting;

import com.velnonex.ibis.configuration.statistic.reporttree.FolderTreeNode;
import com.velnonex.ibis.configuration.statistic.reporttree.ReportTreeNode;
import com.velnonex.ibis.configuration.statistic.reporttree.ReportTreeNodeRenderer;
import com.velnonex.ibis.configuration.statistic.reporttree.UserTreeNode;
import com.velnonex.ibis.configuration.utils.Colors;
import com.velnonex.ibis.configuration.utils.trees.CheckBoxTreeCellRenderer;
import com.velnonex.ibis.configuration.utils.trees.CheckBoxTreeNode;

import java.awt.Component;
import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.UIManager;

public class ReportsTreeNodeRenderer
    extends JPanel
    implements CheckBoxTreeCellRenderer {

  /**
   * One checkbox is reused for every row, as Swing renderers paint one cell at a time, so its
   * state is reset on each call.
   */
  private JCheckBox checkBox;
  private ReportTreeNodeRenderer rtnr;

  public ReportsTreeNodeRenderer() {
    super(new FlowLayout(FlowLayout.LEFT, 0, 0));

    rtnr = new ReportTreeNodeRenderer();
    setBackground(UIManager.getColor("Tree.textBackground"));
    checkBox = new JCheckBox();
    checkBox.setBorder(BorderFactory.createEmptyBorder(2, 0, 2, 4));
    checkBox.setBackground(Colors.backgroundColor);

  }

  @Override
  public JCheckBox getCheckBox() {
    return checkBox;
  }

  /* (non-Javadoc)
   * @see com.velnonex.ibis.configuration.utils.trees.CheckBoxTreeCellRenderer#getTreeCellRendererComponent(javax.swing.JTree, java.lang.Object, boolean, boolean, boolean, int, boolean)
   */
  @Override
  public Component getTreeCellRendererComponent(JTree tree,
                                                Object value,
                                                boolean selected,
                                                boolean expanded,
                                                boolean leaf, int row,
                                                boolean hasFocus)
  {

    Component comp = rtnr.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);

    // These three types are cast to CheckBoxTreeNode below, so each must be one; any other value
    // falls through to the delegate's component.
    if(value instanceof UserTreeNode || value instanceof FolderTreeNode || value instanceof ReportTreeNode)
    {
      CheckBoxTreeNode node = (CheckBoxTreeNode) value;

      checkBox.setSelected( node.isSelected());
      checkBox.setEnabled(true);

      // The panel is emptied before each render so the checkbox and the freshly returned label are
      // its only children, in that order.
      removeAll();
      add(checkBox);
      add(comp);

      return this;
    }else {
      return comp;
    }


  }
}
