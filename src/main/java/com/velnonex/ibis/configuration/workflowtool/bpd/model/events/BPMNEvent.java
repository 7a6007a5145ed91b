/*
 * Abstract parent of the events. It inherits the map round trip from BPMNFlowNode and adds no
 * properties of its own.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.model.events;

import com.velnonex.ibis.configuration.workflowtool.bpd.model.common.BPMNFlowNode;
import com.velnonex.ibis.utils.property.type.MapProperty;

public abstract class BPMNEvent extends BPMNFlowNode {

	public BPMNEvent() {
		super();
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
