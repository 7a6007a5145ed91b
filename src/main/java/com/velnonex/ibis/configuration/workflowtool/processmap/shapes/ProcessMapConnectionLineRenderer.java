/*
 * Draws process map connection lines with orthogonal corners and leaves out the default label
 * drawing. Before every draw it forces the line type, so a type set elsewhere does not survive
 * painting.
 */
package com.velnonex.ibis.configuration.workflowtool.processmap.shapes;

import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLineRenderer;

import java.awt.Graphics2D;

/**
 *  A special process map connection line renderer with orthogonal style.
 *
 */
public class ProcessMapConnectionLineRenderer extends ConnectionLineRenderer
{
  public ProcessMapConnectionLineRenderer()
  {
    super(ConnectionLineRenderer.CornerStyle.ORTHOGONAL);
  }

  @Override
  protected void drawLabel(final Graphics2D g2d, final double dx, final double dy, final ConnectionLine connectionLine)
  {
    // do not use label rendering of default connection lines here
  }

  @Override
  protected void drawConnectionLine(final Graphics2D g2d, final double dx, final double dy, final ConnectionLine connectionLine)
  {
    // The cast assumes every line given to this renderer is a ProcessMapConnectionLine; any other
    // ConnectionLine makes it throw ClassCastException.
    final ProcessMapConnectionLine processMapConnectionLine = (ProcessMapConnectionLine) connectionLine;
    // Set again on each draw, so this value replaces any line type set on the element between
    // paints.
    processMapConnectionLine.setLineType(1);
    super.drawConnectionLine(g2d, dx, dy, connectionLine);
  }
}
