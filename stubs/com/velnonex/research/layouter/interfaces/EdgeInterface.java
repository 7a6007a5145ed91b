// Stand-in for the designer's layouters (com.velnonex.research.layouter), which are not in the tree and no registry serves;
// an edge of a diagram between two objects, with the points it is routed through.
package com.velnonex.research.layouter.interfaces;

import java.awt.Point;
import java.util.List;

public interface EdgeInterface extends ObjectInterface {
    ObjectInterface getSource();
    ObjectInterface getTarget();
    void clearRoutingPoints();
    List<Point> getRoutingPoints();
    void setRoutingPoints(List<Point> routingPoints);
}
