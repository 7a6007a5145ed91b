/*
 * A property table editor and renderer for double values, built on a formatted text field that
 * parses numbers in the default locale. Edits are committed when getValue is called; text that
 * fails to parse is reverted to the editor's original value. The same field serves as the
 * renderer, refilled from each cell's value.
 */
package com.velnonex.ibis.configuration.utils.property.editor;

import com.velnonex.ibis.configuration.utils.property.IBISPropertySheetTable;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.l2fprod.common.propertysheet.PropertySheetTableModel;

import java.awt.Component;
import java.text.NumberFormat;

import javax.swing.JFormattedTextField;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

public class DoubleEditor extends IBISPropertyEditor implements TableCellRenderer {

  public DoubleEditor() {
    super();
    // The format needs no minimum fraction or integer digits, so 2.0 shows as "2".
    NumberFormat nf = NumberFormat.getInstance();
    nf.setMinimumFractionDigits(0);
    nf.setMinimumIntegerDigits(0);

    editor = new JFormattedTextField(nf);
    ((JFormattedTextField) editor).setFocusLostBehavior(JFormattedTextField.COMMIT_OR_REVERT);

  }

  public void setValue(Object value) {
    super.setValue(value);
    // Only Double values are pushed into the field; any other value leaves the shown number as it
    // was.
    if (value instanceof Double) {
      ((JFormattedTextField) editor).setValue(value);
    }

  }

  public Object getValue() {
    Object value = null;
    try {
      ((JFormattedTextField) editor).commitEdit();
      value = ((JFormattedTextField) editor).getValue();
    } catch (Exception ex) {
      setValue(getOriginalValue());
      value = getOriginalValue();
    }

    // Any Number is returned as a double, so a committed Long becomes a Double; a null or
    // non-number value gives null.
    if (value instanceof Number) {
      return ((Number) value).doubleValue();
    }

    return null;
  }

  /**
   * @see javax.swing.table.TableCellRenderer#getTableCellRendererComponent(javax.swing.JTable,
   *      java.lang.Object, boolean, boolean, int, int)
   */
  public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
      boolean hasFocus, int row, int column) {
    // The shared field is refilled with this cell's value before it is shown.
    setValue(value);

    IBISProperty prop = (IBISProperty) ((PropertySheetTableModel.Item) table.getValueAt(row, 0))
        .getProperty();
    ((JFormattedTextField) editor).setEditable(prop.isEditable());
    ((JFormattedTextField) editor).setBorder(null);
    editor.setBackground(((IBISPropertySheetTable) table).getPropertyBackgroundColorForRow(row));

    return editor;
  }


}
