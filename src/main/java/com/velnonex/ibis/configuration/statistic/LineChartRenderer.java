/*
 * Draws category line charts in which each point's colour comes from RendererUtil, so column
 * styles configured for a series can recolour single points whose values match. Series without an
 * explicit paint get colours from the application's palette.
 */
package com.velnonex.ibis.configuration.statistic;

import com.velnonex.ibis.configuration.utils.Colors;
import com.velnonex.ibis.utils.charts.ShowValueElement;

import java.awt.Paint;
import java.util.Vector;

import org.jfree.chart.plot.DefaultDrawingSupplier;
import org.jfree.chart.plot.DrawingSupplier;
import org.jfree.chart.renderer.category.LineAndShapeRenderer;
import org.jfree.data.category.CategoryDataset;

public class LineChartRenderer extends LineAndShapeRenderer
{
  /**
   * Source of the values passed to RendererUtil for the style tests.
   */
  private CategoryDataset dataset;
  /**
   * One ShowValueElement per series, indexed by the row (series) number.
   */
  private Vector<ShowValueElement> elements;

  public LineChartRenderer(CategoryDataset dataset, Vector<ShowValueElement> elements)
  {
    super();
    this.dataset=dataset;
    this.elements=elements;
  }


  /**
   * A new stateless RendererUtil per item; when no style matches, the series paint from
   * getSeriesPaint is returned unchanged.
   */
  public Paint getItemPaint(int row, int column)
  {
    RendererUtil util=new RendererUtil();
    return util.getItemPaint(row, column, getSeriesPaint(row), elements, dataset.getValue(row, column));
  }

  /**
   * Cycles the palette by series index; with a palette of 8 colours, series 10 gets colour 2. The
   * colour is stored with notify set to false, so filling it in fires no change event. The
   * renderer's default paint is used when auto-population is off.
   */
  public Paint lookupSeriesPaint(int series)
  {
    Paint seriesPaint = getSeriesPaint(series);
    if ((seriesPaint == null) && super.getAutoPopulateSeriesPaint())
    {
      Paint[] paintArray = Colors.getDefaultPaintColorSequenceArray();
      DrawingSupplier suppliers=new DefaultDrawingSupplier(Colors.getDefaultPaintColorSequenceArray(),DefaultDrawingSupplier.DEFAULT_OUTLINE_PAINT_SEQUENCE,DefaultDrawingSupplier.DEFAULT_STROKE_SEQUENCE,DefaultDrawingSupplier.DEFAULT_OUTLINE_STROKE_SEQUENCE,DefaultDrawingSupplier.DEFAULT_SHAPE_SEQUENCE);
      if (suppliers != null)
      {
        seriesPaint = paintArray[series % paintArray.length];
        setSeriesPaint(series, seriesPaint, false);
      }
    }
    if (seriesPaint == null) seriesPaint = super.getDefaultPaint();
    return seriesPaint;
  }
}
