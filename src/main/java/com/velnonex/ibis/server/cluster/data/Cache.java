/*
 * Describes one cache as a JAXB type whose fields are all written as attributes of its element, so
 * a Cache has no child elements. The getters and setters only copy values, and toString prints all
 * five fields for logging.
 */
package com.velnonex.ibis.server.cluster.data;

import com.velnonex.ibis.server.cache.configuration.CacheMode;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

@XmlAccessorType(XmlAccessType.FIELD)
public class Cache {

    @XmlAttribute(name = "name")
    private String name;
    /**
     * Primitive attributes such as size, memoryUsage and binaryCache stay 0 or false when the
     * attribute is missing from the XML.
     */
    @XmlAttribute(name = "size")
    private long size;
    @XmlAttribute(name = "memoryUsage")
    private long memoryUsage;
    /**
     * JAXB writes cacheMode as the enum constant's name unless CacheMode declares its own XML
     * mapping.
     */
    @XmlAttribute(name = "cacheMode")
    private CacheMode cacheMode;
    @XmlAttribute(name = "binaryCache")
    private boolean binaryCache;
    
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public CacheMode getCacheMode() {
        return cacheMode;
    }

    public void setCacheMode(CacheMode cacheMode) {
        this.cacheMode = cacheMode;
    }

    public long getMemoryUsage() {
        return memoryUsage;
    }

    public void setMemoryUsage(long memoryUsage) {
        this.memoryUsage = memoryUsage;
    }

    public boolean isBinaryCache() {
        return binaryCache;
    }

    public void setBinaryCache(boolean binaryCache) {
        this.binaryCache = binaryCache;
    }

	@Override
	public String toString() {
		return "Cache{" +
				"name='" + name + '\'' +
				", size=" + size +
				", memoryUsage=" + memoryUsage +
				", cacheMode=" + cacheMode +
				", binaryCache=" + binaryCache +
				'}';
	}
}
