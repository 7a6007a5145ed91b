package com.velnonex.ibis.server.cache;

/**
 * Marker interface that should be used by all CacheManagerListeners.
 *
 */
public interface CacheManagerListener {

}
