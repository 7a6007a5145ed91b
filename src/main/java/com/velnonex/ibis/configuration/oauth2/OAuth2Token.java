/*
 * Immutable holder for the access token string that a generator returns.
 */
package com.velnonex.ibis.configuration.oauth2;

public class OAuth2Token {

  private final String accessToken;

  OAuth2Token(String accessToken) {
    this.accessToken = accessToken;
  }

  public String getAccessToken() {
    return accessToken;
  }
}
