package com.velnonex.ibis.configuration.admin;

import com.google.re2j.Matcher;
import com.google.re2j.Pattern;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The {@link QueueManagerStartTimeParser} is used for parsing the
 * start time of the queue manager.
 * 
 */
public class QueueManagerStartTimeParser {
	
	/**
	 * {@link IBISTracer} for this component
	 */
	private static final IBISTracer TRACER = IBISTracer.getTracer( QueueManagerStartTimeParser.class );
	
	private static final String DD_MM_YYYY_HH_MM_SS_SSS = "dd.MM.yyyy HH:mm:ss.SSS";
	
	/**
	 * Parses the given string representation of a starttime of
	 * the MQM 
	 * 
	 * @param s start time as String
	 * @return a {@link Date} representing the start time
	 * @throws VelnonexException in case the start time could not be parsed
	 */
	public static Date parseStartTime(final String s) throws VelnonexException
	{
		try {
			// A fresh instance per call avoids sharing SimpleDateFormat, which is not thread-safe.
			// Uses the default locale, for example "10.05.2016 10:52:26.123".
			DateFormat format = new SimpleDateFormat(DD_MM_YYYY_HH_MM_SS_SSS); 
			return format.parse(s);
		} catch (ParseException e) {
			return fallbackToUSdateRepresentation(s, e);
		}	
	}

	/**
	 * Fall-back for the case that the start date and time was provided in
	 * the US medium date/time representation (with milliseconds), or as
	 * dd.MM.yyyy, HH:mm:ss.SSS.
	 * @param theStartTime the start time as {@link String}
	 * @param theException the exception of the first parse attempt
	 * 
	 * @return a {@link Date} with the start time of the Message Queue
	 * @throws VelnonexException if the given string cannot be parsed.
	 */
	private static Date fallbackToUSdateRepresentation(String theStartTime,
			ParseException theException) throws VelnonexException {

		// Takes the US medium date/time pattern and inserts milliseconds after the seconds.
		// Example: a pattern ending in "h:mm:ss a" becomes "h:mm:ss.SSS a".
		SimpleDateFormat testFormat = (SimpleDateFormat) DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.US);
		SimpleDateFormat simpleFormat = new SimpleDateFormat(StringUtil.replace(testFormat.toPattern(), "ss", "ss.SSS"), Locale.US);
		try {
			return simpleFormat.parse(theStartTime);
		} catch (ParseException e) {
			// date in German notation with a comma before the time,
			// for example: 10.05.2016, 10:52:26.123
			final Pattern p = Pattern.compile("\\d{2}\\.\\d{2}\\.\\d{4},\\s\\d{2}:\\d{2}:\\d{2}\\.\\d{3}");
			final Matcher m = p.matcher(theStartTime);   // get a matcher object
			if (m.matches()) {
				simpleFormat = new SimpleDateFormat("dd.MM.yyyy, HH:mm:ss.SSS");
				try {
					return simpleFormat.parse(theStartTime);
				} catch (ParseException e1) {
					TRACER.error("Unable to parse start time!", e1);		
					// The pattern matched but parsing still failed, so this inner exception is
					// reported.
					throw new VelnonexException("IError", e1);
				}
			}
			
			// When no fallback applies, the first parse exception is reported. The error therefore
			// refers to the dd.MM.yyyy HH:mm:ss.SSS attempt.
			TRACER.error("Unable to parse start time!", theException);		
			throw new VelnonexException("IError", theException);
		}
		
	}

}
