/*
 * Configures ELChildRenderer to draw pick connectors as diamonds with the pick icon.
 */
package com.velnonex.ibis.configuration.workflowtool.el.shapes;

public class PickChildRenderer extends ELChildRenderer {

	public PickChildRenderer() {
		super(Form.DIAMOND, "22x22/colored/BPEL-tool_pick_22.svg");
	}

}
