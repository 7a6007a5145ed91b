/*
 * Builds JFreeChart time charts from grouped report data. doBuild takes the period type from the
 * first group-by element. For line and area reports it fills a TimeSeriesCollection with one
 * series per value column, and for bar reports it fills a TimeTableXYDataset. The add helpers wrap
 * each group's Date in the chosen period class, and the create methods set up date and number axes
 * with custom renderers that receive the configured show-value elements. Each branch ends in
 * setLegendsForCharts, which appends one legend item per column style and fixes the plot's legend
 * to that collection; the built chart is stored in the inherited chart field.
 */
package com.velnonex.ibis.utils.charts.chartbuilder;

import com.velnonex.ibis.configuration.statistic.BarTimeSeriesRenderer;
import com.velnonex.ibis.configuration.statistic.XYAreaTimeSeriesRenderer;
import com.velnonex.ibis.configuration.statistic.XYLineTimeSeriesRenderer;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.charts.ColumnStyle;
import com.velnonex.ibis.utils.charts.GroupByElement;
import com.velnonex.ibis.utils.charts.GroupData;
import com.velnonex.ibis.utils.charts.ReportConfig;
import com.velnonex.ibis.utils.charts.ReportData;
import com.velnonex.ibis.utils.charts.ShowValueElement;

import java.awt.Paint;
import java.awt.Shape;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.LegendItem;
import org.jfree.chart.LegendItemCollection;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.DateTickMarkPosition;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.labels.ItemLabelAnchor;
import org.jfree.chart.labels.ItemLabelPosition;
import org.jfree.chart.labels.StandardXYItemLabelGenerator;
import org.jfree.chart.labels.StandardXYToolTipGenerator;
import org.jfree.chart.labels.XYToolTipGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.chart.ui.TextAnchor;
import org.jfree.chart.urls.XYURLGenerator;
import org.jfree.data.time.Day;
import org.jfree.data.time.Hour;
import org.jfree.data.time.Minute;
import org.jfree.data.time.Month;
import org.jfree.data.time.Quarter;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.data.time.TimeTableXYDataset;
import org.jfree.data.time.Week;
import org.jfree.data.time.Year;
import org.jfree.data.xy.TableXYDataset;
import org.jfree.data.xy.XYDataset;

/**
 *
 * Builds time series charts (line, area and bar charts over time).
 *
 */
public class TimeSeriesBuilder extends AbstractChartBuilder {

  private static final IBISTracer Tracer = IBISTracer.getTracer(
  TimeSeriesBuilder.class);

  /**
   * Serves as the index of the time group-by element, of the group whose value count sets the
   * number of series, and of the series checked for a single point.
   */
  private static final int TIME_INDEX = 0;

  @Override
  protected void doBuild(ReportConfig config, ReportData data, String language) {
    Vector<GroupByElement> groupByElements = config.getDataConfig().getGroupByElements();
    // The first group-by element must be the time grouping; elementAt throws if the vector is
    // empty.
    GroupByElement groupByTimeElem = groupByElements.elementAt(TIME_INDEX);
    Class<?> timePeriodClass = getTimePeriodClass(groupByTimeElem);

    // Without a period class no value can be placed on the time axis, so the build stops with
    // chart set to null.
    if (timePeriodClass == null) {
      Tracer.log("timePeriodClass=null");
      this.chart = null;
      return;
    }


    // Line and area reports share the same TimeSeriesCollection; only the chart construction
    // further down differs.
    if (config.getReportType().equals(
    		"TimeSerie") || config.getReportType().equals(
   			"TimeSerieAreachart")) {
      //1.create Dataset
      TimeSeriesCollection dataset = new TimeSeriesCollection();
      Vector<GroupData> timeGroupDatas = data.getGroupsAsGroupData();
      GroupData firstTimeGroupData = timeGroupDatas.get(TIME_INDEX);
      // The first group's value count fixes the series count. For example, groups holding [sales,
      // costs] give two series, and every later group must hold at least that many values or
      // elementAt throws.
      Vector<?> values = firstTimeGroupData.getValues();
      //one TimeSeries for every single value element
      int serieCount = values.size();

      for (int j = 0; j < serieCount; j++) {
        // Entry j of the series names labels series j; the name list is fetched again on each
        // series iteration.
        TimeSeries timeSeries = new TimeSeries(this.getSeriesNames(config, language).get(j));
        //put all values in the serie
        for (GroupData groupData : timeGroupDatas) {
          // Group keys must be Date and values Double, otherwise the casts throw
          // ClassCastException.
          Date timeGroup = (Date) groupData.getGroup();
          values = groupData.getValues();
          Double value = (Double) values.elementAt(j);
          // Because addOrUpdate replaces existing entries, two groups that fall into the same
          // period keep only the later value (e.g. two dates in one month when the period is
          // Month).
          addTimeSeriesValue(timeSeries, timeGroup, value, timePeriodClass);
        }
        //add single Chart to Collection
        dataset.addSeries(timeSeries);
      }
      //2. create Chart
      if (config.getReportType().equals(
      "TimeSerie")) {

        // A margin of 0.02 leaves 2% of the date range blank at each end of the axis.
        ValueAxis timeAxis = new DateAxis(this.groupTitle);
        timeAxis.setLowerMargin(0.02); // reduce the default margins
        timeAxis.setUpperMargin(0.02);
        NumberAxis valueAxis = new NumberAxis(this.dataTitle);
        valueAxis.setAutoRangeIncludesZero(false); // override default

        // The renderer is left null here and set once the custom line renderer is built below.
        XYPlot plot = new XYPlot(dataset, timeAxis, valueAxis, null);
        XYToolTipGenerator toolTipGenerator = null;
        // This generator shows the x value of each tooltip as a date.
        toolTipGenerator = StandardXYToolTipGenerator.getTimeSeriesInstance();

        XYURLGenerator urlGenerator = null;

        // The renderer receives the dataset and the show-value elements from the data
        // configuration.
        XYLineTimeSeriesRenderer renderer = new XYLineTimeSeriesRenderer(dataset,config.getDataConfig().getShowValueElements());

        renderer.setDefaultToolTipGenerator(toolTipGenerator);
        renderer.setURLGenerator(urlGenerator);
        plot.setRenderer(renderer);

        this.chart = new JFreeChart(this.title, JFreeChart.DEFAULT_TITLE_FONT,
        plot, config.isVisibleLegend());
        LegendItemCollection legendItemCollectionForPlot = new LegendItemCollection();
        // The empty collection is replaced by the renderer's own legend items, which
        // setLegendsForCharts then extends and fixes on the plot.
        legendItemCollectionForPlot = renderer.getLegendItems();
        this.setLegendsForCharts(legendItemCollectionForPlot, config);
      } else if (config.getReportType().equals(
    		  "TimeSerieAreachart")) {
        this.chart = createTimeSerieAreaChart(this.title, this.groupTitle,
        this.dataTitle, dataset,
        this.plotOrientation, config);

        LegendItemCollection legendItemCollectionForPlot = new LegendItemCollection();
        // The area chart's legend items come from its plot, which by now uses the custom area
        // renderer.
        legendItemCollectionForPlot = this.chart.getPlot().getLegendItems();
        this.setLegendsForCharts(legendItemCollectionForPlot, config);
      }

      //if the first series only has one value, show the shapes so that
      //a dot is drawn in the chart
      if (dataset.getItemCount(TIME_INDEX) == 1) {
        XYPlot plot = (XYPlot) this.chart.getPlot();
        // This cast requires the line or area renderer to be an XYLineAndShapeRenderer or a
        // subclass; otherwise it throws ClassCastException.
        XYLineAndShapeRenderer ren = (XYLineAndShapeRenderer) plot.getRenderer();
        ren.setDefaultShapesVisible(true);
      }
    } else if (config.getReportType().equals(
    		"TimeSerieBarchart")) {
      // TimeTableXYDataset keys each value by period and series name, so all bar series share one
      // set of time points.
      TimeTableXYDataset barDataset = new TimeTableXYDataset();
      Vector<GroupData> groups = data.getGroupsAsGroupData();
      for (int i = 0; i < groups.size(); i++) {
        GroupData group = groups.elementAt(i);
        Vector<?> values = group.getValues();
        // use single time groups and add the bar values to the chart
        Vector<String>	seriesNames = this.getSeriesNames(config, language);
        for (int j = 0; j < values.size(); j++) {
          Double value = (Double) values.elementAt(j);
          addTimeSeriesBarValue(barDataset, timePeriodClass, (Date) group.getGroup(),
          value, seriesNames.get(j));
        }
      }

      this.chart = createTimeSerieBarChart(this.title,
      this.groupTitle,
      this.dataTitle,
      barDataset, this.plotOrientation, config);

      LegendItemCollection legendItemCollectionForPlot = new LegendItemCollection();
      legendItemCollectionForPlot = this.chart.getPlot().getLegendItems();
      this.setLegendsForCharts(legendItemCollectionForPlot, config);
    }
  }

  /**
   * Converts the date into the period matching timePeriodClass and adds it under that period. At
   * most one branch can match, and a class not listed here adds nothing, so the value is silently
   * dropped.
   */
  private void addTimeSeriesValue(TimeSeries timeSeries, Date time, Double value,
  Class<?> timePeriodClass) {

    if (timePeriodClass.equals(Year.class)) {
      timeSeries.addOrUpdate(new Year(time), value);
    }

    if (timePeriodClass.equals(Day.class)) {
      timeSeries.addOrUpdate(new Day(time), value);
    }

    if (timePeriodClass.equals(Hour.class)) {
      timeSeries.addOrUpdate(new Hour(time), value);
    }

    if (timePeriodClass.equals(Minute.class)) {
      timeSeries.addOrUpdate(new Minute(time), value);
    }

    if (timePeriodClass.equals(Month.class)) {
      timeSeries.addOrUpdate(new Month(time), value);
    }

    if (timePeriodClass.equals(Quarter.class)) {
      timeSeries.addOrUpdate(new Quarter(time), value);
    }

    if (timePeriodClass.equals(Week.class)) {
      timeSeries.addOrUpdate(new Week(time), value);
    }
  }

  /**
   * Uses the same period mapping as addTimeSeriesValue but stores the value in the table dataset
   * under the series name descript. A second value for the same period and series replaces the
   * first.
   */
  private void addTimeSeriesBarValue(TimeTableXYDataset dataset,
  Class<?> timePeriodClass,
  Date time,
  Double value,
  String descript) {

    if (timePeriodClass.equals(Year.class)) {
      dataset.add(new Year(time), value, descript);
    }

    if (timePeriodClass.equals(Day.class)) {
      dataset.add(new Day(time), value, descript);
    }

    if (timePeriodClass.equals(Hour.class)) {
      dataset.add(new Hour(time), value, descript);
    }

    if (timePeriodClass.equals(Minute.class)) {
      dataset.add(new Minute(time), value, descript);
    }

    if (timePeriodClass.equals(Month.class)) {
      dataset.add(new Month(time), value, descript);
    }

    if (timePeriodClass.equals(Quarter.class)) {
      dataset.add(new Quarter(time), value, descript);
    }

    if (timePeriodClass.equals(Week.class)) {
      dataset.add(new Week(time), value, descript);
    }
  }

  /**
   * Creates a chart displaying time series data using a bar renderer.
   *
   * @param title  the chart title.
   * @param xAxisLabel  a label for the X-axis.
   * @param yAxisLabel  a label for the Y-axis.
   * @param dataset  the dataset.
   * @param orientation  the plot orientation (horizontal or vertical).
   * @param config the report configuration.
   *
   * @return a chart.
   */
  private static JFreeChart createTimeSerieBarChart(String title,                                  
  String xAxisLabel,
  String yAxisLabel,
  TableXYDataset dataset,
  PlotOrientation orientation, ReportConfig config) {

    DateAxis domainAxis = new DateAxis(xAxisLabel);
    // MIDDLE puts each tick under the centre of its period, so it lines up with the middle of the
    // bar; the 1% margins pad both ends of the date range.
    domainAxis.setTickMarkPosition(DateTickMarkPosition.MIDDLE);
    domainAxis.setLowerMargin(0.01);
    domainAxis.setUpperMargin(0.01);

    NumberAxis rangeAxis = new NumberAxis(yAxisLabel);
    // Integer tick units stop the value axis from stepping in fractions, and the 0.1 upper margin
    // leaves 10% headroom above the tallest bar.
    rangeAxis.setStandardTickUnits(
    NumberAxis.createIntegerTickUnits());
    rangeAxis.setUpperMargin(0.1);

    BarTimeSeriesRenderer renderer = new BarTimeSeriesRenderer(dataset,config.getDataConfig().getShowValueElements());
    renderer.setDrawBarOutline(false);
    renderer.setDefaultItemLabelsVisible(false);
    // Item labels are prepared but hidden by default; when shown, positive values are labelled
    // just above the top of the bar.
    renderer.setDefaultItemLabelGenerator(
    new StandardXYItemLabelGenerator());
    renderer.setDefaultPositiveItemLabelPosition(
    new ItemLabelPosition(
    ItemLabelAnchor.OUTSIDE12, TextAnchor.BOTTOM_CENTER));

    XYPlot plot = new XYPlot(dataset, domainAxis, rangeAxis, renderer);
    // The caller's orientation decides whether the time axis runs horizontally or vertically.
    plot.setOrientation(orientation);
    return new JFreeChart(title,
    JFreeChart.DEFAULT_TITLE_FONT, plot, config.isVisibleLegend());

  }

  /**
   * Creates an area chart displaying time series data.
   *
   * @param title  the chart title.
   * @param xAxisLabel  a label for the X-axis.
   * @param yAxisLabel  a label for the Y-axis.
   * @param dataset  the dataset.
   * @param orientation  the plot orientation.
   * @param config the report configuration.
   * @return a chart.
   */
  private static JFreeChart createTimeSerieAreaChart(String title,
  String xAxisLabel,
  String yAxisLabel,
  XYDataset dataset,
  PlotOrientation orientation, ReportConfig config) {
    // ChartFactory builds the plot with its own axes and area renderer; the domain axis and
    // renderer are then replaced below.
    JFreeChart chart = ChartFactory.createXYAreaChart(title, xAxisLabel, yAxisLabel,
    dataset,
    orientation,
    config.isVisibleLegend(),
    true, // generate tooltips?
    false // generate urls?
    );

    XYPlot plot = (XYPlot) chart.getPlot();
    // With several series, an alpha of 0.9 lets overlapping areas show through slightly, while a
    // single series is drawn fully opaque.
    if (dataset.getSeriesCount() > 1) {
      plot.setForegroundAlpha(0.9F);
    } else {
      plot.setForegroundAlpha(1.0F);
    }

    // This replaces the factory's domain axis so that ticks sit mid-period and the margins match
    // the bar chart.
    DateAxis domainAxis = new DateAxis(xAxisLabel);
    domainAxis.setTickMarkPosition(DateTickMarkPosition.MIDDLE);
    domainAxis.setLowerMargin(0.01);
    domainAxis.setUpperMargin(0.01);

    NumberAxis rangeAxis = new NumberAxis(yAxisLabel);
    rangeAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
    rangeAxis.setUpperMargin(0.1);

    plot.setDomainAxis(domainAxis);

    XYToolTipGenerator tipGenerator = null;
    tipGenerator = new StandardXYToolTipGenerator();
    XYURLGenerator urlGenerator = null;

    // The custom area renderer gets an empty paint array, the table style, the show-value elements
    // and the tooltip generator; the URL generator is null, so no URLs are produced.
    XYAreaTimeSeriesRenderer areaRederer = new XYAreaTimeSeriesRenderer(new Paint[]{}, dataset, config.getTableStyle(),config.getDataConfig().getShowValueElements(), tipGenerator, urlGenerator);
    plot.setRenderer(areaRederer);

    return chart;
  }
  
  
  /**
   * Adds a legend item for every column style of the shown value elements
   * and sets the collection as fixed legend items of the chart's plot.
   *  
   * @param legendItemCollectionForPlot the legend items of the plot
   * @param config the report configuration
   */
  public void setLegendsForCharts(LegendItemCollection legendItemCollectionForPlot,ReportConfig config){  	
	  // Added items reuse the first existing item's shape so their symbols match the plot's; if
	  // there are no items the shape stays null.
	  Shape shape = null;
	  if(legendItemCollectionForPlot!=null){
		  if(legendItemCollectionForPlot.getItemCount()>0){
			  shape = legendItemCollectionForPlot.get(0).getShape();
		  }
		  // Each show-value element adds one item per column style, labelled and tooltipped with
		  // its view name and filled with the style's text background colour. For example, an
		  // element with two column styles adds two items with the same label.
		  List<ShowValueElement> listShowValueElements = new ArrayList<ShowValueElement>(config.getDataConfig().getShowValueElements());
		  for (ShowValueElement eachElement : listShowValueElements) {
			  for (ColumnStyle eachColumnStyle : eachElement.getColumnStyles()) {
			    	legendItemCollectionForPlot.add(new LegendItem(eachElement.getViewName().toString(),eachElement.getViewName().toString(),null,null,shape,eachColumnStyle.getTextBGColor()));		      	
			    }
		  }
		  // Fixed legend items replace the legend the plot would generate. chart must already be
		  // built, and any plot that is not an XYPlot is cast to CategoryPlot.
		  if (this.chart.getPlot() instanceof XYPlot) {      	
			  ((XYPlot) this.chart.getPlot()).setFixedLegendItems(legendItemCollectionForPlot);
		  } else {
			  ((CategoryPlot) this.chart.getPlot()).setFixedLegendItems(legendItemCollectionForPlot);
		  }
	  }
  }
}
