/*
 * Rejects date and time inputs with more than three fraction-of-second digits in three ways:
 * parsing with a given SimpleDateFormat and reformatting its time part, matching a raw value and
 * its format pattern by regex, or matching an XSD value by regex. Failures both throw
 * VelnonexException and set a static flag on XPathAssistantDialog. Two helpers format a Date with
 * a default or a given pattern.
 */
package com.velnonex.ibis.utils.formatter;

import com.velnonex.ibis.configuration.utils.xpath.XPathAssistantDialog;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Checks that date, date-time and time inputs do not carry fractions of seconds finer than milliseconds,
 * for example `2022-01-04T09:50:12.600Z` is accepted while `2022-01-04T09:50:12.600123Z` is rejected.
 * The checks only run if the system property enableFormatterMicrosecondsValidation is set to true.
 */

public class TimestampValidatorUtil {

    public static final IBISTracer TRACER = IBISTracer.getTracer(TimestampValidatorUtil.class);

    private static final Pattern EXCEEDS_MILLISECONDS_PATTERN = Pattern.compile("\\.\\d{4,}"); // more than three fraction digits, e.g. "2022-03-16 10:12:20.123456"
    private static final Pattern EXCEEDS_MILLISECONDS_PATTERN_TIME = Pattern.compile("(?<=\\d{2}:\\d{2}:\\d{2}\\.\\d{3})\\d+"); // digits after the third fraction digit of a time, e.g. "10:12:20.123456"
    // More than three S in a format pattern means a precision finer than milliseconds
    public static final Pattern EXCEEDS_MILLISECONDS_FORMAT_PATTERN = Pattern.compile("S{4,}");
    // This splitter is for Format patterns
    public static final String TIME_SPLIT_PATTERN = "\\s|'T'";
    private static final String ERROR_INVALID_DATETIME_MSG = "InvalidInputDateTimeXPathExpressionValue";

    public static void checkDateTimestampPrecisionValidity(SimpleDateFormat selectedDateTimeFormat, String inputValue) throws VelnonexException {
        TRACER.debug("Checking DateTimestamp Millisecond Precision Validation for Inputs -" + selectedDateTimeFormat + ":" + inputValue);
        // Any value other than false, in any case, turns the check on; when the property is unset
        // the check is skipped and the flag cleared.
        if (System.getProperty("enableFormatterMicrosecondsValidation", "false").equalsIgnoreCase("false")) {
            TRACER.debug("System Property enableFormatterMicrosecondsValidation is false.\n" +
                    "DateTimestamp Millisecond Precision Validation disabled.");
            disableFormatterIncorrectTimestampFlag();
            return;
        }
        // The pattern is split at whitespace or the quoted T, and the first piece with an hour,
        // minute or second letter becomes the time pattern, e.g. HH:mm:ss.SSS from
        // yyyy-MM-dd'T'HH:mm:ss.SSS.
        String[] timeFormatSplitter = selectedDateTimeFormat.toPattern().split(TIME_SPLIT_PATTERN);
        String timeFormatString = "";
        for (String timeSpecifier : timeFormatSplitter) {
            if (timeSpecifier.contains("H") || timeSpecifier.contains("h") || timeSpecifier.contains("m") || timeSpecifier.contains("s") || timeSpecifier.contains("S")) {
                timeFormatString = timeSpecifier;
                break;
            }
        }
        SimpleDateFormat timeFormat = new SimpleDateFormat(timeFormatString);
        // Only the fraction digits are examined later, so moving the hours to UTC does not affect
        // the result.
        timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        String formattedTime;
        try {
            // Strict parsing rejects out-of-range fields; this also leaves the caller's formatter
            // non-lenient afterwards.
            timeFormat.setLenient(false);
            selectedDateTimeFormat.setLenient(false);
            Date date = selectedDateTimeFormat.parse(inputValue);
            formattedTime = timeFormat.format(date);
        } catch (Exception e) {
            TRACER.error(ERROR_INVALID_DATETIME_MSG);
            enableFormatterIncorrectTimestampFlag();
            throw new VelnonexException(ERROR_INVALID_DATETIME_MSG, "\n" + inputValue);
        }

        if (formattedTime.contains(".")) {
            //split the fraction of seconds
            String[] millisSplitter = formattedTime.split("\\.|Z");
            if (millisSplitter[1].replaceAll("\\D.*", "").length() > 3) {
                TRACER.error(ERROR_INVALID_DATETIME_MSG);
                enableFormatterIncorrectTimestampFlag();
                throw new VelnonexException(ERROR_INVALID_DATETIME_MSG, "\n" + inputValue);
            }
        }
        // A passing value clears the flag left by an earlier failure.
        disableFormatterIncorrectTimestampFlag();
    }

    public static void checkDateTimestampPrecisionValidityForIsDate(String inputFormat, String inputValue) throws VelnonexException {
        TRACER.debug("Checking DateTimestamp Millisecond Precision Validation for Inputs -" + inputFormat + ":" + inputValue);
        if (System.getProperty("enableFormatterMicrosecondsValidation", "false").equalsIgnoreCase("false")) {
            TRACER.debug("System Property enableFormatterMicrosecondsValidation is false.\n" +
                    "DateTimestamp Millisecond Precision Validation disabled.");
            disableFormatterIncorrectTimestampFlag();
            return;
        }
        // This check reads the raw text instead of parsing: a time with four or more fraction
        // digits such as 10:12:20.1234 fails, as does a format with four or more S letters.
        // Passing input leaves the flag unchanged.
        Matcher inputValueMatcher = EXCEEDS_MILLISECONDS_PATTERN_TIME.matcher(inputValue);
        Matcher inputFormatMatcher = EXCEEDS_MILLISECONDS_FORMAT_PATTERN.matcher(inputFormat);
        if (inputValueMatcher.find() || inputFormatMatcher.find()) {
            TRACER.error(ERROR_INVALID_DATETIME_MSG);
            enableFormatterIncorrectTimestampFlag();
            throw new VelnonexException(ERROR_INVALID_DATETIME_MSG, "\n" + inputValue);
        }
    }

    public static void checkXSDDateTimestampPrecisionValidity(String inputValue) throws VelnonexException {
        if (System.getProperty("enableFormatterMicrosecondsValidation", "false").equalsIgnoreCase("false")) {
            TRACER.debug("System Property enableFormatterMicrosecondsValidation is false.\n" +
                    "DateTimestamp Millisecond Precision Validation disabled.");
            disableFormatterIncorrectTimestampFlag();
            return;
        }
        // A dot followed by four or more digits anywhere in the value fails, e.g. .600123; passing
        // input leaves the flag unchanged.
        Matcher matcher = EXCEEDS_MILLISECONDS_PATTERN.matcher(inputValue);
        if (matcher.find()) {
            TRACER.error(ERROR_INVALID_DATETIME_MSG);
            enableFormatterIncorrectTimestampFlag();
            throw new VelnonexException(ERROR_INVALID_DATETIME_MSG, "\n" + inputValue);
        }
    }

    public static String getDateFormatted(Date date) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
        return dateFormat.format(date);
    }

    public static String getDateFormatted(Date date, String format){
        // A format that StringUtil.isNotSet rejects falls back to the day.month.year pattern
        // above.
        if(StringUtil.isNotSet(format))
            return getDateFormatted(date);
        SimpleDateFormat dateFormat = new SimpleDateFormat(format);
        return dateFormat.format(date);
    }


    public static void enableFormatterIncorrectTimestampFlag() {
        XPathAssistantDialog.FORMATTER_TIMESTAMP_INCORRECT_FLAG = true;
    }

    public static void disableFormatterIncorrectTimestampFlag() {
        XPathAssistantDialog.FORMATTER_TIMESTAMP_INCORRECT_FLAG = false;
    }
}
