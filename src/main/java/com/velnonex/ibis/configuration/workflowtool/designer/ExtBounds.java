/*
 * Immutable rectangle that precomputes its half sizes, center, right edge and bottom edge once,
 * from an AWT Point and Dimension, a Rectangle2D or raw doubles. The extra constructors delegate
 * to the four-double one, so every derived field follows the same rounding. Methods test exact
 * outline hits and build new bounds that are recentered or resized about the center. Equality and
 * hashing look only at x, y, width and height, because every other field follows from them.
 */
package com.velnonex.ibis.configuration.workflowtool.designer;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * extends the bounds obj with some extra information
 * half-width, center etc
 *
 */
public class ExtBounds {

	public final double x;
	public final double y;
	public final double width;
	public final double height;
	public final double halfWidth;
	public final double halfHeight;
	public final double right;
	public final double bottom;
	public final double centerX;
	public final double centerY;

	public ExtBounds(Point pos, Dimension dim) {
		this(pos.x, pos.y, dim.width, dim.height);
	}
	
	public ExtBounds(Rectangle2D bounds) {
		this(bounds.getX(), bounds.getY(), bounds.getWidth(), bounds.getHeight());
	}

	public ExtBounds(double x, double y, double width, double height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		// Half sizes are rounded up, so width 5 gives halfWidth 3 and centerX = x + 3, not x +
		// 2.5.
		halfWidth  = Math.ceil(width  / 2.0);
		halfHeight = Math.ceil(height / 2.0);
		centerX    = x + halfWidth;
		centerY    = y + halfHeight;
		right      = x + width;
		bottom     = y + height;
	}

	/**
	 * Checks whether the given point lies on the "outline" of this ExtBounds.
	 */
	public boolean isPointOnBoundary(Point2D pt) {
		// Both checks below use exact double equality with no tolerance, so a point 0.001 off an
		// edge is not on the boundary.
		double ptX = pt.getX();
		double ptY = pt.getY();
		
		// On top or bottom boundary?
		if ((ptY == y) || (ptY == bottom)) {
			if ((ptX >= x) && (ptX <= right)) {
				return true;
			}
		}
		// On left or right boundary?
		if ((ptX == x) || (ptX == right)) {
			if ((ptY >= y) && (ptY <= bottom)) {
				return true;
			}
		}
		return false;
	}

	public ExtBounds shrinkCenteredInstance(int width, int height){
		// The int division truncates: width 5 subtracts 2, while the new instance's own halfWidth
		// rounds up to 3.
		double shrinkedX = this.centerX - (width / 2);
		double shrinkedY = this.centerY - (height / 2);
		return new ExtBounds(shrinkedX, shrinkedY, width, height);
	}

	public ExtBounds centeredInstance(Point2D centerPt) {
		// Subtracting the same rounded halfWidth the constructor adds back puts the new centerX
		// exactly at centerPt.getX().
		double newX = centerPt.getX() - this.halfWidth;
		double newY = centerPt.getY() - this.halfHeight;
		return new ExtBounds(newX, newY, this.width, this.height);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof ExtBounds)) return false;

		final ExtBounds extBounds = (ExtBounds) o;

		// Double.compare counts NaN as equal to NaN and tells 0.0 from -0.0, unlike ==.
		if (Double.compare(extBounds.height, height) != 0) return false;
		if (Double.compare(extBounds.width, width) != 0) return false;
		if (Double.compare(extBounds.x, x) != 0) return false;
		if (Double.compare(extBounds.y, y) != 0) return false;

		return true;
	}

	@Override
	public int hashCode() {
		int result;
		long temp;
		// Folds the bits of the same four fields that equals compares, so equal bounds always hash
		// alike.
		temp = Double.doubleToLongBits(x);
		result = (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(y);
		result = 31 * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(width);
		result = 31 * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(height);
		result = 31 * result + (int) (temp ^ (temp >>> 32));
		return result;
	}

	@Override
	public String toString() {
		// Half sizes and centers are not printed.
		final StringBuffer result = new StringBuffer();
		result.append("[");
		result.append("x=").append(x);
		result.append(", y=").append(y);
		result.append(", width=").append(width);
		result.append(", height=").append(height);
		result.append(", right=").append(right);
		result.append(", bottom=").append(bottom);
		result.append("]");

		return result.toString();
	}


}
