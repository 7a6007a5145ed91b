/*
 * Status bar that holds one TotalSearchResultsInfo and forwards text to it through update.
 */
package com.velnonex.ibis.configuration.globalsearch;

import com.velnonex.ibis.configuration.utils.StatusLineBar;

import javax.swing.BorderFactory;

/**
 * status bar for GlobalSearch with configurable content
 *
 */
class TotalSearchResultsStatusLineBar extends StatusLineBar {

    TotalSearchResultsInfo info;

    TotalSearchResultsStatusLineBar() {
        setBorder(BorderFactory.createEmptyBorder());
    }

    /**
     * The info field is assigned only here. Calling update before this method has run dereferences
     * a null field.
     */
    @Override
    protected void appendInfoToStatusLineBar() {
        info = new TotalSearchResultsInfo();
        info.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        info.setVisible(true);
        add(info);
    }

    void update(final String text) {
        info.setValue(text);
    }
}
