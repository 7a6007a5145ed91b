/*
 * Decides which diagram nodes a pool, a lane or the area outside all pools directly holds, by
 * testing each node's center point against the cluster's area and against its lanes.
 * getContainedNodes builds the direct contents from the cluster's own lanes and the model's node
 * list. getNodesOfContainedProcess walks that result recursively and replaces every nested cluster
 * by its own contents, so only non-cluster nodes remain.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.validation.adaptors.nodes;

import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.PoolableDrawElement;
import com.velnonex.ibis.configuration.workflowtool.bpd.validation.adaptors.ModelAdaptor;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;

import java.awt.geom.Point2D;
import java.util.LinkedList;
import java.util.List;

/**
 * A node that holds other nodes by placement: a pool or a lane holds its lanes and the nodes
 * whose center lies inside it but not inside one of its lanes. Without adaptee it stands for the
 * area outside all pools (the global pool) and holds the nodes that lie in no pool.
 */
public abstract class ClusterAdaptor extends NodeAdaptor {

    protected ClusterAdaptor(DrawElement adaptee, ModelAdaptor model) {
        super(adaptee, model);
    }

    public boolean isNull() {
        return getAdaptee() == null;
    }

    /** @return the nodes directly inside this cluster, its lanes included */
    public List<NodeAdaptor> getContainedNodes() {
        List<NodeAdaptor> result = new LinkedList<NodeAdaptor>();
        // Without an adaptee there are no lanes to list; otherwise the adaptee must be a
        // PoolableDrawElement, or the cast fails.
        List<? extends DrawElement> lanes = isNull() ? new LinkedList<DrawElement>()
                : ((PoolableDrawElement) getAdaptee()).getPoolLanes();
        for (DrawElement lane : lanes) {
            result.add(NodeAdaptor.adapt(lane, model));
        }
        for (NodeAdaptor node : model.getNodes()) {
            // Lanes and pools are skipped here because lanes come from the adaptee's own list
            // above; a node without an adaptee has no center to test.
            if (node.isLaneOrPool() || node.getAdaptee() == null) {
                continue;
            }
            Point2D center = node.getAdaptee().getCenter(null);
            if (isNull()) {
                // For the global pool, a node counts when no pool element lies at its center.
                if (model.getPoolElementAt(center) == null) {
                    result.add(node);
                }
            } else if (getAdaptee().contains(center) && !insideOneOf(lanes, center)) {
                result.add(node);
            }
        }
        return result;
    }

    private static boolean insideOneOf(List<? extends DrawElement> elements, Point2D point) {
        for (DrawElement element : elements) {
            if (element.contains(point)) {
                return true;
            }
        }
        return false;
    }

    /** @return the flow objects of the process in this cluster, nested clusters resolved */
    public List<NodeAdaptor> getNodesOfContainedProcess() {
        List<NodeAdaptor> result = new LinkedList<NodeAdaptor>();
        for (NodeAdaptor node : getContainedNodes()) {
            // Nested pools and lanes among the contents are flattened into their own nodes; any
            // other node is taken as it is.
            if (node instanceof ClusterAdaptor) {
                result.addAll(((ClusterAdaptor) node).getNodesOfContainedProcess());
            } else {
                result.add(node);
            }
        }
        return result;
    }
}
