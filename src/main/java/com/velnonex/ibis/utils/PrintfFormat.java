/*
 * Replaces every conversion in the format string with the same single value, formatted by
 * String.format for the configured locale. The value is first converted to suit each conversion,
 * and the text between conversions is copied unchanged.
 */
package com.velnonex.ibis.utils;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Formats one value with a C printf style format string, e.g. "%8.2f", "%-10s", "%05d". Integer
 * conversions (d, i, o, x, X) take the whole part of a floating point value.
 */
public class PrintfFormat {

  private static final Pattern CONVERSION = Pattern.compile("%[-#+ 0,(]*\\d*(\\.\\d+)?([a-zA-Z%])");

  private final Locale locale;
  private final String format;

  public PrintfFormat(String format) {
    this(Locale.getDefault(), format);
  }

  public PrintfFormat(Locale locale, String format) {
    this.locale = locale;
    this.format = format;
  }

  public String sprintf(String value) {
    return format(value);
  }

  public String sprintf(double value) {
    return format(value);
  }

  public String sprintf(Double value) {
    return format(value);
  }

  private String format(Object value) {
    Matcher m = CONVERSION.matcher(format);
    StringBuffer sb = new StringBuffer();
    while (m.find()) {
      String spec = m.group();
      char conversion = spec.charAt(spec.length() - 1);
      Object arg = value;
      if ("dioxX".indexOf(conversion) >= 0) {
        if (conversion == 'i') {
          // Java's formatter has no 'i' conversion, so it is turned into 'd': "%05i" with 3.7
          // gives "00003".
          spec = spec.substring(0, spec.length() - 1) + 'd';
        }
        // A number is cut toward zero with longValue, so -3.7 gives -3. A string must hold whole
        // decimal digits, or Long.parseLong throws NumberFormatException.
        arg = value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString().trim());
      } else if ("eEfgG".indexOf(conversion) >= 0 && !(value instanceof Number)) {
        arg = Double.parseDouble(value.toString().trim());
      }
      // "%%" gives a literal percent sign, and quoteReplacement keeps any "$" or "\" in the
      // formatted text from being read as a group reference.
      m.appendReplacement(sb, Matcher.quoteReplacement(conversion == '%' ? "%" : String.format(locale, spec, arg)));
    }
    m.appendTail(sb);
    return sb.toString();
  }
}
