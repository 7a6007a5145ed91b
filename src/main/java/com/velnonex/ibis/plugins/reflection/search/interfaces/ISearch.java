package com.velnonex.ibis.plugins.reflection.search.interfaces;

import java.util.Vector;

public interface ISearch
{
    /**
     * Runs the search; results are read afterwards from getResultList().
     */
    void doSearch(String pattern);

    /**
     * Aborts the search
     */
    void abortSearch();

    /**
     * Returns the result list of the search
     */
    Vector<Object> getResultList();
}
