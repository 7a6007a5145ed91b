package com.velnonex.ibis.plugins.iguasu;

import com.velnonex.ibis.configuration.ui.util.ResourceManager;
import com.velnonex.ibis.plugins.iguasu.ui.IGUASUConnectorWizardPanel;
import com.velnonex.ibis.utils.VelnonexException;

public class IGUASUConnectorException extends VelnonexException {

  /**
   * the resource bundle containing strings for all languages
   */
  private static final ResourceManager BUNDLE = ResourceManager.getInstance(IGUASUConnectorWizardPanel.class, "bundle");

  /**
   * the constructor with a nested throwable
   *
   * @param errorKey the key of the error message in the language files
   * @param nested   the nested throwable (for the stack trace)
   */
  public IGUASUConnectorException(String errorKey, Throwable nested) {
    super(errorKey, nested);
  }

  /**
   * constructs an exception with parameters
   *
   * @param errorKey the key of the error message in the language files
   * @param params   the optional parameters for placeholders
   */
  public IGUASUConnectorException(String errorKey, String... params) {
    // No nested throwable is kept; the params fill placeholders in the message.
    super(errorKey, null, params);
  }

  /**
   * the constructor with the error key
   *
   * @param errorKey the error key
   */
  public IGUASUConnectorException(String errorKey) {
    // A call with a single string picks this constructor over the varargs one, as Java prefers
    // fixed arity.
    super(errorKey);
  }

  @Override
  protected String getErrorLangString(String errorKey) {
    return BUNDLE.getString(errorKey);
  }

  @Override
  protected String getErrorLangString(String errorKey, String[] params) {
    return BUNDLE.getMessage(errorKey, params);
  }

  @Override
  protected boolean existsErrorLangString(String errorKey) {
    // A key counts as present when the bundle returns a non-null string for it.
    return BUNDLE.getString(errorKey) != null;
  }
}
