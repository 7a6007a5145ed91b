/*
 * Event definition holding only what BPMNBaseElement provides.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.model.events;

import com.velnonex.ibis.configuration.workflowtool.bpd.model.foundation.BPMNBaseElement;

public class BPMNEventDefinition extends BPMNBaseElement {

	public BPMNEventDefinition() {
		super();
	}

}
