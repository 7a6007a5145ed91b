// Stand-in for the designer's layouters (com.velnonex.research.layouter), which are not in the tree and no registry serves;
// the layered (Sugiyama) layout: cycles broken, nodes put on layers along the edges (for UML, a generalization puts
// the general class above), crossings reduced by barycentre sweeps, then each layer packed and centred. Layers run
// top-down or left to right.
package com.velnonex.research.layouter.sugiyama;

import com.velnonex.research.layouter.gridLayouter.GridLayouter;
import com.velnonex.research.layouter.interfaces.AbstractModelAdapter;
import com.velnonex.research.layouter.interfaces.EdgeInterface;
import com.velnonex.research.layouter.interfaces.NodeInterface;
import com.velnonex.research.layouter.interfaces.UMLEdgeInterface;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class SugiyamaLayoutAlgorithm {
    private static final int MARGIN = 20;
    private final boolean topDown;
    private final int layerDistance;
    private final int nodeDistance;
    private final boolean centerLayers;
    private final boolean rectifyEdges;
    private final boolean generalizationsUpwards;

    public SugiyamaLayoutAlgorithm(boolean topDown, Properties props) {
        this(topDown, Integer.parseInt(props.getProperty("LayouterXDistance", "50")),
                Integer.parseInt(props.getProperty("LayouterYDistance", "65")),
                !"0".equals(props.getProperty("CenterLayers", "1")),
                "1".equals(props.getProperty("RectifyEdges", "0")),
                !"0".equals(props.getProperty("GeneralizationsUpwards", "1")));
    }

    /** nodeDistance: space between nodes of a layer; layerDistance: space between layers. */
    public SugiyamaLayoutAlgorithm(boolean topDown, int nodeDistance, int layerDistance, boolean centerLayers,
            boolean generalizationsUpwards, boolean rectifyEdges) {
        this.topDown = topDown;
        this.nodeDistance = nodeDistance;
        this.layerDistance = layerDistance;
        this.centerLayers = centerLayers;
        this.generalizationsUpwards = generalizationsUpwards;
        this.rectifyEdges = rectifyEdges;
    }

    public void layoutModel(AbstractModelAdapter model) throws Exception {
        List<NodeInterface> nodes = model.getNodes();
        Map<NodeInterface, Integer> index = new HashMap<>();
        for (int i = 0; i < nodes.size(); i++) index.put(nodes.get(i), i);
        List<int[]> edges = new ArrayList<>();
        for (EdgeInterface e : model.getEdges()) {
            Integer s = index.get(e.getSource()), t = index.get(e.getTarget());
            if (s == null || t == null) continue;
            boolean up = generalizationsUpwards && e instanceof UMLEdgeInterface && ((UMLEdgeInterface) e).isGeneralization();
            edges.add(up ? new int[] {t, s} : new int[] {s, t});
        }
        Layers layers = new Layers(nodes.size(), edges);
        int layerCount = layers.order.size();
        int[] depth = new int[layerCount];      // extent of each layer along the flow
        int[] breadth = new int[layerCount];    // extent of each layer across the flow
        for (int l = 0; l < layerCount; l++) {
            for (int v : layers.order.get(l)) {
                Dimension d = nodes.get(v).getSize();
                depth[l] = Math.max(depth[l], topDown ? d.height : d.width);
                breadth[l] += (topDown ? d.width : d.height) + nodeDistance;
            }
            breadth[l] -= nodeDistance;
        }
        int widest = 0;
        for (int b : breadth) widest = Math.max(widest, b);
        int along = MARGIN;
        for (int l = 0; l < layerCount; l++) {
            int across = MARGIN + (centerLayers ? (widest - breadth[l]) / 2 : 0);
            for (int v : layers.order.get(l)) {
                NodeInterface node = nodes.get(v);
                Dimension d = node.getSize();
                int extent = topDown ? d.width : d.height;
                int center = across + extent / 2;
                int mid = along + depth[l] / 2;
                if (topDown) node.setPos(center, mid); else node.setPos(mid, center);
                across += extent + nodeDistance;
            }
            along += depth[l] + layerDistance;
        }
        GridLayouter.route(model.getEdges(), rectifyEdges, !topDown);
    }
}
