/*
 * Edits and renders a secret string in a password field. The property value is an
 * AbstractEncryptedStringProperty.Base64Data whose data is in ciphered form. setValue deciphers
 * that data into the field, and getValue ciphers the field's text into a new Base64Data. The
 * renderer reuses the same field and reloads it on every render.
 */
package com.velnonex.ibis.configuration.utils.property.editor;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJPasswordField;
import com.velnonex.ibis.configuration.utils.property.IBISPropertySheetTable;
import com.velnonex.ibis.utils.property.type.AbstractEncryptedStringProperty;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.MaskedStringProperty;
import com.l2fprod.common.propertysheet.PropertySheetTableModel;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

public class MaskedStringEditor extends IBISPropertyEditor implements TableCellRenderer {

	public MaskedStringEditor() {
		editor = (Component)IBISComponentFactory.createPasswordField().withName("MaskedString");
	}
	
	/**
	 * The value must be a Base64Data; another type fails the cast, and null fails when its data
	 * field is read.
	 */
	@Override
	public void setValue(Object value) {
		((IBISJPasswordField)editor).setText(
            	MaskedStringProperty.decipherPassword(
                    	((AbstractEncryptedStringProperty.Base64Data) value).data
                    )
            );
	}
	
    @Override
    public Object getValue() {
        // Each call builds a new Base64Data from the password field's current characters, run
        // through cipherPassword.
        return new AbstractEncryptedStringProperty.Base64Data(
            MaskedStringProperty.cipherPassword(
                    new String(((IBISJPasswordField)editor).getPassword())
                )
        );
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		//Value has to be set before the editor is rendered.
		setValue(value);
		
		IBISProperty prop = (IBISProperty)((PropertySheetTableModel.Item)table.getValueAt(row, 0)).getProperty();
		// A property that is not editable disables the field rather than only making it read-only.
		editor.setEnabled(prop.isEditable());
		((IBISJPasswordField)editor).setBorder(null);
		//the editor takes the background of the table-cell, so you can identify focused cells
		editor.setBackground(((IBISPropertySheetTable)table).getPropertyBackgroundColorForRow(row));
		
        return editor;
    }

}
