/*
 * Shows a placeholder property as read-only one-line text and edits it in a TextEditorDialog. The
 * rendered text comes from the row's property, while the edited text lives in myValue. setValue
 * fills myValue, and editDialog hands it to the dialog and replaces it when the dialog is
 * confirmed.
 */
package com.velnonex.ibis.configuration.utils.property.editor;

import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.utils.property.IBISPropertySheetTable;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.l2fprod.common.propertysheet.PropertySheetTableModel;

import java.awt.Component;

import javax.swing.JTable;

/**
 * Renderer / Editor for placeholder properties
 *
 */
public class PlaceholderEditor extends ComplexEditor {

    private String myValue;

    public PlaceholderEditor(){

        this.getTextField().setEditable(false);
        this.getTextField().setBorder(null);
        this.getEditButton().setEnabled(true);
        this.getEditButton().setVisible(true);
        getTextField().setBackground(DEFAULT_BACKGROUND_COLOR);
    }

    @Override
    public Object getValue() {
        return myValue;
    }

    @Override
    public void setValue(Object value) {
        // A null value is stored as an empty string; any other object is stored as its
        // String.valueOf text.
        myValue = (value != null) ? String.valueOf(value) : "";
        // convertToString shows only the first line of multi-line text, followed by " ...".
        this.getTextField().setText(RendererHelper.convertToString(myValue));
    }

    @Override
    public Component getTableCellRendererComponent(JTable table,
            Object value, boolean isSelected, boolean hasFocus,
            int row, int column) {

        IBISProperty prop = (IBISProperty)((PropertySheetTableModel.Item)table
                .getValueAt(row, 0)).getProperty();

        // The value argument is ignored; the text comes from the string value of the property in
        // column 0 of this row.
        this.getTextField().setText(RendererHelper.convertToString(prop.getStringValue()));
        getTextField().setBackground(((IBISPropertySheetTable)table).getPropertyBackgroundColorForRow(row));
        return editor;
    }

    @Override
    protected void editDialog() {
        // The casts below need createDialog to return a TextEditorDialog, so an override that
        // returns another dialog type fails with ClassCastException.
        AbstractDialog myDialog = createDialog();
        ((TextEditorDialog) myDialog).setValue(myValue);

        myDialog.pack();

        myDialog.setLocationRelativeTo( getOwner());
        myDialog.setVisible(true);
        // On cancel, myValue keeps its previous text and no change event is fired.
        if (myDialog.isCanceled()) {
            return;
        }
        Object old = myValue;
        setValue(((TextEditorDialog) myDialog).getValue());
        // Fires with the previous text and the newly stored text, after setValue has turned a null
        // result into an empty string.
        firePropertyChange(old, myValue );
    }

    public AbstractDialog createDialog(){
        return new TextEditorDialog( getOwner() );
    }

    @Override
    protected void openDialog() {
        // not needed
    }
}
