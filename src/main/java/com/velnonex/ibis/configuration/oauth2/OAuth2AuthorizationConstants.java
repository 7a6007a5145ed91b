/*
 * Holds the string and int constants for OAuth2 connection setup: grant-type identifiers, property
 * names, standard OAuth2 form parameter names, key/value table column indices and grant-type
 * display labels. The private constructor keeps the class from being instantiated, and every
 * member is static.
 */
package com.velnonex.ibis.configuration.oauth2;

public final class OAuth2AuthorizationConstants {
    private OAuth2AuthorizationConstants(){
        
    }

    /**
     * Grant-type identifiers, each a dotted key under "OAuth2Connection.GrantType". The grant
     * names sent in requests are passed as literals by the generators.
     */
    public static final String PASS_CREDENTIAL_GRANT = "OAuth2Connection.GrantType.PasswordCred";
    public static final String CLIENT_CREDENTIAL_GRANT = "OAuth2Connection.GrantType.ClientCred";
    public static final String REFRESH_TOKEN_GRANT = "OAuth2Connection.GrantType.RefreshToken";
    public static final String CUSTOM_GRANT = "OAuth2Connection.GrantType.Custom";
    public static final String AUTH_CODE_GRANT = "OAuth2Connection.GrantType.Authcode";
    
    /**
     * Property names. Most values equal their constant names, but PROPERTY_OAUTH_PASS maps to
     * "PROPERTY_OAUTH_PASSWORD", so lookups must go through the constant rather than its spelling.
     */
    public static final String PROPERTY_OAUTH_GRANT_TYPE = "PROPERTY_OAUTH_GRANT_TYPE";
    public static final String PROPERTY_OAUTH_ACCESS_TOKEN_URL = "PROPERTY_OAUTH_ACCESS_TOKEN_URL";
    public static final String PROPERTY_OAUTH_ACCESS_TOKEN_HTTP_METHOD = "PROPERTY_OAUTH_ACCESS_TOKEN_HTTP_METHOD";
    public static final String PROPERTY_OAUTH_AUTHENCTICATION_METHOD = "PROPERTY_OAUTH_AUTHENCTICATION_METHOD";
    public static final String PROPERTY_OAUTH_AUTH_SERVER_URL = "PROPERTY_OAUTH_AUTH_SERVER_URL";
    public static final String PROPERTY_OAUTH_AUTH_SERVER_HTTP_METHOD = "PROPERTY_OAUTH_AUTH_SERVER_HTTP_METHOD";
    public static final String PROPERTY_OAUTH_CLIENT_ID = "PROPERTY_OAUTH_CLIENT_ID";
    public static final String PROPERTY_OAUTH_CLIENT_SECRET = "PROPERTY_OAUTH_CLIENT_SECRET";
    public static final String PROPERTY_OAUTH_USERNAME = "PROPERTY_OAUTH_USERNAME";
    public static final String PROPERTY_OAUTH_PASS = "PROPERTY_OAUTH_PASSWORD";
    public static final String PROPERTY_OAUTH_SEND_SCOPE = "PROPERTY_OAUTH_SEND_SCOPE";
    public static final String PROPERTY_OAUTH_SCOPE = "PROPERTY_OAUTH_SCOPE";
    public static final String PROPERTY_OAUTH_REFRESH_TOKEN = "PROPERTY_OAUTH_REFRESH_TOKEN";
    
    /**
     * Standard OAuth2 request parameter names as they appear in form bodies and query strings.
     */
    public static final String CLIENT_ID = "client_id";
    public static final String CLIENT_SECRET = "client_secret";
    public static final String GRANT_TYPE = "grant_type";

    public static final String OAUTH_PROPERTY_SCOPE = "scope";
    public static final String OAUTH_PROPERTY_REFRESH_TOKEN = "refresh_token";
    public static final String OAUTH_PROPERTY_USERNAME = "username";
    public static final String OAUTH_PROPERTY_PASS = "password";
    

    /**
     * Column indices of a key/value table: 0 is the key column and 1 the value column.
     */
    public static final int CLICKED_ON_VALE_COLUMN = 1;
    public static final int CLICKED_ON_KEY_COLUMN = 0;
    
    /**
     * Human-readable grant-type labels, one each for client credentials, password credentials,
     * custom and auth code; refresh token has none.
     */
    public static final String GRANT_TYPE_CLIENT_CREDENTIALS = "Grant Type: Client Credentials";
    public static final String GRANT_TYPE_PASSWORD_CREDENTIALS = "Grant Type: Password Credentials";
    public static final String GRANT_TYPE_CUSTOM = "Grant Type: Custom";
    public static final String GRANT_TYPE_AUTH_CODE = "Grant Type: Auth code";

}
