/*
 * Mouse handling for checkbox trees. A left press on an editable CheckBoxTreeNode's checkbox
 * toggles it. A right release opens a menu with select-all and deselect-all. After a toggle, the
 * model is told that the node and each of its ancestors changed, so parent renderings refresh too.
 * The tree's model must be a DefaultTreeModel, because both the toggle and the menu actions cast
 * it. The menu actions work from the root of the selected path, so they act on the whole tree, not
 * on the row that was clicked.
 */
package com.velnonex.ibis.configuration.compare.tree.comparetype;

import com.velnonex.ibis.configuration.ui.ISPopupMenu;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.trees.CheckBoxTreeCellRenderer;
import com.velnonex.ibis.configuration.utils.trees.CheckBoxTreeNode;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Enumeration;

import javax.swing.AbstractAction;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class CompareTypeCheckBoxListener extends MouseAdapter
{
  protected JTree myTree;

  public CompareTypeCheckBoxListener(JTree tree)
  {
    this.myTree = tree;
  }

  public void mousePressed(MouseEvent e)
  {
    if (SwingUtilities.isLeftMouseButton(e))
    {
      // A click below the last row gives row -1, and getPathForRow then returns null, so the press
      // is ignored.
      final int row = this.myTree.getRowForLocation(e.getX(), e.getY());
      final TreePath path = this.myTree.getPathForRow(row);
      if ((path == null) || (!(path.getLastPathComponent() instanceof CheckBoxTreeNode))) return;

      final CheckBoxTreeNode treeNode = (CheckBoxTreeNode)path.getLastPathComponent();
      // Non-editable nodes cannot be toggled by clicking.
      if (!(treeNode.isEditable())) {
        return;
      }
      handleMouseClick(e, path, treeNode, row);
    }
  }

  private void handleMouseClick(MouseEvent e, TreePath path, CheckBoxTreeNode treeNode, int row) {
    Rectangle r = this.myTree.getPathBounds(path);

    // The cell is rendered here only to learn where the checkbox sits inside it; nothing is
    // painted.
    Component comp = this.myTree.getCellRenderer().getTreeCellRendererComponent(this.myTree, treeNode, treeNode.isSelected(), false, treeNode.isLeaf(), row, true);

    if ((comp instanceof CheckBoxTreeCellRenderer))
    {
      CheckBoxTreeCellRenderer renderer = (CheckBoxTreeCellRenderer)comp;
      // Converts the click to cell-relative x. Example: the cell starts at 40 and the click is at
      // 50, so x is 10. A checkbox at 0 with a preferred width of 16 gives 0 < 10 < 16, so the
      // node toggles.
      int x = e.getX() - r.x;

      if ((x > renderer.getCheckBox().getX()) && (x < renderer.getCheckBox().getPreferredSize().width)) {
        boolean isSelected = !treeNode.isSelected();
        treeNode.setSelected(isSelected);
        // Checking a node in recursive selection mode also expands it so its children are visible;
        // unchecking leaves it as is.
        if ((treeNode.getSelectionMode() == CheckBoxTreeNode.RECURSIVE_SELECTION) && (isSelected)) {
          this.myTree.expandPath(path);
        }
        changeNode(treeNode);

        // The root row gets a full revalidate and repaint on top of the model notification.
        if (row == 0)
        {
          this.myTree.revalidate();
          this.myTree.repaint();
        }
      }
    }
  }

  public void mouseReleased(MouseEvent e) {
    if (SwingUtilities.isRightMouseButton(e))
    {
      TreePath path = this.myTree.getPathForLocation(e.getX(), e.getY());
      if (path == null) {
        return;
      }
      // An already-selected row keeps the current multi-selection; otherwise the selection moves
      // to the row under the pointer.
      if (!this.myTree.isPathSelected(path)) {
        this.myTree.setSelectionPath(path);
      }
      treePopup(e);
    }
  }

  private void changeNode(TreeNode treeNode)
  {
    ((DefaultTreeModel)this.myTree.getModel()).nodeChanged(treeNode);

    // Walks upward, notifying the model for each node, and stops at the root, whose parent is
    // null.
    if ((treeNode.getParent() == null) || (!(treeNode instanceof CheckBoxTreeNode))) {
      return;
    }
    if (((CheckBoxTreeNode)treeNode).getParent() == null) {
      return;
    }
    changeNode(((CheckBoxTreeNode)treeNode).getParent());
  
}

  public void treePopup(MouseEvent e)
  {
    // The path is not null here, because mouseReleased already checked the same point before
    // calling.
    TreePath path = this.myTree.getPathForLocation(e.getX(), e.getY());
    CheckBoxTreeNode node = (CheckBoxTreeNode)path.getLastPathComponent();
    ISPopupMenu popup = new ISPopupMenu();
    // Both items are enabled only when the node under the pointer is editable.
    popup.addActionMenuItem(new ActivateAllAction(this.myTree), node.isEditable());
    popup.addActionMenuItem(new DeactivateAllAction(this.myTree), node.isEditable());

    popup.show(this.myTree, e.getX(), e.getY());
  }

  public static class ActivateAllAction extends AbstractAction {
    private JTree tree;

    public ActivateAllAction(JTree tree) {
      super(BasePanel.getLangString("CheckBoxTreeSelectAll"));
      this.tree = tree;
    }

    public void actionPerformed(ActionEvent e) {
      // Component 0 is the root, so every editable checkbox node in the tree is selected. A
      // selection path must exist, which mouseReleased ensures.
      DefaultMutableTreeNode node = (DefaultMutableTreeNode)this.tree.getSelectionPath().getPathComponent(0);
      if ((node instanceof CheckBoxTreeNode) && (((CheckBoxTreeNode)node).isEditable())) {
        ((CheckBoxTreeNode)node).setSelected(true);
      }
      // The depth-first enumeration includes the root itself. Non-checkbox and non-editable nodes
      // are skipped.
      Enumeration<TreeNode> enumeration = node.depthFirstEnumeration();
      for (; enumeration.hasMoreElements(); ) {
        Object obj = enumeration.nextElement();
        if (!(obj instanceof CheckBoxTreeNode)) {
          continue;
        }
        if (!(((CheckBoxTreeNode)obj).isEditable())) {
          continue;
        }
        ((CheckBoxTreeNode)obj).setSelected(true);
      }
      ((DefaultTreeModel)this.tree.getModel()).nodeChanged(node);
    }
  }

  public static class DeactivateAllAction
    extends AbstractAction
  {
    private JTree tree;

    public DeactivateAllAction(JTree tree)
    {
      super(BasePanel.getLangString("CheckBoxTreeDeselectAll"));
      this.tree = tree;
    }

    public void actionPerformed(ActionEvent e) {
      // Mirror of the select-all action: it starts from the root of the selected path and clears
      // every editable checkbox node.
      DefaultMutableTreeNode node = (DefaultMutableTreeNode)this.tree.getSelectionPath().getPathComponent(0);
      if ((node instanceof CheckBoxTreeNode) && 
        (((CheckBoxTreeNode)node).isEditable())) {
        ((CheckBoxTreeNode)node).setSelected(false);
      }

      Enumeration<TreeNode> enumeration = node.depthFirstEnumeration();
      while (enumeration.hasMoreElements())
      {
        Object obj = enumeration.nextElement();
        if (!(obj instanceof CheckBoxTreeNode)) {
          continue;
        }
        if (!(((CheckBoxTreeNode)obj).isEditable()))
        {
          continue;
        }((CheckBoxTreeNode)obj).setSelected(false);
      }
      ((DefaultTreeModel)this.tree.getModel()).nodeChanged(node);
    }
  }
}
