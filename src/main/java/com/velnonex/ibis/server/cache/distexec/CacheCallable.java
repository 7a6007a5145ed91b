/*
 * Serializable unit of work that runs against a CacheManager, either locally or inside a
 * DistributedTask.
 */
package com.velnonex.ibis.server.cache.distexec;

import com.velnonex.ibis.server.cache.CacheManager;

import java.io.Serializable;

public interface CacheCallable<T> extends Serializable {
    T call(CacheManager cacheManager) throws Exception;
}
