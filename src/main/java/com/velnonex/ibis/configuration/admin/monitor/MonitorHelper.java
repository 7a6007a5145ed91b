/*
 * Holds the element, attribute and value names used in monitor request and response XML, and
 * converts cell text between its server form and its display form. parseType turns raw values into
 * display text for dates, translated i18n keys and long numbers. parseTypeReverse maps display
 * text back, relying on the date pattern and the reverse translation map filled by earlier
 * parseType calls. Static helpers swap the legacy Toolset name and its translated label in both
 * directions.
 */
package com.velnonex.ibis.configuration.admin.monitor;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.xsltext.Formatter;

import java.awt.Toolkit;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.ResourceBundle;

public class MonitorHelper {

   static IBISTracer Tracer = IBISTracer.getTracer(MonitorHelper.class);

   /**
    * Prepended to i18n values before lookup; replaced through setTranslatePrefix.
    */
   String translatePrefix = "Monitor";

   static String ELEMENT_FILTER = "Filter";

   static String ELEMENT_AVAILABLE = "Available";

   static String ELEMENT_VIEW = "View";

   static String ELEMENT_DATABASE = "database";

   static String ELEMENT_COLUMN = "Column";

   static String ATTRIBUTE_LEVEL = "level";

   public static String ATTRIBUTE_TYPE = "type";

   static String ATTRIBUTE_NAME = "name";

   public static String ATTRIBUTE_START = "start";

   public static String ATTRIBUTE_AMOUNT = "amount";

   public static String ATTRIBUTE_SIZE = "size";

   public static String ATTRIBUTE_ID = "id";

   public static String ATTRIBUTE_TOOLSETID = "toolset_id";

   static String ATTRIBUTE_MIN = "min";

   static String ATTRIBUTE_MAX = "max";

   static String ATTRIBUTE_LIKE = "like";

   static String ATTRIBUTE_SORT = "sort";

   static String ATTRIBUTE_SORTLEVEL = "sortLevel";

   static String ATTRIBUTE_RESTRICT = "restrict";

   static String ATTRIBUTE_REMOVED = "removed";

   static String ATTRIBUTE_WIDTH = "width";

   static String ATTRIBUTE_DEFINED = "defined";

   public static String ATTRIBUTE_IGNORE_USER_DEFINED_COLUMNS = "ignoreUserDefinedColumns";

   public static final String ATTRIBUTE_ROWLIMIT = "RowLimit";

   public static String CALL_TYPE_GETDATA = "getData";

   static String CALL_TYPE_GETALLDATA = "getAllData";

   public static String CALL_TYPE_SETCOLUMNS = "setColumns";

   static String CALL_TYPE_GETAVAILABLE = "getAvailable";

   static String TRUE = "true";

   static String FALSE = "false";

   public static String REQUEST = "Request";

   static String RESPONSE = "Response";

   static String VALUE_ASC = "asc";

   static String VALUE_DESC = "desc";

   private static final String TOOLSET_STR = "Toolset";
   private static final String TOOLSET_TRANSLATIONKEY = "MonitorToolset";

   public static String TYPE_DATE = "java.util.Date";

   public static String TYPE_I18N = "i18n";
   
   public static String TYPE_LONG = "java.lang.Long";

   /**
    * Maps displayed translated text back to its raw value; for a given text, the first raw value
    * seen is kept.
    */
   private HashMap _reverseTranslation = new HashMap();

   private Locale _locale;

   public MonitorHelper(Locale locale) {
      _locale = locale;
   }

   public static String DEFINED_SUFFIX = "   ";

   /**
    * Static and built only once, so the locale of whichever instance creates it first applies to
    * every later date conversion in all instances.
    */
   private static SimpleDateFormat __patternWithMilliSecs;

   public String parseType(String value, String type) {
      String result = "";
      if(MonitorHelper.TYPE_DATE.equals(type)) {
         // Takes the locale's medium date-time pattern and adds milliseconds after the seconds,
         // e.g. a pattern ending HH:mm:ss becomes HH:mm:ss.SSS.
         if(__patternWithMilliSecs == null) {
            // get the medium pattern
            SimpleDateFormat defaultPattern = (SimpleDateFormat) DateFormat.getDateTimeInstance(DateFormat.MEDIUM,
                  DateFormat.MEDIUM, _locale);
            // add milliseconds
            __patternWithMilliSecs = new SimpleDateFormat(StringUtil.replace(defaultPattern.toPattern(), "ss",
                  "ss.SSS"), _locale);
         }

         // Null, empty and zero timestamps return an empty string; ParseDateType decides whether
         // other values are formatted or left unchanged.
         ParseDateType parseDateType = new ParseDateType(value, result).invoke();
         if(parseDateType.is()) return "";
         result = parseDateType.getResult();
      } else if(MonitorHelper.TYPE_I18N.equals(type)) {
         // Example: with the default prefix and the value Running, the lookup key becomes
         // MonitorRunning.
         result = translate(_locale, translatePrefix + value);
         if(!_reverseTranslation.containsKey(result)) _reverseTranslation.put(result, value);
      } else if(MonitorHelper.TYPE_LONG.equals(type)) {
         // parseTypeReverse calls the same formatter with the two format names in the opposite
         // order.
         result = Formatter.formatNumber(value, "long", _locale.getLanguage());
      } else {
         result = value;
      }
      return result;
   }

   public String parseTypeReverse(String value, String type) {
      String result = null;
      if(MonitorHelper.TYPE_DATE.equals(type)) {
         try {
            if(__patternWithMilliSecs == null) {
               // get the medium pattern
               SimpleDateFormat defaultPattern = (SimpleDateFormat) DateFormat.getDateTimeInstance(DateFormat.MEDIUM,
                     DateFormat.MEDIUM, _locale);
               // add milliseconds
               __patternWithMilliSecs = new SimpleDateFormat(StringUtil.replace(defaultPattern.toPattern(), "ss",
                     "ss.SSS"), _locale);
            }

            // The server form is epoch milliseconds as a decimal string; text that does not match
            // the pattern causes a beep and leaves the result null.
            result = Long.toString(__patternWithMilliSecs.parse(value).getTime());
         } catch (ParseException e) {
            Toolkit.getDefaultToolkit().beep();
         }
      } else if(MonitorHelper.TYPE_I18N.equals(type)) {
         // Text with no recorded translation passes through unchanged.
         Object translated = _reverseTranslation.get(value);
         if(translated != null) {
            result = translated.toString();
         } else {
            result = value;
         }
      } else if(MonitorHelper.TYPE_LONG.equals(type)) {
         result = Formatter.formatNumber(value, _locale.getLanguage(), "long");
      } else {
         result = value;
      }
      return result;
   }

   public void setTranslatePrefix(String translatePrefix) {
      this.translatePrefix = translatePrefix;
   }

   /**
    * Looks up the language-prefixed key, e.g. de-MonitorRunning for a German locale, in the
    * IBISTextResource bundle. Any failure, including a missing bundle or key, falls back to the
    * key without its first seven characters.
    */
   public String translate(Locale locale, String key) {
      try {
         return ResourceBundle
            .getBundle("com.velnonex.ibis.utils.IBISTextResource").getString(locale.getLanguage() + "-" + key);

      } catch (Throwable t) {
         // strips the seven-character "Monitor" prefix from the key
         return key.substring(7);
      }
   }

  // maps the legacy "Toolset" name to the translated workbench label
  public static String translateLegacyToolsetNameFromToolsetToWorkbench(String str) {
    // String.equals is called on str, so a null argument throws NullPointerException.
    if(str.equals(MonitorHelper.TOOLSET_STR)) {
      return MonitorHelper.getTranslatedToolsetLabel();
    }
    return str;
  }
  
  public static String translateLegacyToolsetNameFromWorkbenchToToolset(String str) {
    if(str.equals(MonitorHelper.getTranslatedToolsetLabel())) 
    {
      return MonitorHelper.TOOLSET_STR;
    }
    return str;
  }

  public static String getElementView() {
    return MonitorHelper.ELEMENT_VIEW;
  }

  public static String getElementDatabase() {
    return MonitorHelper.ELEMENT_DATABASE;
  }
  
  // for UI display
  public static String getTranslatedToolsetLabel() {
    return BasePanel.getLangString(MonitorHelper.TOOLSET_TRANSLATIONKEY);
  }

   /**
    * Decides whether a date cell is blank and, if not, which text to show; invoke must run before
    * is and getResult.
    */
   private class ParseDateType {
      private boolean myResult;
      private String value;
      private String result;

      public ParseDateType(String value, String result) {
         this.value = value;
         this.result = result;
      }

      boolean is() {
         return myResult;
      }

      public String getResult() {
         return result;
      }

      public ParseDateType invoke() {
         if (!StringUtil.isSet(value)) {
            myResult=true;
            return this;
         }

         try {
             // if no exception is fired it must be a timestamp in milliseconds
             long longValue = Long.parseLong(value);
             // A zero timestamp counts as no date and is shown blank.
             if(longValue == 0) {
                myResult=true;
                return this;
             }

             // Treats the number as epoch milliseconds and formats it with the shared pattern in
             // the default time zone.
             result = __patternWithMilliSecs.format(new Date(longValue));
         }
         catch(NumberFormatException ex) {
             // non-numeric values are shown as they are; digit-only values that overflow a long are left out
             if(!value.matches("^[0-9]+$")) result = value;
         }
         // Both the formatted and the unparsed non-blank paths end here, so parseType then takes
         // result.
         myResult=false;
         return this;
      }
   }
}
