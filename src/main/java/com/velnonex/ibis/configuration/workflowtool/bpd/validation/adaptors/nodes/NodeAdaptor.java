/*
 * Wraps one diagram element for validation and answers, from its BPMN data and its shape class,
 * what kind of node it is and which flows it must or may carry. adapt is the factory that chooses
 * the adaptor class. The flow queries scan the shared ModelAdaptor's edge lists on every call and
 * match edge ends with equals, so a fresh adaptor for the same element finds the same edges. Most
 * kind tests return false here; only isFlowNode, isGateway and isChoreographyActivity look at the
 * element.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.validation.adaptors.nodes;

import com.velnonex.ibis.configuration.workflowtool.bpd.model.common.BPMNFlowNode;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.foundation.BPMNBaseElement;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.ChoreographySubProcess;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.ChoreographyTask;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.CallChoreographyActivity;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.Gateway;
import com.velnonex.ibis.configuration.workflowtool.bpd.validation.adaptors.ModelAdaptor;
import com.velnonex.ibis.configuration.workflowtool.bpd.validation.adaptors.ProcessObjectAdaptor;
import com.velnonex.ibis.configuration.workflowtool.bpd.validation.adaptors.edges.EdgeAdaptor;
import com.velnonex.ibis.configuration.workflowtool.bpd.validation.adaptors.edges.SequenceFlowAdaptor;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.ModuleWithSpecificDataElement;
import com.velnonex.ibis.configuration.workflowtool.designer.validation.abstractAdaptors.BaseNodeAdaptor;

import java.util.LinkedList;
import java.util.List;

/**
 * Adaptor for the nodes of a BPMN diagram. Subclasses refine the flow rules per kind of node;
 * here a flow node (activity, gateway) needs and accepts sequence flow, and every other element
 * (data, artifacts) takes part in no sequence flow. Equality rests on the adaptee only.
 */
public class NodeAdaptor extends ProcessObjectAdaptor implements BaseNodeAdaptor {

    /**
     * Events, pools and lanes, and activities get their own adaptor; every other element a plain
     * NodeAdaptor. A null element gives a NodeAdaptor without adaptee.
     */
    public static NodeAdaptor adapt(DrawElement adaptee, ModelAdaptor model) {
        if (adaptee == null) {
            return new NodeAdaptor(null, model);
        }
        // The tests run in this order, so an element accepted by more than one canAdapt gets the
        // adaptor of the first test that matches.
        if (EventAdaptor.canAdapt(adaptee)) {
            return new EventAdaptor(adaptee, model);
        }
        if (PoolAndLaneAdaptor.canAdapt(adaptee)) {
            return new PoolAndLaneAdaptor(adaptee, model);
        }
        if (ActivityAdaptor.canAdapt(adaptee)) {
            return new ActivityAdaptor(adaptee, model);
        }
        return new NodeAdaptor(adaptee, model);
    }

    /**
     * May be null; equals, hashCode, getText and toString all handle that case.
     */
    private final DrawElement adaptee;

    /**
     * The model whose node and edge lists the flow queries scan; it is passed on to every adaptor
     * that adapt creates.
     */
    protected ModelAdaptor model;

    public NodeAdaptor(DrawElement adaptee, ModelAdaptor model) {
        this.adaptee = adaptee;
        this.model = model;
    }

    public boolean isAdaptable(DrawElement node) {
        return true;
    }

    @Override
    public DrawElement getAdaptee() {
        return adaptee;
    }

    /** @return the BPMN data of the element, null if it carries none */
    public BPMNBaseElement getDataObject() {
        // Only elements that carry module-specific data can hold BPMN data. Any other data object
        // yields null, which makes isFlowNode false.
        if (adaptee instanceof ModuleWithSpecificDataElement) {
            Object data = ((ModuleWithSpecificDataElement<?>) adaptee).getModuleSpecificDataObject();
            if (data instanceof BPMNBaseElement) {
                return (BPMNBaseElement) data;
            }
        }
        return null;
    }

    @Override
    public boolean isNode() {
        return true;
    }

    @Override
    public boolean isEdge() {
        return false;
    }

    /** Activities, gateways and events are flow nodes; they are joined by sequence flow. */
    public boolean isFlowNode() {
        // A null data object is not an instance of anything, so an element without BPMN data is
        // never a flow node.
        return getDataObject() instanceof BPMNFlowNode;
    }

    public boolean isEvent() {
        return false;
    }

    public boolean isStartEvent() {
        return false;
    }

    public boolean isNoneStartEvent() {
        return false;
    }

    public boolean isEndEvent() {
        return false;
    }

    public boolean isMessageEvent() {
        return false;
    }

    public boolean isMessageIntermediateEvent() {
        return false;
    }

    public boolean isActivity() {
        return false;
    }

    public boolean isGateway() {
        return adaptee instanceof Gateway;
    }

    public boolean isChoreographyActivity() {
        return adaptee instanceof ChoreographyTask || adaptee instanceof ChoreographySubProcess
                || adaptee instanceof CallChoreographyActivity;
    }

    public boolean isLaneOrPool() {
        return false;
    }

    public boolean isPool() {
        return false;
    }

    public boolean isLane() {
        return false;
    }

    public boolean isForCompensation() {
        return false;
    }

    /**
     * Here "should" and "may" give the same answer: a flow node is expected to have sequence flow
     * in both directions, and any other node is allowed none.
     */
    public boolean shouldHaveIncommingSequenceFlow() {
        return isFlowNode();
    }

    public boolean shouldHaveOutgoingSequenceFlow() {
        return isFlowNode();
    }

    public boolean mayHaveIncommingSequenceFlow() {
        return isFlowNode();
    }

    public boolean mayHaveOutgoingSequenceFlow() {
        return isFlowNode();
    }

    /**
     * Message flow is refused for every node at this level.
     */
    public boolean mayHaveIncommingMessageFlow() {
        return false;
    }

    public boolean mayHaveOutgoingMessageFlow() {
        return false;
    }

    /** Gateways and choreography activities may stand in a choreography. */
    public boolean isAllowedInChoreography() {
        return isGateway() || isChoreographyActivity();
    }

    /** @return the edges of the given kind that start or end at this node */
    public <T extends EdgeAdaptor> List<T> getAdjacentEdges(Class<T> edgeType) {
        List<T> result = new LinkedList<T>();
        for (EdgeAdaptor edge : model.getEdges()) {
            // Ends are matched with equals, which compares adaptees, so adaptors built separately
            // for the same element still match.
            if (edgeType.isInstance(edge) && (this.equals(edge.getSource()) || this.equals(edge.getTarget()))) {
                result.add(edgeType.cast(edge));
            }
        }
        return result;
    }

    @Override
    public List<SequenceFlowAdaptor> getIncomingFlow() {
        List<SequenceFlowAdaptor> result = new LinkedList<SequenceFlowAdaptor>();
        // Only the sequence flows from getFlowEdges are scanned, whereas getAdjacentEdges scans
        // every edge of the model.
        for (SequenceFlowAdaptor flow : model.getFlowEdges()) {
            if (this.equals(flow.getTarget())) {
                result.add(flow);
            }
        }
        return result;
    }

    @Override
    public List<SequenceFlowAdaptor> getOutgoingFlow() {
        List<SequenceFlowAdaptor> result = new LinkedList<SequenceFlowAdaptor>();
        for (SequenceFlowAdaptor flow : model.getFlowEdges()) {
            if (this.equals(flow.getSource())) {
                result.add(flow);
            }
        }
        return result;
    }

    @Override
    public List<SequenceFlowAdaptor> getAdjacentFlow() {
        // The incoming list is a new list, so appending to it changes nothing else. A self-loop
        // flow is both incoming and outgoing, and the contains check keeps it only once.
        List<SequenceFlowAdaptor> result = getIncomingFlow();
        for (SequenceFlowAdaptor flow : getOutgoingFlow()) {
            if (!result.contains(flow)) {
                result.add(flow);
            }
        }
        return result;
    }

    @Override
    public List<NodeAdaptor> getPrecedingNodes() {
        List<NodeAdaptor> result = new LinkedList<NodeAdaptor>();
        for (SequenceFlowAdaptor flow : getIncomingFlow()) {
            // There is one entry per flow, so a node joined by two flows appears twice, and a self
            // loop lists this node itself.
            result.add(flow.getSource());
        }
        return result;
    }

    @Override
    public List<NodeAdaptor> getSucceedingNodes() {
        List<NodeAdaptor> result = new LinkedList<NodeAdaptor>();
        for (SequenceFlowAdaptor flow : getOutgoingFlow()) {
            result.add(flow.getTarget());
        }
        return result;
    }

    /** @return the name of the element in the default language, "" if it has none */
    @Override
    public String getText() {
        // Any missing link in the chain of element, value and name gives the empty string.
        if (adaptee == null || adaptee.getDrawElementValue() == null || adaptee.getDrawElementValue().getName() == null) {
            return "";
        }
        return adaptee.getDrawElementValue().getName().getDefaultLanguageText();
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof NodeAdaptor)) {
            return false;
        }
        DrawElement otherAdaptee = ((NodeAdaptor) other).getAdaptee();
        // Two adaptors without an adaptee are equal. The subclass is not compared, so an
        // EventAdaptor and a plain NodeAdaptor over the same element are equal.
        return adaptee == null ? otherAdaptee == null : adaptee.equals(otherAdaptee);
    }

    @Override
    public int hashCode() {
        // Consistent with equals: equal adaptees give equal hashes, and every adaptor without an
        // adaptee hashes to 7 * 83 = 581.
        return 7 * 83 + (adaptee != null ? adaptee.hashCode() : 0);
    }

    @Override
    public String toString() {
        return String.valueOf(adaptee);
    }
}
