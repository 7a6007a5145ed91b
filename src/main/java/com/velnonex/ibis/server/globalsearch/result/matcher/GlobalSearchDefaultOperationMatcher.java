/*
 * Accepts a text that contains the first search text, ignoring case; "ord" matches "OrderId".
 */
package com.velnonex.ibis.server.globalsearch.result.matcher;

import com.velnonex.ibis.utils.IBISTracer;

import org.apache.commons.lang3.StringUtils;

/**
 * Used to do global search based on the default (contains) search operation
 * 
 */
public class GlobalSearchDefaultOperationMatcher extends AbstractGlobalSearchMatcher {

    private static final IBISTracer TRACER = IBISTracer.getTracer(GlobalSearchDefaultOperationMatcher.class);

    public GlobalSearchDefaultOperationMatcher(String[] searchTexts) {
        super(searchTexts);
    }

    @Override
    public boolean match(String text) {
        // Only the first search text is used and any others are ignored; an empty array throws
        // ArrayIndexOutOfBoundsException. A null text gives false.
        final String searchText = searchTexts[0];
        TRACER.debugf(" Default global search operation for : %s in text : %s ", searchText, text);
        return StringUtils.containsIgnoreCase(text, searchText);
    }
}
