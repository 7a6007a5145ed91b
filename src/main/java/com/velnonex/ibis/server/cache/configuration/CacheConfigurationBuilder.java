package com.velnonex.ibis.server.cache.configuration;

import com.google.re2j.Matcher;
import com.google.re2j.Pattern;
import com.velnonex.ibis.utils.IBISTracer;

import java.util.concurrent.TimeUnit;

/**
 * The CacheConfigurationBuilder is used to assemble a {@link CacheConfiguration} step by step.
 *
 * @param <T> the value type of the cache
 */
public class CacheConfigurationBuilder<T> implements ConfigurationBuilder<CacheConfiguration> {

    /**
     * Type comment: Every setter returns this for chaining. Only cacheName checks its argument
     * right away; everything else is checked in validate().
     */
    private static final IBISTracer Tracer = IBISTracer.getTracer(CacheConfigurationBuilder.class);

    private String name;
    private Class<T> valueClass;
    private CacheMode cacheMode;
    private PersistenceMode persistenceMode = PersistenceMode.NONE;
    private TransactionMode transactionMode = TransactionMode.NONE;
    private LockingMode lockingMode = LockingMode.READ_COMMITTED;
    private int numOwners;
    private long l1Lifespan;
    private boolean storePreload;
    private boolean eventing;
    private boolean eventingSynchronous;
    /**
     * -1 means unbounded, as documented on maxEntriesInMemory.
     */
    private int maxEntriesInMemory = -1;
    /**
     * -1 when expiration is not enabled. enableExpiration replaces it with milliseconds.
     */
    private long expiration = -1;
    private final static int MAX_LENGTH_CACHE_TABLE_NAME = 30;

    /**
     * the name of the cache
     *
     * @param name Cache name
     * @return this builder
     */
    public CacheConfigurationBuilder<T> cacheName(String name) {
        // Null is rejected here, so validate() only sees a null name when cacheName was never
        // called.
        if (name == null) {
            throw new NullPointerException("name");
        }
        // the name plus 5 further chars must not exceed 30 chars

        if (name.length()  + 5 > 30) {
            // Up to 25 chars passes, so "ABCDEFGHIJKLMNOPQRSTUVWXY" (25) is accepted and a 26-char
            // name is rejected.
            throw new IllegalArgumentException(
                    "Illegal cache config; cache name too long: '" +
                    name +
                    "' (must not exceed 25 chars)");
        }
        // no small letters are allowed
        Pattern pattern =
                Pattern.compile(".*[a-z].*");
        // Only ASCII a to z are rejected. Digits, underscores and other characters pass, so
        // "MY_CACHE_1" is accepted and "My_Cache" is not.
        Matcher matcher = pattern.matcher(name);
        if (matcher.matches()) {
            throw new IllegalArgumentException(
                    "Illegal cache config; cache name must not contain small letters: " + name);
        }

        this.name = name;
        return this;
    }

    /**
     * sets the value class of the cache
     * @param valueClass the value class
     * @return this builder
     */
    public CacheConfigurationBuilder<T> valueClass(Class<T> valueClass) {
        this.valueClass = valueClass;
        return this;
    }

    /**
     * sets the cache mode for this cache
     *
     * @param cacheMode The {@link CacheMode} to be used
     * @return this builder
     */
    public CacheConfigurationBuilder<T> cacheMode(CacheMode cacheMode) {
        this.cacheMode = cacheMode;
        return this;
    }

    /**
     * sets the {@link PersistenceMode} for this cache
     *
     * @param persistenceMode The mode to be used
     * @return this builder
     */
    public CacheConfigurationBuilder<T> persistenceMode(PersistenceMode persistenceMode) {
        this.persistenceMode = persistenceMode;
        return this;
    }

    /**
     * sets the {@link TransactionMode} for this cache
     *
     * @param transactionMode The mode to be used
     * @return this builder
     */
    public CacheConfigurationBuilder<T> transactionMode(TransactionMode transactionMode) {
        this.transactionMode = transactionMode;
        return this;
    }

    /**
     * sets the {@link LockingMode} for this cache
     *
     * @param lockingMode The mode to be used
     * @return this builder
     */
    public CacheConfigurationBuilder<T> lockingMode(LockingMode lockingMode) {
        this.lockingMode = lockingMode;
        return this;
    }

    /**
     * sets the number of owners for this cache
     *
     * @param numOwners number of owners
     * @return this builder
     */
    public CacheConfigurationBuilder<T> numOwners(int numOwners) {
        this.numOwners = numOwners;
        return this;
    }

    /**
     * sets the maximum elements which can be hold in memory.
     *
     * @param maxEntries The maximum number of entries to keep in memory cache. 0 equals no in memory
     * cache, -1 unbounded in memory cache
     * @return this builder
     */
    public CacheConfigurationBuilder<T> maxEntriesInMemory(int maxEntries) {
        this.maxEntriesInMemory = maxEntries;
        return this;
    }

    /**
     * enables the Level 1 Cache for this cache configuration. L1 only works for distributed caches.
     *
     * @param lifespan The lifespan of Elements inside the cache
     * @param timeUnit the time unit of the lifespan parameter
     * @return this builder
     */
    public CacheConfigurationBuilder<T> enableL1(long lifespan, TimeUnit timeUnit) {
        // Converted to milliseconds, e.g. 2 MINUTES gives 120000. TimeUnit saturates at
        // Long.MAX_VALUE on overflow. A null unit throws NullPointerException.
        this.l1Lifespan = timeUnit.toMillis(lifespan);
        return this;
    }

    /**
     * enables eventing for this cache.
     * Only valid for sync caches!
     *
     * @return this builder
     */
    public CacheConfigurationBuilder<T> enableEventing() {
        this.eventing = true;
        return this;
    }

    /**
     * sets whether events are invoked synchronously. Requires eventing to be enabled.
     *
     * @param eventingSynchronous true to invoke events synchronously
     * @return this builder
     */
    public CacheConfigurationBuilder<T> eventingSynchronous(boolean eventingSynchronous) {
        this.eventingSynchronous = eventingSynchronous;
        return this;
    }

    /**
     * Configures expiration for this cache.
     *
     * @param expirationTime the Expiration time for Elements of this cache.
     * @param timeUnit the time unit of the expirationTime parameter
     * @return this builder
     */
    public CacheConfigurationBuilder<T> enableExpiration(long expirationTime, TimeUnit timeUnit) {
        // Converted the same way as the L1 lifespan, e.g. 30 SECONDS gives 30000.
        this.expiration = timeUnit.toMillis(expirationTime);
        return this;
    }

    /**
     * enables preloading of the cache data.
     *
     * @return this builder
     */
    public CacheConfigurationBuilder<T> enablePreload() {
        this.storePreload = true;
        return this;
    }

    @Override
    public void validate() {
        if (name == null) {
            throw new ConfigurationException("Cache name must not be null.");
        }
        if (valueClass == null) {
            throw new ConfigurationException("Value class must not be null.");
        }
        // Must be checked before the eventing and L1 checks, which call methods on cacheMode.
        if (cacheMode == null) {
            throw new ConfigurationException("Cache mode not set.");
        }
        if (eventing && cacheMode.isAsynchronous()) {
            throw new ConfigurationException("Eventing is only supported for sync caches.");
        }
        // Synchronous eventing needs enableEventing() to have been called first.
        if (!eventing && eventingSynchronous) {
            throw new ConfigurationException("EventingSynchronous cannot be set if Eventing is not enabled.");
        }
        // Only a warning. A non-distributed cache with an L1 lifespan is still built.
        if (l1Lifespan > 0 && !cacheMode.isDistributed()) {
            Tracer.warn("Enabling L1 only works for distributed caches.");
        }
    }

    @Override
    public CacheConfiguration<T> build() {
        // build() always validates first, so it throws ConfigurationException on a bad state.
        validate();
        // Null transaction and locking modes fall back to their defaults. A null persistence mode
        // is passed through unchanged.
        return new CacheConfiguration<>(name, valueClass, cacheMode, persistenceMode, transactionMode == null ? TransactionMode.NONE : transactionMode,
                lockingMode == null ? LockingMode.READ_COMMITTED : lockingMode, numOwners, l1Lifespan, storePreload, eventing, eventingSynchronous, maxEntriesInMemory, expiration);
    }

}
