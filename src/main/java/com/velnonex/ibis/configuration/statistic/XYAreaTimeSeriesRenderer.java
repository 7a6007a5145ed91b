package com.velnonex.ibis.configuration.statistic;

import com.velnonex.ibis.configuration.utils.Colors;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.charts.ShowValueElement;
import com.velnonex.ibis.utils.charts.TableStyle;

import java.awt.Paint;
import java.util.Vector;

import org.jfree.chart.labels.XYToolTipGenerator;
import org.jfree.chart.plot.DefaultDrawingSupplier;
import org.jfree.chart.plot.DrawingSupplier;
import org.jfree.chart.renderer.xy.XYAreaRenderer2;
import org.jfree.chart.urls.XYURLGenerator;
import org.jfree.data.xy.XYDataset;

/*
 * This class supports the display of the ToolTips and Labels onto the charts for TimeSeries 
 */
public class XYAreaTimeSeriesRenderer extends XYAreaRenderer2 {

	public static final IBISTracer Tracer = IBISTracer.getTracer(ReportDataTable.class);
	
	private XYDataset dataset;
	private Vector<ShowValueElement> elements;
    /**
     * Constructor for a given dataset and their elements.
     * @param dataset - Given data value
     * @param elements - Given tool tip/label elements
     */
	public XYAreaTimeSeriesRenderer(Paint[] colors, XYDataset dataset,TableStyle style,Vector<ShowValueElement> elements,
    		XYToolTipGenerator tipGenerator,XYURLGenerator urlGenerator) {
		// The dataset is kept because item colours are chosen from each item's Y value.
		super(tipGenerator, urlGenerator);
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
        // Colour is decided per item rather than per series; see getItemPaint(row, column, paint).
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
        // No paint has been set for this series yet.
        if (seriesPaint == null) {
            // otherwise look up a default from our supplier...
            // the following is a bit messy, it isn't clear how the DrawingSupplier
            // should be used, we are effectively side stepping it...are we just using
            // it to get a default color from a list?
            if (super.getAutoPopulateSeriesPaint()) {
                // Colours cycle through the Colors sequence by series index. With 5 colours,
                // series 7 gets index 7 % 5 = 2.
                Paint[] paintArray = Colors.getDefaultPaintColorSequenceArray();
                DrawingSupplier suppliers = new DefaultDrawingSupplier(
                			Colors.getDefaultPaintColorSequenceArray(),
                			DefaultDrawingSupplier.DEFAULT_OUTLINE_PAINT_SEQUENCE,
                			DefaultDrawingSupplier.DEFAULT_STROKE_SEQUENCE,
                			DefaultDrawingSupplier.DEFAULT_OUTLINE_STROKE_SEQUENCE,
                			DefaultDrawingSupplier.DEFAULT_SHAPE_SEQUENCE);
                if (suppliers != null) {
                    seriesPaint = paintArray[series % paintArray.length];
                    // Stored with notify=false so no change event fires during drawing, and later
                    // lookups return the stored colour.
                    setSeriesPaint(series, seriesPaint, false);
                }
            }
        }
        // Reached when auto-populate is off and no series paint was set.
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
		// The colour comes from RendererUtil, given the series paint, the show-value elements and
		// the item's Y value; row is the series index and column the item index.
		RendererUtil util = new RendererUtil();
		return util.getItemPaint(row, column,  getSeriesPaint(row), 
				elements,dataset.getYValue(row, column)); 
    } 
	
}
