/*
 * Checks how weekly chart grouping sets a period's bounds and names a week.
 * IBISChartHandler.setInitTimePeriodBeginEnd moves the begin and end calendars it is given in
 * place, and GroupByElement.getFormatted turns a date into a week/year label.
 */
package com.velnonex.ibis.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.velnonex.ibis.utils.charts.GroupByElement;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.junit.jupiter.api.Test;

class IBISChartHandlerTest {

  /** A weekly report's first period holds its first row, here a Sunday in a locale whose weeks start on Sunday. */
  @Test
  void weekOfASundayStartsOnTheMondayBefore() {
    GroupByElement week = new GroupByElement("T", "C");
    week.setDateScale(GroupByElement.DATE_SCALE_EVERY_WEEK);
    // Locale.US starts weeks on Sunday, yet the expected begin is a Monday, so the period runs
    // Monday to Sunday whatever the calendar's locale.
    Calendar begin = new GregorianCalendar(Locale.US);
    begin.setTime(new GregorianCalendar(2024, Calendar.MARCH, 10, 12, 0).getTime()); // the row's date, a Sunday
    Calendar end = new GregorianCalendar(Locale.US);

    IBISChartHandler.setInitTimePeriodBeginEnd(week, begin, end);

    Calendar monday = new GregorianCalendar(Locale.US);
    // clear() drops the current time and milliseconds, so the expected begin is midnight of 4
    // March, six days before the Sunday.
    monday.clear();
    monday.set(2024, Calendar.MARCH, 4);
    assertEquals(monday.getTime(), begin.getTime());
    // The end is the last millisecond of the Sunday itself: this constructor leaves milliseconds
    // at 0, and adding 999 reaches 23:59:59.999.
    assertEquals(new GregorianCalendar(2024, Calendar.MARCH, 10, 23, 59, 59).getTimeInMillis() + 999, end.getTimeInMillis());
  }

  /** A late-December day that belongs to week 1 of the next year is labelled with that year. */
  @Test
  void weekLabelOfLateDecemberNamesTheWeekYear() {
    GroupByElement week = new GroupByElement("T", "C");
    week.setDateScale(GroupByElement.DATE_SCALE_EVERY_WEEK);

    // Under Locale.GERMANY a week starts on Monday and week 1 is the first with at least four days
    // in the new year, so Monday 30 December 2024 is in week 1 of 2025.
    assertEquals("1/2025", week.getFormatted(new GregorianCalendar(2024, Calendar.DECEMBER, 30).getTime(), Locale.GERMANY, false));
  }
}
