/*
 * Moves each selected node one level deeper through the tree model's moveLevelDown, then selects
 * the moved nodes and scrolls to them. canPerform allows this only when all selected nodes have
 * the same parent and TreeUtil.hasPreviousSibling is true for the selection. Nodes are moved one
 * at a time in list order.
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
 * Moves the user selected nodes of the tree a level below.
 */
public abstract class MoveNodeLevelDownAction<T extends DefaultMutableTreeNode> extends AbstractToolsetAction {

    private static final long serialVersionUID = 1L;

    private static final ImageIcon ICON = ImageServer.getInstance().getScaledImageIcon(Character.toString((char) 0xf356), 16, 16);

    protected MoveNodeLevelDownAction() {
        super(BasePanel.getLangString("ConstraintsDiagram.action.moveRowDown"), ICON);
        // Alt+Right; the level-up action binds Alt+Left.
        setAcceleratorKey(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, InputEvent.ALT_DOWN_MASK));
    }

    @Override
    public void perform(ActionEvent e) throws VelnonexException {
        List<T> selectedNodes = getBaseTree().getSelectedNodes();
        moveLevelDown(selectedNodes);
    }

    protected void moveLevelDown(List<T> nodesToMoveUp) {
        for (T node : nodesToMoveUp) {
            // Each call changes the tree before the next node is moved.
            getBaseTree().getTreeModel().moveLevelDown(node);
        }
        // The selection is rebuilt from the same node objects after all moves, so it follows them
        // to their new level.
        TreeUIUtil.selectAndScrollTo(getBaseTree(), nodesToMoveUp);
    }


    @Override
    public boolean canPerform() {
        if (super.canPerform()) {
            List<T> nodes = getBaseTree().getSelectedNodes();
            // don't allow different levels
            if (!TreeUtil.havingSameParent(nodes)) {
                return false;
            }
            return TreeUtil.hasPreviousSibling(nodes);
        }
        return false;
    }

    public abstract AbstractBaseTree<T> getBaseTree();
}
