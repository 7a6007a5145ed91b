/*
 * Base for cache-backed data facades. Subclasses obtain their caches through
 * getCacheAndAddToCachesList, which both fetches each cache from the cache manager and records it.
 * clear() then empties every recorded cache and every store in binaryStores.
 */
package com.velnonex.ibis.server.datafacade.cache;

import com.velnonex.ibis.server.cache.Cache;
import com.velnonex.ibis.server.cache.CacheManager;
import com.velnonex.ibis.server.cache.configuration.CacheConfiguration;
import com.velnonex.ibis.server.datafacade.CacheBasedDataFacade;
import com.velnonex.ibis.server.datafacade.binarystore.BinaryStore;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Abstract base class which might be extended by other caching based data facades.
 */
public abstract class AbstractDataCacheFacade implements CacheBasedDataFacade {

    protected final CacheManager cm;
    protected final List<Cache<?>> caches;
    protected final Set<BinaryStore> binaryStores;


    protected AbstractDataCacheFacade(final CacheManager cacheManager) {
        cm = cacheManager;
        caches = new ArrayList<Cache<?>>();
        binaryStores = new HashSet<BinaryStore>();
    }


    /**
     * A cache fetched straight from cm rather than through this method is not in caches, so
     * clear() does not empty it.
     */
    protected <T> Cache<T> getCacheAndAddToCachesList(final CacheConfiguration<T> cacheConfig) {
        Cache<T> cache = cm.getCache(cacheConfig);
        caches.add(cache);
        return cache;
    }


    @Override
    public CacheManager getCacheManager() {
        return cm;
    }


    /**
     * Returns all caches of this instance. Does never return null.
     */
    public List<Cache<?>> getCaches() {
        return caches;
    }


    @Override
    public void clear() {
        for (Cache<?> cache : getCaches()) {
            cache.clear();
        }

        // binaryStores starts empty, so clear() touches only caches unless a subclass adds stores.
        for (BinaryStore binaryStore : binaryStores) {
            binaryStore.clear();
        }
    }
}
