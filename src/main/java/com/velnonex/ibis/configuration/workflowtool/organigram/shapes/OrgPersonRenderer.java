/*
 * Paints a person as a rounded rectangle with a filled background and a border, and adds a link
 * icon at the top-right corner when the element's value has an assignment.
 */
package com.velnonex.ibis.configuration.workflowtool.organigram.shapes;

import com.velnonex.ibis.configuration.workflowtool.designer.styleable.DrawElementBackgroundFiller;
import com.velnonex.ibis.configuration.workflowtool.organigram.OrganigramDrawElementValue;

import java.awt.Graphics2D;

public class OrgPersonRenderer extends BaseOrganigramDrawElementRenderer {

    @Override
    public void paintDrawElement(final Graphics2D g) {
        OrgPerson orgPerson = (OrgPerson) getDrawElement();
        OrganigramDrawElementValue orgPersonValue = (OrganigramDrawElementValue) getDrawElement().getDrawElementValue();
        // Sizes are truncated to whole pixels, so a width of 108.7 is drawn as 108.
        int drawElementWidth = (int) orgPerson.getWidth();
        int drawElementHeight = (int) orgPerson.getHeight();
        int originX = getExpansion();
        int originY = getExpansion();

        DrawElementBackgroundFiller.setPaint(g, getDrawSurface(), orgPerson);
        // An arc width and height of 10 round the corners; the fill and the border use the same
        // values so their edges line up.
        g.fillRoundRect(originX, originY, drawElementWidth, drawElementHeight, 10, 10);
        g.setColor(orgPerson.getChangeableBorderColor().getColor());
        g.drawRoundRect(originX, originY, drawElementWidth, drawElementHeight, 10, 10);

        if (orgPersonValue.existsAssignment()) {
            drawLink(g, originX + drawElementWidth + 1, originY + 2);
        }
    }

}
