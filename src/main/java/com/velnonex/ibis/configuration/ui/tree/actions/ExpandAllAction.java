/*
 * Expands the selected node and its descendants in the tree given to the constructor. perform
 * reads the single selected node, builds a processor with getExpandProcessor, and passes both to
 * expand. expand expands each node the processor accepts and then visits that node's children in
 * index order. A node the processor rejects is not expanded and not descended into, so its whole
 * subtree stays as it was.
 */
package com.velnonex.ibis.configuration.ui.tree.actions;

import com.velnonex.ibis.configuration.module.ModuleTreeNode;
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
public class ExpandAllAction<T extends DefaultMutableTreeNode> extends AbstractToolsetAction {

	private static final ImageIcon ICON = ImageServer.getInstance().getScaledImageIcon("16x16/colored/context-menu_expand_16.png", 16,16);
	private final AbstractBaseTree<T> workflowTree;

	public ExpandAllAction(AbstractBaseTree<T> tree){
		super(BasePanel.getLangString("XmlTreeExpand"), ICON);
		this.workflowTree = tree;
	    // Ctrl plus the apostrophe key; ExpandAllDetailsAction binds the same key with Shift
	    // added.
	    setAcceleratorKey(KeyStroke.getKeyStroke('\'', InputEvent.CTRL_DOWN_MASK));
	}

	public AbstractBaseTree<T> getBaseTree() {
        return workflowTree;
    }


    @Override
	public void perform(ActionEvent e) throws VelnonexException {
		T node = getBaseTree().getSelectedNode();
		// With no selection there is nothing to expand, and expand never receives null.
		if (node == null) {
		    return;
		}
		expand(node, getExpandProcessor());
	}

	protected TreeNodeProcessor<T> getExpandProcessor() {
        return new TreeNodeProcessor<T>() {
            @Override
            public boolean accepts(T treeNode) {
                // perform recursively expand only if its a real node (has children) and not a leaf (has an own entry in the tree)
                if (treeNode instanceof ModuleTreeNode) {
                    // A ModuleTreeNode whose isModule is true is rejected, so it and everything
                    // below it stay unexpanded. Any other non-null node is accepted.
                    return !((ModuleTreeNode)treeNode).isModule();
                }
                return treeNode != null;
            }
        };
    }

    @Override
	public boolean canPerform() {
		if (super.canPerform()) {
		    // Exactly one node must be selected, and it must have children; a leaf has nothing to
		    // expand.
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
        if (processor.accepts(node)) {
          // The path runs from the root to this node, and the node is expanded before its children
          // are visited.
          getBaseTree().expandPath(new TreePath(node.getPath()));

          for (int i = 0; i < node.getChildCount(); i++) {
            @SuppressWarnings("unchecked")
            T workflow = (T) node.getChildAt(i);
            expand(workflow, processor);
          }
      }
    }

}
