package com.velnonex.ibis.configuration.workflowtool.el.shapes;

public class RepeatUntilChildRenderer extends ELChildRenderer {

	/**
	 * Configures ELChildRenderer to draw repeat-until connectors as circles with the repeat-until
	 * icon.
	 */
	public RepeatUntilChildRenderer() {
		super(Form.CIRCLE, "22x22/colored/BPEL-tool_repeat-until_22.svg");
	}

}
