package com.velnonex.ibis.configuration.workflowtool.designer.baseshapes;

import java.awt.Shape;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;

/**
 * arrowhead class to create an arrow that fits the direction of the connection
 * line
 * 
 */
public class ArrowHead {

    /**
     * arrowhead direction
     */
    public enum Direction {
        NORTH, EAST, SOUTH, WEST
    }

    /** NO_ARROW */
    public static final int NO_ARROW = 0;
    /** SOLID_ARROW */
    public static final int SOLID_ARROW = 1;
    /** OUTLINE_ARROW */
    public static final int OUTLINE_ARROW = 2;
    /** SIMPLE_ARROW */
    public static final int SIMPLE_ARROW = 3;
    /** CIRCLED_ARROW */
    public static final int CIRCLED_ARROW = 4;

    /**
     * Shapes are built lazily, one per direction, on the first getArrow call and then reused.
     * Changing arrowLength afterwards does not affect a shape that is already cached.
     */
    protected Shape northArrow;
    protected Shape eastArrow;
    protected Shape southArrow;
    protected Shape westArrow;

    /**
     * length of the arrowhead in pixels, measured from its tip
     */
    protected float arrowLength = 13;

    /**
     * default ctor
     */
    public ArrowHead() {
        this(13f);
    }

    /**
     * ctor
     * 
     * @param arrowLength float
     */
    public ArrowHead(float arrowLength) {
        this.arrowLength = arrowLength;
    }

    /**
     * returns the requested arrowhead initiliase it if necessary
     * 
     * @param arrowDirection Direction
     * @return Shape
     */
    public Shape getArrow(Direction arrowDirection) {
        if (arrowDirection == Direction.EAST) {
            if (eastArrow == null)
                eastArrow = createArrowHead(Direction.EAST);
            return eastArrow;
        } else if (arrowDirection == Direction.WEST) {
            if (westArrow == null)
                westArrow = createArrowHead(Direction.WEST);
            return westArrow;
        } else if (arrowDirection == Direction.SOUTH) {
            if (southArrow == null)
                southArrow = createArrowHead(Direction.SOUTH);
            return southArrow;
        } else {
            // Any value not matched above, including null, yields the north arrow.
            if (northArrow == null)
                northArrow = createArrowHead(Direction.NORTH);
            return northArrow;
        }
    }

    /**
     * creates a new and filled triangular arrowhead
     * 
     * @param direction Direction
     * @return Shape
     */
    protected Shape createArrowHead(Direction direction) {
        // Every shape has its tip at the origin and its base one arrowLength behind it, and it is
        // as wide as it is long. A length of 13 gives a base from -6.5 to 6.5.
        float arrowHalfwayWidth = 0.5f * arrowLength;
        GeneralPath path = new GeneralPath();
        switch (direction) {
            case SOUTH:
                // Screen y grows downward, so a base at negative y puts the tip below it and the
                // arrow points south.
                path.moveTo(0.0f, 0.0f);
                path.lineTo(arrowHalfwayWidth, -arrowLength);
                path.lineTo(-arrowHalfwayWidth, -arrowLength);
                path.closePath();
                break;
            case NORTH:
                path.moveTo(0.0f, 0.0f);
                path.lineTo(-arrowHalfwayWidth, arrowLength);
                path.lineTo(arrowHalfwayWidth, arrowLength);
                path.closePath();
                break;
            case WEST:
                path.moveTo(0.0f, 0.0f);
                path.lineTo(arrowLength, arrowHalfwayWidth);
                path.lineTo(arrowLength, -arrowHalfwayWidth);
                path.closePath();
                break;
            case EAST:
                path.moveTo(0.0f, 0.0f);
                path.lineTo(-arrowLength, -arrowHalfwayWidth);
                path.lineTo(-arrowLength, arrowHalfwayWidth);
                path.closePath();
                break;
        }
        return path;
    }

    /**
     * get the direction of the arrowhead by comparing the next edge point with
     * the input point
     * 
     * @param nextOuterPoint Point2D
     * @param modulePoint Point2D
     * @return Direction
     */
    public static Direction getArrowDirection(Point2D nextOuterPoint, Point2D modulePoint) {
        // The horizontal difference is checked first, so any diagonal step gives EAST or WEST.
        // EAST means the next point lies left of the module point, so the line arrives moving
        // right. Identical points fall through to NORTH.
        if (nextOuterPoint.getX() < modulePoint.getX())
            return Direction.EAST;
        else if (nextOuterPoint.getX() > modulePoint.getX())
            return Direction.WEST;
        else if (nextOuterPoint.getY() < modulePoint.getY())
            return Direction.SOUTH;
        else
            return Direction.NORTH;
    }
}
