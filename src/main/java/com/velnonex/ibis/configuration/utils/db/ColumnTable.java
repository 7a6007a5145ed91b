package com.velnonex.ibis.configuration.utils.db;

import com.velnonex.ibis.common.database.syntax.Column;
import com.velnonex.ibis.common.database.syntax.TypeInfo;
import com.velnonex.ibis.configuration.IBISConfigurationSuite;
import com.velnonex.ibis.configuration.ui.table.BaseTable;
import com.velnonex.ibis.configuration.ui.table.actions.AppendRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.DeleteRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.EditRowAction;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;
import java.util.List;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.ListSelectionModel;

/**
 * Table for all columns of a database table.
 * Handles table operations like insert, modify and delete columns.
 *
 */
public class ColumnTable extends BaseTable {
  
  /**
   * Action to create new column.
   * 
   */
  class AppendColumnAction extends AppendRowsAction{
    
    @Override
    public void appendTableRow() {
      try {
        // The syntax supplies the selectable types, and the existing names let the dialog reject
        // duplicates.
        ColumnDialog dialog = new ColumnDialog(ColumnTable.this, getDBManagerPanel().getDBNativeSyntax());
        //set the actually available column names
        dialog.setExisitingColumnNames(ColumnTable.this.getColumnTableModel().getTableColumnNames());
        
        dialog.setLocationRelativeToOwner();
        dialog.setVisible(true);
        if (dialog.isCanceled()){
          return;
        }

        // create the column definition
        getDBManagerPanel().addTableColumn(getColumnDefinition(dialog.getColumnValues()));
        // The new column is selected as the last table row.
        selectRow(getRowCount()-1);
      } catch (VelnonexException e) {
        Tracer.error("appendTableRow()", e);
        IBISMessage.getInstance().showError(ColumnTable.this, e);
      }
    }
    
    @Override
    public boolean canPerform() {
      if (super.canPerform()) {
        return getSelectedRow() != -1;
      }
      return false;
    } 
  }
  
  /**
   * Action to delete a column in the table.
   * Handles single or multi selection of columns.
   *  
   */
  class DeleteColumnAction extends DeleteRowsAction{
    
    @Override
    protected BaseTable getTable(){
      return ColumnTable.this;
    }

    @Override
    protected void deleteRows(int[] idxs) throws VelnonexException {
      List<String> columnNamesToDelete = getColumnTableModel().getTableColumnNames(idxs);
      // delete all columns at once
      getDBManagerPanel().deleteTableColumns(columnNamesToDelete);
    }

    /**
     * Deletes the selected column(s).
     * A confirmation dialog is shown to the user.
     * If the user approves the deletion the value would be deleted.
     * 
     * @throws VelnonexException
     */
    @Override
    public void perform(ActionEvent event) throws VelnonexException {
      int[] idx = getTable().getSelectedRows();

      if (idx.length == 0)
        return;

      // The table must keep at least one column, so selecting every row is refused.
      if (idx.length == getTable().getRowCount()) {
        IBISMessage.getInstance().showInformation(this.getLangString("IBISTableDelete.CanNotDeleteWarning"));
        return;
      }
      
      // show confirmation what is going to be delete and the user can still cancel it
      int result = IBISMessage.getInstance().showQuestion(ColumnTable.this, getDeleteQuestion());

      // After the delete question the user confirms a second time. The database columns are
      // deleted before the model rows, so if deleteRows() throws, the model still shows them.
      if (result == JOptionPane.YES_OPTION) {
        // ask the user to confirm changing the table column
        if (!validatePDLTableUsage()) return;
        // delete the chosen columns at once
        deleteRows(idx);
        // deletion done - remove from table model
        getTable().getBaseTableModel().deleteRows(convertRowIndexToModel(idx));
        // deletion done - do other work after deletion (like re-select or load data)
        deletionDone(idx);
      }
    }
    
    /**
     * After the reload, the row now at the first deleted index is selected, or the last row if
     * that index is past the end.
     */
    @Override
    public void deletionDone(int[] idxs) {
      //reload table
      getDBManagerPanel().reloadTableData();
      //select first previous row
      selectRow(idxs[0]);
    }
  }
  
  /**
   * Action to edit the selected column of the table. 
   * 
   */
  class EditColumnAction extends EditRowAction<Vector<Object>>{

    @Override
    public void editRow(Vector<Object> rowToEdit) {
      // Confirmation comes before the dialog opens, so declining leaves the column untouched.
      try {
        // ask the user to confirm changing the table column
        if (!validatePDLTableUsage()) return;
        
        ColumnDialog dialog = new ColumnDialog(ColumnTable.this, getDBManagerPanel().getDBNativeSyntax(), ColumnDialog.TYPE_EDIT);
        //set the actually available column names
        dialog.setExisitingColumnNames(ColumnTable.this.getColumnTableModel().getTableColumnNames());
        // The old definition is built from the row before the dialog opens. Its name is passed
        // separately because the dialog may rename the column.
        Column oldColumnDefinition = getColumnDefinition(rowToEdit);
        dialog.setOriginalColumnDefinition(oldColumnDefinition);
        
        dialog.setLocationRelativeToOwner();
        dialog.setVisible(true);
        if (dialog.isCanceled()){
          return;
        }

        // modify table
        getDBManagerPanel().editTableColumn(oldColumnDefinition.getName(), getColumnDefinition(dialog.getColumnValues()), oldColumnDefinition);
      } catch (VelnonexException ex) {
        Tracer.error("addTableColumn()", ex);
        IBISMessage.getInstance().showError(ColumnTable.this, ex);
      }
    }
    
    @Override
    public BaseTable getTable() {
      return ColumnTable.this;
    }
  }
  
  final IBISTracer Tracer = IBISTracer.getTracer(ColumnTable.class);
  
  private AppendColumnAction fAppendColumAction;
  private DeleteColumnAction fDeleteColumnAction;
  private EditColumnAction fEditColumnAction;
  private DBManagerPanel fDBMangerPanel;
  
  private static final long serialVersionUID = 1133055167008816338L;

  public ColumnTable(DBManagerPanel dbManagerPanel) {
    super(false, false);
    fDBMangerPanel = dbManagerPanel;
    this.setModel(new ColumnTableModel());
    // The preferred widths follow the model column order: name, type, length, nullable, default.
    this.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    
    // set width of table columns
    this.getColumnModel().getColumn(0).setPreferredWidth(100);
    this.getColumnModel().getColumn(1).setPreferredWidth(100);
    this.getColumnModel().getColumn(2).setPreferredWidth(50);
    this.getColumnModel().getColumn(3).setPreferredWidth(25);
    this.getColumnModel().getColumn(4).setPreferredWidth(50);
  }
  
  @Override
  public AppendRowsAction getAppendRowAction() {
    // Each action is created once and reused for this table.
    if(fAppendColumAction == null) {
      fAppendColumAction = new AppendColumnAction();
    }
    return fAppendColumAction;
  }
  
  /**
   * Gets the column definition as object from the given table row data.
   * Allow only valid column types.
   * 
   * @param tableRowData  vector/list of all column properties
   * @return the column definition as column object
   * @throws VelnonexException  if any information is wrong
   */
  Column getColumnDefinition(List<Object> tableRowData) throws VelnonexException{
    // Row data must hold name, type, length, nullable and default at indices 0 to 4, with length
    // and default as String and nullable as Boolean, or the casts throw. The type may already be a
    // TypeInfo, as in ColumnTableModel.getDefaultRow(), or a type name.
    Column column = new Column();
    column.setName((String)tableRowData.get(0));
    Object columnType = tableRowData.get(1);
    if (columnType instanceof TypeInfo){
      column.setType((TypeInfo)columnType);
    } else {
      // A name such as "VARCHAR(255)" is looked up as "VARCHAR". A name the syntax does not know
      // raises VelnonexException.
      columnType = correctColumnType(columnType); // check if the type is extended with length
      TypeInfo type = getDBManagerPanel().getDBNativeSyntax().getColumnTypes().get(columnType);
      if (type == null){
        throw new VelnonexException("Unknown data type [" + columnType + "]!");
      }
      column.setType(type);
    }
    column.setLength((String)tableRowData.get(2));
    column.setNullable((Boolean)tableRowData.get(3));
    column.setDefaultValue((String)tableRowData.get(4));
    
    return column;
  }
  
  /**
   * Removes a length suffix like <code>(n)</code> from the given column type.
   *
   * @param columnType  the column type
   * @return the column type name without length
   */
  private String correctColumnType(Object columnType) {
    // Cuts at the first "(", e.g. "DECIMAL(10,2)" gives "DECIMAL". A name without "(" is returned
    // unchanged. columnType must not be null.
    String type = "";
    if(columnType instanceof String)
      type = (String)columnType;
    else
      type = columnType.toString();
    
    if(type.contains("(")) {
      int startIdx = type.indexOf("(");
      type = type.substring(0, startIdx);
    }
    return type;
  }

  /**
   * @return the underlying table model
   */
  ColumnTableModel getColumnTableModel() {
    return (ColumnTableModel)this.getBaseTableModel();
  }
  
  /**
   * @return The database manager panel which contains this table component.
   */
  DBManagerPanel getDBManagerPanel(){
    return fDBMangerPanel;
  }

  @Override
  public DeleteRowsAction getDeleteSelectedRowsAction() {
    if (fDeleteColumnAction == null) {
      fDeleteColumnAction = new DeleteColumnAction();
    }
    return fDeleteColumnAction;
  }

  @Override
  public EditRowAction<Vector<Object>> getEditSelectedRowAction() {
    if (fEditColumnAction == null) {
      fEditColumnAction = new EditColumnAction();
    }
    return fEditColumnAction;
  }
  
  /**
   * Selects the table row with the specified index.
   * If there is no row for the given index, the next lower row is selected.
   * 
   * @param rowIndex  the row index
   */
  void selectRow(int rowIndex){
    // Steps down one index at a time until a row exists, e.g. index 5 with 3 rows selects row 2.
    // An empty table selects nothing.
    if (rowIndex < this.getBaseTableModel().getRowCount()){
      setSelectedRow(rowIndex, true);
    } else if (rowIndex > 0){
      selectRow(rowIndex-1);
    } else if (this.getBaseTableModel().getRowCount() > 0) {
      selectRow(0); // select first row if there is any
    }
  }
  
  @Override
  public String getComponentName() {
    return "Columns";
  }
  
  /**
   * Asks the user to confirm editing or deleting a table column.
   *
   * @return <code>true</code> if the user confirmed
   */
  private boolean validatePDLTableUsage() throws VelnonexException {
    // Only YES counts as consent. Any other answer, including closing the question, returns false.
    int result = IBISMessage.getInstance().showQuestion(IBISConfigurationSuite.getLangString("IBISTableColumn.EditORDelete"));
    
    if(result == JOptionPane.YES_OPTION) {
        return true;
    } else {
        return false;
    }
  }
}
