/*
 * Provides the shared logic for cache implementations and leaves storage, lookup and iteration to
 * subclasses through protected abstract methods. Public Map-style calls check or wrap their
 * arguments here and then delegate to internal variants that also take an optional set of flags.
 * Writes wrap the value together with the current time and any attributes before handing it to
 * putOrPutIfAbsentInternal. Registered listeners are held here and notified by the fire methods,
 * which subclasses call after a change.
 */
package com.velnonex.ibis.server.cache;

import com.velnonex.ibis.server.cache.ispn.ISPNCacheValue;
import com.velnonex.ibis.utils.CloseableIterable;
import com.velnonex.ibis.utils.IBISTracer;

import java.util.Collection;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Abstract base class for the different implementations of the {@link Cache}.
 */
public abstract class AbstractCache<T> implements Cache<T> {

	private static final IBISTracer Tracer = IBISTracer.getTracer(AbstractCache.class);

	/**
	 * Copy-on-write set: the fire methods iterate over a snapshot, so listeners added or removed
	 * during a notification do not disturb the loop, and adding the same listener twice has no
	 * effect.
	 */
	protected Set<CacheListener<T>> listeners = new CopyOnWriteArraySet<CacheListener<T>>();

	protected AbstractCache() {
		super();
	}

	@Override
	public boolean isBinaryCache() {
		// A cache counts as binary only when its configured value class is exactly byte[].
		return getCacheConfiguration().getValueClass().equals(byte[].class);
	}

	/**
	 * Builds a separate event for each listener, with a null old value because the entry did not
	 * exist before.
	 */
	protected void fireEntryCreated(CacheKey key, T newValue, boolean localOrigin) {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("fireEntryCreated " + key);
		}
		for (CacheListener<T> listener : listeners) {
			listener.entryCreated(new CacheChangeEvent<T>(this, key, null, newValue, localOrigin));
		}
	}

	protected void fireEntryModified(CacheKey key, T oldValue, T newValue, boolean localOrigin) {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("fireEntryModified " + key);
		}
		for (CacheListener<T> listener : listeners) {
			listener.entryModified(new CacheChangeEvent<T>(this, key, oldValue, newValue, localOrigin));
		}
	}

	/**
	 * The event carries a null new value because the entry is gone.
	 */
	protected void fireEntryRemoved(CacheKey key, T oldValue, boolean localOrigin) {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("fireEntryRemoved " + key);
		}
		for (CacheListener<T> listener : listeners) {
			listener.entryRemoved(new CacheChangeEvent<T>(this, key, oldValue, null, localOrigin));
		}
	}

	@Override
	public final T get(Object key) {
		// Map.get accepts any Object, so keys of any other type are rejected here instead of being
		// passed to getInternal.
		if (!(key instanceof CacheKey)) {
			throw new IllegalArgumentException("key is not a CacheKey");
		}
		return getInternal((CacheKey) key);
	}

	protected abstract T getInternal(CacheKey key);

	@Override
	public T getNotNull(CacheKey key) throws CacheMissException {
		// A null result is treated as a miss; if the key is still present, the entry holds null,
		// which is logged as a warning before the exception is thrown.
		T value = getInternal(key);
		if (value == null) {
			if (containsKey(key)) {
				Tracer.warn("getNotNull: " + this + " contains null value for existing key " + key);
			}
			throw new CacheMissException(key);
		}
		return value;
	}

	@Override
	public final T put(CacheKey key, T value) {
		// The cast makes the varargs call build a one-element array holding null, not a null
		// array.
		return put(key, value, (CacheValueAttribute) null);
	}

	@Override
	public final T put(CacheKey key, T value, CacheValueAttribute... attributes) {
		return put(key, value, attributes, null);
	}

	protected final T put(CacheKey key, T value, CacheValueAttribute[] attributes, EnumSet<Flag> flags) {
		// The value is stamped with the current time in milliseconds, and the final false selects
		// a plain put rather than putIfAbsent; the previous value, or null if there was none, is
		// returned.
		CacheValueWithAttributes<T> v = putOrPutIfAbsentInternal(key,
				ISPNCacheValue.cacheValue(value, System.currentTimeMillis(), attributes), flags, false);
		return v == null ? null : v.getValue();
	}

	@Override
	public T putIfAbsent(CacheKey key, T value) {
		return putIfAbsent(key, value, null);
	}

	protected abstract T putIfAbsent(CacheKey key, T value, EnumSet<Flag> flags);

	@Override
	public final void putAll(Map<? extends CacheKey, ? extends T> m) {
		// The return values of the individual puts are discarded, so each put runs on a view that
		// does not return them.
		Cache<T> cache = withFlags(Flag.IGNORE_RETURN_VALUES);
		for (Map.Entry<? extends CacheKey, ? extends T> e : m.entrySet()) {
			cache.put(e.getKey(), e.getValue());
		}
	}

	protected abstract CacheValueWithAttributes<T> putOrPutIfAbsentInternal(CacheKey key, ISPNCacheValue<T> value,
			EnumSet<Flag> flags, boolean ifAbsent);

	@Override
	public T move(CacheKey key, Cache<T> targetCache) {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("Move " + key + " from " + this + " to " + targetCache);
		}

		// If the key is missing or maps to null, neither cache is changed and null is returned.
		T value = getInternal(key);
		if (value == null) {
			Tracer.debug("Key to move not exists.");
			return null;
		}

		Map<String, CacheValueAttribute> attributes = getAttributes(key);
		// Copies the value with all of its attributes into the target first, so if this put
		// throws, the entry is still in this cache.
		targetCache.withFlags(Flag.IGNORE_RETURN_VALUES).put(key, value,
				attributes.values().toArray(new CacheValueAttribute[attributes.size()]));

		withFlags(Flag.IGNORE_RETURN_VALUES).remove(key);

		return value;
	}

	@Override
	public final T remove(Object key) {
		return remove(key, null);
	}

	/**
	 * Applies the same CacheKey check as get and unwraps the stored value, returning null when
	 * nothing was removed.
	 */
	protected final T remove(Object key, EnumSet<Flag> flags) {
		if (!(key instanceof CacheKey)) {
			throw new IllegalArgumentException("key is not a CacheKey");
		}
		CacheValueWithAttributes<T> value = removeInternal((CacheKey) key, flags);
		if (value == null) {
			return null;
		}
		return value.getValue();
	}

	protected abstract CacheValueWithAttributes<T> removeInternal(CacheKey key, EnumSet<Flag> flags);

	@Override
	public void stop() {
		// Stopping only drops the listeners here; later changes notify no one.
		listeners.clear();
	}

	@Override
	public Set<CacheKey> keySet() {
		// Each public view method here passes null flags, meaning no flags, to its protected
		// counterpart.
		return keySet(null);
	}

	protected abstract Set<CacheKey> keySet(EnumSet<Flag> flags);

	@Override
	public CloseableIterable<CacheKey> keysIterable() {
		return keysIterable((EnumSet<Flag>) null);
	}

	protected abstract CloseableIterable<CacheKey> keysIterable(EnumSet<Flag> flags);

	@Override
	public CloseableIterable<CacheKey> keysIterable(CacheKeyValueFilter<T> cacheKeyValueFilter) {
		return keysIterable(null, cacheKeyValueFilter);
	}

	protected abstract CloseableIterable<CacheKey> keysIterable(EnumSet<Flag> flags, CacheKeyValueFilter<T> filter);

	@Override
	public Set<Entry<CacheKey, T>> entrySet() {
		return entrySet(null);
	}

	protected abstract Set<Entry<CacheKey, T>> entrySet(EnumSet<Flag> flags);

	@Override
	public CloseableIterable<Entry<CacheKey, T>> entriesIterable() {
		return entriesIterable((EnumSet<Flag>) null);
	}

	protected abstract CloseableIterable<Entry<CacheKey, T>> entriesIterable(EnumSet<Flag> flags);

	@Override
	public CloseableIterable<Entry<CacheKey, T>> entriesIterable(CacheKeyValueFilter<T> cacheKeyValueFilter) {
		return entriesIterable(null, cacheKeyValueFilter);
	}

	protected abstract CloseableIterable<Entry<CacheKey, T>> entriesIterable(EnumSet<Flag> flags,
			CacheKeyValueFilter<T> filter);

	@Override
	public Collection<T> values() {
		return values(null);
	}

	protected abstract Collection<T> values(EnumSet<Flag> flags);

	@Override
	public CloseableIterable<T> valuesIterable() {
		return valuesIterable((EnumSet<Flag>) null);
	}

	protected abstract CloseableIterable<T> valuesIterable(EnumSet<Flag> flags);

	@Override
	public CloseableIterable<T> valuesIterable(CacheKeyValueFilter<T> cacheKeyValueFilter) {
		return valuesIterable(null, cacheKeyValueFilter);
	}

	protected abstract CloseableIterable<T> valuesIterable(EnumSet<Flag> flags, CacheKeyValueFilter<T> filter);

	@Override
	public boolean isEmpty() {
		return isEmpty(null);
	}

	protected abstract boolean isEmpty(EnumSet<Flag> flags);

	@Override
	public int size() {
		return size(null);
	}

	protected abstract int size(EnumSet<Flag> flags);

	@Override
	public boolean containsKey(Object key) {
		return containsKey(key, null);
	}

	protected abstract boolean containsKey(Object key, EnumSet<Flag> flags);

}
