/*
 * Plugin error whose keys are resolved through this class's own resource bundle. The overrides
 * give the base exception plain and parameterised lookups and a check that a key exists.
 */
package com.velnonex.ibis.plugins.xmlsigner;

import com.velnonex.ibis.configuration.ui.util.ResourceManager;
import com.velnonex.ibis.utils.VelnonexException;

public class XMLSignerPluginException extends VelnonexException {
  private static final ResourceManager BUNDLE = ResourceManager.getInstance(XMLSignerPluginException.class, "bundle");

  /**
   * The constructors are package-private, so only classes in this package can raise this error.
   * The params are passed on for the keyed message.
   */
  XMLSignerPluginException(String errorKey, String... params) {
    super(errorKey, params);
  }

  XMLSignerPluginException(String errorKey, Throwable nested) {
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

  @Override
  protected boolean existsErrorLangString(String errorKey) {
    return (BUNDLE.getString(errorKey) != null);
  }
}
