package com.velnonex.ibis.configuration.ui.datatip;

import com.velnonex.ibis.configuration.ui.table.BaseTable;

import java.awt.Point;

/**
 * DataTip listener for JTable.
 *
 * Hit detection is restricted to one cell only (multiple selections are not supported).
 *
 * @see DataTipCell
 */
class TableDataTipListener extends DataTipListener<BaseTable> {

	@Override
	DataTipCell getCell(BaseTable table, Point point) {
        int rowIndex = table.rowAtPoint(point);
        int columnIndex = table.columnAtPoint(point);
		// Both a row and a column must be found. A point outside the table's rows or columns gives
		// NONE.
		if(rowIndex<0 || columnIndex<0) {
			return DataTipCell.NONE;
		}
		return new TableDataTipCell(table, rowIndex, columnIndex);
	}

}
