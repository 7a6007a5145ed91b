/*
 * Lays out module transitions from the source's right edge at its vertical centre to the target's
 * left edge at its vertical centre. There are three cases: a straight two-point line, a six-point
 * line with one vertical leg between the elements, or a six-point detour with legs 20 right of the
 * source and 20 left of the target. The straight line is used when the gap is wide enough and the
 * centres are level, and the single-leg line when the gap is wide enough but they are not. A
 * manual edit survives only if its point count matches the chosen case. In the detour case it is
 * also dropped when clamping would separate two legs that sat at the same x.
 */
package com.velnonex.ibis.configuration.workflowtool.twf.shapes;

import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.ExtBounds;
import com.velnonex.ibis.configuration.workflowtool.designer.MathUtil;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;

public class ModuleTransitionRenderer extends BaseTransitionRenderer {
	
	@Override
	protected void recomputeConnectionLineSegments(ConnectionLine connectionLine) {
		DrawElement sourceDrawElement = connectionLine.getSource();
		DrawElement targetDrawElement = connectionLine.getTarget();
		
		ExtBounds extSourceBounds = sourceDrawElement.getExtBounds();
		ExtBounds extTargetBounds = targetDrawElement.getExtBounds();

		// is there enough horizontal room between source and target?
		if (extSourceBounds.right + 20.0 < extTargetBounds.x - 20.0) {
			// This is an exact double comparison, so centres that differ only slightly take the
			// six-point route.
			if (extSourceBounds.centerY == extTargetBounds.centerY) {
				if (connectionLine.isManuallyModified()) {
					// The two points are always recomputed, so the manual flag only records
					// whether the earlier edit matched this shape.
					if (connectionLine.getPointCount() != 2) {
						connectionLine.setManuallyModified(false);
					}
				}
				// just two points needed
				connectionLine.allocate(2);
				connectionLine.setPN(0, extSourceBounds.right, extSourceBounds.centerY);
				connectionLine.setPN(1, extTargetBounds.x, extTargetBounds.centerY);

			} else {
				if (connectionLine.isManuallyModified()) {
					// check correct number of points
					if (connectionLine.getPointCount() != 6) {
						connectionLine.setManuallyModified(false);
					}
				}
				
				double newX = 0.0;
				if (connectionLine.isManuallyModified()) {
				
					double currentX = connectionLine.getPN(2).getX();
					double leftBorder = extSourceBounds.right + 10.0;
					double rightBorder = Math.max(0.0, extTargetBounds.x - 20.0);
					// The leg stays at least 10 right of the source and at most 20 left of the
					// target, floored at 0. With source right 100 and target x 300, a leg dragged
					// to 50 becomes 110 and one at 290 becomes 280.
					newX = currentX <= leftBorder ?  leftBorder : currentX >= rightBorder ? rightBorder : currentX;
										
				} else {
					// Without a manual edit, the leg's x comes from MathUtil.computeMid of the
					// source's right edge and the target's left edge.
					newX = MathUtil.computeMid(extSourceBounds.right, extTargetBounds.x);
				}
								
				// Points 1 and 2, and points 3 and 4, coincide, so this route has the six points
				// the manual-edit check expects in both six-point cases.
				connectionLine.allocate(6);
				connectionLine.setPN(0, extSourceBounds.right, extSourceBounds.centerY);
				connectionLine.setPN(1, newX, extSourceBounds.centerY);
				connectionLine.setPN(2, newX, extSourceBounds.centerY);
				connectionLine.setPN(3, newX, extTargetBounds.centerY);
				connectionLine.setPN(4, newX, extTargetBounds.centerY);
				connectionLine.setPN(5, extTargetBounds.x, extTargetBounds.centerY);
			}

		} else {
			if (connectionLine.isManuallyModified()) {
				// check correct number of points
				if (connectionLine.getPointCount() != 6) {
					connectionLine.setManuallyModified(false);
				}
			}

			connectionLine.allocate(6);
			connectionLine.setPN(0, extSourceBounds.right, extSourceBounds.centerY);

			if (connectionLine.isManuallyModified()) {
				
				// Point 1 carries the x of the leg beside the source, and point 3 the x of the leg
				// beside the target.
				double currentSegment1X = connectionLine.getPN(1).getX();
				double currentSegment3X = connectionLine.getPN(3).getX();
				
				double rightSourceBorder = extSourceBounds.right + 10.0;
				double leftTargetBorder = Math.max(0.0, extTargetBounds.x - 20.0);
								
				// The source-side leg stays at least 10 right of the source, and the target-side
				// leg stays between 0 and 20 left of the target.
				double newSegment1X = currentSegment1X <= rightSourceBorder ? rightSourceBorder : currentSegment1X;
				double newSegment3X = currentSegment3X <= 0.0? 0.0 : currentSegment3X >= leftTargetBorder ? leftTargetBorder : currentSegment3X;
				
				// Legs that were stacked at one x but would be split by clamping make the manual
				// route fall back to the default. For example, with source right 100 and both legs
				// at 105, the first moves to 110 while the second stays at 105.
				if ((currentSegment1X == currentSegment3X) && (newSegment1X != newSegment3X)) {
					connectionLine.setManuallyModified(false);
				} else {
					connectionLine.setPN(1, newSegment1X, extSourceBounds.centerY);
					// The y values of points 2 and 3 are kept from the manual layout; only their x
					// follows the clamped legs.
					connectionLine.setPN(2, newSegment1X, connectionLine.getPN(2).getY());
					connectionLine.setPN(3, newSegment3X, connectionLine.getPN(3).getY());
					connectionLine.setPN(4, newSegment3X, extTargetBounds.centerY);
				}
			}
			
			// Default detour: out 20 right of the source, across at computeMid of the two centre
			// heights, and in from 20 left of the target.
			if (!connectionLine.isManuallyModified()) {
				//left element
				connectionLine.setPN(1, extSourceBounds.right + 20.0, extSourceBounds.centerY);
				connectionLine.setPN(2, extSourceBounds.right + 20.0, MathUtil.computeMid(extSourceBounds.centerY, extTargetBounds.centerY));
				//right element
				connectionLine.setPN(3, extTargetBounds.x - 20.0, MathUtil.computeMid(extSourceBounds.centerY, extTargetBounds.centerY));
				connectionLine.setPN(4, extTargetBounds.x - 20.0, extTargetBounds.centerY);
			}
			
			// last point
			connectionLine.setPN(5, extTargetBounds.x, extTargetBounds.centerY);		
		}
	
	}
}
