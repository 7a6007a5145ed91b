/*
 * Models a for-each loop as a specialised Scope. It keeps Scope's variable-definitions pane, data
 * accessors and handler lookup, but uses its own identifiers, tooltip and connector class. It
 * anchors ForEachChild inbound and outbound connectors plus fault and compensation handler
 * children, which agree with the handler flags it inherits from Scope.
 */
package com.velnonex.ibis.configuration.workflowtool.el.shapes;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.InboundOutboundChild;

import java.awt.Dimension;
import java.awt.Point;

public class ForEach extends Scope {

	public ForEach(Point position) {
		super(position);
	}

	public ForEach(Point position, Dimension size) {
		super(position, size);
	}

	public ForEach(Point position, double w, double h) {
		super(position, w, h);
	}

	@Override
	public String getWorkflowModuleIdentifier() {
		return "ForEachLoop"; //$NON-NLS-1$
	}

	@Override
	public String getStyleIdentifier() {
		return "ForEachLoop"; //$NON-NLS-1$
	}

	@Override
	public String getTooltipCaption() {
		return BasePanel.getLangString("el.tooltip.drawelement.forEach");
	}
	
	@Override
	protected void initializeAnchoredChildren(Point position) {
		// ForEachChild is not a ScopeChild, so Scope.isInboundChild and Scope.isOutboundChild
		// return false for these connectors; use the predicates declared in this class instead.
		anchoredChildren.addChild(new ForEachChild(this, InboundOutboundChild.Type.INBOUND, position));
		anchoredChildren.addChild(new ForEachChild(this, InboundOutboundChild.Type.OUTBOUND, position));
		// These handler children are ScopeHandlerChild instances, so the inherited
		// getFaultHandlerChild and getCompensationHandlerChild find them.
		anchoredChildren.addChild(new ScopeHandlerChild(this, ScopeHandlerChild.Type.FAULT_HANDLER, position));
		anchoredChildren.addChild(new ScopeHandlerChild(this, ScopeHandlerChild.Type.COMPENSATION_HANDLER, position));
	}
	
	@Override
	public boolean hasInboundAndOutboundChilds() {
		return true;
	}
	
	public static boolean isInboundChild(DrawElement drawElement) {
		return (drawElement instanceof ForEachChild) && ((ForEachChild)drawElement).isInbound();
	}
	
	public static boolean isOutboundChild(DrawElement drawElement) {
		return (drawElement instanceof ForEachChild) && ((ForEachChild)drawElement).isOutbound();
	}
					
}
