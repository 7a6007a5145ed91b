/*
 * Renders comment connection lines without the default label drawing and decides how their
 * segments are routed. A line that was manually modified, or is being shaped right now, keeps its
 * segments. A line that can attach to another connection line is first routed by
 * recomputeAsDiagonalLine, and only if that returns false does the default routing run.
 */
package com.velnonex.ibis.configuration.workflowtool.processmap.shapes;

import com.velnonex.ibis.configuration.workflowtool.designer.ConnectableWithOtherConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLineRenderer;

import java.awt.Graphics2D;

public class ProcessMapCommentsConnectionLineRenderer extends ConnectionLineRenderer
{
  @Override
  protected void drawLabel(final Graphics2D g2d, final double dx, final double dy, final ConnectionLine connectionLine)
  {
    // do not use label rendering of default connection lines here
  }

  @Override
  protected void recomputeConnectionLineSegments(final ConnectionLine connectionLine)
  {
    // Returning early keeps bends the user placed by hand and does not fight a shaping operation
    // that is still running.
    if (connectionLine.isManuallyModified() || connectionLine.isShapingRunning())
    {
      return;
    }
    // A true result means the diagonal routing has already set the segments, so the default
    // routing must not overwrite them.
    if ((connectionLine instanceof ConnectableWithOtherConnectionLine) && recomputeAsDiagonalLine((ConnectableWithOtherConnectionLine) connectionLine))
    {
      // all routing done inside, exit external routing
      return;
    }
    super.recomputeConnectionLineSegments(connectionLine);
  }
}
