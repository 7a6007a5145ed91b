/*
 * Sub-conversation node that stores nothing beyond BPMNBaseElement's properties. All three loading
 * constructors end in setValuesFromMapProperty, and writing back goes unchanged through
 * setValuesToMapProperty to the superclass chain.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.model.conversation;

import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.workflow.I_WorkflowObject;

public class BPMNSubConversation extends BPMNConversationNode {

	public BPMNSubConversation() {
		super();
	}

	public BPMNSubConversation(I_WorkflowObject module) {
		setValuesFromMapProperty(getMapProperty(module));
	}

	/**
	 * The draw element is converted with the inherited getMapProperty, then loaded the same way as
	 * a workflow object.
	 */
	public BPMNSubConversation(DrawElement drawElement) {
		setValuesFromMapProperty(getMapProperty(drawElement));
	}

	protected BPMNSubConversation(MapProperty properties) {
		setValuesFromMapProperty(properties);
	}

	@Override
	public void setValuesFromMapProperty(MapProperty properties) {
		super.setValuesFromMapProperty(properties);
	}

	@Override
	public void setValuesToMapProperty(MapProperty result) {
		super.setValuesToMapProperty(result);
	}

}
