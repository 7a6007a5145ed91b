/*
 * Moves the selected sibling nodes one position down among their parent's children through the
 * tree model, then selects them again and scrolls to them. canPerform allows the move only when
 * all selected nodes share one parent and none of them is already that parent's last child.
 * perform passes the selection to moveDown, which walks the list from its end.
 */
package com.velnonex.ibis.configuration.ui.tree.actions;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.tree.AbstractBaseTree;
import com.velnonex.ibis.configuration.ui.tree.TreeUIUtil;
import com.velnonex.ibis.configuration.ui.tree.TreeUtil;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.KeyStroke;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Moves the user selected nodes of the tree down by one position
 */
public abstract class MoveNodeDownAction <T extends DefaultMutableTreeNode> extends AbstractToolsetAction {

    private static final long serialVersionUID = 1L;

    private static final ImageIcon ICON = ImageServer.getInstance().getScaledImageIcon(Character.toString((char) 0xf354), 16, 16);

    protected MoveNodeDownAction() {
        super(BasePanel.getLangString("ConstraintsDiagram.action.moveRowDown"), ICON);
        setAcceleratorKey(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, InputEvent.ALT_DOWN_MASK));
    }

    @SuppressWarnings("unchecked")
    @Override
    public void perform(ActionEvent e) throws VelnonexException {
        List<T> nodesToMoveDown = getBaseTree().getSelectedNodes();
        moveDown(nodesToMoveDown);
    }

    protected void moveDown(List<T> nodesToMoveDown) {
        // Last to first: if the list is in tree order, siblings at indices 1 and 2 move as 2 to 3,
        // then 1 to 2, so the group keeps its order.
        for (int i = nodesToMoveDown.size() - 1; i >= 0; i--) {
            T node = nodesToMoveDown.get(i);
            getBaseTree().getTreeModel().moveDown(node);
        }
        // The same node objects are reselected after all moves, so the selection follows the
        // group.
        TreeUIUtil.selectAndScrollTo(getBaseTree(), nodesToMoveDown);
    }

    protected void entryMovedDown() {

    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean canPerform() {
        if (super.canPerform()) {
            List<T> nodes = getBaseTree().getSelectedNodes();
            // don't allow nodes with different levels
            if (!TreeUtil.havingSameParent(nodes)) {
                return false;
            }
            return !containsLastChild(nodes);
        }
        return false;
    }

    /**
     * Return true, if contain a last child of its parent,
     * which can not be moved down anymore.
     */
    private boolean containsLastChild(List<T> nodes) {
        // The first node's parent stands for all of them because havingSameParent was checked
        // first. The list must be non-empty and its first node must have a parent.
        DefaultMutableTreeNode parent = (DefaultMutableTreeNode) nodes.get(0).getParent();
        // This is the index of the last child: with 4 children cnt is 3, and a selected node at
        // index 3 blocks the move.
        int cnt = parent.getChildCount() - 1;
        for (DefaultMutableTreeNode node : nodes) {
            int idx = parent.getIndex(node);
            if (idx == cnt) {
                return true;
            }
        }
        return false;
    }


    public abstract AbstractBaseTree<T> getBaseTree();
}
