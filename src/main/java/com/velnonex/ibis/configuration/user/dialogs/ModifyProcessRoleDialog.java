/*
 * Shows a checkbox tree of process roles so that the roles held by one user can be ticked or
 * unticked. The constructor builds the role nodes either by copying the process-role panel's tree
 * without its user nodes or, when that panel is absent, by filling a fresh ProcessRolesTree from
 * the profile engine or the portal. It then wraps that root in a CheckBoxTree model.
 * createInputPane pre-ticks the user's current roles, and getSelectedProcessRoles later reads the
 * ticks back from the same root nodes.
 */
package com.velnonex.ibis.configuration.user.dialogs;

import com.google.common.collect.ImmutableSet;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.factories.ScrollPaneFactory;
import com.velnonex.ibis.configuration.ui.tree.AbstractBaseTreeModel;
import com.velnonex.ibis.configuration.ui.tree.TreeState;
import com.velnonex.ibis.configuration.ui.tree.TreeUIUtil;
import com.velnonex.ibis.configuration.user.UserConfigPanel;
import com.velnonex.ibis.configuration.user.trees.roles.RoleTreeNode;
import com.velnonex.ibis.configuration.user.trees.roles.process.ProcessRolesTree;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.trees.BaseCheckBoxTreeCellRenderer;
import com.velnonex.ibis.configuration.utils.trees.CheckBoxTree;
import com.velnonex.ibis.configuration.utils.trees.CheckBoxTreeNode;
import com.velnonex.ibis.portal.PortalUtil;
import com.velnonex.ibis.utils.IBISUserEntity;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class ModifyProcessRoleDialog extends AbstractDialog {

	/**
	 * Its model is built on root, so ticking a row changes the RoleTreeNode objects that
	 * getSelectedProcessRoles later scans.
	 */
	private CheckBoxTree processRolesTree;
	private IBISUserEntity userEntity;
	/**
	 * Root of the displayed roles: either a pruned copy of the panel's tree or the root of a
	 * freshly filled tree.
	 */
	private RoleTreeNode root;

	public ModifyProcessRoleDialog(Component owner, IBISUserEntity userEntity) {
		super(owner);
		// When the panel exists, copies of its nodes are used, so ticking here sets flags on the
		// copies and not on the panel's own nodes.
		if (BasePanel.getProcessRolePanel() != null) {
			root = getProcessRolesOnly(BasePanel.getProcessRolePanel().getTree().getRootNode());
		} else {
			// Without the panel, a separate tree is filled from current role data just to supply
			// its root.
			ProcessRolesTree processRolesDefaultTree = new ProcessRolesTree();
			initializeProcessTree(processRolesDefaultTree);
			root = processRolesDefaultTree.getRootNode();
		}

		processRolesTree = new CheckBoxTree() {
			@Override
			public String getComponentName() {
				return "ProcessRoles";
			}
		};
		processRolesTree.setCellRenderer(new ProcessRolesTreeNodeRenderer());
		processRolesTree.setTreeModel(new AbstractBaseTreeModel<CheckBoxTreeNode>(root) {
			@Override
			protected Class<CheckBoxTreeNode> getNodeClass() {
				return CheckBoxTreeNode.class;
			}
		});

		// Assigned before buildDialog so it is already set if the dialog hooks run there;
		// getDialogDescription and createInputPane both dereference it.
		this.userEntity = userEntity;

		buildDialog();
	}

	/**
	 * Clears the tree, adds one node per process role together with the users holding it, and
	 * reloads the model. Expansion state is saved first and restored after the reload. Any
	 * exception while loading shows the MissingPortalConfig error, and the tree keeps whatever was
	 * added before the failure.
	 */
	private void initializeProcessTree(ProcessRolesTree tree) {
		TreeState state = TreeUIUtil.saveTreeState(tree);
		try {
			tree.getTreeModel().deleteAllNodes();
			// Never changed, so every role is added with false.
			boolean needNodeChildren = false;

			Set<String> allProcessRoles;
			// Role names come from the profile engine when the action is allowed, otherwise from
			// the portal, copied into an immutable set.
			if (ProcessRolesTree.canActionBePerformed()) {
				allProcessRoles = BasePanel.myProfileEngine.getProcessProfileNames();
			} else {
				allProcessRoles = ImmutableSet.copyOf(PortalUtil.getPortalProcessRoles());
			}

			for (String processRoleName : allProcessRoles) {
				tree.addProcessRole(processRoleName, getUsers(processRoleName), needNodeChildren);
			}

			tree.getTreeModel().reload();
		} catch (Exception e) {
			IBISMessage.getInstance().showErrorByKey("MissingPortalConfig", e);
		}

		TreeUIUtil.restoreTreeState(tree, state);
		// If nothing is selected after the restore, showTreeNode is called.
		if (tree.getSelectedNodeCount() == 0) {
			tree.showTreeNode();
		}
	}

	/**
	 * Scans every user from UserConfigPanel.getUserList and collects the names whose process roles
	 * equal the given name. A user listing the role twice is added twice, and the result is empty
	 * when no one holds it. The method runs once per role, so the cost is roles × users × roles
	 * per user.
	 */
	private List<String> getUsers(String processRoleName) {
		List<String> userList = new ArrayList<String>();

		List<IBISUserEntity> userEntityList = UserConfigPanel.getUserList();

		for (IBISUserEntity userEntity : userEntityList) {
			for (String usersProcessRole : userEntity.getProcessRoles()) {
				if (usersProcessRole.equals(processRoleName))
					userList.add(userEntity.getUserName());
			}
		}

		return userList;
	}

	@Override
	protected String getDialogTitle() {
		return getLangString("ProcessRoleModificationTitle");
	}

	@Override
	protected String getDialogDescription() {
		return getLangString("ProcessRoleModificationDescription", new String[] { userEntity.getUserName() });
	}

	@Override
	protected JComponent getFirstFocusComponent() {
		return processRolesTree;
	}

	@Override
	protected boolean validateDialog() {
		return true;
	}

	@Override
	protected JComponent createInputPane() {
		JPanel panel = new JPanel(new BorderLayout());
		panel.setBorder(INPUT_PANE_BORDER);
		// Ticks are set before the tree is wrapped in its scroll pane.
		setSelectedNodes(this.userEntity);
		panel.add(ScrollPaneFactory.createScrollPane(processRolesTree), BorderLayout.CENTER);
		return panel;
	}

	/**
	 * Walks only the rows the tree currently shows (getRowCount skips children of collapsed
	 * nodes), so roles under a collapsed node stay unticked. A row is matched by its toString
	 * against the user's role names, and the match is then cast to RoleTreeNode.
	 */
	private void setSelectedNodes(IBISUserEntity userEntity) {
		List<String> processRoles = userEntity.getProcessRoles();

		for (int i = 0; i < processRolesTree.getRowCount(); i++) {
			TreePath treePath = processRolesTree.getPathForRow(i);

			Object treeNode = treePath.getLastPathComponent();

			if (processRoles.contains(treeNode.toString())) {
				RoleTreeNode roleTreeNode = (RoleTreeNode) treeNode;

				roleTreeNode.setSelected(true);
			}
		}
	}

	/**
	 * Reads only root's direct children, in child order, so ticked nodes deeper in the tree are
	 * not reported. The result is an empty vector when nothing is ticked.
	 */
	public Vector<String> getSelectedProcessRoles() {
		Vector<String> selectedProcessRoles = new Vector<String>();

		for (int i = 0; i < root.getChildCount(); i++) {
			TreeNode treeNode = root.getChildAt(i);

			if (treeNode instanceof RoleTreeNode) {
				final RoleTreeNode roleTreeNode = (RoleTreeNode) treeNode;
				if (roleTreeNode.isSelected()) {
					selectedProcessRoles.add(roleTreeNode.toString());
				}
			}
		}

		return selectedProcessRoles;
	}

	/**
	 * Recursive copy: clone the node, drop the clone's children, then re-add a pruned copy of each
	 * child that is not a user. Example: root with children roleA (users u1, u2) and user u3
	 * yields a root copy holding only a childless roleA copy.
	 */
	private static RoleTreeNode getProcessRolesOnly(RoleTreeNode node) {
		RoleTreeNode newNode = (RoleTreeNode) node.clone();
		newNode.removeAllChildren();
		@SuppressWarnings("unchecked")
		Enumeration<TreeNode> en = node.children();
		while (en.hasMoreElements()) {
			RoleTreeNode tmpNode = (RoleTreeNode) en.nextElement();
			if (!tmpNode.isUser()) {
				newNode.add(getProcessRolesOnly(tmpNode));
			}
		}
		return newNode;
	}

	/**
	 * For non-root RoleTreeNodes, fills the inherited label and checkbox from the node and applies
	 * the look-and-feel text or selection colours. Root and any other value get a new
	 * DefaultTreeCellRenderer on each call, so the root shows no checkbox.
	 */
	private static class ProcessRolesTreeNodeRenderer extends BaseCheckBoxTreeCellRenderer {

		public ProcessRolesTreeNodeRenderer() {

		}

		@Override
		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {

			if (value instanceof RoleTreeNode && !((RoleTreeNode) value).isRoot()) {
				RoleTreeNode node = (RoleTreeNode) value;

				label.setText(node.toString());
				checkBox.setSelected(node.isSelected());
				checkBox.setEnabled(true);

				if (selected) {
					label.setForeground(UIManager.getColor("Tree.selectionForeground"));
					label.setBackground(UIManager.getColor("Tree.selectionBackground"));
				} else {
					label.setForeground(UIManager.getColor("Tree.textForeground"));
					label.setBackground(UIManager.getColor("Tree.textBackground"));
				}

				// The same renderer instance is returned for every row, which is why text, tick
				// and colours are all reset on each call.
				return this;
			} else {
				return new DefaultTreeCellRenderer().getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
			}
		}
	}

	@Override
	public String getComponentName() {
		return "ModifyProcessRole";
	}
}
