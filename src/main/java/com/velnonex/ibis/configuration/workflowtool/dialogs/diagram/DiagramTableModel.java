/*
 * Maps diagram rows to three columns: selection, name and type. Only the selection column is
 * editable; edits write straight back to the row entry.
 */
package com.velnonex.ibis.configuration.workflowtool.dialogs.diagram;

import com.velnonex.ibis.configuration.ui.table.AbstractBaseTableModel;
import com.velnonex.ibis.configuration.utils.BasePanel;

public class DiagramTableModel extends AbstractBaseTableModel<DiagramTableEntry> {

  /**
   * Package-private so the table and the dialog code in this package can refer to the checkbox
   * column.
   */
  static final int COLUMN_SELECTION = 0;
  private static final int COLUMN_DIAGRAMNAME = 1;
  private static final int COLUMN_DIAGRAMTYPE = 2;

  public DiagramTableModel(String selectedColumnName) {
      super(new String[] {
                selectedColumnName,
                BasePanel.getLangString("DiagramTable.ColumnTitle.DiagramName"),//$NON-NLS-1$
                BasePanel.getLangString("DiagramTable.ColumnTitle.DiagramType")//$NON-NLS-1$
      });
  }

  public Class<DiagramTableEntry> getRowClass() {
      return DiagramTableEntry.class;
  }

  @Override
  public Class<?> getColumnClass(int columnIndex) {
      // Reporting Boolean makes the selection column show and edit as checkboxes.
      if (columnIndex == COLUMN_SELECTION) {
          return Boolean.class;
      }
      return super.getColumnClass(columnIndex);
  }

  @Override
  public boolean isCellEditable(int rowIndex, int columnIndex) {
      return columnIndex == COLUMN_SELECTION;
  }

  public Object getValueAt(DiagramTableEntry row, int columnIndex) {
      switch (columnIndex) {
          case COLUMN_SELECTION:
              return row.isSelected();
          case COLUMN_DIAGRAMNAME:
              return row.getDiagramName();
          case COLUMN_DIAGRAMTYPE:
              return row.getDiagramType();
      }
      // Any column index outside the three defined columns shows as empty text.
      return ""; //$NON-NLS-1$
  }

  public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
      DiagramTableEntry diagramTableEntry = getRow(rowIndex);
      // Writes to other columns are ignored; the cast assumes the checkbox editor supplies a
      // Boolean.
      if (columnIndex == COLUMN_SELECTION) {
          diagramTableEntry.setSelected((Boolean)aValue);
      }
  }

}
