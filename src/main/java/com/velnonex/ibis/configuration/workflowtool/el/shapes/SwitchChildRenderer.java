/*
 * Passes the diamond form and the switch icon path to the inherited child renderer.
 */
package com.velnonex.ibis.configuration.workflowtool.el.shapes;

public class SwitchChildRenderer extends ELChildRenderer {
	public SwitchChildRenderer() {
		super(Form.DIAMOND, "22x22/colored/TWF-tool_switch_22.svg");
	}
}
