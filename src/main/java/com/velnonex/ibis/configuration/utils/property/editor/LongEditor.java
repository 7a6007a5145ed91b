/*
 * Edits and renders long property values in a JFormattedTextField driven by a locale integer
 * NumberFormat. getValue commits the typed text and returns it as a Long. If the text cannot be
 * parsed, it restores the original value and returns that instead. The renderer reuses the same
 * field, so each render also resets the editor's value.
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

public class LongEditor extends IBISPropertyEditor implements TableCellRenderer {

	public LongEditor() {
		// Uses the default locale's format with no fraction digits and integer-only parsing. In a
		// locale with '.' as decimal separator, "12.7" parses as 12.
		NumberFormat nf = NumberFormat.getInstance();
		nf.setMaximumFractionDigits(0);
		nf.setMinimumIntegerDigits(1);
		nf.setParseIntegerOnly(true);
		// When focus is lost, valid text is committed and invalid text reverts to the last
		// committed value.
		editor = new JFormattedTextField(nf);
		((JFormattedTextField) editor).setFocusLostBehavior(JFormattedTextField.COMMIT_OR_REVERT);
	}

	@Override
	public void setValue(Object value) {
		super.setValue(value);
		// Only Long values are put into the field; other types still reach super.setValue but
		// leave the field's contents unchanged.
		if (value instanceof Long) {
			((JFormattedTextField) editor).setValue(value);
		}
	}

	@Override
	public Object getValue() {
		Object value = null;

		try {
			((JFormattedTextField) editor).commitEdit();
			value = ((JFormattedTextField) editor).getValue();
		} catch (Exception ex) {
			// Unparsable text resets the editor to the original value, which is returned.
			setValue(getOriginalValue());
			value = getOriginalValue();
		}

		// The formatter may return a Long or another Number, so the result is converted with
		// longValue; a non-Number, such as a null original value, gives null.
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		return null;
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value,
			boolean isSelected, boolean hasFocus, int row, int column) {
		// The value is set before returning the shared field, because the same component renders
		// every row.
		setValue(value);

		// Editability follows the property held in column 0 of the row.
		IBISProperty prop = (IBISProperty) ((PropertySheetTableModel.Item) table
				.getValueAt(row, 0)).getProperty();
		((JFormattedTextField) editor).setEditable(prop.isEditable());
		((JFormattedTextField) editor).setBorder(null);

		editor.setBackground(((IBISPropertySheetTable) table).getPropertyBackgroundColorForRow(row));

		return editor;
	}

}
