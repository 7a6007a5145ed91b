/*
 * Represents one inbound or outbound connector of an If and builds its tooltip text from that
 * side.
 */
package com.velnonex.ibis.configuration.workflowtool.el.shapes;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.workflowtool.designer.InboundOutboundChild;

import java.awt.Point;

public class IfChild extends ELChild<If> {

	public IfChild(If parent, InboundOutboundChild.Type type, Point position) {
		super(parent, type, position, 22);
	}

	@Override
	public String getTooltipCaption() {
		return BasePanel.getLangString("el.tooltip.drawelement.ifSide." + getType());
	}

}
