/*
 * Turns a report configuration and its data into a JFreeChart. It picks a chart builder from the
 * configured report type, runs it, and then sizes the chart's fonts. Data without groups always
 * gets the empty-chart builder, and an unknown report type yields a null chart.
 */
package com.velnonex.ibis.utils.charts;

import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.charts.chartbuilder.BarChartBuilder;
import com.velnonex.ibis.utils.charts.chartbuilder.DialChartBuilder;
import com.velnonex.ibis.utils.charts.chartbuilder.EmptyChartBuilder;
import com.velnonex.ibis.utils.charts.chartbuilder.PieChartBuilder;
import com.velnonex.ibis.utils.charts.chartbuilder.TimeSeriesBuilder;

import java.util.Vector;

import org.jfree.chart.JFreeChart;

public class ChartBuilder {

    private static final IBISTracer Tracer = IBISTracer.getTracer(ChartBuilder.class);

    /**
     * Maps report type strings to builders. Several types share one builder, for example "Line"
     * and "Areachart" both use BarChartBuilder.
     */
    private com.velnonex.ibis.utils.charts.chartbuilder.ChartBuilder getBuilder(ReportConfig config, ReportData data) {

        Vector<GroupData> nodeGroups = data.getGroupsAsGroupData();

        // Checked before the type switch, so even a "Pie" report with no groups gets the empty
        // builder.
        if (nodeGroups.isEmpty()) {
            return new EmptyChartBuilder();
        }

        switch (config.getReportType()) {
        case "TimeSerie":
        case "TimeSerieAreachart":
        case "TimeSerieBarchart":
            return new TimeSeriesBuilder();

        case "Barchart":
        case "Barchart3D":
        case "StackedBarchart":
        case "StackedBarchart3D":
        case "Areachart":
        case "StackedAreachart":
        case "Line":
            return new BarChartBuilder();

        case "Pie":
        case "Pie3D":
        case "Ring":
            return new PieChartBuilder();

        case "Dialchart":
            return new DialChartBuilder();

        // Any unlisted type string returns null; createChart then returns null without building
        // anything.
        default:
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("GROUPS:" + nodeGroups.size());
            }
            return null;
        }
    }

    /**
     * The builder must run build before getChart. Fonts are set from chartHeigth only when a chart
     * was produced.
     */
    public JFreeChart createChart(ReportConfig config, ReportData data, int chartHeigth, String language) {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("createChart");
        }
        com.velnonex.ibis.utils.charts.chartbuilder.ChartBuilder cb = getBuilder(config, data);
        if (cb != null) {
            cb.build(config, data, language);
            JFreeChart chart = cb.getChart();
            if (chart != null) {
                cb.setFont(chartHeigth);
            }
            return chart;
        }
        return null;
    }

    /**
     * Uses a chart height of 1 for font sizing.
     */
    public JFreeChart createChart(ReportConfig config, ReportData data, String language) {
        return createChart(config, data, 1, language);
    }
}
