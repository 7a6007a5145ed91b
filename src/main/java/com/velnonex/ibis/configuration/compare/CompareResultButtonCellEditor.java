/*
 * Makes a button column clickable by handing JTable the same button that the cell's renderer
 * draws, so a click reaches that button's action. The renderer must be a
 * CompareResultButtonCellRenderer, and the edited value is always an empty string.
 */
package com.velnonex.ibis.configuration.compare;

import java.awt.Component;

import javax.swing.AbstractCellEditor;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

public class CompareResultButtonCellEditor extends AbstractCellEditor implements TableCellEditor{


	@Override
	public Component getTableCellEditorComponent(JTable table, Object value,boolean isSelected, int row, int column) {
		CompareResultButtonCellRenderer renderer = (CompareResultButtonCellRenderer)table.getCellRenderer(row, column);
	    return renderer.getActionButton();
	}

	@Override
	public Object getCellEditorValue() {
		return "";
	}
}
