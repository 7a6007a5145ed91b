// Stand-in for the designer's layouters (com.velnonex.research.layouter), which are not in the tree and no registry serves;
// lays an organisation chart out as a tree (the edge runs from superior to subordinate): each node centred over its
// subordinates, roots side by side; many subordinates without subordinates of their own are set in a grid; a
// cluster's nodes are set in a grid inside it and the cluster then placed as one node.
package com.velnonex.research.layouter.orgChart;

import com.velnonex.research.layouter.gridLayouter.GridLayouter;
import com.velnonex.research.layouter.interfaces.AbstractModelAdapter;
import com.velnonex.research.layouter.interfaces.EdgeInterface;
import com.velnonex.research.layouter.interfaces.NodeInterface;
import com.velnonex.research.layouter.interfaces.OrgChartNodeInterface;
import java.awt.Dimension;
import java.awt.Point;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class OrgChartLayouter {
    private static final int MARGIN = 20;
    private final boolean topDown;
    private final int nodeDistance;
    private final int levelDistance;
    private final boolean centerParents;
    private final boolean gridLeaves;
    private final boolean rectifyEdges;
    private final int clusterPadding;
    private final int leavesPerRow;
    private final float clusterAspectRatio;

    private final Map<NodeInterface, List<NodeInterface>> kids = new LinkedHashMap<>();
    private final Map<NodeInterface, List<NodeInterface>> clusterNodes = new HashMap<>();
    private final Map<NodeInterface, Integer> subtreeBreadth = new HashMap<>();

    public OrgChartLayouter(boolean topDown, int nodeDistance, int levelDistance, boolean centerParents, boolean gridLeaves,
            boolean rectifyEdges, int clusterPadding, int leavesPerRow, float clusterAspectRatio) {
        this.topDown = topDown;
        this.nodeDistance = nodeDistance;
        this.levelDistance = levelDistance;
        this.centerParents = centerParents;
        this.gridLeaves = gridLeaves;
        this.rectifyEdges = rectifyEdges;
        this.clusterPadding = clusterPadding;
        this.leavesPerRow = Math.max(1, leavesPerRow);
        this.clusterAspectRatio = clusterAspectRatio <= 0 ? 1f : clusterAspectRatio;
    }

    public void layoutModel(AbstractModelAdapter model) throws Exception {
        kids.clear();
        clusterNodes.clear();
        subtreeBreadth.clear();
        List<NodeInterface> nodes = model.getNodes();
        Set<NodeInterface> inCluster = new HashSet<>();
        for (NodeInterface n : nodes) {
            if (n instanceof OrgChartNodeInterface && ((OrgChartNodeInterface) n).isCluster()) {
                List<NodeInterface> inside = new ArrayList<>();
                for (NodeInterface c : ((OrgChartNodeInterface) n).getContainedNodes()) if (nodes.contains(c) && !c.equals(n)) inside.add(c);
                clusterNodes.put(n, inside);
                inCluster.addAll(inside);
            }
        }
        List<NodeInterface> treeNodes = new ArrayList<>();
        for (NodeInterface n : nodes) if (!inCluster.contains(n)) treeNodes.add(n);
        for (NodeInterface n : treeNodes) { kids.put(n, new ArrayList<>()); if (clusterNodes.containsKey(n)) fitCluster(n); }
        Set<NodeInterface> hasParent = new HashSet<>();
        for (EdgeInterface e : model.getEdges()) {
            NodeInterface s = owner(e.getSource(), treeNodes), t = owner(e.getTarget(), treeNodes);
            if (s == null || t == null || s.equals(t) || hasParent.contains(t) || isAncestor(t, s)) continue;
            kids.get(s).add(t);
            hasParent.add(t);
        }
        int across = MARGIN;
        for (NodeInterface root : treeNodes) {
            if (hasParent.contains(root)) continue;
            place(root, across, MARGIN);
            across += subtree(root) + nodeDistance;
        }
        GridLayouter.route(model.getEdges(), rectifyEdges, !topDown);
    }

    private NodeInterface owner(Object end, List<NodeInterface> treeNodes) {
        if (!(end instanceof NodeInterface)) return null;
        if (treeNodes.contains(end)) return (NodeInterface) end;
        for (Map.Entry<NodeInterface, List<NodeInterface>> c : clusterNodes.entrySet()) if (c.getValue().contains(end)) return c.getKey();
        return null;
    }

    private boolean isAncestor(NodeInterface candidate, NodeInterface node) {
        if (candidate.equals(node)) return true;
        for (NodeInterface k : kids.get(candidate)) if (isAncestor(k, node)) return true;
        return false;
    }

    private int ext(NodeInterface n) { Dimension d = n.getSize(); return topDown ? d.width : d.height; }
    private int dep(NodeInterface n) { Dimension d = n.getSize(); return topDown ? d.height : d.width; }

    private void setCenter(NodeInterface n, int across, int along) {
        if (topDown) n.setPos(across, along); else n.setPos(along, across);
    }

    private boolean leafGrid(NodeInterface n) {
        List<NodeInterface> k = kids.get(n);
        if (!gridLeaves || k.size() <= leavesPerRow) return false;
        for (NodeInterface c : k) if (!kids.get(c).isEmpty()) return false;
        return true;
    }

    /** The breadth the node's subtree needs across the levels. */
    private int subtree(NodeInterface n) {
        Integer known = subtreeBreadth.get(n);
        if (known != null) return known;
        List<NodeInterface> k = kids.get(n);
        int children = 0;
        if (leafGrid(n)) {
            int cell = 0;
            for (NodeInterface c : k) cell = Math.max(cell, ext(c));
            children = leavesPerRow * cell + (leavesPerRow - 1) * nodeDistance;
        } else {
            for (NodeInterface c : k) children += subtree(c) + nodeDistance;
            children = Math.max(0, children - nodeDistance);
        }
        int w = Math.max(ext(n), children);
        subtreeBreadth.put(n, w);
        return w;
    }

    private void place(NodeInterface n, int left, int top) {
        int w = subtree(n);
        List<NodeInterface> k = kids.get(n);
        int next = top + dep(n) + levelDistance;
        if (leafGrid(n)) {
            int cell = 0, rowDepth = 0;
            for (NodeInterface c : k) { cell = Math.max(cell, ext(c)); rowDepth = Math.max(rowDepth, dep(c)); }
            for (int i = 0; i < k.size(); i++) {
                int col = i % leavesPerRow, row = i / leavesPerRow;
                setCenter(k.get(i), left + col * (cell + nodeDistance) + cell / 2, next + row * (rowDepth + nodeDistance) + rowDepth / 2);
            }
        } else {
            int children = 0;
            for (NodeInterface c : k) children += subtree(c) + nodeDistance;
            int x = left + Math.max(0, (w - Math.max(0, children - nodeDistance)) / 2);
            for (NodeInterface c : k) { place(c, x, next); x += subtree(c) + nodeDistance; }
        }
        int center = left + w / 2;
        if (!centerParents && !k.isEmpty()) center = left + ext(n) / 2;
        moveTo(n, center, top + dep(n) / 2);
    }

    private void moveTo(NodeInterface n, int across, int along) {
        Point p = n.getPos();
        setCenter(n, across, along);
        Point q = n.getPos();
        List<NodeInterface> inside = clusterNodes.get(n);
        if (inside != null) for (NodeInterface c : inside) { Point r = c.getPos(); c.setPos(r.x + q.x - p.x, r.y + q.y - p.y); }
    }

    /** Sets the cluster's nodes in a grid inside it and sizes the cluster around them. */
    private void fitCluster(NodeInterface cluster) {
        List<NodeInterface> inside = clusterNodes.get(cluster);
        if (inside.isEmpty()) return;
        int cols = Math.max(1, (int) Math.ceil(Math.sqrt(inside.size() * clusterAspectRatio)));
        int cellW = 0, cellH = 0;
        for (NodeInterface c : inside) { cellW = Math.max(cellW, c.getSize().width); cellH = Math.max(cellH, c.getSize().height); }
        int rows = (inside.size() + cols - 1) / cols;
        Point center = cluster.getPos();
        int w = 2 * clusterPadding + cols * cellW + (cols - 1) * nodeDistance;
        int h = 2 * clusterPadding + rows * cellH + (rows - 1) * nodeDistance;
        cluster.setSize(Math.max(w, cluster.getSize().width), Math.max(h, cluster.getSize().height));
        int left = center.x - cluster.getSize().width / 2 + clusterPadding, top = center.y - cluster.getSize().height / 2 + clusterPadding;
        for (int i = 0; i < inside.size(); i++) {
            inside.get(i).setPos(left + (i % cols) * (cellW + nodeDistance) + cellW / 2, top + (i / cols) * (cellH + nodeDistance) + cellH / 2);
        }
    }
}
