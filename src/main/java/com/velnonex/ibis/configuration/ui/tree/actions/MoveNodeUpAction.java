/*
 * Moves the selected sibling nodes one position up among their parent's children through the tree
 * model, then selects them again and scrolls to them. canPerform allows this only when all
 * selected nodes share one parent and TreeUtil.containsFirstChild is false for them. Unlike the
 * down action, moveUp walks the list first to last.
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
 * Moves the user selected nodes of the tree up by one position
 */
public abstract class MoveNodeUpAction<T extends DefaultMutableTreeNode> extends AbstractToolsetAction {

    private static final long serialVersionUID = 1L;

    private static final ImageIcon ICON = ImageServer.getInstance().getScaledImageIcon(Character.toString((char) 0xf357), 16, 16);

    protected MoveNodeUpAction() {
        super(BasePanel.getLangString("ConstraintsDiagram.action.moveRowUp"), ICON);
        setAcceleratorKey(KeyStroke.getKeyStroke(KeyEvent.VK_UP, InputEvent.ALT_DOWN_MASK));
    }

    @Override
    public void perform(ActionEvent e) throws VelnonexException {
        List<T> selectedNodes = getBaseTree().getSelectedNodes();
        moveUp(selectedNodes);
    }

    protected void moveUp(List<T> nodesToMoveUp) {
        for (T node : nodesToMoveUp) {
            // First to last: if the list is in tree order, siblings at indices 2 and 3 move as 2
            // to 1, then 3 to 2, keeping their order.
            getBaseTree().getTreeModel().moveUp(node);
        }
        // The same node objects are reselected after all moves.
        TreeUIUtil.selectAndScrollTo(getBaseTree(), nodesToMoveUp);
    }

    protected void entryMovedUp() {

    }

    @Override
    public boolean canPerform() {
        if (super.canPerform()) {
            List<T> nodes = getBaseTree().getSelectedNodes();
            // don't allow different levels
            if (!TreeUtil.havingSameParent(nodes)) {
                return false;
            }
            return !TreeUtil.containsFirstChild(nodes);
        }
        return false;
    }

    public abstract AbstractBaseTree<T> getBaseTree();
}
