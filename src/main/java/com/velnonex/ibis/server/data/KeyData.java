/*
 * Holds the descriptive fields of one key: name, property name, description, tag name, type, URL,
 * validity date as a long, and owner. The values are set once by the constructor and exposed
 * through getters.
 */
package com.velnonex.ibis.server.data;

import com.velnonex.ibis.utils.IBISTracer;

public class KeyData {

	/**
	 * The logger instance
	 */
	static final IBISTracer Tracer = IBISTracer.getTracer(QueueData.class);

	String name;
	String propertyName;
	String description;
	String tagName;
	String type;
	String url;
	String owner;
	long validityDate;

	/**
	 * validityDate comes before owner in the argument list, the reverse of the field order. Both
	 * neighbouring arguments are Strings, so swapped values would still compile.
	 */
	public KeyData(String name, String propertyName, String description,
			String tagName, String type, String url, long validityDate,
			String owner) {
		this.name = name;
		this.propertyName = propertyName;
		this.description = description;
		this.tagName = tagName;
		this.type = type;
		this.url = url;
		this.validityDate = validityDate;
		this.owner = owner;
	}

	public String getName() {
		return name;
	}

	public String getPropertyName() {
		return propertyName;
	}

	public String getDescription() {
		return description;
	}

	public String getTagName() {
		return tagName;
	}

	public String getType() {
		return type;
	}

	public String getURL() {
		return url;
	}

	public long getValidityDate() {
		return validityDate;
	}

	public String getOwner() {
		return owner;
	}

	/**
	 * Only name, property name, description and owner appear in the output. Tag name, type, URL
	 * and validity date are left out.
	 */
	@Override
	public String toString() {
		return "name = "+name+", propertyName = "+propertyName+", description  = "+description+", owner  = "+owner;
	}
}
