/*
 * A renderer base for TWF transitions with a static helper for placing a test marker. The helper
 * takes the middle segment of the line, clips ends that lie inside the source or target shape to
 * their connection points, and returns the truncated midpoint.
 */
package com.velnonex.ibis.configuration.workflowtool.twf.shapes;

import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLineRenderer;

import java.awt.geom.Point2D;

/**
 * Renderer that is used for TWF Transitions
 * 
 * 
 */
public class BaseTransitionRenderer extends ConnectionLineRenderer
{
	/** length in pixels of the arrow stubs */
	protected static final int ARROW_STUB_LEN = 20;

	/**
	 * Calculates the test-marker location for the given connection-line
	 */
	public static Point2D getTestMarkerPoint(ConnectionLine connectionLine)
	{
		// The middle segment runs from point idx - 1 to point idx: four points give idx 2 and the
		// segment 1 to 2, and two points give the segment 0 to 1. The line needs at least two
		// points so that idx - 1 is not negative.
		int idx = connectionLine.getPointCount() / 2;
		Point2D p0 = connectionLine.getPN(idx - 1);
		Point2D p1 = connectionLine.getPN(idx);
		// An end inside a shape is replaced by that shape's connection point toward the other end,
		// so the marker sits on the visible part of the line.
		if (connectionLine.getSource().contains(p0))
		{
			p0 = connectionLine.getSource().getConnection(p1, null);
		}
		if (connectionLine.getTarget().contains(p1))
		{
			p1 = connectionLine.getTarget().getConnection(p0, null);
		}

		Point2D.Double result = new Point2D.Double();
		// The midpoint is cast to int: p0 = (10, 20) and p1 = (15, 40) give (12, 30), since 12.5
		// truncates to 12.
		result.x = (int) (p0.getX() + 0.5d * (p1.getX() - p0.getX()));
		result.y = (int) (p0.getY() + 0.5d * (p1.getY() - p0.getY()));
		return result;
	}

}
