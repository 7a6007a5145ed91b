/*
 * Applies the label and tick-label fonts held in a FontSettings to a JFreeChart plot. The
 * constructor stores the settings, and configure checks the plot's runtime type: category and XY
 * plots get fonts on their range and domain axes, pie plots on their section labels, and meter
 * plots on their tick labels and value text. Plots of any other type are left unchanged.
 */
package com.velnonex.ibis.utils.charts.chartbuilder;

import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.MeterPlot;
import org.jfree.chart.plot.PiePlot;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.XYPlot;

/**
 *
 * Basic class to configure the fonts in the plot
 *
 */
public class PlotConfigurator {

  
  private FontSettings fonts;

  public PlotConfigurator(FontSettings fonts) {
    this.fonts = fonts;
  }



  public void configure(Plot chartPlot) {
    if (chartPlot instanceof CategoryPlot) {
      // The plot must already have its range and domain axes; a null axis here makes the font
      // calls below throw NullPointerException.
      ValueAxis valueAxis = ((CategoryPlot) chartPlot).getRangeAxis();
      CategoryAxis categoryAxis = ((CategoryPlot) chartPlot).getDomainAxis(0);
      
      CategoryAxis xAxis = ((CategoryPlot) chartPlot).getDomainAxis();
      //set the fonts
      valueAxis.setLabelFont(fonts.getLabelFont());
      valueAxis.setTickLabelFont(fonts.getTickLabelFont());
      categoryAxis.setLabelFont(fonts.getLabelFont());
      xAxis.setLabelFont(fonts.getLabelFont());
      xAxis.setTickLabelFont(fonts.getTickLabelFont());
    }
    // The type checks are separate ifs, but these four plot classes are distinct JFreeChart types,
    // so a plot matches at most one branch.
    if (chartPlot instanceof XYPlot) {
      ValueAxis valueAxis = ((XYPlot) chartPlot).getRangeAxis();
      valueAxis.setLabelFont(fonts.getLabelFont());
      valueAxis.setTickLabelFont(fonts.getTickLabelFont());
      valueAxis = ((XYPlot) chartPlot).getDomainAxis();
      valueAxis.setLabelFont(fonts.getLabelFont());
      valueAxis.setTickLabelFont(fonts.getTickLabelFont());
    }

    if (chartPlot instanceof PiePlot) {
      ((PiePlot) chartPlot).setLabelFont(fonts.getLabelFont());
    }
    
    if (chartPlot instanceof MeterPlot) {
      ((MeterPlot) chartPlot).setTickLabelFont(fonts.getTickLabelFont());
      ((MeterPlot) chartPlot).setValueFont(fonts.getLabelFont());
    }

  }

}
