package com.velnonex.ibis.configuration.ui.tree.actions;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.tree.AbstractBaseTree;
import com.velnonex.ibis.configuration.ui.tree.TreeUIUtil;
import com.velnonex.ibis.configuration.ui.tree.TreeUtil;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.IconConstants;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowTreeNode;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

/**
 *
 * Default implementation for deleting currently selected nodes.
 *
 */
public abstract class DeleteTreeNodesAction<T extends DefaultMutableTreeNode> extends AbstractToolsetAction {

    /**
     * Delete with no modifier. It is public so other components can bind the same key.
     */
    public static final KeyStroke DELETE_KEYSTROKE = KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0);

    /**
     * Default constructor using the default action name and icon.
     *
     */
    public DeleteTreeNodesAction() {
        this(BasePanel.getLangString("IBISTableDelete")); //$NON-NLS-1$
    }

    /**
     * Allows to specify an alternative name for the action.
     * The default action icons is used.
     *
     * @param name - The name of the action to be used
     */
    public DeleteTreeNodesAction(String name) {
        super(name, ImageServer.getInstance().getImageIcon(IconConstants.CONTEXT_MENU_DELETE_16));
        setAcceleratorKey(DELETE_KEYSTROKE);
    }

    /**
     * Unlike the String constructor, this one sets no accelerator key.
     */
    public DeleteTreeNodesAction(StringBuilder name) {
        super(name.toString(), ImageServer.getInstance().getImageIcon(IconConstants.CONTEXT_MENU_DELETE_16));
    }



    @Override
    public void perform(ActionEvent event) throws VelnonexException {
        // Deletion happens only on OK. Any other answer, including closing the dialog, leaves the
        // tree unchanged.
        int cancel = IBISMessage.getInstance().showQuestion(getDeleteQuestion() );
        if (cancel == JOptionPane.OK_OPTION) {
            doDeletion();
        }
    }

    @Override
    public boolean canPerform() {
        if (super.canPerform()) {
            return getBaseTree().getSelectedNodeCount() > 0;
        }
        return false;
    }

    /**
     * Performs delete of currently selected node in tree.
     */
    protected void doDeletion() throws VelnonexException {
        // An empty list does nothing, and the list must not be null.
        List<T> selectedNodes = getNodesToDelete();
        if (!selectedNodes.isEmpty()) {
            // remember the selected paths to pass them on after deletion
            TreePath[] paths = getBaseTree().getSelectionPaths();

            // Computed before deleteNodes, while the nodes still have their parents and positions.
            T nodeToSelectAfterDeletion = getNodeToSelectAfterDeletion(selectedNodes);

            // If beforeDeletion throws VelnonexException, nothing is deleted and the selection is
            // not changed.
            beforeDeletion(selectedNodes);
            deleteNodes(selectedNodes);
            // The paths captured before deletion can point at nodes that are no longer in the
            // tree.
            deletionDone(paths);

            // The selection is set last so that it applies to the tree after deletion.
            selectNodeAfterDeletion(nodeToSelectAfterDeletion);

        }
    }

    /**
     * Override to delete a different set of nodes than the current selection.
     */
    protected List<T> getNodesToDelete() {
        return getBaseTree().getSelectedNodes();
    }

    /**
     * Selects the node to be selected after delete of some other node.
     * @param nodeToSelectAfterDeletion node to be selected after deletion is done
     */
    public void selectNodeAfterDeletion(T nodeToSelectAfterDeletion) {
        // reset selections
        getBaseTree().clearSelection();
        // ensure node is visible and selected
        TreeUIUtil.selectAndScrollTo(getBaseTree(), nodeToSelectAfterDeletion);
        if (getBaseTree().getSelectedNodeCount() == 0) {
            // make something selected if no selection
            getBaseTree().showTreeNode();
        }
    }

    /**
     * Returns the node to be selected after the delete is done.
     * When deleting nodes from the tree this node is selected to ensure keyboard navigation within the tree.
     *
     * @param selectedNodes nodes to base calculation on
     * @return the node which is supposed to be selected after deletion is done or null
     */
    public T getNodeToSelectAfterDeletion(List<T> selectedNodes) {

        if (selectedNodes == null || selectedNodes.isEmpty()) {
            return null;
        }

        if (selectedNodes.size() == 1) {
            return getNodeToSelectAfterDeletion(selectedNodes.get(0));
        }

        if (TreeUtil.havingSameParent(selectedNodes)) {
            T parent = (T) selectedNodes.get(0).getParent();
            // For example, take a parent P with children A, B, C and D. Deleting [A, B, C, D]
            // selects P, deleting [B, C] selects A (B is not first, so the walk goes back), and
            // deleting [A, B] selects C.
            if (parent.getChildCount() == selectedNodes.size()) {
                return parent;
            }

            T node = selectedNodes.get(0);
            T child = node;
            // The walk direction depends on the first list entry, not on sibling order. Running
            // past the first or last child returns null.
            int idx = parent.getIndex(node);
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

        // With mixed parents, the selection is based on the node that is the parent of the others.
        if (TreeUtil.containsParentOfOtherNodes(selectedNodes)) {
            T parentNode = (T) TreeUtil.getParentOfOtherNodes(getBaseTree(), selectedNodes);
            return getNodeToSelectAfterDeletion(parentNode);
        }
        return null;

    }

    /**
     * Returns the node to be selected after the delete is done.
     * When deleting a node from the tree this node is selected to ensure keyboard navigation within the tree.
     *
     * @param selectedNode node which was or is supposed to be deleted
     * @return the node which is supposed to be selected after deletion is done
     */
    public T getNodeToSelectAfterDeletion(T selectedNode) {
        if (selectedNode == null) {
            return null;
        }

        @SuppressWarnings("unchecked")
        T parentNode = (T) selectedNode.getParent();
        if (parentNode != null) {
            int idx = parentNode.getIndex(selectedNode);
            // -1 means the node is not among its parent's children, and then nothing is chosen.
            if (idx == -1) {
                return null;
            }
            if (idx == 0) {
                // The only child falls back to the parent, the first of several to its next
                // sibling, and any other child to its previous sibling. The root, having no
                // parent, returns null.
                if (parentNode.getChildCount() == 1) {
                    return parentNode;
                }
                @SuppressWarnings("unchecked")
                T node = (T) parentNode.getChildAfter(selectedNode);
                return node;
            } else {
                @SuppressWarnings("unchecked")
                T node = (T) parentNode.getChildBefore(selectedNode);
                return node;
            }
        } else {
            return parentNode;
        }
    }

    /**
     * Returns delete question to ask for what is supposed to be deleted.
     *
     * @return delete question
     */
    public String getDeleteQuestion() {
        // A single selection names the node through toString. Otherwise the generic plural
        // question is used.
        if (getBaseTree().getSelectedNodeCount() == 1) {
            return BasePanel.getLangString("IBISListDelete.Entry.Question", //$NON-NLS-1$
                    new String[]{getBaseTree().getSelectedNode().toString()});
        } else {
            return BasePanel.getLangString("IBISListDelete.Entries.Question"); //$NON-NLS-1$
        }
    }

    /**
     * Called before the deletion of the given nodes. Does nothing by default.
     *
     * @param selectedNodes - The list of <code>TreeNode</code>
     * @throws VelnonexException - If something went wrong.
     */
    public void beforeDeletion(List<T> selectedNodes) throws VelnonexException {
    }

    /**
     * Called by {@link #doDeletion()}.
     * This method allows to delete multiple nodes at a time.
     *
     * By default it calls {@link TreeUtil#deleteTreeNodes(AbstractBaseTree, List)} with the currently selected nodes.
     */
    public void deleteNodes(List<T> selectedNodes) {
        // Override to delete several nodes in one step in a way other than TreeUtil.
        TreeUtil.deleteTreeNodes(getBaseTree(), selectedNodes);
    }

    /**
     * Called by <code>doDeletion</code>.
     * Allows other UI components to adopt after the deletion.
     *
     * @param paths - The paths that were selected before deletion
     */
    public void deletionDone(TreePath[] paths) {
    }


    /**
     * Returns the tree from which the selected node has been selected
     * @return the current tree for the UI
     */
    public abstract AbstractBaseTree<T> getBaseTree();

    /**
     *
     * Verifies the availability of a given node after deleting a list of given nodes.
     *
     * @param nodeToSelect The node to check
     * @param nodesToDelete The list of nodes to be deleted
     * @return <code>true</code> if deleting can't have an effect on the <code>nodeToSelect</code>.
     */
    protected boolean isNodeAvailableAfterDeletion(WorkflowTreeNode nodeToSelect, List<WorkflowTreeNode> nodesToDelete) {
        // Null gives false. Otherwise the result is false only when nodesToDelete has as many
        // entries as nodeToSelect has children and nodeToSelect is their parent. nodesToDelete
        // must not be null when nodeToSelect is set.
        if (nodeToSelect != null) {
            if (nodeToSelect.getChildCount() != nodesToDelete.size()
                    || !TreeUtil.isParentOfNodes(nodeToSelect, nodesToDelete)) {
                return true;
            }
        }
        return false;
    }
}
