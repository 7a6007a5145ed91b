/*
 * Edits and renders a password property held as AbstractEncryptedStringProperty.Base64Data.
 * setValue deciphers the data into the password field, and getValue ciphers the field text back. A
 * password that is not set is shown as "**()**", and getValue turns that marker back into an empty
 * string, so an untouched unset password is saved as a ciphered empty string.
 */
package com.velnonex.ibis.configuration.utils.property.editor;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJPasswordField;
import com.velnonex.ibis.configuration.utils.property.IBISPropertySheetTable;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.PropertyHelper;
import com.velnonex.ibis.utils.property.type.AbstractEncryptedStringProperty;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.l2fprod.common.propertysheet.PropertySheetTableModel;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

public class PasswordEditor extends IBISPropertyEditor implements TableCellRenderer {

	public PasswordEditor() {
		editor = (Component) IBISComponentFactory.createPasswordField().withName("Password");
	}

	public void setValue(Object value) {
		// Any value that is not a Base64Data fails this cast, and a null value fails on the field
		// access.
		String receivedValue = PropertyHelper.decipherPassword(((AbstractEncryptedStringProperty.Base64Data)value).data);
		if (StringUtil.isNotSet(receivedValue)) {
			receivedValue = "**()**";
		}
		((IBISJPasswordField)editor).setText(receivedValue);
	}

	public Object getValue() {

		String s = new String(((IBISJPasswordField)editor).getPassword());
		if("**()**".equals(s)) {
			s = "";
		}
		return new AbstractEncryptedStringProperty.Base64Data(PropertyHelper.cipherPassword(s));
	}

	public Component getTableCellRendererComponent(JTable table, Object value,
			boolean isSelected, boolean hasFocus, int row, int column) {

		// The renderer reuses the editor component, so drawing a cell overwrites the field's text
		// with that row's password.
		setValue(value);
		IBISProperty prop = (IBISProperty)((PropertySheetTableModel.Item)table
				.getValueAt(row, 0)).getProperty();
		// The property object sits in column 0 of the row, and its editable flag decides whether
		// the field is enabled.
		editor.setEnabled(prop.isEditable());
		((IBISJPasswordField)editor).setBorder(null);

		editor.setBackground(((IBISPropertySheetTable)table)
				.getPropertyBackgroundColorForRow(row));
		return editor;
	}
}
