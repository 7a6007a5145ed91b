/*
 * Gives DataTipListener the bounds and the prepared renderer of one table cell, found by row and
 * column.
 */
package com.velnonex.ibis.configuration.ui.datatip;

import java.awt.Component;
import java.awt.Rectangle;

import javax.swing.JTable;

/** A cell of a table. */
class TableDataTipCell extends DataTipCell {

	private final JTable table;
	private final int row;
	private final int column;

	TableDataTipCell(JTable table, int row, int column) {
		this.table = table;
		this.row = row;
		this.column = column;
	}

	@Override
	Rectangle getCellBounds() {
		// Passing false leaves out the intercell spacing, so the bounds match the painted cell.
		return table.getCellRect(row, column, false);
	}

	@Override
	Component getRendererComponent() {
		// prepareRenderer applies the table's own setup, such as selection colours, so the tip
		// looks like the cell.
		return table.prepareRenderer(table.getCellRenderer(row, column), row, column);
	}
}
