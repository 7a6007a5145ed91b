/*
 * Adapts a Pool or PoolLane drawing element, or null for a global pool, into a node adaptor for
 * BPD validation. Sequence flows are neither required nor allowed, and message flows and
 * choreography are allowed only when it is a pool. Lanes are picked out of the contained nodes,
 * and the recursive methods walk nested lanes or containers to collect the process nodes inside
 * them.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.validation.adaptors.nodes;

import com.velnonex.ibis.configuration.workflowtool.bpd.model.swimlanes.BPMNSwimlane;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.Pool;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.PoolLane;
import com.velnonex.ibis.configuration.workflowtool.bpd.validation.adaptors.ModelAdaptor;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.ModuleWithSpecificDataElement;

import java.util.LinkedList;
import java.util.List;

public class PoolAndLaneAdaptor extends ClusterAdaptor
    {
    public static boolean canAdapt(DrawElement element)
        {
        // Null is accepted because a null adaptee stands for the global pool.
        return element == null || element instanceof Pool || element instanceof PoolLane;
        }

    public static PoolAndLaneAdaptor getGloabalPool(ModelAdaptor model)
        {
        // The cast picks the protected constructor; a bare null would match both public
        // constructors ambiguously.
        return new PoolAndLaneAdaptor((DrawElement) null, model);
        }

    protected PoolAndLaneAdaptor(DrawElement element, ModelAdaptor model)
        {
        super(element, model);
        }

    public PoolAndLaneAdaptor(Pool node, ModelAdaptor model)
        {
        super(node, model);
        }

    public PoolAndLaneAdaptor(PoolLane lane, ModelAdaptor model)
        {
        super(lane, model);
        }

    @Override
    public boolean isAdaptable(DrawElement node)
        {
        return canAdapt(node);
        }

    @Override
    public BPMNSwimlane getDataObject()
        {
        // Works only when the adaptee implements ModuleWithSpecificDataElement and its data object
        // is a BPMNSwimlane; otherwise the cast throws ClassCastException.
        return (BPMNSwimlane) ((ModuleWithSpecificDataElement) getAdaptee()).getModuleSpecificDataObject();
        }

    @Override
    public boolean isLaneOrPool()
        {
        return true;
        }

    @Override
    public boolean isPool()
        {
        //null represents global pool
        return getAdaptee() == null || getAdaptee() instanceof Pool;
        }

    @Override
    public boolean isLane()
        {
        return getAdaptee() instanceof PoolLane;
        }

    public List<NodeAdaptor> recursivelyGetProcessNodesFromLanes()
        {
        // The nodes directly in this pool or lane, its lanes left out; the nodes in each lane are
        // added from that lane below.
        List<NodeAdaptor> contents = new LinkedList<>(getContainedNodes());
        // Lanes are dropped here and their contents added below. For a pool holding task U and
        // lane L with task T, the result is [U, T] and L itself is left out.
        contents.removeAll(getLanes());
        for (PoolAndLaneAdaptor lane : getLanes())
            contents.addAll(lane.recursivelyGetProcessNodesFromLanes());
        return contents;
        }

    public List<PoolAndLaneAdaptor> getLanes()
        {
        if (isNull())
            return new LinkedList<>();
        List<PoolAndLaneAdaptor> lanes = new LinkedList<PoolAndLaneAdaptor>();
        for (NodeAdaptor node : getContainedNodes())
            {
            // The cast relies on every node that reports isLane() being a PoolAndLaneAdaptor.
            if (node.isLane())
                lanes.add((PoolAndLaneAdaptor) node);
            }
        return lanes;
        }

    @Override
    public List<NodeAdaptor> getNodesOfContainedProcess()
        {
        List<NodeAdaptor> nodes = new LinkedList<NodeAdaptor>();
        for (NodeAdaptor node : getContainedNodes())
            {
            // Unlike the lane-only walk, this descends into any nested pool or lane and leaves the
            // container adaptors out of the result.
            if (!node.isLaneOrPool())
                nodes.add(node);
            else
                nodes.addAll(((PoolAndLaneAdaptor) node).getNodesOfContainedProcess());
            }
        return nodes;
        }

    @Override
    public boolean shouldHaveIncommingSequenceFlow()
        {
        // A pool or lane is a container, so validation must never ask for sequence flows on it.
        return false;
        }

    @Override
    public boolean shouldHaveOutgoingSequenceFlow()
        {
        return false;
        }

    @Override
    public boolean mayHaveIncommingSequenceFlow()
        {
        return false;
        }

    @Override
    public boolean mayHaveOutgoingSequenceFlow()
        {
        return false;
        }

    @Override
    public boolean mayHaveIncommingMessageFlow()
        {
        // Lanes answer false, so only pools, including the global one, may carry message flows.
        return isPool();
        }

    @Override
    public boolean mayHaveOutgoingMessageFlow()
        {
        return isPool();
        }

    @Override
    public boolean isAllowedInChoreography()
        {
        return isPool();
        }
    }
