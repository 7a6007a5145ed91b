package com.velnonex.ibis.configuration.workflowtool.diff.table;

import com.velnonex.ibis.configuration.workflowtool.pnsimulation.pane.tableutils.PNMap;

import java.util.HashSet;

/**
 * A simple PNMap that allows to set the span for cells
 */
public class SpanMap implements PNMap {

	private HashSet<Integer> spanSet = new HashSet<Integer>();

	/**
	 * Lets the old value cell of the given row span the new value column too
	 * @param theRowIndex the row to span
	 */
	public void addSpan(int theRowIndex) {
		spanSet.add(theRowIndex);
	}

	@Override
	public int span(int theRow, int theColumn) {
		// In a spanned row the old value cell covers columns 1 and 2, and visibleCell maps the
		// covered column 2 to column 1. All other cells span 1.
		if (spanSet.contains(theRow) && theColumn == 1) {
			return 2;
		}
		return 1;
	}
	
	@Override
	public int visibleCell(int theRow, int theColumn) {
		if (spanSet.contains(theRow) && theColumn == 2) {
			return 1;
		}
		return theColumn;
	}
}
