/*
 * Immutable holder: both fields are final and set once by the constructor, and the value is kept
 * as given, with no type check.
 */
package com.velnonex.ibis.plugins.jms.core.model;

/**
 * One entry of a JMS map message: its key and its value, which may be null.
 */
public class JMSMapMessageKeyValuePair {

	private final String key;
	private final Object value;

	public JMSMapMessageKeyValuePair(final String key, final Object value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return this.key;
	}

	public Object getValue() {
		return this.value;
	}
}
