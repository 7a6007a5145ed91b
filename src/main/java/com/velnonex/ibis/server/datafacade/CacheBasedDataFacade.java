package com.velnonex.ibis.server.datafacade;

import com.velnonex.ibis.server.cache.CacheManager;

/**
 * Implemented by facades whose data is held through a CacheManager.
 */
public interface CacheBasedDataFacade {

   /**
    * returns the cache manager for the given data facade.
    * @return cache manager
    */
   CacheManager getCacheManager();

   /**
    * clears the data facade of cached values.
    */
   void clear();
}
