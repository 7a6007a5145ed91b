/*
 * Configures ELChildRenderer to draw for-each connectors as circles with the for-each icon.
 */
package com.velnonex.ibis.configuration.workflowtool.el.shapes;

public class ForEachChildRenderer extends ELChildRenderer {

	public ForEachChildRenderer() {
		super(Form.CIRCLE, "22x22/colored/BPEL-tool_for-each_22.svg");
	}
}
