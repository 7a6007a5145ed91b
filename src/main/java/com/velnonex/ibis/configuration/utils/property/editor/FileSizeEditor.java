package com.velnonex.ibis.configuration.utils.property.editor;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJSpinner;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.utils.dialogs.FileSizeDialog;
import com.velnonex.ibis.configuration.utils.property.IBISPropertySheetTable;

import java.awt.Component;
import java.text.DecimalFormat;

import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.SpinnerNumberModel;

/**
 * Edits a size written as a whole number followed by a two-letter unit (KB, MB or GB). Input that
 * cannot be read this way falls back to 10MB.
 */
public class FileSizeEditor extends ComplexEditor {

  private String myUnit;
  private String myValue;

  public FileSizeEditor() {
    getEditButton().setVisible(true);

    // enable the buttons
    getEditButton().setEnabled(true);
  }

  /**
   * Gets the value object.
   * 
   * @return the value object.
   */
  public Object getValue() {
    // temporary spinner, only used to get the number format
    IBISJSpinner spinner = IBISComponentFactory.createSpinner(new SpinnerNumberModel()).withName("FileSize");
    // The number is formatted with a spinner's number format, without grouping separators, so the
    // stored text can be parsed again.
    DecimalFormat formatter = ((JSpinner.NumberEditor)spinner.getEditor()).getFormat();
    formatter.setGroupingUsed(false);
    
    // Expects myValue to hold a string that Long.valueOf accepts, as setValue and setDefaults
    // store.
    return formatter.format(Long.valueOf(myValue)) + myUnit;
  }

  /**
   * Used whenever the incoming value cannot be parsed. Both the number and the unit are reset
   * together.
   */
  private void setDefaults() {
    myValue = "10";
    myUnit = "MB";
  }

  /**
   * Set the value to the editor.
   * 
   * @param value
   *          The value to set.
   */
  @Override
  public void setValue(Object value) {
    super.setValue(value);
    if (value instanceof String) {
      // Trimmed and uppercased so lower-case units also match. For example, " 512mb" gives value
      // "512" and unit "MB".
      String size = ((String) value).trim().toUpperCase();
      // Two characters or fewer leave no room for a number before the unit. This includes the
      // empty string.
      if (size.length() <= 2) {
        setDefaults();
      } else {
        try {
          // Parsed only to check the number part. The parsed result is discarded and the substring
          // is kept.
          Long.valueOf(size.substring(0, size.length() - 2));
          myValue = size.substring(0, size.length() - 2);
        } catch (Exception ex) {
          setDefaults();
          return;

        }
        // Any other two-letter suffix resets both fields, so "5TB" becomes 10MB.
        if ("KB".equals(size.substring(size.length() - 2))) {
          myUnit = "KB";
        } else if ("MB".equals(size.substring(size.length() - 2))) {
          myUnit = "MB";
        } else if ("GB".equals(size.substring(size.length() - 2))) {
          myUnit = "GB";
        } else {
          setDefaults();
        }
      }
    } else {
      setDefaults();
    }
    // The text shows the form rebuilt by getValue rather than the raw input, so "512mb" is
    // displayed as "512MB".
    getTextField().setText((String) getValue());
  }

  /**
   * Returns the renderer component for the given table cell.
   * 
   */
  public Component getTableCellRendererComponent(JTable table, Object value,
      boolean isSelected, boolean hasFocus, int row, int column) {
    // The renderer reuses this editor, so each cell's value is parsed into this instance before it
    // is painted.
    setValue(value);
    getTextField().setBorder(null);
    getTextField().setBackground(
        ((IBISPropertySheetTable)table).getPropertyBackgroundColorForRow(row));
    return editor;
  }

  public AbstractDialog createDialog() {
    return new FileSizeDialog(getOwner());
  }

  /**
   * Edits the input dialog and sets the new value.
   */
  protected void editDialog() {
    FileSizeDialog myDialog = (FileSizeDialog) createDialog();

    myDialog.setUnit(myUnit);
    myDialog.setValue(myValue);
    myDialog.pack();
    myDialog.pack();
    myDialog.setLocationRelativeTo(getOwner());
    myDialog.setVisible(true);

    if (myDialog.isCanceled())
      return;

    Object oldValue = super.getValue();
    // Number and unit are joined and parsed again. An unreadable combination therefore ends up as
    // the 10MB default.
    setValue(myDialog.getValue() + myDialog.getUnit());
    firePropertyChange(oldValue, getValue());
  }

  protected void openDialog() {
  }
}
