/*
 * String constants for the IS connector; the login panel uses LOGIN and PWD as model property
 * keys.
 */
package com.velnonex.ibis.plugins.inubitis;

public class ISConnectorConstants {

	public static final String I_ERROR = "IError";
	public static final String HTTPS = "https";

	public static final String PWD = "Password";
	public static final String SSL_KEY_STORE_CLIENT_AUTH_PASSWORD = "SSLKeyStoreClientAuthPassword";
	public static final String SSL_TRUST_STORE_PASS_PROPERTY = "SSLTrustStoreClientAuthPassword";

	public static final String ALIAS = "Alias";

	public static final String LOGIN = "Login";
	/**
	 * Regular expression matching a dot followed by one or more digits, such as ".12".
	 */
	public static final String PATTERN = "\\.[\\d]+";
	
	public static final String IMPORT = "import";
	public static final String EXPORT ="export";
	
	public static final String SSL_KEY_STORE = "SSLKeyStore";
	public static final String SERVER_URL = "ServerURL";
	
	public static final String HIDDEN_ISWFTHREAD_NAME = "_hidden.ISWFThreadName";
	public static final String IS_TAG_NAME = "ISTagName";
	public static final String VELNONEX_IS_CONNECTOR_ERROR = "VelnonexISConnectorError";
	
	public static final String SERVER_URL1 = "serverUrl";
	public static final String USER_NAME = "userName";
	
	public static final String SSL_KEY_STORE_CLIENT_AUTH = "SSLKeyStoreClientAuth";
	/**
	 * Differs from LOGIN by its spelling and trailing underscore, so the two keys are distinct.
	 */
	public static final String LOGIN2 = "Login_";
	
	
	/**
	 * The private constructor keeps the class from being instantiated, so it is used only through
	 * its static fields.
	 */
	private ISConnectorConstants() { }

}
