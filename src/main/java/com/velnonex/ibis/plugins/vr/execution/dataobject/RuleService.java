/*
 * Immutable pair of a rule service's title and version feed URL, both set once in the constructor.
 */
package com.velnonex.ibis.plugins.vr.execution.dataobject;

/**
 * A rule service entry of the execution server's atom feed: its title and the url of its version feed.
 */
public class RuleService {

    private final String url;
    private final String title;

    /**
     * The URL comes first and the title second; since both are strings, swapping them still
     * compiles.
     */
    public RuleService(String url, String title) {
        this.url = url;
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }
}
