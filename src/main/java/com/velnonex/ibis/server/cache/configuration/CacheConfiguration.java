/*
 * Immutable, serializable snapshot of one cache's settings that only exposes getters. The
 * constructor is package-private, so instances come from CacheConfigurationBuilder.build(). That
 * method runs validate() first and replaces a null transaction mode with NONE and a null locking
 * mode with READ_COMMITTED. Time values arrive already converted to milliseconds.
 */
package com.velnonex.ibis.server.cache.configuration;

import java.io.Serializable;

public class CacheConfiguration<T> implements Serializable {

    private final String name;
    private final Class<T> valueClass;
    private final CacheMode cacheMode;
    private final PersistenceMode persistenceMode;
    private final TransactionMode transactionMode;
    private final LockingMode lockingMode;
    /**
     * Stays 0 when the builder's numOwners() is never called.
     */
    private final int numOwners;
    /**
     * Lifespan in milliseconds, converted by enableL1(). For example, enableL1(10, SECONDS) stores
     * 10000. It stays 0 if L1 was never enabled.
     */
    private final long l1Lifespan;
    /**
     * Taken from the builder's storePreload flag, which only enablePreload() sets.
     */
    private final boolean preloadData;
    private final boolean eventing;
    /**
     * Can only be true when eventing is true, because validate() rejects it otherwise. Eventing
     * itself is rejected for asynchronous cache modes.
     */
    private final boolean eventingSynchronous;
    /**
     * Defaults to -1 in the builder. The builder's own documentation states that 0 means no
     * in-memory cache and -1 means unbounded.
     */
    private final int maxEntriesInMemory;
    /**
     * Stored in milliseconds. For example, enableExpiration(5, MINUTES) gives 300000. The value
     * stays -1 when enableExpiration() was never called.
     */
    private final long expiration;

    CacheConfiguration(String name, Class<T> valueClass, CacheMode cacheMode, PersistenceMode persistenceMode, TransactionMode transactionMode,
                            LockingMode lockingMode, int numOwners, long l1Lifespan, boolean preloadData, boolean eventing, boolean eventingSynchronous,
                            int maxEntriesInMemory, long expiration) {
        this.name = name;
        this.valueClass = valueClass;
        this.cacheMode = cacheMode;
        this.persistenceMode = persistenceMode;
        this.transactionMode = transactionMode;
        this.lockingMode = lockingMode;
        this.numOwners = numOwners;
        this.l1Lifespan = l1Lifespan;
        this.preloadData = preloadData;
        this.eventing = eventing;
        this.eventingSynchronous = eventingSynchronous;
        this.maxEntriesInMemory = maxEntriesInMemory;
        this.expiration = expiration;
    }

    public String getName() {
        return name;
    }

    public Class<T> getValueClass() {
        return valueClass;
    }

    public CacheMode getCacheMode() {
        return cacheMode;
    }

    public PersistenceMode getPersistenceMode() {
        return persistenceMode;
    }

    public TransactionMode getTransactionMode() {
        return transactionMode;
    }

    public LockingMode getLockingMode() {
        return lockingMode;
    }

    public int getNumOwners() {
        return numOwners;
    }

    public long getL1Lifespan() {
        return l1Lifespan;
    }

    public boolean isPreloadData() {
        return preloadData;
    }

    public boolean isEventing() {
        return eventing;
    }

    public boolean isEventingSynchronous() {
        return eventingSynchronous;
    }

    public int getMaxEntriesInMemory() {
        return maxEntriesInMemory;
    }

    public long getExpiration() {
        return expiration;
    }

    @Override
    public String toString() {
        // Prints all thirteen fields in their declaration order.
        return "CacheConfiguration{" +
                "name=" + name +
                ", valueClass=" + valueClass +
                ", cacheMode=" + cacheMode +
                ", persistenceMode=" + persistenceMode +
                ", transactionMode=" + transactionMode +
                ", lockingMode=" + lockingMode +
                ", numOwners=" + numOwners +
                ", l1Lifespan=" + l1Lifespan +
                ", preloadData=" + preloadData +
                ", eventing=" + eventing +
                ", eventingSynchronous=" + eventingSynchronous +
                ", maxEntriesInMemory=" + maxEntriesInMemory +
                ", expiration=" + expiration +
                '}';
    }

}
