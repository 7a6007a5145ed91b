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
import java.util.Arrays;

/**
 * An open line through a list of points (P0 .. Pn-1), the base shape of connection lines. A new
 * line holds two points; allocate changes the number of points, setPN sets one of them.
 */
public class PolyLine2D implements Shape, Cloneable, Serializable {

	/** Distance within which a point counts as on the line for the Shape hit tests. */
	public static final double DEFAULT_TOLERANCE = 3.0;

	private double[] xs = new double[2];

	private double[] ys = new double[2];

	private int count = 2;

	/** Sets the number of points; points kept keep their place, new ones start at (0, 0). */
	public void allocate(int pointCount) {
		if (pointCount > this.xs.length) {
			this.xs = Arrays.copyOf(this.xs, pointCount);
			this.ys = Arrays.copyOf(this.ys, pointCount);
		}
		for (int i = this.count; i < pointCount; i++) {
			this.xs[i] = 0.0;
			this.ys[i] = 0.0;
		}
		this.count = pointCount;
	}

	public int getPointCount() {
		return this.count;
	}

	public int getSegmentCount() {
		return Math.max(0, this.count - 1);
	}

	/** Sets point n; an index past the end grows the line to n + 1 points. */
	public void setPN(int n, double x, double y) {
		if (n >= this.count) {
			this.allocate(n + 1);
		}
		this.xs[n] = x;
		this.ys[n] = y;
	}

	public void setPN(int n, Point2D pt) {
		this.setPN(n, pt.getX(), pt.getY());
	}

	public Point2D getPN(int n) {
		return new Point2D.Double(this.getXN(n), this.getYN(n));
	}

	public double getXN(int n) {
		if (n < 0 || n >= this.count) {
			throw new IndexOutOfBoundsException("point " + n + " of " + this.count);
		}
		return this.xs[n];
	}

	public double getYN(int n) {
		if (n < 0 || n >= this.count) {
			throw new IndexOutOfBoundsException("point " + n + " of " + this.count);
		}
		return this.ys[n];
	}

	/**
	 * @return the index of the segment (from point i to point i + 1) nearest to pt within
	 *         tolerance, -1 if no segment is that near
	 */
	public int segmentFor(Point2D pt, double tolerance) {
		int result = -1;
		double best = tolerance;
		for (int i = 0; i < this.count - 1; i++) {
			double d = Line2D.ptSegDist(this.xs[i], this.ys[i], this.xs[i + 1], this.ys[i + 1], pt.getX(), pt.getY());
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
		for (int i = 0; i < this.count; i++) {
			this.xs[i] += dx;
			this.ys[i] += dy;
		}
	}

	public Rectangle2D getBounds2D(Rectangle2D rc) {
		if (rc == null) {
			rc = new Rectangle2D.Double();
		}
		if (this.count == 0) {
			rc.setRect(0, 0, 0, 0);
			return rc;
		}
		double minX = this.xs[0], minY = this.ys[0], maxX = minX, maxY = minY;
		for (int i = 1; i < this.count; i++) {
			minX = Math.min(minX, this.xs[i]);
			minY = Math.min(minY, this.ys[i]);
			maxX = Math.max(maxX, this.xs[i]);
			maxY = Math.max(maxY, this.ys[i]);
		}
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
		if (this.count == 1) {
			return r.contains(this.xs[0], this.ys[0]);
		}
		for (int i = 0; i < this.count - 1; i++) {
			if (r.intersectsLine(this.xs[i], this.ys[i], this.xs[i + 1], this.ys[i + 1])) {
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
		Path2D.Double path = new Path2D.Double(Path2D.WIND_NON_ZERO, Math.max(1, this.count));
		for (int i = 0; i < this.count; i++) {
			if (i == 0) {
				path.moveTo(this.xs[i], this.ys[i]);
			} else {
				path.lineTo(this.xs[i], this.ys[i]);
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
			copy.xs = this.xs.clone();
			copy.ys = this.ys.clone();
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e);
		}
	}
}
