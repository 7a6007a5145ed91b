/*
 * Exercises a polyline shape: hit-testing of points against its segments within a tolerance,
 * dropping redundant points, padding to four points, inserting and deleting points, and cloning.
 * Every test builds its line through the line helper from a flat list of x and y values, then
 * checks point and segment counts and coordinates.
 */
package com.velnonex.ibis.configuration.workflowtool.designer.baseshapes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.geom.Point2D;

import org.junit.jupiter.api.Test;

class PolyLine2DTest {

	/**
	 * Reads the arguments as alternating x and y values: allocate reserves length/2 points before
	 * setPN fills each one, so (0,0,100,0) gives two points, and an odd trailing value is dropped
	 * by the integer division.
	 */
	private static PolyLine2D line(double... coordinates) {
		PolyLine2D line = new PolyLine2D();
		line.allocate(coordinates.length / 2);
		for (int i = 0; i < coordinates.length / 2; i++) {
			line.setPN(i, coordinates[2 * i], coordinates[2 * i + 1]);
		}
		return line;
	}

	@Test
	void segmentForFindsTheNearestSegmentWithinTolerance() {
		PolyLine2D line = line(0, 0, 100, 0, 100, 100);
		// Segment 0 runs from (0,0) to (100,0), so (50,3) lies 3 away and is inside the tolerance
		// of 5; (98,60) lies 2 from the vertical segment 1; (50,50) lies 50 from both, which gives
		// -1.
		assertEquals(0, line.segmentFor(new Point2D.Double(50, 3), 5));
		assertEquals(1, line.segmentFor(new Point2D.Double(98, 60), 5));
		assertEquals(-1, line.segmentFor(new Point2D.Double(50, 50), 5));
		assertTrue(line.contains(50, 2));
		assertFalse(line.contains(50, 20));
	}

	@Test
	void optimizeDropsDuplicateAndStraightThroughPoints() {
		// The repeated (0,0) is a duplicate and (50,0) lies on the straight run to (100,0), so
		// five points shrink to three, leaving two perpendicular segments.
		PolyLine2D line = line(0, 0, 0, 0, 50, 0, 100, 0, 100, 100);
		line.optimize();
		assertEquals(3, line.getPointCount());
		assertEquals(new Point2D.Double(100, 0), line.getPN(1));
		assertTrue(line.isRightAngled());
	}

	@Test
	void extendToFourPointsKeepsTheShape() {
		PolyLine2D straight = line(0, 0, 100, 0);
		// With only two points, both added points sit at the midpoint (50,0), so segment 1 between
		// them has zero length while the count reaches four points and three segments.
		straight.extendToFourPoints();
		assertEquals(4, straight.getPointCount());
		assertEquals(new Point2D.Double(50, 0), straight.getPN(1));
		assertEquals(new Point2D.Double(50, 0), straight.getPN(2));
		assertEquals(3, straight.getSegmentCount());

		PolyLine2D bent = line(0, 0, 100, 0, 100, 50);
		// With three points, one point is doubled so that points 1 and 2 coincide, and the end
		// point stays at (100,50).
		bent.extendToFourPoints();
		assertEquals(4, bent.getPointCount());
		assertEquals(bent.getPN(1), bent.getPN(2));
		assertEquals(new Point2D.Double(100, 50), bent.getLastPt());
	}

	@Test
	void insertDeleteAndLivePoints() {
		PolyLine2D line = line(0, 0, 100, 0);
		// Index 1 puts (50,0) between the two ends, and index 0 then puts (-10,0) before the
		// start, which gives four points.
		line.insert(1, 50, 0);
		line.insert(0, -10, 0);
		assertEquals(4, line.getPointCount());
		assertEquals(-10, line.getFirstPt().getX());
		line.delete(0);
		assertEquals(new Point2D.Double(0, 0), line.getFirstPt());
		// getPN hands back the stored point itself, so moving it to (50,20) changes the line, and
		// its segments are then no longer right-angled.
		line.getPN(1).setLocation(50, 20);
		assertEquals(20, line.getYN(1));
		assertFalse(line.isRightAngled());
		// Cutting the count to 2 keeps the first two points, so the moved point (50,20) becomes
		// the last.
		line.setPointCount(2);
		assertEquals(new Point2D.Double(50, 20), line.getLastPt());
	}

	@Test
	void centerBoundsAndCloneAreIndependent() {
		PolyLine2D line = line(0, 0, 100, 0, 100, 100);
		// For these three points the center is the middle point (100,0), and the bounds span x
		// from 0 to 100.
		assertEquals(new Point2D.Double(100, 0), line.getCenter(null));
		assertEquals(100, line.getBounds2D().getWidth());
		// The clone holds its own points: translating it by (10,10) moves its first x to 10, while
		// the original stays at 0.
		PolyLine2D copy = (PolyLine2D) line.clone();
		copy.translate(10, 10);
		assertEquals(0, line.getXN(0));
		assertEquals(10, copy.getXN(0));
	}
}
