package com.velnonex.ibis.configuration.module.dialogs;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.module.BaseModuleTree;
import com.velnonex.ibis.configuration.module.ModuleDataSelector;
import com.velnonex.ibis.configuration.module.ModuleTreeNode;
import com.velnonex.ibis.configuration.module.PluginSelector;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.factories.ScrollPaneFactory;
import com.velnonex.ibis.configuration.ui.tree.TreeUIUtil;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeSelectionModel;

/**
 * This is the dialog for selecting a module from the server's module tree.
 */
public class SelectModuleDialog extends AbstractDialog {

	private static final long serialVersionUID = 1L;

	/**
	 * This tree shows the modules from the server.
	 */
	private ModulesTree modulesTree;

	protected final PluginSelector pluginSelector;

	protected final ModuleDataSelector moduleDataSelector;

	public SelectModuleDialog(Component parent, PluginSelector pluginSelector, ModuleDataSelector moduleDataSelector) {
		// A null module name means nothing is preselected.
		this(parent, pluginSelector, moduleDataSelector, null);
	}

	/**
	 * <p>
	 * Creates the dialog.
	 * </p>
	 * <p>
	 * Use {@link #getSelectedModuleName()} to get the user's input.
	 * </p>
	 *
	 * @param parent
	 *            the parent window for the dialog
	 * @param pluginSelector
	 *            the plugin selector
	 * @param moduleDataSelector
	 *            the module data selector
	 * @param moduleToSelect
	 *            the name of the module to select in the dialog's module tree
	 */
	public SelectModuleDialog(Component parent, PluginSelector pluginSelector,
			ModuleDataSelector moduleDataSelector, String moduleToSelect) {
		super(parent);

		// Both selectors must be assigned before buildDialog. The ModulesTree constructor opens
		// the server modules and reads them through the overrides below.
		this.pluginSelector = pluginSelector;
		this.moduleDataSelector = moduleDataSelector;

		buildDialog();
		// modulesTree is only assigned in createInputPane, so the preselection relies on it
		// existing once the dialog is built.
		if (StringUtil.isSet(moduleToSelect)) {
			ModuleTreeNode preselectModuleTreeNode = modulesTree.getModuleTreeNode(moduleToSelect, null);
			TreeUIUtil.selectTreeNode(modulesTree, preselectModuleTreeNode);
		}
	}

	/**
	 * <p>
	 * Gets the module name selected by the user.
	 * </p>
	 */
	public String getSelectedModuleName() {
		// Only meaningful after validateDialog passed. With no selected node, getSelectedNode()
		// returns null and this throws a NullPointerException.
		return modulesTree.getSelectedNode().getModuleData().getModuleName();
	}

	protected BaseModuleTree getModulesTree() {
		return modulesTree;
	}

	@Override
	protected String getDialogTitle() {
		return getLangString("modules.select.dialog.title");
	}

	/**
	 * No description
	 */
	@Override
	protected String getDialogDescription() {
		return null;
	}

	@Override
	protected JComponent getFirstFocusComponent() {
		return modulesTree;
	}

	@Override
	protected JComponent createInputPane() {
		this.modulesTree = new ModulesTree();
		modulesTree.setSingleSelection();

		JPanel panel = new JPanel(new BorderLayout());
		panel.setBorder(INPUT_PANE_BORDER);
		panel.add(ScrollPaneFactory.createScrollPane(modulesTree), BorderLayout.CENTER);
		return panel;
	}

	@Override
	protected boolean validateDialog() {
		ModuleTreeNode selectedNode = modulesTree.getSelectedNode();
		// Directory nodes are rejected here, which matches the rule applied to double-click and
		// ENTER.
		if (selectedNode == null || !selectedNode.isModule()) {
			return showError(modulesTree, "modules.select.dialog.noModuleSelected");
		}
		return true;
	}

	/**
	 * Tree showing the server modules.
	 */
	private class ModulesTree extends BaseModuleTree {

		private static final long serialVersionUID = 1L;

		/**
		 * Initialize the tree with mouse and key listeners.
		 */
		public ModulesTree() {
			addMouseListener(new MouseAdapter() {
				/**
				 * If this is a double click on a module (and not only on a
				 * directory), doOkAction()
				 */
				@Override
				public void mouseClicked(MouseEvent e) {
					// ">= 2" lets triple and later clicks confirm as well. Clicks on directories
					// never close the dialog.
					if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() >= 2) {
						ModuleTreeNode selectedNode = getSelectedNode();
						if (selectedNode != null && selectedNode.isModule()) {
							SelectModuleDialog.this.doOkAction();
						}
					}
				}
			});

			// Call doOkAction() on ENTER on a module
			addKeyListener(new KeyAdapter() {
				@Override
				public void keyPressed(KeyEvent e) {
					if (e.getKeyCode() == KeyEvent.VK_ENTER) {
						ModuleTreeNode selectedNode = getSelectedNode();
						if (selectedNode != null && selectedNode.isModule()) {
							SelectModuleDialog.this.doOkAction();
						}
					}
				}
			});

			// this is a single selection
			getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);

			// Fills the tree with the server modules for the current user, group and super group.
			openServerModules(CurrentUser.getName(), CurrentUser.getGroup(), CurrentUser.getSuperGroup());
		}

		@Override
		protected ModuleDataSelector getModuleDataSelector() {
			return SelectModuleDialog.this.moduleDataSelector;
		}

		@Override
		protected PluginSelector getPluginSelector() {
			return SelectModuleDialog.this.pluginSelector;
		}
	}

}
