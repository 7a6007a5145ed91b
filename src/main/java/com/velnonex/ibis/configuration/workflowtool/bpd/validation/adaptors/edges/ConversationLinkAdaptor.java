/*
 * Wraps a conversation link for validation and gives access to its BPMN data object and to the
 * nodes at either end. Each end is turned into a NodeAdaptor by NodeAdaptor.adapt on first
 * request, using the model passed at construction, and then kept for later calls.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.validation.adaptors.edges;

import com.velnonex.ibis.configuration.workflowtool.bpd.model.connectingobjects.BPMNConversationLink;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.ConversationLink;
import com.velnonex.ibis.configuration.workflowtool.bpd.validation.adaptors.ModelAdaptor;
import com.velnonex.ibis.configuration.workflowtool.bpd.validation.adaptors.nodes.NodeAdaptor;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.designer.validation.abstractAdaptors.BaseEdgeAdaptor;

public class ConversationLinkAdaptor extends EdgeAdaptor implements BaseEdgeAdaptor{

    /**
     * Used by EdgeAdaptor.adapt after the sequence flow and message flow checks, and by canAdapt
     * when the base constructor validates the line.
     */
    public static boolean canAdaptLine(ConnectionLine adaptee){
        return adaptee instanceof ConversationLink;
    }

    private NodeAdaptor source;
    private NodeAdaptor target;

    public ConversationLinkAdaptor(ConversationLink adaptee, ModelAdaptor model) {
        super(adaptee, model);
    }

    @Override
    public boolean canAdapt(ConnectionLine adaptee) {
        return canAdaptLine(adaptee);
    }

    @Override
    public ConversationLink getAdaptee() {
        return (ConversationLink) super.getAdaptee();
    }

    public BPMNConversationLink getDataObject(){
        return getAdaptee().getModuleSpecificDataObject();
    }

    @Override
    public boolean isConversationLink() {
        return true;
    }

    /**
     * Resolved lazily, so building the adaptor never adapts its ends; getTarget follows the same
     * pattern.
     */
    public NodeAdaptor getSource() {
    	if (this.source == null) {
    		this.source = NodeAdaptor.adapt(this.getAdaptee().getSource(), this.model);
    	}
        return this.source;
    }

    public NodeAdaptor getTarget() {
    	if (this.target == null) {
    		this.target = NodeAdaptor.adapt(this.getAdaptee().getTarget(), this.model);
    	}
        return this.target;
    }

}
