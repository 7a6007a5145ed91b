/*
 * Adapts a TreeTableModel to a table by turning each table row into the node shown on that row of
 * the JTree. Column queries go to the tree table model, and row queries go through the tree's row
 * mapping. Expanding or collapsing a node refreshes the whole table at once, while model events
 * refresh it later on the Swing event queue.
 */
package com.velnonex.ibis.configuration.utils.treetable;

import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.table.AbstractTableModel;

/**
 * Shows a {@link TreeTableModel} as a table: one row per visible row of the tree, so the rows
 * change as nodes are expanded and collapsed.
 */
class TreeTableModelAdapter extends AbstractTableModel {

	private final JTree tree;
	private final TreeTableModel treeTableModel;

	TreeTableModelAdapter(TreeTableModel treeTableModel, JTree tree) {
		this.tree = tree;
		this.treeTableModel = treeTableModel;
		tree.addTreeExpansionListener(new TreeExpansionListener() {
			@Override
			public void treeExpanded(TreeExpansionEvent event) {
				fireTableDataChanged();
			}

			@Override
			public void treeCollapsed(TreeExpansionEvent event) {
				fireTableDataChanged();
			}
		});
		// changes of the tree arrive while the tree updates itself; the table follows later
		treeTableModel.addTreeModelListener(new TreeModelListener() {
			@Override
			public void treeNodesChanged(TreeModelEvent e) {
				delayedFireTableDataChanged();
			}

			@Override
			public void treeNodesInserted(TreeModelEvent e) {
				delayedFireTableDataChanged();
			}

			@Override
			public void treeNodesRemoved(TreeModelEvent e) {
				delayedFireTableDataChanged();
			}

			@Override
			public void treeStructureChanged(TreeModelEvent e) {
				delayedFireTableDataChanged();
			}
		});
	}

	@Override
	public int getColumnCount() {
		return treeTableModel.getColumnCount();
	}

	@Override
	public String getColumnName(int column) {
		return treeTableModel.getColumnName(column);
	}

	@Override
	public Class<?> getColumnClass(int column) {
		return treeTableModel.getColumnClass(column);
	}

	@Override
	public int getRowCount() {
		// Only visible rows are counted, so the children of a collapsed node are not rows.
		return tree.getRowCount();
	}

	/**
	 * The row must lie between 0 and getRowCount() - 1; outside that range, getPathForRow gives
	 * null and this throws a NullPointerException.
	 */
	Object nodeForRow(int row) {
		return tree.getPathForRow(row).getLastPathComponent();
	}

	@Override
	public Object getValueAt(int row, int column) {
		return treeTableModel.getValueAt(nodeForRow(row), column);
	}

	@Override
	public boolean isCellEditable(int row, int column) {
		return treeTableModel.isCellEditable(nodeForRow(row), column);
	}

	@Override
	public void setValueAt(Object value, int row, int column) {
		treeTableModel.setValueAt(value, nodeForRow(row), column);
	}

	private void delayedFireTableDataChanged() {
		// The refresh is deferred so that the JTree, which listens to the same model, has rebuilt
		// its rows before the table asks for the row count and the values.
		SwingUtilities.invokeLater(this::fireTableDataChanged);
	}
}
