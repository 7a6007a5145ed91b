/*
 * Read-only view of a task: its callable, target cache and timeout.
 */
package com.velnonex.ibis.server.cache.distexec;

import com.velnonex.ibis.server.cache.Cache;

public interface DistributedTask<T> {
    long getTimeout();
    CacheCallable<T> getCallable();
    Cache getCache();
}
