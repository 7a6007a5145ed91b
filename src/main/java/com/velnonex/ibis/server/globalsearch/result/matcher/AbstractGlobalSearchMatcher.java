/*
 * Base for search matchers: keeps the search texts for subclasses, which decide how one text
 * matches them.
 */
package com.velnonex.ibis.server.globalsearch.result.matcher;

public abstract class AbstractGlobalSearchMatcher {

    protected final String[] searchTexts;

    AbstractGlobalSearchMatcher(String[] searchTexts) {
        this.searchTexts = searchTexts;
    }

    public abstract boolean match(String text);

}
