/*
 * Builds a pie or ring chart with one section per group, sized by that group's first value. The
 * report types "Pie" and "Pie3D" give a flat pie; every other type gives a ring. The plot is then
 * restyled with no background, plain white label boxes and thin black section outlines.
 */
package com.velnonex.ibis.utils.charts.chartbuilder;

import com.velnonex.ibis.utils.charts.ReportConfig;
import com.velnonex.ibis.utils.charts.ReportData;

import java.awt.BasicStroke;
import java.awt.Color;
import java.util.Vector;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.plot.PiePlot;
import org.jfree.chart.plot.RingPlot;
import org.jfree.data.general.DefaultPieDataset;

public class PieChartBuilder extends AbstractChartBuilder {

	@Override
	protected void doBuild(ReportConfig config, ReportData data,
			String language) {
		Vector<Object> groups = data.getGroupObjects();
		DefaultPieDataset dataset = new DefaultPieDataset();
		for (int i = 0; i < groups.size(); i++) {
			Object group = groups.elementAt(i);
			Vector values = data.getValues(group);
			// Only the first value counts, so a group needs at least one value; any further values
			// are ignored.
			Double value = (Double) values.elementAt(0);
			// Groups must be Strings. Setting an existing key replaces its value, so a repeated
			// group name keeps only its last value.
			dataset.setValue((String) group, value);
		}
		
		if(config.getReportType().equals("Pie") || config.getReportType().equals("Pie3D")){
			chart = ChartFactory.createPieChart(title, dataset, config.isVisibleLegend(), false, false);
		}else{
			chart = ChartFactory.createRingChart(title, dataset, config.isVisibleLegend(), false, false);
		}
		PiePlot pieplot = (PiePlot) chart.getPlot();
		pieplot.setBackgroundPaint(null);
		pieplot.setOutlinePaint(Color.white);
		pieplot.setLabelBackgroundPaint(Color.white);
		pieplot.setLabelShadowPaint(null);
		pieplot.setLabelOutlinePaint(null);
		pieplot.setDefaultSectionOutlinePaint(Color.black);
		pieplot.setDefaultSectionOutlineStroke(new BasicStroke(0.5f));
		if (pieplot instanceof RingPlot) {
			RingPlot ringPlot = (RingPlot) pieplot;
			// Section depth is a fraction of the radius, so the ring's band is 30% of it deep.
			ringPlot.setSectionDepth(0.3);
		}
		
	}

}
