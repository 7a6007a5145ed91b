/*
 * Shows a single value as a half-circle meter whose scale and coloured bands come from the
 * configured marker intervals. doBuild puts the value in a value dataset, adds one band per
 * interval and sets the dial range from the interval extremes. It splits that range into ten tick
 * steps and wraps the plot in a chart with the stored title. Because a meter plot is neither an XY
 * nor a category plot, build adds no range markers, so the intervals appear only as these bands.
 */
package com.velnonex.ibis.utils.charts.chartbuilder;

import com.velnonex.ibis.utils.charts.MarkerConfig;
import com.velnonex.ibis.utils.charts.MarkerInterval;
import com.velnonex.ibis.utils.charts.ReportConfig;
import com.velnonex.ibis.utils.charts.ReportData;

import java.awt.BasicStroke;
import java.awt.Color;
import java.util.Vector;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.DialShape;
import org.jfree.chart.plot.MeterInterval;
import org.jfree.chart.plot.MeterPlot;
import org.jfree.data.Range;
import org.jfree.data.general.DefaultValueDataset;

public class DialChartBuilder extends AbstractChartBuilder {

	@Override
	protected void doBuild(ReportConfig config, ReportData data,
			String language) {
		// Needs at least one group holding at least one value; an empty Vector throws on
		// elementAt(0).
		Vector<Object> groups = data.getGroupObjects();
		// only the first value of the first group is shown
		Object group = groups.elementAt(0);
		Vector values = data.getValues(group);
		Double value = (Double) values.elementAt(0);
		DefaultValueDataset dataset = new DefaultValueDataset(value);
		MeterPlot plot = new MeterPlot(dataset);

		MarkerConfig markerConfig = config.getMarkerConfig();
		Vector<MarkerInterval> intervals = markerConfig.getIntervals();
		double maxRangeValue = MarkerInterval.getMaxValue(intervals);
		double minRangeValue = MarkerInterval.getMinValue(intervals);

		for (int i = 0; i < intervals.size(); i++) {
			MarkerInterval markerInterval = intervals.elementAt(i);
			// Each interval becomes a band labelled with its translated text, outlined in dark
			// grey with a 1-pixel stroke and filled with its background colour.
			plot.addInterval(new MeterInterval(markerInterval.getLabel()
					.getText(language), new Range(markerInterval.getStart(),
					markerInterval.getEnd()), Color.darkGray, new BasicStroke(
					1f), markerInterval.getBackgroundColor()));
		}

		plot.setRange(new Range(minRangeValue, maxRangeValue));
		plot.setNeedlePaint(Color.darkGray);
		plot.setDialBackgroundPaint(Color.white);
		plot.setDialOutlinePaint(Color.darkGray);
		plot.setDialShape(DialShape.CHORD);
		// Sets a 180-degree sweep, which with the CHORD shape gives a half-dial.
		plot.setMeterAngle(180);
		plot.setTickLabelsVisible(true);
		plot.setTickLabelPaint(Color.darkGray);
		// Gives ten tick steps across the range, for example 10 per step for a 0..100 range.
		plot.setTickSize((maxRangeValue - minRangeValue) / 10);
		plot.setTickPaint(Color.darkGray);
		plot.setValuePaint(Color.darkGray);
		plot.setUnits(config.getDialUnits().getText(language));

		// Built directly rather than through ChartFactory; the last argument decides whether a
		// legend is created.
		chart = new JFreeChart(title, JFreeChart.DEFAULT_TITLE_FONT, plot, config
				.isVisibleLegend());
	}

}
