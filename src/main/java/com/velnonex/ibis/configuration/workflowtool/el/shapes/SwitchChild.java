/*
 * Inbound or outbound connection point of a Switch; its tooltip key ends with the point's type.
 */
package com.velnonex.ibis.configuration.workflowtool.el.shapes;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.workflowtool.designer.InboundOutboundChild;

import java.awt.Point;

public class SwitchChild extends ELChild<Switch> {
	public SwitchChild(Switch parent, InboundOutboundChild.Type type, Point position) {
		super(parent, type, position, 22);
	}

	@Override
	public String getTooltipCaption() {
		return BasePanel.getLangString("el.tooltip.drawelement.switchSide." + getType());
	}
}
