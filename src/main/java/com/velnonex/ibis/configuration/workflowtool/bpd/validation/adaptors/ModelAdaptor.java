/*
 * Wraps a DrawModel for validation. Nodes and edges are adapted again from the draw model on every
 * call through AbstractAdaptor's helpers, so each call returns fresh lists and fresh adaptor
 * objects. Pools come from the draw model's Pool elements, plus a global pool for nodes that lie
 * in none. getPoolForNode finds a node's pool by testing which pool shape contains the node's
 * centre.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.validation.adaptors;

import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.Pool;
import com.velnonex.ibis.configuration.workflowtool.bpd.validation.adaptors.edges.EdgeAdaptor;
import com.velnonex.ibis.configuration.workflowtool.bpd.validation.adaptors.edges.SequenceFlowAdaptor;
import com.velnonex.ibis.configuration.workflowtool.bpd.validation.adaptors.nodes.NodeAdaptor;
import com.velnonex.ibis.configuration.workflowtool.bpd.validation.adaptors.nodes.PoolAndLaneAdaptor;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawModel;
import com.velnonex.ibis.configuration.workflowtool.designer.validation.abstractAdaptors.BaseModelAdaptor;

import java.awt.geom.Point2D;
import java.util.LinkedList;
import java.util.List;

/**
 * Adaptor for a BPMN diagram. Every query adapts the draw model's elements anew, so compare
 * results with equals. Elements lying in no pool belong to the global pool (an adaptor without
 * adaptee).
 */
public class ModelAdaptor extends AbstractAdaptor implements BaseModelAdaptor<NodeAdaptor, SequenceFlowAdaptor> {

    private final DrawModel adaptee;

    private final String name;

    public ModelAdaptor(DrawModel adaptee, String name) {
        this.adaptee = adaptee;
        this.name = name;
    }

    public DrawModel getAdaptee() {
        return adaptee;
    }

    public String getName() {
        return name;
    }

    @Override
    public List<NodeAdaptor> getNodes() {
        // Passing this model lets each node adaptor refer back to its model.
        return adaptNodeList(adaptee.getDrawElements(), this);
    }

    public List<EdgeAdaptor> getEdges() {
        return adaptEdgeList(adaptee.getConnectionLines(), this);
    }

    @Override
    public List<SequenceFlowAdaptor> getFlowEdges() {
        // Keeps only the freshly adapted sequence flows; message flows and other edges are
        // dropped.
        List<SequenceFlowAdaptor> flows = new LinkedList<SequenceFlowAdaptor>();
        for (EdgeAdaptor edge : getEdges()) {
            if (edge.isSequenceFlow()) {
                flows.add((SequenceFlowAdaptor) edge);
            }
        }
        return flows;
    }

    /** A collaboration shows its participants as pools. */
    public boolean isColaboration() {
        // True as soon as at least one Pool element exists.
        return !adaptee.getDrawElementsByClass(Pool.class).isEmpty();
    }

    /** @return the pools of the diagram, and the global pool if some node lies in no pool */
    public List<PoolAndLaneAdaptor> getPools() {
        List<PoolAndLaneAdaptor> pools = new LinkedList<PoolAndLaneAdaptor>();
        for (Pool pool : adaptee.getDrawElementsByClass(Pool.class)) {
            pools.add(new PoolAndLaneAdaptor(pool, this));
        }
        // The global pool is added only when it contains nodes, so a diagram whose nodes all lie
        // in pools lists only its real pools.
        PoolAndLaneAdaptor globalPool = PoolAndLaneAdaptor.getGloabalPool(this);
        if (!globalPool.getContainedNodes().isEmpty()) {
            pools.add(globalPool);
        }
        return pools;
    }

    /** @return the first pool with the given name, null if there is none */
    public PoolAndLaneAdaptor getPoolNamed(String poolName) {
        for (PoolAndLaneAdaptor pool : getPools()) {
            // Adaptors for which isNull is true are skipped before their text is read. Names must
            // match exactly.
            if (!pool.isNull() && pool.getText().equals(poolName)) {
                return pool;
            }
        }
        return null;
    }

    /** @return the pool a node lies in (a pool is its own pool), the global pool if none */
    public PoolAndLaneAdaptor getPoolForNode(NodeAdaptor node) {
        // A pool node is its own pool, so a pool is never counted as lying in another pool.
        if (node.isPool()) {
            return (PoolAndLaneAdaptor) node;
        }
        // Only the centre point decides: a node whose centre lies in a pool belongs to that pool
        // even if the node overlaps another one. A node without adaptee goes to the global pool.
        Pool pool = node.getAdaptee() == null ? null : getPoolElementAt(node.getAdaptee().getCenter(null));
        return pool == null ? PoolAndLaneAdaptor.getGloabalPool(this) : new PoolAndLaneAdaptor(pool, this);
    }

    /** @return the pool covering the point, null if none does */
    public Pool getPoolElementAt(Point2D point) {
        // Pools are tested in draw model order and the first hit wins, so for overlapping pools
        // the earlier one is returned.
        for (Pool pool : adaptee.getDrawElementsByClass(Pool.class)) {
            if (((DrawElement) pool).contains(point)) {
                return pool;
            }
        }
        return null;
    }
}
