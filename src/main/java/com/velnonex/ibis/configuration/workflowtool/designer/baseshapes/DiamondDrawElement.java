package com.velnonex.ibis.configuration.workflowtool.designer.baseshapes;

import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.designer.ExtBounds;

import java.awt.Point;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.Serializable;

/**
 * Abstract class DrawElement for diamond shaped elements.
 */
public abstract class DiamondDrawElement extends Rectangle2D.Double implements DrawElement,
    Cloneable, Serializable {

    /** internal id */
    private static int internalId = 0;
    /** hash code of this instance */
    private int hash;
    /** optional model element value, this objects represented by this element */
    private DrawElementValue drawElementValue;

    /** reusable instance of for iterative calculation of the border line point */
    private Line2D.Double fromToCenterLine = new Line2D.Double();
    /** reusable instance of for iterative calculation of the border line point */
    private Line2D.Double diamondSegmentLine = new Line2D.Double();

    public DiamondDrawElement(Point position, double wh) {
        this(position.getX(), position.getY(), wh);
    }

    public DiamondDrawElement(double x, double y, double wh) {
        this.hash = generateLocalHash();
        // The element is always square, with both sides equal to wh.
        this.setRect(x, y, wh, wh);
    }

    /**
     * returns true, because this draw element should be rendered with a dop
     * shadow layer
     * 
     * @return boolean
     */
    public boolean drawWithDropShadow() {
        return true;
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
            return this.getBounds2D();
        }

        rc.setRect(this.x, this.y, this.width, this.height);
        return rc;
    }

    public ExtBounds getExtBounds() {
        return new ExtBounds(this.x, this.y, this.width, this.height);
    }

    public void setBounds(double x, double y, double w, double h) {
        this.x = x;
        this.y = y;
        this.width = w;
        this.height = h;
    }

    public void setBounds(ExtBounds from) {
        this.setBounds(from.x, from.y, from.width, from.height);
    }

    public void translate(double x, double y) {
        this.x += x;
        this.y += y;
    }

    /**
     * For an diamond, the connection between two lines is calculated: First
     * between a line from the two different points A(x,y) and B(x,y) and
     * second, between line between two points which represent the one of the
     * four line segments of the diamond.
     * 
     * @param ptFrom Point2D
     * @param ptReusable Point2D
     * @return Point
     */
    public Point2D getConnection(Point2D ptFrom, Point2D ptReusable) {
        // This method overwrites the two shared line fields, so one instance must not serve
        // concurrent calls.
        if (ptReusable == null) {
            ptReusable = new Point2D.Double();
        }

        // contains is the bounding rectangle's test, so a point in a corner outside the diamond
        // but inside the box is returned as is.
        if (this.contains(ptFrom)) {
            ptReusable.setLocation(ptFrom);
            return ptReusable;
        }

        double ptFromX = ptFrom.getX();
        double ptFromY = ptFrom.getY();

        // Right and bottom are the last pixel inside the box: x 0 with width 40 gives 39, while
        // the centre is 20.
        double right = this.x + this.width - 1;
        double bottom = this.y + this.height - 1;
        double centerX = this.getCenterX();
        double centerY = this.getCenterY();

        // pick the diamond segment lying in the quadrant of ptFrom
        fromToCenterLine.setLine(ptFromX, ptFromY, centerX, centerY);
        // Points on a centre line count as left or top, since those tests use <=.
        if ((ptFromX <= centerX) && (ptFromY <= centerY)) {
            diamondSegmentLine.setLine(this.x, centerY, centerX, this.y);
        } else if ((ptFromX > centerX) && (ptFromY <= centerY)) {
            diamondSegmentLine.setLine(centerX, this.y, right, centerY);
        } else if ((ptFromX <= centerX) && (ptFromY > centerY)) {
            diamondSegmentLine.setLine(this.x, centerY, centerX, bottom);
        } else {
            diamondSegmentLine.setLine(centerX, bottom, right, centerY);
        }

        // This may return null when the segment from ptFrom to the centre misses the chosen side,
        // is parallel to it, or meets it exactly at an end.
        return getIntersectionPoint(fromToCenterLine, diamondSegmentLine, ptReusable);
    }

    /**
     * calculate the intersection point between to lines
     * 
     * @param line1 Line2D
     * @param line2 Line2D
     * @param ptReusable Point2D
     * @return Point2D
     */
    private static Point2D getIntersectionPoint(Line2D.Double line1, Line2D.Double line2,
        Point2D ptReusable) {
        // Disjoint segments give null before any arithmetic, and ptReusable is then left
        // unchanged.
        if (!line1.intersectsLine(line2)) {
            return null;
        }

        if (ptReusable == null) {
            ptReusable = new Point2D.Double();
        }

        // Line1 is P + z*R and line2 is Q + u*S, where z is how far along from ptFrom to the
        // centre the crossing lies. For example, (0,0)-(10,0) and (5,-5)-(5,5) give det -100, z
        // 0.5 and the point (5,0).
        double px = line1.getX1();
        double py = line1.getY1();
        double rx = line1.getX2() - px;
        double ry = line1.getY2() - py;
        double qx = line2.getX1();
        double qy = line2.getY1();
        double sx = line2.getX2() - qx;
        double sy = line2.getY2() - qy;

        double det = sx * ry - sy * rx;
        if (det == 0) {
            // lines are parallel
            return null;
        } else {
            double z = (sx * (qy - py) + sy * (px - qx)) / det;
            // A crossing exactly at ptFrom or at the centre is rejected.
            if ((z == 0) || (z == 1))
                return null; // intersection at end point

            double A = px + (z * rx);
            double B = py + (z * ry);

            ptReusable.setLocation(Math.ceil(A), Math.ceil(B));
            return ptReusable;
        }
    }

    private static int generateLocalHash() {
        return DiamondDrawElement.class.hashCode() + internalId++;
    }

    @Override
    public int hashCode() {
        return this.hash;
    }

    @Override
    public boolean equals(Object otherObject) {
        if (otherObject == null) {
            return false;
        }

        // Any object with a matching hashCode is equal, whatever its type.
        return (this.hash == otherObject.hashCode());
    }

    @Override
    public String toString() {
        return this.getClass() + "[" + this.getBounds() + "]@" + this.hashCode();
    }

    @Override
    public Object clone() {
        DiamondDrawElement obj = (DiamondDrawElement) super.clone();
        // A clone gets a fresh identity and its own copy of the value.
        obj.hash = generateLocalHash();
        obj.drawElementValue = this.drawElementValue != null ? (DrawElementValue) this.drawElementValue
            .clone() : null;
        return obj;
    }
}
