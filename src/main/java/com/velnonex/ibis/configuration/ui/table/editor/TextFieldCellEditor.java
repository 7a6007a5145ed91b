/*
 * Text cell editor, started by a double click, whose stopCellEditing refuses to end the edit while
 * isValid rejects the typed text; subclasses supply the check.
 */
package com.velnonex.ibis.configuration.ui.table.editor;

import javax.swing.DefaultCellEditor;
import javax.swing.JTextField;

/**
 * Text cell editor that ends the editing only for a value that {@link #isValid(String)} accepts;
 * otherwise the cell stays in editing.
 */
public class TextFieldCellEditor extends DefaultCellEditor {

	public TextFieldCellEditor() {
		super(new JTextField());
		setClickCountToStart(2);
	}

	/**
	 * @return true when the value may be taken over; every value passes here, subclasses check
	 */
	public boolean isValid(String value) {
		return true;
	}

	@Override
	public boolean stopCellEditing() {
		if (!isValid((String) getCellEditorValue())) {
			// Returning false tells the table the edit goes on, so the text stays in the field for
			// correction.
			return false;
		}
		return super.stopCellEditing();
	}
}
