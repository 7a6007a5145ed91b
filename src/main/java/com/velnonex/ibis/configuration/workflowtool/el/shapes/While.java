/*
 * A while loop element whose child initializer anchors two WhileChild connection points at the
 * given position, one inbound and one outbound. It reports "WhileLoop" as both its module and its
 * style identifier and takes its tooltip from a language key. The static helpers let callers test
 * whether any draw element is a while loop's inbound or outbound point without casting first.
 */
package com.velnonex.ibis.configuration.workflowtool.el.shapes;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.InboundOutboundChild;

import java.awt.Dimension;
import java.awt.Point;

public class While extends ELDrawElement<WhileChild> {
	public While(Point position) {
		super(position);
	}

	public While(Point position, Dimension dimension) {
		super(position, dimension);
	}

	public While(Point position, double w, double h) {
		super(position, w, h);
	}

	@Override
	public String getWorkflowModuleIdentifier() {
		return "WhileLoop";
	}

	@Override
	public String getStyleIdentifier() {
		return "WhileLoop";
	}

	@Override
	public String getTooltipCaption() {
		return BasePanel.getLangString("el.tooltip.drawelement.while");
	}

	@Override
	protected void initializeAnchoredChildren(Point position) {
		anchoredChildren.addChild(new WhileChild(this, InboundOutboundChild.Type.INBOUND, position));
		anchoredChildren.addChild(new WhileChild(this, InboundOutboundChild.Type.OUTBOUND, position));
	}

	@Override
	public boolean hasInboundAndOutboundChilds() {
		return true;
	}

	/**
	 * Returns false for null or for any non-WhileChild, because the instanceof test fails first.
	 */
	public static boolean isInboundChild(DrawElement drawElement) {
		return (drawElement instanceof WhileChild) && ((WhileChild) drawElement).isInbound();
	}

	public static boolean isOutboundChild(DrawElement drawElement) {
		return (drawElement instanceof WhileChild) && ((WhileChild) drawElement).isOutbound();
	}
}
