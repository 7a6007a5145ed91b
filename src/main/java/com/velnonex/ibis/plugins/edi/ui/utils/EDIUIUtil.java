package com.velnonex.ibis.plugins.edi.ui.utils;

import com.velnonex.ibis.configuration.ui.util.ResourceManager;

import java.util.Locale;

/**
 * Static i18n lookups for the EDI UI, all served by one shared ResourceManager.
 */
public final class EDIUIUtil {

  /**
   * I18n instance.
   */
  private static final ResourceManager RM = ResourceManager.getInstance(EDIUIUtil.class, "bundle");

  /**
   * get the I18N string
   * 
   * @param i18nKey
   *          the Key to the i18n Messages
   */
  public static String getLangString(String i18nKey) {
    // The locale is reset to the JVM default before every lookup, so a change of the default
    // locale applies to the next string fetched.
    setLocale();
    return RM.getString(i18nKey);
  }

  /**
   * get the I18N string
   * 
   * @param i18nKey
   *          the Key to the i18n Messages with one value
   * @param param
   *          the value for replace the {0} in the I18 Entry
   */
  public static String getLangString(String i18nKey,
      String param) {
    setLocale();
    return RM.getMessage(i18nKey, param);
  }

  /**
   * get the I18N string
   * 
   * @param i18nKey
   *          the Key to the i18n Messages with a list of values
   * @param params
   *          the values for replace the {0-n} in the I18 Entry
   */
  public static String getLangString(String i18nKey,
      Object[] params) {
    setLocale();
    return RM.getMessage(i18nKey, params);

  }

  private static void setLocale() {
    RM.setLocale(Locale.getDefault());
  }
}
