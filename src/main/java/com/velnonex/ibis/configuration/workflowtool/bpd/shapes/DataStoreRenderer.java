/*
 * Paints a DataStore from an SVG image scaled to its bounds. The image's background group takes
 * the element's background color, and the Elements group takes the border color as its fill. A
 * plain rectangle outline is drawn when no painter is available.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.shapes;

import com.velnonex.ibis.configuration.ui.SvgPainter;

import java.awt.Color;
import java.awt.Graphics2D;

public class DataStoreRenderer extends BaseBPDDrawElementRenderer {

    public DataStoreRenderer() {
        super();
        this.setFont(DEFAULT_FONT);
    }

    @Override
    public void paintDrawElement(Graphics2D g) {
        DataStore module = (DataStore)getDrawElement();
        // The bounds are truncated to ints before painting; a 50.5 wide store paints 50 wide.
        int width = (int)module.getWidth();
        int height = (int)module.getHeight();
        int x = getExpansion();
        int y = getExpansion();
        // The origin is shifted by the expansion margin and shifted back at the end, so later
        // painting with the same Graphics2D is not offset.
        g.translate(x, y);
        SvgPainter painter = BPDSvgUtil.getCachedSvgPainter("22x22/colored/BPD-tool_Artifact_data-store_22.svg");
        if(painter != null) {
            adjustStyle(painter, module);
            painter.paint(g, width, height);
        } else {
            // Fallback outline drawn when no painter is returned.
            g.drawRect(0, 0, width, height);
        }
        g.translate(-x, -y);
    }

    protected void adjustStyle(SvgPainter painter, DataStore module) {
        Color fillColor = module.getChangeableBackgroundColor().getColor(getDrawSurface(), module);
        painter.setFillColor("background", fillColor);
        Color borderColor = module.getChangeableBorderColor().getColor();
        // The border color is applied with setFillColor on the Elements group, so the store's
        // outline color comes from filling that group.
        painter.setFillColor("Elements", borderColor);
    }
}
