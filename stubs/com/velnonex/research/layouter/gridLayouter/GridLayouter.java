// Stand-in for the designer's layouters (com.velnonex.research.layouter), which are not in the tree and no registry serves;
// lays a flow diagram out on a grid from left to right: each node's column follows from the longest path to it, its
// row keeps chains straight; containers (pools, lanes, sub-processes) are laid out inside first and then placed as
// one block, pools stacked with one width; boundary nodes keep their place on their parent; a row of columns that
// would pass the maximum width wraps below. Edges are routed at right angles or drawn straight.
package com.velnonex.research.layouter.gridLayouter;

import com.velnonex.research.layouter.interfaces.AbstractModelAdapter;
import com.velnonex.research.layouter.interfaces.BPMNEdgeInterface;
import com.velnonex.research.layouter.interfaces.BPMNNodeInterface;
import com.velnonex.research.layouter.interfaces.EdgeInterface;
import com.velnonex.research.layouter.interfaces.NodeInterface;
import com.velnonex.research.layouter.sugiyama.Layers;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class GridLayouter {
    private static final int MARGIN = 20;
    private static final int PADDING = 30;
    private final boolean rectifyEdges;
    private final int maxWidth;
    private final boolean synchronizePools;
    private final int xDistance;
    private final int yDistance;
    private final boolean routeMessageFlows;

    public GridLayouter(Properties props) {
        this("1".equals(props.getProperty("RectifyEdges", "1")),
                Integer.parseInt(props.getProperty("LayouterMaxTWFWidth", "-1")),
                "1".equals(props.getProperty("SynchronizePools", "1")),
                Integer.parseInt(props.getProperty("LayouterXDistanceGrid", "40")),
                Integer.parseInt(props.getProperty("LayouterYDistanceGrid", "40")),
                "1".equals(props.getProperty("LayouterBPMNRouteMessageFlow", "0")));
    }

    public GridLayouter(boolean rectifyEdges, int maxWidth, boolean synchronizePools, int xDistance, int yDistance) {
        this(rectifyEdges, maxWidth, synchronizePools, xDistance, yDistance, false);
    }

    private GridLayouter(boolean rectifyEdges, int maxWidth, boolean synchronizePools, int xDistance, int yDistance, boolean routeMessageFlows) {
        this.rectifyEdges = rectifyEdges;
        this.maxWidth = maxWidth;
        this.synchronizePools = synchronizePools;
        this.xDistance = Math.max(xDistance, 10);
        this.yDistance = Math.max(yDistance, 10);
        this.routeMessageFlows = routeMessageFlows;
    }

    private AbstractModelAdapter model;
    private final Map<NodeInterface, List<NodeInterface>> children = new HashMap<>();

    public void layoutModel(AbstractModelAdapter model) throws Exception {
        this.model = model;
        children.clear();
        List<NodeInterface> nodes = model.getNodes();
        Set<NodeInterface> contained = new HashSet<>();
        Map<NodeInterface, Point> attached = new LinkedHashMap<>();
        Map<NodeInterface, NodeInterface> attachedTo = new HashMap<>();
        List<NodeInterface> all = new ArrayList<>(nodes); // and the lanes, which only their pools list as contained
        for (int i = 0; i < all.size(); i++) {
            NodeInterface node = all.get(i);
            if (!(node instanceof BPMNNodeInterface)) continue;
            BPMNNodeInterface b = (BPMNNodeInterface) node;
            NodeInterface parent = b.isAttatchedTo(model);
            if (parent != null) {
                Point p = node.getPos(), q = parent.getPos();
                attached.put(node, new Point(p.x - q.x, p.y - q.y));
                attachedTo.put(node, parent);
            }
            List<NodeInterface> inside = new ArrayList<>();
            for (NodeInterface c : b.getContainedNodes()) {
                boolean lane = c instanceof BPMNNodeInterface && ((BPMNNodeInterface) c).isLane();
                if ((nodes.contains(c) || lane) && !c.equals(node)) inside.add(c);
                if (lane && !all.contains(c)) all.add(c);
            }
            if (!inside.isEmpty()) { children.put(node, inside); contained.addAll(inside); }
        }
        List<NodeInterface> top = new ArrayList<>();
        for (NodeInterface node : nodes) if (!contained.contains(node) && !attached.containsKey(node)) top.add(node);
        for (List<NodeInterface> inside : children.values()) inside.removeAll(attached.keySet());
        if (!top.isEmpty() && allPools(top)) stack(top, MARGIN, MARGIN);
        else place(top, MARGIN, MARGIN, maxWidth);
        for (Map.Entry<NodeInterface, Point> e : attached.entrySet()) {
            Point q = attachedTo.get(e.getKey()).getPos();
            e.getKey().setPos(q.x + e.getValue().x, q.y + e.getValue().y);
        }
        List<EdgeInterface> flows = new ArrayList<>(), messages = new ArrayList<>();
        for (EdgeInterface e : model.getEdges()) {
            (e instanceof BPMNEdgeInterface && ((BPMNEdgeInterface) e).isMessageFlow() ? messages : flows).add(e);
        }
        route(flows, rectifyEdges);
        route(messages, rectifyEdges && routeMessageFlows);
    }

    private static boolean allPools(List<NodeInterface> nodes) {
        for (NodeInterface n : nodes) if (!(n instanceof BPMNNodeInterface) || !((BPMNNodeInterface) n).isPool()) return false;
        return true;
    }

    private List<NodeInterface> inside(NodeInterface node) {
        List<NodeInterface> list = children.get(node);
        return list == null ? new ArrayList<>() : list;
    }

    /** Lays out a container's inside, then fits the container around it (at left, top). */
    private void layoutContainer(NodeInterface container, int left, int top) {
        List<NodeInterface> inside = inside(container);
        boolean pool = container instanceof BPMNNodeInterface && ((BPMNNodeInterface) container).isPool();
        int header = pool ? PADDING : PADDING / 2;
        if (pool && allLanes(inside)) stack(inside, left + header, top);
        else place(inside, left + (pool ? header : 0) + PADDING / 2, top + header, -1);
        Rectangle box = bounds(inside);
        int width = box.x + box.width + PADDING / 2 - left;
        int height = box.y + box.height + PADDING / 2 - top;
        Dimension size = container.getSize();
        width = Math.max(width, size.width);
        height = Math.max(height, size.height);
        container.setSize(width, height);
        container.setPos(left + width / 2, top + height / 2);
    }

    private static boolean allLanes(List<NodeInterface> nodes) {
        for (NodeInterface n : nodes) if (!(n instanceof BPMNNodeInterface) || !((BPMNNodeInterface) n).isLane()) return false;
        return true;
    }

    /** Pools (or lanes) one below the other, all as wide as the widest. */
    private void stack(List<NodeInterface> blocks, int left, int top) {
        int y = top;
        int width = 0;
        for (NodeInterface block : blocks) {
            layoutContainer(block, left, y);
            y += block.getSize().height + (allLanes(blocks) ? 0 : yDistance);
            width = Math.max(width, block.getSize().width);
        }
        if (!synchronizePools) return;
        for (NodeInterface block : blocks) {
            Dimension size = block.getSize();
            Point pos = block.getPos();
            int oldLeft = pos.x - size.width / 2;
            block.setSize(width, size.height);
            block.setPos(oldLeft + width / 2, pos.y);
        }
    }

    /** Places the blocks on a grid from (left, top); columns wrap below when limit (if > 0) is passed. */
    private void place(List<NodeInterface> blocks, int left, int top, int limit) {
        if (blocks.isEmpty()) return;
        for (NodeInterface block : blocks) if (children.containsKey(block)) layoutContainer(block, 0, 0);
        Map<NodeInterface, Integer> index = new HashMap<>();
        for (int i = 0; i < blocks.size(); i++) index.put(blocks.get(i), i);
        Map<NodeInterface, NodeInterface> owner = new HashMap<>();
        for (NodeInterface block : blocks) own(block, block, owner);
        List<int[]> edges = new ArrayList<>();
        for (EdgeInterface e : model.getEdges()) {
            if (e instanceof BPMNEdgeInterface && (((BPMNEdgeInterface) e).isMessageFlow() || ((BPMNEdgeInterface) e).isAssociation())) continue;
            NodeInterface s = owner.get(e.getSource()), t = owner.get(e.getTarget());
            if (s != null && t != null && !s.equals(t)) edges.add(new int[] {index.get(s), index.get(t)});
        }
        Layers layers = new Layers(blocks.size(), edges);
        int[] row = layers.rows();
        int columns = layers.order.size();
        int rows = 0;
        for (int r : row) rows = Math.max(rows, r + 1);
        int[] colWidth = new int[columns];
        int[] rowHeight = new int[rows];
        for (int v = 0; v < blocks.size(); v++) {
            Dimension d = blocks.get(v).getSize();
            colWidth[layers.layer[v]] = Math.max(colWidth[layers.layer[v]], d.width + 2 * blocks.get(v).getPaddingX());
            rowHeight[row[v]] = Math.max(rowHeight[row[v]], d.height + 2 * blocks.get(v).getPaddingY());
        }
        int bandHeight = yDistance;
        for (int h : rowHeight) bandHeight += h + yDistance;
        int[] colX = new int[columns];
        int[] colY = new int[columns];
        int x = left, y = top;
        for (int c = 0; c < columns; c++) {
            if (limit > 0 && c > 0 && x + colWidth[c] > limit) { x = left; y += bandHeight; }
            colX[c] = x;
            colY[c] = y;
            x += colWidth[c] + xDistance;
        }
        int[] rowY = new int[rows];
        for (int r = 1; r < rows; r++) rowY[r] = rowY[r - 1] + rowHeight[r - 1] + yDistance;
        for (int v = 0; v < blocks.size(); v++) {
            int c = layers.layer[v];
            moveTo(blocks.get(v), colX[c] + colWidth[c] / 2, colY[c] + rowY[row[v]] + rowHeight[row[v]] / 2);
        }
    }

    private void own(NodeInterface node, NodeInterface block, Map<NodeInterface, NodeInterface> owner) {
        owner.put(node, block);
        for (NodeInterface c : inside(node)) own(c, block, owner);
    }

    /** Moves a block's centre to (x, y), taking what it contains along (first, as a pool places its lanes itself). */
    private void moveTo(NodeInterface block, int x, int y) {
        Point p = block.getPos();
        shift(block, x - p.x, y - p.y);
    }

    private void shift(NodeInterface node, int dx, int dy) {
        for (NodeInterface c : inside(node)) shift(c, dx, dy);
        Point p = node.getPos();
        node.setPos(p.x + dx, p.y + dy);
    }

    private static Rectangle bounds(List<NodeInterface> nodes) {
        Rectangle box = null;
        for (NodeInterface n : nodes) {
            Dimension d = n.getSize();
            Point p = n.getPos();
            Rectangle r = new Rectangle(p.x - d.width / 2, p.y - d.height / 2, d.width, d.height);
            box = box == null ? r : box.union(r);
        }
        return box == null ? new Rectangle() : box;
    }

    public static void route(List<EdgeInterface> edges, boolean rectify) {
        route(edges, rectify, true);
    }

    /** Routes each edge between two nodes at right angles (or straight when rectify is off or the ends line up). */
    public static void route(List<EdgeInterface> edges, boolean rectify, boolean leftToRight) {
        for (EdgeInterface e : edges) {
            if (!(e.getSource() instanceof NodeInterface) || !(e.getTarget() instanceof NodeInterface)) continue;
            Point s = ((NodeInterface) e.getSource()).getPos(), t = ((NodeInterface) e.getTarget()).getPos();
            if (!rectify || s.y == t.y || s.x == t.x) {
                e.clearRoutingPoints();
            } else {
                int midX = (s.x + t.x) / 2, midY = (s.y + t.y) / 2;
                e.setRoutingPoints(new ArrayList<>(leftToRight ? Arrays.asList(new Point(midX, s.y), new Point(midX, t.y))
                        : Arrays.asList(new Point(s.x, midY), new Point(t.x, midY))));
            }
        }
    }
}
