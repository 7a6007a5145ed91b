/*
 * Widens the rectangle of each cell that starts a span by the widths of the columns it covers,
 * sends hits on covered columns to the spanning cell, and replaces the table UI's paint with one
 * that visits each visible cell once. Because getCellRect already returns the whole span, the
 * painter, the editor bounds and any other caller asking about a covered cell all see the same
 * merged rectangle. A null map gives plain table behaviour.
 */
package com.velnonex.ibis.configuration.workflowtool.pnsimulation.pane.tableutils;

import com.velnonex.ibis.configuration.ui.table.BaseTable;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicTableUI;
import javax.swing.table.TableModel;

/**
 * A table whose cells may span several columns. The {@link PNMap} tells for each cell how many
 * columns it covers and which cell is visible at a covered position; a spanning cell is laid out,
 * painted and hit as one cell.
 */
public abstract class PNTable extends BaseTable {

	private static final long serialVersionUID = 1L;

	private final PNMap map;

	public PNTable(PNMap map, TableModel model) {
		this.map = map;
		setModel(model);
		// Set in the constructor only, so a look-and-feel update that calls updateUI would install
		// the default UI in its place.
		setUI(new SpanningTableUI());
	}

	public PNMap getMap() {
		return map;
	}

	@Override
	public Rectangle getCellRect(int row, int column, boolean includeSpacing) {
		// The map is still null while the superclass constructor runs, and out-of-range cells get
		// the plain rectangle as well.
		if (map == null || row < 0 || column < 0 || row >= getRowCount() || column >= getColumnCount()) {
			return super.getCellRect(row, column, includeSpacing);
		}
		// Example with column widths 50, 60 and 70: if (r,1) is covered by cell 0 with span 3, the
		// result is column 0's rectangle widened to 50 + 60 + 70 = 180.
		int visibleColumn = map.visibleCell(row, column);
		Rectangle rect = super.getCellRect(row, visibleColumn, includeSpacing);
		int span = map.span(row, visibleColumn);
		// The loop stops at the last column, so a span reaching past the table is cut off there.
		for (int i = 1; i < span && visibleColumn + i < getColumnCount(); i++) {
			rect.width += getColumnModel().getColumn(visibleColumn + i).getWidth();
		}
		return rect;
	}

	@Override
	public int columnAtPoint(Point point) {
		int column = super.columnAtPoint(point);
		int row = rowAtPoint(point);
		if (map == null || row < 0 || column < 0) {
			return column;
		}
		// A hit in a covered column reports the spanning cell's column, so selection and editing
		// act on that cell.
		return map.visibleCell(row, column);
	}

	/** Paints only the visible cells, each over the full width it spans. */
	private class SpanningTableUI extends BasicTableUI {

		@Override
		public void paint(Graphics g, JComponent c) {
			Rectangle clip = g.getClipBounds();
			int firstRow = 0;
			int lastRow = getRowCount() - 1;
			if (clip != null) {
				// Only rows inside the clip are painted. rowAtPoint returns -1 outside the rows,
				// and that falls back to the first or last row.
				int top = rowAtPoint(new Point(0, clip.y));
				int bottom = rowAtPoint(new Point(0, clip.y + clip.height - 1));
				firstRow = top < 0 ? 0 : top;
				lastRow = bottom < 0 ? lastRow : bottom;
			}
			for (int row = firstRow; row <= lastRow; row++) {
				for (int column = 0; column < getColumnCount(); column++) {
					// Covered positions are skipped so each span is painted exactly once.
					if (map != null && map.visibleCell(row, column) != column) {
						continue;
					}
					Rectangle cellRect = getCellRect(row, column, true);
					if (clip != null && !clip.intersects(cellRect)) {
						continue;
					}
					if (showHorizontalLines || showVerticalLines) {
						g.setColor(getGridColor());
						// The grid is drawn as a box around each cell instead of lines across the
						// table. The -1 offset makes neighbouring cells share their border line.
						g.drawRect(cellRect.x - 1, cellRect.y - 1, cellRect.width, cellRect.height);
					}
					if (isEditing() && getEditingRow() == row && getEditingColumn() == column) {
						Component editor = getEditorComponent();
						// The editor is only placed over the merged cell, and it paints itself as
						// a child of the table.
						editor.setBounds(getCellRect(row, column, false));
						editor.validate();
					} else {
						Component renderer = prepareRenderer(getCellRenderer(row, column), row, column);
						Rectangle r = getCellRect(row, column, false);
						rendererPane.paintComponent(g, renderer, table, r.x, r.y, r.width, r.height, true);
					}
				}
			}
			// Releases the renderers the pane held for painting.
			rendererPane.removeAll();
		}
	}
}
