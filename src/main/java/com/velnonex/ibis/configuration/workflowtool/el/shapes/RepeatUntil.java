/*
 * Models a repeat-until loop on the designer canvas, supplying its identifiers and tooltip and
 * anchoring two RepeatUntilChild connectors, inbound and outbound. Unlike ForEach it extends
 * ELDrawElement directly, so it has no variable-definition data and no handler children. The
 * static predicates recognise its connectors by class and direction.
 */
package com.velnonex.ibis.configuration.workflowtool.el.shapes;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.InboundOutboundChild;

import java.awt.Dimension;
import java.awt.Point;

public class RepeatUntil extends ELDrawElement<RepeatUntilChild> {

	public RepeatUntil(Point position) {
		super(position);
	}

	public RepeatUntil(Point position, Dimension size) {
		super(position, size);
	}

	public RepeatUntil(Point position, double w, double h) {
		super(position, w, h);
	}

	@Override
	public String getWorkflowModuleIdentifier() {
		return "RepeatUntilLoop"; //$NON-NLS-1$
	}

	@Override
	public String getStyleIdentifier() {
		return "RepeatUntilLoop"; //$NON-NLS-1$
	}

	@Override
	public String getTooltipCaption() {
		return BasePanel.getLangString("el.tooltip.drawelement.repeatUntil");
	}
	
	@Override
	protected void initializeAnchoredChildren(Point position) {
		// Both connectors start at the position passed in, and the inbound one is added first.
		anchoredChildren.addChild(new RepeatUntilChild(this, InboundOutboundChild.Type.INBOUND, position));
		anchoredChildren.addChild(new RepeatUntilChild(this, InboundOutboundChild.Type.OUTBOUND, position));
	}

	@Override
	public boolean hasInboundAndOutboundChilds() {
		return true;
	}
	
	public static boolean isInboundChild(DrawElement drawElement) {
		// Returns false for null and for any element that is not a RepeatUntilChild, including
		// inbound connectors of other shapes.
		return (drawElement instanceof RepeatUntilChild) && ((RepeatUntilChild)drawElement).isInbound();
	}
	
	public static boolean isOutboundChild(DrawElement drawElement) {
		return (drawElement instanceof RepeatUntilChild) && ((RepeatUntilChild)drawElement).isOutbound();
	}
					
}
