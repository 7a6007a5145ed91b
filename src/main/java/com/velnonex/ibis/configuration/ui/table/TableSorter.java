package com.velnonex.ibis.configuration.ui.table;

import com.velnonex.ibis.configuration.ui.table.renderers.SortButtonRenderer;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/**
 * Marks tables for sorting capability.<br>
 * Assigns a {@link SortButtonRenderer} to the column headers and sorts the
 * table when the user clicks on a column header.<br>
 * A sortable table must implement the {@link BaseTableModel} interface so that
 * it can be sorted.
 */
@Deprecated
public class TableSorter extends MouseAdapter {

	/**
	 * Marks a table for sorting by assigning a new {@link SortButtonRenderer} to
	 * each column. The column's header renderer will be replaced using
	 * {@link TableColumn#setHeaderRenderer(javax.swing.table.TableCellRenderer)}
	 * .<br>
	 * Columns that already have a sortable header renderer, or whose header
	 * falls back to a sortable default renderer, are left unchanged.
	 * 
	 * @param table
	 *            the table to make sortable
	 */
	public static void applyTo(JTable table) {
		applyTo(table, new SortButtonRenderer());
	}

	/**
	 * Marks a table for sorting by assigning the given {@link SortButtonRenderer} to
	 * each column. The column's header renderer will be replaced using
	 * {@link TableColumn#setHeaderRenderer(javax.swing.table.TableCellRenderer)}
	 * <br>
	 * Columns that already have a sortable header renderer, or whose header
	 * falls back to a sortable default renderer, are left unchanged.
	 * 
	 * @param table
	 *            the table to make sortable
	 * @param headerSortRenderer
	 *            the renderer to assign to the column headers
	 */
	public static void applyTo(JTable table, SortButtonRenderer headerSortRenderer) {

		// validate that the table model is sortable
		TableModel tableModel = table.getModel();
		// The model type is checked before any renderer or listener is changed, so a rejected
		// table is left exactly as it was.
		if (!(tableModel instanceof BaseTableModel<?>)) {
			throw new IllegalArgumentException("The table model must implement the interface "
					+ BaseTableModel.class.getName());
		}

		applyHeaderRendererToEachColumn(table, headerSortRenderer);

		// disable selection by column
		table.setColumnSelectionAllowed(false);

		// activate sorting
		table.getTableHeader().addMouseListener(new TableSorter());
		// Columns may be dragged into a new order; mouseClicked maps the clicked view column back
		// to its model index, so sorting still targets the right data.
		table.getTableHeader().setReorderingAllowed(true);
	}

	/**
	 * Assigns the given Renderer to each column whose header is not rendered
	 * by a sortable renderer.
	 * 
	 * @param table
	 *            the table whose columns are processed
	 * @param headerSortRenderer
	 *            the renderer to assign to the checked columns that are
	 *            interesting for sorting.
	 */
	private static void applyHeaderRendererToEachColumn(JTable table, SortButtonRenderer headerSortRenderer) {
		TableCellRenderer tableHeaderRenderer = table.getTableHeader()
				.getDefaultRenderer();
		// The header default is checked once, because every column without its own header renderer
		// falls back to it.
		boolean isSortableTableHeaderRenderer = isSortableHeaderRenderer(tableHeaderRenderer);

		TableColumnModel columnModel = table.getColumnModel();
		for (int i = 0; i < table.getColumnCount(); i++) {
			TableColumn column = columnModel.getColumn(i);

			TableCellRenderer columnHeaderRenderer = column.getHeaderRenderer();
			boolean isSortableColumnHeaderRenderer = isSortableHeaderRenderer(columnHeaderRenderer);

			if (!isSortableColumnHeaderRenderer) {

				// if the column has no renderer, we assume the default
				// renderer
				if (columnHeaderRenderer == null) {

					// we override the default renderer if it's not sortable
					if (!isSortableTableHeaderRenderer) {
						// A column without its own renderer is only given one when the header
						// default cannot sort; otherwise the default already handles it.
						column.setHeaderRenderer(headerSortRenderer);
					}
				} else {
					// a specific header renderer was assigned, but it is not
					// sortable, let's replace it
					column.setHeaderRenderer(headerSortRenderer);
				}
			}
		}
	}

	/**
	 * Checks if the given {@link TableCellRenderer} is sortable.
	 * 
	 * @param renderer
	 *            the renderer to check
	 * @return true, if the renderer is a {@link SortButtonRenderer}
	 */
	private static boolean isSortableHeaderRenderer(TableCellRenderer renderer) {
		// instanceof is false for null, so a column without its own renderer counts as not
		// sortable here and is handled by the null branch in the caller.
		return renderer instanceof SortButtonRenderer;
	}

	/**
	 * Is called when the user clicks on a table header, in order to manually
	 * change the sorting order of the table.
	 */
	@Override
	public void mouseClicked(MouseEvent e) {
		// Only a single left click sorts; double clicks and other buttons are ignored. The event
		// is consumed so it counts as handled.
		if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 1) {
			e.consume();

			// The listener is only registered on a table header in applyTo, so the source is
			// always a JTableHeader.
			JTableHeader header = (JTableHeader) e.getSource();
			TableColumn tableColumn = getTableColumn(header, e.getPoint());

			if (tableColumn != null) {
				JTable table = header.getTable();
				TableColumnModel columnModel = table.getColumnModel();
				// Looks up the current view position by identifier; if several columns share an
				// identifier, the first one is found.
				int columnIdx = columnModel.getColumnIndex(tableColumn.getIdentifier());
				// sortByColumn works on model indexes, which differ from view indexes once columns
				// are reordered; -1 means no model column and is skipped.
				int modelColumnIdx = table.convertColumnIndexToModel(columnIdx);
				
				if (modelColumnIdx != -1) {
					SortableTableModel sortableTableModel = (SortableTableModel) table.getModel();
					sortableTableModel.sortByColumn(modelColumnIdx);
				}
			}
		}
	}

	/**
	 * Resolves the {@link TableColumn} at the given {@link Point} in the table
	 * header. Points near the column borders are ignored.
	 * 
	 * @param header
	 *            the table header
	 * @param p
	 *            the point in the header
	 * @return the column, or null if no column was hit
	 */
	private TableColumn getTableColumn(JTableHeader header, Point p) {
		int column = header.columnAtPoint(p);

		if (column != -1) {
			Rectangle r = header.getHeaderRect(column);
			// Shrinks the hit area by 3 pixels on each side, e.g. a header at x 0 with width 100
			// only accepts x 3 to 96, so clicks on a column border do not sort.
			r.grow(-3, 0);
			if (r.contains(p)) {
				return header.getColumnModel().getColumn(column);
			}
		}

		return null;
	}
}
