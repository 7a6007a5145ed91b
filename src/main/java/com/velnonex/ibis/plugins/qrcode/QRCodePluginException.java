/*
 * Plugin error that carries a message key and its parameters. The key is resolved to text through
 * the plugin's own resource bundle rather than the base class lookup.
 */
package com.velnonex.ibis.plugins.qrcode;

import com.velnonex.ibis.configuration.ui.util.ResourceManager;
import com.velnonex.ibis.utils.VelnonexException;

class QRCodePluginException extends VelnonexException {

  /**
   * The bundle named "bundle" is loaded relative to QRCodePlugin and shared by every instance.
   */
  private static final ResourceManager BUNDLE     = ResourceManager.getInstance(QRCodePlugin.class, "bundle");

  QRCodePluginException(String errorKey, String... params) {
    super(errorKey, params);
  }

  QRCodePluginException(String errorKey, Throwable nested) {
    super(errorKey, nested);
  }

  @Override
  protected String getErrorLangString(String key) {
    return BUNDLE.getString(key);
  }

  @Override
  protected String getErrorLangString(String key, String[] parameter) {
    return BUNDLE.getMessage(key, parameter);
  }

  @Override
  protected boolean existsErrorLangString(String key) {
    // A key counts as present when the bundle returns a non-null string for it.
    return BUNDLE.getString(key) != null;
  }
}
