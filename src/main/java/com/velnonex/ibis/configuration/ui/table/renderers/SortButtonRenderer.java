/*
 * Header renderer that borrows the component of the table header's default renderer, or uses its
 * own label when there is none. On the column that a SortableTableModel is sorted by, it adds the
 * look-and-feel sort icon. The text is placed before the icon.
 */
package com.velnonex.ibis.configuration.ui.table.renderers;

import com.velnonex.ibis.configuration.ui.table.SortableTableModel;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

/**
 * Column header renderer of a sortable table: it paints the header like the table's own header
 * and marks the column that the model is sorted by with an arrow for the sort order.
 */
public class SortButtonRenderer extends DefaultTableCellRenderer {

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int column) {
		Component component = null;
		if (table != null && table.getTableHeader() != null) {
			TableCellRenderer headerRenderer = table.getTableHeader().getDefaultRenderer();
			// When this renderer is itself the header's default, calling it would recurse without
			// end, so it falls back to its own label.
			if (!(headerRenderer instanceof SortButtonRenderer)) {
				component = headerRenderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			}
		}
		if (component == null) {
			component = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		}
		// Only a label can carry the icon; other components are returned without it.
		if (component instanceof JLabel) {
			JLabel label = (JLabel) component;
			label.setHorizontalTextPosition(SwingConstants.LEADING);
			// A null icon clears an arrow left on the shared header component from another column.
			label.setIcon(getSortIcon(table, column));
		}
		return component;
	}

	private Icon getSortIcon(JTable table, int column) {
		if (table != null && table.getModel() instanceof SortableTableModel) {
			SortableTableModel model = (SortableTableModel) table.getModel();
			// The view column is converted to the model index, so the arrow stays on the sorted
			// column after columns are reordered.
			if (model.getCurrentSortColumn() == table.convertColumnIndexToModel(column)) {
				// The icons are looked up by UIManager key, so they follow the current look and
				// feel; a look and feel without them shows no arrow.
				return UIManager.getIcon(model.getCurrentSortOrder() == SortableTableModel.DESCENDING
						? "Table.descendingSortIcon" : "Table.ascendingSortIcon");
			}
		}
		return null;
	}
}
