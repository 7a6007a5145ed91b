/*
 * Wizard step that inherits all PIP panel behaviour and only sets which panel follows it.
 */
package com.velnonex.ibis.plugins.rosettanet.ui.module;

import com.velnonex.ibis.plugins.rosettanet.RosettaNetSMIMEOutputPanel;

public class RosettaNetConnectorPIPOutputPanel extends RosettaNetConnectorPIPPanel {

	@Override
	protected void setNextPanel() {
		// Registers the S/MIME output panel as the step after this one, with both panels
		// identified by class name.
		getSequenceManager().setNext(RosettaNetConnectorPIPOutputPanel.class.getName(), RosettaNetSMIMEOutputPanel.class.getName());
	}

}
