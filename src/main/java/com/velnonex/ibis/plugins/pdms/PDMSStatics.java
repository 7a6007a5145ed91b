/*
 * Constants shared by the settings panel and the server plugin. They hold the resource bundle for
 * UI texts, the property keys under which the panel saves each connection setting and the plugin
 * reads it back, and the default port.
 */
package com.velnonex.ibis.plugins.pdms;

import com.velnonex.ibis.configuration.ui.util.ResourceManager;

/**
 * PDMS Statics definitions
 *
 */
public interface PDMSStatics {
	public static final ResourceManager RES = ResourceManager.getInstance(PDMSStatics.class, "bundle");

	public static final String OPTION_DOMAIN = "LivelinkConnector.Domain";
	public static final String OPTION_USER = "LivelinkConnector.User";
	public static final String OPTION_PASSWORD = "LivelinkConnector.Password";
	public static final String OPTION_PROTOCOL = "LivelinkConnector.Protocol";
	public static final String OPTION_SERVER = "LivelinkConnector.Server";
	public static final String OPTION_PORT = "LivelinkConnector.Port";

	/**
	 * The initial spinner value, the fallback when no port is stored, and the value that disables
	 * the reset button.
	 */
	public static final int DEFAULT_PORT = 18080;

}
