/*
 * Concrete request that names one cache entry through the inherited cache name and key, written as
 * a GetCacheEntry root element.
 */
package com.velnonex.ibis.server.cluster.data;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Asks for the value of one cache entry; the value is handed out as a download.
 */
@XmlRootElement(name = "GetCacheEntry")
public class GetCacheEntryRequest extends AbstractCacheEntryRequest {

	private static final long serialVersionUID = 1L;
}
