/*
 * Colours whole rows rather than single cells, by reading a flag from the model's last column for
 * every cell of the row. Selection colours set by the base renderer are left alone.
 */
package com.velnonex.ibis.configuration.compare;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableModel;

/**
 * Renders the cells of a compare result table; the cells of a row whose last model column (the
 * "similar" flag) reads "false" are drawn in blue, the colour of a difference.
 */
public class CompareResultCellRenderer extends DefaultTableCellRenderer {

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int column) {
		super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		TableModel model = table.getModel();
		// The view row is converted to a model row so the flag stays with its row after sorting or
		// filtering. The last model column is read even when the view does not show it.
		Object similar = model.getValueAt(table.convertRowIndexToModel(row), model.getColumnCount() - 1);
		if (!isSelected) {
			// Only the String "false" matches. Any other value, null included, gives the table's
			// normal foreground, so a colour from an earlier row is reset.
			setForeground("false".equals(similar) ? Color.BLUE : table.getForeground());
		}
		// Null or empty cells get no tooltip, so a value cut off in a narrow column can still be
		// read in full.
		setToolTipText(value == null || value.toString().isEmpty() ? null : value.toString());
		return this;
	}
}
