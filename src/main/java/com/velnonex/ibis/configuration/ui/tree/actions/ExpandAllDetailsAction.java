/*
 * Expands the selected node and every node beneath it, skipping none, in the tree that subclasses
 * supply through getBaseTree. perform reads the single selected node and passes it to expand.
 * expand expands that node's root-to-node path, then recurses depth first into each child in index
 * order. canPerform enables the action only when exactly one non-leaf node is selected.
 */
package com.velnonex.ibis.configuration.ui.tree.actions;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.TreeNodeProcessor;
import com.velnonex.ibis.configuration.ui.tree.AbstractBaseTree;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;

import javax.swing.ImageIcon;
import javax.swing.KeyStroke;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

/**
 * Expands all the levels of the tree, beginning with the currently selected node
 */
public abstract class ExpandAllDetailsAction<T extends DefaultMutableTreeNode> extends AbstractToolsetAction {

    private static final ImageIcon ICON = ImageServer.getInstance().getScaledImageIcon("16x16/colored/context-menu_expand_16.png", 16,16);
    /**
     * Ctrl+Shift plus the apostrophe key, which is ExpandAllAction's key with Shift added.
     */
    private final KeyStroke expandAllDetailsKeyStroke = KeyStroke.getKeyStroke('\'', InputEvent.CTRL_MASK|InputEvent.SHIFT_MASK);

	public ExpandAllDetailsAction(){
		super(BasePanel.getLangString("XmlTreeExpandAllDetails"), ImageServer.getInstance().getScaledImageIcon("16x16/colored/context-menu_expand_16.png", 16,16));
		setAcceleratorKey(expandAllDetailsKeyStroke);
	}

	@Override
	public void perform(ActionEvent e) throws VelnonexException {
		T node = getBaseTree().getSelectedNode();
		// With no selection there is nothing to expand, and expand would fail on a null node's
		// getPath.
		if (node == null) {
            return;
        }
		expand(node, getExpandProcessor());
	}

    protected TreeNodeProcessor<T> getExpandProcessor() {
        return new TreeNodeProcessor<T>() {
            @Override
            public boolean accepts(T treeNode) {
                // full recursive expand
                return treeNode != null;
            }
        };
    }

    @Override
    public boolean canPerform() {
        if (super.canPerform()) {
            if (getBaseTree().getSelectedNodeCount() != 1) {
                return false;
            }
            T selectedNode = getBaseTree().getSelectedNode();
            if (selectedNode != null) {
                return !selectedNode.isLeaf();
            }
        }
        return false;
    }

    private void expand(T node, TreeNodeProcessor<T> processor) {
        if (processor == null) {
            return;
        }

      // Every node reached, leaf or not, has its path expanded. For a leaf the child loop below
      // runs zero times, which ends the recursion.
      getBaseTree().expandPath(new TreePath(node.getPath()));

      for (int i = 0; i < node.getChildCount(); i++) {
        @SuppressWarnings("unchecked")
        T workflow = (T) node.getChildAt(i);
        expand(workflow, processor);
      }
    }

    /**
     * Subclasses supply the tree whose selection is read and whose paths are expanded.
     */
    public abstract AbstractBaseTree<T> getBaseTree();
}
