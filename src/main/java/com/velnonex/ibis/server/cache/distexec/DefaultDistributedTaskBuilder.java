/*
 * Fluent builder for DefaultDistributedTask that starts from the cache manager's configured
 * operation timeout, lets callers replace the callable and timeout in any order, and validates
 * nothing until build.
 */
package com.velnonex.ibis.server.cache.distexec;

import com.velnonex.ibis.server.cache.Cache;

import java.util.concurrent.TimeUnit;

public class DefaultDistributedTaskBuilder<T> implements DistributedTaskBuilder<T> {
    private final Cache<?> cache;
    private long timeout;
    private CacheCallable<T> callable;

    public DefaultDistributedTaskBuilder(Cache<?> cache) {
        this.cache = cache;
        this.timeout = cache.getCacheManager().getConfiguration().getOperationTimeout();
    }

    /**
     * Sets the callable.
     *
     * @param callable the callable.
     * @return the updated DistributedTaskBuilder.
     */
    public DistributedTaskBuilder<T> callable(CacheCallable<T> callable) {
        this.callable = callable;
        return this;
    }

    public DistributedTaskBuilder<T> timeout(long timeout, TimeUnit tu) {
        // Converts to milliseconds with truncation: 90 seconds becomes 90000 and 1500 microseconds
        // becomes 1; huge values saturate at Long.MAX_VALUE rather than overflow.
        this.timeout = TimeUnit.MILLISECONDS.convert(timeout, tu);
        return this;
    }

    public DistributedTask<T> build() {
        // A null callable or negative timeout surfaces here as the constructor's exception, not
        // when it was set.
        return new DefaultDistributedTask<T>(cache, callable, timeout);
    }

    @Override
    public String toString() {
        return "DefaultDistributedTaskBuilder{" +
                "cache=" + cache +
                ", timeout=" + timeout +
                ", callable=" + callable +
                '}';
    }
}
