/*
 * Paints a DataObject from an SVG image sized to the element's bounds. The fill and border of the
 * image's body come from the element's changeable colors. An extra collection marker is shown or
 * hidden according to the module data. When no painter is available, a plain rectangle outline of
 * the same size is drawn instead.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.shapes;

import com.velnonex.ibis.configuration.ui.SvgPainter;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.data.BPMNDataObject;

import java.awt.Color;
import java.awt.Graphics2D;

public class DataObjectRenderer extends BaseBPDDrawElementRenderer {

    public DataObjectRenderer() {
        super();
        this.setFont(DEFAULT_FONT);
    }

    @Override
    public void paintDrawElement(Graphics2D g) {
        DataObject module = (DataObject)getDrawElement();
        // Builds a fresh BPMNDataObject on every paint, because the element keeps its settings
        // only in its draw element value.
        BPMNDataObject moduleData = module.getModuleSpecificDataObject();
        // The double bounds are truncated to ints; a width of 30.7 paints as 30.
        int width = (int)module.getWidth();
        int height = (int)module.getHeight();
        int x = getExpansion();
        int y = getExpansion();
        // Shifts the origin by the expansion margin so painting can start at 0,0. The matching
        // negative translate at the end restores the origin for whatever paints next.
        g.translate(x, y);
        SvgPainter painter = BPDSvgUtil.getCachedSvgPainter("22x22/colored/legacy/data_object.svg");
        if(painter != null) {
            adjustStyle(painter, module, moduleData);
            painter.paint(g, width, height);
        } else {
            // Fallback when no painter is returned: a rectangle outline in the current color and
            // size.
            g.drawRect(0, 0, width, height);
        }
        g.translate(-x, -y);
    }

    protected void adjustStyle(SvgPainter painter, DataObject module, BPMNDataObject moduleData) {
        // The fill color is resolved with the draw surface and the element as context, while the
        // border color below is read without them.
        Color fillColor = module.getChangeableBackgroundColor().getColor(getDrawSurface(), module);
        painter.setFillColor("body", fillColor);
        Color borderColor = module.getChangeableBorderColor().getColor();
        painter.setBorderColor("body", borderColor);

        // Both branches set visibility explicitly, so a value left on the painter by an earlier
        // paint never carries over to this one.
        if(moduleData.isCollection()) {
            painter.setValue("collection", "visibility", "visible");
        } else {
            painter.setValue("collection", "visibility", "hidden");
        }
    }
}
