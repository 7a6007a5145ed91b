/*
 * Wraps a compare info object as a Callable, so its fetch-and-compare can be submitted to an
 * executor and its CompareResponse collected through a Future.
 */
package com.velnonex.ibis.server.compare;

import com.velnonex.ibis.configuration.compare.CompareResponse;

import java.util.concurrent.Callable;

public class CompareCallable implements Callable<CompareResponse> {

    private final AbstractCompareInfo compareInfo;

    public CompareCallable(AbstractCompareInfo compareInfo) {
        this.compareInfo = compareInfo;
    }

    @Override
    public CompareResponse call() throws Exception {
        // Any exception thrown here passes through unchanged; a Future reports it as an
        // ExecutionException.
        return compareInfo.doFetchAndCompare();
    }

}
