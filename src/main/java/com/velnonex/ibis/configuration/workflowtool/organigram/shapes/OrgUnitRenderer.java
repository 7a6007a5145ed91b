/*
 * Paints an OrgUnit as a filled, bordered oval. No link marker is drawn because the element value
 * is never consulted here.
 */
package com.velnonex.ibis.configuration.workflowtool.organigram.shapes;

import com.velnonex.ibis.configuration.workflowtool.designer.styleable.DrawElementBackgroundFiller;

import java.awt.Graphics2D;

/**
 * Draw an OrgUnit
 */
public class OrgUnitRenderer extends BaseOrganigramDrawElementRenderer {

  @Override
  public void paintDrawElement(Graphics2D g2) {
    OrgUnit orgUnit = (OrgUnit) getDrawElement();
    int width = (int) orgUnit.getWidth();
    int height = (int) orgUnit.getHeight();
    int x = getExpansion();
    int y = getExpansion();

    DrawElementBackgroundFiller.setPaint(g2, getDrawSurface(), orgUnit);
    // The oval fits the box starting at the expansion offset, with sizes truncated to whole
    // pixels.
    g2.fillOval(x, y, width, height);
    g2.setColor(orgUnit.getChangeableBorderColor().getColor());
    g2.drawOval(x, y, width, height);
  }
}
