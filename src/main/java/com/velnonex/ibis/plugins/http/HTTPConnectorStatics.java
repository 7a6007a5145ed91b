/*
 * Holds the constants shared by the HTTP connector classes, which implement this interface so they
 * can use the names unqualified. These are the shared resource bundle, the mode, protocol and
 * authentication scheme values, and the property keys written to the module configuration.
 */
package com.velnonex.ibis.plugins.http;

import com.velnonex.ibis.configuration.ui.util.ResourceManager;

/**
 * Interface to store some statics in a central location.
 */
public interface HTTPConnectorStatics {

	/**
	 * The bundle named "bundle" is located relative to HTTPConnectorModePanel's class. This one
	 * instance serves every panel, so a locale change made on it applies to all of them.
	 */
	final static ResourceManager RES = ResourceManager.getInstance(
	                                       HTTPConnectorModePanel.class,
	                                       "bundle");

	//property-values

	public static final String MODE_XML = "XML";
	public static final String MODE_DATA = "DATA";

	public static final String PROTOCOL_HTTP = "http";
	public static final String PROTOCOL_HTTPS = "https";

	/**
	 * The renderer in HTTPConnectorInputPanel compares against the same literal "Off" to show a
	 * localized label.
	 */
	public static final String AUTH_OFF = "Off";
	public static final String AUTH_DIGEST = "Digest";
	public static final String AUTH_BASIC = "Basic";
	public static final String AUTH_NTLM = "NTLM";

	public static final String OPTION_MODE = "Mode";
	/**
	 * ServerName holds a full URL on both the input and the medium page.
	 */
	public static final String OPTION_SERVERNAME = "ServerName";
	public static final String OPTION_AUTH = "Auth";
	public static final String OPTION_AUTH_SCHEME = "AuthScheme";
	public static final String OPTION_LOGIN = "Login";
	public static final String OPTION_PASSWORD = "Password";
	public static final String OPTION_DOMAIN = "Domain";
	public static final String OPTION_SYNCHRON_MODE = "SynchronMode";

	public static final String OPTION_INPUT_XML = "InputXml";

	public static final String OAUTH2_SELECTED = "isOAuth2Selected";
	public static final String HTTP_PROP_TOKEN= "Token";

	public static final String HTTP_ACCESS_TOKEN = "http.accessToken";
	public static final String HTTP_AUTHORIZATION = "Authorization";
	public static final String HTTP_BEARER = "Bearer ";

}
