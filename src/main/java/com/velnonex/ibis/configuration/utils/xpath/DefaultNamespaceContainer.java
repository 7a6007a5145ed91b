/*
 * Simple NamespaceContainer holding a prefix-to-URI map. setNamespaces replaces the map's contents
 * in place rather than swapping in the new map.
 */
package com.velnonex.ibis.configuration.utils.xpath;

import java.util.HashMap;
import java.util.Map;

public class DefaultNamespaceContainer implements NamespaceContainer {
	private final Map<String, String> namespaces;

	public DefaultNamespaceContainer() {
	   this(null);
	}

	public DefaultNamespaceContainer(Map<String, String> initialNamespaces) {
		if (initialNamespaces != null) {
			// The given map itself is kept, not copied, so setNamespaces later clears and refills
			// the caller's map.
			this.namespaces = initialNamespaces;
		} else {
			this.namespaces = new HashMap<String, String>();
		}
	}


	@Override
   public void setNamespaces(Map<String, String> namespaces) {
		this.namespaces.clear();
		this.namespaces.putAll(namespaces);
	}

	@Override
   public Map<String, String> getNamespaces() {
		return namespaces;
	}
}
