package com.velnonex.ibis.configuration.ui.tree.actions;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.tree.AbstractBaseTree;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IconConstants;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.KeyStroke;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A default implementation which triggers the default copy action of the
 * component.
 * 
 */
public abstract class CopyTreeNodesAction<T extends DefaultMutableTreeNode> extends AbstractToolsetAction {

	private static final long serialVersionUID = 1L;
	/**
	 * Ctrl+C.
	 */
	private final KeyStroke copyKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_C, KeyEvent.CTRL_MASK);

    public CopyTreeNodesAction() {
        this(BasePanel.getLangString("Copy"));//$NON-NLS-1$
    }

    /**
     * Allows to specify an alternative name for the action.
     * The default action icons is used.
     * 
     * @param name - The name of the action to be used 
     */
    public CopyTreeNodesAction(String name) {
        this(name, ImageServer.getInstance().getScaledImageIcon(IconConstants.CONTEXT_MENU_COPY, 16, 16));
    }
    
    /**
     * Allows to specify an alternative name and action icons for this action
     * 
     * @param name - The name of the action to be used
     * @param icon - The action icon to be used
     */
    public CopyTreeNodesAction(String name, ImageIcon icon) {
        super(name, icon);
        setAcceleratorKey(copyKeyStroke);
    }

    @Override
    public void perform(ActionEvent event) throws VelnonexException {
        // Delegates to the tree's own ActionMap entry under the command name, so the tree's
        // TransferHandler does the copying. If no action is registered under that name, nothing
        // happens.
        Action action = getBaseTree().getActionMap().get(getActionCommand());
        if (action != null) {
            // The tree must be the event source, because Swing's transfer actions take the
            // component to work on from the event.
            action.actionPerformed(new ActionEvent(getBaseTree(), ActionEvent.ACTION_PERFORMED, getActionCommand()));
        }
    }

    /**
     * Subclasses return another ActionMap key to reuse this dispatch. The cut action returns
     * "cut".
     */
    protected String getActionCommand() {
        return "copy"; //$NON-NLS-1$
    }
    
    @Override
    public boolean canPerform() {
        if (super.canPerform()) {
            // At least one node must be selected.
            return getBaseTree().getSelectedNodeCount() > 0;
        }
        return false;
    }

    /**
     * Returns the tree from which the selected node has been selected
     * @return the current tree for the UI
     */
    public abstract AbstractBaseTree<T> getBaseTree();

}
