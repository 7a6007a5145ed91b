package com.velnonex.ibis.server.globalsearch.result;

/**
 * Represents the global search result for repository
 * 
 */
public class RepositoryResult extends GlobalSearchResult {

    private String path;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {

        // The path is interned, so a null path throws NullPointerException.
        this.path = path.intern();
    }

}
