/*
 * Table model that shows each data-source row in four columns, with a checkbox in column 0 and
 * strings in the rest. Name, type and comment are read from the row's data source on each call to
 * getValueAt. Only the checkbox column is editable. setValueAt writes the new flag into the row
 * and fires a cell update so the view repaints that cell.
 */
package com.velnonex.ibis.plugins.complexlookup.ui.module.dialogs.processingrules;

import com.velnonex.ibis.configuration.ui.table.AbstractBaseTableModel;
import com.velnonex.ibis.plugins.complexlookup.IBISComplexLookupClient;

public class ProcessingRulePropertiesTableModel extends
    AbstractBaseTableModel<ProcessingRulePropertiesTableRow> {

  public static final int COLUMN_SELECT = 0;
  public static final int COLUMN_NAME = 1;
  public static final int COLUMN_TYPE = 2;
  public static final int COLUMN_COMMENT = 3;

  public ProcessingRulePropertiesTableModel() {
    // Header order must match the COLUMN_ constants; "#" heads the checkbox column and the other
    // three are localized.
    super(new String[] {
        "#", //$NON-NLS-1$
        IBISComplexLookupClient.getLangString("ProcessingRulePropertiesTableModel.Column.Datasource"), //$NON-NLS-1$
        IBISComplexLookupClient.getLangString("ProcessingRulePropertiesTableModel.Column.Type"), //$NON-NLS-1$
        IBISComplexLookupClient.getLangString("ProcessingRulePropertiesTableModel.Column.Comment"), //$NON-NLS-1$
    });
  }

  @Override
  public Class<?> getColumnClass(int column) {
    // Reporting Boolean for column 0 makes Swing render and edit that column as a checkbox; every
    // other index, including unknown ones, reports String.
    switch (column) {
      case COLUMN_SELECT:
        return Boolean.class;
      default:
        return String.class;
    }
  }

  @Override
  public Class<ProcessingRulePropertiesTableRow> getRowClass() {
    return ProcessingRulePropertiesTableRow.class;
  }

  @Override
  public Object getValueAt(ProcessingRulePropertiesTableRow row, int columnIndex) {
    switch (columnIndex) {
      case COLUMN_SELECT: {
        return row.getUseTable();
      }
      case COLUMN_NAME: {
        return row.getTableName();
      }
      case COLUMN_TYPE: {
      	return row.getTableType();
      }
      case COLUMN_COMMENT: {
        return row.getTableComment();
      }
      default:
        // An index outside 0 to 3 yields an empty string rather than an exception.
        return ""; //$NON-NLS-1$
    }
  }

  @Override
  public boolean isCellEditable(int rowIndex, int columnIndex) {
    // Because only column 0 is editable, table edits reach setValueAt only for the select column.
    return columnIndex == COLUMN_SELECT;
  }

  @Override
  public void setValueAt(Object value, int rowIndex, int columnIndex) {
    ProcessingRulePropertiesTableRow row = getRow(rowIndex);
    switch (columnIndex) {
      case COLUMN_SELECT: {
        // The value is cast to Boolean, which matches what getColumnClass reports for this column;
        // other columns fall through the switch and are ignored.
        row.setUseTable((Boolean) value);
        fireTableCellUpdated(rowIndex, columnIndex);
        return;
      }
    }
  }

}
