/*
 * Callbacks on entry creation, modification and removal, each with a CacheChangeEvent.
 */
package com.velnonex.ibis.server.cache;

/**
 * see {@link Cache}
 *
 * @param <T>
 */
public interface CacheListener<T> {
	
	public void entryCreated(CacheChangeEvent<T> event);
	
	public void entryModified(CacheChangeEvent<T> event);
	
	public void entryRemoved(CacheChangeEvent<T> event);
	
}
