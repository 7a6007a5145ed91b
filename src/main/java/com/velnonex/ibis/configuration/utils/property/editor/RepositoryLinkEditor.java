/*
 * Edits a repository link as plain text typed straight into the cell. setValue copies string
 * values into the text field, and the renderer reuses the same component, setting editability and
 * background for each row.
 */
package com.velnonex.ibis.configuration.utils.property.editor;

import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.utils.property.IBISPropertySheetTable;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.l2fprod.common.propertysheet.PropertySheetTableModel;

import java.awt.Component;

import javax.swing.JTable;

public class RepositoryLinkEditor extends ComplexEditor {


    public RepositoryLinkEditor() {
        this.getEditButton().setVisible(true);
        getEditButton().setEnabled(true);
        // The field starts editable so a link can be typed directly; the renderer then sets
        // editability for each property.
        this.getTextField().setEditable(true);
    }


    @Override
    public Component getTableCellRendererComponent(JTable table, Object value,
            boolean isSelected, boolean hasFocus, int row, int column) {

        // Rendering goes through setValue, so the editor's stored value and its text follow the
        // row being drawn.
        setValue(value);
        IBISProperty prop = (IBISProperty)((PropertySheetTableModel.Item)table
                .getValueAt(row, 0)).getProperty();

        // Editability comes from the property in column 0 of the row, replacing the editable
        // setting made in the constructor.
        this.getTextField().setEditable(prop.isEditable());
        getTextField().setBorder( null);

        // The cast requires the table to be an IBISPropertySheetTable, which supplies the
        // background colour for this row.
        getTextField().setBackground(((IBISPropertySheetTable)table)
                .getPropertyBackgroundColorForRow(row));

        return editor;
    }


    @Override
    public Object getValue() {
        return super.getValue();
    }


    @Override
    public void setValue(Object value) {
        super.setValue(value);
        // Values that are not strings are still stored by super.setValue but clear the field text.
        if(value instanceof String){
            getTextField().setText(( String) value);
        } else {
            getTextField().setText("");
        }
    }


    @Override
    protected void openDialog() {
        // DO NOTHING

    }


    @Override
    protected void editDialog() {
        // DO NOTHING
    }

    public AbstractDialog createDialog() {
        return null;
    }

}
