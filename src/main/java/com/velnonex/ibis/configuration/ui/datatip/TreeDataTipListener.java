package com.velnonex.ibis.configuration.ui.datatip;

import com.velnonex.ibis.configuration.ui.tree.AbstractBaseTree;

import java.awt.Point;

/**
 * DataTip listener for JTree.
 *
 * Hit detection is restricted to one cell only (multiple selections are not supported).
 *
 * @see DataTipCell
 */
class TreeDataTipListener extends DataTipListener<AbstractBaseTree> {

	@Override
	DataTipCell getCell(AbstractBaseTree tree, Point point) {
        // A point in blank space beside a node is not inside any row's bounds, so it gets NONE.
        int rowIndex = tree.getRowForLocation(point.x, point.y);
		return rowIndex < 0 ? DataTipCell.NONE : new TreeDataTipCell(tree, rowIndex);
	}

}
