package com.velnonex.ibis.configuration.ui.datatip;

import com.velnonex.ibis.configuration.ui.list.AbstractBaseList;

import java.awt.Point;

/**
 * DataTip listener for JList.
 *
 * Hit detection is restricted to one cell only (multiple selections are not supported).
 *
 * @see DataTipCell
 */
class ListDataTipListener extends DataTipListener<AbstractBaseList> {

	@Override
	DataTipCell getCell(AbstractBaseList list, Point point) {
        int index = list.locationToIndex(point);
        // A negative index means no cell, so no tip is shown; otherwise the tip targets that one
        // row.
        return index < 0 ? DataTipCell.NONE : new ListDataTipCell(list, index);
	}

}
