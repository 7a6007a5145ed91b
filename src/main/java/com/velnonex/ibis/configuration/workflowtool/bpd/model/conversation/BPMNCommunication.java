/*
 * Communication node with the same shape as the other conversation nodes. Constructors turn a
 * workflow object, a draw element or a map into a MapProperty and load it, and reading and writing
 * are handled entirely by BPMNConversationNode and BPMNBaseElement.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.model.conversation;

import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.workflow.I_WorkflowObject;

public class BPMNCommunication extends BPMNConversationNode {

	public BPMNCommunication() {
		super();
	}

	public BPMNCommunication(I_WorkflowObject module) {
		setValuesFromMapProperty(getMapProperty(module));
	}

	public BPMNCommunication(DrawElement drawElement) {
		setValuesFromMapProperty(getMapProperty(drawElement));
	}

	/**
	 * Protected, so only this package and subclasses can build an instance straight from a
	 * prepared map.
	 */
	protected BPMNCommunication(MapProperty properties) {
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
