/*
 * Ties one fixed binary store to a replaceable LimitStrategy: limitEntries hands the store and the
 * entry cap to the strategy's binary-store method, and setStrategy changes which strategy every
 * later call uses.
 */
package com.velnonex.ibis.server.datafacade.cache.removal;

import com.velnonex.ibis.server.datafacade.binarystore.BinaryStore;

public class BinaryStoreLimiter implements LimiterContext {
    private final BinaryStore binaryStore;
    private LimitStrategy strategy;

    public BinaryStoreLimiter(BinaryStore binaryStore, LimitStrategy strategy) {
        this.binaryStore = binaryStore;
        this.strategy = strategy;
    }

    @Override
    public void limitEntries(int maxEntries) {
        strategy.limitBinaryStore(binaryStore, maxEntries);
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
