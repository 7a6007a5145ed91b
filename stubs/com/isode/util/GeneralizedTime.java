// Stand-in for Isode's com.isode.util.GeneralizedTime, which no package registry serves: reads an LDAP/ASN.1
// GeneralizedTime (yyyyMMddHH[mm[ss]][.fff] followed by Z, +hhmm, -hhmm or nothing for local time).
package com.isode.util;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class GeneralizedTime {
    private static final Pattern FORMAT = Pattern.compile(
            "(\\d{4})(\\d{2})(\\d{2})(\\d{2})(\\d{2})?(\\d{2})?(?:[.,](\\d+))?(Z|[+-]\\d{2}(?:\\d{2})?)?");

    private GeneralizedTime() {
    }

    public static Calendar parseToCalendar(String value) {
        Matcher m = value == null ? null : FORMAT.matcher(value.trim());
        if (m == null || !m.matches()) throw new IllegalArgumentException("Not a GeneralizedTime: " + value);
        String zone = m.group(8);
        TimeZone tz = zone == null ? TimeZone.getDefault()
                : TimeZone.getTimeZone("Z".equals(zone) ? "UTC" : "GMT" + zone.substring(0, 3) + (zone.length() > 3 ? ":" + zone.substring(3) : ":00"));
        Calendar c = Calendar.getInstance(tz);
        c.clear();
        c.setLenient(false);
        c.set(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) - 1, Integer.parseInt(m.group(3)), Integer.parseInt(m.group(4)),
                m.group(5) == null ? 0 : Integer.parseInt(m.group(5)), m.group(6) == null ? 0 : Integer.parseInt(m.group(6)));
        if (m.group(7) != null) c.set(Calendar.MILLISECOND, (int) Math.round(Double.parseDouble("0." + m.group(7)) * 1000));
        try {
            c.getTimeInMillis();
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("Not a valid GeneralizedTime: " + value, e);
        }
        return c;
    }
}
