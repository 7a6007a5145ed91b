/*
 * Paints ProcessMapArrowUp as a filled five-point outline: a rectangle whose top edge is replaced
 * by a point at the top centre. The bounds start at the renderer's expansion offset and use the
 * element's width and height. The fill uses the background color and the outline a 1.5 wide stroke
 * in the border color, and the previous stroke is restored afterwards.
 */
package com.velnonex.ibis.configuration.workflowtool.processmap.shapes;

import com.velnonex.ibis.configuration.workflowtool.designer.ExtBounds;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.GeneralPath;

/**
 * A special renderer for the process group in the process map. This renderer
 * draws a shape.
 *
 */
public class ProcessMapArrowUpRenderer extends ProcessMapProcessGroupRenderer
{
  private Stroke borderStroke = new BasicStroke(1.5f);

  @Override
  public void paintDrawElement(final Graphics2D g)
  {
    final ProcessMapArrowUp processGroup = (ProcessMapArrowUp) this.getDrawElement();
    final ExtBounds bounds = new ExtBounds(this.getExpansion(), this.getExpansion(), processGroup.getWidth(), processGroup.getHeight());
    final Stroke oldStroke = g.getStroke();
    // The height of the point is half the element height, capped at 20: a height of 30 gives 15
    // and a height of 100 gives 20.
    final double arrowWidth = Math.min(bounds.halfHeight, 20);
    final GeneralPath shape = new GeneralPath();
    // The path runs from bottom left up to where the point begins, to the top centre, down to the
    // right side at the same height, and on to bottom right.
    shape.moveTo(bounds.x, bounds.bottom);
    shape.lineTo(bounds.x, bounds.y + arrowWidth);
    shape.lineTo(bounds.centerX, bounds.y);
    shape.lineTo(bounds.right, bounds.y + arrowWidth);
    shape.lineTo(bounds.right, bounds.bottom);
    shape.closePath();
    g.setColor(processGroup.getChangeableBackgroundColor().getColor(this.getDrawSurface(), processGroup));
    g.fill(shape);
    g.setStroke(this.borderStroke);
    g.setColor(processGroup.getChangeableBorderColor().getColor(this.getDrawSurface(), processGroup));
    g.draw(shape);
    // Restores the stroke saved before painting, so later painting on the same Graphics2D is not
    // drawn with the border stroke.
    g.setStroke(oldStroke);
  }
}
