/*
 * Accepts a text equal to the first search text, ignoring case: "orderid" matches "OrderId" but
 * not "OrderIds".
 */
package com.velnonex.ibis.server.globalsearch.result.matcher;

import com.velnonex.ibis.utils.IBISTracer;

import org.apache.commons.lang3.StringUtils;

/**
 * Used to do global search based on exact match/equals operation
 * 
 */
public class GlobalSearchExactOperationMatcher extends AbstractGlobalSearchMatcher {

    private static final IBISTracer TRACER = IBISTracer.getTracer(GlobalSearchExactOperationMatcher.class);

    public GlobalSearchExactOperationMatcher(String[] searchTexts) {
        super(searchTexts);
    }

    @Override
    public boolean match(String text) {
        TRACER.debugf(" Global search with exact match operator");
        final String searchText = searchTexts[0];
        TRACER.debugf( "Exact match search for : %s in text : %s", searchText, text);
        // Only the first search text counts; StringUtils.equalsIgnoreCase treats two nulls as
        // equal, so a null text matches a null first search text.
        return StringUtils.equalsIgnoreCase(text, searchText);

    }
}
