/*
 * Select-all action, bound to Ctrl+A and labelled from the language strings, that selects every
 * node of the tree a subclass supplies through getBaseTree.
 */
package com.velnonex.ibis.configuration.ui.tree.actions;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.tree.AbstractBaseTree;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Implementation of a "Select all" action for all {@link AbstractBaseTree}
 * implementations.
 *
 * @param <T>
 *          any {@link DefaultMutableTreeNode} instance.
 */
public abstract class SelectAllNodesAction<T extends DefaultMutableTreeNode> extends AbstractToolsetAction {
  
  private final KeyStroke selectAllKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_A,KeyEvent.CTRL_MASK);
  
  public SelectAllNodesAction() {
    super(BasePanel.getLangString("SelectAll"));
    
    setAcceleratorKey(selectAllKeyStroke);
  }
  
  @Override
  public void perform(ActionEvent e) throws VelnonexException {
    getBaseTree().selectAll();
  }

  @Override
  public boolean canPerform() {
    // Enabled only when the inherited checks pass and a tree with a root node exists, so selectAll
    // never runs on a missing or empty tree.
    if (super.canPerform()) {
      return getBaseTree() != null && getBaseTree().getRootNode() != null;
    }
    return false;
  }
  
  /**
   * True only for trees that allow more than one selected node; a missing tree gives false.
   */
  public boolean canUseSelection() {
    return getBaseTree() != null && getBaseTree().isSingleSelection() == false;
  }
  
  public abstract AbstractBaseTree<T> getBaseTree();
}
