/*
 * Chooses the token generator for the configured OAuth2 grant type, building a fresh configuration
 * model from the property handler on each call. The checks run in a fixed order and the first
 * match wins. Custom is chosen when either the custom type is selected or a custom grant value is
 * set. Anything else throws an invalid-grant-type error listing the allowed types.
 */
package com.velnonex.ibis.configuration.oauth2;

import com.velnonex.ibis.plugins.utils.IBISPluginPropertyHandler;
import com.velnonex.ibis.utils.VelnonexException;

public class OAuth2ExternalTokenGeneratorFactory {

  private final IBISPluginPropertyHandler propertyHandler;

  public OAuth2ExternalTokenGeneratorFactory(IBISPluginPropertyHandler propertyHandler) {
    this.propertyHandler = propertyHandler;
  }

  public OAuth2ExternalTokenGenerator tokenGenerator() throws VelnonexException {
    OAuth2ConfigurationModel model = new OAuth2ConfigurationModel(propertyHandler);
    if (model.isPasswordCredentialsType()) {
      return new OAuth2PasswordCredTokenGenerator(propertyHandler);
    } else if (model.isClientCredentialsGrantType()) {
      return new OAuth2ClientCredTokenGenerator(propertyHandler);
    } else if (model.isRefreshTokenGrantType()) {
      return new OAuth2RefreshTokenGenerator(propertyHandler);
    } else if (model.isAuthCodeGrantType()) {
      return new OAuth2AuthCodeTokenGenerator(propertyHandler);
    } else if (model.isCustomGrantType() || model.isCustomGrantTypeValueSet()) {
      return new OAuth2CustomTokenGenerator(propertyHandler);
    }
    String allowedGrantTypes = String.join(",", "OAuth2Connection.GrantType.PasswordCred", "OAuth2Connection.GrantType.ClientCred",
        "OAuth2Connection.GrantType.RefreshToken", "OAuth2Connection.GrantType.Authcode", "OAuth2Connection.GrantType.Custom");
    throw new OAuthException("Error.InvalidGrantType", model.getGrantType(), allowedGrantTypes);
  }
}
