/*
 * Fixed Infinispan externalizer IDs for cache keys and cache values.
 */
package com.velnonex.ibis.server.cache.ispn.externalizer;

public interface AdvancedExternalizerIDs
{
	public static final int CacheKey = 2342;
	public static final int CacheValue = 2343;
}
