/*
 * Shows a lookup data source that is backed by a database table as a preview table. The table name
 * and the in/out column names live on the DBDataSource, and the rows are fetched on demand instead
 * of being stored. setDataSource and the structure dialog both rebuild the column model from those
 * column names, which drops any rows already loaded. The append action reloads the rows: it
 * generates a select, sends it through DBManagerCache and reads the returned XML row and cell
 * elements. Missing settings and database errors appear in an error dialog with a button that
 * reopens the table properties dialog.
 */
package com.velnonex.ibis.plugins.lookup.ui.module.tables;

import com.velnonex.ibis.common.database.syntax.DBSyntaxFactory;
import com.velnonex.ibis.common.database.syntax.NativeSyntax;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.ISPopupMenu;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.table.actions.AppendRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.DeleteRowsAction;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.IconConstants;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.utils.db.cache.DBManagerCache;
import com.velnonex.ibis.plugins.lookup.IBISLookupClient;
import com.velnonex.ibis.plugins.lookup.core.module.model.datasources.AbstractDataSource;
import com.velnonex.ibis.plugins.lookup.core.module.model.datasources.DBDataSource;
import com.velnonex.ibis.plugins.lookup.ui.module.dialogs.propertiestable.DBDataSourcePropertiesDialog;
import com.velnonex.ibis.plugins.processdatalogger.DBUtils;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.event.ActionEvent;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * implementation for data source table which connects to database table
 */
public class DBDataSourceTable extends XMLDataSourceTable {

  /**
   * Name of the property change fired when the table name has changed.
   */
  public static final String TABLE_NAME_CHANGED = "table_name_changed";

  /**
   * These are the element names read from the document that DBManagerCache returns: the root holds
   * row elements, and each row holds cell children in the order of the selected columns.
   */
  private static final String ELEMENT_NAME_ROW = "row";

  private static final String ELEMENT_NAME_CELL = "cell";

  /**
   * Created lazily by getAppendRowAction and then reused; in this table, appending means reloading
   * rows from the database.
   */
  private AppendRowsAction fAppendRowsAction;

  /**
   * One shared instance serves the context menu, the enabled-state update and the button in the
   * error dialog.
   */
  private EditDataSourceTableStructureAction fEditTablePropertiesAction;

  /**
   * @see XMLDataSourceTable#getAppendRowAction()
   */
  @Override
  public AppendRowsAction getAppendRowAction() {
    // Appending here adds no empty row: the action refills the whole table from the database
    // through loadTableData.
    if (fAppendRowsAction == null) {
      fAppendRowsAction = new AppendRowsAction() {
        @Override
        public void appendTableRow() {
          loadTableData();
        }
      };
    }
    return fAppendRowsAction;
  }

  private EditDataSourceTableStructureAction getEditTableStructureAction() {
    if (fEditTablePropertiesAction == null) {
      fEditTablePropertiesAction = new EditDataSourceTableStructureAction();
    }
    return fEditTablePropertiesAction;
  }

  public DBDataSourceTable() {
    // The rows come from the database, so copy/paste and row reordering are switched off.
    enableCopyPaste(false);
    enableRowMovement(false);
  }

  @Override
  public DeleteRowsAction getDeleteSelectedRowsAction() {
    // No delete action object is supplied for this table.
    return null;
  }

  /**
   * @see XMLDataSourceTable#getImportTableDataAction()
   */
  @Override
  XMLDataSourceTable.ImportTableDataAction getImportTableDataAction() {
    return null;
  }

  /**
   * @see XMLDataSourceTable#appendOtherActionsToContextMenu(ISPopupMenu)
   */
  @Override
  protected void appendOtherActionsToContextMenu(ISPopupMenu popupMenu) {
    // The table-properties entry goes after the base menu items, behind a separator.
    super.appendOtherActionsToContextMenu(popupMenu);
    popupMenu.addSeparator();
    popupMenu.addActionMenuItem(getEditTableStructureAction());
  }

  /**
   * @see XMLDataSourceTable#setTableActionsEnabled()
   */
  @Override
  public void setTableActionsEnabled() {
    super.setTableActionsEnabled();
    // Keeps the enabled state of the table-properties action in step with the other table actions.
    setTableActionEnabled(getEditTableStructureAction());
  }

  void editTableStructure() {
    // Without a working connection or metadata the dialog is not opened; the check has already
    // shown the error.
    if (!isDBPropertyHandlerAvailable()) {
      return;
    }

    DBDataSource dbDataSource = getDBDataSource();

    DBDataSourcePropertiesDialog dialog =
        new DBDataSourcePropertiesDialog(this, getSelectedTableName());

    IBISPropertyHandler propertyHandler = getDBPropertyHandler();

    // Should synonym Tables shown in dialog?
    propertyHandler.setProperty("IncludeSynonym", true);

    dialog.setDBPropertyHandler(getDBPropertyHandler(), getDBMetaData());

    // The current in/out column names are passed in before prepareComponents and pack run.
    dialog.setColumnNameIn(dbDataSource.getTableColumnIn());
    dialog.setColumnNameOut(dbDataSource.getTableColumnOut());

    dialog.prepareComponents();
    dialog.pack();

    dialog.pack();
    dialog.setLocationRelativeToOwner();
    dialog.setVisible(true);

    // Only a confirmed dialog changes the data source; on cancel nothing is written.
    if (!dialog.isCanceled()) {

      String oldTableName = dbDataSource.getTableName();
      String tableName = dialog.getTableName();
      // The new name is stored before the event fires, so listeners that read the data source
      // already see it; the event carries both the old and the new name.
      dbDataSource.setTableName(tableName);

      firePropertyChange(TABLE_NAME_CHANGED, oldTableName, tableName);

      dbDataSource.setTableColumnIn(dialog.getColumnNameIn());
      dbDataSource.setTableColumnOut(dialog.getColumnNameOut());

      // Rebuilding the columns installs a fresh model, so previously loaded rows vanish and the
      // headers show the new column names.
      updateTableColumns(dbDataSource);
    }
  }

  private Document getDBMetaData() {
    // Metadata is fetched again on every call; isDBPropertyHandlerAvailable treats a null result
    // as unavailable.
    return DBUtils.getMetadata(getDBPropertyHandler(), "");
  }

  /**
   * Returns whether a DB connection or DB meta data is available. <br>
   * If neither is available an error message is shown.
   * 
   * @return boolean
   */
  boolean isDBPropertyHandlerAvailable() {
    // A passing connection test is enough. Otherwise metadata counts as a fallback, and only when
    // both fail is the error shown and false returned.
    if (isDBConnectionAvailable()) {
      return true;
    }

    if (getDBMetaData() != null) {
      return true;
    }

    IBISMessage.getInstance().showError(this,
        IBISLookupClient.getLangString("DBDatasourceTable.Error.NoDBConnection"));
    return false;

  }

  private boolean isDBConnectionAvailable() {
    try {
      IBISPropertyHandler dbProp = getDBPropertyHandler();
      if (dbProp == null) {
        return false;
      }

      // Any VelnonexException from the test, or a missing handler, counts as "no connection".
      DBUtils.testConnectionException(dbProp);

    }
    catch (VelnonexException e) {
      return false;
    }
    return true;
  }

  private IBISPropertyHandler getDBPropertyHandler() {
    // Returns null when no data source is set or it has no connection model. getDBDataSource
    // casts, so the data source must be a DBDataSource.
    if ((getDataSource() == null) || (getDBDataSource().getDBConnectionModel() == null)) {
      return null;
    }
    return getDBDataSource().getDBConnectionModel().getPropertyHandler();
  }

  void loadTableData() {
    // A missing table name is reported before any database access, together with the properties
    // button so the name can be set right away.
    if (StringUtil.isNotSet(getSelectedTableName())) {
      showErrorWithTablePropertiesButton(
          new VelnonexException("ComplexLookupModule.DBDatasourceTable.TableNotSet"));
      return;
    }

    if (!isDBPropertyHandlerAvailable()) {
      return;
    }

    try {
      DBDataSource dataSource = getDBDataSource();
      // The order of the selected columns fixes the cell order in the result: the first cell
      // becomes In, the second Out.
      String[] columnNames =
          new String[] {dataSource.getTableColumnIn(), dataSource.getTableColumnOut()};

      // The statement comes from the syntax object obtained for the connection's property handler,
      // with 25 passed as the row count argument.
      NativeSyntax dbSyntax = DBSyntaxFactory.getInstance(getDBPropertyHandler());
      String statement =
          dbSyntax.generateSelectTopValuesFromTable(getSelectedTableName(), columnNames, 25L);

      // Each load uses a new cache holding only this statement. A null result from
      // commitChangesToServer is reported as an empty table.
      DBManagerCache cache = new DBManagerCache(getDBPropertyHandler());
      cache.addSqlStatement(statement);
      Document result = cache.commitChangesToServer();

      if (result == null) {
        showErrorWithTablePropertiesButton(
            new VelnonexException("ComplexLookupModule.DBDatasourceTable.TableIsEmpty"));
        return;
      }

      DataSourceTableModel tableModel = (DataSourceTableModel) getBaseTableModel();
      // Old rows are cleared before the empty check, so an empty result leaves the table blank
      // while the error is shown.
      tableModel.deleteAllRows();
      List<Element> rowElementList = result.getRootElement().elements(ELEMENT_NAME_ROW);

      if (rowElementList.isEmpty()) {
        showErrorWithTablePropertiesButton(
            new VelnonexException("ComplexLookupModule.DBDatasourceTable.TableIsEmpty"));
        return;
      }

      for (Element rowElement : rowElementList) {
        DataSourceTableRow row = new DataSourceTableRow();
        List<Element> cellElementList = rowElement.elements(ELEMENT_NAME_CELL);

        // A row whose cell count is not exactly two is still appended, but with no values, so In
        // and Out display as empty strings. Example: cells "A" and "B" give In "A" and Out "B".
        if (cellElementList.size() == 2) {
          row.setValue("In", cellElementList.get(0).getText());
          row.setValue("Out", cellElementList.get(1).getText());
        }

        tableModel.appendRow(row);
      }
    }
    catch (VelnonexException e) {
      // Failures from the syntax lookup or the server round trip end up in the same error dialog
      // with the properties button.
      showErrorWithTablePropertiesButton(e);
    }
  }

  private void showErrorWithTablePropertiesButton(VelnonexException ex) {
    // The button runs the shared edit-structure action, so table or column names can be corrected
    // straight from the error.
    IBISJButton btnTableProperties =
        IBISComponentFactory.createButton(getEditTableStructureAction())
            .withName("TableProperties");
    IBISMessage.getInstance().showError(this, ex, btnTableProperties);
  }

  private String getSelectedTableName() {
    if (getDataSource() != null) {
      return getDBDataSource().getTableName();
    }
    return "";
  }

  @Override
  public void setDataSource(AbstractDataSource dataSource) {
    super.setDataSource(dataSource);
    // The argument must be a DBDataSource because of the cast; the headers are rebuilt from its
    // column names.
    updateTableColumns((DBDataSource) dataSource);
  }

  private DBDataSource getDBDataSource() {
    return (DBDataSource) getDataSource();
  }

  private void updateTableColumns(DBDataSource dataSource) {
    // Example: with input column CODE, the header reads the localized input label followed by "
    // (CODE)".
    String inColumnName = IBISLookupClient.getLangString("DataSourceTableModel.Column.Input")
        + " (" + dataSource.getTableColumnIn() + ")";
    String outColumnName = IBISLookupClient.getLangString("DataSourceTableModel.Column.Output")
        + " (" + dataSource.getTableColumnOut() + ")";

    // setModel replaces the current model and drops the loaded rows; the first column holds the
    // row number and is capped at 25 pixels.
    DataSourceTableModel model = new DataSourceTableModel(new String[] {"#", inColumnName, outColumnName});
    setModel(model);
    getColumnModel().getColumn(0).setMaxWidth(25);
  }

  /**
   * Saves the table name and the column names only; the rows of this table are not persisted.
   */
  public void saveDataSource(DBDataSource dbDataSource) {
    // Copies from the data source currently held by this table into the given object, which may be
    // a different instance.
    dbDataSource.setTableName(getSelectedTableName());
    dbDataSource.setTableColumnIn(getDBDataSource().getTableColumnIn());
    dbDataSource.setTableColumnOut(getDBDataSource().getTableColumnOut());
  }

  /**
   * implementation for edit data source table structure action
   */
  private class EditDataSourceTableStructureAction extends AbstractToolsetAction {

    public EditDataSourceTableStructureAction() {
      super(IBISLookupClient.getLangString("DBDatasourceTable.Button.TableProperties") + "...",
          ImageServer.getInstance().getScaledImageIcon(IconConstants.CONTEXT_MENU_EDIT, 16, 16));
    }

    @Override
    public void perform(ActionEvent event) throws VelnonexException {
      // Stopping cell editing first closes any open editor before the dialog may replace the table
      // model.
      stopCellEditing();
      editTableStructure();
    }
  }

}
