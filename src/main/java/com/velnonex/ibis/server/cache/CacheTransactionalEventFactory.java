/*
 * Creates transactional event objects for a cache key, either for a changed value or for a
 * removal.
 */
package com.velnonex.ibis.server.cache;

public interface CacheTransactionalEventFactory<T> {
  public CacheTransactionalEvent getModificationEventInstance(CacheKey key, T value);
  public CacheTransactionalEvent getRemoveEventInstance(CacheKey key);

}
