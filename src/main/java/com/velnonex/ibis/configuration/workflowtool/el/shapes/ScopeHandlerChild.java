/*
 * Models a square handler icon of fixed size anchored to a Scope, tagged as a fault, compensation
 * or on-alarm handler. It can be the source of connections and is drawn together with its parent,
 * without a drop shadow. Its tooltip comes from a language key built from the handler type. It
 * reports no workflow module identifier and allows itself to be cloned.
 */
package com.velnonex.ibis.configuration.workflowtool.el.shapes;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.workflowtool.designer.AnchoredDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.ConnectableAsSourceDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.TooltipCaptionSupport;
import com.velnonex.ibis.configuration.workflowtool.designer.baseshapes.RectangularDrawElement;

import java.awt.Point;

public class ScopeHandlerChild extends RectangularDrawElement implements AnchoredDrawElement<Scope>, ConnectableAsSourceDrawElement, TooltipCaptionSupport {
	/**
	 * Used as both the width and the height passed to the rectangle constructor.
	 */
	public static final int SCOPE_HANDLER_ICON_SIZE = 15;

	public enum Type {
		FAULT_HANDLER, COMPENSATION_HANDLER, ONALARM_HANDLER;
	}

	/**
	 * Not final, because setParent may re-anchor this child to another Scope.
	 */
	private Scope parent;

	private final Type type;

	public ScopeHandlerChild(Scope parent, Type type, Point position) {
		super(position, SCOPE_HANDLER_ICON_SIZE, SCOPE_HANDLER_ICON_SIZE);

		this.parent = parent;

		this.type = type;
	}

	@Override
	public String getWorkflowModuleIdentifier() {
		return null;
	}

	@Override
	public String getTooltipCaption() {
		// The key ends with the enum constant name, for example
		// el.tooltip.drawelement.scopeType.FAULT_HANDLER.
		return BasePanel.getLangString("el.tooltip.drawelement.scopeType." + getType());
	}

	@Override
	public boolean drawWithDropShadow() {
		return false;
	}

	@Override
	public void setParent(Scope parent) {
		this.parent = parent;
	}

	@Override
	public Scope getParent() {
		return parent;
	}

	@Override
	public boolean drawWithParent() {
		return true;
	}

	@Override
	public boolean isCloneable() {
		return true;
	}

	public Type getType() {
		return type;
	}

	public boolean isType(Type type) {
		return (this.type == type);
	}

	public boolean isFaultHandler() {
		return (type == Type.FAULT_HANDLER);
	}

	public boolean isCompensationHandler() {
		return (type == Type.COMPENSATION_HANDLER);
	}

	public boolean isOnAlarmHandler() {
		return (type == Type.ONALARM_HANDLER);
	}

}
