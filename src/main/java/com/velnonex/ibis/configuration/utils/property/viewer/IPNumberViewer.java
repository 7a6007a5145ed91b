/*
 * Shows an IP number as plain text in a non-editable JTextField that serves both as the property
 * editor and as the table cell renderer.
 */
package com.velnonex.ibis.configuration.utils.property.viewer;

import com.velnonex.ibis.configuration.utils.property.IBISPropertySheetTable;
import com.velnonex.ibis.configuration.utils.property.editor.IBISPropertyEditor;
import com.velnonex.ibis.configuration.utils.property.editor.RendererHelper;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.TableCellRenderer;

public class IPNumberViewer extends IBISPropertyEditor implements TableCellRenderer {

	public IPNumberViewer() {
		editor = new JTextField();
		((JTextField)getCustomEditor()).setEditable(false);
	}
	
	/**
	 * Only String values replace the text; null or any other type leaves the previous text in
	 * place.
	 */
	@Override
	public void setValue(Object value) {		
		if (value instanceof String) {
			((JTextField)editor).setText((String) value);
		}
	}

	@Override
	public Object getValue() {
		return ((JTextField)editor).getText();
	}

	/**
	 * The single text field is reused for every cell, so each call resets its text, border and
	 * editability. The table must be an IBISPropertySheetTable for the row background lookup.
	 */
	@Override
	public Component getTableCellRendererComponent(JTable table, Object value,
			boolean isSelected, boolean hasFocus, int row, int column) {
		((JTextField)editor).setText(RendererHelper.convertToString(value));
		((JTextField)editor).setBorder(null);
		((JTextField)editor).setEditable(false);
		editor.setBackground(((IBISPropertySheetTable)table).getPropertyBackgroundColorForRow(row));
		return editor;
	}	
}
