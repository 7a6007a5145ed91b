/*
 * Table model that maps each TaskAction to six columns: a 1-based row number, the XPath, the data
 * source name, and three flags for active, case-sensitive and invert. getColumnClass reports
 * Boolean for the flags, so a JTable shows them with its default check-box renderer and editor,
 * and String or Integer for the other columns. The isColumn helpers let the transfer handler test
 * a column index without access to these private constants.
 */
package com.velnonex.ibis.plugins.lookup.ui.module.tables;

import com.velnonex.ibis.configuration.ui.table.AbstractBaseTableModel;
import com.velnonex.ibis.plugins.lookup.IBISLookupClient;
import com.velnonex.ibis.plugins.lookup.core.module.model.processingrules.TaskAction;

/**
 * model for table displaying list lookups
 */
public class LookupMappingTableModel extends AbstractBaseTableModel<TaskAction> {

  /**
   * These indexes follow the order of the header array passed to the superclass, so changing one
   * means changing the other.
   */
  private static final int COLUMN_ROWNUMBER = 0;
  private static final int COLUMN_XPATH = 1;
  private static final int COLUMN_MAPPINGTABLE = 2;
  private static final int COLUMN_ACTIVE = 3;
  private static final int COLUMN_CASESENSITIVE = 4;
  private static final int COLUMN_INVERT = 5;

  /**
   * model for table displaying list lookups
   */
  public LookupMappingTableModel() {

    super(new String[] {
        "#",
        IBISLookupClient.getLangString("LookupMappingTableModel.Column.XPath"),
        IBISLookupClient.getLangString("LookupMappingTableModel.Column.DataTable"),
        IBISLookupClient.getLangString("LookupMappingTableModel.Column.Active"),
        IBISLookupClient.getLangString("LookupMappingTableModel.Column.CaseSensitive"),
        IBISLookupClient.getLangString("LookupMappingTableModel.Column.Invert")});
  }

  @Override
  public Class<?> getColumnClass(int columnIndex) {
    switch (columnIndex) {
    case COLUMN_ROWNUMBER:
      return Integer.class;
    case COLUMN_XPATH:
      return String.class;
    case COLUMN_MAPPINGTABLE:
      return String.class;
    case COLUMN_ACTIVE:
      return Boolean.class;
    case COLUMN_CASESENSITIVE:
      return Boolean.class;
    case COLUMN_INVERT:
      return Boolean.class;
    default:
      // Indexes outside 0 to 5 fall back to the superclass answer.
      return super.getColumnClass(columnIndex);
    }
  }

  /**
   * Returns the row class, which is assigned to this table.
   * 
   * @return {@link Class}
   */
  public Class<TaskAction> getRowClass() {
    return TaskAction.class;
  }

  /**
   * @see com.velnonex.ibis.configuration.ui.table.AbstractBaseTableModel#getValueAt(java.lang.Object,
   *      int)
   */
  @Override
  public Object getValueAt(TaskAction row, int columnIndex) {
    switch (columnIndex) {
    case COLUMN_ROWNUMBER:
      // The row number is derived from position, not stored: the first row shows 1.
      return getRowIdx(row) + 1;
    case COLUMN_XPATH:
      return row.getXPath();
    case COLUMN_MAPPINGTABLE:
      return row.getDataSourceName();
    case COLUMN_ACTIVE:
      return row.getIsActive();
    case COLUMN_CASESENSITIVE:
      return row.getIsCaseSensitive();
    case COLUMN_INVERT:
      return row.getIsInvert();
    default:
      // Any unknown column index shows an empty string.
      return "";
    }
  }

  /**
   * {@inheritDoc}
   * 
   * @see com.velnonex.ibis.configuration.ui.table.AbstractBaseTableModel#isCellEditable(int, int)
   */
  public boolean isCellEditable(int rowIndex, int columnIndex) {
    // Only the row-number column is read-only; every TaskAction field is edited in place.
    if (columnIndex == COLUMN_ROWNUMBER) {
      return false;
    }
    return true;
  }

  /**
   * LookupMappingTableTransferHandler uses isColumnXPath to accept drops only on the XPath column.
   */
  public boolean isColumnRowNumber(int columnIndex) {
    return columnIndex == COLUMN_ROWNUMBER;
  }

  public boolean isColumnTableName(int columnIndex) {
    return columnIndex == COLUMN_MAPPINGTABLE;
  }

  public boolean isColumnXPath(int columnIndex) {
    return columnIndex == COLUMN_XPATH;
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
    TaskAction row = getRow(rowIndex);
    switch (columnIndex) {
    case COLUMN_XPATH:
      // Each value is cast to its column's class: String for XPath and data source name, Boolean
      // for the three flags. The row-number column falls through with no change.
      row.setXPath((String) aValue);
      break;
    case COLUMN_MAPPINGTABLE:
      row.setDataSourceName((String) aValue);
      break;
    case COLUMN_ACTIVE:
      row.setIsActive((Boolean) aValue);
      break;
    case COLUMN_CASESENSITIVE:
      row.setIsCaseSensitive((Boolean) aValue);
      break;
    case COLUMN_INVERT:
      row.setIsInvert((Boolean) aValue);
      break;
    }
  }

}
