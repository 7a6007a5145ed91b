/*
 * Models a flow element on the designer canvas: it supplies the identifiers and tooltip text the
 * designer looks up, and anchors two FlowChild connectors, one inbound and one outbound. The
 * static predicates let callers pick those connectors out of arbitrary DrawElement instances by
 * class and direction.
 */
package com.velnonex.ibis.configuration.workflowtool.el.shapes;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.InboundOutboundChild;

import java.awt.Dimension;
import java.awt.Point;

public class Flow extends ELDrawElement<FlowChild> {

	public Flow(Point position) {
		super(position);
	}

	public Flow(Point position, Dimension size) {
		super(position, size);
	}

	public Flow(Point position, double w, double h) {
		super(position, w, h);
	}

	@Override
	public String getWorkflowModuleIdentifier() {
		return "Flow"; //$NON-NLS-1$
	}

	@Override
	public String getStyleIdentifier() {
		return "Flow"; //$NON-NLS-1$
	}

	@Override
	public String getTooltipCaption() {
		return BasePanel.getLangString("el.tooltip.drawelement.flow");
	}
	
	@Override
	protected void initializeAnchoredChildren(Point position) {
		// Adds the inbound connector before the outbound one, and both start at the position
		// passed in.
		anchoredChildren.addChild(new FlowChild(this, InboundOutboundChild.Type.INBOUND, position));
		anchoredChildren.addChild(new FlowChild(this, InboundOutboundChild.Type.OUTBOUND, position));
	}

	@Override
	public boolean hasInboundAndOutboundChilds() {
		return true;
	}
	
	/**
	 * Returns false for null or for any element that is not a FlowChild, so inbound connectors of
	 * other shapes never match here.
	 */
	public static boolean isInboundChild(DrawElement drawElement) {
		return (drawElement instanceof FlowChild) && ((FlowChild)drawElement).isInbound();
	}
	
	public static boolean isOutboundChild(DrawElement drawElement) {
		return (drawElement instanceof FlowChild) && ((FlowChild)drawElement).isOutbound();
	}
					
}
