/*
 * Searches list rows from low to high index in two passes. The first pass runs from the start row
 * to the end. If nothing matches, a second pass starts again at row 0 and stops at the selected
 * row. Example: with 5 rows, row 2 selected and start row 3, the search checks rows 3 and 4, then
 * 0, 1 and 2. It returns 2 even without a match, unless the value in row 2 is null.
 */
package com.velnonex.ibis.configuration.ui.list.actions;

/**
 * <p>
 * A class to search the list in an forward manner.
 * </p>
 *
 */
public abstract class ForwardListSearcher extends AbstractListSearcher {

    public ForwardListSearcher(int startRowIndex) {
        super(startRowIndex);
    }

    @Override
    public int findSearchValueInList() {

        // search from start row
        if (!isOutOfRange(getStartRowIndex())) {
            // A stop index of -1 never matches a row, so this pass returns only real matches.
            int result = findSearchValueInList(getStartRowIndex(), -1);
            if (result >= 0) {
                return result;
            }
        }
        // otherwise search from first row to selected row
        return findSearchValueInList(getFirstListRow(), getSelectedRow());
    }

    private int findSearchValueInList(int startRowIndex, int stopRowIndex) {
        // The row count is read again on every iteration.
        for (int row = startRowIndex; row < getRowCount(); row++) {
            int rowIndex = findSearchValueInRow(row, stopRowIndex);
            if (rowIndex >= 0) {
                return rowIndex;
            }
        }
        return -1;
    }

    private int findSearchValueInRow(int rowIndex, int stopRowIndex) {
        Object value = getValueAt(rowIndex);
        // A null value is never returned, not even on the stop row.
        if (value != null && (isMatchingValue(value) || rowIndex == stopRowIndex)) {
            return rowIndex;
        }
        return -1;		
    }

    private int getSelectedRow() {
        return getBaseList().getSelectedIndex();
    }

    private int getFirstListRow() {
        return 0;
    }

    private boolean isOutOfRange(int rowIndex) {
        // A start row past the last entry skips the first pass. This happens when the last row was
        // selected.
        return rowIndex > getBaseList().getEntryCount() - 1;
    }
}
