/*
 * Arrowhead variant that draws a circle of the given diameter instead of a triangle. The circle's
 * edge touches the origin, and the circle extends back along the line on the side given by the
 * direction. The inherited getArrow still builds and caches one shape per direction.
 */
package com.velnonex.ibis.configuration.workflowtool.designer.baseshapes;

import java.awt.Shape;
import java.awt.geom.Ellipse2D;

public class CircledArrowHead extends ArrowHead {

    private int diameter = 8;

    public CircledArrowHead() {
        this(8);
    }

    public CircledArrowHead(int diameter) {
        this.diameter = diameter;
    }

    @Override
    protected Shape createArrowHead(Direction direction) {
        // Integer division: a diameter of 9 gives radius 4, so the circle sits one pixel
        // off-centre across the line.
        int radius = diameter / 2;
        Shape circle = null;
        switch (direction) {
            case SOUTH:
                circle = new Ellipse2D.Float(-radius, -diameter, diameter, diameter);
                break;
            case NORTH:
                circle = new Ellipse2D.Float(-radius, 0.0f, diameter, diameter);
                break;
            case WEST:
                circle = new Ellipse2D.Float(0.0f, -radius, diameter, diameter);
                break;
            case EAST:
                circle = new Ellipse2D.Float(-diameter, -radius, diameter, diameter);
                break;
        }

        return circle;
    }

}
