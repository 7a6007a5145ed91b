/*
 * Property-sheet editor whose only job is to trigger an ActionProperty. The renderer fetches the
 * property from column 0 of the cell's row and stores it, and the open button calls that
 * property's actionPerformed.
 */
package com.velnonex.ibis.configuration.utils.property.editor;

import com.velnonex.ibis.configuration.utils.property.IBISPropertySheetTable;
import com.velnonex.ibis.utils.property.type.ActionProperty;
import com.l2fprod.common.propertysheet.PropertySheetTableModel;

import java.awt.Component;

import javax.swing.JTable;

public class ActionEditor extends ComplexEditor {
	
	protected ActionProperty myProperty;

	public ActionEditor() {
		getTextField().setEditable(false);
		getTextField().setEnabled(false);
		getTextField().setBorder(null);
		getOpenButton().setEnabled(true);
		getOpenButton().setVisible(true);
	}
	
	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		// The passed value is ignored. Column 0 must hold a PropertySheetTableModel.Item whose
		// property is an ActionProperty, or the casts throw.
		ActionProperty prop = (ActionProperty) ((PropertySheetTableModel.Item) table.getValueAt(row, 0)).getProperty();
		setValue(prop);
		getTextField().setBackground( ((IBISPropertySheetTable) table).getPropertyBackgroundColorForRow(row) );
        return editor;
	}
	
	@Override
	public void setValue(Object o) {
		this.myProperty = (ActionProperty) o;
	}
	
	@Override
	protected void editDialog() {
		//does nothing
	}
	
	@Override
	protected void openDialog() {
		// Acts on the property stored by the most recent setValue, which is usually set when a
		// cell is rendered.
		this.myProperty.actionPerformed();
	}

}
