/*
 * Read-only, three-column table model over ValidationResult rows, holding type, short description
 * and diagram name. getValue maps a row and a column to a cell value and is shared by getValueAt
 * and the sort comparator. When sorting by the type column, whole ValidationResult rows are
 * compared instead of their type values; the other columns compare their cell values.
 */
package com.velnonex.ibis.configuration.workflowtool.designer.validation;

import com.velnonex.ibis.configuration.ui.table.AbstractBaseTableModel;
import com.velnonex.ibis.configuration.ui.table.AbstractTableSortComparator;
import com.velnonex.ibis.configuration.utils.BasePanel;

import java.util.Comparator;

import javax.swing.ImageIcon;

public class ValidationResultsTableModel extends AbstractBaseTableModel<ValidationResult> {

  /**
   * These indices are also used by the table and panel to fetch columns, and must match the order
   * of the header names below.
   */
  public static final int COLUMN_TYPE = 0;
  public static final int COLUMN_DESCRIPTION = 1;
  public static final int COLUMN_DIAGRAM = 2;

  public ValidationResultsTableModel() {
    super(new String[] {
        BasePanel.getLangString("ValidateDiagram.table.col.type"), 
        BasePanel.getLangString("ValidateDiagram.table.col.description"), 
        BasePanel.getLangString("ValidateDiagram.table.col.diagram")});
  }

  @Override
  public Class<ValidationResult> getRowClass() {
    return ValidationResult.class;
  }

  @Override
  public Class<?> getColumnClass(int columnIndex) {
    if (columnIndex == COLUMN_TYPE) {
      // to ensure default cell renderer is used
      return ImageIcon.class;
    } else {
      return super.getColumnClass(columnIndex);
    }
  }

  @Override
  public Object getValueAt(int rowIndex, int columnIndex) {
    ValidationResult validationResult = getRow(rowIndex);
    return getValue(validationResult, columnIndex);
  }

  public Object getValue(ValidationResult validationResult, int columnIndex) {
    // A null row gives null in every column, and so does an unknown column index.
    if (validationResult == null) {
      return null;
    }
    switch (columnIndex) {
      case COLUMN_TYPE:
        return validationResult.getType();
      case COLUMN_DESCRIPTION:
        return validationResult.getShortDescription();
      case COLUMN_DIAGRAM:
        return validationResult.getDiagramName();
    }
    return null;
  }

  @Override
  public boolean isCellEditable(int rowIndex, int colIndex) {
    // No cell can be edited; rows change only by bulk replacement.
    return false;
  }

  @Override
  public Comparator<ValidationResult> getSortComparator(final int column, Integer swap) {
    return new AbstractTableSortComparator<ValidationResult>(
        column, swap) {
      @Override
      public Object getColumnValue(ValidationResult row, int column) {
        // Column 0 is COLUMN_TYPE. There the row itself becomes the sort value, so the order
        // depends on how AbstractTableSortComparator compares ValidationResult objects.
        if (column == 0) {
          return row;
        } else {
          return getValue(row, column);
        }
      }
    };

  }

}
