/*
 * Immutable wrapper around a cache entry name. Equality and the hash code both depend on the name
 * alone, so two keys built from the same string find the same entry.
 */
package com.velnonex.ibis.server.cache;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlValue;

/**
 * The key of every cache entry: a plain name. Two keys are equal when their names are equal.
 * Written by JAXB as its name; stored by ISPNCacheKeyExternalizer and mapped to a string by ISPNKey2StringMapper as the name alone.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public final class CacheKey implements Serializable {

	private static final long serialVersionUID = 1L;

	@XmlValue
	private String name;

	/** No value constructor needed by JAXB. */
	private CacheKey() {
	}

	public CacheKey(String name) {
		this.name = name;
	}

	/**
	 * Static factory that does the same as the public constructor.
	 */
	public static CacheKey cacheKey(String name) {
		return new CacheKey(name);
	}

	public String getName() {
		return name;
	}

	@Override
	public boolean equals(Object o) {
		// Two null names count as equal; since the class is final, a subclass instance can never
		// be compared.
		return o instanceof CacheKey && java.util.Objects.equals(name, ((CacheKey) o).name);
	}

	@Override
	public int hashCode() {
		// A null name hashes to 0, which keeps hashCode consistent with equals.
		return name == null ? 0 : name.hashCode();
	}

	@Override
	public String toString() {
		// Returns the bare name, which may be null.
		return name;
	}
}
