/*
 * Sets each column's preferred width to its widest rendered header or cell plus a small margin.
 * This happens once in applyTo and again on later model changes. resize asks the table's own
 * renderers for their components, so the widths follow what the table really paints.
 */
package com.velnonex.ibis.configuration.ui.table;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * Sizes the columns of a table to their content: each column gets the preferred width of the
 * widest of its header and cells, again whenever the data of the table changes.
 */
public final class TableColumnResizer {

	private static final int MARGIN = 6;

	private TableColumnResizer() {
	}

	public static void applyTo(JTable table) {
		resize(table);
		table.getModel().addTableModelListener(e -> {
			// Plain row deletions are skipped, so columns never narrow when rows go; an event
			// whose first row is HEADER_ROW always triggers a resize.
			if (e.getType() != TableModelEvent.DELETE || e.getFirstRow() == TableModelEvent.HEADER_ROW) {
				resize(table);
			}
		});
	}

	private static void resize(JTable table) {
		for (int column = 0; column < table.getColumnCount(); column++) {
			TableColumn tableColumn = table.getColumnModel().getColumn(column);
			int width = headerWidth(table, tableColumn, column);
			for (int row = 0; row < table.getRowCount(); row++) {
				// Every cell is rendered, so each change costs rows times columns renderer calls.
				Component cell = table.prepareRenderer(table.getCellRenderer(row, column), row, column);
				width = Math.max(width, cell.getPreferredSize().width);
			}
			// A column whose widest component is 120 pixels gets 126.
			tableColumn.setPreferredWidth(width + MARGIN);
		}
	}

	private static int headerWidth(JTable table, TableColumn tableColumn, int column) {
		TableCellRenderer renderer = tableColumn.getHeaderRenderer();
		if (renderer == null && table.getTableHeader() != null) {
			renderer = table.getTableHeader().getDefaultRenderer();
		}
		if (renderer == null) {
			return 0;
		}
		// Row -1 is passed as the header's row index; without any header renderer the header
		// counts as 0 wide.
		return renderer.getTableCellRendererComponent(table, tableColumn.getHeaderValue(), false, false, -1, column)
				.getPreferredSize().width;
	}
}
