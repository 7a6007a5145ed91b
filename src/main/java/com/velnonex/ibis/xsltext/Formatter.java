package com.velnonex.ibis.xsltext;

import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.PrintfFormat;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.formatter.ISO8601DateFormat;
import com.velnonex.ibis.utils.formatter.TimestampValidatorUtil;
import com.velnonex.ibis.utils.numbertowords.NumberToWords;

import java.math.BigDecimal;
import java.math.MathContext;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.time.Clock;
import java.time.DayOfWeek;
import java.time.temporal.WeekFields;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * All helpers are static; the only shared state is clock.
 */
public class Formatter {

	private static final IBISTracer TRACER = IBISTracer.getTracer(Formatter.class);

	/**
	 * Fixed sequences, independent of the platform line separator.
	 */
	private static final String LINE_FEED = "\n";
	private static final String CARRIAGE_RETURN = "\r";
	private static final String CARRIAGE_RETURN_AND_LINE_FEED = "\r\n";
	private static final String FORM_FEED = "\f";

	private static final String IS_DATE_FORMAT = "isDate - date:";
	private static final String DATE_FORMAT = "dateFormat:";
	private static final String CONVERT_DATA_STRING = "convertDateString";
	private static final String ERROR_PARSING_INPUT_FORMAT = "Error parsing input format";
	private static final String ERROR_PARSING_INPUT_DATE = "Error parsing input date";
	private static final String ERROR_FORMATTING_OUTPUT_DATE = "Error formatting output date";

	/**
	 * Only getDateTime(String) reads this. The other getDateTime overloads use new Date(). The
	 * value is shared by all threads and instances.
	 */
	private static Clock clock;
	
	/***********************************************
	 * constructors
	 ***********************************************/
	
	Formatter(Clock clock) {
		// clock is static, so each construction replaces the clock for every caller of
		// getDateTime(String), and the most recently built Formatter wins. A null clock falls back
		// to the system default zone.
		Formatter.clock = (clock != null) ? clock : Clock.systemDefaultZone();
	}
	
	public static Formatter withDefaultClock() {
		return new Formatter(Clock.systemDefaultZone());
	}

	/***********************************************
	 * public methods
	 ***********************************************/

	public static String numberToWords(long number, String locale, String firstCharToUppercase,
			int maxSyllableLength) throws VelnonexException {

		locale = StringUtil.getValidString(locale);
		String finalResult;

		// Only "DE" is implemented; every other locale throws.
		if (locale.trim().equalsIgnoreCase("DE")) {

			// Zero is answered before NumberToWords is built.
			if (number == 0)
				return "Null";

			//generate text in words
			NumberToWords inWords = new NumberToWords(number);

			String numberInWords = inWords.getString();
			if (maxSyllableLength < 1) {
				//remove all syllable marks
				numberInWords = StringUtil.replace(numberInWords, "@", "");
			} else { //break by syllables
				StringBuilder result = new StringBuilder();
				StringBuilder lineInResult = new StringBuilder();
				//produces array of words that are separated by syllables 
				String[] wordArray = numberInWords.split("@");
				// Packs syllables greedily and never splits one. A new segment starts when adding
				// the next syllable would pass maxSyllableLength. With limit 5, "ab@cdef@gh"
				// becomes "ab cdef gh"; with limit 6, it becomes "abcdef gh".
				for (String syllables : wordArray) {
					if ((lineInResult.length() + syllables.length()) > maxSyllableLength) {
						result.append(lineInResult).append(" ");
						lineInResult.delete(0, lineInResult.length());
					}
					lineInResult.append(syllables);//add word
				}
				result.append(lineInResult); //add last line
				numberInWords = result.toString();
			}
			//should the first char be uppercase?
			firstCharToUppercase = StringUtil.getValidString(firstCharToUppercase);
			// Only "true", in any case and after trimming, capitalises the first character.
			finalResult = firstCharToUppercase.trim().equalsIgnoreCase("TRUE") ? numberInWords
					.substring(0, 1).toUpperCase()
					+ numberInWords.substring(1) : numberInWords;
		} else {
			throw new VelnonexException("numberToWords: locale " + locale
					+ " is not implemented. Contact the velnonex support.");
		}

		return finalResult;
	}

	/**
	 * Returns the String data with the given format.
	 * 
	 * @param data
	 *            the data to format
	 * @param formatString
	 *            the format information, see the Javadoc of class
	 *            PrintfFormat
	 * @return the String representation of data in the given format
	 */
	public static final String out(String data, String formatString) {
		formatString = StringUtil.getValidString(formatString);
		return new PrintfFormat(formatString).sprintf(data);
	}

	/**
	 * Returns the Double data with the given format.
	 * 
	 * @param data
	 *            the data to format
	 * @param formatString
	 *            the format information, see the Javadoc of class
	 *            PrintfFormat
	 * @return the String representation of data in the given format
	 */
	public static final String out(Double data, String formatString) {
		formatString = StringUtil.getValidString(formatString);
		return new PrintfFormat(formatString).sprintf(data);
	}

	/**
	 * Removes whitespace from both ends of a String.
	 * 
	 * @param string
	 *            the String to trim
	 * @return the trimmed string
	 */
	public static final String trim(String string) {
		if (string == null)
			return "";

		return string.trim();
	}

	/**
	 * Returns a string that is the result of converting all characters in the
	 * string to upper case.
	 * 
	 * @param string
	 *            the String to convert
	 * @return the String in upper case
	 */
	public static final String upperCase(String string) {
		try {
			// toUpperCase uses the default locale; a null argument ends in "".
			return string.toUpperCase();
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Returns a string that is the result of converting all characters in the
	 * string to lower case.
	 * 
	 * @param string
	 *            the String to convert
	 * @return the String in lower case
	 */
	public static final String lowerCase(String string) {
		try {
			// toLowerCase uses the default locale; a null argument ends in "".
			return string.toLowerCase();
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Tests String#isNumber()
	 * 
	 * @param string
	 * @return true if String can be parsed as Double
	 */
	public static final boolean isNumber(String string) {
		if (string == null || string.length() == 0)
			return false;

		try {
			// Double.valueOf also accepts "NaN", "Infinity", exponents such as "1e3", a trailing
			// "d" or "f", and surrounding whitespace.
			Double.valueOf(string);
			return true;
		} catch (NumberFormatException ex) {
			return false;
		}
	}

	/**
	 * Tests String#isInteger()
	 * 
	 * Note that "0000" returns true and "23.0" returns false!
	 * 
	 * @param string
	 * @return true if String can be parsed as Integer
	 */
	public static final boolean isInteger(String string) {
		if (string == null || string.length() == 0)
			return false;

		try {
			// Limited to the int range, so "2147483648" gives false. A leading "+" or "-" is
			// allowed.
			Integer.valueOf(string);
			return true;
		} catch (NumberFormatException ex) {
			return false;
		}
	}

	/**
	 * Kept for the old signature; timezoneOffset has no effect.
	 */
	@Deprecated
	public static final boolean isDate(String date, String dateFormat, String timezone, int timezoneOffset)
			throws VelnonexException {
		return isDate(date, dateFormat, timezone);
	}

	/**
	 * test if a date is valid with a specific format
	 * 
	 * @param date
	 *            the date string
	 * @param dateFormat
	 *            the date format
	 * @param timezone
	 * @return true or false
	 */
	public static final boolean isDate(String date, String dateFormat, String timezone)
			throws VelnonexException {

		TRACER.debug("Evaluating isDate()");

		if (date == null || dateFormat == null)
			return false;

		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dateFormat);
		if (timezone != null) {
			TimeZone startTimeZone = TimeZone.getTimeZone(timezone);
			simpleDateFormat.setTimeZone(startTimeZone);
		}

		try {
			// This runs before parsing, so input that fails the precision check throws
			// VelnonexException instead of returning false.
			TimestampValidatorUtil.checkDateTimestampPrecisionValidityForIsDate(dateFormat, date);
		} catch (VelnonexException e) {
			throw e;
		}

		simpleDateFormat.setLenient(false);
		Date testDate;
		try {
			testDate = simpleDateFormat.parse(date);
			long time = simpleDateFormat.getCalendar().get(Calendar.ZONE_OFFSET);
			TRACER.debug("isDate - time offset: " + time + "  date.getTime: " + testDate.getTime()); 
			// Applies the zone offset seen while parsing to the named zone before the round-trip
			// format. TimeZone.getTimeZone returns a new instance, so the change stays local to
			// this formatter.
			if (timezone != null) {
				TimeZone startTimeZone = TimeZone.getTimeZone(timezone);
				startTimeZone.setRawOffset((int)time);
				simpleDateFormat.setTimeZone(startTimeZone);
			}
		} catch (ParseException pe) {
			TRACER.debug("isDate error: ", pe);
			TRACER.debug("isDate - date:" + date + DATE_FORMAT + dateFormat +  " return:False errorOffset:" + pe.getErrorOffset());
			return false;
		}

		// Strict parsing still accepts short numeric fields, so this round trip is what rejects
		// them. "1.1.2020" with "dd.MM.yyyy" parses, formats back as "01.01.2020", and is
		// therefore not a date.
		if (!simpleDateFormat.format(testDate).equals(date)) {
			TRACER.debug("isDate - date:" + date + DATE_FORMAT + dateFormat +  " return:False formatted date:" + simpleDateFormat.format(testDate));
			return false;
		}

		TRACER.debug("isDate - date:" + date + DATE_FORMAT + dateFormat +  " return:False formatted date:" + simpleDateFormat.format(testDate));
		return true;
	}

	/**
	 * more elegant way to call isDate without timezone
	 * 
	 * @see #isDate(String, String, String)
	 */
	public static final boolean isDate(String date, String dateFormat) throws VelnonexException {
		return isDate(date, dateFormat, null);
	}


	/**
	 * Formats a number.
	 * 
	 * @param sourceNumberVar
	 * @param sourceLocaleOrDatatype
	 * @param targetLocaleOrDatatype
	 * @return the formatted number or "NaN"
	 * 
	 * Examples:
	 * formatNumber("6457,55", "DE", "EN")
	 * formatNumber("6457,55", "DE", "int")
	 * 
	 * Supported locales are the languages provided by the local JVM.
	 *  
	 */
	public static final String formatNumber(String sourceNumberVar, String sourceLocaleOrDatatype, String targetLocaleOrDatatype) {
		try {
			sourceLocaleOrDatatype = StringUtil.getValidString(sourceLocaleOrDatatype);
			targetLocaleOrDatatype = StringUtil.getValidString(targetLocaleOrDatatype);

			/*----locales----*/
			java.util.Locale sourceLocale = null;
			java.util.Locale targetLocale = null;
			Locale[] availableLocales = Locale.getAvailableLocales();
			// Matches on the language only and drops any country. A code that names a language
			// takes priority over the datatype keywords below.
			for (Locale locale : availableLocales) {
				if (locale.getLanguage().equalsIgnoreCase(sourceLocaleOrDatatype)) {
					sourceLocale = new Locale(locale.getLanguage());
				}
				if (locale.getLanguage().equalsIgnoreCase(targetLocaleOrDatatype)) {
					targetLocale = new Locale(locale.getLanguage());
				}
			}
			/*---parse source number---*/
			Number sourceNumber = null;
			if (sourceLocale != null) {
				NumberFormat sourceFormat = DecimalFormat.getInstance(sourceLocale);
				// NumberFormat.parse reads the longest valid prefix, so "12abc" gives 12. Text
				// with no leading number throws, which ends in "NaN".
				sourceNumber = sourceFormat.parse(sourceNumberVar);
			} else {
				// Keywords are substring matches checked in this order, so "BIGINTEGER" is read as
				// INT. If neither a language nor a keyword matches, sourceNumber stays null and
				// the result is zero in the target form.
				if (sourceLocaleOrDatatype.toUpperCase().contains("DECIMAL") || sourceLocaleOrDatatype.toUpperCase().contains("DOUBLE")) {
					sourceNumber = Double.valueOf(sourceNumberVar);
				} else if (sourceLocaleOrDatatype.toUpperCase().contains("INT")) {
					sourceNumber = Integer.valueOf(sourceNumberVar);
				} else if (sourceLocaleOrDatatype.toUpperCase().contains("LONG")) {
					sourceNumber = Long.valueOf(sourceNumberVar);
				}
			}
			if (targetLocaleOrDatatype.toUpperCase().contains("DECIMAL") || targetLocaleOrDatatype.toUpperCase().contains("DOUBLE")) {
				return new PrintfFormat(Locale.ENGLISH, "%f").sprintf(sourceNumber != null ? sourceNumber.doubleValue() : 0);
			}
			if (targetLocaleOrDatatype.toUpperCase().contains("INT")) {
				// intValue truncates, so "6457,55" from "DE" gives "6457".
				return String.valueOf(sourceNumber != null ? sourceNumber.intValue() : 0);
			}
			if (targetLocaleOrDatatype.toUpperCase().contains("LONG")) {
				return String.valueOf(sourceNumber != null ? sourceNumber.longValue() : 0);
			}
			// Example: "6457,55" from "DE" to "EN" gives "6,457.55". Any exception ends in "NaN".
			return DecimalFormat.getInstance(targetLocale).format(sourceNumber != null ? sourceNumber.doubleValue() : 0);
		} catch (Exception ex) {
			return "NaN";
		}
	}

	/**
	 * Returns the sequence to use for linefeeds.
	 * 
	 * @return the sequence to use for linefeeds
	 */
	public static final String lf() {
		return LINE_FEED;
	}

	/**
	 * Returns the sequence to use for carriage returns.
	 * 
	 * @return the sequence to use for carriage returns
	 */
	public static final String cr() {
		return CARRIAGE_RETURN;
	}

	/**
	 * Returns the sequence to use for carriage return - line feeds.
	 * 
	 * @return the sequence to use for carriage return - line feeds
	 */
	public static final String crlf() {
		return CARRIAGE_RETURN_AND_LINE_FEED;
	}

	/**
	 * Returns the sequence to use for form feeds.
	 * 
	 * @return the sequence to use for form feeds
	 */
	public static final String ff() {
		return FORM_FEED;
	}

	/**
	 * Prints the instant in the JVM default zone as yyyy-mm-dd hh:mm:ss.f. A NullPointerException
	 * maps to null. Other failures, except VelnonexException, return the exception message as the
	 * result string.
	 */
	public static String parseSchemaDateToSQLTimestamp(String xsdDateTime) throws VelnonexException {
		try {
			TRACER.debug("Evaluating parseSchemaDateToSQLTimestamp()");
			TimestampValidatorUtil.checkXSDDateTimestampPrecisionValidity(xsdDateTime);
			XMLGregorianCalendar c =
					DatatypeFactory.newInstance().newXMLGregorianCalendar(xsdDateTime);
			GregorianCalendar gc = c.toGregorianCalendar();
			Timestamp timestamp = new Timestamp(gc.getTimeInMillis());
			return timestamp.toString();
		} catch (NullPointerException e) {
			return null;
		} catch (VelnonexException e) {
			throw e;
		} catch (Exception e) {
			return e.getMessage();
		}
	}

	/**
	 * Same contract as parseSchemaDateToSQLTimestamp, but returns only the date part, yyyy-mm-dd,
	 * in the JVM default zone.
	 */
	public static String parseSchemaDateToSQLDate(String xsdDateTime) throws VelnonexException {
		try {
			TRACER.debug("Evaluating parseSchemaDateToSQLDate()");
			TimestampValidatorUtil.checkXSDDateTimestampPrecisionValidity(xsdDateTime);
			XMLGregorianCalendar c =
					DatatypeFactory.newInstance().newXMLGregorianCalendar(xsdDateTime);
			GregorianCalendar gc = c.toGregorianCalendar();
			java.sql.Date date = new java.sql.Date(gc.getTimeInMillis());
			return date.toString();
		} catch (NullPointerException e) {
			return null;
		} catch (VelnonexException e) {
			throw e;
		} catch (Exception e) {
			return e.getMessage();
		}
	}

	public static String addTimeZone(String xsdDateTime) throws VelnonexException {
		try {
			TRACER.debug("Evaluating addTimeZone()");
			TimestampValidatorUtil.checkXSDDateTimestampPrecisionValidity(xsdDateTime);
			XMLGregorianCalendar c =
					DatatypeFactory.newInstance().newXMLGregorianCalendar(xsdDateTime);
			// The round trip through GregorianCalendar fills in every field. A missing zone
			// becomes the JVM default offset, and milliseconds are written out:
			// "2020-01-01T10:00:00" in a +01:00 zone gives "2020-01-01T10:00:00.000+01:00".
			c = DatatypeFactory.newInstance().newXMLGregorianCalendar(c.toGregorianCalendar());
			return c.toString();
		} catch (NullPointerException e) {

			return null;
		} catch (VelnonexException e) {
			throw e;
		} catch (Exception e) {
			return e.getMessage();
		}
	}

	/**
	 * formatChange holds "input|output" and is split at the first '|'. Both patterns use the
	 * default locale and zone. Any failure other than VelnonexException, including a missing '|' or
	 * a null argument, returns value unchanged.
	 */
	public static String changeDateFormat(String value, String formatChange) throws VelnonexException {
		try {
			TRACER.debug("Evaluating changeDateFormat()");

			int idx = formatChange.indexOf('|');
			String input = formatChange.substring(0, idx);
			String output = formatChange.substring(idx + 1);

			SimpleDateFormat inputDateFormat = new SimpleDateFormat(input, Locale.getDefault());
			Date date = inputDateFormat.parse(value);

			TimestampValidatorUtil.checkDateTimestampPrecisionValidity(inputDateFormat, value);
			SimpleDateFormat outputDateFormat = new SimpleDateFormat(output);
			return outputDateFormat.format(date);
		} catch (VelnonexException e) {
			throw e;
		} catch (Exception e) {
			TRACER.debug("Exception in changeDateFormat: " , e);
			TRACER.debug("Since there is an exception in changing the date format, the input value: (" + value
					+ ") is returned without changing the format");
			return value;
		}
	}

	/**
	 * This method will return the difference between 2 dates. Supported values
	 * for {calendarConstant}: Calendar.MONTH (2), Calendar.DATE (5),
	 * Calendar.HOUR_OF_DAY (11), Calendar.MINUTE (12), Calendar.SECOND (13)
	 * 
	 * @param startDate
	 * @param startFormat
	 * @param startTimezone
	 * @param startTimezoneOffset
	 * @param startLocale
	 * @param endDate
	 * @param endFormat
	 * @param endTimezone
	 * @param endTimezoneOffset
	 * @param endLocale
	 * @param calendarConstant
	 * @return the difference in number of elements specified by
	 *         calendarConstant
	 */
	public static String calculateDateDifference(String startDate, String startFormat, String startTimezone,
			int startTimezoneOffset, String startLocale, String endDate, String endFormat, String endTimezone,
			int endTimezoneOffset, String endLocale, int calendarConstant) throws VelnonexException {

		TRACER.debug("Evaluating calculateDateDifference()");

		/* START DATE */
		startLocale = StringUtil.getValidString(startLocale);
		Locale startLocaleObj = new Locale(startLocale, "");

		startFormat = StringUtil.getValidString(startFormat);
		SimpleDateFormat startFormatter = new SimpleDateFormat(startFormat, startLocaleObj);

		startTimezone = StringUtil.getValidString(startTimezone);
		TimeZone startTimeZone = TimeZone.getTimeZone(startTimezone);
		// Same hour-based offset rule as in updateDate: 2 adds 7,200,000 ms.
		startTimeZone.setRawOffset(startTimeZone.getRawOffset() + startTimezoneOffset * 60 * 60 * 1000);
		startFormatter.setTimeZone(startTimeZone);

		ParsePosition pos = new ParsePosition(0);
		startDate = StringUtil.getValidString(startDate);
		// parse with a ParsePosition returns null instead of throwing. It stops at the end of the
		// match, so any text after the date is ignored.
		Date startDateObj = startFormatter.parse(startDate, pos);
		if (startDateObj == null)
			throw new VelnonexException("error parsing start date " + startDate);

		/* END DATE */
		endLocale = StringUtil.getValidString(endLocale);
		Locale endLocaleObj = new Locale(endLocale, "");

		endFormat = StringUtil.getValidString(endFormat);
		SimpleDateFormat endFormatter = new SimpleDateFormat(endFormat, endLocaleObj);

		endTimezone = StringUtil.getValidString(endTimezone);
		TimeZone endTimeZone = TimeZone.getTimeZone(endTimezone);
		endTimeZone.setRawOffset(endTimeZone.getRawOffset() + endTimezoneOffset * 60 * 60 * 1000);
		endFormatter.setTimeZone(endTimeZone);

		ParsePosition endpos = new ParsePosition(0);
		endDate = StringUtil.getValidString(endDate);
		Date endDateObj = endFormatter.parse(endDate, endpos);
		if (endDateObj == null)
			throw new VelnonexException("error parsing end date " + endDate);

		try {
			TimestampValidatorUtil.checkDateTimestampPrecisionValidity(startFormatter, startDate);
			TimestampValidatorUtil.checkDateTimestampPrecisionValidity(endFormatter, endDate);
		} catch (VelnonexException e) {
			throw e;
		}

		// Counts whole calendar months from the date fields in the JVM default zone, not the zones
		// used for parsing. 15 Mar 2020 to 10 Mar 2021 gives 11, and 15 Nov 2020 to 20 Feb 2021
		// gives 3. 31 Jan to 28 Feb gives 1, because days are only compared when the months are
		// equal.
		if (Calendar.MONTH == calendarConstant) {

			Calendar begin = new GregorianCalendar();
			begin.setTime(startDateObj);

			Calendar end = new GregorianCalendar();
			end.setTime(endDateObj);

			int yearDelta = end.get(Calendar.YEAR) - begin.get(Calendar.YEAR);
			int monthDelta = end.get(Calendar.MONTH) - begin.get(Calendar.MONTH);
			int dayDelta = end.get(Calendar.DAY_OF_MONTH) - begin.get(Calendar.DAY_OF_MONTH);

			if (monthDelta < 0) {
				/* end month lies before start month in the year: borrow a year */
				monthDelta = 12 + monthDelta;
				yearDelta--;
			} else if (monthDelta == 0 && dayDelta < 0) {
				/* same month, but end day lies before start day: not a full month */
				monthDelta--;
			}

			return Integer.toString(yearDelta * 12 + monthDelta);
		}

		// Other units divide the elapsed milliseconds and truncate toward zero; a negative result
		// means the end lies before the start. A day is fixed at 86,400,000 ms, so a 23-hour DST
		// day counts as 0 days.
		int x = 1000;
		if (calendarConstant == Calendar.DATE) {
			x = x * 60 * 60 * 24;

		} else if (calendarConstant == Calendar.HOUR_OF_DAY) {
			x = x * 60 * 60;

		} else if (calendarConstant == Calendar.MINUTE) {
			x = x * 60;

		} else if (calendarConstant == Calendar.SECOND) {
			// nothing
		} else {
			TRACER.error("unsupported calendar constant: " + calendarConstant);
			throw new VelnonexException("unsupported calendar constant: " + calendarConstant);
		}

		return String.valueOf((int) ((endDateObj.getTime() - startDateObj.getTime()) / x));
	}

	public static String convertDateString(String inputDate, String inputFormat, String inputTimezone,
			int inputTimezoneOffset, String inputLocale, String outputFormat, String outputTimezone,
			int outputTimezoneOffset, String outputLocale) throws VelnonexException {
		return updateDate(inputDate, inputFormat, inputTimezone, inputTimezoneOffset, inputLocale, outputFormat,
				outputTimezone, outputTimezoneOffset, outputLocale, -1, 0);
	}

	public static String updateDate(String inputDate, String inputFormat, String inputTimezone,
			int inputTimezoneOffset, String inputLocale, String outputFormat, String outputTimezone,
			int outputTimezoneOffset, String outputLocale, int field, int amount) throws VelnonexException {

		TRACER.debug("Evaluating updateDate()");
		TRACER.debug(CONVERT_DATA_STRING);
		if (inputDate == null || "".equals(inputDate) || inputFormat == null || "".equals(inputFormat)
				|| outputFormat == null || "".equals(outputFormat)) {
			return "";
		}

		inputLocale = StringUtil.getValidString(inputLocale);
		outputLocale = StringUtil.getValidString(outputLocale);

		inputTimezone = StringUtil.getValidString(inputTimezone);
		outputTimezone = StringUtil.getValidString(outputTimezone);

		Locale localeObj = getLocaleWithCountry(inputLocale);
		SimpleDateFormat inputFormatter = new SimpleDateFormat(inputFormat, localeObj);
		TimeZone inputTimeZone = TimeZone.getTimeZone(inputTimezone);
		TRACER.debug("Input time zone: " + inputTimeZone.getID());
		// The offset is in whole hours and is added to the zone's raw offset, so 2 adds 7,200,000
		// ms. TimeZone.getTimeZone returns a new instance and resolves unknown IDs to GMT, so only
		// this formatter sees the change.
		inputTimeZone.setRawOffset(inputTimeZone.getRawOffset() + inputTimezoneOffset * 60 * 60 * 1000);
		inputFormatter.setTimeZone(inputTimeZone);
		ParsePosition pos = new ParsePosition(0);
		Date thisDate = inputFormatter.parse(inputDate, pos);

		if (thisDate == null) {
			throw new VelnonexException(ERROR_PARSING_INPUT_DATE);
		}

		if (field != -1 && amount != 0) {
			// After parsing, the formatter's calendar holds the parsed instant in the input zone,
			// so the addition follows that zone's calendar, including month lengths and DST.
			// convertDateString passes field -1 and amount 0 to skip this step.
			inputFormatter.getCalendar().add(field, amount);
		}

		Locale outputLocaleObj = getLocaleWithCountry(outputLocale);
		try {
			TimestampValidatorUtil.checkDateTimestampPrecisionValidity(inputFormatter, inputDate);
		} catch (VelnonexException e) {
			throw e;
		}

		SimpleDateFormat outputFormatter = new SimpleDateFormat(outputFormat, outputLocaleObj);
		TimeZone outputTimeZone = TimeZone.getTimeZone(outputTimezone);
		TRACER.debug("Output time zone: " + outputTimeZone.getID());
		outputTimeZone.setRawOffset(outputTimeZone.getRawOffset() + outputTimezoneOffset * 60 * 60 * 1000);
		outputFormatter.setTimeZone(outputTimeZone);
		// Formats the calendar, not thisDate, so that the added amount is included.
		return outputFormatter.format(inputFormatter.getCalendar().getTime());

	}

	public static String updateDate(String inputDate, String inputFormat, String inputTimezone,
			int inputTimezoneOffset, String inputLocale, String outputFormat, String outputTimezone,
			int outputTimezoneOffset, String outputLocale, int field, int amount, String excludedFieldsValues) throws VelnonexException {

		TRACER.debug("Evaluating updateDate()");
		TRACER.debug(CONVERT_DATA_STRING);
		if (inputDate == null || "".equals(inputDate) || inputFormat == null || "".equals(inputFormat)
				|| outputFormat == null || "".equals(outputFormat)) {
			return "";
		}

		inputLocale = StringUtil.getValidString(inputLocale);
		outputLocale = StringUtil.getValidString(outputLocale);

		inputTimezone = StringUtil.getValidString(inputTimezone);
		outputTimezone = StringUtil.getValidString(outputTimezone);

		excludedFieldsValues = StringUtil.getValidString(excludedFieldsValues);

		Locale localeObj = getLocaleWithCountry(inputLocale);
		SimpleDateFormat inputFormatter = new SimpleDateFormat(inputFormat, localeObj);
		TimeZone inputTimeZone = TimeZone.getTimeZone(inputTimezone);
		TRACER.debug("Input time zone: " + inputTimeZone.getID());
		inputTimeZone.setRawOffset(inputTimeZone.getRawOffset() + inputTimezoneOffset * 60 * 60 * 1000);
		inputFormatter.setTimeZone(inputTimeZone);
		ParsePosition pos = new ParsePosition(0);
		Date thisDate = inputFormatter.parse(inputDate, pos);

		if (thisDate == null) {
			throw new VelnonexException(ERROR_PARSING_INPUT_DATE);
		}

		try {
			TimestampValidatorUtil.checkDateTimestampPrecisionValidity(inputFormatter, inputDate);
		} catch (VelnonexException e) {
			throw e;
		}

		// An empty list splits into one empty entry, which never matches a number.
		String[] myExcludedFields = excludedFieldsValues.split(",");

		// These guards count list entries, not distinct values, and apply only to DAY_OF_WEEK and
		// HOUR. Without them, a list that covers every value would keep the loop below from ever
		// counting a step. The error comes back as the result string, not as an exception.
		if (field == Calendar.DAY_OF_WEEK && myExcludedFields.length >= 7) {
			return "parameter excludedFieldsValues invalid. All weekdays cannot be excluded at weekday calculation.";
		}
		if (field == Calendar.HOUR && myExcludedFields.length >= 12) {
			return "parameter excludedFieldsValues invalid. All hours cannot be excluded at hour calculation.";
		}

		if (field != -1 && amount != 0) {
			
			int reachedAmount = 0;
			
			// step one unit at a time and count only values that are not excluded
			do {
				boolean currentReachedExcluded = false;
				inputFormatter.getCalendar().add(field, Integer.signum(amount));
				int currentReachedTime = inputFormatter.getCalendar().get(field);

				for (String excludedField : myExcludedFields) {
					if (excludedField.equals(String.valueOf(currentReachedTime))) {
						currentReachedExcluded = true;
					}
				}
	
				if (!currentReachedExcluded) {
					reachedAmount = reachedAmount + 1;
				}

			} while (reachedAmount < Math.abs(amount));
		}

		Locale outputLocaleObj = getLocaleWithCountry(outputLocale);
		SimpleDateFormat outputFormatter = new SimpleDateFormat(outputFormat, outputLocaleObj);
		TimeZone outputTimeZone = TimeZone.getTimeZone(outputTimezone);
		TRACER.debug("Output time zone: " + outputTimeZone.getID());
		outputTimeZone.setRawOffset(outputTimeZone.getRawOffset() + outputTimezoneOffset * 60 * 60 * 1000);
		outputFormatter.setTimeZone(outputTimeZone);
		return outputFormatter.format(inputFormatter.getCalendar().getTime());

	}

	public static String convertDateStringValidating(String inputDate, String inputFormat, String outputFormat,
			String locale) throws VelnonexException {
		locale = StringUtil.getValidString(locale);

		inputFormat = StringUtil.getValidString(inputFormat);
		// Validation uses the default locale, while the conversion below uses locale.
		if (!isDate(inputDate, inputFormat)) {
			throw new VelnonexException("input date pattern is not valid for given input date");
		}

		return convertDateString(inputDate, inputFormat, outputFormat, locale);
	}

	public static String convertDateString(String inputDate, String inputFormat, String outputFormat, String locale) throws VelnonexException {

		TRACER.debug("Evaluating convertDateString()");
		TRACER.debug(CONVERT_DATA_STRING);
		if (inputDate == null || "".equals(inputDate) || inputFormat == null
				|| "".equals(inputFormat) || outputFormat == null
				|| "".equals(outputFormat) || locale == null) {
			return "";
		}

		Locale localeObj = getLocaleWithCountry(locale);
		SimpleDateFormat inputFormatter = new SimpleDateFormat(inputFormat, localeObj);
		ParsePosition pos = new ParsePosition(0);
		Date thisDate = inputFormatter.parse(inputDate, pos);
		if (thisDate == null) {
			throw new VelnonexException(ERROR_PARSING_INPUT_DATE);
		}
		
		try {
			TimestampValidatorUtil.checkDateTimestampPrecisionValidity(inputFormatter, inputDate);
		} catch (VelnonexException e) {
			throw e;
		}
		
		// The output pattern uses the default locale. Input and output share the default zone, so
		// the instant is unchanged.
		SimpleDateFormat outputFormatter = new SimpleDateFormat(outputFormat);
		return outputFormatter.format(thisDate);
	}

	public static String convertDateString(String inputDate, String inputFormat, String outputFormat,
			String inputLocale, String outputLocale) throws VelnonexException {

		TRACER.debug("Evaluating convertDateString()");
		TRACER.debug(CONVERT_DATA_STRING);
		if (inputDate == null || "".equals(inputDate) || inputFormat == null
				|| "".equals(inputFormat) || outputFormat == null
				|| "".equals(outputFormat) || inputLocale == null
				|| outputLocale == null) {
			return "";
		}

		Locale inputLocaleObj = getLocaleWithCountry(inputLocale);
		Locale outputLocaleObj = getLocaleWithCountry(outputLocale);

		SimpleDateFormat inputFormatter = new SimpleDateFormat(inputFormat, inputLocaleObj);
		ParsePosition pos = new ParsePosition(0);
		Date thisDate = inputFormatter.parse(inputDate, pos);

		if (thisDate == null) {
			throw new VelnonexException(ERROR_PARSING_INPUT_DATE);
		}
		
		try {
			TimestampValidatorUtil.checkDateTimestampPrecisionValidity(inputFormatter, inputDate);
		} catch (VelnonexException e) {
			throw e;
		}

		SimpleDateFormat outputFormatter = new SimpleDateFormat(outputFormat, outputLocaleObj);
		return outputFormatter.format(thisDate);
	}

	public static String convertWeekToDateString(String inputDate, String inputFormat, String outputFormat, String inputLocale,
			String outputLocale) throws VelnonexException {

		TRACER.debug("Evaluating convertWeekToDateString()");
		TRACER.debug("convertWeekToDateString");
		if (inputDate == null || "".equals(inputDate) || inputFormat == null || "".equals(inputFormat)
				|| outputFormat == null || "".equals(outputFormat) || inputLocale == null || outputLocale == null) {
			return "";
		}

		Locale inputLocaleObj = getLocaleWithCountry(inputLocale);
		Locale outputLocaleObj = getLocaleWithCountry(outputLocale);

		DateTimeFormatter inputFormatter = DateTimeFormat.forPattern(inputFormat).withLocale(inputLocaleObj);

		if (inputFormatter == null) {
			throw new VelnonexException(ERROR_PARSING_INPUT_FORMAT);
		}

		DateTime thisDate;
		// Joda weeks always run Monday to Sunday. For locales whose week starts on Sunday (such as
		// "en", which maps to Locale.US), the result is the Sunday before that Monday. A date in
		// ISO week 2 of 2021 gives Sunday 10 Jan instead of Monday 11 Jan. Parse errors surface as
		// Joda runtime exceptions, not as VelnonexException.
		if (DayOfWeek.SUNDAY.equals(WeekFields.of(inputLocaleObj).getFirstDayOfWeek())) {
			thisDate = inputFormatter.parseDateTime(inputDate).minusWeeks(1).withDayOfWeek(DateTimeConstants.SUNDAY);
		} else {
			thisDate = inputFormatter.parseDateTime(inputDate).withDayOfWeek(DateTimeConstants.MONDAY);
		}

		String outputDate = DateTimeFormat.forPattern(outputFormat).withLocale(outputLocaleObj).print(thisDate);

		if (outputDate == null) {
			throw new VelnonexException(ERROR_FORMATTING_OUTPUT_DATE);
		}

		return outputDate;
	}

	/**
	 * A bare language code gets a default country, so country-dependent rules such as the first
	 * day of the week apply; "de" becomes de_DE. "de_DE" splits into language and country. Any
	 * other shape, such as "de_DE_x", is used whole as the language.
	 */
	private static Locale getLocaleWithCountry(String locale) throws VelnonexException {
		String[] langCountry = locale.split("_");
		if (langCountry.length == 2) {
			return new Locale(langCountry[0], langCountry[1]);
		} else if (langCountry.length == 1) {
			String language = langCountry[0];
			if (language.equalsIgnoreCase("en")) {
				return Locale.US;
			} else if (language.equalsIgnoreCase("zh")) {
				return Locale.SIMPLIFIED_CHINESE;
			} else if (language.equalsIgnoreCase("de")) {
				return Locale.GERMANY;
			} else if (language.equalsIgnoreCase("fr")) {
				return Locale.FRANCE;
			} else if (language.equalsIgnoreCase("it")) {
				return Locale.ITALY;
			} else if (language.equalsIgnoreCase("ja")) {
				return Locale.JAPAN;
			} else if (language.equalsIgnoreCase("ko")) {
				return Locale.KOREA;
			} else {
				return new Locale(language);
			}
		}
		return new Locale(locale);
	}

	/**
	 * Returns the String date with the given time in milliseconds and the
	 * format string ddMMyyyy_HHmmss.
	 * 
	 * @param milliseconds
	 *            the given time in milliseconds
	 * @return the String date (ddMMyyyy_HHmmss)
	 */
	public static String getDateAsString(long milliseconds) {
		Date convertDate = new Date(milliseconds);
		return new SimpleDateFormat("ddMMyyyy_HHmmss").format(convertDate);
	}

	/**
	 * Returns the String date with the given time in milliseconds and the
	 * format string ddMMyyyy_HHmmss_181011.
	 * 
	 * @param milliseconds
	 *            the given time in milliseconds
	 * @return the String date (ddMMyyyy_HHmmss_181011)
	 */
	@Deprecated
	public static String getDateAsStringPlusSeconds(long milliseconds) {
		Date convertDate = new Date(milliseconds);
		String convertDateString = new SimpleDateFormat("ddMMyyyy_HHmmss").format(convertDate);
		// The raw millisecond value follows the last '_', where getDateFormattedFromLog reads it
		// back.
		convertDateString = convertDateString + "_" + milliseconds;
		return convertDateString;
	}

	/**
	 * Returns the String date in milliseconds for the given date string and the
	 * format.
	 * 
	 * @param dateTime
	 *            the date string in the format dateTimeFormat (dd.MM.yyyy
	 *            HH:mm:ss)
	 * @param dateTimeFormat
	 *            the given format for dateTime (dd.MM.yyyy HH:mm:ss)
	 * @return the date (String) in milliseconds since 1970
	 */
	public static String getMilliSecondsSince1970(String dateTime, String dateTimeFormat) throws VelnonexException {
		try {
			TRACER.debug("Evaluating getMilliSecondsSince1970()");
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dateTimeFormat);
			// Parsed in the default zone. Any failure other than VelnonexException returns "".
			Date thisDate = simpleDateFormat.parse(dateTime);
			
			TimestampValidatorUtil.checkDateTimestampPrecisionValidity(simpleDateFormat, dateTime);
			
			return String.valueOf(thisDate.getTime());
		} catch (VelnonexException ie) {
			throw ie;
		} catch (Exception e) {
			TRACER.error("Formatter.getMilliSecondsSince1970 Error - dateTime:" + dateTime + " dateTimeFormat:" + dateTimeFormat, e);
			return "";
		}
	}

	/**
	 * Returns the String date for the numeric year, week and day with the given
	 * format.
	 * 
	 * @param dateFormat
	 *            the given date format
	 * @param year
	 *            the numerical year (1970)
	 * @param weekOfYear
	 *            the week of the year (1...52)
	 * @param dayOfWeek
	 *            the day of the week (Calendar.Sunday)
	 * @param minDaysInFirstWeek
	 *            the minimum days in the first week
	 * @param firstDayOfWeek
	 *            first day of the week (start with Calendar.Sunday)
	 * @return the formatted date for the given numeric year, week and day
	 */
	public static String getDateByWeek(String dateFormat, int year, int weekOfYear, int dayOfWeek,
			int minDaysInFirstWeek, int firstDayOfWeek) {

		if (TRACER.isDebugEnabled()) {
			TRACER.debug("getDateByWeek( " + dateFormat + ", " + year + ", " + weekOfYear + ", " + dayOfWeek + ", "
					+ minDaysInFirstWeek + ", " + firstDayOfWeek + " ) ");
			TRACER.debug("Evaluating getDateByWeek");
		}

		// Starts from the current time, so the result carries the current time of day. Setting
		// WEEK_OF_YEAR and DAY_OF_WEEK after YEAR makes the calendar resolve the date from them
		// rather than from the current month and day. minDaysInFirstWeek 4 with Calendar.MONDAY
		// gives ISO weeks. Out-of-range values roll over because the calendar is lenient.
		GregorianCalendar gregCal = new GregorianCalendar();
		gregCal.setMinimalDaysInFirstWeek(minDaysInFirstWeek);
		gregCal.setFirstDayOfWeek(firstDayOfWeek);

		gregCal.set(Calendar.YEAR, year);
		gregCal.set(Calendar.WEEK_OF_YEAR, weekOfYear);
		gregCal.set(Calendar.DAY_OF_WEEK, dayOfWeek);
		dateFormat = StringUtil.getValidString(dateFormat);
		SimpleDateFormat smplDateF = new SimpleDateFormat(dateFormat);
		return smplDateF.format(gregCal.getTime());
	}

	/**
	 * Formats a date into a date/time string.
	 * 
	 * @param date
	 *            the time value to be formatted
	 * @return the formatted date string (dd.MM.yyyy HH:mm:ss)
	 */
	public static String getDateFormatted(Date date) throws VelnonexException {

		TRACER.debug("Evaluating getDateFormatted()");
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
		String dateTimeValue = simpleDateFormat.format(date);
		
		try {
			TimestampValidatorUtil.checkDateTimestampPrecisionValidity(simpleDateFormat, dateTimeValue);
		} catch (VelnonexException e) {
			throw e;
		}

		return dateTimeValue;
	}

	/**
	 * Formats a date into a date/time string.
	 * 
	 * @param date
	 *            the time value to be formatted
	 * @return the formatted date string in the given format
	 */
	public static String getDateFormatted(Date date, String format) throws VelnonexException {

		TRACER.debug("Evaluating getDateFormatted()");
		// A blank format falls back to TimestampValidatorUtil's default formatting.
		if (StringUtil.isNotSet(format))
			return TimestampValidatorUtil.getDateFormatted(date);

		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format);
		String dateValue = new SimpleDateFormat(format).format(date);
		
		try {
			TimestampValidatorUtil.checkDateTimestampPrecisionValidity(simpleDateFormat, dateValue);
		} catch (VelnonexException e) {
			throw e;
		}

		return dateValue;
	}

	/**
	 * Formats a date into a date/time string for the BMEcat.
	 * 
	 * @deprecated DO NOT USE, MAPPING BMECAT
	 * 
	 * @param date
	 *            the time value to be formatted
	 * @return the formatted date string in the ISO8601 Format
	 */
	@Deprecated
	public static String getDateFormattedForBMEcat(Date date) {
		return new ISO8601DateFormat().format(date);
	}

	/**
	 * Returns the String date from the given milliseconds since 1970 date
	 * string (milliseconds in the form: _181011)
	 * 
	 * @deprecated DO NOT USE, MAPPING BMECAT
	 * 
	 * @param date
	 *            the date in millisecond as string
	 * @return the String date from the given milliseconds since 1970 date
	 *         string
	 */
	@Deprecated
	public static String getDateFormattedFromLog(String date) {

		long milisecond;
		try {
			// Reads the digits after the last '_', as written by getDateAsStringPlusSeconds.
			// Anything unreadable falls back to 0, the epoch.
			milisecond = Long.valueOf(date.substring(date.lastIndexOf('_') + 1));
		} catch (Exception ex) {
			TRACER.error("getDateFormattedFromLog: ", ex);
			milisecond = 0;
		}
		return TimestampValidatorUtil.getDateFormatted(new Date(milisecond));
	}

	/**
	 * Returns the formatted date time string for the given format (dd.MM.yyyy
	 * HH:mm:ss).
	 * 
	 * @param timeFormat
	 *            the date and time format (dd.MM.yyyy HH:mm:ss)
	 * @return the formatted date string in the given format
	 */
	public static String getDateTime(String timeFormat) throws VelnonexException {
		timeFormat = StringUtil.getValidString(timeFormat);
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(timeFormat);
		// Covers calls to the static methods made before any Formatter has been constructed.
		if (clock == null) {
			clock = Clock.systemDefaultZone();
		}
		Date currentDate = Date.from(clock.instant());
		String dateTimeValue = simpleDateFormat.format(currentDate);
		
		try {
			TimestampValidatorUtil.checkDateTimestampPrecisionValidity(simpleDateFormat, dateTimeValue);
		} catch (VelnonexException e) {
			throw e;
		}

		return dateTimeValue;
	}

	public static String getDateTime(String timeFormat, String locale, String timezone) throws VelnonexException {

		TRACER.debug("Evaluating getDateTime()");
		timeFormat = StringUtil.getValidString(timeFormat);

		locale = StringUtil.getValidString(locale);
		// The locale has no country here, unlike the getLocaleWithCountry paths. The time comes
		// from new Date(), not from the clock.
		Locale localeObj = new Locale(locale, "");
		SimpleDateFormat formatter = new SimpleDateFormat(timeFormat, localeObj);

		if (timezone != null) {
			TimeZone startTimeZone = TimeZone.getTimeZone(timezone);
			formatter.setTimeZone(startTimeZone);
		}

		String dateTimeValue = formatter.format(new Date());
		
		try {
			TimestampValidatorUtil.checkDateTimestampPrecisionValidity(formatter, dateTimeValue);
		} catch (VelnonexException e) {
			throw e;
		}
		
		return dateTimeValue;
	}

	public static String getDateTime(String timeFormat, String locale) throws VelnonexException {

		TRACER.debug("Evaluating getDateTime()");
		timeFormat = StringUtil.getValidString(timeFormat);

		locale = StringUtil.getValidString(locale);
		Locale localeObj = new Locale(locale, "");
		SimpleDateFormat formatter = new SimpleDateFormat(timeFormat, localeObj);

		String dateTimeValue = formatter.format(new Date());
		
		try {
			TimestampValidatorUtil.checkDateTimestampPrecisionValidity(formatter, dateTimeValue);
		} catch (VelnonexException e) {
			throw e;
		}
		
		return dateTimeValue;
	}
	
	public static String updateDate(String inputDate, String inputFormat, String outputFormat, String locale, int field, int amount) throws VelnonexException {

		TRACER.debug("Evaluating updateDate()");
		TRACER.debug("updateDate");
		if (inputDate == null || "".equals(inputDate) || inputFormat == null || "".equals(inputFormat)
				|| outputFormat == null || "".equals(outputFormat)) {
			return "";
		}

		locale = StringUtil.getValidString(locale);
		Locale localeObj = getLocaleWithCountry(locale);

		SimpleDateFormat inputFormatter = new SimpleDateFormat(inputFormat, localeObj);
		ParsePosition pos = new ParsePosition(0);
		Date thisDate = inputFormatter.parse(inputDate, pos);
		if (thisDate == null) {
			throw new VelnonexException(ERROR_PARSING_INPUT_DATE);
		}

		try {
			TimestampValidatorUtil.checkDateTimestampPrecisionValidity(inputFormatter, inputDate);
		} catch (VelnonexException e) {
			throw e;
		}

		// No zone is set in this overload, so both formatters use the default zone. The output
		// pattern uses the default locale.
		inputFormatter.getCalendar().add(field, amount);

		SimpleDateFormat outputFormatter = new SimpleDateFormat(outputFormat);

		return outputFormatter.format(inputFormatter.getCalendar().getTime());
	}

	public static String updateDate(String inputDate, String inputFormat, String outputFormat, String locale, String localeOut,
			int field, int amount) throws VelnonexException {

		TRACER.debug("Evaluating updateDate()");
		TRACER.debug("updateDate");
		if (inputDate == null || "".equals(inputDate) || inputFormat == null || "".equals(inputFormat)
				|| outputFormat == null || "".equals(outputFormat)) {
			return "";
		}

		locale = StringUtil.getValidString(locale);
		// A null localeOut becomes "", which getLocaleWithCountry turns into a locale with an
		// empty language.
		localeOut = (localeOut == null) ? "" : localeOut;
		Locale localeObj = getLocaleWithCountry(locale);
		Locale outputLocaleObject = getLocaleWithCountry(localeOut);

		SimpleDateFormat inputFormatter = new SimpleDateFormat(inputFormat, localeObj);
		ParsePosition pos = new ParsePosition(0);
		Date thisDate = inputFormatter.parse(inputDate, pos);
		if (thisDate == null) {
			throw new VelnonexException(ERROR_PARSING_INPUT_DATE);
		}

		try {
			TimestampValidatorUtil.checkDateTimestampPrecisionValidity(inputFormatter, inputDate);
		} catch (VelnonexException e) {
			throw e;
		}

		inputFormatter.getCalendar().add(field, amount);

		SimpleDateFormat outputFormatter = new SimpleDateFormat(outputFormat, outputLocaleObject);

		return outputFormatter.format(inputFormatter.getCalendar().getTime());
	}

	/**
	 * Generates a valid XML tag.
	 * 
	 * @param text
	 * @return the XML tag string
	 */
	public static String generateXMLTagName(String text) {
		return generateXMLTagName(text, -1);
	}

	/**
	 * Generates a valid XML tag with the given maxLength.
	 * 
	 * @param text
	 * @param maxLength
	 * @return the XML tag string
	 */
	public static String generateXMLTagName(String text, int maxLength) {
		// Keeps only ASCII letters, digits, '-' and '_' after umlaut replacement. A digit, '-' or
		// '_' that would come first gets an "X_" or "X" prefix, even when earlier characters were
		// dropped. A trailing '-' or '_' gets an "X" appended. " 1 a-" becomes "X_1a-X". maxLength
		// -1 means no limit, and the appended "X" can exceed maxLength by one.
		StringBuilder tag = new StringBuilder();
		if (text == null)
			return "";

		int len = 0;
		text = replaceUmlaut(text);
		char[] chars = text.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			char charVar = chars[i];
			if ((charVar >= 'a' && charVar <= 'z') || (charVar >= 'A' && charVar <= 'Z')) {
				tag.append(charVar);
				len++;
			} else if (charVar >= '0' && charVar <= '9') {
				if (i == 0 || len == 0) {
					tag.append("X_").append(charVar);
					// The count includes the prefix: "X_" plus the digit is 3.
					len += 3;
				} else {
					tag.append(charVar);
					len++;
				}
			} else if (charVar == '-' || charVar == '_') {
				if (i == 0 || len == 0) {
					tag.append('X').append(charVar);
					len += 2;
				} else {
					tag.append(charVar);
					len++;
				}
			}
			if (maxLength > -1 && maxLength == len)
				break;
		}

		String tagString = tag.toString();
		if ((tagString.endsWith("-")) || (tagString.endsWith("_"))) {
			tagString = tagString + "X";
		}
		return tagString;
	}

	/**
	 * replaces all umlauts from German language
	 * 
	 * @param text
	 * @return the string without umlauts
	 */
	public static String replaceUmlaut(String text) {
		return StringUtil.replaceUmlauts(text);
	}

	/**
    * Divides dividend by divisor. The result keeps the scale of the dividend
    * and is rounded half up.
    *
    * @param dividend
    *
    * @param divisor
    *
    * @return the divided number as String
    */
	public static String divide(String dividend, String divisor) {
		if(dividend == null || divisor == null)
			throw new NumberFormatException();
		BigDecimal divid = new BigDecimal(dividend);
		BigDecimal divis = new BigDecimal(divisor);
		// The int argument is a rounding mode, not a scale. 4 is BigDecimal.ROUND_HALF_UP, and the
		// result keeps the dividend's scale. "10" / "3" gives "3", and "10.00" / "3" gives "3.33".
		// A zero divisor throws ArithmeticException.
		BigDecimal res = divid.divide(divis, 4);
		
		return res.toPlainString();
	}

	/**
	 * Divides dividend by divisor with the given scale.
	 *
	 * @param dividend
	 *
	 * @param divisor
	 *
	 * @param scale
	 *
	 * @return the divided number as String
	 */
	public static String divide(String dividend, String divisor, int scale) {
		if (dividend == null || divisor == null)
			throw new NumberFormatException();
		
		BigDecimal divid = new BigDecimal(dividend);
		BigDecimal divis = new BigDecimal(divisor);
		// "1" / "3" with scale 2 gives "0.33", and "2" / "3" gives "0.67".
		BigDecimal res = divid.divide(divis, scale, BigDecimal.ROUND_HALF_UP);
		
		return res.toPlainString();
	}

	/**
    * Multiplies factor with factor2. Scale will not be limited.
    *
    * @param factor
    *
    * @param factor2
    *
    * @return the result as String
    */
	public static String multiply(String factor, String factor2) {
		if(factor == null || factor2 == null)
			throw new NumberFormatException();
		
		BigDecimal fac = new BigDecimal(factor);
		BigDecimal fac2 = new BigDecimal(factor2);
		// The product is exact, and its scale is the sum of both scales: "1.5" * "2.25" gives
		// "3.375".
		BigDecimal res = fac.multiply(fac2);
		
		return res.toPlainString();
	}

	/**
    * Multiplies factor with factor2. Precision will be limited by the given precision.
    *
    * @param factor
    *
    * @param factor2
    *
    * @param precision
    *
    * @return the result as String
    */
	public static String multiply(String factor, String factor2, int precision) {
		if(factor == null || factor2 == null)
			throw new NumberFormatException();
		
		BigDecimal fac = new BigDecimal(factor);
		BigDecimal fac2 = new BigDecimal(factor2);
		// Precision counts significant digits, rounded half up, and 0 means unlimited. "1.23" *
		// "4.56" is 5.6088, which gives "5.61" with precision 3.
		BigDecimal res = fac.multiply(fac2, new MathContext(precision));
		
		return res.toPlainString();
	}

	/**
    * Round value with the given scale.
    *
    * @param value
    *
    * @param scale
    *
    * @return the result as String
    */
	public static String round(String value, int scale) {
		if(value == null)
			throw new NumberFormatException();
		
		// Rounds half up: "2.345" with scale 2 gives "2.35". A negative scale rounds left of the
		// point: "1250" with -2 gives "1300".
		BigDecimal res = new BigDecimal(value).setScale(scale, BigDecimal.ROUND_HALF_UP);
		
		return res.toPlainString();
	}

	/**
    * Removes the sequence from the given inputString.
    *
    * @param inputString
    *
    * @param removeSequence
    *
    * @return the removed String
    */
	public static String removeLeadingCharacters(String inputString, String removeSequence) {
		if (inputString == null)
			return "";

		if (removeSequence == null || removeSequence.length() == 0)
			return inputString;

		// Removes repeated copies, so "000120" with "0" gives "120". The loop ends because each
		// pass removes a non-empty prefix.
		while (inputString.startsWith(removeSequence)) {
			if (inputString.length() >= removeSequence.length())
				inputString = inputString.substring(removeSequence.length());
		}
		return inputString;
	}

	public static String removeFeedChars(String string) {
		return StringUtil.removeFeedChars(string);
	}
	
	/**
	 * Converts bytes into human readable format.
	 *
	 * @param bytes
	 * 
	 * @return the formatted string
	 */
	public static String formatFileSize(long bytes) {
		// Thresholds are inclusive and larger units round up, so 1025 bytes gives "2 KB" and
		// 1048577 gives "1.1 MB". Zero and negative values fall into "byte".
		BigDecimal size = new BigDecimal(bytes);
		
		if (bytes <= 1) {
			return bytes + " byte";
		} else if (bytes <= 1024) {
			return bytes + " bytes";
		} else if (bytes <= 1048576) { //1024 kb
			size = size.divide(new BigDecimal(1024), 0, BigDecimal.ROUND_UP);
			return size.toString() + " KB";
		} else if (bytes <= 1073741824) { //1024 mb
			size = size.divide(new BigDecimal(1048576), 1, BigDecimal.ROUND_UP);
			return size.toString() + " MB";
		} else {
			size = size.divide(new BigDecimal(1073741824), 2, BigDecimal.ROUND_UP);
			return size.toString() + " GB";
		}
	}

	/**
	 * Mirrors the string character sequence.
	 *
	 * @param str
	 * 
	 * @return the mirrored string
	 */
	public static String mirrorString(String str) {
		// Reverses UTF-16 chars, not code points. Null and empty input give "".
		if (str != null && str.length() > 0) {
			StringBuilder sb = new StringBuilder();
			for (int i = str.length()-1; i >= 0; i--) {
				sb.append(str.charAt(i));
			}
			return sb.toString();
		}
		return "";
	}
}
