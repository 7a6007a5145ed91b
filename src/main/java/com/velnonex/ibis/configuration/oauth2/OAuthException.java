/*
 * Error type for the OAuth2 token flow. Its messages are looked up by key in the oauth_errors
 * resource bundle, and the params fill that message's placeholders.
 */
package com.velnonex.ibis.configuration.oauth2;

import com.velnonex.ibis.configuration.ui.util.ResourceManager;
import com.velnonex.ibis.utils.VelnonexException;

public class OAuthException extends VelnonexException {
  private static final ResourceManager BUNDLE = ResourceManager.getInstance(OAuthException.class, "oauth_errors");

  OAuthException(String errorKey) {
    super(errorKey);
  }

  OAuthException(String errorKey, String... params) {
    super(errorKey, params);
  }

  OAuthException(String errorKey, Exception nested, String... params) {
    super(errorKey, nested, params);
  }

  OAuthException(String errorKey, Throwable nested) {
    super(errorKey, nested);
  }

  @Override
  protected String getErrorLangString(String errorKey) {
    return BUNDLE.getString(errorKey);
  }

  @Override
  protected String getErrorLangString(String errorKey, String[] params) {
    return BUNDLE.getMessage(errorKey, params);
  }

  /**
   * A key counts as present when the bundle returns a non-null string for it.
   */
  @Override
  protected boolean existsErrorLangString(String errorKey) {
    return BUNDLE.getString(errorKey) != null;
  }
}
