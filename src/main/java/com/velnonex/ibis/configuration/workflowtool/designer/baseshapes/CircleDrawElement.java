/*
 * Circle draw element whose frame stays square: each constructor passes one diameter as both width
 * and height, and setBounds widens the smaller side to the larger before passing it to the
 * circular base.
 */
package com.velnonex.ibis.configuration.workflowtool.designer.baseshapes;

import java.awt.Point;
import java.awt.geom.Point2D;

public class CircleDrawElement extends CircularDrawElement {

    public CircleDrawElement(double diameter) {
        this(0.0, 0.0, diameter);
    }

    public CircleDrawElement(Point position, double diameter) {
        super(position, diameter, diameter);
    }

    public CircleDrawElement(double x, double y, double diameter) {
        super(x, y, diameter, diameter);
    }

    @Override
    public String getWorkflowModuleIdentifier() {
        return null;
    }

    @Override
    public void setBounds(double x, double y, double w, double h) {
        // For w=30, h=20, both sides become 30 and x, y are kept, so the circle grows right and
        // down.
        super.setBounds(x, y, (w > h ? w : h), (w > h ? w : h));
    }

    public void setLocation(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public void setLocation(Point2D pt) {
        this.x = pt.getX();
        this.y = pt.getY();
    }
}
