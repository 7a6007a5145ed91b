/*
 * Configures ELChildRenderer to draw if connectors as diamonds with the if icon.
 */
package com.velnonex.ibis.configuration.workflowtool.el.shapes;

public class IfChildRenderer extends ELChildRenderer {

	public IfChildRenderer() {
		super(Form.DIAMOND, "22x22/colored/BPEL-tool_if_22.svg");
	}

}
