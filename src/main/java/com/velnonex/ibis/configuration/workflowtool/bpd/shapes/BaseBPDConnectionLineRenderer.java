/*
 * Routes BPD connection lines as four-point orthogonal polylines between the source and target
 * bounds. It also suppresses label drawing. Recomputing skips lines that were edited by hand and
 * lines that are already being shaped. Lines that can connect to other lines try a diagonal route
 * first. Otherwise border points are chosen by where the target lies relative to the source:
 * above, below, right, left, or overlapping.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.shapes;

import com.velnonex.ibis.configuration.workflowtool.designer.ConnectableWithOtherConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.ExtBounds;
import com.velnonex.ibis.configuration.workflowtool.designer.MathUtil;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLineRenderer;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.BorderDetector;

import java.awt.Graphics2D;
import java.awt.geom.Point2D;

public class BaseBPDConnectionLineRenderer extends ConnectionLineRenderer {

	@Override
	protected void drawLabel(Graphics2D g2, double lx, double ly, ConnectionLine connectionLine2) {
		// Labels are not drawn by this renderer
	}
	
	@Override
	protected void recomputeConnectionLineSegments(ConnectionLine connectionLine) {
		// Both guards return before allocate, so the line's existing points stay as they are.
		if (connectionLine.isManuallyModified()) {
			return;
		}
		if (connectionLine.isShapingRunning()) {
			return;
		}
		
		if (connectionLine instanceof ConnectableWithOtherConnectionLine) {
			// If the diagonal recompute reports that it handled the line, the orthogonal routing
			// below is skipped. A false result falls through to it.
			if (recomputeAsDiagonalLine((ConnectableWithOtherConnectionLine) connectionLine)) {
				return;
			}
		}
		
		final DrawElement source = connectionLine.getSource();
		final DrawElement target = connectionLine.getTarget();
		
		ExtBounds sbounds = source.getExtBounds();
		ExtBounds tbounds = target.getExtBounds();
				
		// Horizontal tolerance on each side of the target. A source exit x inside [target.x - 13,
		// target.right + 13] counts as nearly aligned.
		final double deltaVerticalNearness = 13;
		
		Point2D p0;
		Point2D p1;
		
		double xs, ys;
		double xe, ye;
		double hXt;
		
		// Every branch below sets exactly points 0 to 3, so four slots are allocated here once.
		connectionLine.allocate(4);
		
		// Border codes: 258 north, 1026 south, 513 west, 516 east
		
		// Target is above source?
		if (tbounds.bottom < sbounds.y) {
			// get points
			p1 = BorderDetector.getBorderPoint(sbounds, 258);
			xs = p1.getX();
			ys = p1.getY();
			// Aligned case: a Z-shaped route whose horizontal jog sits at the vertical midpoint.
			// For example, a source top at (100, 200) and a target bottom at (110, 120) give ym =
			// 120 + 80/2 = 160, which yields the points (100,200), (100,160), (110,160),
			// (110,120).
			if (MathUtil.between(xs, tbounds.x - deltaVerticalNearness, tbounds.right + deltaVerticalNearness)) {
				// nearly aligned
				p1 = BorderDetector.getBorderPoint(tbounds, 1026);
				xe = p1.getX();
				ye = p1.getY();
				double ym = ye + (ys - ye) / 2;
				
				connectionLine.setPN(0, xs, ys);
				connectionLine.setPN(1, xs, ym);
				connectionLine.setPN(2, xe, ym);
				connectionLine.setPN(3, xe, ye);
			} else {
				// Not aligned: the route goes straight up from the source to the height of the
				// target's side point, then across. It ends at the target's west border when the
				// source x lies left of the target, and at the east border otherwise. Points 1 and
				// 2 coincide, so the four points draw an L.
				if (xs < tbounds.x) {
					// test if at the left, straight way
					// get points
					p1 = BorderDetector.getBorderPoint(tbounds, 513);
					xe = p1.getX();
					ye = p1.getY();
					connectionLine.setPN(0, xs, ys);
					connectionLine.setPN(1, xs, ye);
					connectionLine.setPN(2, xs, ye);
					connectionLine.setPN(3, xe, ye);
				} else {
					// point at the right
					// get points
					p1 = BorderDetector.getBorderPoint(tbounds, 516);
					xe = p1.getX();
					ye = p1.getY();
					
					connectionLine.setPN(0, xs, ys);
					connectionLine.setPN(1, xs, ye);
					connectionLine.setPN(2, xs, ye);
					connectionLine.setPN(3, xe, ye);
				}
			}
			
		} else if (sbounds.bottom < tbounds.y) { // Target is below source?
			// Get source point S
			p0 = BorderDetector.getBorderPoint(sbounds, 1026);
			xs = p0.getX();
			ys = p0.getY();
			
			// This mirrors the case above, going out of the source's south border into the
			// target's north border. The midpoint ym = ys + (ye - ys)/2 and the west/east choice
			// follow the same rules.
			if (MathUtil.between(xs, tbounds.x - deltaVerticalNearness, tbounds.right + deltaVerticalNearness)) {
				// nearly aligned
				p1 = BorderDetector.getBorderPoint(tbounds, 258);
				xe = p1.getX();
				ye = p1.getY();
				
				double ym = ys + (ye - ys) / 2;
				
				connectionLine.setPN(0, xs, ys);
				connectionLine.setPN(1, xs, ym);
				connectionLine.setPN(2, xe, ym);
				connectionLine.setPN(3, xe, ye);
				
			} else {
				if (xs < tbounds.x) {
					// test if at the left, straight way
					// get points
					p1 = BorderDetector.getBorderPoint(tbounds, 513);
					xe = p1.getX();
					ye = p1.getY();
					connectionLine.setPN(0, xs, ys);
					connectionLine.setPN(1, xs, ye);
					connectionLine.setPN(2, xs, ye);
					connectionLine.setPN(3, xe, ye);
				} else {
					// point at the right
					// get points
					p1 = BorderDetector.getBorderPoint(tbounds, 516);
					xe = p1.getX();
					ye = p1.getY();
					
					connectionLine.setPN(0, xs, ys);
					connectionLine.setPN(1, xs, ye);
					connectionLine.setPN(2, xs, ye);
					connectionLine.setPN(3, xe, ye);
				}
			}
		} else if (sbounds.right < tbounds.x) {		// Target is at the right?
			// Get source point E
			p0 = BorderDetector.getBorderPoint(sbounds, 516);
			p1 = BorderDetector.getBorderPoint(tbounds, 513);
			xs = p0.getX();
			ys = p0.getY();
			xe = p1.getX();
			ye = p1.getY();
			// hXt is the x halfway between the two border points, where the vertical segment runs.
			// For example, xs = 150 and xe = 250 give 250 - 50 = 200.
			hXt = xe - (xe - xs) / 2;
			
			connectionLine.setPN(0, xs, ys);
			connectionLine.setPN(1, hXt, ys);
			connectionLine.setPN(2, hXt, ye);
			connectionLine.setPN(3, xe, ye);
		} else if (tbounds.right < sbounds.x) {		// Target is at the left?
			// Get source point W
			p0 = BorderDetector.getBorderPoint(sbounds, 513);
			p1 = BorderDetector.getBorderPoint(tbounds, 516);
			xs = p0.getX();
			ys = p0.getY();
			xe = p1.getX();
			ye = p1.getY();
			hXt = xe - (xe - xs) / 2;
			
			connectionLine.setPN(0, xs, ys);
			connectionLine.setPN(1, hXt, ys);
			connectionLine.setPN(2, hXt, ye);
			connectionLine.setPN(3, xe, ye);
		} else if (sbounds.x < tbounds.x) {		// Overlapping, target starts further right?
			// Get source point W
			p0 = BorderDetector.getBorderPoint(sbounds, 513);
			// Reached only when the boxes overlap both vertically and horizontally. If the target
			// starts further right, both ends use their west border, and hXt falls midway between
			// the two west borders.
			p1 = BorderDetector.getBorderPoint(tbounds, 513);
			xs = p0.getX();
			ys = p0.getY();
			xe = p1.getX();
			ye = p1.getY();
			hXt = xe - (xe - xs) / 2;
			
			connectionLine.setPN(0, xs, ys);
			connectionLine.setPN(1, hXt, ys);
			connectionLine.setPN(2, hXt, ye);
			connectionLine.setPN(3, xe, ye);
		} else {
			// Get source point E
			p0 = BorderDetector.getBorderPoint(sbounds, 516);
			// Here the target starts at or left of the source's x, so both ends use their east
			// border instead.
			p1 = BorderDetector.getBorderPoint(tbounds, 516);
			xs = p0.getX();
			ys = p0.getY();
			xe = p1.getX();
			ye = p1.getY();
			hXt = xe - (xe - xs) / 2;
			
			connectionLine.setPN(0, xs, ys);
			connectionLine.setPN(1, hXt, ys);
			connectionLine.setPN(2, hXt, ye);
			connectionLine.setPN(3, xe, ye);
		}
		
	}

}
