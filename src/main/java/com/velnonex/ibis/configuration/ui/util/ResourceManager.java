/*
 * Reads text from a ResourceBundle loaded by base name and returns a caller-supplied default when
 * a key is missing. The message, int, char and key-stroke getters all go through getString, so
 * they share its missing-key and old-style rules. Formatted messages reuse a MessageFormat cached
 * per pattern, which is relocalised after setLocale swaps the bundle.
 */
package com.velnonex.ibis.configuration.ui.util;

import com.velnonex.ibis.configuration.IBISConfigurationSuite;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.KeyStroke;

public class ResourceManager {

  /**
   * Keyed by the pattern text rather than the resource key, so keys with identical patterns share
   * one format instance.
   */
  private final Map<String, MessageFormat> messageFormats =  new HashMap<String, MessageFormat>();
  private final boolean oldStyle;
  private final String basename;
  private ResourceBundle bundle;


  private ResourceManager(final String baseName) {
    basename = baseName;
    // Only this one legacy base name switches on language-prefixed keys.
    oldStyle = baseName.equals("com.velnonex.ibis.utils.IBISTextResource");
    bundle = ResourceBundle.getBundle(baseName);
  }
  
  public static ResourceManager getInstance(final String resource){
    return new ResourceManager(resource);
  }
  
  public static ResourceManager getInstance(final Class<?> cl, final String resource){
    return new ResourceManager(getBaseName(cl, resource));
  }

  /**
   * Places the resource in the class's package: class a.b.Foo with Texts gives a.b.Texts, and a
   * class without a package returns the name unchanged.
   */
  private static String getBaseName(final Class<?> cl, final String basename) {
    final String className = cl.getName();
    final int i = className.lastIndexOf('.');
    if (i >= 0) {
      return className.substring(0, i) + "." + basename;
    }
    return basename;
  }

  public void setLocale(final Locale l) {
    if (!bundle.getLocale().equals(l)) {
      bundle = ResourceBundle.getBundle(basename, l);
    }
  }

  public String getString(final String key, final String defaultValue){
    try{
      // Old-style bundles keep every language in one file: with language string L, key k is read
      // as L-k.
      if(oldStyle){
        final String language = IBISConfigurationSuite.myLanguageString;
        return bundle.getString(language + "-" + key);
      } else{
        return bundle.getString(key);
      }      
    } catch(final MissingResourceException ex){
      return defaultValue;
    }
  }

  public String getString(final String key){
    return getString(key, null);
  }

  public String getMessage(final String key, final Object param) {
    return getMessage(key, new Object[] { param });
  }

  public String getMessage(final String key, final Object[] params) {
    final String pattern = getString(key);
    // A missing pattern returns null rather than being formatted.
    if (pattern != null) {
      return getMessageFormat(pattern).format(params);
    }
    return null;
  }

  public int getInt(final String key, final int defaultValue){
    try{
      // A missing key makes getString return null, and parseInt(null) throws
      // NumberFormatException, so missing and non-numeric values both give the default.
      return Integer.parseInt(getString(key));
    } catch (final MissingResourceException | NumberFormatException ex){
      return defaultValue;
    }
  }

  public int getInt(final String key){
    return getInt(key, 0);
  }

  public char getChar(final String key, final char defaultValue){
    try{
      final String msg = getString(key);
      // A missing or empty value gives the default; otherwise only the first character is used.
      return msg != null && !msg.isEmpty() ? msg.charAt(0) : defaultValue;
    } catch(final MissingResourceException ex){
      return defaultValue;
    }
  }

  public char getChar(final String key){
    return getChar(key, '\0');
  }

  public KeyStroke getKeyStroke(final String key, final KeyStroke defaultValue){
    try{
      // KeyStroke.getKeyStroke returns null for a null or unparsable string, so both cases fall
      // back to the default.
      final KeyStroke keyStroke = KeyStroke.getKeyStroke(getString(key));
      return keyStroke != null ? keyStroke : defaultValue;
    } catch(final MissingResourceException ex){
      return defaultValue;
    }
  }

  public KeyStroke getKeyStroke(final String key){
    return getKeyStroke(key, null);
  }

  private MessageFormat getMessageFormat(final String pattern) {
    MessageFormat fmt;
    synchronized (messageFormats) {
      fmt = messageFormats.get(pattern);
      if (fmt == null) {
        fmt = new MessageFormat(pattern);
        messageFormats.put(pattern, fmt);
      }
    }
    // The locale is checked on every call because setLocale may have swapped the bundle since
    // this format was cached; the pattern is applied again so its subformats use that locale.
    final Locale locale = bundle.getLocale();
    if (!locale.equals(fmt.getLocale())) {
      fmt.setLocale(locale);
      fmt.applyPattern(pattern);
    }
    return fmt;
  }

}
