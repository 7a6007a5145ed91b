/*
 * Keeps the standard tree cell rendering but takes the text and background colours from the
 * workspace colour properties, looked up again on each call.
 */
package com.velnonex.ibis.configuration.ui.tree;

import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.options.WorkbenchTreeColors;

import java.awt.Component;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

public class BaseTreeCellRenderer extends DefaultTreeCellRenderer {

	@Override
	public Component getTreeCellRendererComponent(JTree baseTree, Object treeNode, boolean isSelected, boolean isExpanded,
			boolean isLeaf, int row, boolean hasFocus) {
		// The superclass call runs first, so the foreground set next overrides the one it chose.
		// The selection background colours are read when the cell is painted, so setting them
		// afterwards still takes effect.
		Component component = super.getTreeCellRendererComponent(baseTree, treeNode, isSelected, isExpanded, isLeaf, row, hasFocus);
		// determine font color
		setForeground(isSelected ? WorkSpace.getColorProperty(WorkbenchTreeColors.DefaultItemSelectedForeground)
				: WorkSpace.getColorProperty(WorkbenchTreeColors.DefaultItemForeground));
		// determine background color
		setBackgroundSelectionColor(WorkSpace.getColorProperty(WorkbenchTreeColors.BackgroundSelected));
		setBackgroundNonSelectionColor(WorkSpace.getColorProperty(WorkbenchTreeColors.BackgroundNotSelected));
		return component;
	}
}
