package com.velnonex.ibis.server.datafacade.binarystore.execution;

import com.velnonex.ibis.utils.IBISTracer;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Utility class for getting the cache entries of a WF-Thread 
 * 
 *  Each cache key is stored together with associated data 
 *  in a map per WF-Thread name 
 *
 * @param <T> type of the data associated with a cache key
 */
public class CacheKeysPerWThread<T> {
	private final static IBISTracer Tracer = IBISTracer.getTracer(CacheKeysPerWThread.class);
	
	/**
	 * Outer map is keyed by WF-Thread name, inner map by cache key. Both are concurrent, so
	 * threads can add and remove without a lock. Inner maps are never removed, only emptied by
	 * clearCacheKeys or dropped all at once by clear().
	 */
	private final ConcurrentHashMap<String, ConcurrentHashMap<String, T>> keysPerWThreadMap = new ConcurrentHashMap<String, ConcurrentHashMap<String,T>>();
	
	
	/**
	 * add a cache key and associated data to the set for the WFThread
	 * 
	 * @param associatedData data stored together with the key
	 */
	public void addCacheKey(String key, T associatedData, String wfThreadName) {
		if(Tracer.isDebugEnabled()) {
			Tracer.debug("addCacheKey: key = " + key + ", wfThreadName = " +wfThreadName);
		}
		
		ConcurrentHashMap<String, T> cacheKeyToCacheMap = keysPerWThreadMap.get(wfThreadName);
		if(cacheKeyToCacheMap == null) {
			cacheKeyToCacheMap = new ConcurrentHashMap<String, T>();
			// putIfAbsent makes two threads that see the same new name share one inner map; a
			// plain put could replace a map another thread already filled and lose its keys.
			ConcurrentHashMap<String, T> tmp = keysPerWThreadMap.putIfAbsent(wfThreadName, cacheKeyToCacheMap);
			if(tmp != null) {
				//another thread created it in the meantime - use this one
				cacheKeyToCacheMap = tmp;
			}
		}
		// A duplicate key overwrites the earlier associated data; the old value is only logged.
		T existingEntry = cacheKeyToCacheMap.put(key, associatedData);
		if(existingEntry != null && Tracer.isDebugEnabled()) {
			Tracer.warn("addCacheKey: cache key " + key + " already stored in map");
		}
	}
	
	/**
	 * remove a cached entry with the given key
	 * from the set of entries that the workflow has associated
	 * 
	 * @return the associated data or <code>null</code> if the key was not stored for the WFThread
	 */
	public T removeCacheKey(String key, String wfThreadName) {
		ConcurrentHashMap<String, T> cacheKeyToAssocDataMap = keysPerWThreadMap.get(wfThreadName);
		if(cacheKeyToAssocDataMap == null) {
			// null here and null from remove both mean the key is not stored for this WFThread.
			return null;
		}
		return cacheKeyToAssocDataMap.remove(key);
	}
	
	/**
	 * get the set of all cache keys related to a WFThread
	 */
	public Map<String, T> getCacheKeys(String wfThreadName) {
		ConcurrentHashMap<String, T> map = keysPerWThreadMap.get(wfThreadName);
		// A known name returns the live inner map, so changes made by the caller write through. An
		// unknown name returns an immutable empty map.
		return map != null ? map : Collections.<String, T>emptyMap();
	}
	
	/**
	 * clear the set of all cache keys for a WFThread
	 */
	public void clearCacheKeys(String wfThreadName) {
		ConcurrentHashMap<String, T> map = keysPerWThreadMap.get(wfThreadName);
		if(map != null) {
			map.clear();
		}
	}
	
	public void clear() {
		keysPerWThreadMap.clear();
	}
	
	/**
	 * find the WFThread name under which the key is stored, or <code>null</code> if it is not found
	 */
	public String getWThreadNameForKey(String key) {
		// Linear scan over all thread names. If the same key is stored under several names, which
		// one is returned is not defined.
		for(String wfThreadName : keysPerWThreadMap.keySet()) {
			ConcurrentHashMap<String, T> map = keysPerWThreadMap.get(wfThreadName);
			if(map.containsKey(key)) {
				return wfThreadName;
			}
		}
		if(Tracer.isDebugEnabled()) {
			Tracer.debug("Key " + key + " not found in keysPerWThreadMap");
		}
		return null;
	}
	
	/**
	 * find the data associated with the key in any WFThread, or <code>null</code> if it is not found
	 */
	public T getAssociatedDataForKey(String key) {
		for(String wfThreadName : keysPerWThreadMap.keySet()) {
			ConcurrentHashMap<String, T> map = keysPerWThreadMap.get(wfThreadName);
			if(map.containsKey(key)) {
				return map.get(key);
			}
		}
		if(Tracer.isDebugEnabled()) {
			Tracer.debug("Key " + key + " not found in keysPerWThreadMap");
		}
		return null;
	}
	
	/**
	 * find the WFThread name and the associated data for the key, or <code>null</code> if it is not found
	 */
	public Pair<String, T> getAssociatedDataAndWThreadNameForKey(String key) {
		for(String wfThreadName : keysPerWThreadMap.keySet()) {
			ConcurrentHashMap<String, T> map = keysPerWThreadMap.get(wfThreadName);
			if(map.containsKey(key)) {
				return Pair.of(wfThreadName, map.get(key));
			}
		}
		if(Tracer.isDebugEnabled()) {
			Tracer.debug("Key " + key + " not found in keysPerWThreadMap");
		}
		return null;
	}
	
}
