/*
 * Stores one ConnectionData per remote URL in the CONNECTION_DATA cache. Every method builds its
 * key with CacheKey.cacheKey(remoteUrl), so the same URL string always addresses the same entry.
 * Debug messages are built only when debug tracing is enabled.
 */
package com.velnonex.ibis.server.datafacade.cache;

import com.velnonex.ibis.server.cache.Cache;
import com.velnonex.ibis.server.cache.CacheKey;
import com.velnonex.ibis.server.cache.CacheManager;
import com.velnonex.ibis.server.connectionController.ConnectionData;
import com.velnonex.ibis.server.datafacade.ConnectionDataFacade;
import com.velnonex.ibis.utils.IBISTracer;

import java.util.Collection;

/**
 * Connection data facade backed by a cache, keyed by remote URL.
 */
public class ConnectionDataCacheFacade implements ConnectionDataFacade {

	private static final IBISTracer Tracer = IBISTracer.getTracer(ConnectionDataCacheFacade.class);

	private final Cache<ConnectionData> connectionDataCache;

	public ConnectionDataCacheFacade(CacheManager cacheManager) {
		// The cache is looked up once at construction; if it is empty, that is only traced, and
		// nothing is loaded or seeded.
		this.connectionDataCache = cacheManager.getCache(CacheConfigurations.CONNECTION_DATA);
		if (this.connectionDataCache.isEmpty()) {
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("ConnectionDataCache is empty");
			}
		}
	}

	@Override
	public ConnectionData getConnectionData(String remoteUrl) {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("-----CACHE----- getConnectionData: remoteUrl=" + remoteUrl);
		}
		// Uses the same key construction as setConnectionData, so a value stored under a URL is
		// found again by that exact string.
		return this.connectionDataCache.get(CacheKey.cacheKey(remoteUrl));
	}

	@Override
	public void setConnectionData(String remoteUrl, ConnectionData connectionData) {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("-----CACHE----- setConnectionData: remoteUrl=" + remoteUrl);
		}
		// A second put for the same URL replaces the first. IGNORE_RETURN_VALUES skips returning
		// the previous value, which this method does not use.
		this.connectionDataCache.withFlags(Cache.Flag.IGNORE_RETURN_VALUES).put(CacheKey.cacheKey(remoteUrl), connectionData);
	}

	@Override
	public boolean existsConnectionData(String remoteUrl) {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("-----CACHE----- existsConnectionData: remoteUrl=" + remoteUrl);
		}
		return this.connectionDataCache.containsKey(CacheKey.cacheKey(remoteUrl));
	}

	@Override
	public void removeConnectionData(String remoteUrl) {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("-----CACHE----- removeConnectionData: remoteUrl=" + remoteUrl);
		}
		// Removing a URL that has no entry has no effect, and the previous value is not fetched.
		this.connectionDataCache.withFlags(Cache.Flag.IGNORE_RETURN_VALUES).remove(CacheKey.cacheKey(remoteUrl));
	}

	@Override
	public Collection<ConnectionData> getAllConnectionData() {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("-----CACHE----- getAllConnectionData");
		}
		// Returns the cache's own values view rather than a copy built here.
		return this.connectionDataCache.values();
	}
	
	@Override
	public boolean isEmpty() {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("-----CACHE----- isEmpty");
		}
		return this.connectionDataCache.isEmpty();
	}
}
