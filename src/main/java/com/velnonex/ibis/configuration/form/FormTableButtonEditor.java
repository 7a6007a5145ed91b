/*
 * Lets a table cell hold a button that is both drawn and edited as the same component, the cell
 * value being the button object itself rather than any text.
 */
package com.velnonex.ibis.configuration.form;

import java.awt.Component;

import javax.swing.AbstractButton;
import javax.swing.AbstractCellEditor;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

public class FormTableButtonEditor extends AbstractCellEditor implements FormTableCellEditor, TableCellRenderer {

	protected AbstractButton _button;

	public FormTableButtonEditor(AbstractButton button) {
		_button = button;
	}

	public Object getCellEditorValue() {
		return _button;
	}

	/**
	 * Both the editor and the renderer path replace the held button with the cell value, which the
	 * model gets from getValue, so normally the same object comes back.
	 */
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		_button = (AbstractButton) value;
		return _button;
	}

	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		_button = (AbstractButton) value;
		return _button;
	}

	public JComponent getFormComponent() {
		return _button;
	}

	public void setValue(Object o) {
		_button = (AbstractButton) o;
	}

	public Object getValue() {
		return _button;
	}

}
