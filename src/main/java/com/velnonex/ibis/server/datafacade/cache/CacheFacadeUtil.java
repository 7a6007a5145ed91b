package com.velnonex.ibis.server.datafacade.cache;

import com.velnonex.ibis.plugins.utils.IBISPluginStreamUtils;
import com.velnonex.ibis.server.cache.Cache;
import com.velnonex.ibis.server.cache.CacheKey;
import com.velnonex.ibis.utils.CloseableIterable;
import com.velnonex.ibis.utils.FastByteArrayOutputStream;
import com.velnonex.ibis.utils.IBISTracer;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Utility methods for facades.
 */
public class CacheFacadeUtil {

	private static final IBISTracer Tracer = IBISTracer
			.getTracer(CacheFacadeUtil.class);

	/**
	 * reads the content from the given inputStream and stores the data in the
	 * cache
	 * 
	 * @param key
	 *            a unique key for the content
	 * @param inputStream
	 *            an Inputstream containing the data
	 * @param cache
	 *            the destination cache with byte[] values
	 * @throws IOException
	 */
	public static void writeInputStreamToByteArrayCache(String key, InputStream inputStream, Cache<byte[]> cache) throws IOException {
		// The whole stream is buffered in memory and stored with a single put. If reading fails,
		// nothing is put.
		FastByteArrayOutputStream byteArrayOutputStream = new FastByteArrayOutputStream();
		IBISPluginStreamUtils.readStream(inputStream, byteArrayOutputStream);
		cache.put(CacheKey.cacheKey(key), byteArrayOutputStream.toByteArray());
	}
	
	/**
	 * get all key that identify a cache entry. This is, name part of the CacheKey.
	 * 
	 * @param cache
	 *            The cache.
	 * @return Unsorted set of key names.
	 */
	public static Set<String> getCacheKeyNames(Cache<?> cache) {
		// The size is read once, for the empty shortcut and to presize the set. Entries changed
		// during iteration may make it differ from the result.
		int size = cache.size();
		if(size == 0){
			//empty cache
			return Collections.emptySet();
		}
		Set<String> cacheKeyNames = new HashSet<>(size);
		// try-with-resources closes the key iterable even if reading a key name throws.
		try (CloseableIterable<CacheKey> cacheKeys = cache.keysIterable();){
			for (CacheKey cacheKey : cacheKeys) {
				// Keys that differ only outside their name part collapse into one entry.
				cacheKeyNames.add(cacheKey.getName());
			}
		}
		return cacheKeyNames;
	}
}
