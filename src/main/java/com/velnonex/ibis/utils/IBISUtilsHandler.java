package com.velnonex.ibis.utils;

import com.velnonex.ibis.plugins.rosettanet.RosettaNetIDHandler;
import com.velnonex.ibis.plugins.utils.IBISPluginStreamUtils;
import com.velnonex.ibis.utils.formatter.TimestampValidatorUtil;
import com.velnonex.ibis.xsltext.Formatter;
import com.velnonex.ibis.xsltext.Misc;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.Security;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.dom4j.Element;

/**
 * Class to initialize translations to error texts.
 *
 *
 */
public class IBISUtilsHandler
{

	//~ Static variables/initializers ------------------------------------------

	static
	{
		// This block runs before the field initializers below, so Tracer is still null here and
		// must not be used. A value set in the java.security properties takes precedence over the
		// JDK default.
		String algorithm = Security.getProperty("ssl.KeyManagerFactory.algorithm");
		if (StringUtil.isNotSet(algorithm))
		{
			algorithm = KeyManagerFactory.getDefaultAlgorithm();
		}
		KEY_MANAGER_FACTORY_ALGORITHM = algorithm;

		algorithm = Security.getProperty("ssl.TrustManagerFactory.algorithm");
		if (StringUtil.isNotSet(algorithm))
		{
			algorithm = TrustManagerFactory.getDefaultAlgorithm();
		}
		TRUST_MANAGER_FACTORY_ALGORITHM = algorithm;
	}

	//~ Static fields/initializers ---------------------------------------------

	private static final IBISTracer Tracer = IBISTracer.getTracer(IBISUtilsHandler.class);

	private static ResourceBundle myRB = null;
	private static ResourceBundle myErrorRB = null;
	public static String myLanguageString = "";
	private final Formatter formatter = Formatter.withDefaultClock();

	public static final String ENCODING_ISO_8859_1 = "ISO-8859-1";
	public static final String ENCODING_UTF_8 = "UTF-8";
	public static final String ENCODING_CP850 = "CP850";
	public static final String ENCODING_CP437 = "CP437";

	public static final String[] DEFAULTCHARACTERENCODINGS =
	{ "ISO-8859-1", "US-ASCII", "UTF-8", "UTF-16BE", "UTF-16LE", "UTF-16" };

	/**
	 * Parallel to chars: entry i here is the escaped form of entry i there. translate applies the
	 * pairs in this order, so reordering either array changes the results.
	 */
	private static final String[] charsEscaped =
	{ "\\'", "\\\"", "\\\\", "\\b", "\\f", "\\n", "\\r", "\\t", "\\0" };
	private static final String[] chars =
	{ "'", "\"", "\\", "\b", "\f", "\n", "\r", "\t", "\0" };

	/**
	 * Taken when the class is loaded, so uptime counts from the first use of this class.
	 */
	public static final long startupTimestamp = System.currentTimeMillis();

	public static long getStartupTimestamp()
	{
		return startupTimestamp;
	}

	public static long getUptime()
	{
		return System.currentTimeMillis() - getStartupTimestamp();
	}

	/**
	 * Both are assigned exactly once, in the static block above.
	 */
	public static final String KEY_MANAGER_FACTORY_ALGORITHM;
	public static final String TRUST_MANAGER_FACTORY_ALGORITHM;

	//~ Methods ----------------------------------------------------------------

	/**
	 * Get the localized string for the given parameter
	 *
	 * @param keyString with this key is searched the localized String
	 *
	 * @return Gibt den für die Sprache String.
	 */
	public static String getLangString(String keyString)
	{
		return getLangString(keyString, (String[]) null);
	}

	/**
	 * Get the localized string for the given parameter and substitute placeholders (i.e. {0},{1}...)
	 *
	 * @param keyString with this key is searched the localized String
	 * @param vars values to replace the placeholders in the string
	 *
	 * @return Gibt den für die Sprache String.
	 */
	public static String getLangString(String keyString, String... vars)
	{
		initLanguageStringIfNotSet();

		return getStringForLanguage(keyString, myLanguageString, vars);
	}

	public static boolean existsLangString(String key)
	{
		initRBAndLanguageStringIfNotSet();
		// Only the current language is checked, not the secondary one.
		return myRB.containsKey(myLanguageString + "-" + key);
	}

	/**
	 * Gibt den übergebenen String in der entsprechenden Sprache zurück
	 *
	 * @param keyString Der String der übersetzt werden soll
	 * @param languageKey die Sprache in der der String übersetzt werden soll
	 *
	 * @return der übersetzte String
	 */
	public static String getStringForLanguage(String keyString, String languageKey)
	{
		return getStringForLanguage(keyString, languageKey, (String[]) null);
	}

	/**
	 * Gibt den übergebenen String in der entsprechenden Sprache zurück
	 *
	 * @param keyString Der String der übersetzt werden soll
	 * @param languageKey die Sprache in der der String übersetzt werden soll
	 * @param vars Werte, die in platzhalter ersetzt werden (i.e. {0}, {1},..)
	 *
	 * @return der übersetzte String
	 */
	public static String getStringForLanguage(String keyString, String languageKey, String... vars)
	{
		initRBAndLanguageStringIfNotSet();

		try
		{
			// Bundle keys have the form "<language>-<key>": key X in English is looked up as
			// "en-X".
			String i18nString = myRB.getString(languageKey + "-" + keyString);

			// MessageFormat runs only when vars are given. Without vars, quotes and braces in a
			// text stay literal. With vars, they are read as MessageFormat syntax.
			if (vars != null && vars.length > 0)
			{
				i18nString = MessageFormat.format(i18nString, (Object[]) vars);
			}
			return i18nString;
		}
		catch (Exception ex)
		{
			// Any failure, including a bundle that did not load, yields "". Misses for
			// BuildTimeStamp and BuildBranch are not traced.
			if (Tracer.isDebugEnabled()
					&& !keyString.equalsIgnoreCase("BuildTimeStamp") && !keyString.equalsIgnoreCase("BuildBranch"))
			{
				Tracer.debug("Exception ignored ... ", ex);
			}
			return "";
		}
	}

	/**
	 * initialize RB text resource and language string from locale, if not already set
	 */
	private static void initRBAndLanguageStringIfNotSet()
	{
		try
		{
			if (myRB == null)
			{
				Tracer.debug("initializing myRB from IBISTextResource.properties");
				myRB = ResourceBundle.getBundle(
						"com.velnonex.ibis.utils.IBISTextResource", Locale.getDefault());
			}
		}
		catch (Exception ex)
		{
			Tracer.warn("initRB: Exception ignored ... ", ex);
		}

		initLanguageStringIfNotSet();
	}

	/**
	 * initialize RB error text resource and language string from locale, if not already set
	 */
	private static void initErrorRBAndLanguageStringIfNotSet()
	{
		try
		{
			if (myErrorRB == null)
			{
				Tracer.debug("initializing myErrorRB from IBISErrorTextResource.properties");
				myErrorRB = ResourceBundle.getBundle(
						"com.velnonex.ibis.utils.IBISErrorTextResource", Locale.getDefault());
			}

		}
		catch (Exception ex)
		{
			Tracer.warn("initErrorRB: Exception ignored ... ", ex);
		}

		initLanguageStringIfNotSet();
	}

	/**
	 * initialize RB language string from locale, if not already set
	 */
	private static void initLanguageStringIfNotSet()
	{
		// The language is fixed on first use, and any locale other than de or en falls back to en.
		// The field is public, so a value assigned directly skips this restriction.
		if (myLanguageString == null || myLanguageString.isEmpty())
		{
			myLanguageString = Locale.getDefault().getLanguage();
			if (!myLanguageString.equals("de") && !myLanguageString.equals("en"))
			{
				myLanguageString = "en"; // prevent wrong language string
			}
		}
	}

	public static String getPrimaryLanguage()
	{
		initLanguageStringIfNotSet();

		return myLanguageString;
	}

	public static String getSecondaryLanguage()
	{
		initLanguageStringIfNotSet();

		// Any primary language other than "de" gives "de" as the secondary language.
		return myLanguageString.equals("de") ? "en" : "de";
	}

	/**
	 * Get the localized error string for the given parameter
	 *
	 * @param key with this key is searched the localized String
	 *
	 * @return das Ergebnis als String, sofern das Parsen des Wertes funktionierte,
	 *         sonst ""
	 *
	 */
	public static String getErrorLangString(String key)
	{
		return getErrorLangString(key, (String[]) null);
	}

	/**
	 * Get the localized error string for the given parameter
	 *
	 * @param key with this key is searched the localized String
	 * @param vars values to replace the placeholders in the string
	 *
	 * @return das Ergebnis als String, sofern das Parsen des Wertes funktionierte,
	 *         sonst ""
	 *
	 */
	public static String getErrorLangString(String key, String... vars)
	{
		initLanguageStringIfNotSet();

		return getErrorStringForLanguage(key, myLanguageString, vars);
	}

	public static boolean existsErrorLangString(String key)
	{
		initErrorRBAndLanguageStringIfNotSet();
		return myErrorRB.containsKey(myLanguageString + "-" + key);
	}

	/**
	 * Gibt den übergebenen String in der entsprechenden Sprache zurück
	 *
	 * @param key Der String der übersetzt werden soll
	 * @param languageKey die Sprache in der der String übersetzt werden soll
	 *
	 * @return der übersetzte String
	 */
	public static String getErrorStringForLanguage(String key, String languageKey)
	{
		return getErrorStringForLanguage(key, languageKey, (String[]) null);
	}

	/**
	 * Gibt den übergebenen String in der entsprechenden Sprache zurück
	 *
	 * @param key Der String der übersetzt werden soll
	 * @param languageKey die Sprache in der der String übersetzt werden soll
	 *
	 * @return der übersetzte String
	 */
	public static String getErrorStringForLanguage(String key, String languageKey, String... vars)
	{
		// An empty or null key returns "" without loading the bundle.
		if (StringUtils.isEmpty(key))
		{
			return "";
		}

		initErrorRBAndLanguageStringIfNotSet();

		String msg;
		try
		{
			msg = myErrorRB.getString(languageKey + "-" + key);
			if (vars != null && vars.length > 0)
			{
				msg = MessageFormat.format(msg, (Object[]) vars);
			}
		}
		catch (Exception ex)
		{
			Tracer.debugf("i18n key: '%s' not found", key);
			msg = "";
		}
		return msg;
	}

	public static String getErrorDetailLangString(String key)
	{
		return getErrorDetailLangString(key, null);
	}

	public static String getErrorDetailLangString(String key, String[] vars)
	{
		if (StringUtils.isEmpty(key))
		{
			return "";
		}

		initErrorRBAndLanguageStringIfNotSet();

		String msg;
		try
		{
			// Detail texts always use the current language and are looked up as
			// "<language>-<key>-detail".
			msg = myErrorRB.getString(myLanguageString + "-" + key + "-detail");
			if (vars != null && vars.length > 0)
			{
				msg = MessageFormat.format(msg, (Object[]) vars);
			}
		}
		catch (Exception ex)
		{
			Tracer.debugf("i18n key: '%s' not found", key);
			msg = "";
		}
		return msg;
	}

	@Deprecated
	public static String getDateFormatted(Date date)
	{
		return TimestampValidatorUtil.getDateFormatted(date);
	}

	public static Date getFromFormattedDate(String date)
	{
		SimpleDateFormat myFormatter2 = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
		// An unparseable string yields the current time, never null. Trailing text after a valid
		// date is ignored.
		Date d = myFormatter2.parse(date, new ParsePosition(0));
		if (d != null)
		{
			return d;
		}
		return new Date();
	}

	@Deprecated
	public static String getDateFormattedForBMEcat(Date date)
	{
		return Formatter.getDateFormattedForBMEcat(date);
	}

	@Deprecated
	public static String getDateAsStringPlusSeconds(long milliseconds)
	{
		return Formatter.getDateAsStringPlusSeconds(milliseconds);
	}

	@Deprecated
	public static String getDateAsString(long milliseconds)
	{
		return Formatter.getDateAsString(milliseconds);
	}

	public static String getCurrentDateAsStringPlusSeconds()
	{
		long currentTime = System.currentTimeMillis();
		Date convertDate = new Date(currentTime);
		SimpleDateFormat myFormatter = new SimpleDateFormat("ddMMyyyy_HHmmss");
		String convertDateString = myFormatter.format(convertDate);
		// The suffix is the epoch milliseconds of the same instant that was formatted, so two
		// calls within one second still differ unless they fall in the same millisecond.
		convertDateString = convertDateString + "_" + currentTime;

		return convertDateString;
	}

	public static String getCurrentDateAsString()
	{
		Date convertDate = new Date();
		SimpleDateFormat myFormatter = new SimpleDateFormat("ddMMyyyy_HHmmss");
		return myFormatter.format(convertDate);
	}


	@Deprecated
	public static String convertDateString(String inputDate, String inputFormat, String outputFormat, String inputLocale, String outputLocale) throws VelnonexException
	{
		return Formatter.convertDateString(inputDate, inputFormat, outputFormat, inputLocale, outputLocale);
	}

	@Deprecated
	public static String convertDateString(String inputDate, String inputFormat, String outputFormat, String locale) throws VelnonexException
	{
		return Formatter.convertDateString(inputDate, inputFormat, outputFormat, locale, locale);
	}

	@Deprecated
	public static String updateDate(String inputDate, String inputFormat, String outputFormat, String locale, int field, int amount) throws VelnonexException
	{
		return Formatter.updateDate(inputDate, inputFormat, outputFormat, locale, field, amount);
	}

	@Deprecated
	public static String updateDate(String inputDate, String inputFormat, String outputFormat, String locale, String localeOut, int field, int amount) throws VelnonexException
	{
		return Formatter.updateDate(inputDate, inputFormat, outputFormat, locale, localeOut, field, amount);
	}

/**
 * Calculate the difference between two dates.
 *
 * @param startDate      the start date
 * @param endDate      the end date
 * @param dateFormat the SimpleDateFormat pattern of the <b>startDate</b> and <b>endDate</b>
 * @param locale       the locale to use. E.g. en, de
 * @param calendarItem the item to calculate (A legal calendar field). ATTENTION: Only the following fields will return values: <ul><li>Calendar.DATE <li>Calendar.HOUR_OF_DAY <li>Calendar.MINUTE</ul>
 *
 * @return "" if dates or format have the <b>null</b> value or are empty or if the calendarItem is not in the list above.
 *         Otherwise return the difference value as String
 *
 */
	public static String calcDateDifference(String startDate, String endDate, String dateFormat, String locale, int calendarItem) throws VelnonexException
	{
		Tracer.debug("calcDateDifference");
		// Null or empty inputs return "" rather than throwing. Only parse failures throw.
		if((startDate != null) && !startDate.equals("") &&
		   (endDate != null) && !endDate.equals("") &&
		   (dateFormat != null) && !dateFormat.equals("") &&
		   (locale != null))
		{
			// locale is taken as a language code only. An empty string passes the null check
			// above.
			Locale localeObj = new Locale(locale, "");
			SimpleDateFormat inputFormatter = new SimpleDateFormat(dateFormat, localeObj);
			ParsePosition pos = new ParsePosition(0);
			// parse with a ParsePosition returns null instead of throwing, and it ignores trailing
			// text after a valid date.
			Date d1 = inputFormatter.parse(startDate, pos);
			if(d1 == null)
			{
				throw new VelnonexException("error parsing start date");
			}
			pos = new ParsePosition(0);
			SimpleDateFormat inputFormatter2 = new SimpleDateFormat(dateFormat, localeObj);
			Date d2 = inputFormatter2.parse(endDate, pos);
			if(d2 == null)
			{
				throw new VelnonexException("error parsing end date");
			}
			int x = 1000;
			if(calendarItem == Calendar.DATE)
				x = (x * 60)  * 60 * 24;
			else if(calendarItem == Calendar.HOUR_OF_DAY)
				x = (x * 60) * 60;
			else if(calendarItem == Calendar.MINUTE)
				x = x * 60;
			else
			{
				//not a legal calendarItem
				return "";
			}
			// x fits an int even for days: 1000 * 60 * 60 * 24 = 86,400,000. The quotient
			// truncates toward zero and is negative when endDate precedes startDate. Dates 90
			// minutes apart with HOUR_OF_DAY give "1".
			return String.valueOf((int)((d2.getTime() - d1.getTime()) / x));
		}
		return "";
	}

	@Deprecated
	public String getDateTime(String timeFormat) throws VelnonexException
	{
		return Formatter.getDateTime(timeFormat);
	}

/**
 * Get the current system time (the time in milliseconds since January 1, 1970 UTC).
 *
 * @return the system time in msec
 */
	public static long getTimeStamp()
	{
		return System.currentTimeMillis();
	}

    /**
     * Ermittelt aus dem gegeben Datumsformat und der Kalenderwoche das jeweilige Datum des Tages
     * zurück.
     * Für die ENcoding-Funktion, wenn Kalenderwochen zum Einsatz kommen.
     * Format der Eingabe: Woche/Year
     * @param dateFormat das Ausgabeformat des tagesDatums
     * @param weekYear in der Form "woche/year"
     * @param dayOfWeek Tag der Woche
     * @param minDaysInFirstWeek Mindestzahl der Tage in der ersten Woche des Jahres
     * @param firstDayOfWeek Erster Tag der Woche
     * @return String mit Tagesdatum
     */
    public static String getDateByWeekFriwo( String dateFormat,
                                       String weekYear,
                                       int dayOfWeek,
                                       int minDaysInFirstWeek,
                                       int firstDayOfWeek)
    {

        int slashIndex = weekYear.indexOf("/");
        if (slashIndex == -1)
        {
            Tracer.error("Falsches Format!");
            return "";
        }

        // The week comes before the slash and the year after it. A non-numeric part throws
        // NumberFormatException to the caller.
        String week = weekYear.substring(0,slashIndex);
        String year = weekYear.substring(slashIndex+1);

        return Formatter.getDateByWeek(dateFormat, Integer.parseInt(year), Integer.parseInt(week),
                               dayOfWeek, minDaysInFirstWeek, firstDayOfWeek);
    }

    @Deprecated
    public static String getDateByWeek( String dateFormat,
            int year,
            int weekOfYear,
            int dayOfWeek,
            int minDaysInFirstWeek,
            int firstDayOfWeek)
    {
    	return Formatter.getDateByWeek(dateFormat, year, weekOfYear, dayOfWeek, minDaysInFirstWeek, firstDayOfWeek);
    }

/**
 * Ermittelt die Kalenderwoche zum gegebenen Datum.
 * @param dateFormat
 * @param dateString
 * @param minDaysInFirstWeek
 * @param firstDayOfWeek
 * @return Kalenderwoche, 0 wenn das Datum nicht geparst werden kann
 */
    public static int getWeekByDate(String dateFormat,String dateString,int minDaysInFirstWeek,int firstDayOfWeek)
    {
    	if (Tracer.isDebugEnabled())
    	{
    		Tracer.debug("getWeekByDate( "+dateFormat+", "+dateString+", "+minDaysInFirstWeek+", "+firstDayOfWeek+" ) ");
    	}

        GregorianCalendar gregCal = new GregorianCalendar();
        // Both rules are set before the date is applied because WEEK_OF_YEAR depends on them.
        // Monday as first day with four minimal days gives ISO 8601 week numbers.
        gregCal.setMinimalDaysInFirstWeek(minDaysInFirstWeek);
        gregCal.setFirstDayOfWeek(firstDayOfWeek);
        Date date;

        try
        {
        	SimpleDateFormat smplDateF = new SimpleDateFormat(dateFormat);
        	date = smplDateF.parse(dateString);
        }
        catch(ParseException e)
        {
    		Tracer.error("Falsches Format im Datum : "+dateString+", Format Muster "+dateFormat);
        	// 0 is never a valid week, so it marks a parse failure.
        	return 0;
        }

    	gregCal.setTime(date);

        return gregCal.get(Calendar.WEEK_OF_YEAR);
    }

	/**
	 * for encoding -> stores variables
	 */
	private static final Map<String, HashMap<String, String>> variables = Collections.synchronizedMap(new HashMap<String, HashMap<String, String>>());

	/**
	 * sets the variable storage for variable storing
	 * @param name name of storage
	 */
	@Deprecated
	public static String setVariableStorage(String name)
	{
		String result = "";
		try
		{
			if (variables.containsKey(name))
			{
				variables.remove(name);
			}
			// put replaces any existing storage of that name, so calling this again discards all
			// of its variables.
			variables.put(name, new HashMap<String, String>());
			result = name;
		}
		catch (Exception e)
		{
			if (Tracer.isDebugEnabled())
			{
				Tracer.debug("setVariableStorage can't create variable storage", e);
			}
		}
		return result;
	} // end setVariableStorage

	/**
	 * removes the variable storage
	 * @param name name of storage
	 */
	@Deprecated
	public static void removeVariableStorage(String name)
	{
		try
		{
			if (variables.containsKey(name))
			{
				variables.remove(name);
			}
		}
		catch (Exception e)
		{
			if (Tracer.isDebugEnabled())
			{
				Tracer.debug("removeVariableStorage can't remove variable storage", e);
			}
		}
	} // end removeVariableStorage

	/**
	 * saves a variable under a certain name in the storage
	 * @param storageName name of storage
	 * @param varName name of variable
	 * @param varValue value of variable
	 */
	@Deprecated
	public static String setVariable(String storageName, String varName, String varValue)
	{
		String result = "";
		try
		{
			HashMap<String, String> hm = variables.get(storageName);
			if (hm != null)
			{
				if (varName != null && varValue != null)
				{
					// Returns the stored value on success and "" otherwise, so storing "" cannot
					// be told apart from a failure. Only the outer map is synchronized. The
					// per-storage maps are plain HashMaps.
					hm.put(varName, varValue);
					result = varValue;
				}
				else
				{
					if (Tracer.isDebugEnabled())
					{
						Tracer.debug("setVariable() can't set variable - invalid params !!!");
						Tracer.debug("setVariable() variable \"" + varName + "\"=\"" + varValue + "\"");
					}
				}
			}
			else
			{
				if (Tracer.isDebugEnabled())
				{
					Tracer.debug("setVariable() variable storage \"" + storageName + "\" is not set !!!");
					Tracer.debug("setVariable() can't set variable \"" + varName + "\"=\"" + varValue + "\" !!!");
				}
			}
		}
		catch (Exception e)
		{
			if (Tracer.isDebugEnabled())
			{
				Tracer.debug("setVariable() can't set variable", e);
			}
		}
		return result;
	} // end setVariable

	/**
	 * gets a variable content
	 * @param storageName of storage
	 * @param varName name of variable
	 */
	@Deprecated
	public static String getVariable(String storageName, String varName)
	{
		String result = "";
		try
		{
			HashMap<String, String> hm = variables.get(storageName);
			if (hm != null)
			{
				if (varName != null)
				{
					// A missing variable, a null name and a missing storage all return "".
					result = hm.get(varName);
					if (result == null)
					{
						if (Tracer.isDebugEnabled())
						{
							Tracer.debug("getVariable() variable \"" + varName + "\" is not set in storage \"" + storageName + "\"");
						}
						result = "";
					}
				}
				else
				{
					if (Tracer.isDebugEnabled())
					{
						Tracer.debug("getVariable() can't get variable - invalid params !!!");
						Tracer.debug("getVariable() variable \"" + varName + "\"");
					}
				}
			}
			else
			{
				if (Tracer.isDebugEnabled())
				{
					Tracer.error("getVariable() variable storage \"" + storageName + "\" is not set !!!");
				}
			}
		}
		catch (Exception e)
		{
			if (Tracer.isDebugEnabled())
			{
				Tracer.debug("getVariable() can't get variable", e);
			}
		}

		return result;
	} // end getVariable

	/**
	 * Ersetzt den String lookUp mit replaceWith
	 *
	 * @param source
	 * @param lookUp zum Suchen
	 * @param replaceWith soll den lookUp ersetzen
	 *
	 * @return source mit ersetzten lookUP
	 */
	public static String replaceChars(String source, String lookUp, String replaceWith)
	{
		if(Tracer.isDebugEnabled())
            Tracer.debug("replaceChars: source = " + source + ", lookUp = " + lookUp + ", replaceWith = " + replaceWith);
		int start = 0;
		int pos;
		// lookUp must be non-null and non-empty: its length is read before the null checks, and an
		// empty one matches at start without advancing. A null source or replaceWith returns
		// source unchanged. Example: ("a,b", ",", ";") gives "a;b".
		int lookUpLength = lookUp.length();
		if(source != null && replaceWith != null)
		{
			StringBuilder sb = new StringBuilder();
			while((pos = source.indexOf(lookUp, start)) > -1)
			{
				sb.append(source.substring(start, pos)).append(replaceWith);
				start = pos + lookUpLength;
			}
			if(start < source.length())
                sb.append(source.substring(start));
			return sb.toString();
		}
		return source;
	}

	/**
	 * Ersetzt den String lookUp mit replaceWith
	 *
	 * @param source
	 * @param lookUp zum Suchen
	 * @param replaceWith soll den lookUp ersetzen
	 *
	 * @return source mit ersetzten lookUP
	 */
	public static String replaceCharsWithQuotes(String source, String lookUp, String replaceWith)
	{
		if (Tracer.isDebugEnabled())
		{
            Tracer.debug("replaceCharsWithQuotes: source = " + source + ", lookUp = " + lookUp + ", replaceWith = " + replaceWith);
		}
		int start = 0;
		int pos;
		int lookUpLength = lookUp.length();
		if (source != null && replaceWith != null)
		{
			StringBuilder sb = new StringBuilder();
			while ((pos = source.indexOf(lookUp, start)) > -1)
			{
                // Each replacement is wrapped in double quotes: ("a,b", ",", "x") gives a"x"b.
                sb.append(source.substring(start, pos)).append("\"" + replaceWith + "\"");
				start = pos + lookUpLength;
			}
			if (start < source.length())
			{
				sb.append(source.substring(start));
			}
			return sb.toString();
		}
		return source;
	}

	/**
	 * Remove escaping of characters (back to original characters):
	 * \' \" \\ \b \f \n \r \t \0
	 *
	 * @param str the escaped string
	 * @return string with escaped chars removed, if string is null, null is returned
	 */
	public static String createEscapedChars(String str)
	{
		return translateOnce(str, charsEscaped, chars);
	}

	/**
	 * Escapes single characters like ', ", \, tabulator
	 * to get a correctly escaped String representation.
	 *
	 * @param str
	 * @return String with special chars escaped, if string is null, null is returned
	 */
	public static String quoteEscapedChars(String str)
	{
		return translateOnce(str, chars, charsEscaped);
	}

	/**
	 * Each from/to pair is applied in array order to the result of the previous pair, so a later
	 * pair also sees text produced by an earlier one. from and to must have equal length. A null
	 * str is returned as is.
	 */
	public static String translate(String str, String[] from, String[] to)
	{
		int startStr = 0;
		int startSb = 0;
		if (str == null)
		{
			return str;
		}

		StringBuilder sb = new StringBuilder(str);
		for (int i = 0; i < from.length; i++)
		{
			int pos;
			// startStr indexes the unchanged str, while startSb tracks the same spot in sb, which
			// drifts by to.length - from.length after each replacement. Example: replacing "\n" (1
			// char) with "\\n" (2 chars) in "a\nb\nc" puts the second match, at str index 3, at sb
			// index 4.
			while ((pos = str.indexOf(from[i], startStr)) > -1)
			{
				int interval = pos - startStr;
				startStr = pos + from[i].length();
				startSb += interval;
				sb.replace(startSb, startSb + from[i].length(), to[i]);
				startSb += to[i].length();
			}
			// The next pair searches the edited text, so both cursors restart at 0.
			str = sb.toString();
			startStr = 0;
			startSb = 0;
		}

		return str;
	}

	/**
	 * Like translate, but scans str once from left to right, so text produced by one pair is never
	 * matched again. At each position the first matching pair in array order wins.
	 */
	private static String translateOnce(String str, String[] from, String[] to)
	{
		if (str == null)
		{
			return str;
		}
		StringBuilder sb = new StringBuilder();
		int pos = 0;
		while (pos < str.length())
		{
			int i = 0;
			while (i < from.length && !str.startsWith(from[i], pos))
			{
				i++;
			}
			if (i < from.length)
			{
				sb.append(to[i]);
				pos += from[i].length();
			}
			else
			{
				sb.append(str.charAt(pos++));
			}
		}
		return sb.toString();
	}

	static final String myDefaultCatalog = "1";
	static final String myDefaultArticle = "-1";

	private String myDirectory = ".";

	/**
	 * es wird das Directory fuer die Cofiguration-Files gesetzt
	 *
	 * @param directory directory der Configuration-Files
	 *
	 */
	public String setDir(String directory)
	{
		myDirectory = directory;
		return "";
	}

/**
 * Liest einen CharacterEncoding-Wert aus ueber den propertyKey aus dem propertiesFileName und liefert diesenWert zurück.
 *
 * @param propertiesFileName Gibt den File-Name des Property-Files
 * @param propertyKey Der String dessen Wert gesucht wird.
 * @return Gibt den zum propertyKey gehörigen CharacterEncodingWert zurück.
 */
 public String getValue(String propertiesFileName,String propertyKey)
 {
 	String result = "";
 	try
 	{
	 	Properties properties = new Properties();
	 	// The directory and file name are joined without a separator. The directory must end with
	 	// one unless the name starts with one.
	 	try (FileInputStream in = new FileInputStream(myDirectory + propertiesFileName))
	 	{
	 		properties.load(in);
	 	}
	 	if (properties.containsKey(propertyKey))
	 	{
				result = properties.getProperty(propertyKey, propertyKey);
	 	}
	 	else
	 	{
			if (Tracer.isDebugEnabled())
			{
				Tracer.debug("PropertyKey ---" + propertyKey + "--- not found in " + propertiesFileName + " --- directory = "+myDirectory);
			}
	 		// A missing key yields "-1" for keys starting with Article_ and "1" otherwise. Any
	 		// exception, such as a missing file, yields the key itself.
	 		if (propertyKey.startsWith("Article_"))
	 		{
	 			return myDefaultArticle;
	 		}
	 		else
	 		{
	 			return myDefaultCatalog;
	 		}
	 	}
	 }
	 catch(Exception ex)
	 {
	  Tracer.error(ex);
	  return propertyKey;
	 }
	 return result;
 }

 /**
  * Setzt im file "propertiesFileName" uber "propertyKey" eine "propertyValue".
  *
  * @param propertiesFileName Gibt den File-Name des Property-Files
  * @param propertyKey Der String dessen Wert gesucht wird.
  * @param propertyValue Wert zum Setzen.
  */
 public void setValue(String propertiesFileName,String propertyKey,String propertyValue)
 {

	 if (Tracer.isDebugEnabled())
	 {
	 	Tracer.debug("setValue: Key = " + propertyKey +  " --- Value = " + propertyValue);
	}
	 try
	 {
	  Properties properties = new Properties();

	  // The existing file is loaded first so the other keys survive the rewrite. If loading fails,
	  // nothing is written. store replaces the file's comments with the header given here.
	  try (FileInputStream in = new FileInputStream(myDirectory + propertiesFileName))
	  {
	   properties.load(in);
	  }
	  properties.setProperty(propertyKey,propertyValue);
	  try (FileOutputStream out = new FileOutputStream(myDirectory + propertiesFileName))
	  {
	   properties.store(out," xslt hashtable file");
	  }
	 }
	 catch(Exception ex)
	 {
	  Tracer.error(ex);
	 }
 }

  /**
  * returns the absolute path for given filename
  */
  public String getAbsolutePath(String propertiesFileName)
  {
    java.io.File tmpFile = new java.io.File(propertiesFileName);
    if (Tracer.isDebugEnabled())
    {
		Tracer.debug("getAbsolutePath = " + tmpFile.getAbsolutePath());
    }
    return tmpFile.getAbsolutePath();
  }



//Variable for the garbage collector...
private static final long MinimumFileSizeForFree = 512 * 1024;  //512 KByte
/**
 * Ruft den Garbage Collector auf, wenn lastFileSize > MinimumFileSizeForFree (512 KByte)
 * oder if(lastFileSize == 0)
 *
 * @param lastFileSize  Last File Size in bytes
 */
  public static void freeMemory(long lastFileSize)
  {
    try
    {
      // The threshold is 512 * 1024 = 524,288 bytes. A size of exactly 0 also triggers a
      // collection.
      if( (lastFileSize == 0) || (lastFileSize > MinimumFileSizeForFree) )
      {
        if (Tracer.isDebugEnabled())
        {
          Tracer.debug("freeMemory: begin");
          printMemoryStatistic();
          Tracer.debug("Run the garbage collector!");
        }
        Runtime.getRuntime().gc();
        if (Tracer.isDebugEnabled())
        {
          Tracer.debug("freeMemory: end");
        }
      }
      if (Tracer.isDebugEnabled())
      {
        printMemoryStatistic("After freeMemory: ");
      }
    }
    catch (OutOfMemoryError ex)
    {
      // After an OutOfMemoryError during tracing, the collector runs once more and the method
      // returns normally.
      Runtime.getRuntime().gc();
      Tracer.error("freeMemory: after Runtime.getRuntime().gc();", ex);
    }
  }

/**
 * Liefert die freie Speichermenge in MByte
 * @return long Freier Speicher
 */
  public static long printMemoryStatistic()
  {
    return printMemoryStatistic("");
  }

/**
 * Liefert die freie Speichermenge in MByte als String.
 * @return String mit dem freien Speicher
 */
  public static String getMemoryStatisticToRest()
  {
  	String memoryList = "";
    Runtime runtime = Runtime.getRuntime();
    long freeMemory = runtime.freeMemory()/1024/1024;
    
    memoryList = String.valueOf(freeMemory);
    return memoryList;
  }

  public static void getMemoryStatisticAsXML(Element responseElement)
  {
	  Runtime runtime = Runtime.getRuntime();
	  long totalMemory = runtime.totalMemory()/1024/1024;
	  long freeMemory = runtime.freeMemory()/1024/1024;
	  long usedMemory = totalMemory - freeMemory;
	  // Values are whole MByte, rounded down. Percentages truncate: 300 free of 1024 total gives
	  // 29% free and 71% used.
	  int percentageFree = (int)(((double)freeMemory/(double)totalMemory)*100.0);
	  int percentageUsed = 100 - percentageFree;

	  if (Tracer.isDebugEnabled())
      {
		  Tracer.debug("getMemoryStatisticAsXML-Memory: total="+totalMemory+" MByte (100%), used="+
	                  usedMemory+" MByte ("+percentageUsed+"%) free="+freeMemory+" MByte ("+percentageFree+"%)");
      }
	  responseElement.addElement("TotalMemory").addText(String.valueOf(totalMemory));
	  responseElement.addElement("FreeMemory").addText(String.valueOf(freeMemory));
	  responseElement.addElement("UsedMemory").addText(String.valueOf(usedMemory));
	  responseElement.addElement("PercentageFree").addText(String.valueOf(percentageFree));
	  responseElement.addElement("PercentageUsed").addText(String.valueOf(percentageUsed));


  }
/**
 * Erzeugt einen Trace String mit dem freien und dem benutzten Speicher.
 * @param traceString Präfix für die Trace-Ausgabe
 * @return long Freier Speicher
 */
  public static long printMemoryStatistic(String traceString)
  {
    Runtime runtime = Runtime.getRuntime();
    // Same rounding as getMemoryStatisticAsXML. The free MByte are returned even when tracing is
    // off.
    long totalMemory = runtime.totalMemory()/1024/1024;
    long freeMemory = runtime.freeMemory()/1024/1024;
    long usedMemory = totalMemory - freeMemory;
    int percentageFree = (int)(((double)freeMemory/(double)totalMemory)*100.0);
    int percentageUsed = 100 - percentageFree;

    if (Tracer.isDebugEnabled())
    {
      Tracer.debug(traceString+"Memory: total="+totalMemory+" MByte (100%), used="+
                  usedMemory+" MByte ("+percentageUsed+"%) free="+freeMemory+" MByte ("+percentageFree+"%)");
    }
    return freeMemory;
  }


/**
 * parses error text and delete unnecessary strings
 */
  public static String parseErrorText(String longText)
  {
    Tracer.debug("parseErrorText");
     // A null text yields "", never null.
     if(longText != null)
     {
      int index = longText.indexOf("nested exception message:");
      if(index != -1)
      {
        // 25 is the length of "nested exception message:", so the cut keeps everything after the
        // colon. At most three such markers are removed, each cut starting after the first one
        // still present.
        longText = longText.substring(index+25, longText.length());
        Tracer.debug("nested... deleted -> new longText = "+ longText );
      }
      index = longText.indexOf("nested exception message:");
      if(index != -1)
      {
        longText = longText.substring(index+25, longText.length());
        Tracer.debug("nested... deleted -> new longText = "+ longText );
        index = longText.indexOf("nested exception message:");
        if(index != -1)
        {
          longText = longText.substring(index+25, longText.length());
          Tracer.debug("nested... deleted -> new longText = "+ longText );
        }
      }
      index = longText.indexOf("com.velnonex.ibis.utils.IBISException:");
      if(index != -1)
      {
        // 37 is the length of "com.velnonex.ibis.utils.IBISException:" plus one, so the colon and
        // the character after it are dropped. The 39 below does the same for the VelnonexException
        // marker (38 + 1).
        longText = longText.substring(index+37, longText.length());
        Tracer.debug("com.inu... deleted -> new longText = "+ longText );
      }
      index = longText.indexOf("com.velnonex.ibis.utils.VelnonexException:");
      if(index != -1)
      {
        longText = longText.substring(index+39, longText.length());
        Tracer.debug("com.inu... deleted -> new longText = "+ longText );
      }
      index = longText.indexOf(">>>");
      if(index != -1)
      {
        // Everything from the first ">>>" onward is dropped, applied after the prefix cuts above.
        longText = longText.substring(0, index);
        Tracer.debug(">>> deleted -> new longText = "+ longText );
      }
      return longText;
     }
     return "";
  }

/** deletes blanks from the string
 *
 */
  public static String removeBlanks(String string)
  {
    int index;
    String tmpName;
    String returnString = string;
    // Only the ASCII space is removed, not tabs or other whitespace. A null input throws.
    index = returnString.indexOf(" ");
    while(index != -1)
    {
      tmpName = returnString.substring(0,index) + returnString.substring(index+1, returnString.length()) ;
      returnString = tmpName;
      if (Tracer.isDebugEnabled())
      {
	      Tracer.debug(".... modified returnString = " + returnString );
      }
      index = returnString.indexOf(" ");
    }
    return returnString;
  }

  /**
   * generates the next valid identifier based on the previous identifier.
   *
   * @param oldIdentifier
   *
   * @return newIdentifier
   */
  public static int generateNewIdentifier(int oldIdentifier)
  {
    int newId = 1;
    // Wertebereichüberprüfung erforderlich, um nicht zu einem negativen Wert zu kommen.
    if( oldIdentifier < Integer.MAX_VALUE - 1)
    {
      // 2147483645 gives 2147483646, and 2147483646 itself gives 1. Negative input is incremented
      // as well.
      newId = oldIdentifier + 1;
    }
    // sonst wieder bei 1 beginnen
    return newId;
  }

	/**
	 * Reads whole stream but doesn't close the stream
	 *
	 * @param in
	 *
	 * @return data as byte array output stream
	 */
	public static ByteArrayOutputStream readStream(InputStream in) throws IOException
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// in is read to its end but left open, so closing it is up to the caller.
		IBISPluginStreamUtils.readStream(in, baos);
		return baos;
	}

	/**
	 * Gets the next valid messageId.
	 *
	 * @param directoryPath the path of the directory, where the file "senderId.id" is located
	 * @param msgType is the message type for which the messageId is requested
	 * @param partner the name of the trading partner
	 *
	 * @return messageId as String
	 */
	public static String getNextIdForEDIMsg(String directoryPath, String msgType, String partner) throws VelnonexException
	{
		return Misc.getNextIdForEDIMsg(directoryPath, msgType, partner);
	}

	/**
	 * Gets the next valid messageId.
	 *
	 * @param idFilePath path to file which stores the id
	 * @param pip is the Pip string, like 3A4, for which the messageId is requested
	 *
	 * @return messageId as String
	 */
	public static String getNextIdForPIP(String idFilePath, String pip) throws VelnonexException
	{
		idFilePath += File.separator;
		RosettaNetIDHandler idHandler = new RosettaNetIDHandler(idFilePath);
		return idHandler.getNewMessageID(pip, false);
	}

	/**
	 * Write the Byte Order Mark (BOM, if input encoding is "UTF-16LE" or "UTF-16BE"
	 * as first bytes of the stream.
	 *
	 * @param encoding
	 * @param stream
	 *
	 * @throws IOException
	 */
	public static void addByteOrderMark(String encoding, OutputStream stream) throws IOException
	{
		// Names are matched exactly and case-sensitively. "UTF-16LE" writes FF FE, "UTF-16BE"
		// writes FE FF, and anything else, including "UTF-16", writes nothing. Call this before
		// any content is written.
		if(encoding.compareTo("UTF-16LE") == 0)
		{
			stream.write(0xFF);
			stream.write(0xFE);
		}
		else if(encoding.compareTo("UTF-16BE") == 0)
		{
			stream.write(0xFE);
			stream.write(0xFF);
		}
	}

	/**
	 * Converts a {@link Vector} to a {@link String} array.
	 *
	 * @param vector
	 *            a vector, could be <code>null</code>
	 * @return a string array with the same size as the vector, or <code>null</code> if the vector is
	 *         <code>null</code> or empty
	 */
    public static String[] asStringArray(Vector vector)
    {
        if (vector == null || vector.isEmpty())
        {
            // An empty vector returns null, not an empty array. Elements that are not Strings make
            // toArray throw ArrayStoreException.
            return null;
        }
        String[] result = new String[vector.size()];
        vector.toArray(result);
        return result;
	}

	/**
	 * Helper method to throw a {@link VelnonexException} to the administration user.
	 * @see VelnonexException
	 * @param message
	 * @throws Exception
	 */
	public static void throwVelnonexException(String message) throws Exception
	{
		Tracer.debug("throwVelnonexException() - " + message);
		// This always throws. The message is passed as the argument of the
		// "IErrorIncludingMessage" text.
		throw new VelnonexException("IErrorIncludingMessage", message);
	}

    public static InetAddress[] getHostAddresses()
	{
		List<InetAddress> list = new ArrayList<InetAddress>();
		try
		{
			Enumeration<NetworkInterface> ifs = NetworkInterface.getNetworkInterfaces();
			while (ifs.hasMoreElements())
            {
				Enumeration<InetAddress> inets = ifs.nextElement().getInetAddresses();
				while (inets.hasMoreElements())
				{
					InetAddress add = inets.nextElement();
					// Only non-loopback IPv4 addresses are kept, in the order the interfaces
					// report them. Any failure returns whatever was collected so far.
					if (add instanceof Inet4Address)
					{
						if (!add.isLoopbackAddress())
						{
							list.add(add);
						}
					}
				}
			}
		}
		catch (Exception ex)
		{
			Tracer.debug("Unable to determine host IP-numbers");
			Tracer.debug(ex);
		}
		return list.toArray(new InetAddress[list.size()]);
	}

	/**
	 * Returns the first IP address of the network interface or the default, if no IP address found
	 * @param defaultAddress returned when no IP address found
	 * @return local IP address or default string
	 */
	public static String getHostAddressOrDefault(String defaultAddress)
	{
		final InetAddress[] hostAddresses = getHostAddresses();
		if (hostAddresses.length > 0)
		{
			// "First" means first in enumeration order, not a chosen primary address.
			return hostAddresses[0].getHostAddress();
		}
		return defaultAddress;
	}

	/**
	 * Returns the host name of the first IP address of the network interface or the default, if no IP address found
	 * @param defaultName returned when no IP address found
	 * @return local host name or default string
	 */
	public static String getHostNameOrDefault(String defaultName)
	{
		final InetAddress[] hostAddresses = getHostAddresses();
		if (hostAddresses.length > 0)
		{
			return hostAddresses[0].getHostName();
		}
		return defaultName;
	}

	/**
	 * @return <code>true</code> iff the Java property "os.name" has a value starting with "Windows" (case sensitive)
	 */
	public static boolean isWindowsPlatform()
	{
		final String os = System.getProperty("os.name");
		return os != null && os.startsWith("Windows");
	}

	/**
	 * Searches the pattern in source between beginIndex and endIndex.
	 *
	 * @return the index or -1
	 */
	public static int indexOf(byte[] source, byte[] pattern, int beginIndex, int endIndex) {
		// A match must lie wholly before endIndex, which is exclusive. With endIndex 10 and a
		// 3-byte pattern, the last start tried is 7. pattern must hold at least one byte, and
		// endIndex must not exceed source.length.
		int limit = endIndex - pattern.length;
		for (int i = beginIndex; i <= limit; i++) {
			if (source[i] == pattern[0]) {
				int j = 1;
				while (j < pattern.length) {
					if (source[j+i]!=pattern[j]) {
						break;
					}
					j++;
				}
				if (j == pattern.length) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Checks if email is valid and retuns TRUE or FALSE
	 *
	 * @param emailAddr
	 * @return boolean
	 */
	public static boolean isValidEmailAddress(String emailAddr)
	{
		Pattern p = Pattern
				.compile("(?:[a-zA-Z0-9<!#$%&\'\\s*+=?^_`{|}~-]+(?:.[a-zA-Z0-9!#$%&\\'*+=?^_`{|}~-]+)+|(?:[x01-x08x0bx0cx0e-x1fx21x23-x5bx5d-x7f]|[x01-x09x0bx0cx0e-x7f])+)@(?:(?:[a-zA-Z0-9](?:[a-zA-Z0-9-]*[a-zA-Z0-9])?.)+[a-zA-Z0-9](?:[a-zA-Z0-9-]*[a-zA-Z0-9>])?|[(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?).){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?|[a-zA-Z0-9-]*[a-zA-Z0-9]:(?:[x01-x08x0bx0cx0e-x1fx21-x5ax53-x7f]|[x01-x09x0bx0cx0e-x7f])+)])");
		Matcher m = p.matcher(emailAddr);
		return m.matches();
	}

	/**
	 * creates the directory and waits until it exists.
	 *
	 * @param dir is the directory, which is to be created
	 *
	 * @return true if creation was successful
	 */
	public static boolean mkdir(File dir)
	{
		int maxRetries = 100;
		// A directory that already exists also counts as success. Otherwise the method waits up to
		// 100 * 25 ms = 2.5 s for it to appear. An interrupt is traced and the wait continues.
		dir.mkdir();
		if(dir.exists()) return true;

		while(!dir.exists() && maxRetries != 0)
		{
			try
			{
				Thread.sleep(25);
			}
			catch (InterruptedException ex)
			{
				Tracer.debug(ex);
			}
			maxRetries--;
		}
		if(maxRetries == 0)
		{
			Tracer.error("Directory creation failed: " + dir.getAbsolutePath());
			return false;
		}
		else return true;
	}

	/**
	 * Checks whether the aggregate count is not a number between 2 and 100000.
	 *
	 * @param aggregateCountInput
	 * @return true if the input is not set or not a valid aggregate count
	 */
	public static boolean isNotValidAggregateCount(String aggregateCountInput)
	{
		if (StringUtil.isNotSet(aggregateCountInput))
		{
			return true;
		}
		// isDigits rejects signs, spaces and decimals. A digit string too long for an int becomes
		// -1 through toInt and so counts as invalid. The valid range is 2..100000 inclusive: "2"
		// is valid, "100001" is not.
		if (!NumberUtils.isDigits(aggregateCountInput))
		{
			return true;
		}
		final String sanitizedInput = aggregateCountInput.trim();
		final int aggregateCount = NumberUtils.toInt(sanitizedInput, -1);
		if (2 <= aggregateCount && 100000 >= aggregateCount)
		{
			return false;
		}
		return true;
	}

	/**
	 * Checks if port is valid and returns true or false
	 *
	 * @param port
	 * @return boolean
	 */
	public static boolean validatePortNumber(String port)
	{
		try
		{
			// An unset port counts as valid. Otherwise the trimmed value must lie in 1..65535, and
			// non-numbers are invalid.
			if (!StringUtil.isSet(port))
			{
				// no checking necessary, return true
				return true;
			}
			port = port.trim();
			final int portNum = Integer.parseInt(port);
			if (portNum < 1 || portNum > 65535)
			{
				return false;
			}
			return true;
		}
		catch (final NumberFormatException e)
		{
			return false;
		}
	}
	public static boolean validateUrl(String url, String[] schemes)
	{
		// If value is set, it must start with one of the specified schemes
		if (StringUtil.isSet(url))
		{
			for (String scheme : schemes)
			{
				if (url.toLowerCase().startsWith(scheme+"://"))
				{
					return true;
				}
			}
			return false;
		}
		return true;
	}

	/**
	 * Parameter that should be between 0 and 99
	 * @param percentage percentage
	 * @return true iff percentage is between 0 and 99
	 */
	public static boolean checkPercentage(int percentage)
	{
		// 100 is rejected: the accepted range is 0..99 inclusive.
		if (percentage >= 0 && percentage <= 99)
		{
			return true;
		}
		return false;
	}
}//end of class
