/*
 * Adds one boolean switch to the cache entry request, written as the useWildcards attribute of the
 * RemoveCacheEntry element.
 */
package com.velnonex.ibis.server.cluster.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Removes one cache entry, or with useWildcards every entry whose name the key's name (a regular
 * expression) finds.
 */
@XmlRootElement(name = "RemoveCacheEntry")
@XmlAccessorType(XmlAccessType.FIELD)
public class RemoveCacheEntryRequest extends AbstractCacheEntryRequest {

	private static final long serialVersionUID = 1L;

	/**
	 * This is a primitive, so a request without the attribute unmarshals as false, which is the
	 * exact-name case.
	 */
	@XmlAttribute(name = "useWildcards")
	private boolean useWildcards;

	public boolean isUseWildcards() {
		return useWildcards;
	}

	public void setUseWildcards(boolean useWildcards) {
		this.useWildcards = useWildcards;
	}
}
