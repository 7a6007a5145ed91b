package com.velnonex.ibis.configuration.oauth2;

import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.PasswordProperty;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * This class contains the oauth2 configuration.
 */

public class OAuth2ConfigurationModel {
  // The prefix for the OAUTH property keys.
  private static final String OAUTH_PREFIX = "OAUTH_PROPERTY.";
  /**
   * Equals OAUTH_PREFIX + "scope". getRequestParameters compares full property names against it.
   */
  private static final String OAUTH_SCOPE_PROPERTY = "OAUTH_PROPERTY.scope";
  private static final String VARIABLE_MAP_REFRESH_TOKEN = "MailConnector.refreshToken";
  public static final String GRANT_TYPE_CUSTOM_VAL = "OAuth2Connection.grantType.customVal";
  /**
   * Holds both the prefixed and the bare names. getRequestParameters checks full names such as
   * "OAUTH_PROPERTY.password", while callers of the public isCredential may pass either form.
   */
  private static final List<String> CREDENTIALS = Collections.unmodifiableList(
      Arrays.asList(OAUTH_PREFIX + "client_secret", OAUTH_PREFIX + "password", "client_secret", "password"));

  private final IBISPropertyHandler propertyHandler;

  public OAuth2ConfigurationModel(IBISPropertyHandler propertyHandler) {
    this.propertyHandler = propertyHandler;
    // Runs on every construction and writes to the handler, so legacy PROPERTY_OAUTH_* keys are
    // moved to OAUTH_PROPERTY.* before any getter reads them.
    migrateOAuthProperties();
  }

  /**
   * @return the oauth2 grant type
   */
  public String getGrantType() {
    return propertyHandler.getProperty("PROPERTY_OAUTH_GRANT_TYPE", "");
  }

  /**
   * @return the oauth2 access token url
   */
  public String getAccessTokenUrl() {
    return propertyHandler.getProperty("PROPERTY_OAUTH_ACCESS_TOKEN_URL", "");
  }

  /**
   * @param accessTokenURL
   *          The access token url
   */
  public void setAccessTokenUrl(String accessTokenURL) {
    propertyHandler.setProperty("PROPERTY_OAUTH_ACCESS_TOKEN_URL", accessTokenURL);
  }

  /**
   * @return the access token http method. Default is POST. Other options: GET
   */
  public String getAccessTokenHTTPMethod() {
    // Defaults to POST, so isAccessTokenHTTPMethodGET is true only for an explicitly stored GET.
    return propertyHandler.getProperty("PROPERTY_OAUTH_ACCESS_TOKEN_HTTP_METHOD", "POST");
  }

  public void setAccessTokenHTTPMethod(String accessTokenHttpMethod) {
    propertyHandler.setProperty("PROPERTY_OAUTH_ACCESS_TOKEN_HTTP_METHOD", accessTokenHttpMethod);
  }

  public String getAuthenticationMethod() {
    // Defaults to client_secret_post, so an unset method sends credentials only in the body.
    return propertyHandler.getProperty("PROPERTY_OAUTH_AUTHENCTICATION_METHOD", "client_secret_post");
  }

  public void setAuthenticationMethod(String authenticationMethod) {
    propertyHandler.setProperty("PROPERTY_OAUTH_AUTHENCTICATION_METHOD", authenticationMethod);
  }

  /**
   * @return the authorization server http method. Default is POST. Other options: GET
   */
  public String getAuthServerHTTPMethod() {
    return propertyHandler.getProperty("PROPERTY_OAUTH_AUTH_SERVER_HTTP_METHOD", "POST");
  }

  /**
   * @return the oauth2 authorization server url
   */
  public String getAuthServerUrl() {
    return propertyHandler.getProperty("PROPERTY_OAUTH_AUTH_SERVER_URL", "");
  }

  /**
   * @param authServerURL
   *          the oauth2 authorization server url
   */
  public void setAuthServerUrl(String authServerURL) {
    propertyHandler.setProperty("PROPERTY_OAUTH_AUTH_SERVER_URL", authServerURL);
  }

  /**
   * @return the value of the custom grant type
   */
  public String getCustomGrantTypeValue() {
    return propertyHandler.getProperty(GRANT_TYPE_CUSTOM_VAL, "");
  }

  /**
   * Sets the grant type custom to the selected value and sets additional custom parameter.
   *
   * @param customGrantType:
   *          the grant type value
   */
  public void setCustomGrantType(String customGrantType) {
    // The grant type is set to the custom marker before its value, so isCustomGrantType matches
    // whenever a custom value was given here.
    setGrantType("OAuth2Connection.GrantType.Custom");
    setCustomGrantTypeValue(customGrantType);
  }

  private void setCustomGrantTypeValue(String customGrantType) {
    propertyHandler.setProperty(GRANT_TYPE_CUSTOM_VAL, customGrantType);
  }

  /**
   * @return the oauth2 client id
   */
  public String getClientID() {
    return propertyHandler.getProperty(OAUTH_PREFIX + "client_id", "");
  }

  /**
   * @return the oauth2 client secret property
   */
  public String getClientSecret() {
    return propertyHandler.getProperty(OAUTH_PREFIX + "client_secret", "");
  }

  /**
   * @return the scope of the oauth2 client
   */
  public String getScope() {
    return propertyHandler.getProperty(OAUTH_SCOPE_PROPERTY, "");
  }

  /**
   * @param scope:
   *          the specified scope
   */
  public void setScope(String scope) {
    propertyHandler.setProperty(OAUTH_SCOPE_PROPERTY, scope);
  }

  /**
   * @return the username for the oauth request.
   */
  public String getUserName() {
    return propertyHandler.getProperty(OAUTH_PREFIX + "username", "");
  }

  /**
   * Sets the username
   *
   * @param userName
   *          the specified user of the service
   */
  public void setUserName(String userName) {
    propertyHandler.setProperty(OAUTH_PREFIX + "username", userName);
  }

  /**
   * Refresh token for the oauth request.
   */
  public String getRefreshToken() {
    // A non-empty MailConnector refresh token takes precedence. An empty one falls through to the
    // prefixed refresh_token, and an empty string is returned if neither exists.
    if (propertyHandler.containsProperty(VARIABLE_MAP_REFRESH_TOKEN) && !Objects.equals(
        propertyHandler.getProperty(VARIABLE_MAP_REFRESH_TOKEN), "")) {
      return propertyHandler.getProperty(VARIABLE_MAP_REFRESH_TOKEN, "");
    }
    else {
      if (propertyHandler.containsProperty(OAUTH_PREFIX + "refresh_token")) {
        return propertyHandler.getProperty(OAUTH_PREFIX + "refresh_token", "");
      }
    }
    return "";
  }

  /**
   * @return the password for the oauth2 request.
   */
  public String getPassword() {
    return propertyHandler.getProperty(OAUTH_PREFIX + "password", "");
  }

  /**
   * Sets the password of this service
   *
   * @param password
   *          the service password
   */
  public void setPassword(String password) {
    PasswordProperty passwordProperty = new PasswordProperty(OAUTH_PREFIX + "password", password);
    propertyHandler.setProperty(passwordProperty);
  }

  /**
   * @return true if it is allowed to send the scope parameter for the oauth2 request, false otherwise.
   */
  public boolean isSendScopeChecked() {
    // A missing flag means true, so only an explicit false stops the scope from being sent.
    return !propertyHandler.containsProperty("PROPERTY_OAUTH_SEND_SCOPE")
        || propertyHandler.getBoolProperty("PROPERTY_OAUTH_SEND_SCOPE");
  }

  /**
   * Returns all request parameters which start with the <code>OAUTH_PREFIX</code>, with their values and removes the
   * prefix from all parameters. The scope is left out if sending it is not allowed.
   *
   * @return all request parameters which start with the <code>OAUTH_PREFIX</code> with their values and removes the
   *         prefix from all parameters
   */
  public Map<String, Object> getRequestParameters() {
    // Keys are property names with the prefix stripped, e.g. "OAUTH_PROPERTY.client_id" becomes
    // "client_id". Properties without the prefix are never included, and an empty map is returned
    // if none match.
    Map<String, Object> requestParameters = new HashMap<>();
    for (String propertyName : propertyHandler.getPropertyNames()) {
      if (propertyName.startsWith(OAUTH_PREFIX)) {
        if (isCredential(propertyName)) {
          String key = propertyName.substring(OAUTH_PREFIX.length());
          // The credential is wrapped in a PasswordProperty, and its string value is used rather
          // than the stored value.
          PasswordProperty value = new PasswordProperty(key, propertyHandler.getProperty(propertyName));
          requestParameters.put(key, value.getStringValue());
        }
        else {
          // Scope is left out only when sending is explicitly disabled; an absent flag still sends
          // it.
          if (propertyName.equals(OAUTH_SCOPE_PROPERTY) && !isSendScopeChecked()) {
            continue;
          }
          String key = propertyName.substring(OAUTH_PREFIX.length());
          String value = propertyHandler.getProperty(propertyName);
          requestParameters.put(key, value);
        }
      }
    }
    return requestParameters;
  }

  /**
   * Sets the value for the request Parameter.
   *
   * @param parameterName
   *          - the name of the parameter
   * @param parameterValue
   *          - the value of the parameter
   */
  public void setRequestParameter(String parameterName, String parameterValue) {
    // The name is given without the prefix; adding it here makes the value appear in
    // getRequestParameters. Secrets go through setCredentials so they are stored as password
    // properties.
    propertyHandler.setProperty(OAUTH_PREFIX + parameterName, parameterValue);
  }

  /**
   * @return true if this model contains oauth request parameter
   */
  public boolean containsOAuthParameter() {
    return propertyHandler.getPropertyNames().stream().anyMatch(propertyName -> propertyName.startsWith(OAUTH_PREFIX));
  }

  /**
   * Removes all oauth2 properties
   */
  public void removeAllOAuth2Properties() {
    // Legacy keys are removed first, then every key with the OAUTH_PREFIX.
    propertyHandler.removeProperty("PROPERTY_OAUTH_GRANT_TYPE");
    propertyHandler.removeProperty("PROPERTY_OAUTH_ACCESS_TOKEN_URL");
    propertyHandler.removeProperty("PROPERTY_OAUTH_AUTH_SERVER_URL");
    propertyHandler.removeProperty("PROPERTY_OAUTH_CLIENT_ID");
    propertyHandler.removeProperty("PROPERTY_OAUTH_CLIENT_SECRET");
    propertyHandler.removeProperty("PROPERTY_OAUTH_SEND_SCOPE");
    propertyHandler.removeProperty("PROPERTY_OAUTH_SCOPE");
    propertyHandler.removeProperty("PROPERTY_OAUTH_USERNAME");
    propertyHandler.removeProperty("PROPERTY_OAUTH_PASSWORD");
    for (String propertyName : propertyHandler.getPropertyNames()) {
      if (propertyName.startsWith(OAUTH_PREFIX)) {
        propertyHandler.removeProperty(propertyName);
      }
    }
  }

  /**
   * Order matters: legacy keys are first moved to their prefixed names, and only then are
   * client_secret and password re-stored as password properties. This way migrated secrets are
   * converted too.
   */
  private void migrateOAuthProperties() {
    migrateOAuthProperty("PROPERTY_OAUTH_CLIENT_ID", "client_id");
    migrateOAuthProperty("PROPERTY_OAUTH_CLIENT_SECRET", "client_secret");
    migrateOAuthProperty("PROPERTY_OAUTH_SCOPE", "scope");
    migrateOAuthProperty("PROPERTY_OAUTH_USERNAME", "username");
    migrateOAuthProperty("PROPERTY_OAUTH_PASSWORD", "password");
    migrateOAuthProperty("PROPERTY_OAUTH_REFRESH_TOKEN", "refresh_token");
    migrateCredentials(
        Arrays.asList("client_secret", "password"));
  }

  /**
   * If both keys exist, the old value overwrites the prefixed one. The old key is removed after
   * copying, so a second construction does not copy it again.
   */
  private void migrateOAuthProperty(String oldPropertyKey, String newPropertyKey) {
    if (propertyHandler.containsProperty(oldPropertyKey)) {
      String key = OAUTH_PREFIX + newPropertyKey;
      String value = propertyHandler.getProperty(oldPropertyKey);
      propertyHandler.setProperty(key, value);
      propertyHandler.removeProperty(oldPropertyKey);
    }
  }

  /**
   * @return true if the selected grant type is refresh token, false otherwise
   */
  public boolean isRefreshTokenGrantType() {
    // Compared case-insensitively against the stored identifier, not the display label from
    // getGrantType(String).
    return getGrantType().equalsIgnoreCase("OAuth2Connection.GrantType.RefreshToken");
  }

  /**
   * @return true if the selected grant type is custom, false otherwise
   */
  public boolean isCustomGrantType() {
    return getGrantType().equalsIgnoreCase("OAuth2Connection.GrantType.Custom");
  }

  /**
   * @return true if the custom grant type value is set, false otherwise.
   */
  public boolean isCustomGrantTypeValueSet() {
    return StringUtil.isSet(propertyHandler.getProperty(GRANT_TYPE_CUSTOM_VAL));
  }

  /**
   * @return true if the selected grant type is client credentials, false otherwise
   */
  public boolean isClientCredentialsGrantType() {
    return getGrantType().equalsIgnoreCase("OAuth2Connection.GrantType.ClientCred");
  }

  /**
   * @return true if the selected grant type is password credentials, false otherwise
   */
  public boolean isPasswordCredentialsType() {
    return getGrantType().equalsIgnoreCase("OAuth2Connection.GrantType.PasswordCred");
  }

  /**
   * @return true if the selected grant type is authcode, false otherwise
   */
  public boolean isAuthCodeGrantType() {
    return getGrantType().equalsIgnoreCase("OAuth2Connection.GrantType.Authcode");
  }

  /**
   * Sets the grant type to client credentials
   */
  public void setClientCredentialsGrantType() {
    setGrantType("OAuth2Connection.GrantType.ClientCred");
    // Clears any earlier custom value so it does not linger alongside a non-custom grant type.
    setCustomGrantTypeValue("");
  }

  /**
   * Sets the grant type to password credentials
   */
  public void setPasswordCredentialsGrantType() {
    setGrantType("OAuth2Connection.GrantType.PasswordCred");
    setCustomGrantTypeValue("");
  }

  private void setGrantType(String grantType) {
    propertyHandler.setProperty("PROPERTY_OAUTH_GRANT_TYPE", grantType);
  }

  /**
   * @return true if the access token http method is get, false otherwise
   */
  public boolean isAccessTokenHTTPMethodGET() {
    return "GET".equalsIgnoreCase(getAccessTokenHTTPMethod());
  }

  /**
   * @return true if the access token http method is POST, false otherwise
   */
  public boolean isAccessTokenHTTPMethodPOST() {
    return "POST".equalsIgnoreCase(getAccessTokenHTTPMethod());
  }

  /**
   * @return true if the authentication method is client_secret_post, false otherwise
   */
  public boolean isAuthenticationMethodClientSecretPost() {
    return "client_secret_post".equalsIgnoreCase(getAuthenticationMethod());
  }

  /**
   * @return true if the authorization server http method is get, false otherwise
   */
  public boolean isAuthServerHTTPMethodGET() {
    return "GET".equalsIgnoreCase(getAuthServerHTTPMethod());
  }

  /**
   * Stores the value of the request parameter as a password property.
   *
   * @param parameterName
   *          - the name of the parameter
   * @param parameterValue
   *          - the value of the parameter
   */
  public void setCredentials(String parameterName, String parameterValue) {
    // Same key scheme as setRequestParameter, but the value is stored as a PasswordProperty so
    // getRequestParameters treats it as a credential when the name is in CREDENTIALS.
    PasswordProperty passwordProperty = new PasswordProperty(OAUTH_PREFIX + parameterName, parameterValue);
    propertyHandler.setProperty(passwordProperty);
  }

  /**
   * Runs on every construction, so existing prefixed credentials are re-stored as password
   * properties each time, not only after a migration.
   */
  private void migrateCredentials(List<String> credentialList) {
    credentialList.forEach((credential) -> {
      String key = OAUTH_PREFIX + credential;
      if (propertyHandler.containsProperty(key)) {
        PasswordProperty passwordProperty = new PasswordProperty(key, propertyHandler.getProperty(key));
        // The entry is removed and then set again, so it is replaced by a PasswordProperty instead
        // of keeping its previous property form.
        propertyHandler.removeProperty(key);
        propertyHandler.setProperty(passwordProperty);
      }
    });
  }

  public static boolean isCredential(String key) {
    return CREDENTIALS.contains(key);
  }

  /**
   * Maps a stored identifier to a display label, ignoring case. RefreshToken, unset and unknown
   * values all give an empty string.
   */
  public static String getGrantType(String propertyValue) {
    if (StringUtil.isNotSet(propertyValue)) {
      return "";
    }
    else if ("OAuth2Connection.GrantType.ClientCred".equalsIgnoreCase(propertyValue)) {
      return "Grant Type: Client Credentials";
    }
    else if ("OAuth2Connection.GrantType.PasswordCred".equalsIgnoreCase(propertyValue)) {
      return "Grant Type: Password Credentials";
    }
    else if ("OAuth2Connection.GrantType.Custom".equalsIgnoreCase(propertyValue)) {
      return "Grant Type: Custom";
    }
    else if ("OAuth2Connection.GrantType.Authcode".equalsIgnoreCase(propertyValue)) {
      return "Grant Type: Auth code";
    }
    return "";
  }
}
