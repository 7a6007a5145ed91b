/*
 * Base for elliptical draw elements, keeping the Ellipse2D.Double frame, an optional
 * DrawElementValue and a per-instance id that serves as both hash code and equality key. Centres
 * are rounded up to whole pixels. getConnection uses that centre to find where the line toward an
 * outside point crosses the ellipse outline, and its result is rounded up too. Clones receive a
 * fresh id and a cloned value.
 */
package com.velnonex.ibis.configuration.workflowtool.designer.baseshapes;

import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.designer.ExtBounds;

import java.awt.Point;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.Serializable;

/**
 * Abstract class DrawElement for circular elements like circle and ellipse.
 */
public abstract class CircularDrawElement extends Ellipse2D.Double implements DrawElement,
    Cloneable, Serializable {

    /**
     * Compared against atan2 results to catch exactly vertical lines, where the tangent in the
     * general branch would be unbounded.
     */
    private static final double HALF_PI = Math.PI / 2.0;

    /** internal id */
    private static int internalId = 0;
    /** hash code of this instance */
    private int hash;
    /** optional model element value, this objects represented by this element */
    private DrawElementValue drawElementValue;

    public CircularDrawElement() {
        this(0.0, 0.0, 0.0, 0.0);
    }

    public CircularDrawElement(Point position, double w, double h) {
        this(position.getX(), position.getY(), w, h);
    }

    public CircularDrawElement(double x, double y, double w, double h) {
        // The id is drawn before the frame is set; each construction consumes one value of the
        // shared static counter.
        this.hash = generateLocalHash();
        this.setFrame(x, y, w, h);
    }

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
        // Rounded up, so a frame at x=0 with width 5 reports a centre x of 3, not 2.5.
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
            // With no target rectangle, a newly built bounds rectangle is returned instead of
            // filling one in.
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
     * For an ellipse, the connection between a line from two different points
     * A(x,y) and B(x,y) is calculated.
     * 
     * @param ptFrom Point2D
     * @param ptReusable Point2D
     * @return Point2D connection point
     */
    public Point2D getConnection(Point2D ptFrom, Point2D ptReusable) {
        if (ptReusable == null) {
            ptReusable = new Point2D.Double();
        }

        // A point inside the ellipse is its own connection point and is copied into the reusable
        // point unchanged.
        if (this.contains(ptFrom)) {
            ptReusable.setLocation(ptFrom);
            return ptReusable;
        }

        double centerX = this.getCenterX();
        double centerY = this.getCenterY();
        double dy = ptFrom.getY() - centerY;
        double dx = ptFrom.getX() - centerX;
        // Angle of the line with respect to a horizontal line (y=y1)
        double theta = Math.atan2(dy, dx);
        // Length of the semiaxes
        double rx = Math.ceil(this.width / 2.0);
        // Semi-axes are rounded up like the centre, so the computed point can land up to a pixel
        // outside the exact outline.
        double ry = Math.ceil(this.height / 2.0);

        double A = centerX, B = centerY;
        // Circle case: step one radius along the angle; centre (10,10), radius 5 and theta 0 give
        // (15,10).
        if (rx == ry) {
            A += rx * Math.cos(theta);
            B += ry * Math.sin(theta);
        } else if (Math.abs(theta - HALF_PI) == 0.0) {
            B += ry;
        } else if (Math.abs(theta + HALF_PI) == 0.0) {
            B -= ry;
        } else {
            // Intersects y = m*x with x²/rx² + y²/ry² = 1, giving x = rx*ry / sqrt(ry² + rx²m²);
            // for rx=20, ry=10, theta 0: m=0, n=20, point (cx+20, cy).
            double m = Math.tan(theta);
            double n = (rx * ry) / Math.sqrt(ry * ry + rx * rx * m * m);
            // The formula yields the positive root, so for angles pointing left the x offset is
            // negated; m*n then keeps y on the same line.
            if ((theta > HALF_PI) || (theta < -HALF_PI)) {
                n = -n;
            }
            A += n;
            B += m * n;
        }

        ptReusable.setLocation(Math.ceil(A), Math.ceil(B));
        return ptReusable;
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

    private static int generateLocalHash() {
        // Class hash plus a counter shared by every subclass, so each new instance or clone gets a
        // different id from the previous one.
        return CircularDrawElement.class.hashCode() + internalId++;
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
        if (otherObject == null) {
            return false;
        }

        // Any object whose hashCode equals this id counts as equal; a clone is never equal to its
        // source because it gets a new id.
        return (this.hash == otherObject.hashCode());
    }

    @Override
    public Object clone() {
        // super.clone copies the frame; the new id and cloned value keep the copy apart from the
        // original.
        CircularDrawElement obj = (CircularDrawElement) super.clone();
        obj.hash = generateLocalHash();
        obj.drawElementValue = this.drawElementValue != null ? (DrawElementValue) this.drawElementValue
            .clone() : null;
        return obj;
    }
}
