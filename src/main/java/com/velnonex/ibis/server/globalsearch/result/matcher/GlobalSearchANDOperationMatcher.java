/*
 * Accepts a text only when it contains every search text, ignoring case; texts {"cust","id"}
 * accept "CustomerId" but reject "CustomerName".
 */
package com.velnonex.ibis.server.globalsearch.result.matcher;

import com.velnonex.ibis.utils.IBISTracer;

import org.apache.commons.lang3.StringUtils;

/**
 * Used to do global search based on AND search operation
 * 
 */
public class GlobalSearchANDOperationMatcher extends AbstractGlobalSearchMatcher {

    private static final IBISTracer TRACER = IBISTracer.getTracer(GlobalSearchANDOperationMatcher.class);

    public GlobalSearchANDOperationMatcher(String[] searchTexts) {
        super(searchTexts);
    }

    @Override
    public boolean match(String text) {
        TRACER.debugf(" Global search with AND operator");
        boolean matches = false;
        // The loop stops at the first search text that is not found; with an empty array it never
        // runs and the result stays false. A null text contains nothing, so it is rejected.
        for (int i = 0; i < searchTexts.length; i++) {
            if (StringUtils.containsIgnoreCase(text, searchTexts[i])) {
                matches = true;
            } else {
                TRACER.debugf(" Did not find match for : %s in text : %s ", searchTexts[i], text);
                matches = false;
                break;
            }
        }
        return matches;
    }
}
