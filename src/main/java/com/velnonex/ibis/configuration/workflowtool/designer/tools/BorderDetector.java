package com.velnonex.ibis.configuration.workflowtool.designer.tools;

import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.ExtBounds;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * A Border Detector supplies useful methods to resize
 * the bounds of a {@link DrawElement}.
 */
public class BorderDetector
{
    /** the border tolerance where the client is in border mode */
    protected static final int CHANGE_SIZE_TOLERANCE = 5;

    /** the width of the dragging area inside the border tolerance of an element */
    protected static final int DRAGGING_TOLERANCE = 10;

    /**
     * a helper field for using the border detector to check the current draw element.
     */
    private static Rectangle2D bounds = null;
    
    /**
     * a helper field for using the border detector to check the current draw element.
     */
    private static Point2D center = null;

    /**
     * a constant, flag for left part of mouse tolerance
     */
    public static final int QUAD_LEFT = 1;

    /**
     * a constant, flag for middle part of mouse tolerance
     */
    public static final int QUAD_MIDDLE = 2;

    /**
     * a constant, flag for right part of mouse tolerance
     */
    public static final int QUAD_RIGHT = 4;

    /**
     * a constant, flag for top part of mouse tolerance
     */
    public static final int QUAD_TOP = 256;

    /**
     * a constant, flag for central part of mouse tolerance
     */
    public static final int QUAD_CENTER = 512;

    /**
     * a constant, flag for bottom part of mouse tolerance
     */
    public static final int QUAD_BOTTOM = 1024;

    /**
     * constant, no border
     */
    public static final int NO_BORDER = QUAD_LEFT & ~QUAD_LEFT;

    /**
     * constant, flag for top left border
     */
    public static final int NW_BORDER = QUAD_LEFT | QUAD_TOP;

    /**
     * constant, flag for top border
     */
    public static final int N_BORDER = QUAD_MIDDLE | QUAD_TOP;

    /**
     * constant, flag for top right border
     */
    public static final int NE_BORDER = QUAD_RIGHT | QUAD_TOP;

    /**
     * constant, flag for left middle border
     */
    public static final int W_BORDER = QUAD_LEFT | QUAD_CENTER;

    /**
     * constant, flag for right middle border
     */
    public static final int E_BORDER = QUAD_RIGHT | QUAD_CENTER;

    /**
     * constant, flag for bottom left border
     */
    public static final int SW_BORDER = QUAD_LEFT | QUAD_BOTTOM;

    /**
     * constant, flag for bottom middle border
     */
    public static final int S_BORDER = QUAD_MIDDLE | QUAD_BOTTOM;

    /**
     * constant, flag for bottom right border
     */
    public static final int SE_BORDER = QUAD_RIGHT | QUAD_BOTTOM;


    /**
     * checks if the given point is in the dragging area of the draw element,
     * 
     * the point has to lie inside the element's bounds shrunk by the change size tolerance,
     * but outside these bounds shrunk further by the dragging tolerance.
     * 
     * @param element
     * @param pt
     *          the position
     * @return true if the point is in the dragging area
     */
    public static boolean isInDraggingArea(DrawElement element, Point2D pt) {

    	// bounds and center are shared static fields reused across calls; shrink changes bounds in
    	// place, so it never holds an element's bounds afterwards.
    	bounds = element.getBounds2D(bounds);

    	// Example: bounds 0,0,100,60 shrink to 5,5,90,50 and then to 15,15,70,30; the point 8,30
    	// lies between the two and returns true.
    	if(bounds.contains(pt)) {

    		// inside the element's bounds, check if outside the tolerances bounds.

    		bounds = shrink(bounds,CHANGE_SIZE_TOLERANCE); // make the bounds smaller

    		if(bounds.contains(pt)) {

    			// Below 30 in width or height the inner rect gets a negative size and contains
    			// nothing, so the whole 5-inset area counts as dragging area.
    			bounds = shrink(bounds,DRAGGING_TOLERANCE); // make the bounds even more smaller

    			// the pt we want to move is not inside this smaller bounds but inside it's bigger bounds
    			if(!bounds.contains(pt)) 
    				return true; // then it should be movable.

    		}

    	}

    	return false;

    }
    
    /**
     * Changes rect itself and returns the same object; the values are truncated to int first.
     */
    private static Rectangle2D shrink(Rectangle2D rect,int value) { // shrink the given rect by the given value on each side
        int newX = (int) rect.getX() + value;
        int newY = (int) rect.getY() + value;
        int newWidth = (int)rect.getWidth() - 2*value;
        int newHeight = (int)rect.getHeight() - 2*value;
        rect.setRect(newX,newY,newWidth,newHeight);
        return rect;
    }

    /**
     * gets the current selected border part for the given element and the position
     * @param element
     * @param pt
     *          the position
     * @return the current selected border part
     */
    public static BorderQuadrant getBorderQuadrant(DrawElement element, Point2D pt)
    {
    	// get the model bounds of the element in draw surface coordinates.
    	bounds = element.getBounds2D(bounds);

    	// get the center of the draw element
    	center = element.getCenter(center);

    	// get the quadrant pt value is located in
    	int quadrant = getQuadrant(bounds, center, pt);

    	// NO_BORDER is 0, because QUAD_LEFT & ~QUAD_LEFT clears the only bit.
    	int borderQuadrantValue = NO_BORDER;

    	// see if the quadrant location is a border
    	if(isBorder(quadrant, N_BORDER))       borderQuadrantValue = N_BORDER;
    	else if(isBorder(quadrant, NW_BORDER)) borderQuadrantValue = NW_BORDER;
    	else if(isBorder(quadrant, NE_BORDER)) borderQuadrantValue = NE_BORDER;
    	else if(isBorder(quadrant, W_BORDER))  borderQuadrantValue = W_BORDER;
    	else if(isBorder(quadrant, E_BORDER))  borderQuadrantValue = E_BORDER;
    	else if(isBorder(quadrant, SW_BORDER)) borderQuadrantValue = SW_BORDER;
    	else if(isBorder(quadrant, S_BORDER))  borderQuadrantValue = S_BORDER;
    	else if(isBorder(quadrant, SE_BORDER)) borderQuadrantValue = SE_BORDER;

    	// Quadrant always holds one horizontal and one vertical flag, so exactly one check
    	// matches; MIDDLE|CENTER matches none and stays NO_BORDER.
    	return new BorderQuadrant(borderQuadrantValue);
    }

    /**
    * @param quadrant
    * @param edge
    * @return true if the given quadrant is a border belonging to the given edge.
    */
    private static boolean isBorder(int quadrant, int edge) {  
    	// True when every bit of quadrant is also set in edge.
    	return (quadrant == (quadrant & edge));
    }

    /**
    * Returns an integer that represents what border or corner of a rectangle the given point is on
    * and which quadrant the point is in. It uses CHANGE_SIZE_TOLERANCE as a boundary for the corners
    * and center.
    * 
    * Because of how OR works, you'll probably need to use isBorder.
    * 
    * @param bounds
    * @param center
    *          center of the bounds
    * @param pt
    *          point we want to know which quadrant its in.
    * @return edge, eg NW_BORDER or W_BORDER or QUAD_MIDDLE | QUAD_CENTER
    */
    private static int getQuadrant(Rectangle2D bounds, Point2D center, Point2D pt) {

        // The horizontal flags (1, 2, 4) and vertical flags (256, 512, 1024) never share bits, so
        // OR of one of each is unique.
        int dir;

        // Example: width 100 and centerX 50 give padx 45, so x below 5 is LEFT, below 95 is
        // MIDDLE, otherwise RIGHT.
        double padx = bounds.getWidth() / 2 - CHANGE_SIZE_TOLERANCE;
        double pady = bounds.getHeight() / 2 - CHANGE_SIZE_TOLERANCE;	

        double x = pt.getX();
        double y = pt.getY();

        double centerX = center.getX();
        double centerY = center.getY();

        // left, right or in the middle?
        if (x < centerX - padx) dir = QUAD_LEFT;
        else if (x < centerX + padx ) dir = QUAD_MIDDLE;
        else dir = QUAD_RIGHT;

        // top, bottom or in the middle?
        if (y < centerY - pady) dir |= QUAD_TOP;
        else if (y < centerY + pady) dir |= QUAD_CENTER;
        else dir |= QUAD_BOTTOM;

        return dir;
    }

    /**
     * @param bounds
     *          the bounds to find the border position in.
     * @param quadrant
     *          the quadrant constant we want to find the border position for.
     * @return the point with x,y border coordinates
     */
    public static Point2D getBorderPoint(ExtBounds bounds, int quadrant) {	
    	// Only the four edge midpoints are handled; corners and every other value return null.
    	if(quadrant == N_BORDER) {
    		return new Point2D.Double(bounds.centerX,bounds.y);

    	} else if(quadrant == S_BORDER) {
    		return new Point2D.Double(bounds.centerX,bounds.bottom);
    	} else if(quadrant == W_BORDER) {
    		return new Point2D.Double(bounds.x,bounds.centerY);

    	} else if(quadrant == E_BORDER) {
    		return new Point2D.Double(bounds.right,bounds.centerY);

    	} else {
    		return null;
    	}   

    }
}
