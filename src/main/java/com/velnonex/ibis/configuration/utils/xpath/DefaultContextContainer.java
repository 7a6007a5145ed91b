/*
 * Fixed ContextContainer that returns the string given at construction, or an empty string when
 * built without one.
 */
package com.velnonex.ibis.configuration.utils.xpath;

public class DefaultContextContainer implements ContextContainer {
	private final String context;

	public DefaultContextContainer() {
		this("");
	}

	public DefaultContextContainer(String context) {
		this.context = context;
	}

	@Override
	public String getContext() {
		return context;
	}
}
