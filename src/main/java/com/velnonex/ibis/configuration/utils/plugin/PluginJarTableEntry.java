/*
 * Immutable row object holding the name of a plugin jar for the plugin table.
 */
package com.velnonex.ibis.configuration.utils.plugin;

/**
 * A row of the {@link PluginTable}: the name of a plugin jar.
 */
public class PluginJarTableEntry {

	private final String name;

	public PluginJarTableEntry(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
