/*
 * Holds a prefix-to-URI namespace map that callers can replace and read.
 */
package com.velnonex.ibis.configuration.utils.xpath;

import java.util.Map;

public interface NamespaceContainer {
	public void setNamespaces(Map<String, String> namespaces);
	public Map<String, String> getNamespaces();
}
