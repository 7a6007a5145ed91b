package com.velnonex.ibis.server.cache.configuration;

/**
 * The LockingMode describes the locking type for the cache.
 */
public enum LockingMode {
    NONE,
    READ_UNCOMMITTED,
    /**
     * The default used by CacheConfigurationBuilder, including when null is passed in.
     */
    READ_COMMITTED,
    REPEATABLE_READ,
    SERIALIZABLE
}
