/*
 * A base class for editors of I18NValues maps with String keys and values of type T. It keeps the
 * map and shows the entry stored under the null key in a read-only text field. The edit and open
 * actions do nothing here, so subclasses supply the dialogs.
 */
package com.velnonex.ibis.configuration.utils.property.editor;

import com.velnonex.ibis.configuration.utils.property.IBISPropertySheetTable;
import com.velnonex.ibis.utils.property.type.i18n.I18NValues;

import java.awt.Component;

import javax.swing.JTable;

public abstract class I18NAbstractObjectEditor<T> extends ComplexEditor {

  protected I18NValues<String, T> myValue;

  public I18NAbstractObjectEditor() {
    getTextField().setEditable(false);
    getTextField().setBorder(null);
    // enable the buttons
    getEditButton().setEnabled(true);
    getEditButton().setVisible(true);
    getTextField().setBackground(DEFAULT_BACKGROUND_COLOR);
  }

  /**
   * Gets the value object.
   * 
   * @return the value object.
   */
  public Object getValue() {
    return myValue;
  }

  @SuppressWarnings("unchecked")
  @Override
  /**
   * Set the value to the editor.
   * 
   * @param value
   *          The value to set.
   */
  public void setValue(Object value) {
    // Values that are not I18NValues, null included, are ignored, and the previous map and text
    // remain. A missing null-key entry shows an empty field.
    if (value instanceof I18NValues) {
      myValue = (I18NValues<String, T>) value;
      if (myValue == null || myValue.get(null) == null) {
        getTextField().setText("");
      } else {
        getTextField().setText(myValue.get(null).toString());
      }

    }
  }

  public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
          int row, int column) {
    setValue(value);
    // The renderer reads the null-key entry again as a String and overwrites the text that
    // setValue wrote, using RendererHelper.convertToString.
    String valueDefaultName = value == null ? null : ((I18NValues<String, String>) value).get(null);
    getTextField().setBackground(((IBISPropertySheetTable)table).getPropertyBackgroundColorForRow(row));
    getTextField().setText(RendererHelper.convertToString(valueDefaultName));
    return editor;

  }

  /**
   * Edits the input dialog and sets the new value.
   */
  protected void editDialog() {
  }

  protected void openDialog() {
  }

}
