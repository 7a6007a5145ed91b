package com.velnonex.ibis.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velnonex.ibis.configuration.utils.TranslatableText;
import com.velnonex.ibis.utils.charts.ChartBuilder;
import com.velnonex.ibis.utils.charts.GroupByElement;
import com.velnonex.ibis.utils.charts.GroupData;
import com.velnonex.ibis.utils.charts.ReportConfig;
import com.velnonex.ibis.utils.charts.ReportData;
import com.velnonex.ibis.utils.charts.ShowValueElement;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import org.jfree.chart.plot.CategoryPlot;
import org.jfree.data.Range;
import org.junit.jupiter.api.Test;

class IBISChartHandlerTest {

  /** A weekly report's first period holds its first row, here a Sunday in a locale whose weeks start on Sunday. */
  @Test
  void weekOfASundayStartsOnTheMondayBefore() {
    GroupByElement week = new GroupByElement("T", "C");
    week.setDateScale(GroupByElement.DATE_SCALE_EVERY_WEEK);
    Calendar begin = new GregorianCalendar(Locale.US);
    begin.setTime(new GregorianCalendar(2024, Calendar.MARCH, 10, 12, 0).getTime()); // the row's date, a Sunday
    Calendar end = new GregorianCalendar(Locale.US);

    IBISChartHandler.setInitTimePeriodBeginEnd(week, begin, end);

    Calendar monday = new GregorianCalendar(Locale.US);
    monday.clear();
    monday.set(2024, Calendar.MARCH, 4);
    assertEquals(monday.getTime(), begin.getTime());
    assertEquals(new GregorianCalendar(2024, Calendar.MARCH, 10, 23, 59, 59).getTimeInMillis() + 999, end.getTimeInMillis());
  }

  /** A late-December day that belongs to week 1 of the next year is labelled with that year. */
  @Test
  void weekLabelOfLateDecemberNamesTheWeekYear() {
    GroupByElement week = new GroupByElement("T", "C");
    week.setDateScale(GroupByElement.DATE_SCALE_EVERY_WEEK);

    assertEquals("1/2025", week.getFormatted(new GregorianCalendar(2024, Calendar.DECEMBER, 30).getTime(), Locale.GERMANY, false));
  }

  /** A stacked area report puts its second series on top of its first: the value axis reaches their sum. */
  @Test
  void stackedAreaChartStacksItsSeries() {
    ReportConfig config = new ReportConfig();
    config.setReportType(ReportConfig.REPORT_TYPE_STACKED_AREACHART);
    Vector<ShowValueElement> series = new Vector<>();
    for (String name : List.of("orders", "returns")) {
      ShowValueElement column = new ShowValueElement("T", name);
      column.setTranslatableViewName(new TranslatableText(name));
      series.add(column);
    }
    config.getDataConfig().setShowValueElements(series);
    ReportData data = new ReportData(config);
    for (String day : List.of("Mon", "Tue")) {
      GroupData group = new GroupData(day, series);
      group.setValues(new Vector<>(List.of(3.0, 4.0)));
      data.addGroup(group);
    }

    Range values = ((CategoryPlot) new ChartBuilder().createChart(config, data, "en").getPlot()).getRangeAxis().getRange();

    assertTrue(values.contains(7.0), values.toString());
  }
}
