package com.velnonex.ibis.plugins.complexlookup.ui.module.dialogs.propertiestables;

import com.velnonex.ibis.common.database.syntax.DBSyntaxFactory;
import com.velnonex.ibis.common.database.syntax.NativeSyntax;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.table.BaseTable;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.db.DBManagerDialog;
import com.velnonex.ibis.plugins.complexlookup.IBISComplexLookupClient;
import com.velnonex.ibis.plugins.processdatalogger.DBUtils;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.query.TableName;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.swing.ComboBoxModel;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Shows the Metadata of a DB table with an option to select
 */
public class DBDatasourcePropertiesPanel extends XMLDatasourcePropertiesPanel implements ItemListener {

	private static final String ELEMENT_TYPE_NAME = "TYPE_NAME";
	
	// Used as a query parameter while fetching Table metadata
	private static final String ONLY_THIS_TABLE = "onlyThisTable";
	
	// Column count restriction not set
	private static final int RESTRICTION_NOT_SET = -1;

	// GUI Attributes
	private IBISJComboBox cmbDBTables;
	private IBISJButton btnDBManager;
	private IBISJButton btnLoadTable;
	
	// List of columns already used
	private List<String> columnNames = new Vector<String>(0);

	private IBISPropertyHandler dbPropertyHandler;
	private Document metadataDocument;
	
	private String tableName;
	
	// Number of allowed columns to be selected. RESTRICTION_NOT_SET means no restrictions.
	private int columnRestriction = RESTRICTION_NOT_SET;

	/**
	 * Constructor taking the name of the selected table in its Mainpanel 
	 */
	public DBDatasourcePropertiesPanel(String tableName) {
		setTableName(tableName);
	}

	/* (non-Javadoc)
	 * @see com.velnonex.ibis.plugins.complexlookup.ui.module.dialogs.propertiestables.XMLDatasourcePropertiesPanel#addToColumnTablePanel()
	 */
	@Override
	protected Component addToColumnTablePanel() {
		// Holds the table selector row: label, editable combo box, Load button and DB Manager
		// button.
		JPanel dbManagerPanel = new JPanel(new FlowLayout(5, 7, 5));
		
		JLabel lblDBTables = new JLabel(IBISComplexLookupClient.getLangString("DBDatasourcePropertiesPanel.Label.DBTable") + ":");
		
		this.cmbDBTables = (IBISJComboBox)IBISComponentFactory.createComboBox().withName("DBTables");
		this.cmbDBTables.setEditable(true);
		this.cmbDBTables.setPreferredSize(new Dimension(250, 15));
		this.cmbDBTables.setAutoCompleteCaseSensitive(true);
		
		this.cmbDBTables.addItemListener(this);
		
		this.btnLoadTable = IBISComponentFactory.createButton(BasePanel.getLangString("db.wizard.dialog.table.wizard.load.button")).withName("Load"); 
		btnLoadTable.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				loadTableProperties(e);
			}
		});
		// Load stays disabled until the typed or selected text looks like a schema-qualified name.
		this.btnLoadTable.setEnabled(false);
		
		// Update Load buttons state when a editable combobox field has been edited
		((JTextField) cmbDBTables.getEditor().getEditorComponent()).addKeyListener(new KeyAdapter() {			
			@Override
			public void keyReleased(KeyEvent e) {
				// The text must contain a dot that is neither its first nor its last character.
				// "HR.EMP" enables Load, while ".EMP" and "HR." do not. Only the first dot is
				// checked, so "HR.EMP." still enables Load.
				String tableName = cmbDBTables.getSelectedItemString();
				if(StringUtil.contains(tableName, ".") && !StringUtil.startsWithOneOf(tableName, new String []{"."}) && tableName.indexOf((int)'.')!=tableName.length()-1) {
					btnLoadTable.setEnabled(true);
				} else {
					btnLoadTable.setEnabled(false);
				}
			}
		});
		
		this.btnDBManager = IBISComponentFactory.createButton(BasePanel.getLangString("db.wizard.dialog.table.wizard.button")).withName("DBManager");
		this.btnDBManager.setToolTipText(IBISComplexLookupClient.getLangString("DBDatasourcePropertiesPanel.Button.DBManager.Tooltip"));
		this.btnDBManager.addActionListener(new ActionListener() {			
			@Override
			public void actionPerformed(ActionEvent e) {
				showDBManager();				
			}
		});
		

		dbManagerPanel.add(lblDBTables);
		dbManagerPanel.add(this.cmbDBTables);
		dbManagerPanel.add(this.btnLoadTable);
		dbManagerPanel.add(this.btnDBManager);
		
		return dbManagerPanel;
	}

	@Override
	protected BaseTable createColumnTable() {
		return new DBDatasourcePropertiesTable();
	}

	@Override
	public List<String> getColumnNameList() {
		// Returns only the checked rows, in table order. It is empty when nothing is checked.
		List<DBDatasourcePropertiesTableRow> rows = getDBDatasourceTableModel().getRows();
		List<String> columnNames = new ArrayList<String>(rows.size());
		for (DBDatasourcePropertiesTableRow row : rows) {
			if (row.isUseRow()) {
				columnNames.add(row.getColumnName());
			}
		}
		return columnNames;
	}
	
	@Override
	public JComponent getFirstFocusComponent() {
		return this.cmbDBTables;
	}
	
	/**
	 * Returns the selected table name
	 */
	public String getTableName() {
		return this.cmbDBTables.getSelectedItemString();
	}

	/* (non-Javadoc)
	 * @see java.awt.event.ItemListener#itemStateChanged(java.awt.event.ItemEvent)
	 */
	@Override
	public void itemStateChanged(ItemEvent e) {
		// Only SELECTED events reload the columns. The DESELECTED event for the previous item is
		// ignored, so each change rebuilds the table once. This check only tests for a dot, which
		// is looser than the key listener's rule.
		if (e.getStateChange() == ItemEvent.SELECTED) {
			// Enable the Load button for schema-qualified table names
			this.btnLoadTable.setEnabled(StringUtil.contains(getTableName(), "."));
			
			updateColumnTable();
		}
	}

	private void refreshTableList() {
		if (this.metadataDocument == null) {
			// cannot create a list without the metadata
			return;
		}
		// A name set through setTableName wins over the current combo selection.
		String item = tableName;
		if (StringUtil.isNotSet(item)) {
			// No tablename set - use the selected one
			item = getTableName();
		}
		// The listener is detached while the items are replaced. Otherwise every removal and
		// addition would fire itemStateChanged and reload the column table.
		this.cmbDBTables.removeItemListener(this);
		this.cmbDBTables.removeAllItems();
		
		// IncludeSynonym is set on the shared handler before the syntax and table list are built,
		// so synonyms appear in the combo box.
		IBISPropertyHandler propertyHandler = getDBPropertyHandler();
		// Request a list including synonyms
		propertyHandler.setProperty("IncludeSynonym", true);

		NativeSyntax dbSyntax = DBSyntaxFactory.getInstance(getDBPropertyHandler());

		Collection<String> tableList = DBUtils.getDBTableList(this.metadataDocument, dbSyntax, true);
		for (String tableName : tableList) {
			this.cmbDBTables.addItem(tableName);
		}
		// Clearing the selection before the listener is reattached means the next selection counts
		// as a change and fires SELECTED.
		this.cmbDBTables.setSelectedIndex(-1);
		this.cmbDBTables.addItemListener(this);
		// Without a known name, the first entry is selected.
		if (StringUtil.isSet(item)) {
			selectTable(item);
		} else if (this.cmbDBTables.getItemCount() > 0) {
			this.cmbDBTables.setSelectedIndex(0);
		}
	}

	private void selectTable(String seletedTableName) {
		// If several entries match ignoring case, the last match wins.
		int idx = -1;
		ComboBoxModel model = this.cmbDBTables.getModel();
		for (int i = 0; i < model.getSize(); i++) {
			String element = (String) model.getElementAt(i);
			// Compare ignoring the case
			if (element.equalsIgnoreCase(seletedTableName)) {
				idx = i;
			}
		}
		// For a name that is not in the list, the columns are loaded directly only if it parses
		// into both a schema and a table. Otherwise the user is told the table was not found.
		if (idx == -1) {
			TableName tableName=new TableName(seletedTableName);
			if(StringUtil.isSet(tableName.getSchema()) && StringUtil.isSet(tableName.getName())){
				// Item isn't in the list, but is a valid schema-qualified name - load it directly
				this.cmbDBTables.setSelectedItem(seletedTableName);
				this.getTableDataForDiffSchema(seletedTableName);
			}else{
			IBISMessage.getInstance().showInformation(IBISComplexLookupClient.getLangString("DBDatasourcePropertiesPanel.Error.TableNotFound", new String[]{seletedTableName})); 
			}
		} else {
			this.cmbDBTables.setSelectedIndex(idx);
		}
	}
	
	/**
	 * Fetch the table data for given table name with Difference Schema name in the database.<br>
	 * does a look up for retrieving table metadata as we retrieved earlier the metadata is for different DB Schema.
	 * @param seletedTableName
	 */
	private void getTableDataForDiffSchema(String seletedTableName){
		// onlyThisTable restricts the metadata query to this one table. It is cleared again at the
		// end so later queries on the same handler return all tables.
		Properties properties = new Properties();
		properties.put(ONLY_THIS_TABLE, seletedTableName);
		IBISPropertyHandler handler = getDBPropertyHandler();
		handler.setProperties(properties);
		
		Document	document	 = DBUtils.getMetadata(handler, "");
		List<Element> columnElements = getColumnDefinitionsLoadTable(document, seletedTableName);
		// An empty result means the table is missing or not readable, so both possible reasons are
		// shown in the message.
		if(columnElements.size() > 0){
			addColumnElementsToRow(columnElements);
		}else{
			IBISMessage.getInstance().showInformation(IBISComplexLookupClient.getLangString("DBDatasourcePropertiesPanel.Error.TableNotFound", new String[]{seletedTableName}) + " / " +
					IBISComplexLookupClient.getLangString("DBDatasourcePropertiesPanel.Error.InsufficientPrivileges")); 
		}
		properties.put(ONLY_THIS_TABLE, "");
		handler.setProperties(properties);
	}

	/**
	 * Sets the list of columns that are preselected (as they are already in use in the mapping)
	 * @param columnNames
	 */
	@Override
	public void setColumnNameList(List<String> columnNames) {
		this.columnNames = columnNames;
	}

	/**
	 * Sets the properties and the previously created MetaData document
	 * @param dbPropertyHandler
	 * @param metaData
	 */
	public void setDBPropertyHandler(IBISPropertyHandler dbPropertyHandler, Document metaData) {
		this.dbPropertyHandler = dbPropertyHandler;
		this.metadataDocument = metaData;
	}

	private IBISPropertyHandler getDBPropertyHandler() {
		return this.dbPropertyHandler;
	}
	
	@Override
	public void prepareComponents() {
		super.prepareComponents();
		
		refreshTableList();
	}
	
	/**
	 * Loads the column metadata of the entered schema-qualified table directly from the database
	 * @param e
	 */
	void loadTableProperties(ActionEvent e) {
		String loadItem = (String)cmbDBTables.getSelectedItem();		
		TableName tableName=new TableName(loadItem);
		// Both parts of the name are required. "HR.EMP" passes, while "EMP" or "HR." is rejected
		// with an error and leaves the table unchanged.
		if(StringUtil.isNotSet(tableName.getSchema())  ||  StringUtil.isNotSet(tableName.getName())) {
			// Schema or table name missing
			String message=IBISComplexLookupClient.getLangString("DBDatasourcePropertiesPanel.Error.NotValidSchema",new String[] {loadItem});
			IBISMessage.getInstance().showError(this,message);
		    return;
		}
	    
		// Existing rows are removed first, so only the loaded table's columns remain.
		getDatasourceTable().getBaseTableModel().deleteAllRows();
		this.getTableDataForDiffSchema(loadItem);
	}

	/**
	 * Adds column elements to corresponding rows in the table
	 * @param columnElements
	 */
	private void addColumnElementsToRow(List<Element> columnElements) {
		for (Element columnElement : columnElements) {
			DBDatasourcePropertiesTableRow row = createNewRow();
			fillTableRow(row, columnElement);
			addRow(row);
		}
		
	}

	/**
	 * Opens the DB Manager to manage Database objects and lets
	 * the user to select a DB Table from desired DB Schema for Table to Edit
	 */
	void showDBManager() {
		// The dialog is built and positioned before the handler is changed and the table list is
		// requested.
		DBManagerDialog	dbManager	=new DBManagerDialog(this); 

		dbManager.createDialog();
		dbManager.setLocationRelativeTo(this);

		// Synonyms are excluded while the DB Manager lists tables. The flag is set back to true
		// only when the dialog is not canceled.
		IBISPropertyHandler propertyHandler=getDBPropertyHandler();
		// Exclude synonyms from the list
		propertyHandler.setProperty("IncludeSynonym", false);
		
		dbManager.getDBManagerPanel().setNativeDBSyntax(DBSyntaxFactory.getInstance(getDBPropertyHandler()));

		// Request the List of tables
		dbManager.getDBManagerPanel().updateTableList(getDBPropertyHandler());
		

		String item=(String)cmbDBTables.getSelectedItem();
		if(item!=null) {
			// Preselect the table
			dbManager.getDBManagerPanel().setSelectedTable(item);
		}
		
		// Show
		dbManager.setVisible(true);
		
		// After a confirmed selection, the metadata is fetched again and the combo box is rebuilt
		// from it.
		if(!dbManager.isCanceled()) {
			// Reset the property to include synonyms
			propertyHandler.setProperty("IncludeSynonym", true);

			// Table selected
			setTableName(item);

			// Update the list
			metadataDocument=DBUtils.getMetadata(getDBPropertyHandler(), "");
			refreshTableList();
		}
	}
	
	DBDatasourcePropertiesTableModel getDBDatasourceTableModel() {
		return (DBDatasourcePropertiesTableModel) getDatasourceTable().getBaseTableModel();
	}

	/**
	 * Updates the Columns for the selected Table by adding rows
	 */
	private void updateColumnTable() {
		// Clears the table before adding columns, so switching tables never mixes columns. An
		// unknown table leaves the table empty.
		getDatasourceTable().getBaseTableModel().deleteAllRows();
		List<Element> columnElements = getColumnDefinitionsSelectedTable();
		addColumnElementsToRow(columnElements);
	}

	/**
	 * Creates a new table row
	 * @return
	 */
	protected DBDatasourcePropertiesTableRow createNewRow() {
		return new DBDatasourcePropertiesTableRow();
	}
	
	/**
	 * Add the given row to the table
	 * @param row
	 */
	protected void addRow(DBDatasourcePropertiesTableRow row) {
		getDBDatasourceTableModel().appendRow(row);
	}
	
	/**
	 * Fill the given table row with info from the xml element
	 * @param row
	 * @param columnElement
	 */
	protected void fillTableRow(DBDatasourcePropertiesTableRow row, Element columnElement) {
		// The XML element name is the column name. The data type comes from the TYPE_NAME child
		// and stays "" when that child is absent.
		String	columnName	=columnElement.getName();
		row.setColumnName(columnName);
	
		Element	type	=columnElement.element(ELEMENT_TYPE_NAME);
		if(type!=null) {
			row.setColumnType(type.getTextTrim());
		}
		// A row starts checked only if its column is already in use. The match is an exact,
		// case-sensitive list lookup.
		row.setUseRow(columnNames.contains(columnName));
	}
	
	/**
	 * Returns the list of all XML elements for the selected table
	 * @return
	 */
	private List<Element> getColumnDefinitionsSelectedTable(){
		if (this.metadataDocument != null){
			String item = (String)this.cmbDBTables.getSelectedItem();
			if(StringUtil.isSet(item)) {
				// Matches the table element at any second level under MetaData, using the trimmed
				// name from the combo box.
				Element columnsElement = (Element) this.metadataDocument.getRootElement().selectSingleNode("/MetaData/*/"+item.trim());
				if(columnsElement!=null) {
					return columnsElement.elements();
				}
			}
		}
		return new Vector<Element>(0);
	}
	
	/**
	 * Returns the list of all XML elements for the given table in the given document
	 * @return
	 */
	private List<Element> getColumnDefinitionsLoadTable(Document document, String loadItem){
		if (document != null){
			if(StringUtil.isSet(loadItem)) {
				// The schema part is dropped before the lookup. "HR.EMPLOYEES" becomes "EMPLOYEES"
				// because the returned metadata is keyed by table name only.
				int pointIndex=loadItem.indexOf("."); 
				if(pointIndex>=0) {
					loadItem=loadItem.substring(pointIndex+1);
				}
				Element columnsElement = (Element) document.getRootElement().selectSingleNode("/MetaData/*/"+loadItem.trim());
				if(columnsElement!=null) {
					return columnsElement.elements();
				}
			}
		}
		return new Vector<Element>(0);
	}


	/* (non-Javadoc)
	 * @see com.velnonex.ibis.configuration.ui.table.AbstractBuildingBlockConfigurationPanel#validatePanel()
	 */
	@Override
	public boolean validatePanel() {
		// With a restriction set, exactly that many columns must be checked, for example exactly 3
		// for a restriction of 3. Without one, at least 2 are required.
		int usedRowCount = getUsedRowCount();
		if (this.columnRestriction != RESTRICTION_NOT_SET){
			if (usedRowCount != this.columnRestriction){
				String message = IBISComplexLookupClient.getLangString("DBDatasourcePropertiesPanel.Error.NotRestrictedColumnsSelected", new String[]{String.valueOf(this.columnRestriction)});
				IBISMessage.getInstance().showError(this, message);
				return false;	
			}
		} else if (usedRowCount < 2){
			String message = IBISComplexLookupClient.getLangString("DBDatasourcePropertiesPanel.Error.NotEnoughColumnsSelected", new String[]{"2"});
			IBISMessage.getInstance().showError(this, message);
			return false;	
		}
			
		return true;
	}

	/**
	 * Returns the number of selected columns 
	 * @return
	 */
	protected int getUsedRowCount(){
		int cnt = 0;
		List<DBDatasourcePropertiesTableRow> rowList = getDBDatasourceTableModel().getRows();
		for (DBDatasourcePropertiesTableRow row : rowList) {
			if (row.isUseRow()) cnt++;
		}
		
		return cnt;
	}
	
	/**
	 * Sets the table name
	 * @param tableName
	 */
	public void setTableName(String tableName) {
		// Empty or null names and case-only changes are ignored, so "Orders" does not replace
		// "ORDERS".
		if (StringUtil.isSet(tableName) && !tableName.equalsIgnoreCase(this.tableName)){
			this.tableName = tableName;
		}
	}

	/**
	 * Sets the exact number of columns that must be selected.
	 * Set {@link #RESTRICTION_NOT_SET} for no restrictions
	 * @param columnRestriction
	 */
	public void setColumnSelectionRestriction(int columnRestriction) {
		// Any value other than RESTRICTION_NOT_SET (-1) is treated as an exact required count in
		// validatePanel.
		this.columnRestriction = columnRestriction;
		
	}
	
	@Override
	public String getComponentName() {
		return "DBDatasourceProperties";
	}
}
