package com.velnonex.ibis.server.cache.configuration;

/**
 * The CacheManagerMode describes the operation mode for the CacheManager
 */
public enum CacheManagerMode {
    /**
     * The only mode that is not clustered, so CacheManagerConfiguration reports it as offline.
     */
    SINGLE,
    CLUSTER;

    public boolean isClustered() {
        return this == CLUSTER;
    }
}
