// Stand-in for Saxon-PE's EXSLT dates-and-times module (net.sf.saxon.option.exslt.Date), which no package registry serves
// for Saxon 10: the one-word functions of http://exslt.org/dates-and-times on ISO 8601 date and time strings.
package net.sf.saxon.option.exslt;

import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.TextStyle;
import java.util.Locale;

public final class Date {
    private Date() {
    }

    private static LocalDate parseDay(String dateTime) {
        try {
            return dateTime.length() > 10 ? OffsetDateTime.parse(dateTime).toLocalDate() : LocalDate.parse(dateTime.substring(0, java.lang.Math.min(10, dateTime.length())));
        } catch (DateTimeParseException e) {
            try {
                return LocalDate.parse(dateTime.substring(0, 10));
            } catch (RuntimeException e2) {
                return null;
            }
        }
    }

    /** The current date and time. */
    public static String date() { return LocalDate.now().toString(); }
    /**
     * In this stub the result loses the timezone: "2004-05-06T10:00:00+02:00" gives "2004-05-06",
     * where EXSLT's date:date keeps the offset, "2004-05-06+02:00".
     */
    public static String date(String dateTime) { LocalDate d = parseDay(dateTime); return d == null ? "" : d.toString(); }
    public static String time() { return ZonedDateTime.now().format(DateTimeFormatter.ISO_OFFSET_TIME); }

    public static String time(String dateTime) {
        try {
            return OffsetDateTime.parse(dateTime).format(DateTimeFormatter.ISO_OFFSET_TIME);
        } catch (DateTimeParseException e) {
            return "";
        }
    }

    public static double year() { return LocalDate.now().getYear(); }
    public static double year(String dateTime) { LocalDate d = parseDay(dateTime); return d == null ? Double.NaN : d.getYear(); }
    public static double day() { return LocalDate.now().getDayOfMonth(); }
    public static double day(String dateTime) { LocalDate d = parseDay(dateTime); return d == null ? Double.NaN : d.getDayOfMonth(); }
    public static double hour() { return ZonedDateTime.now().getHour(); }
    public static double minute() { return ZonedDateTime.now().getMinute(); }
    public static double second() { return ZonedDateTime.now().getSecond(); }

    public static boolean leapYear() { return LocalDate.now().isLeapYear(); }

    public static String add(String dateTime, String duration) {
        try {
            return OffsetDateTime.parse(dateTime).plus(java.time.Duration.parse(duration)).toString();
        } catch (DateTimeParseException e) {
            LocalDate d = parseDay(dateTime);
            return d == null ? "" : d.plus(java.time.Period.parse(duration)).toString();
        }
    }

    public static String difference(String start, String end) {
        try {
            return java.time.Duration.between(OffsetDateTime.parse(start), OffsetDateTime.parse(end)).toString();
        } catch (DateTimeParseException e) {
            return "";
        }
    }

    /**
     * In this stub fractions of a second are cut off ("PT1.5S" gives "1"), and a duration with
     * years or months such as "P1Y" gives "NaN"; EXSLT's date:seconds counts both.
     */
    public static String seconds(String duration) {
        try {
            return String.valueOf(java.time.Duration.parse(duration).getSeconds());
        } catch (DateTimeParseException e) {
            return "NaN";
        }
    }

    public static String monthName(String dateTime) {
        LocalDate d = parseDay(dateTime);
        return d == null ? "" : d.getMonth().getDisplayName(TextStyle.FULL, Locale.ENGLISH);
    }
}
