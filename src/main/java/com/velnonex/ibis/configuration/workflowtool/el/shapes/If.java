/*
 * Models an if element on the designer canvas, supplying its identifiers and tooltip and anchoring
 * two IfChild connectors, one inbound and one outbound. The static predicates pick those
 * connectors out of arbitrary DrawElement instances by class and direction.
 */
package com.velnonex.ibis.configuration.workflowtool.el.shapes;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.InboundOutboundChild;

import java.awt.Dimension;
import java.awt.Point;

public class If extends ELDrawElement<IfChild> {

	public If(Point position) {
		super(position);
	}

	public If(Point position, Dimension size) {
		super(position, size);
	}

	public If(Point position, double w, double h) {
		super(position, w, h);
	}

	@Override
	public String getWorkflowModuleIdentifier() {
		return "If"; //$NON-NLS-1$
	}

	@Override
	public String getStyleIdentifier() {
		return "If"; //$NON-NLS-1$
	}

	@Override
	public String getTooltipCaption() {
		return BasePanel.getLangString("el.tooltip.drawelement.if");
	}
	
	@Override
	protected void initializeAnchoredChildren(Point position) {
		// Inbound is added before outbound, and both start at the position passed in.
		anchoredChildren.addChild(new IfChild(this, InboundOutboundChild.Type.INBOUND, position));
		anchoredChildren.addChild(new IfChild(this, InboundOutboundChild.Type.OUTBOUND, position));
	}

	@Override
	public boolean hasInboundAndOutboundChilds() {
		return true;
	}
	
	public static boolean isInboundChild(DrawElement drawElement) {
		// Returns false for null and for connectors of any other shape, even when those connectors
		// are inbound.
		return (drawElement instanceof IfChild) && ((IfChild)drawElement).isInbound();
	}
	
	public static boolean isOutboundChild(DrawElement drawElement) {
		return (drawElement instanceof IfChild) && ((IfChild)drawElement).isOutbound();
	}
					
}
