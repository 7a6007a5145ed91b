/*
 * Edits a cell of the rename table with one text field that is reused for every cell. Each time
 * editing starts, the field takes the row's stripe colour and the table's font and text colour,
 * and the value handed back to the table is the field's raw text.
 */
package com.velnonex.ibis.configuration.versioning;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.table.TableColors;

import java.awt.Component;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.TableCellEditor;

/**
 * The cell editor used to edit a single cell in {@link SelectRenameTagTable}
 */
public class RenameTextFieldCellEditor extends AbstractCellEditor implements TableCellEditor {
  private final JTextField textField;

  
  public RenameTextFieldCellEditor() {
    // A single field is created per editor and reused, so all state it shows must be reset in
    // getTableCellEditorComponent.
    this.textField = (JTextField) IBISComponentFactory.createTextField().withName("TableCellTextField");
  }

  
  @Override
  public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int rowIndex, int vColIndex) {
    // Even rows use the even stripe colour and odd rows the odd one, e.g. row 3 gets getOdd(), so
    // the editor blends with the row it sits on.
    textField.setBackground(rowIndex % 2 == 0 ? TableColors.getDefaultTableColorSet().getEven() : TableColors.getDefaultTableColorSet().getOdd());
    textField.setForeground(table.getForeground());
    textField.setFont(table.getFont());
    // A null cell value is shown as an empty field.
    textField.setText(value == null ? "" : value.toString());
    
    return textField;
  }

  @Override
  public Object getCellEditorValue() {
    return textField.getText();
  }

  
  @Override
  public boolean isCellEditable(EventObject evt) {
    // Any event, a single click included, starts editing; which columns can be edited is left to
    // the table model.
    return true;
  }
  

  @Override
  public boolean stopCellEditing() {
    return super.stopCellEditing();
  }
  
}
