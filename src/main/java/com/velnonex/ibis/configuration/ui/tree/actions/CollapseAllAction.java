/*
 * Collapses the single selected non-leaf node and every node below it in the tree that subclasses
 * supply, and binds the action to Ctrl+Left. canPerform allows it only for exactly one selected
 * node that has children. perform recurses through the descendants and collapses each path only
 * after its children are done.
 */
package com.velnonex.ibis.configuration.ui.tree.actions;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.tree.AbstractBaseTree;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

/**
 * 
 * Action that collapses all subtrees under the selected node
 * 
 */
public abstract class CollapseAllAction<T extends DefaultMutableTreeNode> extends AbstractToolsetAction {

    private final KeyStroke collapseAllKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, KeyEvent.CTRL_MASK);

    public CollapseAllAction() {
        super(BasePanel.getLangString("XmlTreeCollapse"),
                ImageServer.getInstance().getScaledImageIcon("16x16/colored/context-menu_collapse_16.png", 16, 16));
        setAcceleratorKey(collapseAllKeyStroke);
    }

    @Override

    public void perform(ActionEvent event) throws VelnonexException {
        T selectedNode = getBaseTree().getSelectedNode();
        // With no selection the action does nothing.
        if (selectedNode == null) {
            return;
        }
        collapse(selectedNode);
    }

    @Override
    public boolean canPerform() {
        // A count of exactly one is required, and leaves are excluded because a leaf has nothing
        // to collapse.
        if (super.canPerform() && getBaseTree().getSelectedNodeCount() == 1) {
            T selectedNode = getBaseTree().getSelectedNode();
            if (selectedNode != null) {
                return !selectedNode.isLeaf();
            }
        }
        return false;
    }

    private void collapse(T nodeToCollapse) {
        // collapse the children bottom up before the node itself
        for (int i = nodeToCollapse.getChildCount() - 1; i >= 0; i--) {
            // Unchecked cast: every child is assumed to be of the same node type T.
            T child = (T) nodeToCollapse.getChildAt(i);
            collapse(child);
        }
        // Because the descendants were collapsed first, expanding this node again later shows its
        // children collapsed instead of restoring their earlier expanded state.
        getBaseTree().collapsePath(new TreePath(nodeToCollapse.getPath()));
    }

    public abstract AbstractBaseTree<T> getBaseTree();

}
