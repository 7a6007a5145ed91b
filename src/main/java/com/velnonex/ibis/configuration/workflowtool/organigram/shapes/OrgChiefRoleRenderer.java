/*
 * Paints a chief role as a filled rectangle with a border and a vertical bar near its left side,
 * and adds a link icon when the element's value has an assignment.
 */
package com.velnonex.ibis.configuration.workflowtool.organigram.shapes;

import com.velnonex.ibis.configuration.workflowtool.designer.styleable.DrawElementBackgroundFiller;
import com.velnonex.ibis.configuration.workflowtool.organigram.OrganigramDrawElementValue;

import java.awt.Graphics2D;

public class OrgChiefRoleRenderer extends BaseOrganigramDrawElementRenderer {

    @Override
    public void paintDrawElement(final Graphics2D g) {
        OrgChiefRole orgChiefRole = (OrgChiefRole) getDrawElement();
        OrganigramDrawElementValue orgChiefRoleValue = (OrganigramDrawElementValue) getDrawElement().getDrawElementValue();
        int drawElementWidth = (int) orgChiefRole.getWidth();
        int drawElementHeight = (int) orgChiefRole.getHeight();
        // Both axes start at the renderer's expansion, leaving that margin around the shape.
        int originX = getExpansion();
        int originY = getExpansion();

        DrawElementBackgroundFiller.setPaint(g, getDrawSurface(), orgChiefRole);
        g.fillRect(originX, originY, drawElementWidth, drawElementHeight);
        g.setColor(orgChiefRole.getChangeableBorderColor().getColor());
        g.drawRect(originX, originY, drawElementWidth, drawElementHeight);
        // The bar sits 10 pixels in from the left edge; with an expansion of 5 it is drawn at x =
        // 15.
        g.drawLine(originX + 10, originY, originX + 10, originY + drawElementHeight);

        if (orgChiefRoleValue.existsAssignment()) {
            // The icon's right edge lands one pixel past the border and two pixels below the top.
            drawLink(g, originX + drawElementWidth + 1, originY + 2);
        }
    }

}
