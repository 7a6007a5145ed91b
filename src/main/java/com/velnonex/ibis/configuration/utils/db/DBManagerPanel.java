/*
 * Shows a database's tables in a list on the left and the selected table's columns on the right,
 * with the product name and version above them, and turns structure edits into SQL sent to the
 * server. updateTableList loads the metadata document for a property handler, resets the shared
 * static cache, fills the list and restores the previous selection. Selecting a table looks up its
 * element in the metadata by XPath and fills the column table. Each edit method builds a statement
 * with the current native syntax, queues it in the cache and commits it; addTable, addTableColumn,
 * editTableColumn and renameTable then reload, but the two delete methods do not.
 * setNativeDBSyntax and updateTableList must both have run before any edit, because the edits use
 * the syntax, the cache and the handler that those two calls set.
 */
package com.velnonex.ibis.configuration.utils.db;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.common.database.syntax.Column;
import com.velnonex.ibis.common.database.syntax.DefaultSyntax;
import com.velnonex.ibis.common.database.syntax.NativeSyntax;
import com.velnonex.ibis.common.database.syntax.TypeInfo;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.components.IBISJSplitPane;
import com.velnonex.ibis.configuration.ui.components.IBISJTabbedPane;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.components.IBISJToolBar;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.layout.PropertyLayout;
import com.velnonex.ibis.configuration.ui.list.ListDecorator;
import com.velnonex.ibis.configuration.ui.table.TableDecorator;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.GradientTitlePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.db.cache.DBManagerCache;
import com.velnonex.ibis.configuration.utils.db.model.TableStructureElement;
import com.velnonex.ibis.plugins.processdatalogger.DBUtils;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.xpath.XPathUtil;

import java.awt.BorderLayout;
import java.util.Collection;
import java.util.List;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.Border;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * this panel shows and updates the structure of the
 * selected database. the panel looks like the following:
 * 
 * <pre>
 * +---------+-----------------------+
 * |         |       <EditButtons>   |
 * | +-----+ +-----------------------+
 * | |     | | [column1] [column2]...|
 * | |Table| | --------- ----------  |
 * | |     | | text      text        |
 * | |List | | text      text        |
 * | |     | | ...       ...         |
 * | +-----| | ...       ...         |
 * +---------+-----------------------+
 * 
 * </pre>
 */
public class DBManagerPanel extends IBISJPanel{
	
	private static final IBISTracer Tracer = IBISTracer.getTracer(DBManagerPanel.class);
	
	private static final String TITLE_COLUMN_DIALOG_PANEL = "db.wizard.dialog.group.tableinfo.title";
	
	/**
	 * This field is static, so one cache is shared by every panel instance. It stays null until
	 * updateTableList first assigns it, and each later updateTableList clears it.
	 */
	private static DBManagerCache CACHE = null;
	
	private static final Border BORDER = BorderFactory.createEmptyBorder(5,5,5,5);
	
	private IBISJTextField fTxtDBVersion = null;
	private IBISJTextField fTxtDBProductName = null;
	
	private DialogGroupPanel fColumnDialogPanel = null;

	private IBISJTabbedPane fTableDetailsPane = null;
	
	/**
	 * This field is package-private and is also read by the anonymous list decorator through
	 * DBManagerPanel.this to get the rename, sort and refresh actions.
	 */
	TablesList tablesList = null;
	
	private ColumnTable fColumnTable = null;
	
	private NativeSyntax fDBNativeSyntax = null;
	
	private IBISPropertyHandler fDBPropertyHandler = null;
	
	/**
	 * Holds the metadata of the current datasource and is replaced on every updateTableList.
	 * tableSelectionChanged does nothing while it is null.
	 */
	private Document fCurrentMetadata = null;
	
	private TableDecorator fTableDecorator;

	private ListDecorator fListDecorator;
	
	public DBManagerPanel(){
		super(new BorderLayout(5,5));
		createPanel();
	}
	
	/**
	 * adds a new table to the database
	 * 
	 * @param newTableName
	 * @throws VelnonexException
	 */
	public void addTable(String newTableName) throws VelnonexException{
		// The new table gets one column, built from the column model's default row for the current
		// syntax. If that row holds a type unknown to the syntax, getColumnDefinition throws
		// before anything is queued.
		Vector<Object> row = ((ColumnTableModel)fColumnTable.getBaseTableModel()).getDefaultRow(fDBNativeSyntax);
		String statement = fDBNativeSyntax.generateCreateTableStatement(newTableName, getColumnDefinition(row));
		getCache().addSqlStatement(statement);
		
		// The commit comes before the reload so the reloaded metadata already contains the new
		// table.
		commitChanges();
		
		reloadTableData();
	}
	
	
	/**
	 * Adds a single column to a table
	 * 
	 * @param columnDefinition 
	 * @throws VelnonexException
	 */
	public void addTableColumn(Column columnDefinition) throws VelnonexException {
		// The target table is whatever is selected in the list; it is not passed in as a
		// parameter.
		String tableName = tablesList.getSelectedEntry();
		String statement = getDBNativeSyntax().generateAlterTableAddFieldStatement(tableName, columnDefinition);
		getCache().addSqlStatement(statement);
		
		commitChanges();
		
		reloadTableData(); 
	}

	public void clearTableList() {
		// Empties the list and the column table only; metadata, cache, syntax and handler keep
		// their values.
		tablesList.getListModel().deleteAllEntries();
		fColumnTable.getBaseTableModel().deleteAllRows();
	}

	
	/**
	 * Sends all changes to the IS Server.
	 * 
	 * @throws VelnonexException 
	 */
	private void commitChanges() throws VelnonexException{
		try {
			// The panel and both decorators are disabled while the server commits. The finally
			// block enables them again even when the commit throws, and the exception still
			// reaches the caller.
			setEnabled(false);
			CACHE.commitChangesToServer();
			
			// The server's log table cache is refreshed only when the datasource properties mark
			// it as the IS log database or the system database. Both flags count as false when
			// they are absent.
			if(fDBPropertyHandler.getBoolProperty("useISLogDB", false) || 
					fDBPropertyHandler.getBoolProperty("IS_SYSTEM_DATABASE", false)) {
				updateTablesToDatasource();
			}
		} finally {
			setEnabled(true);
		}
	}
	
	/**
	 * Tells the server to update the log tables in its cache.
	 */
	private void updateTablesToDatasource() {
		try {
			// A failure here is only traced, so a commit that already succeeded is not reported as
			// failed.
			IBISClient.getBlockingInstance().modifyObject(
					CurrentUser.getName(), "update_log_tables_inCache", "update_log_tables_inCache", null, null);
		} catch (Exception e) {
			//catch all exception here 
			Tracer.error("updateTablesToDatasource()", e);
		}
	}
	
	/**
	 * Create a new table panel.
	 * 
	 * @return
	 */
	private JPanel createColumnTablePanel(){
		JPanel returnPanel = new JPanel(new BorderLayout(5,5));
		fColumnTable = new ColumnTable(this);
		fTableDecorator = new TableDecorator(fColumnTable);
		returnPanel.add(fTableDecorator,BorderLayout.CENTER);
		return returnPanel;
	}
	
	/**
	 * creates the info panel
	 * @return
	 */
	private JPanel createInfoPanel(){
		JPanel northPanel = new JPanel(new PropertyLayout(5,5));
		
		northPanel.add(new GradientTitlePanel(BasePanel.getLangString("db.wizard.dialog.group.dbinfo.title")), "FullRow");
		
		JPanel dbInfoPanel = new JPanel(new PropertyLayout(5,5));
		
		// The product name and version fields are read-only; updateTableList fills them from the
		// metadata.
		this.fTxtDBProductName = IBISComponentFactory.createTextField().withName("DBProductName");
		this.fTxtDBProductName.setEditable(false);
		dbInfoPanel.add(new JLabel(BasePanel.getLangString("db.wizard.dialog.group.dbinfo.name")));
		dbInfoPanel.add(this.fTxtDBProductName);
		
		this.fTxtDBVersion = IBISComponentFactory.createTextField().withName("DBProductVersion");
		this.fTxtDBVersion.setEditable(false);
		dbInfoPanel.add(new JLabel(BasePanel.getLangString("db.wizard.dialog.group.dbinfo.version")));
		dbInfoPanel.add(this.fTxtDBVersion);
		
		
		// The title starts with an empty table name; tableSelectionChanged replaces it with the
		// name of the selected table.
		this.fColumnDialogPanel = new DialogGroupPanel(
				BasePanel.getLangString(TITLE_COLUMN_DIALOG_PANEL, new String[]{""}),
				new BorderLayout(5,5));
		
		this.fTableDetailsPane = IBISComponentFactory.createTabbedPane().withName("TableDetails");
		this.fTableDetailsPane.setTabPlacement(SwingConstants.TOP);
		
		JPanel columnTablePanel = createColumnTablePanel();
		
		fTableDetailsPane.add(BasePanel.getLangString("db.wizard.dialog.tableEditor.tabColumns"), columnTablePanel); 
		fTableDetailsPane.add(BasePanel.getLangString("db.wizard.dialog.tableEditor.tabExtra"), new JPanel());
		// The second tab holds an empty panel and stays disabled.
		fTableDetailsPane.setEnabledAt(1, false);
		
		this.fColumnDialogPanel.add(this.fTableDetailsPane,BorderLayout.CENTER);
		
		
		JPanel returnPanel = new JPanel(new BorderLayout(5,5));
		returnPanel.setBorder(BORDER);
		returnPanel.add(dbInfoPanel, BorderLayout.NORTH);
		returnPanel.add(this.fColumnDialogPanel, BorderLayout.CENTER);
		
		
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(northPanel, BorderLayout.NORTH);
		panel.add(returnPanel, BorderLayout.CENTER);
		return panel;
	}
	
	private void createPanel(){
		// setEnabled uses both fListDecorator and fTableDecorator, and those are created by the
		// two calls here.
		JPanel leftPanel = createTableListPanel();
		JPanel rightPanel = createInfoPanel();
		
		IBISJSplitPane splitPane = IBISComponentFactory.createHorizontalSplitPane(leftPanel,rightPanel)
				.withName("Split");  //$NON-NLS-1$
		
		splitPane.setBorder(BORDER);
		// The table list starts 150 pixels wide.
		splitPane.setDividerLocation(150);
		
		this.add(splitPane, BorderLayout.CENTER);
	}

	/**
	 * Creates the table list and returns it in a panel
	 * 
	 * @return the table list panel
	 */
	private JPanel createTableListPanel() {
		JPanel returnPanel = new JPanel(new BorderLayout());
		// A selection in the list is routed to tableSelectionChanged, which fills the column
		// table.
		tablesList = new TablesList(this) {
			@Override
			public void showDetailsOfSelectedEntry(String selectedEntry) {
				DBManagerPanel.this.tableSelectionChanged(selectedEntry);
			}
		};
		
		this.fListDecorator = new ListDecorator(tablesList) {
			@Override
			protected void addAppendEditActionToToolBar(IBISJToolBar toolBar) {
				// Keeps the decorator's default edit actions and appends buttons for the list's
				// rename, sort and refresh actions.
				super.addAppendEditActionToToolBar(toolBar);
				
				toolBar.add(
						ComponentUtils.createButton(
							DBManagerPanel.this.tablesList.getRenameTableAction(),
							"RenameTable"));
				
				toolBar.add(
						ComponentUtils.createButton(
							DBManagerPanel.this.tablesList.getSortTablesAction(),
							"SortTables"));
				
				toolBar.add(
						ComponentUtils.createButton(
							DBManagerPanel.this.tablesList.getRefreshTablesAction(),
							"RefreshTables"));
			}
		};
		
		returnPanel.add(new GradientTitlePanel(BasePanel.getLangString("db.wizard.dialog.tablelist.title")), BorderLayout.NORTH); //$NON-NLS-1$
		returnPanel.add(this.fListDecorator, BorderLayout.CENTER);
		
		return returnPanel;
	}


	/**
	 * deletes the given table
	 * @param tableName
	 * @throws VelnonexException 
	 */
	public void deleteTable(String tableName) throws VelnonexException {
		// Unlike addTable, this method does not call reloadTableData after the commit.
		String statement = fDBNativeSyntax.generateDropTableStatement(tableName);
		
		getCache().addSqlStatement(statement);
		
		commitChanges();
	}
	
	/**
	 * Deletes the columns from the table
	 * 
	 * @param columnNamesToDelete
	 * @throws VelnonexException
	 */
	public void deleteTableColumns(List<String> columnNamesToDelete) throws VelnonexException{
		// One statement drops all the named columns of the selected table; as with deleteTable, no
		// reload follows.
		String statement = getDBNativeSyntax().generateAlterTableDropFieldsStatement(
				tablesList.getSelectedEntry(), columnNamesToDelete);
		getCache().addSqlStatement(statement);
		
		commitChanges();
	}

	/**
	 * Store the the edited column in the cache and commits it.
	 * 
	 * @param columnDefinition
	 * @throws VelnonexException
	 */
	public void editTableColumn(String columnName,Column columnDefinition, Column oldColumnDefinition) throws VelnonexException {
		// The table name is captured first so the finally block can select it again, after the
		// reload and also when generating or committing throws.
		String tableName = tablesList.getSelectedEntry();
		try{
			// A rename and a definition change are queued as separate statements, rename first.
			// The change statement then names the column by its new name, taken from
			// columnDefinition.
			if(hasColumnNameChanged(columnName,columnDefinition)) {				
				String statement = getDBNativeSyntax().generateAlterTableChangeFieldRenameStatement(tableName,columnName, columnDefinition);
				getCache().addSqlStatement(statement);
			}
			
			if(hasColumnDefinitionChanged(columnDefinition,oldColumnDefinition)) {
				String statement = getDBNativeSyntax().generateAlterTableChangeFieldStatement(tableName,
							columnDefinition.getName(), columnDefinition, oldColumnDefinition);
				
				getCache().addSqlStatement(statement);
			}
			
			commitChanges();
			
			reloadTableData();
		}finally {
			tablesList.setSelectedTable(tableName);
		}
	}
	
	private boolean hasColumnDefinitionChanged(Column columnDefinition,Column oldColumnDefinition) {
		return !columnDefinition.equalsIgnoreName(oldColumnDefinition);
	}
	
	private boolean hasColumnNameChanged(String columnName,Column columnDefinition) {
		// The comparison ignores case. Example: changing AGE to age queues no rename statement,
		// although the commit and the reload still run.
		String newColumnName = columnDefinition.getName();
		return !newColumnName.equalsIgnoreCase(columnName);
	}
	
	/**
	 * fills the column table with the given table metadata
	 * @param tableElement
	 */
	private void fillColumnTable(Element tableElement){
		// A null element or a missing child list leaves the column table as it is. Otherwise each
		// child element of the table element becomes one row.
		if(tableElement == null){
			return;
		}
		List<Element> columnList = tableElement.elements();
		if(columnList == null){
			return;
		}
		for(Element column : columnList){
			// The row order is name, type, length, nullable, default. getColumnDefinition reads
			// cells back by these indices.
			Vector<Object> row = new Vector<Object>();
			TableStructureElement table = new TableStructureElement(column,fDBNativeSyntax);
			row.add(table.getColumnName());
			row.add(table.getColumnType());
			row.add(table.getColumnLength());
			row.add(table.isColumnNullable());
			row.add(table.getColumnDefaultValue());
			this.fColumnTable.getBaseTableModel().appendRow(row);
		}
	}
	
	public DBManagerCache getCache() {
		return CACHE;
	}
	
	/**
	 * Returns the cache from teh given dbPropertyHandler
	 * 
	 * @param dbPropertyHandler - the {@link IBISPropertyHandler}
	 * @return
	 */
	private DBManagerCache getCache(IBISPropertyHandler dbPropertyHandler){
		// With no cache yet, a new one is returned but not stored here; updateTableList stores the
		// result in CACHE. An existing cache is pointed at the new handler and cleared, so any
		// statements still queued are dropped.
		if(CACHE == null){
			return new DBManagerCache(dbPropertyHandler);
		}else{
			CACHE.setDBPropertyHandler(dbPropertyHandler);
			CACHE.clear();
			return CACHE;
		}
	}
	/**
	 * Creates a {@link Column} from the rowData
	 * 
	 * @param tableRowData - the row data as a vector from the db table
	 * @return
	 * @throws VelnonexException 
	 */
	private Column getColumnDefinition(List<Object> tableRowData) throws VelnonexException {
		Column column = new Column();
		column.setName((String)tableRowData.get(0));
		Object columnType = tableRowData.get(1);
		// The type cell may hold a TypeInfo or a key into the syntax's column-type map. A key that
		// is not in the map throws before a Column is returned.
		if (columnType instanceof TypeInfo) {
			column.setType((TypeInfo)columnType);
		} else {
			TypeInfo type = fDBNativeSyntax.getColumnTypes().get(columnType);
			if (type == null) {
				throw new VelnonexException("Unknown data type [" + columnType + "]!");
			}
			column.setType(type);
		}
		
		// The casts require length and default value to be Strings and nullable to be a Boolean;
		// any other type in those cells throws ClassCastException.
		column.setLength((String)tableRowData.get(2));
		//nullable
		column.setNullable((Boolean)tableRowData.get(3));
		//default value
		column.setDefaultValue((String)tableRowData.get(4));
		
		return column;
	}
	
	public Document getCurrentMetadata() {
		return fCurrentMetadata;
	}
	
	public NativeSyntax getDBNativeSyntax() {
		return fDBNativeSyntax;
	}
	
	public JComponent getFirstFocusElement() {
		return tablesList;
	}

	/**
	 * Return the selected table name
	 * @return  the selected table otherwise <code>null</code>
	 */
	public String getSelectedTable() {
		return (String)tablesList.getSelectedValue();
	}
	
	/**
	 * Refresh all table date.
	 */
	public void reloadTableData(){
		// Reuses the handler from the last updateTableList and passes no table list, so both the
		// metadata and the list are rebuilt from the server.
		updateTableList(this.fDBPropertyHandler);
	}
	
	/**
	 * Rename the table
	 * @param newTableName
	 */
	public void renameTable(String oldTableName,String newTableName) throws VelnonexException{
		String statement = getDBNativeSyntax().generateAlterTableRenameStatement(oldTableName, newTableName);
		getCache().addSqlStatement(statement);
		
		commitChanges();
		
		reloadTableData();
	}
	
	
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		
		// Both decorators are toggled with the panel, so list and column actions are blocked
		// during loads and commits.
		this.fListDecorator.setEnabled(enabled);
		
		this.fTableDecorator.setEnabled(enabled);
	}

	
	/**
	 * @param nativeSyntax - the native syntax
	 */
	public void setNativeDBSyntax(NativeSyntax nativeSyntax) {
		fDBNativeSyntax = nativeSyntax;
		
		// Only the exact DefaultSyntax class triggers the warning; subclasses of it do not. The
		// syntax is stored before the warning is shown, so it is used either way.
		if(nativeSyntax.getClass().equals(DefaultSyntax.class)) {
			IBISMessage.getInstance().showWarning(this, BasePanel.getLangString("db.wizard.dialog.warning.unsupportedDB"));
		}
	}
	
	public void setSelectedTable(String tableName) {
		tablesList.setSelectedTable(tableName);
	}
	
	/**
	 * shows the table data for the selected table
	 */
	void tableSelectionChanged(String tableName){
		// With no metadata loaded yet, the call returns at once, without even updating the title.
		if(fCurrentMetadata == null){
			return;
		}
		this.fColumnDialogPanel.setTitle(BasePanel.getLangString(TITLE_COLUMN_DIALOG_PANEL, new String[]{tableName}));
		this.fColumnTable.getBaseTableModel().deleteAllRows();
		if(StringUtil.isSet(tableName)){
			try {
				List<Node> nodeList = XPathUtil.evaluateXPathAsNodeList(fCurrentMetadata
						, "/MetaData/*/"+tableName.trim());
				if(nodeList != null && !nodeList.isEmpty()){
					fillColumnTable((Element)nodeList.get(0));
				}
			} catch (VelnonexException ex) {
				// An XPath failure is only traced, and the column table stays empty.
				Tracer.error("tableSelectionChanged()", ex);
			}
		}
		// Whenever at least one column row was added, the first row is selected.
		if(this.fColumnTable.getRowCount() > 0){
			this.fColumnTable.clearSelection();
			this.fColumnTable.setSelectedRow(0);
		}
	}

	/**
	 * Creates the table list
	 * 
	 * @param dbPropertyHandler - the {@link IBISPropertyHandler}
	 */
	public void updateTableList(final IBISPropertyHandler dbPropertyHandler){
		updateTableList(dbPropertyHandler, null);
	}
	
	/**
	 * Creates the table list
	 * 
	 * @param dbPropertyHandler - the {@link IBISPropertyHandler}
	 */
	public void updateTableList(final IBISPropertyHandler dbPropertyHandler, List<String> tableList) {
		// The current selection is read before the list is replaced so it can be restored
		// afterwards.
		setEnabled(false);
		String tableName = getSelectedTable();
		fDBPropertyHandler = dbPropertyHandler;
		// Metadata, handler and cache are replaced before the list is filled. Any
		// tableSelectionChanged triggered by the selection below therefore reads the new metadata.
		fCurrentMetadata = DBUtils.getMetadata(dbPropertyHandler, "");
		CACHE = getCache(dbPropertyHandler);
		Collection<String> tables = tableList;
		// A null table list means the names are read from the metadata using the current native
		// syntax. A supplied list is shown as given, then sorted.
		if(tables == null) {
			tables = DBUtils.getDBTableList(fCurrentMetadata, fDBNativeSyntax, true);
		}
		fTxtDBProductName.setText(DBUtils.getDBProductName(getCurrentMetadata()));
		fTxtDBVersion.setText(DBUtils.getDBVersion(getCurrentMetadata()));
		tablesList.setTableList(tables);
		tablesList.sort(true);
		fColumnTable.getBaseTableModel().deleteAllRows();
		
		// The previous table stays selected if it still exists after the reload. Example: after
		// the selected table is renamed, its old name is gone and the first entry is selected
		// instead.
		if(StringUtil.isSet(tableName) && tablesList.getListModel().getAllEntries().contains(tableName)) {
			tablesList.setSelectedTable(tableName);
		} else {
			tablesList.setSelectedIndex(0);
		}
		
		setEnabled(true);
	}

	
	@Override
	public String getComponentName() {
		return "DBManager";
	}
}
