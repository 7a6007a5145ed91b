/*
 * Renders stacked area charts whose series colors come from the application's default paint
 * sequence. Each item's paint is chosen by RendererUtil from the series paint, the shown value
 * elements and that cell's dataset value. The dataset and elements given at construction are kept
 * only for this per-item lookup.
 */
package com.velnonex.ibis.configuration.statistic;

import com.velnonex.ibis.configuration.utils.Colors;
import com.velnonex.ibis.utils.charts.ShowValueElement;

import java.awt.Paint;
import java.util.Vector;

import org.jfree.chart.plot.DefaultDrawingSupplier;
import org.jfree.chart.plot.DrawingSupplier;
import org.jfree.chart.renderer.category.StackedAreaRenderer;
import org.jfree.data.category.CategoryDataset;

/**
 * Chart renderer for stacked area charts.
 */
public class ChartStackedAreaRenderer extends StackedAreaRenderer{

    /**
     * Indexed by the row and column that getItemPaint receives.
     */
    private CategoryDataset dataset;
    private Vector<ShowValueElement> elements;

    public ChartStackedAreaRenderer(CategoryDataset data, Vector<ShowValueElement> elements){
        dataset = data;
        this.elements = elements;
    }

    @Override
    public Paint getItemPaint(int row, int column) {
        // A new RendererUtil is built on every call; the series paint and the cell's value are its
        // per-item inputs.
        RendererUtil util = new RendererUtil();
        return util.getItemPaint(row, column, getSeriesPaint(row),
                elements, dataset.getValue(row, column));
    }

    @Override
    public Paint lookupSeriesPaint(int series) {
        Paint result = getSeriesPaint(series);
        if(result == null && super.getAutoPopulateSeriesPaint()) {
            Paint[] paintSequence = Colors.getDefaultPaintColorSequenceArray();
            DrawingSupplier supplier = new DefaultDrawingSupplier(
                    Colors.getDefaultPaintColorSequenceArray(),
                    DefaultDrawingSupplier.DEFAULT_OUTLINE_PAINT_SEQUENCE,
                    DefaultDrawingSupplier.DEFAULT_STROKE_SEQUENCE,
                    DefaultDrawingSupplier.DEFAULT_OUTLINE_STROKE_SEQUENCE,
                    DefaultDrawingSupplier.DEFAULT_SHAPE_SEQUENCE);
            if (supplier != null) {
                // The series index wraps around the sequence, so with five paints series 7 gets
                // the paint at index 2. Passing false stores it without firing a change event, and
                // later calls then find it through getSeriesPaint.
                result = paintSequence[series % paintSequence.length];
                setSeriesPaint(series, result, false);
            }
        }
        // Reached when auto-populate is off and no series paint was set.
        if (result == null) {
            result = super.getDefaultPaint();
        }
        return result;
    }
}
