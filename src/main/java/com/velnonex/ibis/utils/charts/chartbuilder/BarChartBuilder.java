/*
 * Builds category charts (bar, stacked bar, area, stacked area and line) from grouped report
 * values. doBuild fills one dataset with one row per series name and one column per group. The
 * report type then picks a legendsFor method, which creates the chart from the stored titles,
 * swaps in an application renderer, styles it and returns its legend items. setLegendsForCharts
 * adds one entry per column style to those items and fixes the combined list on the plot. On a
 * vertical plot with more than four groups, the category labels are then rotated.
 */
package com.velnonex.ibis.utils.charts.chartbuilder;

import com.velnonex.ibis.configuration.statistic.AreaChartRenderer;
import com.velnonex.ibis.configuration.statistic.ChartRenderer;
import com.velnonex.ibis.configuration.statistic.ChartStackedAreaRenderer;
import com.velnonex.ibis.configuration.statistic.ChartStackedBarRenderer;
import com.velnonex.ibis.configuration.statistic.LineChartRenderer;
import com.velnonex.ibis.utils.charts.ColumnStyle;
import com.velnonex.ibis.utils.charts.ReportConfig;
import com.velnonex.ibis.utils.charts.ReportData;
import com.velnonex.ibis.utils.charts.ShowValueElement;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Shape;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.LegendItem;
import org.jfree.chart.LegendItemCollection;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.CategoryLabelPositions;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.AreaRenderer;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.category.CategoryItemRenderer;
import org.jfree.data.category.DefaultCategoryDataset;

public class BarChartBuilder extends AbstractChartBuilder {

	@Override
	protected void doBuild(ReportConfig config, ReportData data,
			String language) {
		Vector<Object> groups = data.getGroupObjects();
		Vector<String> seriesNames = getSeriesNames(config, language);

		DefaultCategoryDataset dataset = new DefaultCategoryDataset();
		for (int i = 0; i < groups.size(); i++) {
			Object group = groups.elementAt(i);
			// Holds one value per series, in the same order as seriesNames.
			Vector values = data.getValues(group);
			for (int j = 0; j < values.size(); j++) {
				// Value j belongs to series name j. For example, group "Q1" with values [3.0, 5.0]
				// and series ["Open", "Closed"] stores (Open, Q1) = 3.0 and (Closed, Q1) = 5.0. A
				// group with more values than there are series names fails here, and groups must
				// be Strings for the cast below.
				Double value = (Double) values.elementAt(j);
				dataset.addValue(value, seriesNames.get(j),
						(String) group);				
			}
		}
		// Each case assigns chart inside its legendsFor method before the shared legend handling
		// runs.
		switch (config.getReportType()) {
			case "Barchart":
			case "Barchart3D":
				setLegendsForCharts(legendsForBarChart(dataset, config), config);
				break;
			case "StackedBarchart3D":
			case "StackedBarchart":
				setLegendsForCharts(legendsForStackedBarChart(dataset, config), config);
				break;
			case "Areachart":
				setLegendsForCharts(legendsForAreaChart(dataset, config), config);
				break;
			case "StackedAreachart":
				setLegendsForCharts(legendsForStackedAreaChart(dataset, config), config);
				break;
			case "Line":
				setLegendsForCharts(legendsForLineChart(dataset, config), config);
				break;
		}

		// rotate x axes labels for more than 4 groups
		if (groups.size() > 4) {
			//rotate categoryLabelPosition only for vertical
			if(plotOrientation.equals(PlotOrientation.VERTICAL)){
				// Tilts category labels upward by π/6 (30 degrees) so that many labels do not
				// overlap. Horizontal plots list categories down the side, so they are left as
				// they are.
				CategoryAxis domainAxis = ((CategoryPlot) chart.getPlot()).getDomainAxis();
				domainAxis.setCategoryLabelPositions(CategoryLabelPositions.createUpRotationLabelPositions(Math.PI / 6.0));
			}
		}
	}

	/**
	 * The factory renderer is replaced by ChartRenderer, and barChartRenderer then casts the
	 * plot's renderer to BarRenderer. ChartRenderer must therefore be a BarRenderer, or the cast
	 * throws.
	 */
	private LegendItemCollection legendsForBarChart(DefaultCategoryDataset dataset, ReportConfig config) {
		chart = ChartFactory.createBarChart(title,groupTitle,dataTitle,dataset,plotOrientation,config.isVisibleLegend(),true,false);
		CategoryItemRenderer barColor = new ChartRenderer(dataset,config.getDataConfig().getShowValueElements());
		((CategoryPlot)chart.getPlot()).setRenderer(barColor);
		// Legend items are read from the styled renderer, so they carry its series paints.
		return barChartRenderer().getLegendItems();
	}
	
	private LegendItemCollection legendsForStackedBarChart(DefaultCategoryDataset dataset, ReportConfig config) {
		chart = ChartFactory.createStackedBarChart(title,groupTitle,dataTitle,dataset,plotOrientation,config.isVisibleLegend(),true,false);
		CategoryItemRenderer barColor = new ChartStackedBarRenderer(dataset,config.getDataConfig().getShowValueElements());
		((CategoryPlot) chart.getPlot()).setRenderer(barColor);
		return barChartRenderer().getLegendItems();
	}
	
	/**
	 * Same steps as the bar variant; areaChartRenderer casts the installed renderer to
	 * AreaRenderer.
	 */
	private LegendItemCollection legendsForAreaChart(DefaultCategoryDataset dataset, ReportConfig config) {
		chart = ChartFactory.createAreaChart(title,groupTitle,dataTitle,dataset,plotOrientation,config.isVisibleLegend(),true,false);
		CategoryItemRenderer barColor = new AreaChartRenderer(dataset,config.getDataConfig().getShowValueElements());
		((CategoryPlot)chart.getPlot()).setRenderer(barColor);
		return areaChartRenderer().getLegendItems();
	}
	
	private LegendItemCollection legendsForStackedAreaChart(DefaultCategoryDataset dataset, ReportConfig config) {
		chart = ChartFactory.createStackedAreaChart(title,groupTitle,dataTitle,dataset,plotOrientation,config.isVisibleLegend(),true,false);
		CategoryItemRenderer barColor = new ChartStackedAreaRenderer(dataset,config.getDataConfig().getShowValueElements());
		((CategoryPlot) chart.getPlot()).setRenderer(barColor);
		return areaChartRenderer().getLegendItems();
	}
	
	/**
	 * A maximum bar width of 0.3 caps each bar at 30% of the available axis length, even when
	 * there are few categories; bars get a thin black outline.
	 */
	private BarRenderer barChartRenderer() {
		BarRenderer renderer = (BarRenderer) ((CategoryPlot) chart.getPlot()).getRenderer();
		renderer.setMaximumBarWidth(0.3);
		renderer.setDefaultOutlinePaint(Color.black);
		renderer.setDefaultOutlineStroke(new BasicStroke(0.5f));
		return renderer;
	}
	
	/**
	 * Zero margins make the filled area run to both ends of the axis instead of stopping at
	 * category centres. The range axis must be a NumberAxis, and it is limited to whole-number
	 * tick units.
	 */
	private AreaRenderer areaChartRenderer() {
		AreaRenderer renderer = (AreaRenderer) ((CategoryPlot) chart.getPlot()).getRenderer();
		renderer.setDefaultOutlinePaint(Color.black);
		renderer.setDefaultOutlineStroke(new BasicStroke(0.5f));
		CategoryPlot plot = (CategoryPlot) chart.getPlot();
		CategoryAxis domainAxis = plot.getDomainAxis();
		domainAxis.setLowerMargin(0.00);
		domainAxis.setUpperMargin(0.00);
		domainAxis.setCategoryMargin(0.00);
		
		NumberAxis rangeAxis = (NumberAxis) plot.getRangeAxis();
		rangeAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
		return renderer;
	}
	
	/**
	 * Unlike the other factories, this one is called with tooltips off.
	 */
	private LegendItemCollection legendsForLineChart(DefaultCategoryDataset dataset, ReportConfig config) {
		chart = ChartFactory.createLineChart(title,groupTitle,dataTitle,dataset,plotOrientation,config.isVisibleLegend(),false,false);
		CategoryItemRenderer barColor = new LineChartRenderer(dataset,config.getDataConfig().getShowValueElements());
		((CategoryPlot)chart.getPlot()).setRenderer(barColor);
        // With a single category each series is one point, which is invisible as a line alone, so
        // point shapes are switched on.
        if (dataset.getColumnCount() == 1) {
        	CategoryPlot plot = (CategoryPlot) chart.getPlot();
    		LineChartRenderer ren = (LineChartRenderer) plot.getRenderer();
    		ren.setDefaultShapesVisible(true);
		}
		return ((CategoryPlot)chart.getPlot()).getRenderer().getLegendItems();
	}
	/**
	 *  Adds a legend item for each column style of every show-value element
	 *  and fixes the resulting legend items on the plot.
	 */	
	public void setLegendsForCharts(LegendItemCollection legends, ReportConfig config) {
		// The added entries reuse the shape of the first existing item so they match it visually;
		// with no items they get a null shape.
		Shape shape = null;
		if (legends != null) {
			if(legends.getItemCount() > 0){
				shape = legends.get(0).getShape();
			}
		// The show-value elements are copied into a new list before the loop, which iterates the
		// copy.
		List<ShowValueElement> elements = new ArrayList<ShowValueElement>(config.getDataConfig().getShowValueElements());
            for(ShowValueElement eachElement : elements){
                for(ColumnStyle eachColumnStyle : eachElement.getColumnStyles()){
                    // Adds one entry per column style, labelled with the element's view name and
                    // filled with that style's text background colour. An element with three
                    // styles therefore adds three entries with the same label.
                    legends.add(new LegendItem(eachElement.getViewName().toString(),eachElement.getViewName().toString(),null,null,shape,eachColumnStyle.getTextBGColor()));
                }
        }
		((CategoryPlot) chart.getPlot()).setFixedLegendItems(legends);
		}
	}
}
