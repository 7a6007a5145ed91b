/*
 * Decides for a plugin name whether that plugin is selected.
 */
package com.velnonex.ibis.configuration.module;

public interface PluginSelector {

	public boolean select( String pPluginName );

}
