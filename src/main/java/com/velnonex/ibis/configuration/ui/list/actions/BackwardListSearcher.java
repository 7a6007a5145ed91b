/*
 * Searches list rows from high to low index in two passes. The first pass runs from the start row
 * down to row 0. If nothing matches, a second pass wraps from the last row down and stops at the
 * selected row. Example: with 5 rows, row 2 selected and start row 1, the search checks rows 1 and
 * 0, then 4, 3 and 2. It returns 2 at that point even when row 2 does not match.
 */
package com.velnonex.ibis.configuration.ui.list.actions;

/**
 * A class to search the list in a backward manner.
 *
 */
public abstract class BackwardListSearcher extends AbstractListSearcher {

    public BackwardListSearcher(int startRowIndex) {
        super(startRowIndex);
    }

    @Override
    public int findSearchValueInList() {

        // search from start row
        if (!isOutOfRange(getStartRowIndex())) {
            // A stop index of -1 is never reached, so this pass returns only real matches.
            int result = findSearchValueInList(getStartRowIndex(), -1);
            if (result >= 0) {
                return result;
            }
        }
        // otherwise search from last row to selected row
        return findSearchValueInList(getLastListRow(), getSelectedRow());
    }

    private int findSearchValueInList(int startRowIndex, int stopRowIndex) {
        for (int row = startRowIndex; row >= 0; row--) {
            int rowIndex = findSearchValueInRow(row, stopRowIndex);
            if (rowIndex >= 0) {
                return rowIndex;
            }
        }
        return -1;
    }

    private int findSearchValueInRow(int rowIndex, int stopRowIndex) {
        Object value = getValueAt(rowIndex);
        // Reaching the stop row ends the wrap-around pass on that row whether or not it matches.
        if (isMatchingValue(value) || rowIndex == stopRowIndex) {
            return rowIndex;
        }
        return -1;
    }

    private int getSelectedRow() {
        return getBaseList().getSelectedIndex();
    }

    private int getLastListRow() {
        return getRowCount() - 1;
    }
    
    private boolean isOutOfRange(int rowIndex) {
        return rowIndex < 0;
    }
}
