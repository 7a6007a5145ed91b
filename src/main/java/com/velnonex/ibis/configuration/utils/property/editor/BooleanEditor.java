package com.velnonex.ibis.configuration.utils.property.editor;

import com.velnonex.ibis.configuration.utils.property.IBISPropertySheetTable;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.l2fprod.common.beans.editor.BooleanAsCheckBoxPropertyEditor;
import com.l2fprod.common.propertysheet.PropertySheetTableModel;

import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * One check box serves as both editor and renderer; it is opaque so the row background set during
 * rendering is painted.
 */
public class BooleanEditor extends BooleanAsCheckBoxPropertyEditor implements TableCellRenderer {

	public BooleanEditor() {
		super();
		((JCheckBox) getCustomEditor()).setOpaque(true);
	}

	@Override
	public Component getTableCellRendererComponent(
	// The <code>JTable</code> that is asking the renderer to draw.
			JTable table,
			// The value of the cell to be rendered. It is up to the specific renderer to interpret and draw the value. For example, if
			// <code>value</code> is the string "true", it could be rendered as a string or it could be rendered as a check box that is
			// checked.
			// <code>null</code> is a valid value.
			Object value,
			// true if the cell is to be rendered with the selection highlighted; otherwise false
			boolean isSelected,
			// If true, draw focus border around cell
			boolean hasFocus,
			// The row index of the cell being drawn.
			int row,
			// The column index of the cell being drawn
			int column) {
		// Non-Boolean values, null included, keep the previous check state.
		if (value instanceof Boolean) {
			((JCheckBox) getCustomEditor()).setSelected((Boolean) value);
		}
		// Column 0 must hold a PropertySheetTableModel.Item; editability follows that row's
		// property.
		IBISProperty prop = (IBISProperty) ((PropertySheetTableModel.Item) table.getValueAt(row, 0)).getProperty();
		getCustomEditor().setEnabled(prop.isEditable());
		getCustomEditor().setBackground(((IBISPropertySheetTable) table).getPropertyBackgroundColorForRow(row));
		return editor;
	}
}
