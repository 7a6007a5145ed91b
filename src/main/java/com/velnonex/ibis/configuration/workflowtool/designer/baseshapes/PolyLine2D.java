/*
 * Stores the line's points in one list and derives everything else from it: bounds, the midway
 * point, segment hit tests, and a Path2D built anew for each path iterator. Hit tests give the
 * line a width, so contains succeeds within a tolerance of a segment, while containing a rectangle
 * always fails. optimize and extendToFourPoints change the point list without changing the drawn
 * figure. clone copies every point, so a copy can be moved independently.
 */
package com.velnonex.ibis.configuration.workflowtool.designer.baseshapes;

import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * An open line through a list of points (P0 .. Pn-1), the base shape of connection lines. A new
 * line holds two points at (0, 0); allocate changes the number of points, setPN sets one of them,
 * insert and delete add and remove one.
 */
public class PolyLine2D implements Shape, Cloneable, Serializable {

	/** Distance within which a point counts as on the line for the Shape hit tests. */
	public static final double DEFAULT_TOLERANCE = 3.0;

	/**
	 * These Point2D.Double objects are the ones handed out by getPN and the other point getters,
	 * so changing them changes the line directly.
	 */
	private ArrayList<Point2D.Double> points = new ArrayList<Point2D.Double>(Arrays.asList(new Point2D.Double(), new Point2D.Double()));

	/** Sets the number of points; points kept keep their place, new ones start at (0, 0). */
	public void allocate(int pointCount) {
		// Trims from the end first. A count of zero or less empties the list, after which
		// getFirstPt and getLastPt throw IndexOutOfBoundsException.
		while (this.points.size() > pointCount) {
			this.points.remove(this.points.size() - 1);
		}
		while (this.points.size() < pointCount) {
			this.points.add(new Point2D.Double());
		}
	}

	/** Same as {@link #allocate(int)}: points past the new count are dropped. */
	public void setPointCount(int pointCount) {
		this.allocate(pointCount);
	}

	public int getPointCount() {
		return this.points.size();
	}

	public int getSegmentCount() {
		// The guard makes an empty line report zero segments instead of -1.
		return Math.max(0, this.points.size() - 1);
	}

	/** Sets point n; an index past the end grows the line to n + 1 points. */
	public void setPN(int n, double x, double y) {
		// For example, on a two-point line, setPN(4, ...) grows it to five points and leaves
		// points 2 and 3 at (0, 0).
		if (n >= this.points.size()) {
			this.allocate(n + 1);
		}
		this.points.get(n).setLocation(x, y);
	}

	public void setPN(int n, Point2D pt) {
		this.setPN(n, pt.getX(), pt.getY());
	}

	/** @return point n itself, so moving it moves the line */
	public Point2D getPN(int n) {
		return this.points.get(n);
	}

	public double getXN(int n) {
		return this.points.get(n).x;
	}

	public double getYN(int n) {
		return this.points.get(n).y;
	}

	public Point2D getFirstPt() {
		return this.points.get(0);
	}

	public Point2D getLastPt() {
		return this.points.get(this.points.size() - 1);
	}

	/** Inserts a point before index n (n equal to the point count appends it). */
	public void insert(int n, double x, double y) {
		this.points.add(n, new Point2D.Double(x, y));
	}

	public void delete(int n) {
		this.points.remove(n);
	}

	/** Whether every segment runs horizontally or vertically. */
	public boolean isRightAngled() {
		for (int i = 0; i < this.points.size() - 1; i++) {
			Point2D.Double p = this.points.get(i), q = this.points.get(i + 1);
			// A segment passes when its ends share x or y; a zero-length segment shares both and
			// also passes.
			if (p.x != q.x && p.y != q.y) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Drops points that add nothing to the shape: a point equal to its predecessor, and an inner
	 * point on a straight horizontal or vertical run through its neighbours. Two points always stay.
	 */
	public void optimize() {
		// The index advances only when nothing was removed, because a removal shifts the next
		// point into place i. The size check stops removal once two points are left.
		for (int i = 1; i < this.points.size() && this.points.size() > 2; ) {
			Point2D.Double prev = this.points.get(i - 1), cur = this.points.get(i);
			boolean last = i == this.points.size() - 1;
			Point2D.Double next = last ? null : this.points.get(i + 1);
			// A duplicate inner point is dropped itself. At the last point the earlier copy is
			// dropped instead, so the end point object stays.
			if (cur.equals(prev) && !last) {
				this.points.remove(i);
			} else if (cur.equals(prev)) {
				this.points.remove(i - 1);
			} else if (next != null && ((prev.x == cur.x && cur.x == next.x) || (prev.y == cur.y && cur.y == next.y))) {
				this.points.remove(i);
			} else {
				i++;
			}
		}
	}

	/**
	 * Brings a line of two or three points to four points (three segments) without changing its
	 * shape: a straight line gets two points at its middle, a line with one bend gets its bend
	 * point twice.
	 */
	public void extendToFourPoints() {
		// Lines of any other length are left unchanged.
		if (this.points.size() == 2) {
			Point2D.Double p = this.points.get(0), q = this.points.get(1);
			// Both inserts go to index 1, so the two middle points are equal. For example,
			// (0,0)-(10,4) becomes (0,0), (5,2), (5,2), (10,4).
			double mx = (p.x + q.x) / 2.0, my = (p.y + q.y) / 2.0;
			this.insert(1, mx, my);
			this.insert(1, mx, my);
		} else if (this.points.size() == 3) {
			Point2D.Double bend = this.points.get(1);
			// Duplicating the bend adds a zero-length middle segment.
			this.insert(1, bend.x, bend.y);
		}
	}

	/** The point halfway along the line. */
	public Point2D getCenter(Point2D cp) {
		// The first pass sums the segment lengths; the second walks the segments until half of
		// that length is used up.
		double length = 0.0;
		for (int i = 0; i < this.points.size() - 1; i++) {
			length += this.points.get(i).distance(this.points.get(i + 1));
		}
		double rest = length / 2.0;
		// If every segment has zero length, the loop below never moves the center, and the first
		// point is the answer.
		Point2D.Double center = new Point2D.Double(this.points.get(0).x, this.points.get(0).y);
		for (int i = 0; i < this.points.size() - 1; i++) {
			Point2D.Double p = this.points.get(i), q = this.points.get(i + 1);
			double d = p.distance(q);
			// Zero-length segments are skipped, which avoids a division by zero. For example,
			// (0,0), (10,0), (10,10) has a length of 20, and a rest of 10 ends at the end of the
			// first segment, (10,0).
			if (d > 0 && rest <= d) {
				center.setLocation(p.x + (q.x - p.x) * rest / d, p.y + (q.y - p.y) * rest / d);
				break;
			}
			rest -= d;
		}
		// A given point is filled in and returned, which avoids an allocation; otherwise the new
		// point is returned.
		if (cp == null) {
			return center;
		}
		cp.setLocation(center);
		return cp;
	}

	/**
	 * @return the index of the segment (from point i to point i + 1) nearest to pt within
	 *         tolerance, -1 if no segment is that near
	 */
	public int segmentFor(Point2D pt, double tolerance) {
		int result = -1;
		// Starting best at the tolerance excludes any segment farther away. Because the test uses
		// <=, a later segment at an equal distance wins, so at a shared corner the higher index is
		// returned.
		double best = tolerance;
		for (int i = 0; i < this.points.size() - 1; i++) {
			Point2D.Double p = this.points.get(i), q = this.points.get(i + 1);
			double d = Line2D.ptSegDist(p.x, p.y, q.x, q.y, pt.getX(), pt.getY());
			if (d <= best) {
				best = d;
				result = i;
			}
		}
		return result;
	}

	public boolean contains(double x, double y, double tolerance) {
		return this.segmentFor(new Point2D.Double(x, y), tolerance) >= 0;
	}

	public void translate(double dx, double dy) {
		for (Point2D.Double p : this.points) {
			p.setLocation(p.x + dx, p.y + dy);
		}
	}

	public Rectangle2D getBounds2D(Rectangle2D rc) {
		if (rc == null) {
			rc = new Rectangle2D.Double();
		}
		// An empty line gives an empty rectangle at the origin.
		if (this.points.isEmpty()) {
			rc.setRect(0, 0, 0, 0);
			return rc;
		}
		double minX = this.points.get(0).x, minY = this.points.get(0).y, maxX = minX, maxY = minY;
		for (Point2D.Double p : this.points) {
			minX = Math.min(minX, p.x);
			minY = Math.min(minY, p.y);
			maxX = Math.max(maxX, p.x);
			maxY = Math.max(maxY, p.y);
		}
		// A straight horizontal or vertical line gives a width or height of zero.
		rc.setRect(minX, minY, maxX - minX, maxY - minY);
		return rc;
	}

	@Override
	public Rectangle2D getBounds2D() {
		return this.getBounds2D(null);
	}

	@Override
	public Rectangle getBounds() {
		return this.getBounds2D().getBounds();
	}

	@Override
	public boolean contains(double x, double y) {
		return this.contains(x, y, DEFAULT_TOLERANCE);
	}

	@Override
	public boolean contains(Point2D p) {
		return this.contains(p.getX(), p.getY());
	}

	/** A line encloses no area, so it contains no rectangle (as with Line2D). */
	@Override
	public boolean contains(double x, double y, double w, double h) {
		return false;
	}

	@Override
	public boolean contains(Rectangle2D r) {
		return false;
	}

	@Override
	public boolean intersects(double x, double y, double w, double h) {
		Rectangle2D r = new Rectangle2D.Double(x, y, w, h);
		// A single point has no segment, so it is tested by containment instead; an empty line
		// skips the loop and gives false.
		if (this.points.size() == 1) {
			return r.contains(this.points.get(0));
		}
		for (int i = 0; i < this.points.size() - 1; i++) {
			if (r.intersectsLine(new Line2D.Double(this.points.get(i), this.points.get(i + 1)))) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean intersects(Rectangle2D r) {
		return this.intersects(r.getX(), r.getY(), r.getWidth(), r.getHeight());
	}

	private Path2D toPath() {
		// The capacity is at least one so an empty line still builds; an empty list yields a path
		// with no segments.
		Path2D.Double path = new Path2D.Double(Path2D.WIND_NON_ZERO, Math.max(1, this.points.size()));
		for (int i = 0; i < this.points.size(); i++) {
			if (i == 0) {
				path.moveTo(this.points.get(i).x, this.points.get(i).y);
			} else {
				path.lineTo(this.points.get(i).x, this.points.get(i).y);
			}
		}
		return path;
	}

	@Override
	public PathIterator getPathIterator(AffineTransform at) {
		return this.toPath().getPathIterator(at);
	}

	@Override
	public PathIterator getPathIterator(AffineTransform at, double flatness) {
		return this.toPath().getPathIterator(at, flatness);
	}

	@Override
	public Object clone() {
		try {
			PolyLine2D copy = (PolyLine2D) super.clone();
			// super.clone leaves the copy sharing this list, so it is replaced by a new list of
			// copied points; moving the copy's points leaves this line unchanged.
			copy.points = new ArrayList<Point2D.Double>();
			for (Point2D.Double p : this.points) {
				copy.points.add((Point2D.Double) p.clone());
			}
			return copy;
		} catch (CloneNotSupportedException e) {
			// Not reached, since the class implements Cloneable.
			throw new InternalError(e);
		}
	}
}
