/*
 * Renders the tree column of a JTreeTable by lending the same JTree to every row.
 * getTableCellRendererComponent records the table, the row and its selection and sets the
 * foreground. paint then fills that row's background and shifts the whole tree so that only that
 * row falls inside the cell. Row heights are kept equal with the table's in both directions.
 */
package com.velnonex.ibis.configuration.utils.treetable;

import com.velnonex.ibis.configuration.ui.table.TableColorSet;
import com.velnonex.ibis.configuration.ui.table.TableColors;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.JTable;
import javax.swing.JTree;

/**
 * The tree of a {@link JTreeTable}: one tree, as tall as the table, that paints the row of the
 * tree column that the table asks for, with the table's alternating row colors.
 */
public class ImplTreeTableCellRenderer extends JTree implements TreeTableCellRenderer {

	/**
	 * Null until the first cell is rendered; until then, the bounds and the row height are not
	 * tied to the table.
	 */
	private JTable table;
	private int rowToPaint;
	private boolean selected;
	private TableColorSet colors = TableColors.getDefaultTableColorSet();

	public ImplTreeTableCellRenderer(TreeTableModel model) {
		super(model);
	}

	@Override
	public void setColors(TableColorSet colors) {
		this.colors = colors;
	}

	/** @return the background of the even rows */
	@Override
	public Color getSecondBackground() {
		return colors.getEven();
	}

	@Override
	public JTree getTree() {
		return this;
	}

	/** The tree always spans the whole height of the table, so its rows line up with the table's. */
	@Override
	public void setBounds(int x, int y, int w, int h) {
		super.setBounds(x, 0, w, table == null ? h : table.getHeight());
	}

	@Override
	public void setRowHeight(int rowHeight) {
		super.setRowHeight(rowHeight);
		// The inequality test keeps the table and the tree from setting each other's row height
		// back and forth.
		if (table != null && rowHeight > 0 && table.getRowHeight() != rowHeight) {
			table.setRowHeight(rowHeight);
		}
	}

	@Override
	public void paint(Graphics g) {
		// shifted up so that the requested row lands in the table cell
		g.translate(0, -rowToPaint * getRowHeight());
		Color background;
		if (selected) {
			background = rowToPaint % 2 == 0 ? colors.getSelectedEven() : colors.getSelectedOdd();
		} else {
			background = rowToPaint % 2 == 0 ? colors.getEven() : colors.getOdd();
		}
		g.setColor(background);
		g.fillRect(0, rowToPaint * getRowHeight(), getWidth(), getRowHeight());
		super.paint(g);
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int column) {
		this.table = table;
		this.selected = isSelected;
		this.rowToPaint = row;
		setForeground(isSelected ? colors.getForegroundSelected() : colors.getForeground());
		return this;
	}
}
