// Stand-in for the designer's layouters (com.velnonex.research.layouter), which are not in the tree and no registry serves;
// makes room for a node just put into a flow: every other node whose left edge lies at or right of the selected
// node's left edge, and the bends of the edges there, move right by the space asked for.
package com.velnonex.research.layouter.freeSpace;

import com.velnonex.research.layouter.interfaces.AbstractModelAdapter;
import com.velnonex.research.layouter.interfaces.EdgeInterface;
import com.velnonex.research.layouter.interfaces.NodeInterface;
import java.awt.Point;
import java.util.ArrayList;
import java.util.List;

public class FreeSpaceLayouter {
    private NodeInterface selectedNode;
    private int spaceToFree;

    public void setSelectedNode(NodeInterface selectedNode) { this.selectedNode = selectedNode; }
    public void setSpaceToFree(int spaceToFree) { this.spaceToFree = spaceToFree; }

    public void layoutModel(AbstractModelAdapter model) throws Exception {
        if (selectedNode == null) throw new IllegalStateException("No selected node to free space for");
        int threshold = selectedNode.getPos().x - selectedNode.getSize().width / 2;
        for (NodeInterface node : model.getNodes()) {
            if (node.equals(selectedNode)) continue;
            Point p = node.getPos();
            if (p.x - node.getSize().width / 2 >= threshold) node.setPos(p.x + spaceToFree, p.y);
        }
        for (EdgeInterface edge : model.getEdges()) {
            List<Point> points = edge.getRoutingPoints();
            List<Point> moved = new ArrayList<>(points.size());
            boolean changed = false;
            for (Point p : points) {
                if (p.x >= threshold) { moved.add(new Point(p.x + spaceToFree, p.y)); changed = true; }
                else moved.add(p);
            }
            if (changed && points.size() > 2) edge.setRoutingPoints(moved.subList(1, moved.size() - 1));
        }
    }
}
