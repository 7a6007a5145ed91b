/*
 * Holds the string constants shared by the authentication panels: the scheme names offered in the
 * scheme combo box, and the property keys under which authentication settings are read from and
 * written to a property handler.
 */
package com.velnonex.ibis.configuration.ui.panels;

/**
 *
 * keys for Authentication Panel properties
 *
 */
public class AuthenticationPanelProperties {
    /**
     * These are scheme values. Basic is also the fallback scheme that the listener panel loads
     * when none is stored, and saves when static login data is not chosen.
     */
    public static final String AUTH_BASIC = "Basic";
    public static final String AUTH_DIGEST = "Digest";

    public static final String AUTH_NTLM = "NTLM";
    public static final String AUTH_KERBEROS = "Kerberos";

    /**
     * From here on the constants are keys of stored settings. Changing a value means that settings
     * saved under the old key are no longer found.
     */
    public static final String PROPERTYNAME_AUTH_DOMAIN = "Domain";
    public static final String PROPERTYNAME_AUTH_REQUIRED = "AuthRequired";
    public static final String PROPERTYNAME_AUTH_USE_PORTAL = "AuthUsePortal";
    public static final String PROPERTYNAME_AUTH_USE_PROCESS_ENGINE_USER = "AuthUseProcessEngineUser";
    public static final String PROPERTYNAME_AUTH_USE_KERBEROSE = "AuthUseKerberos";

    public static final String PROPERTYNAME_KERBEROSE_LOGIN_CONF = "KerberosLoginConf";
    public static final String PROPERTYNAME_KERBEROSE_LOGINMODULE = "KerberosLoginModule";
    public static final String PROPERTYNAME_KERBEROSE_CONF = "KerberosConf";
    public static final String PROPERTYNAME_KERBEROSE_DEBUG = "KerberosDebug";

    public static final String PROPERTYNAME_JGSS_DEBUG = "JgssDebug";
    public static final String PROPERTYNAME_USESUBJECTCREDSONLY = "useSubjectCredsOnly";


    public static final String PROPERTYNAME_AUTH_USE_OIDC = "AuthUseOIDC";

    public static final String PROPERTYNAME_AUTH_SCHEME = "AuthScheme";
    public static final String PROPERTYNAME_AUTH_USER = "Login";
    public static final String PROPERTYNAME_AUTH_PASSWORD = "Password";

    public static final String PROPERTYNAME_GIVEN_LOGIN_DATA = "AuthData";
    public static final String PROPERTYNAME_STATIC_LOGIN = "AuthStatic";
    public static final String PROPERTYNAME_AUTH_OIDC_PATH="repoConfigPath";
    public static final String PROPERTYNAME_AUTH_OIDC_CONFIG="keyCkoakJSONConfig";
    public static final String PROPERTYNAME_AUTH_KEYCLOAK_URL="keyCloakURL";
}
