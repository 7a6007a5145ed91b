/*
 * Base of requests that address a single cache entry. The cache name and key are plain mutable
 * fields, which JAXB reads directly through field access.
 */
package com.velnonex.ibis.server.cluster.data;

import com.velnonex.ibis.server.cache.CacheKey;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * Names one entry of one cache: the cache name as attribute, the key as CacheKey element.
 * Serializable, since requests travel inside distributed callables.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class AbstractCacheEntryRequest implements Serializable {

	/**
	 * Subclasses declare their own serialVersionUID, as GetCacheEntryRequest does.
	 */
	private static final long serialVersionUID = 1L;

	@XmlAttribute(name = "cacheName")
	private String cacheName;

	/**
	 * Written with CacheKey's own mapping, so the element's text is the key name.
	 */
	@XmlElement(name = "CacheKey")
	private CacheKey cacheKey;

	public String getCacheName() {
		return cacheName;
	}

	public void setCacheName(String cacheName) {
		this.cacheName = cacheName;
	}

	public CacheKey getCacheKey() {
		return cacheKey;
	}

	public void setCacheKey(CacheKey cacheKey) {
		this.cacheKey = cacheKey;
	}
}
