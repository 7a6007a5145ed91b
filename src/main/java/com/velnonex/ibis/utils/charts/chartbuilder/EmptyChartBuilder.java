/*
 * Produces a bar chart with an empty dataset, so only the titles and axes are drawn; the report
 * data is ignored.
 */
package com.velnonex.ibis.utils.charts.chartbuilder;

import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.charts.ReportConfig;
import com.velnonex.ibis.utils.charts.ReportData;

import org.jfree.chart.ChartFactory;
import org.jfree.data.category.DefaultCategoryDataset;

public class EmptyChartBuilder extends AbstractChartBuilder {

	private static final IBISTracer Tracer = IBISTracer.getTracer(EmptyChartBuilder.class);

	@Override
	protected void doBuild(ReportConfig config, ReportData data,
			String language) {
		Tracer.log("no GROUPS, create empty chart");
		// create an empty chart
		DefaultCategoryDataset dataset = new DefaultCategoryDataset();
		// Uses the same factory call as the bar builder, so build's legend, marker and colour
		// steps still find a category plot.
		chart = ChartFactory.createBarChart(title, groupTitle, dataTitle,
				dataset, plotOrientation, config.isVisibleLegend(), true, false);
	}

}
