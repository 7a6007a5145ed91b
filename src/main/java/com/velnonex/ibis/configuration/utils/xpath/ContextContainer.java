/*
 * Exposes one context string for components that carry a context.
 */
package com.velnonex.ibis.configuration.utils.xpath;

public interface ContextContainer {
	public String getContext();
}
