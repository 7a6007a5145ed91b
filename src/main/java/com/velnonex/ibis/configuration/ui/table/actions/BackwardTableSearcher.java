/*
 * Searches a table backward for the search value, right to left within a row and bottom to top
 * across rows. A first pass runs from the start cell up to the top-left cell with no stop cell. If
 * it finds nothing, a second pass wraps to the last cell and stops at the user's selected cell.
 */
package com.velnonex.ibis.configuration.ui.table.actions;

import java.util.Optional;

public class BackwardTableSearcher extends AbstractTableSearcher {

	public BackwardTableSearcher(SearchTableCell startCell, String searchValue, SearchRowsAction searchRowsAction) {
		super(startCell, searchValue, searchRowsAction);
	}

	@Override
	public Optional<SearchTableCell> findSearchValueInTable() {
		if (!isOutOfRange(getStartCell())) {
			Optional<SearchTableCell> result = findSearchValueInTable(getStartCell(), null);
			if (result.isPresent()) {
				return result;
			}
		}

		// Reaching the selected cell ends the wrapped pass and returns that cell even without a
		// match.
		return findSearchValueInTable(getLastTableCell(), getSelectedCell());
	}

	private Optional<SearchTableCell> findSearchValueInTable(SearchTableCell startCell, SearchTableCell stopCell) {

		// Search rows from bottom to top
		int viewColumnIndex = startCell.getViewColumnIndex();
		for (int viewRowIndex = startCell.getViewRowIndex(); viewRowIndex >= 0; viewRowIndex--) {
			Optional<SearchTableCell> cell = findSearchValueInRow(viewRowIndex, viewColumnIndex, stopCell);
			if (cell.isPresent()) {
				return cell;
			}
			// Rows after the first are scanned from their last column; with 4 columns, the next
			// row starts at column 3.
			viewColumnIndex = getColumnCount() - 1;
		}

		return Optional.empty();
	}

	private Optional<SearchTableCell> findSearchValueInRow(int viewRowIndex, int viewStartColumnIndex, SearchTableCell stopCell) {

		// Search row from right to left
		for (int viewColumnIndex = viewStartColumnIndex; viewColumnIndex >= 0; viewColumnIndex--) {
			Optional<SearchTableCell> cell = findSearchValueInCell(viewRowIndex, viewColumnIndex, stopCell);
			if (cell.isPresent()) {
				return cell;
			}
		}

		return Optional.empty();
	}

	private SearchTableCell getLastTableCell() {
		// On an empty table the row is -1, so the row loop never runs and the search comes back
		// empty.
		int lastViewRowIndex = getBaseTable().getRowCount() - 1;
		int lastViewColumnIndex = getBaseTable().getColumnCount() - 1;
		return new SearchTableCell(lastViewRowIndex, lastViewColumnIndex);
	}
	
	private boolean isOutOfRange(SearchTableCell cell) {
		return cell.getViewRowIndex() < 0;
	}
	
}
