/*
 * Builds a JFreeChart chart from a report configuration and its data, using a fixed sequence of
 * steps that subclasses fill in. build first stores the translated titles and the plot orientation
 * in package fields. It then calls the subclass doBuild, which must assign the protected chart
 * field using those stored values. If a chart was assigned, build then applies antialiasing,
 * legend placement, range markers and the colour palette to the finished plot. setFont reads
 * chart, so it can only be called after build has produced one. Static helpers map configuration
 * strings to JFreeChart time period classes and plot orientations.
 */
package com.velnonex.ibis.utils.charts.chartbuilder;

import com.velnonex.ibis.configuration.utils.Colors;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.charts.GroupByElement;
import com.velnonex.ibis.utils.charts.MarkerInterval;
import com.velnonex.ibis.utils.charts.ReportConfig;
import com.velnonex.ibis.utils.charts.ReportData;
import com.velnonex.ibis.utils.charts.ShowValueElement;

import java.awt.BasicStroke;
import java.awt.Font;
import java.util.Vector;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.DefaultDrawingSupplier;
import org.jfree.chart.plot.DrawingSupplier;
import org.jfree.chart.plot.IntervalMarker;
import org.jfree.chart.plot.Marker;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.ValueMarker;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.title.LegendTitle;
import org.jfree.chart.title.TextTitle;
import org.jfree.chart.ui.LengthAdjustmentType;
import org.jfree.chart.ui.RectangleAnchor;
import org.jfree.chart.ui.RectangleEdge;
import org.jfree.chart.ui.TextAnchor;
import org.jfree.data.time.Day;
import org.jfree.data.time.Hour;
import org.jfree.data.time.Minute;
import org.jfree.data.time.Month;
import org.jfree.data.time.Quarter;
import org.jfree.data.time.Week;
import org.jfree.data.time.Year;

public abstract class AbstractChartBuilder implements ChartBuilder {

	private static final IBISTracer Tracer = IBISTracer
			.getTracer(AbstractChartBuilder.class);

	private static final String DEFAULT_FONT_NAME = "Arial";
	private static final String DEFAULT_LABEL_FONT_NAME = "Arial";

	/**
	 * Assigned only by doBuild; while it is null, build skips every post-processing step.
	 */
	protected JFreeChart chart;
	/**
	 * Filled by prepare before doBuild runs, so subclasses pass these straight to the chart
	 * factories.
	 */
	String groupTitle;
	String title;
	String dataTitle;
	PlotOrientation plotOrientation;

	/**
	 * a template method.
	 */
	public void build(ReportConfig config, ReportData data, String language) {
		// Must run before doBuild, because every subclass reads title, groupTitle, dataTitle and
		// plotOrientation from the fields set here.
		prepare(config, language);
		doBuild(config, data, language);

		if (chart != null) {
			chart.setAntiAlias(config.isAntialiasing());
			setLegendPosition(config);
			addMarkers(config, language);
			setColors();
		}
	}

	private void prepare(ReportConfig config, String language) {
		groupTitle = config.getTranslatableGroupTitle().getText(language);
		title = config.getTranslatableTitle().getText(language);
		dataTitle = config.getTranslatableDataTitle().getText(language);
		plotOrientation = getPlotOrientation(config.getOrientation());
	}

	abstract protected void doBuild(ReportConfig config, ReportData data,
			String language);

	/**
	 * Only touches the legend when the config asks for one; each subclass creates its chart with
	 * config.isVisibleLegend(), so a legend exists whenever this branch runs.
	 */
	private void setLegendPosition(ReportConfig config) {
		if (config.isVisibleLegend()) {
			LegendTitle legend = chart.getLegend();
			legend.setPosition(getLegendPosition(config));
		}
	}

	/**
	 * Matches the anchor text exactly and case-sensitively, so "Left" gives LEFT; any other text,
	 * including "left", returns null.
	 */
	private RectangleEdge getLegendPosition(ReportConfig config) {
		if (config.getLegendAnchor().equals("Top")) {
			return RectangleEdge.TOP;
		} else if (config.getLegendAnchor().equals("Left")) {
			return RectangleEdge.LEFT;
		} else if (config.getLegendAnchor().equals("Right")) {
			return RectangleEdge.RIGHT;
		} else if (config.getLegendAnchor().equals("Bottom")) {
			return RectangleEdge.BOTTOM;
		} else {
			return null;
		}
	}

	/**
	 * Runs only for report types that ReportConfig says support markers. An interval whose start
	 * equals its end becomes a single line, so 50..50 draws a line at 50, while 40..60 becomes a
	 * shaded band between those values.
	 */
	private void addMarkers(ReportConfig config, String language) {
		if (ReportConfig.supportsMarkers(config.getReportType())) {
			Vector<MarkerInterval> intervals = config.getMarkerConfig()
					.getIntervals();
			for (int i = 0; i < intervals.size(); i++) {
				Marker marker;
				MarkerInterval markerInterval = intervals.elementAt(i);
				if (markerInterval.getStart() == markerInterval.getEnd()) {
					marker = new ValueMarker(markerInterval.getStart());
				} else {
					marker = new IntervalMarker(markerInterval.getStart(),
							markerInterval.getEnd());
				}
				marker.setLabelOffsetType(LengthAdjustmentType.EXPAND);
				marker.setPaint(markerInterval.getBackgroundColor());
				// Half transparency lets the plotted data show through a band, since range markers
				// are added to the foreground layer by default.
				marker.setAlpha(0.5f);
				marker.setStroke(new BasicStroke(3f));
				marker.setLabel(markerInterval.getLabel().getText(language));
				marker.setLabelFont(new Font("Arial", Font.BOLD, 13)); //$NON-NLS-1$
				marker.setLabelPaint(Colors.VELNONEX_BLUE);

				// setting default values
				marker.setLabelAnchor(RectangleAnchor.CENTER);

				marker.setLabelTextAnchor(TextAnchor.CENTER);

				// Only XY and category plots receive the markers, both on the range (value) axis;
				// a pie or meter plot gets none even when intervals are configured.
				if (chart.getPlot() instanceof XYPlot) {
					XYPlot p = (XYPlot) chart.getPlot();
					p.addRangeMarker(marker);
				} else if (chart.getPlot() instanceof CategoryPlot) {
					CategoryPlot p = (CategoryPlot) chart.getPlot();
					p.addRangeMarker(marker);
				}
			}
		}
	}

	/**
	 * Gives the series colours from the application palette while keeping JFreeChart's default
	 * outline paints, strokes and shapes. It runs after doBuild, so it replaces whatever supplier
	 * the chart factory installed.
	 */
	private void setColors() {
		DrawingSupplier supplier = new DefaultDrawingSupplier(Colors
				.getDefaultPaintColorSequenceArray(),
				DefaultDrawingSupplier.DEFAULT_OUTLINE_PAINT_SEQUENCE,
				DefaultDrawingSupplier.DEFAULT_STROKE_SEQUENCE,
				DefaultDrawingSupplier.DEFAULT_OUTLINE_STROKE_SEQUENCE,
				DefaultDrawingSupplier.DEFAULT_SHAPE_SEQUENCE);
		Plot plot = chart.getPlot();
		plot.setDrawingSupplier(supplier);
	}

	/**
	 * Names come back in the order of the configured show-value elements; BarChartBuilder matches
	 * them to values by position.
	 */
	protected Vector<String> getSeriesNames(ReportConfig config, String language) {
		Vector<ShowValueElement> showValueElements = config.getDataConfig().getShowValueElements();
		return ShowValueElement.getSeriesNames(showValueElements, language);
	}

	/**
	 * Returns the title of values displayed on axis
	 */
	protected String getGroupTitle(ReportConfig config, String language) {
		return config.getTranslatableGroupTitle().getText(language);
	}

	/**
	 * Returns the title of values displayed on axis
	 */
	protected String getDataTitle(ReportConfig config, String language) {
		return config.getTranslatableDataTitle().getText(language);
	}

	/**
	 * Returns the title of the chart
	 */
	protected String getTitle(ReportConfig config, String language) {
		return config.getTranslatableTitle().getText(language);
	}

	/**
	 * Sizes are fixed: 10-point plain Arial for labels and tick labels, 13-point bold for the
	 * title. It reads chart, so it must be called after build has assigned one.
	 */
	public void setFont(int chartHeight) {
		FontSettings fonts = new FontSettings(
				new Font(DEFAULT_FONT_NAME, Font.PLAIN, 10), new Font(
						DEFAULT_LABEL_FONT_NAME, Font.PLAIN, 10), new Font(
						DEFAULT_FONT_NAME, Font.BOLD, 13));
		PlotConfigurator pc = new PlotConfigurator(fonts);
		// PlotConfigurator handles the plot's own fonts; the legend and title are outside the plot
		// and are set below.
		pc.configure(chart.getPlot());

		LegendTitle legend = chart.getLegend();
		if (legend != null) {
			// Legend entries use the same font as the tick labels.
			legend.setItemFont(fonts.getTickLabelFont());
		}
		TextTitle chartTitle = chart.getTitle();
		if (chartTitle != null) {
			chartTitle.setFont(fonts.getTitleFont());
		}
	}

	public JFreeChart getChart() {
		return chart;
	}

	/**
	 * Maps a date scale name to a JFreeChart time period class, for example "EveryWeek" to
	 * Week.class. A null element returns null without tracing; an unrecognised scale is traced and
	 * also returns null.
	 */
	protected static Class<?> getTimePeriodClass(GroupByElement gbe) {
		if (gbe == null) {
			return null;
		}
		Class<?> timePeriodClass = null;
		if (gbe.getDateScale().equals("EveryDay")) {
			timePeriodClass = Day.class;
		} else if (gbe.getDateScale().equals("EveryHour")) {
			timePeriodClass = Hour.class;
		} else if (gbe.getDateScale().equals("EveryMinute")) {
			timePeriodClass = Minute.class;
		} else if (gbe.getDateScale().equals("EveryMonth")) {
			timePeriodClass = Month.class;
		} else if (gbe.getDateScale()
				.equals("EveryQuarter")) {
			timePeriodClass = Quarter.class;
		} else if (gbe.getDateScale().equals("EveryWeek")) {
			timePeriodClass = Week.class;
		} else if (gbe.getDateScale().equals("EveryYear")) {
			timePeriodClass = Year.class;
		}
		if (timePeriodClass == null) {
			Tracer.log("timePeriodClass=null"); //$NON-NLS-1$
		}
		return timePeriodClass;
	}

	/**
	 * Only the exact text "Vertical" gives VERTICAL; anything else, including "vertical", yields
	 * HORIZONTAL.
	 */
	protected static PlotOrientation getPlotOrientation(
			String plotOrientationConfig) {
		PlotOrientation plotOrientation = PlotOrientation.HORIZONTAL;
		if (plotOrientationConfig.equals("Vertical")) {
			plotOrientation = PlotOrientation.VERTICAL;
		}
		return plotOrientation;
	}
}
