/*
 * A Swing table that shows one row per property, with a local or source value column followed by
 * one column per remote system. Users can copy the local value into one or all remote cells,
 * compare two values in a dialog, choose visible columns and filter rows. The role of each column
 * comes only from its name, checked against DeploymentColumnNames: local columns match the
 * local-system or import-source name, and any column outside the fixed descriptive set counts as
 * remote. Password cells get a masked editor and renderer. The constructor installs per-column
 * renderers and editors and listens to both selection models; the lazily built context-menu
 * actions read the table's current selection.
 */
package com.velnonex.ibis.configuration.wizards.deployments.workflow.tables;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.ISPopupMenu;
import com.velnonex.ibis.configuration.ui.components.IBISJPasswordField;
import com.velnonex.ibis.configuration.ui.table.AbstractBaseTableModel;
import com.velnonex.ibis.configuration.ui.table.BaseTable;
import com.velnonex.ibis.configuration.ui.table.actions.AppendRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.DeleteRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.EditRowAction;
import com.velnonex.ibis.configuration.ui.table.editor.RemoteSystemCellEditor;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.wizards.deployments.workflow.tables.renderer.DeploymentColumnNames;
import com.velnonex.ibis.configuration.wizards.deployments.workflow.tables.renderer.LocalSystemCellRenderer;
import com.velnonex.ibis.configuration.wizards.deployments.workflow.tables.renderer.PasswordCellRenderer;
import com.velnonex.ibis.configuration.wizards.deployments.workflow.tables.renderer.RemoteSystemCellRenderer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringComparator;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Set;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JOptionPane;
import javax.swing.RowFilter;
import javax.swing.SwingUtilities;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

import org.apache.commons.lang3.StringUtils;

/**
 * Table showing the deployment properties of the local system and the remote systems.
 */
public class DeploymentTable extends BaseTable {

	/**
	 * Resource key for the compare action's default name, reused whenever the selection drops back
	 * from two columns.
	 */
	private final static String WORKFLOW_DEPLOY_COMPARE_VALUE = "WorkflowDeployCompareValue";
	/**
	 * False until the first right-click on the header builds the column checkboxes; later clicks
	 * only refresh their checked state.
	 */
	private boolean columnsPopupBuild = false;
	/**
	 * Holds one checkbox per model column, added in model order; showAvailableColumns relies on
	 * that order to map the n-th checkbox to model column n.
	 */
	private ISPopupMenu availableColumns = new ISPopupMenu();
	private DeploymentColumnNames deploymentColumnNames;
	/**
	 * The model given to the constructor; its concrete type selects the remote column offset and
	 * which column holds the property name.
	 */
	final AbstractBaseTableModel<?> tableModel;
	
	/**
	 * Property names whose cells are masked; isPasswordCell lowercases the row's property before
	 * lookup, so every entry must stay lowercase.
	 */
	private static final Set<String> passwordPropertyList = Set.of(
			"oauth_property.client_secret", 
			"oauth_property.password", 
			"client_secret", 
			"password", 
			"vfs.password", 
			"sslkeystorepasswordremoteconnector", 
			"sslkeystoreclientauthpassword");
	
	/**
	 * Copies the selected row's local value into the single selected remote cell.
	 */
	private class InsertOriginalValueAction extends AbstractToolsetAction {

		public InsertOriginalValueAction() {
			super(BasePanel.getLangString("WorkflowDeployCopyValue"));
		}

		public void perform(ActionEvent event) throws VelnonexException {
			// The row is converted to a model index because a row sorter may reorder rows.
			int rowIdx = convertRowIndexToModel(getSelectedRow());
			int colIdx = getSelectedColumn();

			BaseDeploymentTableModel model = (BaseDeploymentTableModel) getModel();
			DeploymentTableRow row = model.getRow(rowIdx);
			String localSystemValue = row.getLocalSystemValue();
			RemoteSystemValue remoteSystemValue = null;
			if(tableModel instanceof ResourceSettingsTableModel) {
				// Remote values are indexed from the first remote column, so the count of leading
				// columns is subtracted: 6 for resource settings, 4 otherwise. For example, model
				// column 5 in a non-resource table gives remote value 1.
				remoteSystemValue = row.getRemoteSystemValue(convertColumnIndexToModel(colIdx) - 6);
			}else {
				remoteSystemValue = row.getRemoteSystemValue(convertColumnIndexToModel(colIdx) - 4);
			}
			
			// The RemoteSystemValue held by the row is changed in place; the update event only
			// makes the table repaint that cell.
			remoteSystemValue.setValue(localSystemValue);
			model.fireTableCellUpdated(rowIdx, colIdx);
		}

		@Override
		public boolean canPerform() {
			// Enabled only when exactly one row and one column are selected and that column is a
			// remote column.
			if (super.canPerform()) {
				if (getSelectedRowCount() == 1) {
					int[] cols = getSelectedColumns();
					if (cols.length == 1) {
						return isRemoteSystemColumn(cols[0]);
					}
				}
			}
			return false;
		}
	}

	/**
	 * Copies the selected row's local value into every remote column after the user confirms.
	 */
	private class InsertValueToAllRemoteSystemAction extends AbstractToolsetAction {

		public InsertValueToAllRemoteSystemAction() {
			super(BasePanel.getLangString("WorkflowDeployCopyValueToAllRemoteSystem"));
		}

		public void perform(ActionEvent event) throws VelnonexException {
			// Nothing changes unless the confirmation dialog returns OK.
			if (insertToAllRemoteSystem()) {
				int rowIdx = convertRowIndexToModel(getSelectedRow());

				BaseDeploymentTableModel model = (BaseDeploymentTableModel) getModel();
				DeploymentTableRow row = model.getRow(rowIdx);
				String localSystemValue = row.getLocalSystemValue();
				RemoteSystemValue remoteSystemValue = null;
				// Walks model columns from the one right after the local-system column to the last
				// model column. This assumes all remote columns follow the local column, and it
				// also updates columns hidden through the column popup. With the local column at 3
				// and six names, columns 4 and 5 become remote values 0 and 1 in a non-resource
				// table.
				for (int colIdx = tableModel.findColumn(deploymentColumnNames.getColumnLocalsystem()) + 1; colIdx <= (tableModel
						.getAllColumnNames().length)- 1; colIdx++) {

					if (tableModel instanceof ResourceSettingsTableModel) {
						remoteSystemValue = row.getRemoteSystemValue(colIdx - 6);
					} else {
						remoteSystemValue = row.getRemoteSystemValue(colIdx - 4);
					}

					remoteSystemValue.setValue(localSystemValue);
					model.fireTableCellUpdated(rowIdx, colIdx);
				}
			}
		}

		@Override
		public boolean canPerform() {
			if (super.canPerform()) {
				if (getSelectedRowCount() == 1) {
					int[] cols = getSelectedColumns();
					if (cols.length == 1) {
						// Can start from the local-system column or from any remote column; the
						// import-source column does not qualify, because isSourceSystemColumn
						// checks only the local-system name.
						return isSourceSystemColumn(cols[0]) || isRemoteSystemColumn(cols[0]);
					}
				}
			}
			return false;
		}

		/**
		 * True only for OK_OPTION, so cancelling or closing the dialog leaves the row untouched.
		 */
		private boolean insertToAllRemoteSystem() {
			String question = BasePanel.getLangString("WorkflowDeployCopyValueToAllRemoteSystem.Question");
			int result = IBISMessage.getInstance().showQuestion(SwingUtilities.getWindowAncestor(DeploymentTable.this),
					question);
			return result == JOptionPane.OK_OPTION;
		}

	}

	/**
	 * Opens a comparator dialog for two values of the selected row.
	 */
	private class CompareValueAction extends AbstractToolsetAction {

		public CompareValueAction() {
			super(BasePanel.getLangString(WORKFLOW_DEPLOY_COMPARE_VALUE));
		}

		public void perform(ActionEvent event) throws VelnonexException {
			final int[] cols;

	        // With one selected column, the pair is the local column (or the import-source column
	        // if the model has no local column) and the selected column; with two, it is both
	        // selected columns.
	        if (getSelectedColumnCount() == 1) {
	            int localSystemPropertyIndex = tableModel.findColumn(deploymentColumnNames.getColumnLocalsystem());
	            if(localSystemPropertyIndex == -1) {
	            	localSystemPropertyIndex = tableModel.findColumn(deploymentColumnNames.getColumnImportDeploymentSourceName());
	            }
	            cols = new int[] {localSystemPropertyIndex, getSelectedColumn()};
	        } else {
	            cols = getSelectedColumns();
	        }
	        final int row = getSelectedRow();
			// With one selected column, the expected text is read straight from the model's local
			// or source column. It falls back to getValueAsString on cols[0] when that text is not
			// set.
			String sourceValueToCompare = "";
			if (getSelectedColumnCount() == 1) {
				int sourceValueColumnIndex = tableModel.findColumn(deploymentColumnNames.getColumnLocalsystem());
				if (sourceValueColumnIndex == -1) {
					sourceValueColumnIndex = tableModel
							.findColumn(deploymentColumnNames.getColumnImportDeploymentSourceName());
				}
				sourceValueToCompare = (String) getModel().getValueAt(convertRowIndexToModel(row),
						sourceValueColumnIndex);
			}
	        // The expected value is passed before the actual value, matching the dialog
	        // descriptions below.
	        StringComparator comparator = new StringComparator(100, StringUtil.isSet(sourceValueToCompare) ? sourceValueToCompare : getValueAsString(row, cols[0]), getValueAsString(row, cols[1]));
	        AbstractComparatorDialog dialog = new AbstractComparatorDialog(DeploymentTable.this, comparator) {

				// Labels the actual value with the header of the second compared column.
				public String getActualValueDescription() {
	                return getBaseTableModel().getColumnName(convertColumnIndexToModel(cols[1]));
				}

				// getSelectedColumnCount is read when the dialog asks for this label, not when the
				// dialog was built.
				public String getExpectedValueDescription() {
					String localSystemColumnName = tableModel
							.findColumn(deploymentColumnNames.getColumnLocalsystem()) == -1
									? deploymentColumnNames.getColumnImportDeploymentSourceName()
									: deploymentColumnNames.getColumnLocalsystem();
					return getSelectedColumnCount() == 1 ? localSystemColumnName
							: getBaseTableModel().getColumnName(convertColumnIndexToModel(cols[0]));
				}

				public String getComponentName() {
					return "DeploymentComparator";
				}
			};

	        dialog.setVisible(true);
		}

		@Override
		public boolean canPerform() {
			// One row must be selected. A single column must be remote; with two columns, each
			// must be local or remote.
			if (super.canPerform()) {
				if (getSelectedRowCount() == 1) {
					int[] cols = getSelectedColumns();
					if (canCompareColumns(cols)) {
						if (cols.length == 1) {
							return isRemoteSystemColumn(cols[0]);
						} else {
							if(isLocalSystemColumn(cols[0]) || isRemoteSystemColumn(cols[0])) {
								return isLocalSystemColumn(cols[1]) || isRemoteSystemColumn(cols[1]);
							}
						}
					}
				}
			}
			return false;
		}

		private boolean canCompareColumns(int[] cols) {
			return cols.length == 1 || cols.length == 2;
		}
	}

	/**
	 * The three context-menu actions are created on first use and then reused.
	 */
	private InsertOriginalValueAction fInsertOriginValueAction = null;
	private InsertValueToAllRemoteSystemAction fInsertToAllRemoteAction = null;
	private CompareValueAction fCompareValueAction = null;

	public DeploymentTable(AbstractBaseTableModel<?> tableModel) {
		super(false, false);
		this.tableModel = tableModel;
		deploymentColumnNames = new DeploymentColumnNames();
		setModel(tableModel);
		// Cell selection lets one cell be selected, which the actions need to see as one row and
		// one column.
		setCellSelectionEnabled(true);
		// Changing only the column leaves row selection unchanged, so a second listener on the
		// column model below keeps the compare action's name in step with the selected column
		// count.
		getSelectionModel().addListSelectionListener(e -> {
			if (getSelectedColumnCount() == 2) {
				getCompareValueAction()
						.putValue("Name", BasePanel.getLangString("WorkflowDeployCompareRemoteSystemValues"));
			} else {
				getCompareValueAction().putValue("Name", BasePanel.getLangString(WORKFLOW_DEPLOY_COMPARE_VALUE));
			}
		});

		getColumnModel().getSelectionModel().addListSelectionListener(e -> {
			if (getSelectedColumnCount() == 2) {
				getCompareValueAction()
						.putValue("Name", BasePanel.getLangString("WorkflowDeployCompareRemoteSystemValues"));
			} else {
				getCompareValueAction().putValue("Name", BasePanel.getLangString(WORKFLOW_DEPLOY_COMPARE_VALUE));
			}
		});
		
		// Sorting and the header column chooser exist only for variables tables; without a sorter,
		// row index conversions return the same index.
		if(tableModel instanceof VariablesDeploymentTableModel) {
			TableRowSorter<TableModel> sorter = new TableRowSorter<TableModel>(tableModel);
			setRowSorter(sorter);
			
			getTableHeader().addMouseListener(new MouseAdapter() {

				public void mouseClicked(MouseEvent e) {
					if(SwingUtilities.isRightMouseButton(e)) {
						showAvailableColumns(e.getPoint());
					}
				}
			});
		}
		
		// Covers only the columns present now; columns added later through the popup get their
		// renderer and editor in actionPerformedForListenerCheckbox.
		int columnCount = getColumnModel().getColumnCount();
		iterateOverTableCells(columnCount);
	}

	/**
	 * Local columns get only a renderer, remote columns get a renderer and an editor, and other
	 * columns keep the defaults.
	 */
	private void iterateOverTableCells(int columnCount) {
		for (int colIndex = 0; colIndex < columnCount ; colIndex++) {
			TableCellRenderer cellRenderer = null;
			TableCellEditor cellEditor = null;
			if (isLocalSystemColumn(colIndex)) {
				cellRenderer = new LocalSystemCellRenderer();
			} else if (isRemoteSystemColumn(colIndex)) {
				cellEditor = new RemoteSystemCellEditor();
				cellRenderer = new RemoteSystemCellRenderer();
			}
			if (cellRenderer != null) {
				getColumnModel().getColumn(colIndex).setCellRenderer(cellRenderer);
			}
			if (cellEditor != null) {
				getColumnModel().getColumn(colIndex).setCellEditor(cellEditor);
			}
		}
	}

	/**
	 * Builds the checkbox popup once, then on later clicks re-syncs each checkbox with column
	 * visibility before showing the menu at the click point.
	 */
	private void showAvailableColumns(Point p) {
		if(!columnsPopupBuild) {
			ActionListener listener = getActionListenerForCheckbox();
			String[] available = tableModel.getAllColumnNames();
			
			iterateOverColoums(listener, available);
			
			columnsPopupBuild = true;
		}else {
			int numberOfComponents = availableColumns.getComponentCount();
			
			int cnt = 0;
			
			// cnt counts only checkbox items, so the n-th checkbox stands for model column n; it
			// is ticked when that column has a view index, meaning it is visible.
			for (int i = 0; i < numberOfComponents; i++) {
				Component popupComponent = availableColumns.getComponent(i);
				if(popupComponent instanceof JCheckBoxMenuItem item) {
					item.setSelected(convertColumnIndexToView(cnt) >= 0);
					++cnt;
				}
			}
		}
		
		availableColumns.show(this.getTableHeader(), p.x, p.y);
	}

	/**
	 * Each label is the translated column name, or the raw name when the lookup returns a single
	 * space. The item name keeps the raw name, which later locates the model column.
	 */
	private void iterateOverColoums(ActionListener listener, String[] available) {
		for (int i = 0; i < available.length; i++) {
			String translated = BasePanel.getLangString(available[i]);
			
			translated = translated.equals(" ") ? available[i] : translated;
			
			JCheckBoxMenuItem item = new JCheckBoxMenuItem(translated);
			item.setName(available[i]);

			// a column that is not shown makes getColumnIndex throw
			try {
				getColumnModel().getColumnIndex(available[i]);
				item.setSelected(true);
			}catch (IllegalArgumentException e) {
				item.setSelected(false);
			}
			item.addActionListener(listener);
			availableColumns.add(item);
		}
	}
	
	private ActionListener getActionListenerForCheckbox() {
		return this::actionPerformedForListenerCheckbox;
	}

	/**
	 * Ticking adds a view column bound to the named model column, with the raw name as identifier
	 * and header, the matching role renderer and editor, and the column placed last. Unticking
	 * removes that view column, unless it is the only one left; then the box is ticked again, so
	 * the table never has zero columns.
	 */
	private void actionPerformedForListenerCheckbox(ActionEvent e) {
		JCheckBoxMenuItem itemCheckBox = ((JCheckBoxMenuItem) e.getSource());
		if(itemCheckBox.isSelected()) {
			TableColumn tableColumn = new TableColumn(tableModel.findColumn(itemCheckBox.getName()));
			tableColumn.setIdentifier(itemCheckBox.getName());
			tableColumn.setHeaderValue(itemCheckBox.getName());
			if(isRemoteSystemColumnName(itemCheckBox.getName())) {
				tableColumn.setCellEditor(new RemoteSystemCellEditor());
				tableColumn.setCellRenderer(new RemoteSystemCellRenderer());			
			}else if(isLocalSystemColumnName(itemCheckBox.getName())) {
				tableColumn.setCellRenderer(new LocalSystemCellRenderer());	
			}
			
			getColumnModel().addColumn(tableColumn);
		}else {
			if(getColumnModel().getColumnCount() > 1) {
				int index = convertColumnIndexToView(tableModel.findColumn(itemCheckBox.getName()));
				TableColumn toRemove = getColumnModel().getColumn(index);
				getColumnModel().removeColumn(toRemove);
				
			}else {
				itemCheckBox.setSelected(true);
			}
		}
	}
	
	/**
	 * Reads names from the given model for indices 0 up to the current view column count, taking
	 * them as model indices.
	 */
	public String[] getColumnNames(AbstractBaseTableModel<?> model ) {
		String[] names = new String[getColumnCount()];
		for(int i = 0; i < getColumnCount(); i++) {
			names[i] = model.getColumnName(i);
		}
		
		return names;
	}

	/**
	 * Returns null so this table supplies no append-row action; delete and edit below return null
	 * the same way.
	 */
	@Override
	public AppendRowsAction getAppendRowAction() {
		return null;
	}

	/**
	 * provide a special PasswordCellEditor
	 */
	@Override
	public TableCellEditor getCellEditor(int row, int column) {
		// Password cells in local or remote columns get a new masked editor on each call; other
		// cells use the column's editor.
		if (isPasswordCell(row, column)) {
			return new PasswordCellEditor(new IBISJPasswordField());
		}
		return super.getCellEditor(row, column);
	}

	@Override
	public DeleteRowsAction getDeleteSelectedRowsAction() {
		return null;
	}

	@Override
	public EditRowAction getEditSelectedRowAction() {
		return null;
	}

	private InsertOriginalValueAction getInsertOriginValueAction() {
		if (fInsertOriginValueAction == null) {
			fInsertOriginValueAction = new InsertOriginalValueAction();
		}
		return fInsertOriginValueAction;
	}

	private InsertValueToAllRemoteSystemAction getInsertToAllRemoteAction() {
		if (fInsertToAllRemoteAction == null) {
			fInsertToAllRemoteAction = new InsertValueToAllRemoteSystemAction();
		}
		return fInsertToAllRemoteAction;
	}

	/**
	 * For a remote column, returns the RemoteSystemValue text. Otherwise, or when that object is
	 * null, it falls back to the cell value and gives "" for anything that is not a String.
	 * Indices are view indices.
	 */
	private String getValueAsString(int rowIndex, int colIndex) {
		if (isRemoteSystemColumn(colIndex)) {
			RemoteSystemValue remoteSystemValue = getRemoteSystemValue(rowIndex, colIndex);
			if (null != remoteSystemValue) {
				return remoteSystemValue.getValue();
			}
		}
		Object cellValue = getValueAt(rowIndex, colIndex);
		if (cellValue instanceof String) {
			return (String) cellValue;
		} else {
			return "";
		}
	}

	/**
	 * Returns null for non-remote columns; for remote columns the cell is expected to hold a
	 * RemoteSystemValue.
	 */
	private RemoteSystemValue getRemoteSystemValue(int rowIndex, int colIndex) {
		if (isRemoteSystemColumn(colIndex)) {
			return (RemoteSystemValue) getValueAt(rowIndex, colIndex);
		} else {
			return null;
		}
	}

	/**
	 * Both the local-system column and the import-deployment-source column count as local.
	 */
	protected boolean isLocalSystemColumn(int colIndex) {
		final String columnName = getColumnName(colIndex);
		return deploymentColumnNames.getColumnLocalsystem().equals(columnName) 
				|| deploymentColumnNames.getColumnImportDeploymentSourceName().equals(columnName);
	}
	
	/**
	 * Same test on a raw name, for the popup and the row filters, which have no view index.
	 */
	protected boolean isLocalSystemColumnName(String clmnName) {
		final String columnName = clmnName;
		return deploymentColumnNames.getColumnLocalsystem().equals(columnName)  
				|| deploymentColumnNames.getColumnImportDeploymentSourceName().equals(columnName);
	}

	/**
	 * The property name is taken from the variables property column, the resource-links column or
	 * the module property column, depending on the model type. It is lowercased, so "VFS.Password"
	 * matches "vfs.password". The cell also counts as a password cell when the row flags itself as
	 * password or masked.
	 */
	private boolean isPasswordCell(int rowIndex, int colIndex) {
		if (isLocalSystemColumn(colIndex) || isRemoteSystemColumn(colIndex)) {
			int propertyColumnIndex;
			if(tableModel instanceof VariablesDeploymentTableModel) {
				propertyColumnIndex = tableModel.findColumn(deploymentColumnNames.getColumnPropertyname());
			}else if (tableModel instanceof ResourceSettingsTableModel) {
				propertyColumnIndex = tableModel.findColumn(deploymentColumnNames.getColumnResourceLinks());
			} else {
				propertyColumnIndex = tableModel.findColumn(deploymentColumnNames.getColumnModulePropertyName());
			}
			String property = (String) getModel().getValueAt(convertRowIndexToModel(rowIndex), propertyColumnIndex);
			boolean isPasswordoRMaskedRow = ((DeploymentTableRow) this.getBaseTableModel().getRow(convertRowIndexToModel(rowIndex))).isPasswordOrMaskedProperty();
			return passwordPropertyList(property.toLowerCase()) || isPasswordoRMaskedRow;
		} else {
			return false;
		}
	}

	private static boolean passwordPropertyList(String key) {
		return passwordPropertyList.contains(key);
	}

	/**
	 * Any column whose name is not in this descriptive set is treated as remote, so a new
	 * descriptive column must be listed here and in isRemoteSystemColumnName.
	 */
	protected boolean isRemoteSystemColumn(int colIndex) {
		String columnName = getColumnName(colIndex);
		boolean isRemoteSystem = true;
		if (deploymentColumnNames.getColumnModulename().equals(columnName)) {
			isRemoteSystem = false;
		}
		if (deploymentColumnNames.getColumnModuletype().equals(columnName)) {
			isRemoteSystem = false;
		}
		if (deploymentColumnNames.getColumnPropertyname().equals(columnName)) {
			isRemoteSystem = false;
		}
		if (deploymentColumnNames.getColumnArtifactName().equals(columnName)) {
			isRemoteSystem = false;
		}
		if (deploymentColumnNames.getColumnArtifactType().equals(columnName)) {
			isRemoteSystem = false;
		}
		if (deploymentColumnNames.getColumnPmNameId().equals(columnName)) {
			isRemoteSystem = false;
		}
		if (deploymentColumnNames.getColumnReferencedTWF().equals(columnName)) {
			isRemoteSystem = false;
		}
		if (deploymentColumnNames.getColumnResourceLinks().equals(columnName)) {
			isRemoteSystem = false;
		}
		if (deploymentColumnNames.getColumnLocalsystem().equals(columnName)
				|| deploymentColumnNames.getColumnModulePropertyName().equals(columnName)
				|| deploymentColumnNames.getColumnImportDeploymentSourceName().equals(columnName)) {
			isRemoteSystem = false;
		}
		return isRemoteSystem;
	}
	
	/**
	 * Unlike isLocalSystemColumn, this ignores the import-source column name.
	 */
	protected boolean isSourceSystemColumn(int colIndex) {
		String columnName = getColumnName(colIndex);
		return deploymentColumnNames.getColumnLocalsystem().equals(columnName);
	}
	
	/**
	 * Name-based twin of isRemoteSystemColumn; both lists must change together.
	 */
	private boolean isRemoteSystemColumnName(String clmnName) {
		final String columnName = clmnName;
		boolean isRemoteSystem = true;
		if (deploymentColumnNames.getColumnModulename().equals(columnName)) {
			isRemoteSystem = false;
		}
		if (deploymentColumnNames.getColumnModuletype().equals(columnName)) {
			isRemoteSystem = false;
		}
		if (deploymentColumnNames.getColumnPropertyname().equals(columnName)) {
			isRemoteSystem = false;
		}
		if (deploymentColumnNames.getColumnArtifactName().equals(columnName)) {
			isRemoteSystem = false;
		}
		if (deploymentColumnNames.getColumnArtifactType().equals(columnName)) {
			isRemoteSystem = false;
		}
		if (deploymentColumnNames.getColumnPmNameId().equals(columnName)) {
			isRemoteSystem = false;
		}
		if (deploymentColumnNames.getColumnReferencedTWF().equals(columnName)) {
			isRemoteSystem = false;
		}
		if (deploymentColumnNames.getColumnResourceLinks().equals(columnName)) {
			isRemoteSystem = false;
		}
		if (deploymentColumnNames.getColumnLocalsystem().equals(columnName)
				|| deploymentColumnNames.getColumnModulePropertyName().equals(columnName)
				|| deploymentColumnNames.getColumnImportDeploymentSourceName().equals(columnName)) {
			isRemoteSystem = false;
		}
		return isRemoteSystem;
	}

	/**
	 * Remote columns first pass the row's local or source value to the renderer, which must
	 * therefore be a RemoteSystemCellRenderer. Password cells then skip the given renderer and use
	 * a new PasswordCellRenderer fed the cell's string value.
	 */
	@Override
	public Component prepareRenderer(TableCellRenderer renderer, int rowIndex, int colIndex) {
		if (isRemoteSystemColumn(colIndex)) {
			int localSystemColumnIndex = tableModel.findColumn(deploymentColumnNames.getColumnLocalsystem());
			if(localSystemColumnIndex == -1) {
				localSystemColumnIndex = tableModel.findColumn(deploymentColumnNames.getColumnImportDeploymentSourceName());
			}
			String localPropertyValue = (String) getModel().getValueAt(convertRowIndexToModel(rowIndex),
					localSystemColumnIndex);
			((RemoteSystemCellRenderer) renderer).setLocalPropertyValue(localPropertyValue);
		}
		if (isPasswordCell(rowIndex, colIndex)) {
			PasswordCellRenderer passwordRenderer = new PasswordCellRenderer();
			String value = getValueAsString(rowIndex, colIndex);
			return passwordRenderer.getTableCellRendererComponent(this, value, isCellSelected(rowIndex, colIndex),
					hasFocus(), rowIndex, colIndex);
		}
		return super.prepareRenderer(renderer, rowIndex, colIndex);
	}

	@Override
	protected void appendEditActionsToContextMenu(ISPopupMenu popupMenu) {
		// The menu shows copy value, copy to all, then compare, in this order.
		popupMenu.addActionMenuItem(getInsertOriginValueAction());
		popupMenu.addActionMenuItem(getInsertToAllRemoteAction());
		popupMenu.addActionMenuItem(getCompareValueAction());
	}

	protected CompareValueAction getCompareValueAction() {
		if (fCompareValueAction == null) {
			fCompareValueAction = new CompareValueAction();
		}
		return fCompareValueAction;
	}

	@Override
	public String getComponentName() {
		return "Deployment";
	}
	
	/**
	 * Includes a row when any remote column's text differs from the first non-empty local value
	 * seen so far in column order. Remote columns placed before the local column are compared with
	 * "". With local "a" and remotes "a" and "b", the row is included.
	 */
	public class EditedVariablesFilter extends RowFilter<TableModel, Integer> {

		@Override
		public boolean include(Entry<? extends TableModel, ? extends Integer> entry) {
			
			boolean filterRow = false;
			int columnCount = entry.getModel().getColumnCount();
			String localSystemValue = "";
			for(int i = 0; i < columnCount; i++) {
				 if(isLocalSystemColumnName(entry.getModel().getColumnName(i)) && StringUtils.isEmpty(localSystemValue)) {
					 localSystemValue = entry.getStringValue(i);
				 }
				 if(isRemoteSystemColumnName(entry.getModel().getColumnName(i)) && !localSystemValue.equals(entry.getStringValue(i))) {
					 filterRow = true;
					 break;
				 }
			}
			
			return filterRow;
		}
		
	}
	
	
	/**
	 * Includes a row when any remote column's value reports itself as new; each such cell is cast
	 * to RemoteSystemValue.
	 */
	public class NewVariablesFilter extends RowFilter<TableModel, Integer> {

		@Override
		public boolean include(Entry<? extends TableModel, ? extends Integer> entry) {
			
			boolean filterRow = false;
			int columnCount = entry.getModel().getColumnCount();
			for(int i = 0; i < columnCount; i++) {
				 if(isRemoteSystemColumnName(entry.getModel().getColumnName(i)) && ((RemoteSystemValue) entry.getValue(i)).getIsNew()) {
					 filterRow = true;
					 break;
				 }
			}
			return filterRow;
		}
		
	}
}
