/*
 * Runs forward and backward searches over a list with a wrap-around searcher. searchForward and
 * searchBackward ignore values that StringUtil.isSet rejects. Each builds a searcher that starts
 * one row past the selection in its direction and gets the search value and the list from this
 * action. On a hit, searchList selects the row and scrolls it into view. A miss (-1) leaves the
 * selection as it is.
 */
package com.velnonex.ibis.configuration.ui.list.actions;

import com.velnonex.ibis.configuration.ui.AbstractSearchAction;
import com.velnonex.ibis.configuration.ui.list.AbstractBaseList;
import com.velnonex.ibis.utils.StringUtil;

/**
 * <p>
 * The search list entries action is used to search distinct values in a list
 * </p>
 *
 */
public abstract class SearchListEntriesAction extends AbstractSearchAction {

    @Override
    public void searchForward(final String searchValue) {
        if (StringUtil.isSet(searchValue)) {        	
            searchList(getForwardListSearcher(searchValue));
        }
    }

    @Override
    public void searchBackward(final String searchValue) {
        if (StringUtil.isSet(searchValue)) {
            searchList(getBackwardListSearcher(searchValue));
        }
    }

    private void searchList(final AbstractListSearcher searcher) {
        int rowIndex = searcher.findSearchValueInList();
        if (rowIndex >= 0) {
            getBaseList().setSelectedIndex(rowIndex);
            getBaseList().ensureIndexIsVisible(rowIndex);
        }
    }

    public AbstractBaseList<?> getBaseList() {
        // Assumes the decorated component is an AbstractBaseList; any other component fails the
        // cast.
        return (AbstractBaseList<?>) getDecoratedComponent();
    }

    public ForwardListSearcher getForwardListSearcher(final String searchValue) {
        int rowIdx = getBaseList().getSelectedIndex();
        if (rowIdx < 0) {
            rowIdx = getFirstEntry();
        }
        // Example: with nothing selected the start is 1, so the first pass skips row 0 and the
        // wrap pass checks it.
        rowIdx = rowIdx + 1;
        // The anonymous subclass keeps searchValue and reads the list through this action each
        // time.
        return new ForwardListSearcher(rowIdx) {

            @Override
            public String getSearchValue() {
                return searchValue;
            }

            @Override
            public AbstractBaseList<?> getBaseList() {
                return SearchListEntriesAction.this.getBaseList();
            }
        };
    }

    public BackwardListSearcher getBackwardListSearcher(final String searchValue) {
        int rowIdx = getBaseList().getSelectedIndex();
        if (rowIdx < 0) {
            // With no selection the start is the last row, and the next line steps it back by one.
            rowIdx = getLastEntry();
        }
        // Example: with 5 entries and no selection the start is 3. With row 0 selected the start
        // is -1, so only the wrap pass from row 4 runs.
        rowIdx = rowIdx - 1;
        return new BackwardListSearcher(rowIdx) {

            @Override
            public String getSearchValue() {
                return searchValue;
            }

            @Override
            public AbstractBaseList<?> getBaseList() {
                return SearchListEntriesAction.this.getBaseList();
            }
        };
    }

    private int getLastEntry() {
        return getBaseList().getEntryCount() - 1;
    }

    private int getFirstEntry() {
        return 0;
    }
}
