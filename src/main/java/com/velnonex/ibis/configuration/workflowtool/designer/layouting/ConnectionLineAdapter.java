/*
 * Adapts one ConnectionLine in a DrawModel to the layouter's edge interface. Source and target are
 * read by wrapping the line's endpoints through createDrawElementAdapter, which subclasses supply,
 * and are written from either another connection line adapter or a draw element adapter. Routing
 * points map onto the line's junctures: setRoutingPoints extends them to the border points of
 * source and target and marks the line manually modified, while clearRoutingPoints resets it to
 * two center points and clears the flag. Equality and hash come from the wrapped line, so adapters
 * for the same line match in collections.
 */
package com.velnonex.ibis.configuration.workflowtool.designer.layouting;

import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawModel;
import com.velnonex.ibis.configuration.workflowtool.designer.MathUtil;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.Frames;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.ModuleTransition;
import com.velnonex.research.layouter.interfaces.AbstractEdgeAdapter;
import com.velnonex.research.layouter.interfaces.ObjectInterface;

import java.awt.Point;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class ConnectionLineAdapter extends AbstractEdgeAdapter
{
    private final DrawModel drawModel;
    private final ConnectionLine connectionLine;

    public ConnectionLineAdapter(DrawModel drawModel, ConnectionLine connectionLine)
    {
        this.drawModel = drawModel;
        this.connectionLine = connectionLine;
    }

    public ConnectionLine getConnectionLine()
    {
        return connectionLine;
    }

    public DrawModel getDrawModel()
    {
        return drawModel;
    }

    /**
     * A new adapter is made on each call; comparisons therefore rely on the adapters' equals
     * rather than identity.
     */
    public ObjectInterface getSourceInternal()
    {
        return createDrawElementAdapter(connectionLine.getSource());
    }

    public void setSourceInternal(ObjectInterface objectInterface)
    {
        // The two checks are independent; any other ObjectInterface type is ignored and the
        // current source is kept.
        if (objectInterface instanceof ConnectionLineAdapter)
        {
            connectionLine.setAsSource(((ConnectionLineAdapter) objectInterface).getConnectionLine());
        }
        
        // A module transition is never attached to a frame; such a call leaves the source
        // unchanged.
        if (objectInterface instanceof DrawElementAdapter && !isModuleTransitionAndFrame((DrawElementAdapter) objectInterface))
        {
            connectionLine.setAsSource(((DrawElementAdapter) objectInterface).getDrawElement());
        }
    }
    
    public ObjectInterface getTargetInternal()
    {
        return createDrawElementAdapter(connectionLine.getTarget());
    }

    public void setTargetInternal(ObjectInterface objectInterface)
    {
        // Same rules as setSourceInternal, applied to the target.
        if (objectInterface instanceof ConnectionLineAdapter)
        {
            connectionLine.setAsTarget(((ConnectionLineAdapter) objectInterface).getConnectionLine());
        }

        if (objectInterface instanceof DrawElementAdapter && !isModuleTransitionAndFrame((DrawElementAdapter) objectInterface))
        {
            connectionLine.setAsTarget(((DrawElementAdapter) objectInterface).getDrawElement());
        }
    }
    
    // module transitions are never attached to frames
    private boolean isModuleTransitionAndFrame(DrawElementAdapter objectInterface) {
    	return (connectionLine instanceof ModuleTransition  &&  objectInterface.getDrawElement() instanceof Frames);
    }

    /**
     * @param drawElement
     * @return the appropriate adapter for the given draw element
     */
    public abstract ObjectInterface createDrawElementAdapter(DrawElement drawElement);

    /**
     * Implementation of this method should remove all routing points on the underlying
     * diagram element.<br>
     * Typically there should be only the source and target endpoints afterwards.
     */
    public void clearRoutingPoints()
    {
        connectionLine.setManuallyModified(false);
        // Reduces the line to exactly two points, at the centers of source and target; clearing
        // the junctures makes getRoutingPoints fall back to the first and last points afterwards.
        connectionLine.allocate(2);
        connectionLine.setPN(0, connectionLine.getSource().getCenter(null));
        connectionLine.setPN(1, connectionLine.getTarget().getCenter(null));
        connectionLine.getJunctures().clear();
    }

    /**
     * Returns the routing points of the underlying diagram element.
     * <p/>
     * If the connection line has no junctures, its first and last points are added and returned.
     *
     * @return the points, never <code>null</code>
     */
    public List<Point> getRoutingPoints()
    {
        // When there are no junctures, the first and last points are added to the collection
        // returned by getJunctures; the result is always a fresh ArrayList copy.
        Collection<Point> junctures = connectionLine.getJunctures();
        if (junctures.isEmpty()) {
        	junctures.add(createPoint(connectionLine.getFirstPt()));
        	junctures.add(createPoint(connectionLine.getLastPt()));
        }
        return new ArrayList<Point>(junctures);
    }

    /**
     * Implementation of this method should set the internal routing points on the underlying
     * diagram element.
     * <p/>
     * The startpoint and endpoint must not be set.
     */
    public void setRoutingPoints(List<Point> routingPoints)
    {
        ArrayList<Point> newJunctures = null;
        // A null or empty list leaves newJunctures null, so the line's junctures are set to null
        // and the manual flag is left untouched.
        if (routingPoints != null  &&  !routingPoints.isEmpty()) {

        	connectionLine.setManuallyModified(true);

        	try {
	    		Point2D firstRoutingPt = routingPoints.get(0);
	    		Point2D lastRoutingPt = routingPoints.get(routingPoints.size()-1);
	    		// Border points of source and target toward the first and last routing points;
	    		// each is prepended or appended only when it differs from that routing point, so
	    		// no point is doubled.
	    		Point2D sourceBorderPt = connectionLine.getSource().getConnection(firstRoutingPt, null);
	    		Point2D targetBorderPt = connectionLine.getTarget().getConnection(lastRoutingPt, null);
	    		newJunctures = new ArrayList<Point>();
	    		if (!sourceBorderPt.equals(firstRoutingPt)) {
	    			newJunctures.add(createPoint(sourceBorderPt));
	    		}
	    		for (Point p : routingPoints) {
	    			newJunctures.add(p);
	    		}
	    		if (!targetBorderPt.equals(lastRoutingPt)) {
	    			newJunctures.add(createPoint(targetBorderPt));
	    		}
        	}
        	catch (Exception ex) {
        		// Any failure while computing border points drops all junctures, though the line
        		// has already been flagged as manually modified.
        		newJunctures = null;
        	}
        }

        // With exactly two points, a third is inserted between them from MathUtil.computeMid of
        // their x and y values, truncated to int.
        if (newJunctures != null  &&  newJunctures.size() == 2) {
        	// possibly vertical or horizontal edge with no routing points
			double x = MathUtil.computeMid(newJunctures.get(0).getX(), newJunctures.get(1).getX());
			double y = MathUtil.computeMid(newJunctures.get(0).getY(), newJunctures.get(1).getY());
			newJunctures.add(1, new Point((int)x, (int)y));
        }
        connectionLine.setJunctures(newJunctures);
    }

    // internal helper method
    private Point createPoint(Point2D point2D)
    {
        // Casts truncate toward zero: (3.7, -2.5) becomes (3, -2).
        return new Point((int) point2D.getX(), (int) point2D.getY());
    }

    /**
     * Two adapters are equal when they wrap equal connection lines, whatever their model or
     * subclass.
     */
    public boolean equals(Object o)
    {
        if (this == o)
            return true;

        if (o instanceof ConnectionLineAdapter)
        {
            ConnectionLineAdapter that = (ConnectionLineAdapter) o;
            return connectionLine.equals(that.connectionLine);
        }

        return false;
    }

    public int hashCode()
    {
        return connectionLine.hashCode();
    }
}
