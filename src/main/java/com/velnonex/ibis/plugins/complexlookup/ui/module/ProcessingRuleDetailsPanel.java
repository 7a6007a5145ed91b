/*
 * Shows and edits one processing rule: a parent node path field above a mapping table whose rows
 * become task actions. setProcessingRule fills the path field and builds a fresh table model, with
 * headers and cell editors taken from the rule's columns and the given data sources.
 * validateProcessingRule checks the rows, and storeDetails writes the parent path and the rows
 * back into the rule found by the remembered name. setParentXPath keeps the parent path in both
 * the text field and the table. XPath cells open an assistant dialog that starts from the parent
 * path and turns the chosen path back into a relative one.
 */
package com.velnonex.ibis.plugins.complexlookup.ui.module;

import com.velnonex.ibis.configuration.ui.BrowsableTextComponent;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.layout.PropertyLayout;
import com.velnonex.ibis.configuration.ui.table.TableDecorator;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.xmltree.XmlProcessingTreeNode;
import com.velnonex.ibis.configuration.utils.xpath.XPathAssistantDialog;
import com.velnonex.ibis.plugins.complexlookup.IBISComplexLookupClient;
import com.velnonex.ibis.plugins.complexlookup.core.module.model.ComplexLookupTableModel;
import com.velnonex.ibis.plugins.complexlookup.core.module.model.datasources.AbstractDataSource;
import com.velnonex.ibis.plugins.complexlookup.core.module.model.datasources.DBMappingTableColumn;
import com.velnonex.ibis.plugins.complexlookup.core.module.model.datasources.DatasourceReference;
import com.velnonex.ibis.plugins.complexlookup.core.module.model.processingrules.ProcessingRule;
import com.velnonex.ibis.plugins.complexlookup.core.module.model.processingrules.TaskAction;
import com.velnonex.ibis.plugins.complexlookup.core.module.model.processingrules.TaskActionTable;
import com.velnonex.ibis.plugins.complexlookup.ui.module.tables.ComplexLookupMappingTable;
import com.velnonex.ibis.plugins.complexlookup.ui.module.tables.ComplexLookupMappingTableModel;
import com.velnonex.ibis.plugins.complexlookup.ui.module.tables.ComplexLookupMappingTableRow;
import com.velnonex.ibis.plugins.complexlookup.ui.module.tables.ComplexLookupMappingTableRowAction;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.TransferHandler;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

@SuppressWarnings("serial")
public class ProcessingRuleDetailsPanel extends IBISJPanel {

	/**
	 * Cell editor for XPath cells: a text field wrapped with a browse button that opens the XPath
	 * assistant for the row being edited.
	 */
	private class XPathCellEditor extends DefaultCellEditor {

		public XPathCellEditor() {
			// The cast assumes the factory's text field is a JTextField subclass, which
			// DefaultCellEditor needs for its text-based delegate.
			super((JTextField) IBISComponentFactory.createTextField().withName("xPath"));

			final IBISJTextField txtXPath = (IBISJTextField) getComponent();
			// The shared xPathButtonComponent field is overwritten each time an XPathCellEditor is
			// built, so it refers to the most recently created editor's component.
			xPathButtonComponent = new BrowsableTextComponent(txtXPath, BasePanel.getLangString("PDLXPathButton"), new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// The assistant starts from the parent path merged with the cell's current
					// text, so the user sees an absolute path. A null result means the dialog was
					// cancelled, and the cell is left unchanged.
					String path = showXPathAssistent(getParentXPath(), txtXPath.getText());
					if (path != null) {
						// The full path goes to the model at the row the model records as being
						// edited, column 1, before it is cut down to a relative path below.
						complexLookupMappingTable.getModel().setValueAt(path, ComplexLookupMappingTableModel.editRowIndex, 1);
						// handle parentXPath
						String parentXPath = getParentXPath();
						if (StringUtil.isSet(parentXPath)) {
							// Example: parent "/root/items" and chosen "/root/items/item/name"
							// gives "/item/name" after cutting the 11 parent characters, then
							// "item/name" once the leading slash is dropped. A path that does not
							// contain the parent becomes "".
							if (path.contains(parentXPath)) {
								path = path.substring(parentXPath.length());
								if (path.startsWith("/"))
									path = path.substring(1);
							} else {
								path = "";
							}
							// if xpath is empty, show infomessage to user
							if (StringUtil.isNotSet(path)) {
								String message = IBISComplexLookupClient.getLangString("ComplexLookupMappingTableTransferHandler.Info.PathNotRelativeToParentXPath");
								IBISMessage.getInstance().showInformation(message);
							}
						}
						// set final xPath
						txtXPath.setText(path);
					}
				}
			});
			// Without the border the wrapped component would draw a frame inside the table cell.
			xPathButtonComponent.setBorder(BorderFactory.createEmptyBorder());
			ComponentUtils.setEnableComponents(xPathButtonComponent, true);
		}

		@Override
		public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
			// The super call loads the cell value into the text field. The wrapper is returned
			// instead so the button is shown next to the field.
			super.getTableCellEditorComponent(table, value, isSelected, row, column);
			return xPathButtonComponent;
		}

	}

	/**
	 * Lets a node dragged from the source document tree be dropped onto the parent path field,
	 * where it replaces the parent path.
	 */
	private class ParentXPathTransferHandler extends TransferHandler {

		@Override
		public boolean canImport(TransferSupport support) {
			// Only the source document flavour is accepted; plain text drops are refused by this
			// handler.
			return support.isDataFlavorSupported(SourceDocumentTransferable.getDataFlavour());
		}

		@Override
		public boolean importData(TransferSupport support) {
			// Guards direct calls as well as drops that were not pre-checked.
			if (!canImport(support))
				return false;

			try {
				Transferable transferable = support.getTransferable();
				SourceDocumentTransferable.SourceDocumentTransferableObject transferData = (SourceDocumentTransferable.SourceDocumentTransferableObject) transferable.getTransferData(SourceDocumentTransferable.getDataFlavour());
				XmlProcessingTreeNode xmlNode = transferData.getNode();
				dropOnTextField(xmlNode);
				return true;
			} catch (UnsupportedFlavorException | IOException e) {
				// A failed transfer is only logged, and the drop reports false, so the parent path
				// stays as it was.
				Tracer.warn("importData()", e);
				return false;
			}
		}

		private void dropOnTextField(XmlProcessingTreeNode treeNode) {
			if (treeNode != null) {
				String path = treeNode.getXmlNode().getPath();
				// The node's path is trimmed and goes through setParentXPath, so the table sees
				// the new parent path too.
				setParentXPath(path.trim());
			}
		}
	}

	protected static final IBISTracer Tracer = IBISTracer.getTracer(ProcessingRuleDetailsPanel.class);

	private DialogGroupPanel titlePanel;

	private IBISJTextField txtParentXPath;

	private BrowsableTextComponent xPathButtonComponent;

	private BrowsableTextComponent parentXPathButtonComponent;
	/**
	 * Supplies the source document and namespace table that the XPath assistant needs.
	 */
	private final ProcessingRulePanel processingRulePanel;
	private TableDecorator tableDecorator;
	private ComplexLookupMappingTable complexLookupMappingTable;

	/**
	 * Name of the rule currently shown; storeDetails uses it to find the rule to write into. It is
	 * reset to "" whenever a new rule (or null) is set.
	 */
	private String processingRuleName = "";

	public ProcessingRuleDetailsPanel(ProcessingRulePanel processingRulePanel) {
		this.processingRulePanel = processingRulePanel;
		init();
	}

	private DialogGroupPanel createProcessingRuleConfigurationTablePanel() {
		// The title starts empty and is set to the rule name by setProcessingRule.
		titlePanel = new DialogGroupPanel("", new BorderLayout());
		// parent x path
		txtParentXPath = IBISComponentFactory.createTextField().withName("ParentXPath");
		txtParentXPath.setTransferHandler(new ParentXPathTransferHandler());

		parentXPathButtonComponent = new BrowsableTextComponent(txtParentXPath, BasePanel.getLangString("PDLXPathButton"), new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The parent path assistant starts from the current parent path alone, with no
				// child part.
				String xPath = showXPathAssistent(getParentXPath());
				if (xPath != null) {
					setParentXPath(xPath);
				}
			}
		});
		// Enabled here so the button works at first; setProcessingRule later disables it while no
		// rule is shown.
		ComponentUtils.setEnableComponents(parentXPathButtonComponent, true);
		// parent x path panel
		JPanel xPathPanel = new JPanel(new PropertyLayout());
		xPathPanel.add(new JLabel(IBISComplexLookupClient.getLangString("ProcessingRuleDetailsPanel.Label.ParentNodePath") + ":"));
		xPathPanel.add(parentXPathButtonComponent);
		titlePanel.add(xPathPanel, BorderLayout.NORTH);
		// table
		complexLookupMappingTable = new ComplexLookupMappingTable();
		tableDecorator = new TableDecorator(complexLookupMappingTable);
		titlePanel.add(tableDecorator, BorderLayout.CENTER);
		return titlePanel;
	}

	private void init() {
		setLayout(new BorderLayout(5, 5));
		setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		DialogGroupPanel configurationTablePanel = createProcessingRuleConfigurationTablePanel();
		add(configurationTablePanel, BorderLayout.CENTER);
	}

	/**
	 * Action cells are edited with a combo box offering exactly the four row actions in this
	 * order.
	 */
	private void layoutColumnAction(TableColumn column) {
		ComplexLookupMappingTableRowAction[] actionList = { ComplexLookupMappingTableRowAction.NONE_ACTION, ComplexLookupMappingTableRowAction.CREATE_ACTION,
				ComplexLookupMappingTableRowAction.SEARCH_ACTION, ComplexLookupMappingTableRowAction.REPLACE_ACTION };
		IBISJComboBox<ComplexLookupMappingTableRowAction> cmbAction = IBISComponentFactory.createComboBox(actionList).withName("Actions");
		column.setCellEditor(new DefaultCellEditor(cmbAction));
	}

	private void layoutColumnAsDefault(TableColumn column) {
		// Caps the width of the "as default" column at 25 pixels; its minimum width is left alone.
		column.setMaxWidth(25);
	}

	private void layoutColumnCounter(TableColumn column) {
		// Counter columns are fixed at 25 pixels by making minimum and maximum equal.
		column.setMinWidth(25);
		column.setMaxWidth(25);
	}

	private void layoutColumns(TableColumnModel columnModel, ComplexLookupMappingTableModel tableModel, List<AbstractDataSource<? extends DBMappingTableColumn>> dsList) {

		// The first matching column kind wins, so a column matching several predicates is laid out
		// by the earliest branch. Default and fixed columns keep their widths and editors.
		for (int i = 0; i < columnModel.getColumnCount(); i++) {
			TableColumn column = columnModel.getColumn(i);
			if (tableModel.isColumnAction(i)) {
				layoutColumnAction(column);
			} else if (tableModel.isColumnAsDefault(i)) {
				layoutColumnAsDefault(column);
			} else if (tableModel.isColumnCounter(i)) {
				layoutColumnCounter(column);
			} else if (tableModel.isColumnDefault(i)) {
				// do not change the width here
			} else if (tableModel.isColumnFixed(i)) {
				// do not change the width here
			} else if (tableModel.isColumnTableName(i)) {
				layoutTableColumn(column, dsList);
			} else if (tableModel.isColumnXPath(i)) {
				layoutColumnXPath(column);
			}
		}
	}

	private void layoutTableColumn(TableColumn column, List<AbstractDataSource<? extends DBMappingTableColumn>> dsList) {
		// The column header holds the data source name, matched case-insensitively; only the first
		// matching source is used.
		String tableName = (String) column.getHeaderValue();
		List<String> columnNameList = new ArrayList<>();
		// A leading empty entry lets the user clear a mapping. If no data source matches, the
		// combo offers only this empty entry.
		columnNameList.add("");
		for (AbstractDataSource<? extends DBMappingTableColumn> ds : dsList) {
			if (ds.getName().equalsIgnoreCase(tableName)) {
				List<? extends DBMappingTableColumn> columns = ds.getColumns();
				for (DBMappingTableColumn modelColumn : columns) {
					columnNameList.add(modelColumn.getName());
				}
				break;
			}
		}
		IBISJComboBox<String> cmbAction = IBISComponentFactory.createComboBox(columnNameList).withName("TableName");
		column.setCellEditor(new DefaultCellEditor(cmbAction));
	}

	private void layoutColumnXPath(TableColumn column) {
		column.setCellEditor(new XPathCellEditor());
	}

	private void setActions(List<TaskAction> actionList, ComplexLookupMappingTableModel model) {
		// Rows are appended in the order of the rule's action list, one row per action.
		for (TaskAction action : actionList) {
			ComplexLookupMappingTableRow row = new ComplexLookupMappingTableRow(action);
			model.appendRow(row);
		}
	}

	public void setProcessingRule(ProcessingRule processingRule, List<AbstractDataSource<? extends DBMappingTableColumn>> dsList) {
		// The panel is cleared and disabled first, so a null rule leaves an empty, read-only view.
		titlePanel.setTitle("");
		setParentXPath("");
		parentXPathButtonComponent.setEnabled(false);
		processingRuleName = "";
		if (complexLookupMappingTable.getModel() instanceof ComplexLookupMappingTableModel) {
			// Rows are only deleted when the table already has a mapping model, which is not the
			// case before the first rule is set.
			complexLookupMappingTable.getBaseTableModel().deleteAllRows();
		}
		tableDecorator.setEnabled(false);

		if (processingRule != null) {
			processingRuleName = processingRule.getName();
			titlePanel.setTitle(processingRuleName);
			setParentXPath(processingRule.getParentXPath());
			parentXPathButtonComponent.setEnabled(true);
			tableDecorator.setEnabled(true);
			String[] tableHeaders = getTableHeader(processingRule);
			ComplexLookupMappingTableModel tableModel = new ComplexLookupMappingTableModel(tableHeaders);
			// The editors must be attached after the new model is set, because they go onto the
			// columns of that model's column model.
			complexLookupMappingTable.setBaseTableModel(tableModel);
			layoutColumns(complexLookupMappingTable.getColumnModel(), tableModel, dsList);
			setActions(processingRule.getActionList(), tableModel);
		}
		// Invalidate and repaint both the table and the panel so the new columns and title are
		// laid out again.
		complexLookupMappingTable.invalidate();
		complexLookupMappingTable.repaint();
		invalidate();
		repaint();
	}

	private String[] getTableHeader(ProcessingRule processingRule) {
		// Builds one or more headers per rule column. Example: table column "Customer", an XPath
		// column and an action column in a fixed rule give ["Customer", fixed label, child path
		// label, action label]. A default column adds ">" plus the default label.
		List<DatasourceReference> columnList = processingRule.getColumnList();
		List<String> colNames = new ArrayList<>(columnList.size());
		for (DatasourceReference col : columnList) {
			if (col.isColumnDefault()) {
				colNames.add(">");
				colNames.add(BasePanel.getLangString("LookupDefaultCol"));
			} else if (col.isColumnXPath()) {
				colNames.add(BasePanel.getLangString("LTChildNodePath"));
			} else if (col.isColumnAction()) {
				colNames.add(BasePanel.getLangString("LookupActionCol"));
			} else if (col.isColumnCounter()) {
				// Counter columns use their own name as header, the same as a plain table column,
				// but never get a fixed column after them.
				colNames.add(col.getName());
			} else {
				colNames.add(col.getName());
				if (processingRule.getIsFixed())
					colNames.add(BasePanel.getLangString("LookupFixedCol"));
			}
		}
		return colNames.toArray(new String[0]);
	}

	/**
	 * Opens the assistant with only the parent path; returns null on cancel.
	 */
	protected String showXPathAssistent(String parentXPath) {
		return showXPathAssistent(parentXPath, "");
	}

	protected String showXPathAssistent(String parentXPath, String childXPath) {
		XPathAssistantDialog.Builder builder = new XPathAssistantDialog.Builder();
		// The dialog receives the combined path, for example parent "/a" and child "b" becomes
		// "/a/b".
		String xPath = mergeXPath(parentXPath, childXPath);
		builder.setXPath(xPath);
		builder.setSrcDocument(processingRulePanel.getSourceDocument());
		builder.setXPathNamespaces(processingRulePanel.getSourcePanel().getNamespaces());
		// Document and namespaces come from the owning ProcessingRulePanel, so the assistant
		// evaluates against the same source the user sees there.
		XPathAssistantDialog dialog = builder.build(this, true);
		dialog.pack();
		dialog.setLocationRelativeTo(this);
		dialog.saveAndShowFrame();

		// On cancel, namespaces chosen in the dialog are discarded and null is returned.
		if (dialog.isCanceled()) {
			return null;
		}
		
		// Namespaces used in the accepted path are added to the source panel's namespace table so
		// they are known when the rule is run.
		processingRulePanel.getSourcePanel().getNamespaceTable().addNamespaces(dialog.getNamespaces());
		
		return dialog.getXPath();
	}
	
	/**
	 * Joins the paths with exactly one slash. Examples: "/a/" + "/b" gives "/a/b", "/a" + "b"
	 * gives "/a/b", "/a" + "" gives "/a", and "" + "b" gives "b".
	 */
	private String mergeXPath(String parentXPath, String childXPath) {
		if (StringUtil.isSet(parentXPath)) {
			if (StringUtil.isSet(childXPath)) {
				if (parentXPath.endsWith("/")) {
					if (childXPath.startsWith("/")) {
						return parentXPath + childXPath.substring(1);
					} else {
						return parentXPath + childXPath;
					}
				} else {
					if (childXPath.startsWith("/")) {
						return parentXPath + childXPath;
					} else {
						return parentXPath + "/" + childXPath;
					}					
				}
			} else {
				return parentXPath;
			}
		} else {
			return childXPath;
		}
	}
	
	/**
	 * @return the parentXPath
	 */
	protected String getParentXPath() {
		// Returns the text field content, which setParentXPath keeps equal to the table's parent
		// path unless the user has typed in the field since.
		return txtParentXPath.getText();
	}

	/**
	 * @param xpath the parentXPath to set
	 */
	protected void setParentXPath(String xpath) {
		String parentXPath = xpath;
		// Null or unset input is stored as "", so the field and the table never receive null.
		if (StringUtil.isNotSet(xpath)) {
			parentXPath = "";
		}
		txtParentXPath.setText(parentXPath);
		// The table is given the same value so its cells are kept relative to this parent path.
		complexLookupMappingTable.setParentXPath(parentXPath);
	}

	/**
	 * Store details in moduleModel
	 * 
	 * @param moduleModel
	 */
	public void storeDetails(ComplexLookupTableModel moduleModel) {
		// The rule is looked up by the name remembered in setProcessingRule; if none is found,
		// nothing is written.
		ProcessingRule processingRule = moduleModel.getProcessingRule(processingRuleName);
		if (processingRule == null) {
			return;
		}
		saveProcessingRule(processingRule);
	}

	private void saveProcessingRule(ProcessingRule processingRule) {
		// set parentXPath
		processingRule.setParentXPath(txtParentXPath.getText());
		// get table list
		List<String> tableList = processingRule.getTableNameList();
		// create task actions
		List<TaskAction> searchActions = new ArrayList<>();
		List<TaskAction> createActions = new ArrayList<>();
		List<TaskAction> replaceActions = new ArrayList<>();
		List<TaskAction> saveActions = new ArrayList<>();
		// An open cell edit is committed first; otherwise the value being typed would be missing
		// from the rows read below.
		complexLookupMappingTable.stopCellEditing();
		TableModel tableModel = complexLookupMappingTable.getModel();
		if (tableModel instanceof ComplexLookupMappingTableModel) {
			ComplexLookupMappingTableModel model = (ComplexLookupMappingTableModel) tableModel;
			List<ComplexLookupMappingTableRow> rows = model.getRows();
			// Rows whose action is none of search, create or replace are left out of the saved
			// rule.
			for (ComplexLookupMappingTableRow row : rows) {
				ComplexLookupMappingTableRowAction action = row.getAction();
				if (action.isSearchAction()) {
					saveSearchRow(row, searchActions, saveActions, tableList);
				} else if (action.isCreateAction()) {
					saveCreateRow(row, createActions, saveActions, tableList);
				} else if (action.isReplaceAction()) {
					saveReplaceRow(row, replaceActions, saveActions, tableList);
				}
			}
		}
		List<TaskAction> actionList = new ArrayList<>(searchActions.size() + createActions.size() + replaceActions.size());
		// saveActions holds every saved action in row order, whatever its type, and only this list
		// is stored; the per-type lists are filled but not kept.
		actionList.addAll(saveActions);
		processingRule.setActions(actionList);
	}

	private void saveReplaceRow(ComplexLookupMappingTableRow row, List<TaskAction> replaceActions, List<TaskAction> saveActions, List<String> tableList) {
		TaskAction action = new TaskAction(TaskAction.Type.REPLACE);
		saveTableRow(row, action, tableList);
		// Replace and create rows also carry a default value; search rows do not.
		saveDefaultValue(row, action);
		replaceActions.add(action);
		saveActions.add(action);
	}

	private void saveCreateRow(ComplexLookupMappingTableRow row, List<TaskAction> createActions, List<TaskAction> saveActions, List<String> tableList) {
		TaskAction action = new TaskAction(TaskAction.Type.CREATE);
		saveTableRow(row, action, tableList);
		saveDefaultValue(row, action);
		createActions.add(action);
		saveActions.add(action);
	}

	private void saveSearchRow(ComplexLookupMappingTableRow row, List<TaskAction> searchActions, List<TaskAction> saveActions, List<String> tableList) {
		TaskAction action = new TaskAction(TaskAction.Type.SEARCH);
		saveTableRow(row, action, tableList);
		searchActions.add(action);
		saveActions.add(action);
	}

	private void saveTableRow(ComplexLookupMappingTableRow row, TaskAction action, List<String> tableList) {
		action.setXPath(row.getXPath());
		// Adds one TaskActionTable per table name of the rule, holding the row's mapped column and
		// fixed value for that table, even when they are empty.
		for (String tableName : tableList) {
			String tableColumnValue = row.getColumnValue(tableName);
			String fixedColumnValue = row.getFixed(tableName);
			// save datasources and fixed values
			TaskActionTable taskActionTable = new TaskActionTable();
			taskActionTable.setName(tableName);
			taskActionTable.setColumn(tableColumnValue);
			taskActionTable.setFixed(fixedColumnValue);
			action.addTable(taskActionTable);
		}
	}

	private void saveDefaultValue(ComplexLookupMappingTableRow row, TaskAction action) {
		// A default marked but left empty shows an error and selects the row, but saving goes on
		// and stores the empty default.
		if (row.getAsDefault()) {
			if (StringUtil.isNotSet(row.getDefault())) {
				// warning, default value is not set!!!
				selectTableRow(row);
				IBISMessage.getInstance().showError(this, IBISComplexLookupClient.getLangString("ProcessingRuleDetailsPanel.Error.SaveDefaultValue"));
			}
			action.setDefault(row.getDefault());
		}
	}

	public boolean validateProcessingRule() {
		boolean isValid = true;
		// Commits any open cell edit so the check sees the current values.
		complexLookupMappingTable.stopCellEditing();
		if (complexLookupMappingTable.getModel() instanceof ComplexLookupMappingTableModel) {
			List<String> tableNameList = getTableNames(complexLookupMappingTable);
			ComplexLookupMappingTableModel model = (ComplexLookupMappingTableModel) complexLookupMappingTable.getBaseTableModel();
			List<ComplexLookupMappingTableRow> rows = model.getRows();
			for (ComplexLookupMappingTableRow row : rows) {
				ComplexLookupMappingTableRowAction action = row.getAction();
				if (action.isSearchAction()) {
					// Returns at the first invalid row, so only one warning is shown per call.
					// Rows with another action are skipped and leave the result unchanged.
					isValid = isValidSearchRow(row, tableNameList, containsFixedColumn(complexLookupMappingTable));
				} else if (action.isCreateAction()) {
					isValid = isValidCreateRow(row, tableNameList);
				} else if (action.isReplaceAction()) {
					isValid = isValidReplaceRow(row, tableNameList);
				}
				if (!isValid) {
					return isValid;
				}
			}
		}
		return isValid;
	}

	/**
	 * Collects the headers of columns the model marks as table-name columns, in view order;
	 * without a mapping model the list is empty.
	 */
	private List<String> getTableNames(ComplexLookupMappingTable table) {
		if (table.getModel() instanceof ComplexLookupMappingTableModel) {
			ComplexLookupMappingTableModel model = (ComplexLookupMappingTableModel) table.getBaseTableModel();
			List<String> tableNameList = new ArrayList<>();
			for (int i = 0; i < table.getColumnCount(); i++) {
				if (model.isColumnTableName(i)) {
					tableNameList.add(table.getColumnName(i));
				}
			}
			return tableNameList;
		}
		return new ArrayList<>(0);
	}

	/**
	 * True as soon as any column is a fixed column, which happens for fixed rules.
	 */
	private boolean containsFixedColumn(ComplexLookupMappingTable table) {
		if (table.getModel() instanceof ComplexLookupMappingTableModel) {
			ComplexLookupMappingTableModel model = (ComplexLookupMappingTableModel) table.getBaseTableModel();
			for (int i = 0; i < table.getColumnCount(); i++) {
				if (model.isColumnFixed(i)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Replace rows need an XPath and a value in the first table column, checked in that order so
	 * only the first failure is reported.
	 */
	private boolean isValidReplaceRow(ComplexLookupMappingTableRow row, List<String> tableNameList) {
		if (isInvalidXPath(row, "ProcessingRuleDetailsPanel.Warning.MissingXPath4Replace")) {
			return false;
		}
		return isValidTableRow(row, tableNameList, "ProcessingRuleDetailsPanel.Warning.MissingFirstColumn4Replace");
	}

	private boolean isValidCreateRow(ComplexLookupMappingTableRow row, List<String> tableNameList) {
		if (isInvalidXPath(row, "ProcessingRuleDetailsPanel.Warning.MissingXPath4Create")) {
			return false;
		}
		return isValidTableRow(row, tableNameList, "ProcessingRuleDetailsPanel.Warning.MissingFirstColumn4Create");
	}

	/**
	 * The check reads tableNameList.get(0), so it needs at least one table-name column; get throws
	 * on an empty list.
	 */
	private boolean isValidSearchRow(ComplexLookupMappingTableRow row, List<String> tableNameList, boolean isFixed) {
		String message;
		boolean valid = true;
		/*
		 * No XPath value and no value in column 'fixed'
		 */
		if (StringUtil.isNotSet(row.getXPath())) {
			// Without an XPath a row is only valid if the rule has fixed columns and the first
			// table has a fixed value.
			if (!isFixed) {
				selectTableRow(row);
				message = IBISComplexLookupClient.getLangString("ProcessingRuleDetailsPanel.Warning.MissingXPath4Search");
				IBISMessage.getInstance().showWarning(this, message);
				return false;
			} else {
				// check fixed column
				String fixedColumnValue = row.getFixed(tableNameList.get(0));
				if (StringUtil.isNotSet(fixedColumnValue)) {
					selectTableRow(row);
					message = IBISComplexLookupClient.getLangString("ProcessingRuleDetailsPanel.Warning.MissingValue4Search", new String[] { tableNameList.get(0) });
					IBISMessage.getInstance().showWarning(this, message);
					return false;
				}
			}
		}
		/*
		 * No column value
		 */
		// first column name
		String tableName = tableNameList.get(0);
		String tableColumnValue = "";
		// Keeps the value of the last table column that has one; any non-empty column is enough to
		// pass the check below.
		for (String colName : tableNameList) {
			if (!row.getColumnValue(colName).isEmpty()) {
				tableColumnValue = row.getColumnValue(colName);
			}
		}
		// check that any column has a value
		if (StringUtil.isNotSet(tableColumnValue) && !row.getXPath().endsWith("]")) {
			selectTableRow(row);
			message = IBISComplexLookupClient.getLangString("ProcessingRuleDetailsPanel.Warning.MissingFirstColumn4Search", new String[] { tableName });
			IBISMessage.getInstance().showWarning(this, message);
			valid = false;
		}
		return valid;

	}

	/**
	 * Returns true when the row is invalid, after selecting it and showing the warning under the
	 * given message key.
	 */
	private boolean isInvalidXPath(ComplexLookupMappingTableRow row, String errorKey) {
		if (StringUtil.isNotSet(row.getXPath())) {
			selectTableRow(row);
			String message = IBISComplexLookupClient.getLangString(errorKey);
			IBISMessage.getInstance().showWarning( this, message);
			// not valid
			return true;
		}
		return false;
	}

	/**
	 * Only the first table column is checked. The message key gets the table name as its
	 * parameter.
	 */
	private boolean isValidTableRow(ComplexLookupMappingTableRow row, List<String> tableNameList, String missingXPathErrorKey) {
		String message;
		// first column name
		String tableName = tableNameList.get(0);
		String tableColumnValue = row.getColumnValue(tableName);
		// check value of first column
		if (StringUtil.isNotSet(tableColumnValue)) {
			selectTableRow(row);
			message = IBISComplexLookupClient.getLangString(missingXPathErrorKey, new String[] { tableName });
			IBISMessage.getInstance().showWarning(this, message);
			// not valid
			return false;
		}
		// valid
		return true;
	}

	private void selectTableRow(ComplexLookupMappingTableRow row) {
		if (complexLookupMappingTable.getModel() instanceof ComplexLookupMappingTableModel) {
			ComplexLookupMappingTableModel model = (ComplexLookupMappingTableModel) complexLookupMappingTable.getBaseTableModel();
			// The index comes from the model and is checked against the table's row count before
			// selecting. A row that is not found, with a negative index, selects nothing.
			int rowIdx = model.getRowIdx(row);
			if (rowIdx >= 0 && rowIdx < complexLookupMappingTable.getRowCount()) {
				complexLookupMappingTable.setSelectedRow(rowIdx, true);
			}
		}
	}

	@Override
	public void setEnabled(boolean enabled) {
		// Only the child controls are toggled; the panel's own enabled flag is not passed on to
		// the superclass.
		tableDecorator.setEnabled(enabled);
		complexLookupMappingTable.setEnabled(enabled);
		parentXPathButtonComponent.setEnabled(enabled);

		revalidate();
		repaint();
	}

	@Override
	public String getComponentName() {
		// Fixed component name for this panel, independent of the rule shown.
		return "ProcessRuleDetails";
	}
}
