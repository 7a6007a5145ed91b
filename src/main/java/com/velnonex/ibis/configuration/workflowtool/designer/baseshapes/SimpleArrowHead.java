/*
 * Draws a simple open arrow head as two strokes meeting at the origin, which is the tip. The arms
 * are 11 units long along the pointing axis and spread 5.5 units to each side.
 */
package com.velnonex.ibis.configuration.workflowtool.designer.baseshapes;

import java.awt.Shape;
import java.awt.geom.GeneralPath;

public class SimpleArrowHead extends ArrowHead {
    @Override
    protected Shape createArrowHead(Direction basicArrowHeadDirection) {
        float arrowLength = 11;
        // Half of the 11-unit length gives 5.5, so the two arm ends are 11 units apart across the
        // axis.
        float arrowHalfwayWidth = arrowLength * 0.5f;
        GeneralPath path = new GeneralPath();

        // Each case starts at one arm end, goes to the tip at (0,0) and out to the other arm end,
        // leaving the path open. For NORTH the arm ends sit 11 units down at x = -5.5 and 5.5, so
        // the tip points up in the usual y-down coordinates.
        switch(basicArrowHeadDirection) {
        	case NORTH:
            	
        		path.moveTo(-arrowHalfwayWidth, arrowLength);
        		path.lineTo(0, 0);
        		path.lineTo(arrowHalfwayWidth, arrowLength);
        		
        		break;
        	case EAST:

                path.moveTo(-arrowLength, -arrowHalfwayWidth);
                path.lineTo(0, 0);
                path.lineTo(-arrowLength, arrowHalfwayWidth);
                
                break;
        	case SOUTH:

        		path.moveTo(arrowHalfwayWidth, -arrowLength);
        		path.lineTo(0, 0);
        		path.lineTo(-arrowHalfwayWidth, -arrowLength);
        		
        		break;
        	case WEST:
                path.moveTo(arrowLength, arrowHalfwayWidth);
                path.lineTo(0, 0);
                path.lineTo(arrowLength, -arrowHalfwayWidth);
                
                break;
        	default:
        		// other directions produce an empty path
        		break;
        }

        return path;
    }
}
