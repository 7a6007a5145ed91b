/*
 * A property table editor for a path, held as plain text in an editable text field. The same
 * component serves as the cell renderer, filled from the row's property, and its edit button opens
 * a file chooser whose selection mode is fixed at construction. A chosen path replaces the text
 * with its absolute form.
 */
package com.velnonex.ibis.configuration.utils.property.editor;

import com.velnonex.ibis.configuration.ui.filechooser.IBISFileChooser;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.property.IBISPropertySheetTable;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.l2fprod.common.propertysheet.PropertySheetTableModel;

import java.awt.Component;

import javax.swing.JFileChooser;
import javax.swing.JTable;

public class DirectoryEditor extends ComplexEditor {

  /**
   * A JFileChooser selection mode constant, passed to the chooser each time editDialog opens it.
   */
  private final int selectionMode;

  public DirectoryEditor() {
    // The default constructor lets the chooser select directories only.
    this(JFileChooser.DIRECTORIES_ONLY);
  }

  public DirectoryEditor(int selectionMode) {
    super();
    this.getEditButton().setVisible(true);
    this.getEditButton().setEnabled(true);
    this.getTextField().setEditable(true);
    this.selectionMode = selectionMode;
  }

  public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
      boolean hasFocus, int row, int column) {
    // The property is taken from column 0 of the rendered row, and its editability and string
    // value decide how the shared text field looks.
    IBISProperty prop = (IBISProperty) ((PropertySheetTableModel.Item) table.getValueAt(row, 0))
        .getProperty();
    getTextField().setEditable(prop.isEditable());
    getTextField().setBorder(null);
    getTextField().setBackground(
        ((IBISPropertySheetTable) table).getPropertyBackgroundColorForRow(row));
    getTextField().setText(prop.getStringValue());
    return editor;
  }

  public Object getValue() {
    // Surrounding spaces typed by the user are trimmed from the value.
    return getTextField().getText().trim();
  }

  public void setValue(Object value) {
    // Values that are not strings leave the current text as it is.
    if (value instanceof String) {
      getTextField().setText((String) value);
    }
  }

  @Override
  protected void openDialog() {
    // Not used
  }

  @Override
  protected void editDialog() {
    IBISFileChooser fileChooser = new IBISFileChooser(BasePanel
        .getLangString("PropertyEditorDirectoryChooseTitle"));
    fileChooser.setMultiSelectionEnabled(false);
    fileChooser.setFileSelectionMode(selectionMode);
    // If the chooser is cancelled, the text stays unchanged.
    if (fileChooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
      setValue(fileChooser.getSelectedFile().getAbsolutePath());
    }
  }


}
