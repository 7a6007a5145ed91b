/*
 * Accepts a text that contains at least one search text, ignoring case; texts {"cust","ord"}
 * accept "OrderId" and reject "Amount".
 */
package com.velnonex.ibis.server.globalsearch.result.matcher;

import com.velnonex.ibis.utils.IBISTracer;

import org.apache.commons.lang3.StringUtils;

/**
 * Used to do global search based on OR search operation
 * 
 */
public class GlobalSearchOROperationMatcher extends AbstractGlobalSearchMatcher {

    private static final IBISTracer TRACER = IBISTracer.getTracer(GlobalSearchExactOperationMatcher.class);

    public GlobalSearchOROperationMatcher(String[] searchTexts) {
        super(searchTexts);
    }

    @Override
    public boolean match(String text) {
        TRACER.debugf(" Global search with OR operator");
        boolean matches = false;
        // The loop ends at the first search text found; an empty array or a null text leaves the
        // result false.
        for (int i = 0; i < searchTexts.length; i++) {
            if (StringUtils.containsIgnoreCase(text, searchTexts[i])) {
                matches = true;
            }
            if (matches) {
                break;
            }
        }
        return matches;
    }
}
