/*
 * Configures a process data logger in a wizard page: the user picks a data source (the built-in IS
 * log database or a database connector module) and one of its tables, then maps each table column
 * in an editable table relative to a reference XPath. Both combo boxes report to itemStateChanged.
 * Deselecting a table saves its rows under a "source+table" key, and selecting one reloads the
 * columns from the source and lays any saved rows over them. initializePanel builds the
 * components, fills the source list and restores the stored model. savePanel writes the choices
 * back, and validatePanel rejects missing selections or a table whose columns are all ignored.
 */
package com.velnonex.ibis.plugins.processdatalogger;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.common.database.syntax.DBSyntaxFactory;
import com.velnonex.ibis.configuration.module.ModuleTreeNode;
import com.velnonex.ibis.configuration.module.ServerModules;
import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;
import com.velnonex.ibis.configuration.ui.BrowsableTextComponent;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJTextArea;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.table.TableDecorator;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.db.DBManagerDialog;
import com.velnonex.ibis.configuration.utils.xpath.XPathAssistantDialog;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;

import org.dom4j.Document;
import org.dom4j.Node;

/**
 * Configuration panel of the process data logger.
 */
public class ProcessLoggerPanel extends ModuleEditorWizardBasePanel implements
		ItemListener {

	private static final IBISTracer Tracer = IBISTracer
			.getTracer(ProcessLoggerPanel.class);

	/**
	 * Always the first entry of the source list. Choosing it loads tables and columns through the
	 * client's object lists instead of database metadata, and it skips the connection test.
	 */
	private static final String DATA_SOURCE_IS_LOG = "IS Log Database";

	/**
	 * Set as component names so the shared itemStateChanged can tell which combo box fired.
	 */
	private static final String CMB_NAME_DATASOURCE = "cmb_data_source";
	private static final String CMB_NAME_TABLE = "cmb_table";
	/**
	 * Row settings per source and table, keyed as dataSource + "+" + table, e.g. "DB1+ORDERS".
	 * Filled when a table is deselected or the DB manager opens, and read back when that pair is
	 * selected again.
	 */
	private final HashMap<String, List<ProcessLoggerTableRow>> fTableSettingMap = new HashMap<String, List<ProcessLoggerTableRow>>();
	/**
	 * Set on a source DESELECTED event and read by the next table DESELECTED event, so rows are
	 * saved under the source that was left rather than the new one. Both are reset after that save
	 * or after a failed connection test.
	 */
	private String fDataSourceChangedName = "";
	private boolean fDataSourceChanged = false;
	private IBISJComboBox fCmbDatasource = null;
	private IBISJComboBox fCmbTable = null;
	private IBISJButton fBtnDBManager = null;
	private ProcessLoggerTable fLoggingTable = null;
	private ProcessLoggerTableModel fLoggingTableModel = null;
	private IBISJTextArea fTxtXPath = null;
	private BrowsableTextComponent fXPathButtonComponent = null;

	public ProcessLoggerPanel() {
		super();
		setTitle(getLangString("PDLDialogTitle"));
		setDescription(getLangString("PDLDialogInfoText"));
	}

	/**
	 * Reads column 4 as the ignore flag of each row. With no rows the loop never runs and the
	 * result is true, so validatePanel also reports an empty table as all columns ignored.
	 */
	private boolean checkAllColumnIgnored() {
		List<Object> ignoreColumn = fLoggingTableModel.getColumnData(4);
		for (Object o : ignoreColumn) {
			if (!(Boolean) o) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Compares case-insensitively, so "db1" matches an entry "DB1". A null or unset name is never
	 * found.
	 */
	private boolean containsDatabase(String databaseName) {
		if (StringUtil.isNotSet(databaseName)) {
			return false;
		}
		ComboBoxModel model = fCmbDatasource.getModel();
		for (int i = 0; i < model.getSize(); i++) {
			String db = (String) model.getElementAt(i);
			if (db.equalsIgnoreCase(databaseName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Same case-insensitive lookup as containsDatabase, over the current table list.
	 */
	private boolean containsTable(String tableName) {
		if (StringUtil.isNotSet(tableName)) {
			return false;
		}
		ComboBoxModel model = fCmbTable.getModel();
		for (int i = 0; i < model.getSize(); i++) {
			String table = (String) model.getElementAt(i);
			if (table.equalsIgnoreCase(tableName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Panel for object definition and column mapping.
	 */
	private DialogGroupPanel createCenterPanel() {
		DialogGroupPanel panel = new DialogGroupPanel(
				getLangString("PDLTableTitle"), new BorderLayout());
		JLabel lblXPath = new JLabel(getLangString("LTParentNodePath"));
		fTxtXPath = IBISComponentFactory.createTextArea().withName("XPath");
		fTxtXPath.addFocusListener(new FocusListener() {
			@Override
			public void focusGained(FocusEvent e) {

			}

			// Pushes the typed path into the table on focus loss so the table's reference node
			// follows manual edits, not only dialog results.
			@Override
			public void focusLost(FocusEvent e) {
				fLoggingTable.setReferenceXPath(fTxtXPath.getText());
			}

		});
		fXPathButtonComponent = new BrowsableTextComponent(fTxtXPath,
				BasePanel.getLangString("BrowseFile"), new AbstractAction() {

					@Override
					public void actionPerformed(ActionEvent e) {
						editReferenceXPath();
					}

				});
		fXPathButtonComponent.setPreferredSize(new Dimension(20, 20));
		ComponentUtils.setEnableComponents(fXPathButtonComponent, true);
		DialogPanel xpathPanel = new DialogPanel();
		xpathPanel.setBorder(BorderFactory.createEmptyBorder(3, 0, 5, 0));
		JPanel panelRight = new JPanel(new BorderLayout(5, 5));
		panelRight.add(fXPathButtonComponent, BorderLayout.CENTER);
		xpathPanel.addAsRow(lblXPath, panelRight);
		panel.add(xpathPanel, BorderLayout.NORTH);
		// Column 4 is the ignore flag read by checkAllColumnIgnored, and column 3 holds the column
		// names compared by isEqual.
		fLoggingTableModel = new ProcessLoggerTableModel();
		fLoggingTable = new ProcessLoggerTable(fLoggingTableModel);
		fLoggingTable.getColumnModel().getColumn(0).setPreferredWidth(10);
		fLoggingTable.getColumnModel().getColumn(1).setPreferredWidth(10);
		fLoggingTable.getColumnModel().getColumn(2).setPreferredWidth(200);
		fLoggingTable.getColumnModel().getColumn(3).setPreferredWidth(200);
		fLoggingTable.getColumnModel().getColumn(4).setPreferredWidth(50);
		fLoggingTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		JPanel panelButtonReset = new JPanel(new FlowLayout(FlowLayout.LEFT));
		IBISJButton btnResetSettings = IBISComponentFactory
				.createButton(getLangString("PDLResetButton"))
				.withName("ResetSettings");

		// Resets by reloading from the stored wizard model. In new mode restorePanel returns at
		// once, so the button changes nothing.
		btnResetSettings.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				restorePanel();
			}

		});
		panelButtonReset.add(btnResetSettings);

		fLoggingTable.enableRowMovement(true);
		TableDecorator deco = new TableDecorator(fLoggingTable);

		panel.add(deco, BorderLayout.CENTER);

		panel.add(panelButtonReset, BorderLayout.SOUTH);

		return panel;
	}

	/**
	 * Panel for database and table selection.
	 */
	private DialogGroupPanel createNorthPanel() {
		DialogGroupPanel panel = new DialogGroupPanel(
				getLangString("PDLLoggingTable"));
		JLabel lblDatasource = new JLabel(getLangString("PDLLoggingDatabase")
				+ ":");
		fCmbDatasource = (IBISJComboBox) IBISComponentFactory.createComboBox()
				.withName("Datasource");
		// Overrides the name given by withName with the constant that itemStateChanged compares
		// against.
		fCmbDatasource.setName(CMB_NAME_DATASOURCE);
		fCmbDatasource.addItemListener(this);
		panel.addAsRow(lblDatasource, fCmbDatasource);

		JLabel lblTable = new JLabel(getLangString("PDLTable") + ":");
		fCmbTable = (IBISJComboBox) IBISComponentFactory.createComboBox().withName("Table");
		fCmbTable.setName(CMB_NAME_TABLE);

		fCmbTable.addItemListener(this);

		fBtnDBManager = IBISComponentFactory
				.createButton(
						getLangString("db.wizard.dialog.table.wizard.button"))
				.withName("DBManager");
		fBtnDBManager.addActionListener(new ActionListener() {

			// Disables every control while the modal manager runs, so no selection event
			// interleaves with its refresh of the table list.
			@Override
			public void actionPerformed(ActionEvent e) {
				setEnabled(false);
				startDBManager();
				setEnabled(true);
			}

		});
		JPanel tablePanel = new JPanel(new BorderLayout(5, 5));
		tablePanel.add(fCmbTable, BorderLayout.CENTER);
		tablePanel.add(fBtnDBManager, BorderLayout.EAST);

		panel.addAsRow(lblTable, tablePanel);
		return panel;
	}

	private JPanel createSouthPanel() {
		JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		if (isModeEdit() == false) {
			return panel;
		}
		return panel;
	}

	/**
	 * Finds the module node whose name equals the selected source and returns its properties.
	 * Returns null when no node has that name.
	 */
	private IBISPropertyHandler getDBConnectionProperties() {
		String moduleName = (String) fCmbDatasource.getSelectedItem();
		ModuleTreeNode moduleTreeNode = BasePanel.getModuleEditorPanel()
				.getServerModuleTree().findModuleTreeNode(moduleName);
		if (moduleTreeNode != null) {
			return ServerModules.getInstance().getModulePropertyHandler(
					moduleTreeNode);
		}
		return null;
	}

	/**
	 * Lists the tables of a source, or null when there is no client, the lookup throws or no
	 * metadata comes back. The source must not be null. For other sources, tables are the
	 * second-level metadata elements except 'InvalidXmlName', without velnonex system tables.
	 */
	private Vector<String> getTablesFromDatasource(String dataSource) {
		// Compared case-insensitively. The IS log branch returns whatever the client lists, or
		// null on an exception or when there is no client.
		if (dataSource.equalsIgnoreCase(DATA_SOURCE_IS_LOG)) {
			try {
				I_IBISClientInterface client = IBISClient.getInstance();
				if (client == null) {
					return null;
				}
				return client.getObjectList(CurrentUser.getName(), "",
						"log_tables_names");
			} catch (Exception e) {
				Tracer.error("getTablesFromDatasource()", e);
				return null;
			}
		} else {
			Document tableData = DBUtils.getTableMetadata(dataSource, "");
			if (tableData != null) {
				List<? extends Node> tableNodes = tableData.getRootElement()
						.selectNodes("/MetaData/*/*[name(.)!='InvalidXmlName']");
				Vector<String> tables = new Vector<String>(tableNodes.size());
				for (Node tNode : tableNodes) {
					String tableName = tNode.getName();
					// Tables reported as velnonex system tables are left out of the list the user
					// can choose from.
					if (DBUtils.isVelnonexSystemTable(tableName) == false) {
						tables.add(tableName);
					}
				}
				return tables;
			}
		}
		return null;
	}

	@Override
	protected void initializePanel() {
		// The combo boxes must exist before refreshDatasourceList fills them, and the list must be
		// filled before restorePanel, because containsDatabase searches its model.
		JPanel wizardPanel = new JPanel(new BorderLayout(5, 5));
		JPanel northPanel = createNorthPanel();
		JPanel centerPanel = createCenterPanel();
		JPanel southPanel = createSouthPanel();
		wizardPanel.add(northPanel, BorderLayout.NORTH);
		wizardPanel.add(centerPanel, BorderLayout.CENTER);
		wizardPanel.add(southPanel, BorderLayout.SOUTH);
		addCentered(wizardPanel);
		refreshDatasourceList();
		restorePanel();
	}

	/**
	 * Row counts must match, then the names in column 3 must be equal position by position,
	 * case-sensitively. For example, saved [ID, NAME] against loaded [NAME, ID] gives false and
	 * sends restoring down the warning path.
	 */
	private boolean isEqual(ProcessLoggerTableModel loggingTableModel,
			ProcessLoggerTableModel model) {
		int rowCnt = model.getRowCount();
		if (rowCnt != loggingTableModel.getRowCount()) {
			return false;
		}
		List<Object> columns = fLoggingTableModel.getColumnData(3);
		List<Object> modelColumnNames = model.getColumnData(3);
		for (int i = 0; i < columns.size(); i++) {
			String columnName = (String) columns.get(i);
			String modelName = (String) modelColumnNames.get(i);
			if (modelName.equals(columnName) == false) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Workflow of data source and table selection.
	 */
	@Override
	public void itemStateChanged(ItemEvent e) {
		Object src = e.getSource();
		if (src instanceof JComboBox) {
			JComboBox cmbSrc = (JComboBox) src;
			String cmbName = cmbSrc.getName();
			if (cmbName.equals(CMB_NAME_DATASOURCE)) {
				fBtnDBManager.setEnabled(false);
				fCmbDatasource.setEnabled(false);
				// Remembers the source being left for the table DESELECTED event that follows.
				if (e.getStateChange() == ItemEvent.DESELECTED) {
					fDataSourceChangedName = (String) e.getItem();
					fDataSourceChanged = true;
				}
				if (e.getStateChange() == ItemEvent.SELECTED) {
					String selectedDB = (String) e.getItem();
					// Non-IS sources are tested first. On failure the user sees an error and the
					// previous source comes back.
					if (selectedDB.equals(DATA_SOURCE_IS_LOG) == false) {
						if (DBUtils
								.testConnection(getDBConnectionProperties()) == false) {
							IBISMessage
									.getInstance()
									.showError(
											ComponentUtils
													.getDialog(ProcessLoggerPanel.this),
											IBISUtilsHandler
													.getErrorLangString("DBConnectorConnectionFailed"));
							// The previous source is reselected without the listener, so its
							// table list and rows stay as they were.
							fCmbDatasource.removeItemListener(this);
							fCmbDatasource.setSelectedItem(fDataSourceChangedName);
							fCmbDatasource.addItemListener(this);
							fDataSourceChanged = false;
							fDataSourceChangedName = "";
							fCmbDatasource.setEnabled(true);
							fBtnDBManager.setEnabled(true);
							return;
						}
					}
					// The table list is rebuilt from the now selected source, which is where the
					// new table selection and the column reload start.
					refreshTableList((String) fCmbDatasource.getSelectedItem());
				}
				fCmbDatasource.setEnabled(true);
				fBtnDBManager.setEnabled(true);
			} else if (cmbName.equals(CMB_NAME_TABLE)) {
				fBtnDBManager.setEnabled(false);
				fCmbTable.setEnabled(false);
				// Saves the rows of the table being left. During a source change the remembered
				// old name is used, e.g. leaving table T on source A for B saves under "A+T", not
				// "B+T".
				if (e.getStateChange() == ItemEvent.DESELECTED) {
					String db = (String) fCmbDatasource.getSelectedItem();
					if (fDataSourceChanged) {
						db = fDataSourceChangedName;
					}
					saveCurrentTableSetting(db, (String) e.getItem());
					fDataSourceChanged = false;
					fDataSourceChangedName = "";
				}
				if (e.getStateChange() == ItemEvent.SELECTED) {
					String dataSource = (String) fCmbDatasource
							.getSelectedItem();
					String table = (String) e.getItem();
					// Loads the fresh column rows before restoring, so saved values are laid over
					// the current structure of the table.
					if (DATA_SOURCE_IS_LOG.equalsIgnoreCase(dataSource)) {
						reloadInternalISDBTableStructure(table);
					} else {
						reloadNonInternalISDBTableStructure(dataSource, table);
					}
					restoreCurrentTableSetting(
							(String) fCmbDatasource.getSelectedItem(),
							(String) fCmbTable.getSelectedItem());
				}
				fCmbTable.setEnabled(true);
				fBtnDBManager.setEnabled(true);
			}
		}
	}

	@Override
	protected void prepareComponents() {

	}

	/**
	 * The IS log entry always comes first, followed by the connector module names in sorted order.
	 * A null or empty module list leaves only the IS log entry.
	 */
	private void refreshDatasourceList() {
		fCmbDatasource.removeAllItems();
		fCmbDatasource.addItem(DATA_SOURCE_IS_LOG);
		Vector<String> exisitingDB = BasePanel.getModuleEditorPanel()
				.getServerModuleTree()
				.getModuleNamesOfPluginHeadVersion("Database Connector");
		if ((exisitingDB == null) || exisitingDB.isEmpty()) {
			return;
		}
		Collections.sort(exisitingDB);
		for (String existingModule : exisitingDB) {
			fCmbDatasource.addItem(existingModule);
		}
	}

	/**
	 * An unset source clears the rows and disables the DB manager button. A source without tables
	 * clears the rows and disables the XPath controls but leaves the button state as it was.
	 */
	private void refreshTableList(String dataSource) {
		fCmbTable.removeAllItems();
		if ((dataSource == null) || dataSource.equals("")) {
			fBtnDBManager.setEnabled(false);
			fLoggingTableModel.deleteAllRows();
			return;
		}
		List<String> tables = getTablesFromDatasource(dataSource);
		if ((tables == null) || tables.isEmpty()) {
			fXPathButtonComponent.setEnabled(false);
			fTxtXPath.setEnabled(false);
			fLoggingTableModel.deleteAllRows();
			return;
		}
		Collections.sort(tables);
		for (int i = 0; i < tables.size(); i++) {
			fCmbTable.addItem(tables.get(i));
		}
		fBtnDBManager.setEnabled(true);
		fXPathButtonComponent.setEnabled(true);
		fTxtXPath.setEnabled(true);
	}

	/**
	 * Rows are cleared only after the column list is fetched, so a thrown VelnonexException or a
	 * missing client keeps the previous rows.
	 */
	private void reloadInternalISDBTableStructure(String table) {
		try {
			I_IBISClientInterface client = IBISClient.getInstance();
			if (client != null) {
				Vector<String> columns = client.getObjectList(
						CurrentUser.getName(), table, "log_table_column_names");
				fLoggingTableModel.deleteAllRows();
				for (String cName : columns) {
					ProcessLoggerTableRow row = new ProcessLoggerTableRow();
					row.setTableColumn(cName);
					fLoggingTableModel.appendRow(row);
				}
			}
		} catch (VelnonexException e) {
			Tracer.error("reloadInternalISDBTableStructure()", e);
		}
	}

	/**
	 * Looks up the table as a child of the second metadata level. If the metadata or that node is
	 * missing, the current rows stay untouched.
	 */
	private void reloadNonInternalISDBTableStructure(String dataSource,
			String table) {
		Document tableData = DBUtils.getTableMetadata(dataSource, "");
		if (tableData != null) {
			Node tNode = tableData.getRootElement().selectSingleNode(
					"/MetaData/*/" + table);
			if (tNode == null) {
				return;
			}
			List<? extends Node> columnNodes = tNode.selectNodes("*");
			fLoggingTableModel.deleteAllRows();
			for (Node cNode : columnNodes) {
				String cName = cNode.getName();
				ProcessLoggerTableRow row = new ProcessLoggerTableRow();
				row.setTableColumn(cName);
				fLoggingTableModel.appendRow(row);
			}
		}
	}

	/**
	 * With the same column order, each saved row is copied onto the row found by name. Otherwise
	 * the user is warned and saved rows are matched case-insensitively by name. Saved columns with
	 * no match are dropped, and new columns keep their defaults.
	 */
	private void restoreCurrentTableSetting(List<ProcessLoggerTableRow> rowData) {
		if (rowData == null) {
			return;
		}

		if (isEqual(fLoggingTableModel, new ProcessLoggerTableModel(rowData))) {

			for (ProcessLoggerTableRow row : rowData) {
				String columnName = row.getTableColumn();
				// Only reached when isEqual found the same names, so every saved column has a
				// loaded row.
				int idx = fLoggingTableModel.getRowIndex(columnName);
				ProcessLoggerTableRow existingRow = fLoggingTableModel
						.getRow(idx);
				existingRow.setDataStreamUsed(row.isDataStreamUsed());
				existingRow.setVariableStreamUsed(row.isVariableStreamUsed());
				existingRow.setValue(row.getValue());
				existingRow.setTableColumnIgnored(row.isTableColumnIgnored());
				fLoggingTableModel.fireTableRowsUpdated(idx, idx);
			}
		} else {
			IBISMessage.getInstance().showWarning(
					ComponentUtils.getDialog(ProcessLoggerPanel.this),
					getLangString("PDLWarningTableStructureChanged"));
			for (ProcessLoggerTableRow row : rowData) {
				String colToSet = row.getTableColumn();
				List<ProcessLoggerTableRow> existingRows = fLoggingTableModel
						.getRows();
				for (int idx = 0; idx < existingRows.size(); idx++) {
					ProcessLoggerTableRow existingRow = existingRows.get(idx);
					String columnName = existingRow.getTableColumn();
					if (columnName.equalsIgnoreCase(colToSet)) {
						existingRow.setDataStreamUsed(row.isDataStreamUsed());
						existingRow
								.setVariableStreamUsed(row.isVariableStreamUsed());
						existingRow.setValue(row.getValue());
						existingRow.setTableColumnIgnored(row
								.isTableColumnIgnored());
						fLoggingTableModel.fireTableRowsUpdated(idx, idx);
					}
				}
			}
		}
	}

	/**
	 * Returns silently for an unset source or table, or when nothing has been saved for that pair.
	 */
	private void restoreCurrentTableSetting(String dataSource, String table) {
		if (StringUtil.isNotSet(dataSource) || StringUtil.isNotSet(table)) {
			return;
		}
		String key = dataSource + "+" + table;
		if (fTableSettingMap.containsKey(key) == false) {
			return;
		}
		List<ProcessLoggerTableRow> rowData = fTableSettingMap.get(key);
		restoreCurrentTableSetting(rowData);

	}

	/**
	 * Restores data from model.
	 */
	private void restorePanel() {
		// A new module has no stored settings to restore.
		if (isModeNew()) {
			return;
		}
		ProcessLoggerModel model = new ProcessLoggerModel(getModel());
		fTxtXPath.setText(model.getXPathReferenceNode());
		// The table gets its reference path, namespaces and source file before the source is
		// selected, whether or not a database is found below.
		fLoggingTable.setReferenceXPath(fTxtXPath.getText());
		fLoggingTable.setSourceNamespaces(model.getNamespaceMap());
		fLoggingTable.setSourceFile(model.getXmlSourceFile());
		String dbName = model.getDatasourceName();
		// Stops after the warning and leaves the combo boxes as they were filled.
		if (containsDatabase(dbName) == false) {
			IBISMessage
					.getInstance()
					.showWarning(ComponentUtils.getDialog(ProcessLoggerPanel.this),
							getLangString("PDLWarningDataSourceNotFound"));
			return;
		}
		// This selection goes through itemStateChanged and rebuilds the table list, so
		// containsTable below searches the tables of the stored source.
		fCmbDatasource.setSelectedItem(dbName);
		String tableName = model.getTableName();
		if (containsTable(tableName) == false) {
			IBISMessage
					.getInstance()
					.showWarning(ComponentUtils.getDialog(ProcessLoggerPanel.this),
							getLangString("PDLWarningTableNotFound"));
			return;
		}
		// Selecting the table reloads its columns through the listener, and the stored row data is
		// laid over them next.
		fCmbTable.setSelectedItem(tableName);
		restoreCurrentTableSetting(model.getRowData());
	}

	private void saveCurrentTableSetting(String dataSource, String table) {
		if (StringUtil.isNotSet(dataSource) || StringUtil.isNotSet(table)) {
			return;
		}
		List<ProcessLoggerTableRow> rowData = fLoggingTableModel.getRows();
		fTableSettingMap.put(dataSource + "+" + table, rowData);
	}

	/**
	 * Saves user data to {@link ProcessLoggerModel}
	 */
	@Override
	public void savePanel() {
		ProcessLoggerModel model = new ProcessLoggerModel(getModel());
		String database = (String) fCmbDatasource.getSelectedItem();
		// The IS log database needs no connection properties. Other sources store them under the
		// module name.
		if (DATA_SOURCE_IS_LOG.equals(database)) {
			model.removeDBConnectionProperties();
		} else {
			model.setDBConnectionProperties(database);
		}
		model.setDatasourceName(database);
		model.setTableName((String) fCmbTable.getSelectedItem());
		// Removing first keeps an old file or namespace map from staying in the model when the
		// table no longer has one.
		model.removeXmlSourceFile();
		String sourceFile = fLoggingTable.getSourceFile();
		if (StringUtil.isSet(sourceFile)) {
			model.setXmlSourceFile(sourceFile);
		}
		model.removeNamespaceMap();
		Map<String, String> map = fLoggingTable.getSourceNamespaces();
		if (map != null) {
			model.setNamespaceMap(map);
		}
		model.setXPathReferenceNode(fTxtXPath.getText());
		// The table model writes the column mapping rows.
		fLoggingTableModel.save(model);
	}

	/**
	 * Extends the panel's enabled state to all its editing controls. The DB manager button handler
	 * relies on this.
	 */
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		fCmbDatasource.setEnabled(enabled);
		fCmbTable.setEnabled(enabled);
		fBtnDBManager.setEnabled(enabled);
		fTxtXPath.setEnabled(enabled);
		fXPathButtonComponent.setEnabled(enabled);
		fLoggingTable.setEnabled(enabled);
	}

	/**
	 * Guides user to choose an XPath to specify a reference node.
	 */
	protected void editReferenceXPath() {
		// Seeds the assistant with the current path, namespaces and loaded source document so the
		// user continues from the existing state.
		XPathAssistantDialog.Builder builder = new XPathAssistantDialog.Builder();
		builder.setXPath(fTxtXPath.getText());
		builder.setXPathNamespaces(fLoggingTable.getSourceNamespaces());
		builder.setDisableVariablesPanel(true);
		builder.setSrcDocument(fLoggingTable.getSourceDocument());

		XPathAssistantDialog dialog = builder.build(fTxtXPath, true);
		// When a source file is known, its name is shown in the XML panel and in its title.
		if (StringUtil.isSet(fLoggingTable.getSourceFile())) {
			dialog.getSrcPanel().getXmlPanel()
					.setFileName(fLoggingTable.getSourceFile());
			dialog.getSrcPanel()
					.getXmlPanel()
					.setTitle(
							BasePanel.getLangString("XMLSourceFile") + ": "
									+ fLoggingTable.getSourceFile());
		}
		dialog.pack();
		dialog.setLocationRelativeTo(fTxtXPath);
		dialog.saveAndShowFrame();
		// Canceling keeps the path, source file, document and namespaces unchanged.
		if (dialog.isCanceled()) {
			return;
		}

		// The chosen path, source file, document and namespaces are all taken from the dialog so
		// the table stays consistent with it.
		fTxtXPath.setText(dialog.getXPath());
		fLoggingTable.setReferenceXPath(dialog.getXPath());
		fLoggingTable.setSourceFile(dialog.getSrcDocumentFileName());
		fLoggingTable.setSourceDocument(dialog.getSrcDocument());
		fLoggingTable.setSourceNamespaces(dialog.getNamespaces());
	}

	private void startDBManager() {
		IBISPropertyHandler handler = getDBConnectionProperties();

		// For the IS log database the module lookup is replaced by a handler that only carries
		// IS_SYSTEM_DATABASE.
		if (fCmbDatasource.getSelectedItem().equals(DATA_SOURCE_IS_LOG)) {
			handler = new IBISPropertyHandler();
			handler.setProperty("IS_SYSTEM_DATABASE", true);
		}
		String selectedDB = (String) fCmbDatasource.getSelectedItem();
		String selectedTable = (String) fCmbTable.getSelectedItem();
		// Rows are saved before the dialog so they can be restored onto the structure reloaded
		// afterwards.
		saveCurrentTableSetting(selectedDB, selectedTable);
		String table = "";
		try {
			DBManagerDialog dbManager = new DBManagerDialog(
					ComponentUtils.getDialog(this));
			dbManager.createDialog();
			dbManager.setLocationRelativeTo(getParentFrame());
			dbManager.getDBManagerPanel().setNativeDBSyntax(
					DBSyntaxFactory.getInstance(handler));
			dbManager.getDBManagerPanel().updateTableList(handler);
			dbManager.getDBManagerPanel().setSelectedTable(selectedTable);
			dbManager.setVisible(true);
			// Stays empty if building or showing the dialog throws, and the previous table is then
			// reselected below.
			table = dbManager.getDBManagerPanel().getSelectedTable();
		} catch (Exception e) {
			Tracer.error("startDBManager()", e);
		}
		// Detached so rebuilding the list and reselecting fire no save or reload for stale
		// selections.
		fCmbTable.removeItemListener(this);
		refreshTableList(selectedDB);
		// No table was chosen in the dialog, so the previous table is reselected and its rows stay
		// as they were.
		if ((table == null) || table.equals("")) {
			fCmbTable.setSelectedItem(selectedTable);
			fCmbTable.addItemListener(this);
			return;
		}
		fCmbTable.setSelectedItem(table);
		fCmbTable.addItemListener(this);
		// The structure is reloaded and restored here, since the selection above fires no event.
		if (DATA_SOURCE_IS_LOG.equalsIgnoreCase(selectedDB)) {
			reloadInternalISDBTableStructure(table);
		} else {
			reloadNonInternalISDBTableStructure(selectedDB, table);
		}
		restoreCurrentTableSetting(selectedDB, table);
	}

	/**
	 * Validates the panel.
	 */
	@Override
	public WizardErrors validatePanel() {
		// Reports only the first failed check. A null return means the page is valid.
		WizardErrors errors = new WizardErrors(getLangString("MissingInput"));
		if (fCmbDatasource.getSelectedIndex() == -1) {
			errors.addError(getErrorLangString("PDLErrorNoDatabaseSelected"),
					fCmbDatasource);
			return errors;
		}
		if (fCmbTable.getSelectedIndex() == -1) {
			errors.addError(getErrorLangString("PDLErrorNoTableSelected"),
					fCmbTable);
			return errors;
		}
		// Also hit when the table has no rows, because checkAllColumnIgnored returns true then.
		if (checkAllColumnIgnored()) {
			errors.addError(getErrorLangString("PDLErrorAllColumnsIgnored"));
			return errors;
		}
		return null;
	}

	@Override
	public String getComponentName() {
		return "ProcessLoggerSettings";
	}

}
