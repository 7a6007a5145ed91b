/*
 * Parses date strings in one fixed day-name, day, month, year, hour:minute pattern, trying English
 * names first and German second. It can re-format the parsed date in the default locale or check
 * whether it lies in the past. Input that neither locale can parse is returned unchanged or
 * counted as not expired.
 */
package com.velnonex.ibis.server.data;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Optional;

import javax.validation.constraints.NotNull;

public class CredentialManagerDateUtil {

    private static final String PATTERN = "EEE, dd MMM yyyy HH:mm";

    /**
     * Null maps to an empty string and unparseable text comes back as given, so the result is
     * never null.
     */
    public String parseAndFormatDate(String dateAsString) {
        return Optional.ofNullable(dateAsString)
                .map(value -> {
                    try {
                        return getOutputDateFormat(value);
                    } catch (ParseException e) {
                        return value;
                    }
                })
                .orElse("");
    }

    @NotNull
    private String getOutputDateFormat(String value) throws ParseException {
        Date dateValue = parseDate(value);
        // Same pattern as for parsing but in the default locale, so day and month names follow
        // that locale.
        SimpleDateFormat outputDateFormat = new SimpleDateFormat(PATTERN, Locale.getDefault());
        return outputDateFormat.format(dateValue);
    }

    private Date parseDate(String dateString) throws ParseException {
        SimpleDateFormat englishDateFormat = getDateFormat(Locale.ENGLISH);
        try {
            return englishDateFormat.parse(dateString);
        } catch (ParseException e) {
            SimpleDateFormat germanDateFormat = getDateFormat(Locale.GERMAN);
            return germanDateFormat.parse(dateString);
        }
    }

    @NotNull
    private SimpleDateFormat getDateFormat(Locale locale) {
        return new SimpleDateFormat(PATTERN, locale);
    }

    public boolean isDateExpired(String dateAsString) {
        if(dateAsString == null) {
            return false;
        }
        try {
            Date dateValue = parseDate(dateAsString);
            // Null and unparseable input both count as not expired.
            return dateValue.getTime() < System.currentTimeMillis();
        } catch (ParseException e) {
            return false;
        }
    }
}
