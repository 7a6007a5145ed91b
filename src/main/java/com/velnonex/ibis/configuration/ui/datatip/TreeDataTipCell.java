/*
 * Gives DataTipListener the bounds and the prepared renderer of one tree row, found by row index.
 */
package com.velnonex.ibis.configuration.ui.datatip;

import java.awt.Component;
import java.awt.Rectangle;

import javax.swing.JTree;
import javax.swing.tree.TreePath;

/** A row of a tree. */
class TreeDataTipCell extends DataTipCell {

	private final JTree tree;
	private final int row;

	TreeDataTipCell(JTree tree, int row) {
		this.tree = tree;
		this.row = row;
	}

	@Override
	Rectangle getCellBounds() {
		return tree.getRowBounds(row);
	}

	@Override
	Component getRendererComponent() {
		TreePath path = tree.getPathForRow(row);
		Object value = path.getLastPathComponent();
		// The row's selection, expansion and leaf state are passed so the tip draws the same icon
		// and colours as the row; hasFocus false leaves out focus marking.
		return tree.getCellRenderer().getTreeCellRendererComponent(tree, value, tree.isRowSelected(row),
				tree.isExpanded(row), tree.getModel().isLeaf(value), row, false);
	}
}
