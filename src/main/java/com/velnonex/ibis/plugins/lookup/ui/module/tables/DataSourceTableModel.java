/*
 * Table model for the data source preview. Column 0 shows a 1-based row number, column 1 the row's
 * In value and column 2 its Out value, each read from and written to a DataSourceTableRow. The
 * no-argument constructor uses localized default headers, while DBDataSourceTable passes headers
 * that also name the database columns.
 */
package com.velnonex.ibis.plugins.lookup.ui.module.tables;

import com.velnonex.ibis.configuration.ui.table.AbstractBaseTableModel;
import com.velnonex.ibis.plugins.lookup.IBISLookupClient;

import java.util.List;
import java.util.Vector;

public class DataSourceTableModel extends AbstractBaseTableModel<DataSourceTableRow> {

  /**
   * These indexes follow the order of the header array: row number at 0, In at 1, Out at 2.
   */
  public static final int COLUMN_IN = 1;

  public static final int COLUMN_OUT = 2;

  public static final int COLUMN_ROWNUMBER = 0;

  public static final String COLUMN_TITLE_ROWNUMBER = "#";

  public DataSourceTableModel() {
    this(new String[] {
        COLUMN_TITLE_ROWNUMBER,
        IBISLookupClient.getLangString("DataSourceTableModel.Column.Input"),
        IBISLookupClient.getLangString("DataSourceTableModel.Column.Output")});
  }

  /**
   * Creates the model with the given column headers.
   * 
   * @param tableHeader column names
   */
  public DataSourceTableModel(String[] tableHeader) {
    super(tableHeader);
  }

  public Class<DataSourceTableRow> getRowClass() {
    return DataSourceTableRow.class;
  }

  /**
   * @see com.velnonex.ibis.configuration.ui.table.AbstractBaseTableModel#getValueAt(java.lang.Object,
   *      int)
   */
  @Override
  public Object getValueAt(DataSourceTableRow row, int columnIndex) {
    switch (columnIndex) {
    case COLUMN_ROWNUMBER:
      // The number is derived from the row's position, not stored, so the third row shows 3 and
      // the numbers shift when rows are added or removed.
      return getRowIdx(row) + 1;
    case COLUMN_IN:
      return row.getInValue();
    case COLUMN_OUT:
      return row.getOutValue();
    default:
      // Any other column index yields an empty string.
      return "";
    }
  }

  /**
   * @param rowIndex
   * @param columnIndex
   * @see com.velnonex.ibis.configuration.ui.table.AbstractBaseTableModel#isCellEditable(int, int)
   */
  @Override
  public boolean isCellEditable(int rowIndex, int columnIndex) {
    // The row number is computed, so its column is read-only; In and Out can be edited.
    if (columnIndex == COLUMN_ROWNUMBER) {
      return false;
    }
    return true;
  }

  /**
   * @param aValue
   * @param rowIndex
   * @param columnIndex
   * @see com.velnonex.ibis.configuration.ui.table.AbstractBaseTableModel#setValueAt(java.lang.Object,
   *      int, int)
   */
  @Override
  public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
    DataSourceTableRow row = getRow(rowIndex);
    switch (columnIndex) {
    case COLUMN_IN:
      // Values are cast to String; an edit aimed at the row-number column is ignored because no
      // case handles it.
      row.setInValue((String) aValue);
      break;
    case COLUMN_OUT:
      row.setOutValue((String) aValue);
      break;
    }
  }

  /**
   * Returns a list of column names.
   * 
   * @return List<String>
   */
  public List<String> getColumnNames() {
    // Copies the inherited columnNames array into a new list in header order, so changing the list
    // leaves the model's headers untouched.
    List<String> columnNameList = new Vector<String>(columnNames.length);
    for (String columnName : columnNames) {
      columnNameList.add(columnName);
    }
    return columnNameList;
  }

}
