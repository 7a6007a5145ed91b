/*
 * Table model that presents a list of ProcessLoggerTableRow objects as five columns, whose indexes
 * are the public constants below, and writes edits back into those row objects. save transfers all
 * rows to a ProcessLoggerModel, turning the 0-based table rows into the model's 1-based numbered
 * keys after clearing the old row keys. All columns but the target table column are editable, and
 * getRowIndex finds a row by its table column name.
 */
package com.velnonex.ibis.plugins.processdatalogger;

import com.velnonex.ibis.configuration.ui.table.AbstractBaseTableModel;
import com.velnonex.ibis.configuration.utils.BasePanel;

import java.util.ArrayList;
import java.util.List;

public class ProcessLoggerTableModel extends AbstractBaseTableModel<ProcessLoggerTableRow>  {

  public static final int COLUMN_DATASTREAM = 0;
  public static final int COLUMN_VARIABLESTREAM = 1;
  public static final int COLUMN_VALUE = 2;
  public static final int COLUMN_TABLECOLUMN = 3;
  public static final int COLUMN_IGNORE = 4;

  private static String[] getColumnNames() {
    // The two flag columns use short fixed headers; the tooltip array below gives the localized
    // text in the same column order.
    return new String[] {"D", "V", BasePanel.getLangString("PropertyMapping.TitleValue"), BasePanel.getLangString("PDLTableColumn"), BasePanel.getLangString("PDLTableIgnore")};
  }

  public static String[] getColumnNamesToolTips() {
    return new String[] {BasePanel.getLangString("PDLTableColumnMessage.Tooltip"), BasePanel.getLangString("PDLTableColumnVariable.Tooltip"), BasePanel.getLangString("PropertyMapping.TitleValue"), BasePanel.getLangString("PDLTableColumn"), BasePanel.getLangString("PDLTableIgnore")};
  }

  public ProcessLoggerTableModel() {
    super(getColumnNames());
  }

  public ProcessLoggerTableModel(List<ProcessLoggerTableRow> rowData) {
    super(getColumnNames());

    init(rowData);
  }

  /**
   * Boolean classes for the three flag columns let the table render and edit them as check boxes.
   */
  @Override
  public Class<?> getColumnClass(int columnIndex) {
    switch (columnIndex) {
      case COLUMN_DATASTREAM:
        return Boolean.class;
      case COLUMN_VARIABLESTREAM:
        return Boolean.class;
      case COLUMN_VALUE:
        return String.class;
      case COLUMN_TABLECOLUMN:
        return String.class;
      case COLUMN_IGNORE:
        return Boolean.class;
      default:
        return super.getColumnClass(columnIndex);
    }
  }

  public List<Object> getColumnData(int columnIndex) {
    // A negative index, or one above getColumnCount(), gives null instead of a list.
    if (columnIndex >= 0 && columnIndex <= getColumnCount()) {
      List<Object> columnData = new ArrayList<Object>();

      for (ProcessLoggerTableRow row : getRows()) {
        switch (columnIndex) {
          case COLUMN_DATASTREAM:
            columnData.add( row.isDataStreamUsed() );

            break;
          case COLUMN_VARIABLESTREAM:
            columnData.add( row.isVariableStreamUsed() );

            break;
          case COLUMN_VALUE:
            columnData.add( row.getValue() );

            break;
          case COLUMN_TABLECOLUMN:
            columnData.add( row.getTableColumn() );

            break;
          case COLUMN_IGNORE:
            columnData.add(row.isTableColumnIgnored());

            break;

        }
      }

      return columnData;
    }

    return null;
  }

  /* (non-Javadoc)
   * @see com.velnonex.ibis.configuration.ui.table.AbstractBaseTableModel#getRowClass()
   */
  @Override
  public Class<ProcessLoggerTableRow> getRowClass() {
    return ProcessLoggerTableRow.class;
  }

  @Override
  public Object getValueAt(ProcessLoggerTableRow row, int columnIndex) {
    switch (columnIndex) {
      case COLUMN_DATASTREAM:
        return row.isDataStreamUsed();
      case COLUMN_VARIABLESTREAM:
        return row.isVariableStreamUsed();
      case COLUMN_VALUE:
        return row.getValue();
      case COLUMN_TABLECOLUMN:
        return row.getTableColumn();
      case COLUMN_IGNORE:
        return row.isTableColumnIgnored();
      default:
        return null;
    }
  }

  private void init(List<ProcessLoggerTableRow> rowData) {
    for (ProcessLoggerTableRow row : rowData) {
      appendRow(row);
    }
  }

  /**
   * Each setValueAt fires its own cell event, and a single row-updated event follows for the whole
   * row.
   */
  public void updateTableRow(ProcessLoggerTableRow row, int rowIndex) {
    setValueAt(row.isDataStreamUsed(), rowIndex, COLUMN_DATASTREAM);
    setValueAt(row.isVariableStreamUsed(), rowIndex, COLUMN_VARIABLESTREAM);
    setValueAt(row.getValue(), rowIndex, COLUMN_VALUE);
    setValueAt(row.getTableColumn(), rowIndex, COLUMN_TABLECOLUMN);

    setValueAt(row.isTableColumnIgnored(), rowIndex, COLUMN_IGNORE);

    fireTableRowsUpdated(rowIndex, rowIndex);
  }

  /* (non-Javadoc)
   * @see javax.swing.table.AbstractTableModel#isCellEditable(int, int)
   */
  @Override
  public boolean isCellEditable(int rowIndex, int columnIndex) {
    // Only the target table column is read-only.
    return (columnIndex != COLUMN_TABLECOLUMN);
  }

  public void save(ProcessLoggerModel model) {
    // Old keys are cleared first so that stored rows beyond the current count go away, e.g. five
    // stored rows and three in the table leave only column.1 to column.3; table row 0 is written
    // as column.1.
    model.removeRows();

    for (int i = 0; i < getRowCount(); i++) {
      ProcessLoggerTableRow row = getRow(i);

      model.setUseDataStream(row.isDataStreamUsed(), i+1);
      model.setUseVariableStream(row.isVariableStreamUsed(), i+1);
      model.setXPath(row.getValue(), i+1);
      // An empty table column name is written as is, and on the next read
      // ProcessLoggerModel.getRows stops counting at that row.
      model.setColumnName(row.getTableColumn(), i+1);

      model.setDoIgnoreRow(row.isTableColumnIgnored(), i+1);
    }
  }

  @Override
  public void setValueAt(Object value, int rowIndex, int columnIndex) {
    ProcessLoggerTableRow row = getRow(rowIndex);

    // An unknown column index changes nothing in the row, but the cell update event below is still
    // fired.
    switch (columnIndex) {
      case COLUMN_DATASTREAM:
        row.setDataStreamUsed( (Boolean) value);

        break;
      case COLUMN_VARIABLESTREAM:
        row.setVariableStreamUsed( (Boolean) value);

        break;
      case COLUMN_VALUE:
        row.setValue((String) value);

        break;
      case COLUMN_TABLECOLUMN:
        row.setTableColumn((String) value);

        break;
      case COLUMN_IGNORE:
        row.setTableColumnIgnored((Boolean) value);

        break;
    }
    fireTableCellUpdated(rowIndex, columnIndex);
  }

  public int getRowIndex(String tableColumnName) {
    List<ProcessLoggerTableRow> existingRows = getRows();
    for (int idx = 0; idx < existingRows.size(); idx++) {
      ProcessLoggerTableRow row = existingRows.get(idx);

      String columnName = row.getTableColumn();

      // The first row whose table column equals the name wins, so with duplicate names later rows
      // are never found; -1 means no match.
      if (columnName.equals(tableColumnName)) {
        return idx;
      }
    }

    return -1;
  }
}
