/*
 * Lets the user tick the additional user groups of one user in a check-box tree. The tree shows a
 * copy of the users tree reduced to user-group nodes, built when the instance is created, so
 * ticking boxes changes only those copies. createInputPane marks the boxes from the user entity,
 * with the primary group ticked and locked. getSelectedAdditionalUserGroups reads the ticked names
 * back, leaving out the primary group. The dialog accepts any state.
 */
package com.velnonex.ibis.configuration.user.dialogs;

import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.factories.ScrollPaneFactory;
import com.velnonex.ibis.configuration.ui.tree.AbstractBaseTreeModel;
import com.velnonex.ibis.configuration.ui.tree.TreeUIUtil;
import com.velnonex.ibis.configuration.user.trees.users.UserTreeNode;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.trees.BaseCheckBoxTreeCellRenderer;
import com.velnonex.ibis.configuration.utils.trees.CheckBoxTree;
import com.velnonex.ibis.configuration.utils.trees.CheckBoxTreeNode;
import com.velnonex.ibis.utils.IBISUserEntity;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeNode;

/**
 * Dialog to choose the additional user groups of a user.
 */
public class ModifyAdditionalUserGroupsDialog extends AbstractDialog {

	/**
	 * The check-box tree shown in the dialog, backed by a model over root.
	 */
	private CheckBoxTree additionalUserGroupsTree;
	private IBISUserEntity userEntity;
	/**
	 * Field initialisers run after super(owner) returns and before the constructor body, so this
	 * reduced copy exists when the tree model is built on it. It is taken from the users panel's
	 * tree once per dialog instance.
	 */
	private UserTreeNode root = getOnlyUserGroupTreeNodes(BasePanel.getUserPanel().getUsersPanel().getTree().getRootNode());

	/**
	 * ctor
	 * 
	 */
	public ModifyAdditionalUserGroupsDialog(Component owner, IBISUserEntity userEntity) {
		super(owner);

		this.additionalUserGroupsTree = new CheckBoxTree() {

			@Override
			public String getComponentName() {
				return "AdditionalUserGroups";
			}
		};
		// The hidden root is the copy of the users tree's root, so its group children appear as
		// top-level rows, all expanded below.
		this.additionalUserGroupsTree.setRootVisible(false);
		this.additionalUserGroupsTree.setCellRenderer(new UserGroupTreeNodeRenderer());
		this.additionalUserGroupsTree.setTreeModel(new AbstractBaseTreeModel<CheckBoxTreeNode>(this.root) {

			/*
			 * (non-Javadoc)
			 * @see
			 * com.velnonex.ibis.configuration.ui.tree.AbstractBaseTreeModel#getNodeClass
			 * ()
			 */
			@Override
			protected Class<CheckBoxTreeNode> getNodeClass() {
				return CheckBoxTreeNode.class;
			}
		});
		TreeUIUtil.expandAll(this.additionalUserGroupsTree);
		// userEntity is set before buildDialog, as getDialogDescription and createInputPane both
		// dereference it.
		this.userEntity = userEntity;
		buildDialog();
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * com.velnonex.ibis.configuration.ui.dialog.AbstractDialog#getDialogTitle()
	 */
	@Override
	protected String getDialogTitle() {
		return getLangString("AdditionalUserGroupsModification.Dialog.Title");
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * com.velnonex.ibis.configuration.ui.dialog.AbstractDialog#getDialogDescription
	 * ()
	 */
	@Override
	protected String getDialogDescription() {
		return getLangString("AdditionalUserGroupsModification.Dialog.Description", new String[]{ this.userEntity.getUserName() });
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * com.velnonex.ibis.configuration.ui.dialog.AbstractDialog#getFirstFocusComponent
	 * ()
	 */
	@Override
	protected JComponent getFirstFocusComponent() {
		return this.additionalUserGroupsTree;
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * com.velnonex.ibis.configuration.ui.dialog.AbstractDialog#validateDialog()
	 */
	@Override
	protected boolean validateDialog() {
		// Any selection, including none, is accepted.
		return true;
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * com.velnonex.ibis.configuration.ui.dialog.AbstractDialog#createInputPane()
	 */
	@Override
	protected JComponent createInputPane() {

		JPanel panel = new JPanel(new BorderLayout());
		panel.setBorder(INPUT_PANE_BORDER);
		// Boxes are marked when the input pane is built, using the entity given to the
		// constructor.
		setSelectedNodes(this.userEntity);
		panel.add(ScrollPaneFactory.createScrollPane(this.additionalUserGroupsTree), BorderLayout.CENTER);

		return panel;
	}

	/**
	 * Select the proper nodes.
	 */
	private void setSelectedNodes(IBISUserEntity userEntity) {
		List<String> additionalUserGroups = userEntity.getAdditionalUserGroups();
		UserTreeNode userGroupTreeNode;
		DefaultMutableTreeNode treeNode;
		// The breadth-first walk also visits root itself; each user node is reset to unticked
		// first and then ticked by name.
		for (Enumeration<?> e = this.root.breadthFirstEnumeration(); e.hasMoreElements();) {
			treeNode = (DefaultMutableTreeNode) e.nextElement();
			if (treeNode instanceof UserTreeNode) {
				userGroupTreeNode = (UserTreeNode) treeNode;
				userGroupTreeNode.setSelectionMode(0);
				userGroupTreeNode.setSelected(false);
				// Additional groups match by exact toString, while the primary group below matches
				// ignoring case. For primary group Sales and additional groups [HR], Sales is
				// ticked and locked, HR is ticked and every other group is cleared.
				if (additionalUserGroups.contains(treeNode.toString())) {
					userGroupTreeNode.setSelected(true);
				}
				if (userEntity.getUserGroup().equalsIgnoreCase(treeNode.toString())) {
					userGroupTreeNode.setEditable(false);
					userGroupTreeNode.setSelected(true);
				}
			}
		}
	}

	public Vector<String> getSelectedAdditionalUserGroups() {
		Vector<String> selectedAdditionalUserGroups = new Vector<String>();

		UserTreeNode userTreeNode;
		DefaultMutableTreeNode treeNode;
		for (Enumeration<?> e = this.root.breadthFirstEnumeration(); e.hasMoreElements();) {
			treeNode = (DefaultMutableTreeNode) e.nextElement();
			if (treeNode instanceof UserTreeNode) {
				userTreeNode = (UserTreeNode) treeNode;
				// The primary group is skipped ignoring case, so with Sales and HR ticked and
				// primary group Sales the result is [HR]. Names come in breadth-first order.
				if (userTreeNode.isSelected() && !userEntity.getUserGroup().equalsIgnoreCase(treeNode.toString())) {
					selectedAdditionalUserGroups.add(userTreeNode.toString());
				}
			}
		}

		return selectedAdditionalUserGroups;
	}

	private static UserTreeNode getOnlyUserGroupTreeNodes(UserTreeNode node) {
		// Each call copies one node and keeps only children whose isUserGroup is true, recursing
		// into them; any other child is dropped together with its whole subtree.
		UserTreeNode newNode = (UserTreeNode) node.clone();
		newNode.removeAllChildren();
		Enumeration<TreeNode> en = node.children();
		while (en.hasMoreElements()) {
			UserTreeNode tmpNode = (UserTreeNode) en.nextElement();
			if (tmpNode.isUserGroup()) {
				newNode.add(getOnlyUserGroupTreeNodes(tmpNode));
			}
		}

		return newNode;
	}

	/**
	 * Render the nodes of the tree.
	 */
	private static class UserGroupTreeNodeRenderer extends BaseCheckBoxTreeCellRenderer {

		/**
		 * ctor
		 */
		public UserGroupTreeNodeRenderer() {
			super();
		}

		@Override
		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {

			// A non-root user node is drawn as a check box mirroring isSelected, always enabled,
			// next to a label coloured with the look and feel's tree selection or text colours.
			if (value instanceof UserTreeNode && !((UserTreeNode) value).isRoot()) {
				UserTreeNode node = (UserTreeNode) value;

				this.label.setText(node.toString());
				this.checkBox.setSelected(node.isSelected());

				this.checkBox.setEnabled(true);
				if (selected) {
					this.label.setForeground(UIManager.getColor("Tree.selectionForeground"));
					this.label.setBackground(UIManager.getColor("Tree.selectionBackground"));
				}
				else {
					this.label.setForeground(UIManager.getColor("Tree.textForeground"));
					this.label.setBackground(UIManager.getColor("Tree.textBackground"));
				}

				return this;
			}
			// Anything else, such as the root, gets a new DefaultTreeCellRenderer on every call.
			return new DefaultTreeCellRenderer().getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
		}
	}

	@Override
	public String getComponentName() {
		return "ModifyAdditionalUserGroup";
	}
}
