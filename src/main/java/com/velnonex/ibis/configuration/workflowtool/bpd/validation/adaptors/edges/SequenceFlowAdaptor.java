/*
 * Wraps a sequence flow line for validation and exposes its BPMN data object, its end nodes and
 * how the flow is conditioned. The end nodes are adapted lazily with NodeAdaptor.adapt and cached.
 * All three condition queries read the condition type of the data object.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.validation.adaptors.edges;

import com.velnonex.ibis.configuration.workflowtool.bpd.model.connectingobjects.BPMNSequenceFlow;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.connectingobjects.BPMNSequenceFlowType;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.SequenceFlow;
import com.velnonex.ibis.configuration.workflowtool.bpd.validation.adaptors.ModelAdaptor;
import com.velnonex.ibis.configuration.workflowtool.bpd.validation.adaptors.nodes.NodeAdaptor;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.designer.validation.abstractAdaptors.BaseEdgeAdaptor;

public class SequenceFlowAdaptor extends EdgeAdaptor implements BaseEdgeAdaptor{

    /**
     * This is the first check in EdgeAdaptor.adapt, so a line that matches it is never tested
     * against the other edge types.
     */
    public static boolean canAdaptLine(ConnectionLine adaptee){
        return adaptee instanceof SequenceFlow;
    }

    private NodeAdaptor source;
    private NodeAdaptor target;
    
    public SequenceFlowAdaptor(SequenceFlow adaptee, ModelAdaptor model) {
        super(adaptee, model);
    }

    @Override
    public boolean canAdapt(ConnectionLine adaptee) {
        return canAdaptLine(adaptee);
    }

    @Override
    public SequenceFlow getAdaptee() {
        return (SequenceFlow) super.getAdaptee();
    }

    public BPMNSequenceFlow getDataObject(){
        return getAdaptee().getModuleSpecificDataObject();
    }

    @Override
    public boolean isSequenceFlow() {
        return true;
    }

    /**
     * Cached after the first call, so every later call returns the same NodeAdaptor; getTarget
     * works the same way.
     */
    public NodeAdaptor getSource(){
    	if (this.source == null) {
    		this.source = NodeAdaptor.adapt(this.getAdaptee().getSource(), this.model);
    	}
    	return this.source;
    }

    public NodeAdaptor getTarget(){
    	if (this.target == null) {
    		this.target = NodeAdaptor.adapt(this.getAdaptee().getTarget(), this.model);
    	}
    	return this.target;
    }

    public boolean isConditionalSequenceFlow(){
        return getDataObject().isConditionType(BPMNSequenceFlowType.Expression);
    }

    public boolean isDefaultSequenceFlow(){
        return getDataObject().isConditionType(BPMNSequenceFlowType.Default);
    }

    /**
     * Derived from the other two queries: a flow of type Expression gives conditional true and
     * standard false, and a flow whose type is neither Default nor Expression gives standard true.
     */
    public boolean isStandardSequenceFlow(){
        return !isDefaultSequenceFlow() && !isConditionalSequenceFlow();
    }

}
