/*
 * Passes the diamond form and a scope icon path to the inherited child renderer.
 */
package com.velnonex.ibis.configuration.workflowtool.el.shapes;

public class ScopeChildRenderer extends ELChildRenderer {
	public ScopeChildRenderer() {
		super(Form.DIAMOND, "22x22/colored/BPEL-tool_scope_22.svg");
	}
}
