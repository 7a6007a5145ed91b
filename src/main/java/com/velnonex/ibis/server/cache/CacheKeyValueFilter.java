package com.velnonex.ibis.server.cache;

import java.io.Serializable;

/**
 * Serializable, so implementations must hold only serializable state.
 */
public interface CacheKeyValueFilter<T> extends Serializable {

	/**
	 * Implement whatever evaluation for this cache entry, based on its key AND/XOR value.
	 *
	 * A filter shall only read the value and never change entries.
	 * 
	 * @param key the CacheKey whose associated value is to be tested
	 * @param value the CacheValue associated with the key, whose evaluation is to be tested.
	 * @return true, if and only if the specified key/value pair passes this filter evaluation.
	 */
	public abstract boolean accept(CacheKey key, T value);

	/**
	 * Marker interface for filters which do not read the cache values.
	 */
	public interface ValueIgnoringFilter {}
}
