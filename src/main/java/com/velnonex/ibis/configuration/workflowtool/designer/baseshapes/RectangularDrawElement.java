/*
 * Base for rectangular draw elements, built on Rectangle2D.Double with an optional
 * DrawElementValue and a per-instance id that acts as hash code and identity. It offers two
 * border-point lookups. getConnection finds where the line from the centre toward an outside point
 * leaves the box. getBorderPointFromInsidePt projects an inside point straight onto the nearest
 * side. Centres and connection points are rounded up to whole pixels, and clones get a new id and
 * a cloned value.
 */
package com.velnonex.ibis.configuration.workflowtool.designer.baseshapes;

import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.designer.ExtBounds;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.Serializable;

/**
 * Abstract class DrawElement for rectangular elements like rectangle and round
 * rectangle.
 */
public abstract class RectangularDrawElement extends Rectangle2D.Double implements DrawElement,
    Cloneable, Serializable {

    /** internal id */
    private static int internalId = 0;
    /** hash code of this instance */
    private int hash;
    /** optional model element value, this objects represented by this element */
    private DrawElementValue drawElementValue;

    public RectangularDrawElement(Point position, double w, double h) {
        this(position.getX(), position.getY(), w, h);
    }

    public RectangularDrawElement(Point position, Dimension dimension) {
        this(position.getX(), position.getY(), dimension.getWidth(), dimension.getHeight());
    }

    public RectangularDrawElement(double x, double y, double w, double h) {
        // The id is drawn from the shared counter before the frame is set, once per construction.
        this.hash = generateLocalHash();

        this.setRect(x, y, w, h);
    }

    public boolean hasDrawElementValue() {
        return this.drawElementValue != null;
    }

    public void setDrawElementValue(DrawElementValue drawElementValue) {
        this.drawElementValue = drawElementValue;
    }

    public DrawElementValue getDrawElementValue() {
        return this.drawElementValue;
    }

    public void removeDrawElementValue() {
        this.drawElementValue = null;
    }

    public double getCenterX() {
        // Rounded up, so a box at x=0 with width 5 reports a centre x of 3, not 2.5.
        return Math.ceil(super.getCenterX());
    }

    public double getCenterY() {
        return Math.ceil(super.getCenterY());
    }

    public Point2D getCenter(Point2D pt) {
        if (pt == null) {
            pt = new Point2D.Double(this.getCenterX(), this.getCenterY());
        } else {
            pt.setLocation(this.getCenterX(), this.getCenterY());
        }

        return pt;
    }

    public Rectangle2D getBounds2D(Rectangle2D rc) {
        if (rc == null) {
            // With no target rectangle, a newly built bounds rectangle is returned instead.
            return this.getBounds2D();
        }

        rc.setRect(this.x, this.y, this.width, this.height);
        return rc;
    }

    public ExtBounds getExtBounds() {
        return new ExtBounds(this.x, this.y, this.width, this.height);
    }

    public void translate(double x, double y) {
        this.x += x;
        this.y += y;
    }

    /**
     * get the point of the nearest border line of the module to an inputted
     * point, that has to inside the module
     * 
     * @param ptFrom Point2D
     * @return Point2D null
     */
    public Point2D getBorderPointFromInsidePt(Point2D ptFrom) {

        // Perpendicular projections of ptFrom onto the top, right, bottom and left sides, in that
        // order, with right and bottom at x+width and y+height.
        Point2D bp1 = new Point2D.Double(ptFrom.getX(), this.y);
        Point2D bp2 = new Point2D.Double(this.x + this.width, ptFrom.getY());
        Point2D bp3 = new Point2D.Double(ptFrom.getX(), this.y + this.height);
        Point2D bp4 = new Point2D.Double(this.x, ptFrom.getY());

        double distanceP1 = ptFrom.distance(bp1);
        double distanceP2 = ptFrom.distance(bp2);
        double distanceP3 = ptFrom.distance(bp3);
        double distanceP4 = ptFrom.distance(bp4);

        // nearest box edge point
        if (distanceP1 <= distanceP2 && distanceP1 <= distanceP3 && distanceP1 <= distanceP4) {
            return bp1;
        } else if (distanceP2 <= distanceP1 && distanceP2 <= distanceP3 && distanceP2 <= distanceP4) {
            return bp2;
        } else if (distanceP3 <= distanceP1 && distanceP3 <= distanceP2 && distanceP3 <= distanceP4) {
            return bp3;
        } else if (distanceP4 <= distanceP1 && distanceP4 <= distanceP2 && distanceP4 <= distanceP3) {
            return bp4;
        }

        return null;
    }

    /**
     * returns the point, where the connection with a modules border line is
     * intersected.
     * 
     * @param ptFrom Point2D
     * @param ptReusable Point2D
     * @return Point
     */
    public Point2D getConnection(Point2D ptFrom, Point2D ptReusable) {

        if (ptReusable == null) {
            ptReusable = new Point2D.Double();
        }

        // A point inside the box is its own connection point and is copied unchanged.
        if (this.contains(ptFrom)) {
            ptReusable.setLocation(ptFrom);
            return ptReusable;
        }

        double centerX = this.getCenterX();
        double centerY = this.getCenterY();

        double dx = ptFrom.getX() - centerX;
        double dy = ptFrom.getY() - centerY;

        // solve system: <1, m> = a * <dx, dy> (line from center to ptFrom
        // represented as <1, m>) and <0, y[1..2]> + a * <x[1..2], 0>
        // (intersection with box lines)
        double s;
        // s scales the centre-to-point vector until it reaches the left or right side, chosen by
        // the sign of dx; with dx of zero no vertical side is reached, hence infinity.
        if (dx > 0) {
            s = (this.x + this.width - centerX) / dx;
        } else if (dx < 0) {
            s = (this.x - centerX) / dx;
        } else {
            s = java.lang.Double.POSITIVE_INFINITY;
        }

        double t;
        // t does the same for the top or bottom side, chosen by the sign of dy.
        if (dy < 0) {
            t = (this.y - centerY) / dy;
        } else if (dy > 0) {
            t = (this.y + this.height - centerY) / dy;
        } else {
            t = java.lang.Double.POSITIVE_INFINITY;
        }

        // The smaller factor marks the side hit first; box (0,0,100,50), centre (50,25), ptFrom
        // (250,75): s=0.25, t=0.5, so s gives (100,37.5).
        double A = (s < t ? centerX + s * dx : centerX + t * dx), B = (s < t ? centerY + s * dy
                : centerY + t * dy);

        // Rounded up like the centre, so the example above yields (100,38).
        ptReusable.setLocation(Math.ceil(A), Math.ceil(B));
        return ptReusable;
    }

    public void setBounds(double x, double y, double w, double h) {
        this.x = x;
        this.y = y;
        this.width = w;
        this.height = h;
    }

    @Override
    public void setBounds(ExtBounds from) {
        this.setBounds(from.x, from.y, from.width, from.height);
    }

    /**
     * The int fields of java.awt.Rectangle widen to double here.
     */
    public void setBounds(Rectangle from) {
        this.setBounds(from.x, from.y, from.width, from.height);
    }

    public boolean drawWithDropShadow() {
        return true;
    }

    private static int generateLocalHash() {
        // Class hash plus a counter shared by every subclass, so each new instance or clone gets a
        // different id from the previous one.
        return RectangularDrawElement.class.hashCode() + internalId++;
    }

    @Override
    public int hashCode() {
        return this.hash;
    }

    @Override
    public String toString() {
        return this.getClass() + "[" + this.getBounds() + "]@" + this.hashCode();
    }

    @Override
    public boolean equals(Object otherObject) {
        // Equality requires another RectangularDrawElement with the same id, so a clone with its
        // fresh id never equals its source.
        return (otherObject instanceof RectangularDrawElement)
                && (this.hash == otherObject.hashCode());
    }

    @Override
    public Object clone() {
        // super.clone copies the frame; the new id and cloned value keep the copy apart from the
        // original.
        RectangularDrawElement obj = (RectangularDrawElement) super.clone();
        obj.hash = generateLocalHash();
        obj.drawElementValue = this.drawElementValue != null ? (DrawElementValue) this.drawElementValue
            .clone() : null;
        return obj;
    }

}
