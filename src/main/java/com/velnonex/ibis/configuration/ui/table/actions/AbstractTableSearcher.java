package com.velnonex.ibis.configuration.ui.table.actions;

import com.velnonex.ibis.configuration.ui.quickfind.WildCardStringFinder;
import com.velnonex.ibis.configuration.ui.table.BaseTable;
import com.velnonex.ibis.utils.StringUtil;

import java.util.Optional;

/**
 * Shared logic for searching a table cell by cell; subclasses decide the direction. All row and
 * column indexes are view indexes.
 */
public abstract class AbstractTableSearcher {

	/**
	 * @see WildCardStringFinder
	 */
	private final WildCardStringFinder wildCardStringFinder = new WildCardStringFinder();
	
	private final SearchTableCell startCell;
	private final String searchValue;
	private final SearchRowsAction searchRowsAction;
	
	
	AbstractTableSearcher(SearchTableCell startCell, String searchValue, SearchRowsAction searchRowsAction) {
		this.startCell = startCell;
		this.searchValue = searchValue;
		this.searchRowsAction = searchRowsAction;
	}
	
	/**
	 * Performs a search in the table, starting from the {@link #startCell}
	 * 
	 * @return not empty {@link Optional} with the matching cell or the
	 *         reached stop cell. Else empty.
	 */
	public abstract Optional<SearchTableCell> findSearchValueInTable();

	protected SearchTableCell getStartCell() {
		return startCell;
	}
	
	protected int getColumnCount() {
		return getBaseTable().getColumnCount();
	}
	
	protected int getRowCount() {
		return getBaseTable().getRowCount();
	}
	
	/**
	 * @return cell which is selected by end-user
	 */
	protected SearchTableCell getSelectedCell() {
		int viewRowIndex = getBaseTable().getSelectedRow();
		int viewColumnRowIndex = getBaseTable().getSelectedColumn();
		// JTable returns -1 for row and column when nothing is selected, so the returned cell may
		// hold -1 indexes.
		return new SearchTableCell(viewRowIndex, viewColumnRowIndex);
	}
	
	/**
	 * @param viewRowIndex row to search in
	 * @param viewColumnIndex column to search in
	 * @param stopCell if the search value can't be found and this cell is the stop cell, the stop cell is returned
	 * @return {@link Optional} with matching cell if search value is found, or the stop cell if it is reached. Else empty.
	 */
	protected Optional<SearchTableCell> findSearchValueInCell(int viewRowIndex, int viewColumnIndex, SearchTableCell stopCell) {
		// Excluded columns return empty before the stop check, so a stop cell in an excluded
		// column is never returned and cannot end a search.
		if(!shouldSearchColumn(viewColumnIndex)) {
			return Optional.empty();
		}
		SearchTableCell tableCell = new SearchTableCell(viewRowIndex, viewColumnIndex);
		String cellContent = getCellContentForSearch(viewRowIndex, viewColumnIndex);
		if (isMatchingValue(cellContent)) {
			return Optional.of(tableCell);
		} else if(tableCell.equals(stopCell)) {
			return Optional.of(stopCell);
		} else {
			return Optional.empty();
		}
	}
	
	private String getCellContentForSearch(int viewRowIndex, int viewColumnIndex) {
		return searchRowsAction.getCellContentForSearch(viewRowIndex, viewColumnIndex);
	}
	
	private boolean isMatchingValue(String cellContent ) {
		// A null search value, or cell content that StringUtil.isNotSet reports as unset, never
		// matches.
		if (getSearchValue() != null && !StringUtil.isNotSet(cellContent)) {
			// Both sides are lower-cased, so the wildcard match ignores case.
			String cellValue = cellContent.toLowerCase();
			String lowerCaseSearchValue = getSearchValue().toLowerCase();

			return wildCardStringFinder.isStringMatching(cellValue, lowerCaseSearchValue, false);
		}
		return false;
	}
	
	private boolean shouldSearchColumn(int columnIndex) {
		return searchRowsAction.shouldSearchColumn(columnIndex);
	}

	protected BaseTable getBaseTable() {
		return searchRowsAction.getBaseTable();
	}
	
	private String getSearchValue() {
		return searchValue;
	}

}
