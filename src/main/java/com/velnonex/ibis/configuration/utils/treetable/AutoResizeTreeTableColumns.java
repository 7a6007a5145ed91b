package com.velnonex.ibis.configuration.utils.treetable;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.text.JTextComponent;

/**
 * Static helpers only; the private constructor prevents instances.
 */
public class AutoResizeTreeTableColumns {

	/**
	 * default padding used on a column margins.
	 */
	private static final int DEFAULT_COLUMN_PADDING = 5;

	private AutoResizeTreeTableColumns() {

	}

	/**
	 * Returns the total of all column with of the TabelModel.
	 *
	 * @param table the {@link JTable} to change the column width
	 * @return an integer representing the new table width
	 */
	public static int autoResizeTableColumn(final JTable table) {
		return autoResizeTableColumn(table, DEFAULT_COLUMN_PADDING);
	}

	/**
	 * Returns the total of all column with of the TabelModel.
	 *
	 * @param table the {@link JTable} to change the column width
	 * @param padding the padding that will be added to a column width. This gives a minimum space
	 * between column.
	 * @return an integer representing the new table width
	 */
	public static int autoResizeTableColumn(final JTable table, final int padding) {
		// Each column's preferred width becomes its widest header or cell plus padding. The return
		// value also adds the gaps between columns. Example: content widths 40, 60 and 30, padding
		// 5 and spacing width 1 give widths 45, 65 and 35, and a return of 145 + 2 = 147.
		int colCount = table.getColumnCount();
		int tableWidth = 0;
		Dimension spacing = table.getIntercellSpacing();

		// With no columns nothing is changed and 0 is returned.
		if (colCount > 0) {
			int[] colWidth = new int[colCount];
			// get the column width
			for (int i = 0; i < colCount; i++) {
				colWidth[i] = getMaximumColumnWidth(table, i, true, padding);
				tableWidth += colWidth[i];
			}

			// add the horizontal spacing (the space between each column)
			tableWidth += (colCount - 1) * spacing.width;
			// calculate the preferred size of the table
			JTableHeader header = table.getTableHeader();
			Dimension headerDimension = header.getPreferredSize();
			headerDimension.width = tableWidth;

			Dimension interCellSpacing = table.getIntercellSpacing();
			// size of the table including the header
			Dimension dim = new Dimension();

			int rowHeight = table.getRowHeight();
			// A row height of 0 would count every row as only the vertical spacing.
			if (rowHeight == 0) {
				// fall back to default
				rowHeight = 16;
			}
			dim.height = headerDimension.height + (rowHeight + interCellSpacing.height) * table.getRowCount();
			dim.width = tableWidth;

			TableColumnModel columnModel = table.getColumnModel();
			for (int i = 0; i < colCount; i++) {
				TableColumn tableColumn = columnModel.getColumn(i);
				tableColumn.setPreferredWidth(colWidth[i]);
			}

			// doLayout redistributes the new preferred widths under the table's auto-resize mode
			// before the repaint.
			table.invalidate();
			table.doLayout();
			table.repaint();
		}

		return tableWidth;
	}

	/**
	 * Returns the maximum column width.
	 *
	 * @param table the {@link JTable} to perform the layout column size algorithm
	 * @param columnNum the column number of the TableModel.
	 * @param considerColumnHeaderWidth a boolean to set the header size on the algorithm calculations.
	 * @param padding the padding that will be added to a column width. This gives a minimum space
	 * between column.
	 * @return The maximum width of the cells in this column.
	 */
	private static int getMaximumColumnWidth(final JTable table, final int columnNum, final boolean considerColumnHeaderWidth,
			final int padding) {
		TableColumn tableColumn;
		String headerValue;
		Font font;
		JLabel headerLabel;
		int maximumWidth = 0;
		TableCellRenderer tableCellRenderer;

		tableColumn = table.getColumnModel().getColumn(columnNum);
		if (considerColumnHeaderWidth) {
			TableCellRenderer renderer = tableColumn.getHeaderRenderer();
			if (renderer != null) {
				// Row 0 is passed because a header has no row of its own.
				Component component = renderer.getTableCellRendererComponent(table, tableColumn.getHeaderValue(), false, false, 0,
						columnNum);
				if (component instanceof JTextComponent) {
					JTextComponent jTextComponent = (JTextComponent) component;
					String text = jTextComponent.getText();
					font = jTextComponent.getFont();
					FontMetrics metrics = jTextComponent.getFontMetrics(font);
					maximumWidth = SwingUtilities.computeStringWidth(metrics, text);
				} else {
					maximumWidth = component.getPreferredSize().width;
				}
			} else {
				try {
					// Without a header renderer the header value must be a String. Any other type
					// throws here, and the header then counts as 0.
					headerValue = (String) tableColumn.getHeaderValue();
					headerLabel = new JLabel(headerValue);
					font = headerLabel.getFont();
					FontMetrics labelFontMetrics = headerLabel.getFontMetrics(font);
					maximumWidth = SwingUtilities.computeStringWidth(labelFontMetrics, headerValue);
				} catch (ClassCastException ce) {
					maximumWidth = 0;
				}
			}
		}

		// Every row is rendered, so cost grows with the row count. Text components are measured by
		// their text alone, ignoring insets. Other components are measured by their preferred
		// size.
		for (int i = 0; i < table.getRowCount(); i++) {
			tableCellRenderer = table.getCellRenderer(i, columnNum);
			Component component = tableCellRenderer.getTableCellRendererComponent(table, table.getValueAt(i, columnNum), false, false, i,
					columnNum);

			if (component instanceof JTextComponent) {
				JTextComponent textComponent = (JTextComponent) component;
				String text = textComponent.getText();
				font = textComponent.getFont();
				FontMetrics fontMetrics = textComponent.getFontMetrics(font);
				int textWidth = SwingUtilities.computeStringWidth(fontMetrics, text);
				maximumWidth = Math.max(maximumWidth, textWidth);
			} else {
				int cellWidth = component.getPreferredSize().width;
				maximumWidth = Math.max(maximumWidth, cellWidth);
			}
		}

		// Padding is added once per column, after the maximum is found.
		return maximumWidth + padding;
	}
}
