/*
 * Marker request that adds nothing to AbstractCacheEntryRequest except its own root element name,
 * PutCacheEntry.
 */
package com.velnonex.ibis.server.cluster.data;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Stores an uploaded value under one cache entry.
 */
@XmlRootElement(name = "PutCacheEntry")
public class PutCacheEntryRequest extends AbstractCacheEntryRequest {

	private static final long serialVersionUID = 1L;
}
