/*
 * Shows a read-only table of REST Connector modules that are configured as listener connectors,
 * each with the first workflow that uses it and its connector properties. The constructor installs
 * the model and a lock-icon renderer for column 4, then loads the rows once from the module tree.
 * An optional Filter decides which rows are kept. The append, delete and edit action getters
 * return null, and selectRowWithModule selects the first row whose module name matches.
 */
package com.velnonex.ibis.plugins.rest.ui;

import com.velnonex.ibis.configuration.module.ModuleTreeNode;
import com.velnonex.ibis.configuration.module.ServerModules;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.ui.table.BaseTable;
import com.velnonex.ibis.configuration.ui.table.actions.AppendRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.DeleteRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.EditRowAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.plugins.rest.RESTConnectorProperties;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.WorkflowSelectorFactory;

import java.awt.Component;
import java.util.List;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class ExistingResourcesTable extends BaseTable {

	private static final long serialVersionUID = 1L;

	private final ExistingResourcesTableModel tm;
	private final Filter filter;

	public ExistingResourcesTable() {
		this(null);
	}

	/**
	 * A null filter keeps every listener REST Connector module.
	 */
	public ExistingResourcesTable(Filter filter) {
		super(false, false);
		this.filter = filter;

		tm = new ExistingResourcesTableModel();
		setModel(tm);

		// set rendering of cells of column 'AuthRequired'
		getColumnModel().getColumn(4).setCellRenderer(new AuthRequiredColTableCellRenderer());
		// Rows are loaded only after the model and renderer are in place, and only here, so the
		// table shows the modules as they are at construction time.
		loadData();
	}

	public ExistingResourcesTableModel getTM() {
		return tm;
	}

	/**
	 * All three action getters return null, so the table supplies no row actions of its own.
	 */
	@Override
	public AppendRowsAction getAppendRowAction() {
		return null;
	}

	@Override
	public DeleteRowsAction getDeleteSelectedRowsAction() {
		return null;
	}

	@Override
	public EditRowAction getEditSelectedRowAction() {
		return null;
	}

	/**
	 * Scans the model rows in order and selects the first one whose module name equals the
	 * argument. Returns that model index, or -1 when no row matches.
	 */
	public int selectRowWithModule(String moduleName) {

		List<ExistingResourcesTableRow> rows = getTM().getRows();
		for (int i = 0; i < rows.size(); i++) {
			ExistingResourcesTableRow row = rows.get(i);
			if (row.getModuleName().equals(moduleName)) {
				setSelectedRow(i, true);
				return i;
			}
		}
		return -1;
	}

	private void loadData() {
		// Clears the model first, so any earlier rows are dropped before reloading.
		tm.deleteAllRows();
		final Vector<String> existingModules = BasePanel.getModuleEditorPanel().getServerModuleTree().getModuleNamesOfPlugins("REST Connector");
		for (String moduleName : existingModules) {
			ModuleTreeNode moduleTreeNode = BasePanel.getModuleEditorPanel().getServerModuleTree().findModuleTreeNode(moduleName);
			ModulePropertyHandler moduleProperties = ServerModules.getInstance().getModulePropertyHandler(moduleTreeNode);
			// Modules without a property handler, and those that are not listener connectors, are
			// skipped.
			if (null != moduleProperties && moduleProperties.isListenerConnector()) {
				I_Workflow workflow = findWorkflowWithModule(moduleName);
				// A module that no workflow uses gets an empty workflow name instead of null.
				String workflowName = workflow != null ? workflow.getName() : "";
				RESTConnectorProperties properties = new RESTConnectorProperties(moduleProperties);
				ExistingResourcesTableRow row = new ExistingResourcesTableRow(moduleName, workflowName, properties);
				// The filter sees the fully built row, including workflow name and properties,
				// before the row is added to the model.
				if (filter == null || filter.accept(row)) {
					tm.appendRow(row);
				}
			}
		}
	}

	/**
	 * Asks the workflow tree for workflows containing the module as a technical module. When
	 * several match, only the first is used; when none match, or the list is null, it returns
	 * null.
	 */
	private I_Workflow findWorkflowWithModule(String moduleName) {

		final List<I_Workflow> serverWorkflows = BasePanel.getWorkflowPanel().getServerWorkflowTree().getAllWorkflows(WorkflowSelectorFactory.containsTechnicalModule(moduleName));
		if (null != serverWorkflows && !serverWorkflows.isEmpty()) {
			return serverWorkflows.get(0);
		}
		return null;
	}

	/**
	 * {@link DefaultTableCellRenderer} for cells of the 'AuthRequired'
	 * column. Renders the values of this column with an image that indicates
	 * whether authentication is required or not.
	 */
	public static class AuthRequiredColTableCellRenderer extends DefaultTableCellRenderer {

		/**
		 * The serial version UID.
		 */
		private static final long serialVersionUID = 1L;

		/**
		 * Constant for an {@link Icon} for 'unlocked' light grey lock
		 * icon.
		 */
		private static final Icon NO_AUTH_ICON = ImageServer.getInstance().getImageIcon("16x16/colored/unlocked-gray_16.png");

		/**
		 * Constant for an {@link Icon} for 'locked' light grey lock icon.
		 */
		private static final Icon AUTH_REQUIRED_ICON = ImageServer.getInstance().getImageIcon("16x16/colored/locked-gray_16.png");

		/**
		 * Constructor to create a new {@link AuthRequiredColTableCellRenderer}.
		 */
		public AuthRequiredColTableCellRenderer() {

			super();
			setHorizontalAlignment(CENTER);
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * javax.swing.table.DefaultTableCellRenderer#getTableCellRendererComponent
		 * (javax.swing.JTable, java.lang.Object, boolean, boolean, int, int)
		 */
		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {

			// Calling super first applies the standard selection colors and focus border before
			// the text and icon are replaced.
			super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			// Booleans are shown only as an icon: true shows the locked icon and false the
			// unlocked one. Any other value is shown as text, and the icon is cleared, because one
			// renderer instance draws every cell and would otherwise keep an icon from an earlier
			// cell.
			if (value instanceof Boolean) {
				setValue("");
				setIcon(((Boolean) value).booleanValue() ? AUTH_REQUIRED_ICON : NO_AUTH_ICON);
			} else {
				setValue(value.toString());
				setIcon(null);
			}
			return this;
		}
	}

	/**
	 * Used while rows are loaded: a row for which accept returns false is not added to the table.
	 */
	public static interface Filter {

		public boolean accept(ExistingResourcesTableRow row);
	}

	@Override
	public String getComponentName() {
		return "ExistingResources";
	}
}
