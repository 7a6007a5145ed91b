/*
 * Draws error transitions as five-point orthogonal routes. Each route runs from the source's
 * bottom centre down, then across, then to the target's vertical centre, and ends at the target's
 * left edge. A red semicircle marks the start of the line. recomputeConnectionLineSegments keeps a
 * manually edited route only if it still has five points and its vertical leg stays at least 20
 * left of the target. Otherwise it uses default legs offset by 20. The line colour depends on the
 * rendering hint and on hover state.
 */
package com.velnonex.ibis.configuration.workflowtool.twf.shapes;

import com.velnonex.ibis.configuration.ui.SvgPainter;
import com.velnonex.ibis.configuration.utils.Colors;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.ExtBounds;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.designer.ui.SvgUtil;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;

public class ErrorTransitionRenderer extends BaseTransitionRenderer {
	
	/**
	 * Semicircle icon that drawSourceArrow paints at the start of the line.
	 */
	private static final SvgPainter ERROR_RENDERER = SvgUtil.createSvgPainterWithWarning("7x7/colored/semicircle_red_7.svg");
	
	/**
	 * Line colour used when the rendering hint is not 1 and the line is not hovered.
	 */
	private static final java.awt.Color lineColor = new java.awt.Color(204, 102, 51);

	@Override
	protected void recomputeConnectionLineSegments(ConnectionLine connectionLine)
	{
		final DrawElement sourceDrawElement = connectionLine.getSource();
		final DrawElement targetDrawElement = connectionLine.getTarget();

		final ExtBounds extSourceBounds = sourceDrawElement.getExtBounds();
		final ExtBounds extTargetBounds = targetDrawElement.getExtBounds();

		final double x1 = extSourceBounds.centerX;
		final double y1 = extSourceBounds.bottom;

		final double x2 = extTargetBounds.x;
		final double y2 = extTargetBounds.centerY;

		if (connectionLine.isManuallyModified())
		{
			// A manual route must have exactly the five points this method lays out; any other
			// count falls back to the default route.
			if (connectionLine.getPointCount() != 5)
			{
				connectionLine.setManuallyModified(false);
			}

			// reset if the vertical segment lies too close to the target
			if (connectionLine.getPointCount() > 3)
			{
				// Point 3 ends the vertical leg. For example, with the target's left edge at x2 =
				// 200, a leg at 185 is past 180, so the manual route is dropped.
				if ((connectionLine.getPN(3).getX()) > x2 - 20)
				{
					connectionLine.setManuallyModified(false);
				}
			}
		}

		// Default route: the horizontal leg runs 20 below the source's bottom, and the vertical
		// leg runs 20 left of the target.
		double newSegment2Y = y1 + 20.0;
		double newSegment3X = x2 - 20.0;
		
		if (connectionLine.isManuallyModified())
		{
			double currentSegment2Y = connectionLine.getPN(1).getY();
			double currentSegment3X = connectionLine.getPN(2).getX();
	
			final double sourceBottomBorder = y1 + 10.0;
			final double targetLeftBorder = x2 - 20.0;
	
			// Keeps the manual route within limits. The horizontal leg stays at least 10 below the
			// source: with y1 = 100, a drag to 105 becomes 110. The vertical leg is clamped
			// between 0 and x2 - 20, so -5 becomes 0.
			newSegment2Y = currentSegment2Y <= sourceBottomBorder ? sourceBottomBorder : currentSegment2Y;
			newSegment3X = currentSegment3X < 0.0 ? 0.0 : currentSegment3X >= targetLeftBorder ? targetLeftBorder : currentSegment3X;
		}

		// Points 1 and 2 share the horizontal leg's y, and points 2 and 3 share the vertical leg's
		// x, so every segment is horizontal or vertical.
		connectionLine.allocate(5);
		connectionLine.setPN(0, x1, y1);
		connectionLine.setPN(1, x1, newSegment2Y);
		connectionLine.setPN(2, newSegment3X, newSegment2Y);
		connectionLine.setPN(3, newSegment3X, y2);
		connectionLine.setPN(4, x2, y2);
	}
	
	@Override
	protected void drawSourceArrow(Graphics2D g, double dx, double dy, ConnectionLine connectionLine)
	{
		final Point2D p = connectionLine.getFirstPt();
		// The icon is moved back by dx and dy plus fixed 3.5 and 2.0 so the 7 by 7 semicircle sits
		// on the first point; the translation is undone after painting.
		final double tx = p.getX() - dx - 3.5;
		final double ty = p.getY() - dy - 2.0;

		g.translate(tx, ty);
		ERROR_RENDERER.paint(g, ERROR_RENDERER.getWidth(), ERROR_RENDERER.getHeight());
		g.translate(-tx, -ty);
	}
	
	@Override
	protected  java.awt.Color getPaintColor(ConnectionLine connectionLine)
	{
		// A rendering hint of 1 gives the selection colour, hovering gives a darker selection
		// colour, and otherwise the fixed error colour is used.
		return getRenderingHint() == 1 ? Colors.workflowSelectionColor :
			connectionLine.isHovered() ? Colors.workflowSelectionColor.darker() : lineColor;
	}
}
