/*
 * Matches a text against the first search text read as a wildcard pattern, where '*' stands for
 * any run of characters, including none and line breaks, and case is ignored. The whole text must
 * fit: "cust*id" matches "CustomerId" but not "CustomerIdx".
 */
package com.velnonex.ibis.server.globalsearch.result.matcher;

import com.velnonex.ibis.utils.IBISTracer;

import java.util.regex.Pattern;

/**
 * Used to do global search based on WILDCARD search operation
 * 
 */
public class GlobalSearchWildCardOperationMatcher extends AbstractGlobalSearchMatcher {

    private static final IBISTracer TRACER = IBISTracer.getTracer(GlobalSearchExactOperationMatcher.class);

    public GlobalSearchWildCardOperationMatcher(String[] searchTexts) {
        super(searchTexts);
    }

    @Override
    public boolean match(String text) {
        TRACER.debugf(" Global search with WILD_CARD operator");
        String searchText = searchTexts[0];
        String searchPattern = createSearchPattern(searchText);
        // The pattern is rebuilt and compiled on each call, and a null text is rejected before any
        // matching.
        Pattern regex = Pattern.compile(searchPattern, Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
        return text != null && regex.matcher(text).matches();
    }

    /**
     * Each '*' becomes ".*", e.g. "a*b" becomes "a.*b"; all other characters are quoted to match literally.
     */
    private String createSearchPattern(String searchText) {
        StringBuffer searchPattern = new StringBuffer();
        char[] stringChars = searchText.toCharArray();
        for (int i = 0; i < stringChars.length; i++) {
            if ('*' == stringChars[i]) {
                searchPattern.append(".");
                searchPattern.append(stringChars[i]);
            } else {
                // Each character is quoted on its own, so regex symbols such as '.' or '?' match
                // only themselves; "a.b" becomes \Qa\E\Q.\E\Qb\E.
                searchPattern.append(Pattern.quote(String.valueOf(stringChars[i])));
            }
        }
        return searchPattern.toString();
    }
}
