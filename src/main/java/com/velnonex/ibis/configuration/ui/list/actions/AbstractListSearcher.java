package com.velnonex.ibis.configuration.ui.list.actions;

import com.velnonex.ibis.configuration.ui.list.AbstractBaseList;
import com.velnonex.ibis.configuration.ui.quickfind.WildCardStringFinder;

/**
 * <p>
 * Super class for list based search.
 * </p>
 *
 */
public abstract class AbstractListSearcher {

    /**
     * One finder per searcher; every search builds a fresh searcher, so it is not shared between
     * searches.
     */
    private final WildCardStringFinder wildCardStringFinder = new WildCardStringFinder();
    /**
     * Row where the first pass begins. A value before the first row or past the last row counts as
     * out of range, and that pass is skipped.
     */
    private final int startRowIndex;

    /**
     *
     * @param startRowIndex the start index of the searching process
     */
    public AbstractListSearcher(int startRowIndex) {
        this.startRowIndex = startRowIndex;
    }

    /**
     * Perform the search and return the row index of a matching value
     *
     * @return the row index of a matching value otherwise -1
     */
    public abstract int findSearchValueInList();

    /**
     *
     * @return the base list
     */
    public abstract AbstractBaseList<?> getBaseList();

    /**
     *
     * @return the value to search for
     */
    public abstract String getSearchValue();

    /**
     *
     * @return the start row index
     */
    public int getStartRowIndex() {
        return startRowIndex;
    }

    /**
     *
     * @return the number of rows in the list
     */
    public int getRowCount() {
        // The count is read from the list on every call, so it follows entries added or removed
        // during a search.
        return getBaseList().getEntryCount();
    }

    /**
     * Retrieve of the value at the specified row
     *
     * @param rowIndex
     */
    public String getValueAt(int rowIndex) {
        return getBaseList().getEntryValueAt(rowIndex);
    }

    /**
     * Test whether the object contains the search value
     *
     * @param value the value to match with the search value
     *
     * @return true if the given value matches the search value
     */
    protected boolean isMatchingValue(Object value) {
        // A null value or a null search value never matches. Both sides are lowercased, so
        // matching ignores case, and the value is compared through its toString.
        if (getSearchValue() != null && value != null) {
            String currentValue = value.toString().toLowerCase();
            String searchValue = getSearchValue().toLowerCase();

            return wildCardStringFinder.isStringMatching(currentValue, searchValue, false);
        }
        return false;
    }
}
