/*
 * Holds one cache entry for transfer: its key as a CacheKey element, a lastModified attribute, and
 * name/value attributes, each an Attribute child inside an Attributes wrapper. Callers read single
 * values by name through getAttributeValue or take the whole array through getAttributesRaw.
 */
package com.velnonex.ibis.server.cluster.data;

import com.velnonex.ibis.server.cache.CacheKey;
import com.velnonex.ibis.server.cache.CacheValueAttribute;

import java.io.Serializable;
import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "CacheEntry")
@XmlAccessorType(XmlAccessType.FIELD)
public class CacheEntry implements Serializable {

	@XmlElement(name = "CacheKey")
	private CacheKey key;
	@XmlAttribute(name = "lastModified")
	private Date lastModified;
	@XmlElementWrapper(name = "Attributes")
	@XmlElement(name = "Attribute")
	private CacheValueAttribute[] attributes;

	public CacheEntry() {
	}

	public CacheEntry(CacheKey key) {
		this.key = key;
	}

	public CacheKey getKey() {
		return key;
	}

	public void setKey(CacheKey key) {
		this.key = key;
	}

	public Date getLastModified() {
		return lastModified;
	}

	public void setLastModified(Date lastModified) {
		this.lastModified = lastModified;
	}

	/**
	 * Scans in array order and returns the value of the first attribute whose name matches. It
	 * returns null when there are no attributes or no match, and throws when attributeName is null
	 * because equals is called on it.
	 */
	public String getAttributeValue(final String attributeName) {
		if (attributes == null)
			return null;
		for (CacheValueAttribute attribute : attributes)
			if (attributeName.equals(attribute.getName()))
				return attribute.getValue();
		return null;
	}

	/**
	 * Never returns null: an unset array becomes a new empty one, while a set array is returned
	 * itself, so writes to it change this entry.
	 */
	public CacheValueAttribute[] getAttributesRaw() {
		if (attributes == null)
			return new CacheValueAttribute[0];
		return attributes;
	}

	public void setAttributesRaw(CacheValueAttribute[] attributes) {
		this.attributes = attributes;
	}
}
