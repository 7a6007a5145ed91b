/*
 * Wraps a message flow line for validation and resolves the nodes it connects. The source and
 * target are each adapted by NodeAdaptor.adapt on first request, using the stored model, and
 * cached for later calls. Unlike the sequence flow and association adaptors, this class exposes no
 * data object.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.validation.adaptors.edges;

import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.MessageFlow;
import com.velnonex.ibis.configuration.workflowtool.bpd.validation.adaptors.ModelAdaptor;
import com.velnonex.ibis.configuration.workflowtool.bpd.validation.adaptors.nodes.NodeAdaptor;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.designer.validation.abstractAdaptors.BaseEdgeAdaptor;

public class MessageFlowAdaptor extends EdgeAdaptor implements BaseEdgeAdaptor {

    /**
     * This is the second check in EdgeAdaptor.adapt, after the sequence flow test.
     */
    public static boolean canAdaptLine(ConnectionLine adaptee){
        return adaptee instanceof MessageFlow;
    }

    private NodeAdaptor source;
    private NodeAdaptor target;

    public MessageFlowAdaptor(MessageFlow adaptee, ModelAdaptor model) {
        super(adaptee, model);
    }

    @Override
    public boolean canAdapt(ConnectionLine adaptee) {
        return canAdaptLine(adaptee);
    }

    @Override
    public MessageFlow getAdaptee() {
        return (MessageFlow) super.getAdaptee();
    }


    @Override
    public boolean isMessageFlow() {
        return true;
    }

    /**
     * Only a null cached value triggers adaptation, so the first result is reused on later calls.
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

}
