package com.velnonex.ibis.configuration.statistic;

import com.velnonex.ibis.configuration.utils.Colors;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.charts.ShowValueElement;

import java.awt.Paint;
import java.util.Vector;

import org.jfree.chart.plot.DefaultDrawingSupplier;
import org.jfree.chart.plot.DrawingSupplier;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.time.TimeSeriesCollection;

/**
 * Line renderer for time series, where each item's colour can depend on its value.
 */
public class XYLineTimeSeriesRenderer extends XYLineAndShapeRenderer {
	public static final IBISTracer Tracer = IBISTracer.getTracer(ReportDataTable.class);
	private TimeSeriesCollection dataset;
	private Vector<ShowValueElement> elements;

    /**
     * Constructor for a given dataset and their elements.
     * @param dataset
     * @param elements - Given tool tip/label elements
     */
	public XYLineTimeSeriesRenderer(TimeSeriesCollection dataset, Vector<ShowValueElement> elements) {
		// Draws lines between points without shape markers.
		super(true, false);
		this.dataset = dataset;
		this.elements = elements;
	}
	
	/**
     * Returns the paint for an item.  Overrides the default behaviour inherited
     * from AbstractSeriesRenderer.
     *
     * @param row  the series.
     * @param column  the item.
     *
     * @return The item paint.
     */
	@Override
    public Paint getItemPaint(int row, int column) {
        // Colour is decided per item, not per series; see getItemPaint(row, column, paint).
        return getItemPaint(row, column, getSeriesPaint(row));
    }

    /**
     * A shortcut method that maps the series to the current color list
     * (in place of using the default colours).
     *
     * @param series  the series.
     *
     * @return The series paint.
     */
	@Override
    public Paint lookupSeriesPaint(int series) {
        // return the paint defined for the series, if it exists...
        Paint seriesPaint = getSeriesPaint(series);
        if (seriesPaint == null) {
            // otherwise look up a default from our supplier...
            // the following is a bit messy, it isn't clear how the DrawingSupplier
            // should be used, we are effectively side stepping it...are we just using
            // it to get a default color from a list?
            if (super.getAutoPopulateSeriesPaint()) {
                // With no series paint set and auto-populate on, colours cycle through the Colors
                // sequence. With 5 colours, series 7 gets index 2.
                Paint[] paintArray = Colors.getDefaultPaintColorSequenceArray();
                DrawingSupplier suppliers = new DefaultDrawingSupplier(
                			Colors.getDefaultPaintColorSequenceArray(),
                			DefaultDrawingSupplier.DEFAULT_OUTLINE_PAINT_SEQUENCE,
                			DefaultDrawingSupplier.DEFAULT_STROKE_SEQUENCE,
                			DefaultDrawingSupplier.DEFAULT_OUTLINE_STROKE_SEQUENCE,
                			DefaultDrawingSupplier.DEFAULT_SHAPE_SEQUENCE);
                if (suppliers != null) {
                    seriesPaint = paintArray[series % paintArray.length];
                    // notify=false avoids firing a change event while rendering; the stored colour
                    // is reused on the next lookup.
                    setSeriesPaint(series, seriesPaint, false);
                }
            }
        }
        // Fallback when auto-populate is off.
        if (seriesPaint == null) {
            seriesPaint = super.getDefaultPaint();
        }
        return seriesPaint;
    }
	/**
     * Returns the paint for an item.
     * Rendering of a given tool tip/label element
     * @param row  the series.
     * @param column  the item.
     * @param paint - default paint
     * @return The item paint.
     */
    public Paint getItemPaint(int row, int column, Paint paint) {
		// RendererUtil picks the colour from the series paint, the show-value elements and the Y
		// value of the item at (series row, item column).
		RendererUtil util = new RendererUtil();
		return util.getItemPaint(row, column,  getSeriesPaint(row), 
				elements,dataset.getYValue(row, column)); 

    } 
}
