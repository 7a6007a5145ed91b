/*
 * Ties one fixed cache to a replaceable LimitStrategy: limitEntries passes the cache and the cap
 * to the strategy's cache method, and setStrategy changes which strategy later calls use.
 */
package com.velnonex.ibis.server.datafacade.cache.removal;

import com.velnonex.ibis.server.cache.Cache;

public class CacheLimiter implements LimiterContext {
    private final Cache<?> cache;
    private LimitStrategy strategy;

    public CacheLimiter(Cache<?> cache, LimitStrategy strategy) {
        this.cache = cache;
        this.strategy = strategy;
    }

    @Override
    public void limitEntries(int maxEntries) {
        strategy.limitCache(cache, maxEntries);
    }

    @Override
    public LimitStrategy getStrategy() {
        return strategy;
    }

    @Override
    public void setStrategy(LimitStrategy strategy) {
        this.strategy = strategy;
    }
}
