/*
 * Paints a PartnerManagement as a filled rectangle with a styled border. Background color, stroke
 * and border color come from the module's changeable style values, while selection and hover hints
 * override the border color. The graphics origin is moved by the expansion for drawing and moved
 * back afterwards.
 */
package com.velnonex.ibis.configuration.workflowtool.twf.shapes;

import com.velnonex.ibis.configuration.utils.Colors;
import com.velnonex.ibis.configuration.workflowtool.designer.DefaultDrawElementRenderer;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.elements.ChangeableBorderColorElement;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;

/**
 * Renderer for {@link PartnerManagement}s
 */
public class PartnerManagementRenderer extends DefaultDrawElementRenderer {

    public PartnerManagementRenderer() {
        super(true);
    }

    @Override
    public void paintDrawElement(Graphics2D g) {
        PartnerManagement partnerManagement = (PartnerManagement)getDrawElement();

        // draw the background
        int width = (int)partnerManagement.getWidth();
        int height = (int)partnerManagement.getHeight();
        int originX = getExpansion();
        int originY = getExpansion();

        // The translate by the expansion lets the rectangle be drawn from 0,0; it is undone at the
        // end.
        g.translate(originX, originY);

        // The background color is resolved with the draw surface and the element, so it may differ
        // per surface.
        g.setColor(partnerManagement.getChangeableBackgroundColor().getColor(getDrawSurface(), partnerManagement));
        g.fillRect(0, 0, width, height);

        // draw the border
        Stroke oldS = g.getStroke();
        g.setStroke(partnerManagement.getChangeableBorderType().getStroke());
        g.setColor(getBorderColor(partnerManagement));
        g.drawRect(0, 0, width, height);
        g.setStroke(oldS);

        g.translate(-originX, -originY);
    }

    /**
     * Returns the correct color for the module's border, depending on the render hints.
     *
     * @param changeableBorderColorElement The element that should be drawn
     * @return The correct border color
     */
    protected Color getBorderColor(ChangeableBorderColorElement changeableBorderColorElement) {
        if (getRenderingHint() == 1) {
            return Colors.workflowSelectionColor;

        } else if (getRenderingHint() == 2) {
            return Colors.workflowHoverColor;

        } else {
            return changeableBorderColorElement.getChangeableBorderColor().getColor();

        }
    }

}
