package com.velnonex.ibis.server.datafacade.cache.removal;

/**
 * Binds one target to a swappable LimitStrategy, so callers can trim it without knowing its type.
 */
public interface LimiterContext {

    /**
     * limits number of entries to maxEntries
     *
     * @param maxEntries number of entries in target after method call
     */
    void limitEntries(int maxEntries);

    /**
     * returns the {@link LimitStrategy} currently used
     * @return LimitStrategy
     */
    LimitStrategy getStrategy();

    /**
     * sets the {@link LimitStrategy}
     * used
     * @param strategy LimitStrategy to use
     */
    void setStrategy(LimitStrategy strategy);
}
