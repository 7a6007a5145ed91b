/*
 * Edits a plain String property. The cell shows the value read-only, and the edit button opens a
 * TextEditorDialog whose result replaces the stored value and fires a change with the old and new
 * values.
 */
package com.velnonex.ibis.configuration.utils.property.editor;

import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.utils.property.IBISPropertySheetTable;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.l2fprod.common.propertysheet.PropertySheetTableModel;

import java.awt.Component;

import javax.swing.JTable;

/**
 * Delivers a component for editing the value of a String data Property.
 *
 */
public class TextEditor extends ComplexEditor{

  /**
   * Null until a String is set.
   */
  private String myValue = null;

  public TextEditor(){
    getTextField().setEditable(false);
    getTextField().setBorder(null);
    getEditButton().setEnabled(true);
    getEditButton().setVisible(true);
    getTextField().setBackground(ComplexEditor.DEFAULT_BACKGROUND_COLOR);
  }

  @Override
  public Object getValue(){
    return myValue;
  }

  @Override
  public void setValue(final Object value){
    // Non-String values, null included, are ignored and keep the old value and text.
    if (value instanceof String) {
      myValue = (String) value;
      getTextField().setText(RendererHelper.convertToString(myValue));
    }
  }

  @Override
  public Component getTableCellRendererComponent(final JTable table,
      final Object value, final boolean isSelected, final boolean hasFocus,
      final int row, final int column){
    // The text comes from the row's property in column 0, not from value.
    final IBISProperty prop = (IBISProperty)((PropertySheetTableModel.Item)table.getValueAt(row, 0)).getProperty();
    getTextField().setText(RendererHelper.convertToString(prop.getStringValue()));
    getTextField().setBackground(((IBISPropertySheetTable)table).getPropertyBackgroundColorForRow(row));
    return editor;
  }

  @Override
  protected void editDialog(){
    // A subclass that overrides createDialog must return a TextEditorDialog, or this cast fails.
    final TextEditorDialog myDialog = (TextEditorDialog) createDialog();
    myDialog.setValue(myValue);
    myDialog.pack();
    myDialog.setLocationRelativeTo(getOwner());
    myDialog.setVisible(true);
    // Cancel leaves the value as it was and fires nothing.
    if (myDialog.isCanceled()) {
	return;
	}
    // If the dialog returns something that is not a String, setValue ignores it and the event
    // carries the same value twice.
    final Object old = myValue;
    setValue(myDialog.getValue());
    firePropertyChange(old, myValue);
  }

  public AbstractDialog createDialog(){
    return new TextEditorDialog(getOwner());
  }

  @Override
  protected void openDialog(){/*no op, no additional dialog*/}
}
