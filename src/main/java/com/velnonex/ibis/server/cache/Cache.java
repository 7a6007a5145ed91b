package com.velnonex.ibis.server.cache;

import com.velnonex.ibis.server.cache.configuration.CacheConfiguration;
import com.velnonex.ibis.server.lifecyle.Lifecycle;
import com.velnonex.ibis.utils.CloseableIterable;

import java.util.Collection;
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
 * Cache mapping CacheKey instances to a Generic types.
 *
 * @param <T>
 */
public interface Cache<T> extends Map<CacheKey, T>, Lifecycle {

	/**
	 * Returns a cache instance with the given cache {@link Flag}'s enabled.
	 * 
	 */
	public Cache<T> withFlags(Flag... flags);

	/**
	 * Returns the {@link NodeName} of the primary owner of the key.
	 */
	public NodeName getPrimaryOwner(CacheKey key);

	public boolean isBinaryCache();

	/**
	 * Listeners receive created, modified and removed events for entries of this cache.
	 */
	public void addListener(CacheListener<T> listener);

	public void removeListener(CacheListener<T> listener);

	public CacheConfiguration<T> getCacheConfiguration();

	/**
	 * Returns the {@link CacheManager} responsible for this cache.
	 * 
	 */
	public CacheManager getCacheManager();

	/**
	 * Generates and returns a {@link CacheKey} which will be affine to the
	 * local {@link NodeName}.
	 */
	public CacheKey generateLocalAffineKey();

	/**
	 * begin, commit and rollback act on this cache's transaction; getTransactionManager exposes
	 * the manager behind them.
	 */
	public Transaction begin() throws NotSupportedException, SystemException;

	public void commit() throws RollbackException, HeuristicMixedException, HeuristicRollbackException,
			SecurityException, IllegalStateException, SystemException;

	public void rollback() throws IllegalStateException, SecurityException, SystemException ;

	public TransactionManager getTransactionManager();

	/**
	 * Explicit locks an array of cache entries by their keys.
	 * 
	 * @param keys array of keys of the cached entries that need to be locked.
	 * @return true if the locks are acquired successfully, false otherwise.
	 */
	public boolean lock(CacheKey... keys);

	/**
	 * Typed to CacheKey, whereas get and remove keep Map's Object parameter.
	 */
	public T put(CacheKey key, T value);

	public T put(CacheKey key, T value, CacheValueAttribute... attributes);

	public T putIfAbsent(CacheKey key, T value);

	/**
	 * Copies the value and its attributes into targetCache, then removes it here. Returns the
	 * moved value, or null when nothing was moved.
	 */
	public T move(CacheKey key, Cache<T> targetCache);

	/**
	 * Attributes are keyed by attribute name.
	 */
	public Map<String, CacheValueAttribute> getAttributes(CacheKey key);

	public String getAttributeValue(CacheKey key, String attributeName);

	public CacheValueAttribute setAttributeValue(CacheKey key, CacheValueAttribute attribute)
			throws CacheMissException;

	// *** MAP VIEW (COLLECTION, KEY-SET, etc) methods

	public Set<CacheKey> keySet();

	/**
	 * The iterable variants are closeable and should be closed once iteration ends.
	 */
	public CloseableIterable<CacheKey> keysIterable();

	public CloseableIterable<CacheKey> keysIterable(CacheKeyValueFilter<T> cacheKeyValueFilter);

	public Set<Entry<CacheKey, T>> entrySet();

	public CloseableIterable<Entry<CacheKey, T>> entriesIterable();

	public CloseableIterable<Entry<CacheKey, T>> entriesIterable(CacheKeyValueFilter<T> cacheKeyValueFilter);

	public Collection<T> values();

	public CloseableIterable<T> valuesIterable();

	public CloseableIterable<T> valuesIterable(CacheKeyValueFilter<T> cacheKeyValueFilter);

	public int size();

	public boolean isEmpty();

	public T remove(Object key);

	public boolean containsKey(Object key);

	public boolean containsValue(Object value);

	/**
	 * Returns the last modification time of the stored value.
	 * 
	 */
	public long getModified(CacheKey key);

	/**
	 * Unlike get this never returns null; a missing key or stored null throws CacheMissException.
	 */
	public T getNotNull(CacheKey key) throws CacheMissException;

	/**
	 * Flags change the behaviour of calls made through the view returned by withFlags.
	 */
	public static enum Flag {
		/** Don't return values from API calls e.g. #put. */
		IGNORE_RETURN_VALUES,
		/** Only succeeds if a local cache entry is available. */
		LOCAL_OWNER,
		/** Don't load the entry from the cache store, if it's not currently in memory. */
		SKIP_CACHE_LOAD,
		/** No remote lookup necessary. */
		SKIP_REMOTE_LOOKUP,
		/** Make all communication asynchronous. */
		FORCE_ASYNCHRONOUS,
		/** Overrides the cache mode locally, runs cache queries as if CacheMode==LOCAL. */
		CACHE_MODE_LOCAL,
		/** Skip locking the entry. */
		SKIP_LOCKING,
		/** Skip firing CacheListener events. */
		SKIP_EVENTING

	}
}
