/*
 * Accepts a text that does not contain the first search text, ignoring case: with "tmp", "TmpFile"
 * is rejected and "OrderId" accepted.
 */
package com.velnonex.ibis.server.globalsearch.result.matcher;

import com.velnonex.ibis.utils.IBISTracer;

import org.apache.commons.lang3.StringUtils;

/**
 * Used to do global search based on DOES NOT CONTAIN search operation
 * 
 */
public class GlobalSearchNOTOperationMatcher extends AbstractGlobalSearchMatcher {

    private static final IBISTracer TRACER = IBISTracer.getTracer(GlobalSearchNOTOperationMatcher.class);

    public GlobalSearchNOTOperationMatcher(String[] searchTexts) {
        super(searchTexts);
    }

    @Override
    public boolean match(String text) {
        TRACER.debugf(" Global search with DOES NOT CONTAIN match operator");
        final String searchText = searchTexts[0];
        TRACER.debugf( "Does not contain search for : %s with text : %s", searchText, text);
        // containsIgnoreCase returns false for a null text, so the negation makes a null text
        // match. Search texts after the first are ignored.
        return !StringUtils.containsIgnoreCase(text, searchText);

    }

}
