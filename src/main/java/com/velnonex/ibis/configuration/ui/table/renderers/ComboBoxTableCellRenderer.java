/*
 * Table cell renderer that reuses one IBISJComboBox for all cells and refills it with just the
 * cell's value each time a cell is painted.
 */
package com.velnonex.ibis.configuration.ui.table.renderers;

import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * Shows the value of a cell as a combo box, so a column that is edited with a combo box looks
 * like one when it is not edited.
 */
public class ComboBoxTableCellRenderer extends IBISJComboBox<Object> implements TableCellRenderer {

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int column) {
		// one instance draws every cell, so it only ever holds the current value
		removeAllItems();
		addItem(value);
		// Without its own border, the combo box is framed only by the cell's grid.
		setBorder(null);
		// The same instance serves every cell; the table paints it at once, so only the single
		// current item matters.
		return this;
	}
}
