/*
 * Holds one cache manager and one cache, set once in the constructor and returned unchanged by the
 * two getters.
 */
package com.velnonex.ibis.server.cache;

public class CacheManagerEvent {
    private final CacheManager cm;
    private final Cache cache;

    public CacheManagerEvent(CacheManager cm, Cache c) {
      this.cache = c;
      this.cm = cm;
    }

    /**
     * Returns the CacheManager
     * @return
     */
    public CacheManager getCacheManager()
    {
      return cm;
    }

    public Cache getCache() {
      return cache;
    }

  }
