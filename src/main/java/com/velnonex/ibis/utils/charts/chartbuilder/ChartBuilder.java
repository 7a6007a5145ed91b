package com.velnonex.ibis.utils.charts.chartbuilder;

import com.velnonex.ibis.utils.charts.ReportConfig;
import com.velnonex.ibis.utils.charts.ReportData;

import org.jfree.chart.JFreeChart;

/**
 * Call build first; setFont and getChart work on the chart it created.
 */
public interface ChartBuilder {

	/**
	 * Build Chart.
	 */
	public void build(ReportConfig config, ReportData data,	String language);

	/**
	 * sets fonts for ticks, labels and titles
	 */
	public void setFont(int chartHeight);
	
	public JFreeChart getChart();

}
