/*
 * Configures ELChildRenderer to draw flow connectors as diamonds with the flow icon.
 */
package com.velnonex.ibis.configuration.workflowtool.el.shapes;

public class FlowChildRenderer extends ELChildRenderer {

	public FlowChildRenderer() {
		super(Form.DIAMOND, "22x22/colored/BPEL-tool_flow_22.svg");
	}

}
