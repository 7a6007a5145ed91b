package com.velnonex.ibis.server.cache.configuration;

/**
 * The TransactionMode describes the transaction level for the cache
 */
public enum TransactionMode {
    /** the cache is non transactional */
    NONE,
    /** the cache uses pessimistic locking */
    PESSIMISTIC,
    /** the cache uses optimistic locking */
    OPTIMISTIC;

    /**
     * Both PESSIMISTIC and OPTIMISTIC count as transactional. NONE is the builder default.
     */
    public boolean isTransactional(){
        return this != NONE;
    }
}
