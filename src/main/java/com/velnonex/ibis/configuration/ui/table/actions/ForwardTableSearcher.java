package com.velnonex.ibis.configuration.ui.table.actions;

import java.util.Optional;

/** Class that allows to search a {@link javax.swing.JTable} for a specific value from left to right
 * 
 *
 */
public class ForwardTableSearcher extends AbstractTableSearcher {

    public ForwardTableSearcher(final SearchTableCell startCell, final String searchValue, final SearchRowsAction searchRowsAction) {
        super(startCell, searchValue, searchRowsAction);
    }

    @Override
    public Optional<SearchTableCell> findSearchValueInTable() {
        // Two passes: from the start cell to the end of the table, then wrapping around from the
        // top-left cell up to the selected cell.
        if (!isOutOfRange(getStartCell())) {
            // A null stop cell means the first pass is bounded only by the end of the table.
            Optional<SearchTableCell> result = findSearchValueInTable(getStartCell(), null);
            if (result.isPresent()) {
                return result;
            }
            // else continue to go from left upper cell to selected cell
        }
        // if selected row is out of range or no searchValue was found go from left upper cell to selected cell
        return findSearchValueInTable(getFirstTableCell(), getSelectedCell());
    }

    /** Finds search value in the table from start cell to stop cell
     * @param startCell Cell the search starts at
     * @param stopCell If the search value was not found till this cell, it will be not found
     * @return optional of the cell that contains the search value, empty if value was not found  
     */
    private Optional<SearchTableCell> findSearchValueInTable(final SearchTableCell startCell, final SearchTableCell stopCell) {
        int viewColumnIndex = startCell.getViewColumnIndex();
        for (int viewRowIndex = startCell.getViewRowIndex(); viewRowIndex < getRowCount(); viewRowIndex++) {
            Optional<SearchTableCell> cell = findSearchValueInRow(viewRowIndex, viewColumnIndex, stopCell);
            if (cell.isPresent()) {
                return cell;
            }
            // if start row was passed once search in the whole table
            viewColumnIndex = 0;
        }
        return Optional.empty();
    }

    private Optional<SearchTableCell> findSearchValueInRow(final int viewRowIndex, final int startViewColumnIndex, final SearchTableCell stopCell) {
        int maxColIdx = getColumnCount();
        for (int viewColumnIndex = startViewColumnIndex; viewColumnIndex < maxColIdx; viewColumnIndex++) {
            Optional<SearchTableCell> cell = findSearchValueInCell(viewRowIndex, viewColumnIndex, stopCell);
            if (cell.isPresent()) {
                return cell;
            }
        }
        return Optional.empty();
    }

    /**
     * @return cell of first row and first column
     */
    private SearchTableCell getFirstTableCell() {
        return new SearchTableCell(0, 0);
    }

    private boolean isOutOfRange(final SearchTableCell cell) {
        int viewRowIndex = cell.getViewRowIndex();
        // Any row index above the last valid one is out of range; with 10 rows, index 10 or more
        // counts.
        return viewRowIndex > getBaseTable().getRowCount() - 1;
    }
}
