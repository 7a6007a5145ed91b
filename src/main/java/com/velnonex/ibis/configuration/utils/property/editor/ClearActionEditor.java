package com.velnonex.ibis.configuration.utils.property.editor;

import com.velnonex.ibis.configuration.utils.property.IBISPropertySheetTable;
import com.velnonex.ibis.utils.property.type.ClearActionProperty;
import com.l2fprod.common.propertysheet.PropertySheetTableModel;

import java.awt.Component;

import javax.swing.JTable;

/**
 * Editor that offers only a clear button; the text field is read-only and disabled.
 */
public class ClearActionEditor extends ComplexEditor {

	protected ClearActionProperty myProperty;

	public ClearActionEditor() {
		super();
		getTextField().setEditable(false);
		getTextField().setEnabled(false);
		getTextField().setBorder(null);
		getClearButton().setEnabled(true);
		getClearButton().setVisible(true);
		getClearButton().setToolTipText("Clear cache");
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
		// The property comes from column 0 of the row, not from the value argument, so the clear
		// button acts on that row's property.
		ClearActionProperty prop = (ClearActionProperty) ((PropertySheetTableModel.Item) table.getValueAt(row, 0)).getProperty();
		setValue(prop);
		getTextField().setBackground(((IBISPropertySheetTable) table).getPropertyBackgroundColorForRow(row));
		return editor;
	}

	@Override
	public void setValue(Object o) {
		// Any value other than a ClearActionProperty fails the cast.
		myProperty = (ClearActionProperty) o;
	}

	/**
	 * Edit and open do nothing for this editor.
	 */
	@Override
	protected void editDialog() {
	}

	@Override
	protected void clearDialog() {
		// Needs a prior setValue or render; until then myProperty is null.
		myProperty.actionPerformed();
	}

	@Override
	protected void openDialog() {
	}
	

}
