/*
 * Paints an OrgRole as a filled rectangle with a border. A link marker is added to the right when
 * the element's value reports an assignment.
 */
package com.velnonex.ibis.configuration.workflowtool.organigram.shapes;

import com.velnonex.ibis.configuration.workflowtool.designer.styleable.DrawElementBackgroundFiller;
import com.velnonex.ibis.configuration.workflowtool.organigram.OrganigramDrawElementValue;

import java.awt.Graphics2D;

/**
 * Draw an OrgRole
 */
public class OrgRoleRenderer extends BaseOrganigramDrawElementRenderer {

  @Override
  public void paintDrawElement(Graphics2D g2) {
    OrgRole orgRole = (OrgRole) getDrawElement();
    OrganigramDrawElementValue orgRoleValue = (OrganigramDrawElementValue) getDrawElement().getDrawElementValue();
    // The casts truncate fractional sizes, so a width of 80.7 is drawn as 80.
    int width = (int) orgRole.getWidth();
    int height = (int) orgRole.getHeight();
    // Both axes start at the expansion margin, leaving room around the shape inside the painted
    // area.
    int x = getExpansion();
    int y = getExpansion();

    DrawElementBackgroundFiller.setPaint(g2, getDrawSurface(), orgRole);
    g2.fillRect(x, y, width, height);
    g2.setColor(orgRole.getChangeableBorderColor().getColor());
    g2.drawRect(x, y, width, height);

    // drawRect covers width + 1 pixels, so the border ends at x + width and the marker starts just
    // past it.
    if (orgRoleValue.existsAssignment()) {
      drawLink(g2, x + width + 1, y + 2);
    }
  }
}
