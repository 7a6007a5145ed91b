/*
 * Table listing validation results from its own ValidationResultsTableModel, with a row sorter, an
 * icon renderer for the type column, type tooltips and three type filters. setModel captures the
 * model so getTM returns it. The renderer and the tooltip convert view rows to model rows before
 * reading from it. Each setShow method stores a flag and rebuilds the sorter's filter from all
 * three flags. The append, edit and delete row actions are returned as null.
 */
package com.velnonex.ibis.configuration.workflowtool.designer.validation;

import com.velnonex.ibis.configuration.ui.table.BaseTable;
import com.velnonex.ibis.configuration.ui.table.actions.AppendRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.DeleteRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.EditRowAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.workflowtool.designer.validation.ValidationResult.Type;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.RowFilter;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

public class ValidationResultsTable extends BaseTable {

  private ValidationResultsTableModel tm;
  /**
   * All three flags start true, so every row is visible until a filter box is cleared.
   */
  private boolean fShowErrors = true;
  private boolean fShowWarnings = true;
  private boolean fShowInformation = true;

  public ValidationResultsTable() {
    super(false, false);
    // Goes through the setModel override below, so tm is set before the renderer reads it through
    // getTM.
    setModel(new ValidationResultsTableModel());
    setRowHeight(20);
    // updateRowFilter casts getRowSorter back to TableRowSorter, so it relies on this sorter type.
    setRowSorter(new TableRowSorter<>(getBaseTableModel()));

    getColumnModel().getColumn(ValidationResultsTableModel.COLUMN_TYPE).setCellRenderer(
        new DefaultTableCellRenderer() {
          public Component getTableCellRendererComponent(JTable table, Object value, boolean selected, boolean focus,
              int row, int column) {
            if (column == ValidationResultsTableModel.COLUMN_TYPE) {
              JLabel lbl = new JLabel();
              // center the image on the cell.
              lbl.setHorizontalAlignment(SwingConstants.CENTER);
              // row is a view index. Converting it keeps the icon on the right result when the
              // table is sorted or filtered. A type not listed below, or a null type, gives an
              // empty centered label.
              int idx = convertRowIndexToModel(row);
              Type type = (Type) getTM().getValueAt(idx, column);
              if (type == Type.Information) {
                lbl.setIcon(ImageServer.getInstance().getImageIcon(
                    "16x16/colored/message-type_information-bubble_16.png"));
              } else if (type == Type.BadPractice) {
                lbl.setIcon(ImageServer.getInstance().getImageIcon(
                    "16x16/colored/message-type_bad-practice_16.png"));
              } else if (type == Type.Warning) {
                lbl.setIcon(ImageServer.getInstance().getImageIcon(
                    "16x16/colored/message-type_warning-yellow_16.png"));
              } else if (type == Type.Error) {
                lbl.setIcon(ImageServer.getInstance().getImageIcon(
                    "16x16/colored/message-type_error_16.png"));
              }
              return lbl;
            } else {
              return super.getTableCellRendererComponent(table, value, selected, focus, row, column);
            }
          }
        });
  }

  @Override
  public void setModel(TableModel dataModel) {
    // A reference is kept only for a ValidationResultsTableModel. Any other model still reaches
    // the superclass, but getTM keeps returning the earlier model.
    if (dataModel instanceof ValidationResultsTableModel) {
      this.tm = (ValidationResultsTableModel) dataModel;
    }
    super.setModel(dataModel);
  }

  @Override
  public String getToolTipText(MouseEvent e) {
    Point p = e.getPoint();
    int rowIndex = rowAtPoint(p);
    int colIndex = columnAtPoint(p);
    int realColumnIndex = convertColumnIndexToModel(colIndex);
    // Only the type column gets a result tooltip. Its language key is built from the type name;
    // for example, Warning gives "ValidateDiagram.table.col.type.Warning", the key the warnings
    // filter uses for its label. Outside any row, rowIndex is -1 and is passed unconverted,
    // because convertRowIndexToModel rejects an out-of-range index.
    if (realColumnIndex == ValidationResultsTableModel.COLUMN_TYPE) {
      ValidationResult validationResult = getTM().getRow(rowIndex >= 0 ? convertRowIndexToModel(rowIndex) : rowIndex);
      if (validationResult != null && validationResult.getType() != null) {
        return BasePanel.getLangString("ValidateDiagram.table.col.type." + validationResult.getType().toString());
      }
    }
    return super.getToolTipText(e);
  }

  public ValidationResultsTableModel getTM() {
    return this.tm;
  }

  @Override
  public AppendRowsAction getAppendRowAction() {
    return null;
  }

  @Override
  public EditRowAction<?> getEditSelectedRowAction() {
    return null;
  }

  @Override
  public DeleteRowsAction getDeleteSelectedRowsAction() {
    return null;
  }

  /**
   * Each of the three setters stores its flag and then rebuilds the filter, so a change shows at
   * once.
   */
  public void setShowErrors(boolean show) {
    fShowErrors = show;
    updateRowFilter();
  }

  public void setShowWarnings(boolean show) {
    fShowWarnings = show;
    updateRowFilter();
  }

  public void setShowInformation(boolean show) {
    this.fShowInformation = show;
    updateRowFilter();
  }

  private void updateRowFilter() {
    TableRowSorter<TableModel> sorter = (TableRowSorter<TableModel>) getRowSorter();
    RowFilter<Object, Object> filter = new RowFilter<Object, Object>() {
      @Override
      public boolean include(javax.swing.RowFilter.Entry<? extends Object, ? extends Object> entry) {
        // The entry identifier is already a model row index, so the row is read from the model
        // without conversion.
        int idx = (Integer) entry.getIdentifier();
        ValidationResult row = getTM().getRow(idx);
        // Error, Warning, and Information or BadPractice each map to one flag. Any other type
        // stays visible whatever the boxes show.
        if (row.getType() == Type.Error) {
          return fShowErrors;
        } else if (row.getType() == Type.Warning) {
          return fShowWarnings;
        } else if (row.getType() == Type.Information || row.getType() == Type.BadPractice) {
          return fShowInformation;
        } else {
          // show all other message types
          return true;
        }
      }
    };
    // The flags are read each time include runs, so the filter always uses their current values.
    sorter.setRowFilter(filter);
    getBaseTableModel().resort();
  }

  @Override
  public String getComponentName() {
    return "DiagramValidationResultsTable";
  }

}
