/*
 * Couples one JTree with a JTable. The table's model is an adapter whose rows are the tree's
 * visible rows, and the tree paints the tree column through its renderer. A shared selection model
 * makes selecting a table row select the node on that row. Row height and look-and-feel updates
 * pass from the table to the tree, and clicks on the tree column are forwarded to the tree while
 * no editor ever opens there.
 */
package com.velnonex.ibis.configuration.utils.treetable;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.table.TableCellEditor;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreePath;

/**
 * A table whose tree column (the column of class {@link TreeTableModel}) shows a tree; the other
 * columns show the values of the tree's nodes. Rows follow the expanded nodes, and selecting a
 * row selects its node.
 */
public class JTreeTable extends JTable {

	protected final TreeTableCellRenderer tree;
	private boolean editable = true;

	public JTreeTable(TreeTableModel treeTableModel) {
		this(new ImplTreeTableCellRenderer(treeTableModel));
	}

	public JTreeTable(TreeTableCellRenderer treeRenderer) {
		this.tree = treeRenderer;
		JTree jTree = treeRenderer.getTree();
		super.setModel(new TreeTableModelAdapter((TreeTableModel) jTree.getModel(), jTree));

		// the table's row selection drives the tree's selection
		ListToTreeSelectionModel selectionModel = new ListToTreeSelectionModel();
		treeRenderer.setSelectionModel(selectionModel);
		setSelectionModel(selectionModel.getListSelectionModel());

		setDefaultRenderer(TreeTableModel.class, treeRenderer);
		setDefaultEditor(TreeTableModel.class, new TreeTableCellEditor());
		setShowGrid(false);
		setIntercellSpacing(new java.awt.Dimension(0, 0));
		// A tree row height below 1 means there is no fixed height, so the table uses 18. Either
		// way, the tree then takes the table's height, so that table rows and tree rows line up.
		if (treeRenderer.getRowHeight() < 1) {
			setRowHeight(18);
		}
		treeRenderer.setRowHeight(getRowHeight());
	}

	public JTree getTree() {
		return tree.getTree();
	}

	public boolean isEditable() {
		return editable;
	}

	/**
	 * @param editable false to keep all cells from editing; the tree column still expands and
	 *                 collapses
	 */
	public void setEditable(boolean editable) {
		this.editable = editable;
	}

	@Override
	public boolean isCellEditable(int row, int column) {
		// The tree column always counts as editable so that its editor receives the clicks; the
		// editable flag governs only the other columns.
		return getColumnClass(column) == TreeTableModel.class || (editable && super.isCellEditable(row, column));
	}

	@Override
	public void setRowHeight(int rowHeight) {
		super.setRowHeight(rowHeight);
		// The tree is null while the JTable constructor runs, because that constructor sets a row
		// height before this class assigns the field.
		if (tree != null && tree.getRowHeight() != rowHeight) {
			tree.setRowHeight(rowHeight);
		}
	}

	@Override
	public void updateUI() {
		super.updateUI();
		// The tree is also null while the JTable constructor calls updateUI.
		if (tree != null) {
			tree.updateUI();
		}
	}

	/**
	 * Tree selection model that follows the selected rows of the table: its list selection model
	 * is the table's.
	 */
	private class ListToTreeSelectionModel extends DefaultTreeSelectionModel {

		private boolean updatingFromList;

		ListToTreeSelectionModel() {
			listSelectionModel.addListSelectionListener(e -> {
				// Adjusting events are skipped, so the tree selection is rebuilt once per finished
				// selection. The flag keeps the tree's own updates from rewriting the list
				// selection while it is being copied.
				if (!e.getValueIsAdjusting() && !updatingFromList) {
					updatingFromList = true;
					try {
						int[] rows = getSelectedRows();
						clearSelection();
						for (int row : rows) {
							TreePath path = getTree().getPathForRow(row);
							if (path != null) {
								addSelectionPath(path);
							}
						}
					} finally {
						updatingFromList = false;
					}
				}
			});
		}

		@Override
		public void resetRowSelection() {
			// While the list drives the tree, the list selection is already correct and must not
			// be reset from the tree's rows.
			if (!updatingFromList) {
				super.resetRowSelection();
			}
		}

		ListSelectionModel getListSelectionModel() {
			return listSelectionModel;
		}
	}

	/**
	 * The editor of the tree column: it never edits, but hands the mouse events to the tree, so
	 * that clicking a handle expands or collapses the node.
	 */
	private class TreeTableCellEditor extends AbstractCellEditor implements TableCellEditor {

		@Override
		public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row,
				int column) {
			return tree.getTree();
		}

		@Override
		public Object getCellEditorValue() {
			return null;
		}

		@Override
		public boolean isCellEditable(EventObject e) {
			if (e instanceof MouseEvent) {
				MouseEvent me = (MouseEvent) e;
				for (int column = getColumnCount() - 1; column >= 0; column--) {
					if (getColumnClass(column) == TreeTableModel.class) {
						// Scanning from the last column finds the rightmost tree column. The x
						// position is made relative to that column's cell, and y is kept because
						// the tree spans the table from its top.
						MouseEvent treeEvent = new MouseEvent(tree.getTree(), me.getID(), me.getWhen(), me.getModifiersEx(),
								me.getX() - getCellRect(0, column, true).x, me.getY(), me.getClickCount(),
								me.isPopupTrigger());
						tree.dispatchEvent(treeEvent);
						break;
					}
				}
			}
			// Returning false means no editor component is installed; the click has already
			// reached the tree.
			return false;
		}
	}
}
