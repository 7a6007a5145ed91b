/*
 * Runs one CacheCallable on every cluster node through the cache manager's executor service and
 * offers three ways to consume the per-node futures: return them, wait and log failures, or wait
 * and throw on the first failure. Each call builds a fresh task, so one executor can be reused.
 * The timeout is applied only when non-negative; otherwise the builder keeps the configured
 * operation timeout.
 */
package com.velnonex.ibis.server.cache.distexec;

import com.velnonex.ibis.server.cache.CacheManager;
import com.velnonex.ibis.utils.IBISTracer;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

public class OnClusterExecutor<T> {
    private static final IBISTracer Tracer = IBISTracer.getTracer(OnClusterExecutor.class);

    private final CacheCallable<T> callable;
    private final CacheManager cacheManager;
    /**
     * In minutes; the two-argument constructor stores -1, and any negative value means the builder
     * default is kept.
     */
    private final long timeoutMinutes;

    public OnClusterExecutor(CacheCallable<T> callable, CacheManager cacheManager) {
        this(callable, cacheManager, -1);
    }

    public OnClusterExecutor(CacheCallable<T> callable, CacheManager cacheManager, long timeoutMinutes) {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("OnClusterExecutor: timeoutMinutes=" + timeoutMinutes);
        }

        this.callable = callable;
        this.cacheManager = cacheManager;
        this.timeoutMinutes = timeoutMinutes;
    }

    /**
     * Executes the given callable on all nodes of the cluster
     * and returns the futures of the tasks.
     *
     * @return the futures of the operation, one per node
     */
    public List<CompletableFuture<T>> executeEverywhere() {
        Tracer.debug("executeEverywhere:");
        List<CompletableFuture<T>> results = executeEverywhereInternal();

        if(Tracer.isDebugEnabled()) {
            Tracer.debug("executeEverywhere: results.size() = " + results.size());
        }

        return results;
    }

    public void executeEverywhereIgnoreErrors() {
        executeEverywhereIgnoreErrors("Error while executeEverywhereIgnoreErrors:");
    }

    public void executeEverywhereIgnoreErrors(String... errorString) {
        Tracer.debug("executeEverywhereIgnoreErrors:");
        List<CompletableFuture<T>> results;
        try {
            results = executeEverywhereInternal();
        } catch (Exception ex) {
            // If submission itself fails there are no futures, so the error is logged and nothing
            // is awaited.
            Tracer.error(errorString, ex);
            return;
        }
        // Waits on every future in list order, logging each failure and continuing, so one failing
        // node does not stop the wait for the others.
        for (CompletableFuture<T> result : results) {
            try {
                result.get();
            } catch (Exception ex) {
                // The message parts are joined with no separator, e.g. {"a", "b"} logs as "ab".
                Tracer.error(StringUtils.join(errorString, ""), ex);
            }
        }
        Tracer.debug("executeEverywhereIgnoreErrors:end");
    }

    public void executeEverywhereNoResultFailFast() throws ExecutionException, InterruptedException {
        Tracer.debug("executeEverywhereNoResultFailFast:");
        List<CompletableFuture<T>> results = executeEverywhereInternal();
        // get throws at the first failed future in list order, so later futures are not awaited
        // and their tasks may still be running.
        for (CompletableFuture<T> result : results) {
            result.get(); // only get for side effect of failing fast
        }
        Tracer.debug("executeEverywhereNoResultFailFast:end");
    }

    private List<CompletableFuture<T>> executeEverywhereInternal() {
        DistributedExecutorService executorService = cacheManager.getExecutorService();

        // build a new task including all options and callable on cluster
        // execute callable on all nodes in cluster
        DistributedTaskBuilder<T> builder = executorService.createDistributedTaskBuilder(callable);
        if (timeoutMinutes >= 0) {
            // For example, timeoutMinutes = 2 becomes 120000 ms inside the builder.
            builder.timeout(timeoutMinutes, TimeUnit.MINUTES);
        }
        return executorService.executeEverywhere(builder.build());
    }
}
