/*
 * Represents one inbound or outbound connector of a ForEach and builds its tooltip text from that
 * side.
 */
package com.velnonex.ibis.configuration.workflowtool.el.shapes;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.workflowtool.designer.InboundOutboundChild;

import java.awt.Point;

public class ForEachChild extends ELChild<ForEach> {

	public ForEachChild(ForEach parent, InboundOutboundChild.Type type, Point position) {
		super(parent, type, position, 22);
	}

	@Override
	public String getTooltipCaption() {
		return BasePanel.getLangString("el.tooltip.drawelement.forEachSide." + getType());
	}

}
