/*
 * Converts between CacheKey objects and their name strings, so a string-keyed Infinispan store can
 * persist cache keys and rebuild them later.
 */
package com.velnonex.ibis.server.cache.ispn;

import com.velnonex.ibis.server.cache.CacheKey;

import org.infinispan.persistence.keymappers.TwoWayKey2StringMapper;

public class ISPNKey2StringMapper implements TwoWayKey2StringMapper {

	@Override
	public boolean isSupportedType(Class<?> keyType) {
		return CacheKey.class.equals(keyType);
	}

	@Override
	public Object getKeyMapping(String stringKey) {
		return new CacheKey(stringKey);
	}

	@Override
	public String getStringMapping(Object key) {
		// Any key that is not a CacheKey is rejected, which matches isSupportedType accepting only
		// CacheKey.
		if (key instanceof CacheKey) {
			return ((CacheKey)key).getName();
		} else {
			throw new IllegalArgumentException("Unsupported key type: "+key.getClass().getName());
		}
	}

}
