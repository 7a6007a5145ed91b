/*
 * Edits a selection property in a property-sheet cell with a combo box whose items and selected
 * entry come from a SelectPropertyModel. setValue takes a private deep copy of the model and fills
 * the combo from it. getValue writes the combo's current choice back into that copy and returns
 * it. The same combo serves as the table renderer, and its list renderer turns each item into
 * language-resolved display text.
 */
package com.velnonex.ibis.configuration.utils.property.editor;

import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.utils.DeepCopy;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.SelectPropertyModel;
import com.l2fprod.common.propertysheet.PropertySheetTableModel;

import java.awt.Component;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * This is an editor for properties of type SelectProperty
 */
public class SelectEditor extends IBISJComboBoxPropertyEditor implements TableCellRenderer {


  /**
   * Private copy of the model, replaced on each setValue and updated on each getValue.
   */
  private SelectPropertyModel value;

  public SelectEditor () {
    ((IBISJComboBox)editor).setRenderer(new SelectionCellRenderer());
    editor.setName("Selection");
  }

  @Override
  public void setValue (Object value) {
    // do a DeepCopy of the given object to prevent two different objects to use the same SelectPropertyModel
    if (value instanceof SelectPropertyModel) {
      this.value = (SelectPropertyModel) DeepCopy.copy(value);
    } else {
      // Null or any other non-model input gets a fresh model, so this field is never null after
      // this call.
      this.value = new SelectPropertyModel();
    }
    //Add items from selection property to the comboBox model
    ((IBISJComboBox)editor).setModel(new DefaultComboBoxModel<String>(this.value.getItems()));
    //Set the text of the comboBox model
    super.setValue(this.value.getSelectedItem());
  }

  @Override
  public Object getValue () {
    // The returned object is the internal model itself, carrying the combo's selection as of this
    // call.
    value.setSelectedItem((String) super.getValue());
    return value;
  }


  @Override
  public Component getTableCellRendererComponent (JTable table, Object value, boolean isSelected, boolean hasFocus,
                                                  int row, int column) {


    // Rendering reloads the combo from the cell value, which replaces the internal model on every
    // paint of the row.
    setValue(value);
    IBISProperty prop = (IBISProperty)((PropertySheetTableModel.Item)table.getValueAt(row, 0)).getProperty();
    // Editability follows the row's property, read from column 0.
    editor.setEnabled(prop.isEditable());
    return editor;
  }

  private class SelectionCellRenderer extends DefaultListCellRenderer {

    public SelectionCellRenderer() {
      super();
      setOpaque(true);
    }

    @Override
    public Component getListCellRendererComponent (JList list, Object value, int index, boolean isSelected,
                                                   boolean cellHasFocus) {

      super.getListCellRendererComponent(list, value, index, isSelected,
                                         cellHasFocus);
      // With no model or a null item, the text set by the superclass stays.
      if ((SelectEditor.this.value != null) && (value != null)) {
        String text = getText((String) value);
        setText(text);
        return this;
      }
      return this;

    }

    /**
     * getText method gets the text that will be displayed in the combo box
     */
    private String getText (String value) {
      String text = BasePanel.getLangString(SelectEditor.this.value.getDisplayText(value));
      // A lookup result of a single space counts as no translation, and the model's display text
      // is shown as it is.
      if (" ".equals(text)) {
        return SelectEditor.this.value.getDisplayText(value);
      }

      return text;
    }
  }
}
