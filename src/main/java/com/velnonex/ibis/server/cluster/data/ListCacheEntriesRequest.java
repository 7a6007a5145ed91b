/*
 * Asks for the entries of the cache named by the cacheName attribute. The detailed attribute is a
 * flag that defaults to false when omitted, and both values are plain pass-through fields.
 */
package com.velnonex.ibis.server.cluster.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "ListCacheEntries")
@XmlAccessorType(XmlAccessType.FIELD)
public class ListCacheEntriesRequest {

    @XmlAttribute(name = "cacheName")
    private String cacheName;
    @XmlAttribute(name = "detailed")
    private boolean detailed;

    public String getCacheName() {
        return cacheName;
    }

    public void setCacheName(String cacheName) {
        this.cacheName = cacheName;
    }

    public boolean isDetailed() {
        return detailed;
    }

    public void setDetailed(boolean detailed) {
        this.detailed = detailed;
    }
}
