/*
 * Shows a label in a cell, drawn with the table's own colors and focus styles. The editor value is
 * the label's icon, while the model value read and written through getValue and setValue is its
 * text.
 */
package com.velnonex.ibis.configuration.form;

import java.awt.Component;

import javax.swing.AbstractCellEditor;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.table.TableCellRenderer;

public class FormTableImageEditor extends AbstractCellEditor implements FormTableCellEditor, TableCellRenderer {

	protected JLabel _image;
	
	protected static Border noFocusBorder = new EmptyBorder(1, 1, 1, 1);
	
	public FormTableImageEditor(JLabel image) {
		this._image = image;
		// Made opaque so that the background colors set during rendering are painted.
		image.setOpaque(true);
	}
	
	public Object getCellEditorValue() {
		return _image.getIcon();
	}

	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		// While editing, only the background is matched to the table.
		_image.setBackground(table.getBackground());
		return _image;
	}

	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		if (isSelected) {
			_image.setForeground(table.getSelectionForeground());
			_image.setBackground(table.getSelectionBackground());
		} else {
			_image.setForeground(table.getForeground());
			_image.setBackground(table.getBackground());
		}
		if (hasFocus) {
			_image.setBorder( UIManager.getBorder("Table.focusCellHighlightBorder") );          
		    // Focus colors apply only when the table reports the cell as editable, which
		    // FormTableCellModel answers true for every cell.
		    if (table.isCellEditable(row, column)) {
		    	_image.setForeground( UIManager.getColor("Table.focusCellForeground") );
		    	_image.setBackground( UIManager.getColor("Table.focusCellBackground") );
		    }
		} else {
			_image.setBorder(noFocusBorder);
		}
		return _image;
	}

	public JComponent getFormComponent() {
		return _image;
	}

	public void setValue(Object o) {
		_image.setText(o.toString());
	}

	public Object getValue() {
		return _image.getText();
	}

}
