/*
 * Abstract parent of the conversation nodes. It adds nothing to BPMNBaseElement's map reading and
 * writing, so every conversation node shares exactly the base element's properties.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.model.conversation;

import com.velnonex.ibis.configuration.workflowtool.bpd.model.foundation.BPMNBaseElement;
import com.velnonex.ibis.utils.property.type.MapProperty;

public abstract class BPMNConversationNode extends BPMNBaseElement {

	public BPMNConversationNode() {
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
