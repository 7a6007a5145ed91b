/*
 * Draws organigram connection lines with orthogonal corners and no label, since drawLabel is
 * overridden with an empty body.
 */
package com.velnonex.ibis.configuration.workflowtool.organigram.shapes;

import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLineRenderer;

import java.awt.Graphics2D;

public class OrgConnectionLineRenderer extends ConnectionLineRenderer {

    public OrgConnectionLineRenderer() {
        super(ConnectionLineRenderer.CornerStyle.ORTHOGONAL);
    }

    /**
     * Left empty, so no label text is painted even when the line has one.
     */
    @Override
    protected void drawLabel(final Graphics2D g, final double dx, final double dy, final ConnectionLine connectionLine) {
        // labels disabled
    }

}
