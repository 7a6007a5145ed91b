/*
 * Paints an OrgSubstitutePerson as a rounded rectangle with a dashed vertical line near its left
 * edge. A link marker is drawn when the element's value reports an assignment.
 */
package com.velnonex.ibis.configuration.workflowtool.organigram.shapes;

import com.velnonex.ibis.configuration.workflowtool.designer.styleable.DrawElementBackgroundFiller;
import com.velnonex.ibis.configuration.workflowtool.organigram.OrganigramDrawElementValue;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Stroke;

/**
 * Draw an OrgSubstitutePerson
 */
public class OrgSubstitutePersonRenderer extends BaseOrganigramDrawElementRenderer {

  /**
   * A 1-pixel dashed pen with butt caps, miter joins and a miter limit of 1. The single-entry dash
   * array {3} gives 3 pixels on and 3 off, starting at phase 1.
   */
  private static final BasicStroke STROKE = new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1, new float[]{3}, 1);

  @Override
  public void paintDrawElement(Graphics2D g2) {
    OrgSubstitutePerson orgSubstitutePerson = (OrgSubstitutePerson) getDrawElement();
    OrganigramDrawElementValue orgSubstitutePersonValue = (OrganigramDrawElementValue) getDrawElement().getDrawElementValue();
    int width = (int) orgSubstitutePerson.getWidth();
    int height = (int) orgSubstitutePerson.getHeight();
    int x = getExpansion();
    int y = getExpansion();
    // The current stroke is saved so that the dashed pen can be switched off again before the link
    // marker is painted.
    Stroke prevStroke = g2.getStroke();

    DrawElementBackgroundFiller.setPaint(g2, getDrawSurface(), orgSubstitutePerson);
    // Corner arcs are 10 pixels wide and high, and the border below uses the same arcs so that it
    // traces the fill exactly.
    g2.fillRoundRect(x, y, width, height, 10, 10);
    g2.setColor(orgSubstitutePerson.getChangeableBorderColor().getColor());
    g2.drawRoundRect(x, y, width, height, 10, 10);

    g2.setStroke(STROKE);
    // The dashed line runs the full height at 10 pixels from the left edge; for a shape at x = 5
    // it is drawn at x = 15.
    g2.drawLine(x + 10, y, x + 10, y + height);


    g2.setStroke(prevStroke);

    // The marker sits one pixel right of the border, which ends at x + width.
    if (orgSubstitutePersonValue.existsAssignment()) {
            drawLink(g2, x + width + 1 , y + 2);
    }
  }
}
