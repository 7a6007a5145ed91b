/*
 * Arrowhead variant that draws a diamond with its tip at the origin and its body trailing back
 * along the connection line. Its size comes from a fixed 16-pixel length rather than the length
 * given to the ArrowHead constructor. The inherited getArrow still builds and caches one shape per
 * direction.
 */
package com.velnonex.ibis.configuration.workflowtool.designer.baseshapes;

import java.awt.Shape;
import java.awt.geom.GeneralPath;

public class DiamondArrowHead extends ArrowHead {

    @Override
    protected Shape createArrowHead(Direction direction) {
        final float arrowLength = 16f;
        // Half length 8 places the side corners midway, and subtracting 3 pulls them in, so the
        // diamond is 16 long and 10 wide.
        float arrowHalfwayWidth = 0.5f * arrowLength;
        GeneralPath path = new GeneralPath();
        switch (direction) {
            case SOUTH:
                // SOUTH runs from the tip (0,0) via (5,-8), (0,-16) and (-5,-8); the other cases
                // rotate these same four points.
                path.moveTo(0.0f, 0.0f);
                path.lineTo(arrowHalfwayWidth - 3, -arrowHalfwayWidth);
                path.lineTo(0, -arrowLength);
                path.lineTo(-arrowHalfwayWidth + 3, -arrowHalfwayWidth);
                path.closePath();
                break;
            case NORTH:
                path.moveTo(0.0f, 0.0f);
                path.lineTo(-arrowHalfwayWidth + 3, arrowHalfwayWidth);
                path.lineTo(0, arrowLength);
                path.lineTo(arrowHalfwayWidth - 3, arrowHalfwayWidth);
                path.closePath();
                break;
            case WEST:
                path.moveTo(0.0f, 0.0f);
                path.lineTo(arrowHalfwayWidth, arrowHalfwayWidth - 3);
                path.lineTo(arrowLength, 0);
                path.lineTo(arrowHalfwayWidth, -arrowHalfwayWidth + 3);
                path.closePath();
                break;
            case EAST:
                path.moveTo(0.0f, 0.0f);
                path.lineTo(-arrowHalfwayWidth, -arrowHalfwayWidth + 3);
                path.lineTo(-arrowLength, 0);
                path.lineTo(-arrowHalfwayWidth, arrowHalfwayWidth - 3);
                path.closePath();
                break;
        }
        return path;
    }

}
