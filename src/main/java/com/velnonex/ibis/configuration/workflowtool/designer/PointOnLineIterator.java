package com.velnonex.ibis.configuration.workflowtool.designer;

import java.awt.geom.Point2D;
import java.util.Iterator;

/**
 * Steps through the integer points of a line from start to end, both ends included, using
 * Bresenham's algorithm. It is its own iterator, so it can be walked only once.
 */
public class PointOnLineIterator implements Iterator<Point2D>, Iterable<Point2D>{
	
	private int e, i, inc1, inc2, dx, dy,incx, incy, x, y;
	private boolean firstDone = false;
	
	
	/**
	 * The same instance is returned by every next(); copy it to keep a point.
	 */
	private Point2D pt = new Point2D.Double();
	
	/**
	 * Calculates the points between fromPt and toPt
	 * @param fromPt
	 * @param toPt
	 */
	public PointOnLineIterator(Point2D fromPt, Point2D toPt) {
		// Coordinates are truncated to int.
		int x1 = (int)fromPt.getX();
		int y1 = (int)fromPt.getY();
		int x2 = (int)toPt.getX();
		int y2 = (int)toPt.getY();
		i = 0;
		/* ensure that deltas are positive */
		dx = x2-x1;
		dy = y2-y1;
		
		if (dx<0) {
			dx = -dx;
		}
		if (dy<0) {
			dy = -dy;
		}
		/* determine direction of line */
		incx = 1;
		if (x2<x1) {
			incx = -1;
		}
		incy = 1;
		if (y2<y1) {
			incy = -1;
		}
		/* begin at startup point */
		x = x1;
		y = y1;
	}
	
	/**
	 * Example (0,0) to (3,1): dx=3, dy=1, e=-1, inc1=-4, inc2=2, giving (0,0), (1,0), (2,1),
	 * (3,1).
	 */
	private void evalFirstPoint(){
		/* initialize error term and increments depending on the dominant axis */
		if (dx>dy) {
			e = 2*dy-dx;
			inc1 = 2*(dy-dx);
			inc2 = 2*dy;
		}
		else {
			e = 2*dx-dy;
			inc1 = 2*(dx-dy);
			inc2 = 2*dx;
		}	
	}
	
	private boolean evalNextPoint(){
		i++;
		if (dx>dy) {
			if (e >= 0) {
				y += incy;
				e += inc1;
			}
			else
				e += inc2;
			x += incx;
			// Gives dx+1 points along the dominant axis; a zero-length line gives one point.
			return (i <= dx);
		} else {
			if (e >=0) {
				x += incx;
				e += inc1;
			}
			else
				e += inc2;
			y += incy;
			return (i <= dy);
		}		
	}


	@Override
	public boolean hasNext() {
		// hasNext moves to the next point, so calling it twice skips a point and next returns the
		// point computed by the last call.
		if(firstDone){
			return evalNextPoint();
		}else{
			firstDone = true;
			evalFirstPoint();
			return true;
		}
	}

	@Override
	public Point2D next() {
		pt.setLocation(x, y);		
		return pt;
	}

	@Override
	public void remove() {		
	}

	@Override
	public Iterator<Point2D> iterator() {
		return this;
	}
}
