/*
 * Stores monitoring queries in one cache keyed by query id. Put, lookup, existence check, remove
 * and clear go straight to that cache.
 */
package com.velnonex.ibis.server.datafacade.cache;

import com.velnonex.ibis.server.cache.Cache;
import com.velnonex.ibis.server.cache.CacheKey;
import com.velnonex.ibis.server.cache.CacheManager;
import com.velnonex.ibis.server.data.MonitoringQuery;
import com.velnonex.ibis.server.datafacade.MonitoringQueriesFacade;

/**
 * Cache implementation of the {@link MonitoringQueriesFacade}.
 */
public class MonitoringQueriesCacheFacade extends AbstractDataCacheFacade implements MonitoringQueriesFacade {

    /**
     * Monitoring queries created with {@link #setQuery(String, MonitoringQuery)}.
     * <p>
     * Cache key = queryId
     */
    private final Cache<MonitoringQuery> monitoringQueriesCache;

    public MonitoringQueriesCacheFacade(CacheManager cm) {
        super(cm);
        this.monitoringQueriesCache = getCacheAndAddToCachesList(CacheConfigurations.MONITORING_QUERIES);
    }

    @Override
    public void setQuery(String queryId, MonitoringQuery query) {
        // Storing a query under an id already in use replaces the earlier query; no lock or
        // transaction is taken.
        monitoringQueriesCache.put(getKey(queryId), query);
    }

    @Override
    public boolean existsQuery(String queryId) {
        return monitoringQueriesCache.containsKey(getKey(queryId));
    }

    @Override
    public MonitoringQuery getQuery(String queryId) {
        return monitoringQueriesCache.get(getKey(queryId));
    }

    @Override
    public void removeQuery(String queryId) {
        monitoringQueriesCache.remove(getKey(queryId));
    }

    /**
     * Every method builds its key here, so the same id always maps to the same kind of CacheKey.
     */
    private CacheKey getKey(String queryId) {
        return CacheKey.cacheKey(queryId);
    }

    @Override
    public void clearQueries() {
        // Empties the whole monitoring queries cache.
        monitoringQueriesCache.clear();
    }

}
