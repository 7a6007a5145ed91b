/*
 * Routes and labels connection lines in the constraints diagram. recomputeConnectionLineSegments
 * leaves lines that were edited by hand or are being shaped as they are, then tries a diagonal
 * route for lines that can join other lines. Otherwise it builds an association self-loop, or a
 * three-segment orthogonal path chosen by where the two elements lie. drawLabel reads the points
 * this routing produced and centres the label on the second point.
 */
package com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.shapes;

import com.velnonex.ibis.configuration.workflowtool.designer.ConnectableWithOtherConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.ExtBounds;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLineRenderer;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.BorderDetector;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.Graphics2D;
import java.awt.geom.Point2D;

public class ConstraintsDiagramConnectionLineRenderer extends ConnectionLineRenderer {

	protected void recomputeConnectionLineSegments(ConnectionLine connectionLine) {
		// Returning early keeps user-edited geometry and avoids recomputing while a shaping
		// operation is still running.
		if (connectionLine.isManuallyModified() || connectionLine.isShapingRunning()) {
			return;
		}

		if (connectionLine instanceof ConnectableWithOtherConnectionLine) {
			// When the diagonal routing reports success, the orthogonal routing below is skipped.
			if (recomputeAsDiagonalLine((ConnectableWithOtherConnectionLine)connectionLine)) {
				return;
			}
		}

		DrawElement sourceDrawElement = connectionLine.getSource();
		DrawElement targetDrawElement = connectionLine.getTarget();

		// recompute a self-loop for associations
		if (connectionLine instanceof AssociationConnectionLine && sourceDrawElement == targetDrawElement) {
			// The loop has five points around the element's bottom-right corner. With right=200
			// and bottom=100 the points are (200,60), (240,60), (240,140), (160,140), (160,100).
			ExtBounds extBounds = sourceDrawElement.getExtBounds();
			connectionLine.allocate(5);
			connectionLine.setPN(0, extBounds.right, extBounds.bottom - 40);
			connectionLine.setPN(1, extBounds.right + 40, extBounds.bottom - 40);
			connectionLine.setPN(2, extBounds.right + 40, extBounds.bottom + 40);
			connectionLine.setPN(3, extBounds.right - 40, extBounds.bottom + 40);
			connectionLine.setPN(4, extBounds.right - 40, extBounds.bottom);
			return;
		}
		
		ExtBounds extSourceBounds = sourceDrawElement.getExtBounds();
		ExtBounds extTargetBounds = targetDrawElement.getExtBounds();
		// Every path below has four points. The vertical routes are used only when the gap between
		// the elements is more than 13 + 4 = 17. Otherwise the horizontal routes are used, and the
		// last branch also covers elements that overlap.
		connectionLine.allocate(4);

		// the numeric arguments of getBorderPoint are border position flags
		if (extTargetBounds.bottom < extSourceBounds.y - 13 - 4) {
			// target is above source -> draw a line from top of source to bottom of target

			Point2D sourceBorderPt = BorderDetector.getBorderPoint(extSourceBounds, 258);
			// The source exits at one border and the target is entered at the opposite one, so the
			// path climbs from source to target.
			Point2D targetBorderPt = BorderDetector.getBorderPoint(extTargetBounds, 1026);
			
			double sourceX = sourceBorderPt.getX();
			double sourceY = sourceBorderPt.getY();
			double targetX = targetBorderPt.getX();
			double targetY = targetBorderPt.getY();
			
			// The horizontal middle segment sits halfway between the two ends. With sourceY=300
			// and targetY=100, middleY = 100 + 200/2 = 200.
			double middleY = targetY + (sourceY - targetY) / 2;
			
			connectionLine.setPN(0, sourceX, sourceY);
			connectionLine.setPN(1, sourceX, middleY);
			connectionLine.setPN(2, targetX, middleY);
			connectionLine.setPN(3, targetX, targetY);
		} else if (extSourceBounds.bottom < extTargetBounds.y - 13 - 4) {
			// source is above target -> draw a line from bottom of source to top of target

			Point2D sourceBorderPt = BorderDetector.getBorderPoint(extSourceBounds, 1026);
			// The flags are the reverse of the previous branch, so the path leaves downward and
			// enters the target from above.
			Point2D targetBorderPt = BorderDetector.getBorderPoint(extTargetBounds, 258);
			
			double sourceX = sourceBorderPt.getX();
			double sourceY = sourceBorderPt.getY();
			double targetX = targetBorderPt.getX();
			double targetY = targetBorderPt.getY();
			
			// With sourceY=100 and targetY=300, middleY = 100 + 200/2 = 200.
			double middleY = sourceY + (targetY - sourceY) / 2;
			
			connectionLine.setPN(0, sourceX, sourceY);
			connectionLine.setPN(1, sourceX, middleY);
			connectionLine.setPN(2, targetX, middleY);
			connectionLine.setPN(3, targetX, targetY);
		} else if (extSourceBounds.right < extTargetBounds.x) {
			// target is to the right of the source: go from right of source to left of target

			Point2D sourceBorderPt = BorderDetector.getBorderPoint(extSourceBounds, 516);
			// The vertical middle segment joins a point on the source's border to a point on the
			// target's border.
			Point2D targetBorderPt = BorderDetector.getBorderPoint(extTargetBounds, 513);
			
			double sourceX = sourceBorderPt.getX();
			double sourceY = sourceBorderPt.getY();
			double targetX = targetBorderPt.getX();
			double targetY = targetBorderPt.getY();
			
			// With sourceX=100 and targetX=300, middleX = 300 - 200/2 = 200, the midpoint.
			double middleX = targetX - (targetX - sourceX) / 2;
			
			connectionLine.setPN(0, sourceX, sourceY);
			connectionLine.setPN(1, middleX, sourceY);
			connectionLine.setPN(2, middleX, targetY);
			connectionLine.setPN(3, targetX, targetY);
		} else {
			// source is to the right of the target: go from left of source to right of target

			Point2D sourceBorderPt = BorderDetector.getBorderPoint(extSourceBounds, 513);
			// The exit and entry flags are swapped compared with the right-hand case.
			Point2D targetBorderPt = BorderDetector.getBorderPoint(extTargetBounds, 516);
			
			double sourceX = sourceBorderPt.getX();
			double sourceY = sourceBorderPt.getY();
			double targetX = targetBorderPt.getX();
			double targetY = targetBorderPt.getY();
			
			// The same formula still gives the midpoint when targetX is less than sourceX. With
			// sourceX=300 and targetX=100, middleX = 100 + 200/2 = 200.
			double middleX = targetX - (targetX - sourceX) / 2;
			
			connectionLine.setPN(0, sourceX, sourceY);
			connectionLine.setPN(1, middleX, sourceY);
			connectionLine.setPN(2, middleX, targetY);
			connectionLine.setPN(3, targetX, targetY);
		}
	}

	/**
	 * Reads the first three points, so the line must have at least three. Every path built above
	 * has four or five.
	 */
	protected void drawLabel(Graphics2D g, double dx, double dy, ConnectionLine connectionLine) {
		String label = getLabel();
		if (StringUtil.isSet(label)) {
			connectionLineLabel.setText(label);
			connectionLineLabel.getBounds(connectionLineLabelBounds);
			int labelWidth = connectionLineLabelBounds.width;
			int labelHeight = connectionLineLabelBounds.height;

			Point2D pn0 = connectionLine.getPN(0);
			Point2D pn1 = connectionLine.getPN(1);
			Point2D pn2 = connectionLine.getPN(2);
			
			int labelX = -1;
			int labelY = -1;
			// When a hand-edited line runs horizontally through its first three points, the label
			// starts at the second point and extends toward the third point.
			if (connectionLine.isManuallyModified() && pn0.getY() == pn1.getY() && pn0.getY() == pn2.getY() && pn1.getX() != pn2.getX()) {
				// With pn1.x=100, dx=0 and a width of 40, the label x is 100 if the third point
				// lies to the right. If it lies to the left, the x is 100 - 40 = 60.
				labelX = (int)Math.ceil(pn1.getX() - dx) - (pn1.getX() < pn2.getX() ? 0 : labelWidth);
				labelY = (int)Math.ceil(pn1.getY() - dy) - labelHeight / 2;
			} else {
				// Otherwise the label is centred on the second point. With pn1.x=100 and a width
				// of 40, labelX = 80.
				labelX = (int)Math.ceil(pn1.getX() - dx) - labelWidth / 2;
				labelY = (int)Math.ceil(pn1.getY() - dy) - labelHeight / 2;
			}
			
			drawLabel(g, connectionLineLabel, labelX, labelY, labelWidth, labelHeight);
		}
		
	}
	
}
