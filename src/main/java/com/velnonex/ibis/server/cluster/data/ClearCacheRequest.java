/*
 * Names caches to clear, each written as a repeated CacheName element directly under ClearCache.
 * The varargs setter stores the passed array itself, and the getter returns null when no names
 * were set.
 */
package com.velnonex.ibis.server.cluster.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "ClearCache")
@XmlAccessorType(XmlAccessType.FIELD)
public class ClearCacheRequest {

    @XmlElement(name = "CacheName")
    private String[] cacheNames;

    public String[] getCacheNames() {
        return cacheNames;
    }

    public void setCacheNames(String... cacheNames) {
        this.cacheNames = cacheNames;
    }
}
