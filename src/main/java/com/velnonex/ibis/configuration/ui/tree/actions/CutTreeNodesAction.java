package com.velnonex.ibis.configuration.ui.tree.actions;

import com.velnonex.ibis.configuration.ui.tree.TreeUIUtil;
import com.velnonex.ibis.configuration.ui.tree.TreeUtil;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IconConstants;
import com.velnonex.ibis.configuration.utils.ImageServer;

import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.KeyStroke;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Reuses the copy dispatch with the "cut" command. The selection helpers follow the same rules as
 * in DeleteTreeNodesAction.
 */
public abstract class CutTreeNodesAction<T extends DefaultMutableTreeNode> extends CopyTreeNodesAction<T> {

    private final KeyStroke cutKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_X, KeyEvent.CTRL_DOWN_MASK);

    public CutTreeNodesAction() {
        super(BasePanel.getLangString("Cut"), ImageServer.getInstance().getScaledImageIcon(IconConstants.CONTEXT_MENU_CUT, 16, 16)); //$NON-NLS-1$
        // Replaces the Ctrl+C accelerator that the superclass constructor set.
        setAcceleratorKey(cutKeyStroke);
    }

    @Override
    protected String getActionCommand() {
        return "cut"; //$NON-NLS-1$
    }

    /**
     * Returns the node to select after the currently selected nodes have been cut.
     */
    public T selectNodesAfterCut() {

        List<T> selectedNodes = getBaseTree().getSelectedNodes();

        if (!selectedNodes.isEmpty()) {

            getBaseTree().getSelectionPaths();

            // Must run while the selected nodes are still attached, because it reads their parents
            // and indexes.
            return getNodeToSelectAfterCut(selectedNodes);
        }
        return null;
    }

    /**
     * Returns the node to be selected after a list of nodes has been cut.
     * @param selectedNodes nodes to base calculation on
     * @return the node which is supposed to be selected after the cut
     */
    public T getNodeToSelectAfterCut(List<T> selectedNodes) {

        if (selectedNodes == null || selectedNodes.isEmpty()) {
            return null;
        }

        if (selectedNodes.size() == 1) {
            return getNodeToSelectAfterCut(selectedNodes.get(0));
        }

        if (TreeUtil.havingSameParent(selectedNodes)) {
            T parent = (T) selectedNodes.get(0).getParent();
            // If every child of the common parent is selected, the parent is chosen. The count
            // comparison expects each node only once in the list.
            if (parent.getChildCount() == selectedNodes.size()) {
                return parent;
            }

            T node = selectedNodes.get(0);
            T child = node;
            int idx = parent.getIndex(node);
            // The first list entry sets the direction. As the first child it walks forward,
            // otherwise backward, skipping selected siblings. If the walk runs past either end,
            // getChildAfter or getChildBefore yields null and null is returned.
            if (idx == 0) {
                do {
                    child = (T) parent.getChildAfter(child);
                } while (selectedNodes.contains(child));
            } else {
                do {
                    child = (T) parent.getChildBefore(child);
                } while (selectedNodes.contains(child));
            }
            return child;
        }

        // With mixed parents, the choice is made relative to the selected node that is the parent
        // of the others.
        if (TreeUtil.containsParentOfOtherNodes(selectedNodes)) {
            T parentNode = (T) TreeUtil.getParentOfOtherNodes(getBaseTree(), selectedNodes);
            return getNodeToSelectAfterCut(parentNode);
        }

        return null;
    }

    /**
     * Returns the node to be selected after a single node has been cut.
     * @param selectedNode node which was or is supposed to be deleted
     * @return the node which is supposed to be selected after the cut
     */
    public T getNodeToSelectAfterCut(T selectedNode) {
        if (selectedNode == null) {
            return null;
        }

        // The first child yields its next sibling, or the parent if it is the only child. Any
        // other child yields its previous sibling. A node without a parent yields null.
        T parentNode = (T) selectedNode.getParent();
        if (parentNode != null) {
            int idx = parentNode.getIndex(selectedNode);
            if (idx == -1) {
                return null;
            }
            if (idx == 0) {
                if (parentNode.getChildCount() == 1) {
                    return parentNode;
                }
                return (T) parentNode.getChildAfter(selectedNode);
            } else {
                return (T) parentNode.getChildBefore(selectedNode);
            }
        } else {
            return parentNode;
        }
    }

    /**
     * Selects the node to be be selected after a cut.
     * @param nodeToSelectAftercut node to be selected 
     */
    public void selectNodeAfterCut(T nodeToSelectAftercut) {
        // reset selections
        getBaseTree().clearSelection();
        // ensure node is visible and selected
        TreeUIUtil.selectAndScrollTo(getBaseTree(), nodeToSelectAftercut);
        // A null node leaves the selection empty after clearSelection, and this case covers it.
        if (getBaseTree().getSelectedNodeCount() == 0) {
            // make something selected if no selection
            getBaseTree().showTreeNode();
        }
    }

}
