package com.velnonex.ibis.configuration.ui.tree.actions;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.tree.AbstractBaseTree;
import com.velnonex.ibis.configuration.ui.tree.TreeUIUtil;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IconConstants;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.ImageIcon;
import javax.swing.KeyStroke;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * This abstract class allows to append a new node to a given tree.
 * Extending classes have to provide a mechanism to create the new node and specify where to append that node.
 * 
 */
public abstract class AppendTreeNodeAction<T extends DefaultMutableTreeNode> extends AbstractToolsetAction {

	/**
	 * Default constructor using the default action name and icon.
	 * 
	 */
	public AppendTreeNodeAction() {
		this(BasePanel.getLangString("IBISTableAdd")); //$NON-NLS-1$
	}
	
	/**
	 * Allows to specify an alternative name for the action.
	 * The default action icons is used.
	 * 
	 * @param name - The name of the action to be used 
	 */
	public AppendTreeNodeAction(String name) {
		this(name, ImageServer.getInstance().getScaledImageIcon(IconConstants.CONTEXT_MENU_NEW, 16, 16));
	}
	
	/**
	 * Allows to specify an alternative name and action icons for this action
	 * 
	 * @param name - The name of the action to be used
	 * @param icon - The action icon to be used
	 */
	public AppendTreeNodeAction(String name, ImageIcon icon) {
		super(name, icon);
		// Insert with no modifier triggers the action.
		setAcceleratorKey(KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, 0));
	}
	
	@Override
	public void perform(ActionEvent event) throws VelnonexException {
		T parentNode = getParentNode();
		// No selection means the node is appended under the root. canPerform allows this only
		// while the root is hidden.
		if (parentNode == null) {
			parentNode = getBaseTree().getRootNode();
		}
		T newNode = createNewNode();
		// A null node cancels the action before the tree is touched.
		if (newNode == null) {
			// cancel
			return;
		}
		// The parent is reloaded only after appending, and the selection is set only after the
		// reload, so the new node exists in the view when it is selected.
		getBaseTree().appendNode(parentNode, newNode, true);
		// ensure tree nodes are reloaded
		getBaseTree().getTreeModel().reload(parentNode);
		// set selection after reloading specified node
		TreeUIUtil.selectAndScrollTo(getBaseTree(), newNode);
	}
	
	/**
	 * Returns the according parent node by default the currently selected node.
	 * 
	 * @return The parent node or <code>null</code>
	 * 			if the root node shall get the new sub node
	 */
	protected T getParentNode() {
		// Override to append somewhere other than the selection. Returning null means the root.
		return getBaseTree().getSelectedNode();
	}

	@Override
	public boolean canPerform() {
		if (super.canPerform()) {
			// with a visible root node a node has to be selected
			if (getBaseTree().isRootVisible()) {
				return getBaseTree().getSelectedNodeCount() > 0;
			}
			// A hidden root cannot be selected, so with no selection the action stays enabled and
			// perform uses the root.
			return true;
		}
		return false;
	}

	/**
	 * Returns the tree from which the selected node has been selected
	 * @return the current tree for the UI
	 */
	public abstract AbstractBaseTree<T> getBaseTree();
	
	/**
	 * Returns the newly created new node to be added. 
	 * 
	 * @return The newly created node or <code>null</code>
	 * 			<li> if the present action shall be aborted</li>
	 * 
	 * @throws VelnonexException
	 *             Anything may go wrong.
	 */
	protected abstract T createNewNode() throws VelnonexException;
	
	

}
