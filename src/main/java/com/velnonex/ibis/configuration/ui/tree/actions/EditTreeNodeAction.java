package com.velnonex.ibis.configuration.ui.tree.actions;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.tree.AbstractBaseTree;
import com.velnonex.ibis.configuration.ui.tree.TreeState;
import com.velnonex.ibis.configuration.ui.tree.TreeUIUtil;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IconConstants;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Base class for an edit action that can be applied to a tree node.
 * The {@link #editNode(DefaultMutableTreeNode)} method has to be implemented
 * by the actual subclass to perform the edit operation.
 * Note that you could thereby popup a modal dialog.
 */
public abstract class EditTreeNodeAction <T extends DefaultMutableTreeNode> extends AbstractToolsetAction {

    /**
     * Enter with no modifiers triggers the edit.
     */
    private final KeyStroke editNodeKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);

    public EditTreeNodeAction() {
        this(BasePanel.getLangString("Edit") + "...");
    }

    public EditTreeNodeAction(String name) {
        super(name, ImageServer.getInstance().getScaledImageIcon(IconConstants.CONTEXT_MENU_EDIT, 16, 16));
        setAcceleratorKey(editNodeKeyStroke);
    }

    /**
     * Relies on canPerform having ensured exactly one selected node; the tree state is captured
     * before editNode so it reflects the view the user saw.
     */
    @Override
    public void perform(ActionEvent e) throws VelnonexException {
        TreeState tsBefore = TreeUIUtil.saveTreeState(getBaseTree());

        T nodeToEdit = getBaseTree().getSelectedNode();
        editNode(nodeToEdit);

        // The node is reloaded even if editNode changed nothing.
        reloadTreeModelAndRestoreTreeState(tsBefore, nodeToEdit);
    }

    /**
     * Reloads the Tree model for the given tree node and restores the previous tree state.
     * Called by {@link #perform(ActionEvent)} after {@link #editNode(DefaultMutableTreeNode)}.
     */
    public void reloadTreeModelAndRestoreTreeState(TreeState treeState, T nodeToEdit) {
        // Reloading this node's structure can collapse its subtree in the view, which is why the
        // saved state is applied right after.
        getBaseTree().getTreeModel().reload(nodeToEdit);

        TreeUIUtil.restoreTreeState(getBaseTree(), treeState);
    }

    /**
     * Enabled only when the inherited check passes and exactly one node is selected; zero or
     * several selected nodes disable editing.
     */
    @Override
    public boolean canPerform() {
        if (super.canPerform()) {
            return isSingleTreeNodeSelected();
        }
        return false;
    }

    /**
     * Is a single tree node currently selected?
     */
    protected boolean isSingleTreeNodeSelected() {
        return getBaseTree().getSelectedNodeCount() == 1;
    }

    /**
     * Runs between the state capture and the reload in perform; it may block, for example with a
     * modal dialog.
     */
    public abstract void editNode(T nodeToEdit) throws VelnonexException;

    public abstract AbstractBaseTree<T> getBaseTree();

}
