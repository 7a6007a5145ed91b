/*
 * Contract for moving the UI to the place where a given search result lives.
 */
package com.velnonex.ibis.configuration.globalsearch;

import com.velnonex.ibis.server.globalsearch.result.GlobalSearchResult;

public interface GlobalSearchNavigation {
    public void navigateToResultLocation(GlobalSearchResult searchResult);
}
