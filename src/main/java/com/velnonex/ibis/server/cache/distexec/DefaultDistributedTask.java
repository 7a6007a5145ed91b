/*
 * Immutable value pairing a cache, a callable and a timeout; only code in this package can
 * construct it, and DefaultDistributedTaskBuilder.build does so.
 */
package com.velnonex.ibis.server.cache.distexec;

import com.velnonex.ibis.server.cache.Cache;

public class DefaultDistributedTask<T> implements DistributedTask<T> {
    private final transient Cache cache;
    private final CacheCallable<T> callable;
    private final long timeout;

    /**
     * Checks run in field order, so a null cache is reported before a null callable; a builder
     * whose callable() was never set reaches here with null and fails.
     */
    DefaultDistributedTask(Cache cache, CacheCallable<T> callable, long timeout) {
        if (cache == null) {
            throw new NullPointerException("cache");
        }
        this.cache = cache;

        if (callable == null) {
            throw new NullPointerException("cacheCallable");
        }
        this.callable = callable;

        // Zero is accepted; executors treat negatives as "keep the default" and skip timeout() for
        // them, so a negative here comes from a direct builder call or the configured default.
        if (timeout < 0) {
            throw new IllegalArgumentException("timeout must be >= 0");
        }
        this.timeout = timeout;
    }

    public Cache getCache() {
        return cache;
    }

    public long getTimeout() {
        return timeout;
    }

    public CacheCallable<T> getCallable() {
        return callable;
    }

    @Override
    public String toString() {
        return "DefaultDistributedTask{" +
                "cache=" + cache +
                ", callable=" + callable +
                ", timeout=" + timeout +
                '}';
    }
}
