/*
 * Call conversation node with no state of its own. Each constructor turns its input into a
 * MapProperty and loads it through setValuesFromMapProperty, and both map methods only delegate up
 * through BPMNConversationNode to BPMNBaseElement.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.model.conversation;

import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.workflow.I_WorkflowObject;

public class BPMNCallConversation extends BPMNConversationNode {

	public BPMNCallConversation() {
		super();
	}

	/**
	 * The implicit super() runs before the map is loaded, so base-class defaults are in place when
	 * setValuesFromMapProperty overwrites them.
	 */
	public BPMNCallConversation(I_WorkflowObject module) {
		setValuesFromMapProperty(getMapProperty(module));
	}

	public BPMNCallConversation(DrawElement drawElement) {
		setValuesFromMapProperty(getMapProperty(drawElement));
	}

	protected BPMNCallConversation(MapProperty properties) {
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
