package com.velnonex.ibis.server.datafacade.cache.removal;

import com.velnonex.ibis.server.cache.Cache;
import com.velnonex.ibis.server.datafacade.binarystore.BinaryStore;

/**
 * One removal policy covers both target kinds, so a single strategy object can serve CacheLimiter
 * and BinaryStoreLimiter alike.
 */
public interface LimitStrategy {

    /**
     * limits number of entries to maxEntries
     *
     * @param cache as {@link Cache}
     * @param maxEntries number of entries in cache after method call
     */
    void limitCache(Cache<?> cache, int maxEntries);

    /**
     * limits number of entries to maxEntries
     *
     * @param binaryStore as {@link BinaryStore}
     * @param maxEntries number of entries in binary store after method call
     */
    void limitBinaryStore(BinaryStore binaryStore, int maxEntries);
}
