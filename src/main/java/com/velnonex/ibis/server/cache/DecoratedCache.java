/*
 * Wraps an AbstractCache and forwards each Cache and Lifecycle call to it, adding a fixed set of
 * flags to the calls whose delegate overloads accept them. Flags reach put, putIfAbsent, remove,
 * containsKey, size, isEmpty and the bulk key, entry and value views. Single reads, attributes,
 * move, putAll, clear, locking and transactions go through without them. When no flags were given
 * the set is null, and the delegate receives that null as is.
 */
package com.velnonex.ibis.server.cache;

import com.velnonex.ibis.server.cache.configuration.CacheConfiguration;
import com.velnonex.ibis.server.lifecyle.Lifecycle;
import com.velnonex.ibis.server.lifecyle.LifecycleStatus;
import com.velnonex.ibis.utils.CloseableIterable;

import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

/**
 * A decorator that provides the same functionality as the decorated {@link com.velnonex.ibis.server.cache.AbstractCache}, but allows to add a
 * set of {@link com.velnonex.ibis.server.cache.Cache.Flag}s.
 */
public class DecoratedCache<T> implements Cache<T>, Lifecycle {

  /**
   * Cache that does the actual work; every method here ends in a call on it.
   */
  private final AbstractCache<T> delegate;

  /**
   * Flags passed along with the flag-aware delegate calls; null when the constructor gets no
   * flags.
   */
  protected EnumSet<Cache.Flag> flags;

  public DecoratedCache(AbstractCache<T> delegate, Cache.Flag... flags) {
    this.delegate = delegate;
    // A null or empty array leaves flags null instead of an empty set; duplicate flags collapse
    // inside the EnumSet.
    if (flags != null && flags.length > 0) {
      this.flags = EnumSet.noneOf(Cache.Flag.class);
      this.flags.addAll(Arrays.asList(flags));
    }
  }

  @Override
  public LifecycleStatus getStatus() {
    return delegate.getStatus();
  }

  @Override
  public void start() {
    delegate.start();
  }

  @Override
  public void stop() {
    delegate.stop();
  }

  @Override
  public NodeName getPrimaryOwner(CacheKey key) {
    return delegate.getPrimaryOwner(key);
  }

  @Override
  public boolean isBinaryCache() {
    return delegate.isBinaryCache();
  }

  @Override
  public void addListener(CacheListener<T> tCacheListener) {
    delegate.addListener(tCacheListener);
  }

  @Override
  public void removeListener(CacheListener<T> listeners) {
    delegate.removeListener(listeners);
  }

  @Override
  public CacheConfiguration<T> getCacheConfiguration() {
    return delegate.getCacheConfiguration();
  }

  @Override
  public CacheManager getCacheManager() {
    return delegate.getCacheManager();
  }

  @Override
  public CacheKey generateLocalAffineKey() {
    return delegate.generateLocalAffineKey();
  }

  @Override
  public Transaction begin() throws NotSupportedException, SystemException {
    return delegate.begin();
  }

  @Override
  public void commit() throws RollbackException, HeuristicMixedException, HeuristicRollbackException, SecurityException, IllegalStateException, SystemException {
    delegate.commit();
  }

  @Override
  public void rollback() throws IllegalStateException, SecurityException, SystemException {
    delegate.rollback();
  }

  @Override
  public TransactionManager getTransactionManager() {
    return delegate.getTransactionManager();
  }

  @Override
  public boolean lock(CacheKey... keys) {
    return delegate.lock(keys);
  }

  @Override
  public Cache<T> withFlags(Flag... flagsToAdd) {
    // No requested flags means this decorator already fits, so it is returned itself.
    if (flagsToAdd == null || flagsToAdd.length == 0) {
      return this;
    } else {
      List<Flag> flagsToAddList = Arrays.asList(flagsToAdd);
      // If every requested flag is already present, for example own flags {A, B} and a request for
      // {A}, no new decorator is needed.
      if (flags != null && flags.containsAll(flagsToAddList)) {
        return this;
      }
      if (flags == null) {
        // Without own flags the request goes to the delegate unchanged, so the result carries only
        // the requested flags.
        return delegate.withFlags(flagsToAdd);
      } else {
        // Copying leaves this decorator's set untouched; the union, for example {A} plus {B}
        // giving {A, B}, is handed to the delegate, which builds the result.
        EnumSet<Flag> newFlags = EnumSet.copyOf(flags);
        newFlags.addAll(flagsToAddList);
        return delegate.withFlags(newFlags.toArray(new Flag[newFlags.size()]));
      }
    }
  }

  @Override
  public T put(CacheKey key, T value) {
    // Plain put sends a null attribute array together with this decorator's flags.
    return delegate.put(key, value, null, flags);
  }

  @Override
  public T put(CacheKey key, T value, CacheValueAttribute... attributes) {
    return delegate.put(key, value, attributes, flags);
  }

  @Override
  public T putIfAbsent(CacheKey key, T value) {
    return delegate.putIfAbsent(key, value, flags);
  }

  @Override
  public T move(CacheKey key, Cache<T> targetCache) {
    // Move runs on the delegate without this decorator's flags.
    return delegate.move(key, targetCache);
  }

  @Override
  public Map<String, CacheValueAttribute> getAttributes(CacheKey key) {
    return delegate.getAttributes(key);
  }

  @Override
  public String getAttributeValue(CacheKey key, String attributeName) {
    return delegate.getAttributeValue(key, attributeName);
  }

  @Override
  public CacheValueAttribute setAttributeValue(CacheKey key, CacheValueAttribute attribute) throws CacheMissException {
    return delegate.setAttributeValue(key, attribute);
  }

  //Bulk Read Operations
  @Override
  public Set<CacheKey> keySet() {
    // Each bulk view below is built by the delegate with this decorator's flags, so flags that
    // change which entries are visible apply here.
    return delegate.keySet(flags);
  }

  @Override
  public CloseableIterable<CacheKey> keysIterable() {
    return delegate.keysIterable(flags);
  }

  @Override
  public CloseableIterable<CacheKey> keysIterable(CacheKeyValueFilter<T> cacheKeyValueFilter) {
    return delegate.keysIterable(flags, cacheKeyValueFilter);
  }

  @Override
  public Set<Map.Entry<CacheKey, T>> entrySet() {
    return delegate.entrySet(flags);
  }

  @Override
  public CloseableIterable<Map.Entry<CacheKey, T>> entriesIterable() {
    return delegate.entriesIterable(flags);
  }

  @Override
  public CloseableIterable<Map.Entry<CacheKey, T>> entriesIterable(CacheKeyValueFilter<T> cacheKeyValueFilter) {
    return delegate.entriesIterable(flags, cacheKeyValueFilter);
  }

  @Override
  public Collection<T> values() {
    return delegate.values(flags);
  }

  @Override
  public CloseableIterable<T> valuesIterable() {
    return delegate.valuesIterable(flags);
  }

  @Override
  public CloseableIterable<T> valuesIterable(CacheKeyValueFilter<T> cacheKeyValueFilter) {
    return delegate.valuesIterable(flags, cacheKeyValueFilter);
  }

  //Other getters
  @Override
  public int size() {
    // Size and emptiness are also counted with the flags, keeping them consistent with the bulk
    // views.
    return delegate.size(flags);
  }

  @Override
  public long getModified(CacheKey key) {
    return delegate.getModified(key);
  }

  @Override
  public T getNotNull(CacheKey key) throws CacheMissException {
    return delegate.getNotNull(key);
  }

  @Override
  public boolean isEmpty() {
    return delegate.isEmpty(flags);
  }

  @Override
  public boolean containsKey(Object key) {
    return delegate.containsKey(key, flags);
  }

  @Override
  public boolean containsValue(Object value) {
    return delegate.containsValue(value);
  }

  @Override
  public T get(Object key) {
    // Get uses the delegate's flagless overload, so the flags do not affect single reads.
    return delegate.get(key);
  }

  @Override
  public T remove(Object key) {
    // Remove passes the flags, unlike get.
    return delegate.remove(key, flags);
  }

  @Override
  public void putAll(Map<? extends CacheKey, ? extends T> m) {
    // Bulk writes and clearing reach the delegate without flags.
    delegate.putAll(m);
  }

  @Override
  public void clear() {
    delegate.clear();
  }

  @Override
  public boolean equals(Object o) {
    // Comparison is done by the delegate against o, ignoring this decorator's flags.
    return delegate.equals(o);
  }

  @Override
  public int hashCode() {
    return delegate.hashCode();
  }

  @Override
  public String toString() {
    // The decorator's own flags are not part of the text.
    return "DecoratedCache{" + delegate.toString() + "}";
  }
}
