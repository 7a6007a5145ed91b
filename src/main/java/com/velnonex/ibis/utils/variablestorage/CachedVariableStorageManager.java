package com.velnonex.ibis.utils.variablestorage;

import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.cache.Cache;
import com.velnonex.ibis.server.cache.CacheKey;
import com.velnonex.ibis.server.cache.CacheManager;
import com.velnonex.ibis.server.datafacade.cache.CacheConfigurations;
import com.velnonex.ibis.server.datafacade.cache.CacheDataFacade;
import com.velnonex.ibis.server.datafacade.cache.LockedCacheEntryUpdater;
import com.velnonex.ibis.utils.StringStringMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 *
 * Cached version of VariableStorageManager.
 * Keeps the variable storages in the variable storage cache.
 *
 */
public class CachedVariableStorageManager 
	extends AbstractVariableStorageManager {

	/**
	 * Each storage is one cache entry, keyed by its name and holding its variables wrapped in a
	 * StringStringMap.
	 */
	private final Cache<StringStringMap > cache;

	public CachedVariableStorageManager(CacheManager cacheManager) {
		this.cache = cacheManager.getCache(CacheConfigurations.VARIABLE_STORAGE);
	}
	
	/**
	 * This requires the registry's data facade to be a CacheDataFacade; any other facade fails the
	 * cast here.
	 */
	public CachedVariableStorageManager() {
		
		CacheDataFacade cf = (CacheDataFacade) ServerComponentRegistry
				.getInstance()
				.getDataFacade();		
		
		final CacheManager cacheManager = cf.getCacheManager();
		this.cache = cacheManager.getCache(CacheConfigurations.VARIABLE_STORAGE);
		
	}


	/**
	 * Returns the variables of the given storage,
	 * or null if the storage is not in the cache.
	 * @param storageName
	 * 
	 */
	@Override
	protected Map<String, String> get(String storageName) {
		// Returns null when the storage has no cache entry, which setVariableValue treats as
		// "storage not set".
		StringStringMap map = this.cache.get(getCacheKey(storageName));
			
		if (map != null) {
	        return map.getMap();
		}
		
		return null;	
	}
	
	/**
	 * Returns true if the cache contains the given storage.
	 * @param storageName
	 */
	@Override
	protected boolean containsKey(String storageName) {
		return this.cache.containsKey(getCacheKey(storageName));
	}


	/**
	 * Removes the given storage from the cache and returns its variables,
	 * or null if it was not present.
	 * @param storageName
	 */
	@Override
	protected Map<String, String> remove(String storageName) {
	      StringStringMap responseFlowCache = 
			  this.cache.remove(getCacheKey(storageName));
	      
	      if (responseFlowCache != null) {
	          return responseFlowCache.getMap();	    	  
	      }
	 	  
	      return null;
	}

	
	/**
	 * Stores the variables of the given storage in the cache and returns
	 * the previous variables, or null if there were none.
	 * @param storageName
	 * @param map
	 */
	@Override
	protected Map<String, String> put(String storageName, Map<String, String> map) {
		StringStringMap stringMap = 
					this.cache.put(getCacheKey(storageName), new StringStringMap(map));
		
		if (stringMap != null) {
	        return stringMap.getMap();
		}
		
		return null;
		
		
	}
	
	private CacheKey getCacheKey(String name) {
		return CacheKey.cacheKey(name);
	}
	
	/**
	 * Runs the read-modify-write under a lock on the storage's cache entry. Without it, concurrent
	 * setters on the same storage could overwrite each other's variables.
	 */
	@Override
	public String setVariable(final String storageName, final String varName, final String varValue) {
		
		// lock the cache entry for the multithread-friendly variable setting
		final CacheKey cacheKey = getCacheKey(storageName);
		// The callback cannot assign a local variable, so it hands its result out through this
		// list.
		final List<String> resultHolder = new ArrayList<String>(1);
		
		final LockedCacheEntryUpdater<StringStringMap> updater = 
				new LockedCacheEntryUpdater<StringStringMap>("setVariable on = " 
						+ storageName + " with varName = " + varName, 
						this.cache, cacheKey) {

			@Override
			public StringStringMap getNewValue(StringStringMap oldValue) {
				// With no cache entry the map is null, so setVariableValue logs the problem and
				// yields "".
				Map<String, String> hm = (oldValue== null) ? null : oldValue.getMap();
		        final String result = setVariableValue(storageName, varName, varValue, hm);
		        resultHolder.add(0, result);
		        // The old value is returned unchanged. The new variable reaches the cache through
		        // the put inside setVariableValue, not through this return value.
		        return oldValue;
			}
		};
		
		updater.lockAndPerform();
		
		
		return resultHolder.get(0);
	}

}
