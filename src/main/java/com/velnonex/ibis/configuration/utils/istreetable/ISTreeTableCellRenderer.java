/*
 * JTree used as the renderer of the tree column. The table hands it the row to paint, setBounds
 * stretches it to the table's height, and paint shifts the drawing so that only that row shows in
 * the cell. setValue passes edits to the tree model for the row's path.
 */
package com.velnonex.ibis.configuration.utils.istreetable;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeModel;

/**
 * The plain tree of an {@link ISTreeTable}: one tree, as tall as the table, that paints the row
 * of the tree column that the table asks for. Subclasses of the table install richer trees.
 */
class ISTreeTableCellRenderer extends JTree implements TreeTableCellRenderer {

	private ISTreeTable table;
	/**
	 * Set by each getTableCellRendererComponent call and used by the paint that follows it.
	 */
	private int rowToPaint;

	ISTreeTableCellRenderer(ISTreeTable table) {
		// Starts with a model that has no root.
		super(new DefaultTreeModel(null));
		this.table = table;
	}

	@Override
	public void setTable(ISTreeTable table) {
		this.table = table;
	}

	@Override
	public JTree getTree() {
		return this;
	}

	@Override
	public void setValue(int row, Object value) {
		getModel().valueForPathChanged(getPathForRow(row), value);
	}

	/** The tree always spans the whole height of the table, so its rows line up with the table's. */
	@Override
	public void setBounds(int x, int y, int w, int h) {
		// The given y and h are ignored: the tree starts at the top of its area and is as tall as
		// the table.
		super.setBounds(x, 0, w, table.getHeight());
	}

	/**
	 * With a row height of 16, painting row 3 moves the drawing up by 48 pixels.
	 */
	@Override
	public void paint(Graphics g) {
		// shifted up so that the requested row lands in the table cell
		g.translate(0, -rowToPaint * getRowHeight());
		super.paint(g);
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int column) {
		setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
		rowToPaint = row;
		return this;
	}
}
