/*
 * Diamond-shaped connection point that belongs to one parent EL shape and is tagged INBOUND or
 * OUTBOUND; it can be both the source and the target of a connection, is drawn together with its
 * parent, and can be cloned.
 */
package com.velnonex.ibis.configuration.workflowtool.el.shapes;

import com.velnonex.ibis.configuration.workflowtool.designer.ConnectableAsSourceDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.ConnectableAsTargetDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.InboundOutboundChild;
import com.velnonex.ibis.configuration.workflowtool.designer.TooltipCaptionSupport;
import com.velnonex.ibis.configuration.workflowtool.designer.baseshapes.DiamondDrawElement;

import java.awt.Point;

/**
 * Represents a connection point which is placed on the border of the shape.
 *
 */
public abstract class ELChild<T extends ELDrawElement> extends DiamondDrawElement
		implements InboundOutboundChild<T>, ConnectableAsSourceDrawElement, ConnectableAsTargetDrawElement, TooltipCaptionSupport {

	/**
	 * Can be changed through setParent, so getParent returns whichever parent was set last.
	 */
	private T parent;
	/**
	 * Set only in the constructor; ELChildArranger reads it to put the point on the left or right
	 * edge.
	 */
	private Type type;

	public ELChild(T parent, Type type, Point p, int wh) {
		super(p, wh);
		this.parent = parent;
		this.type = type;
	}

	@Override
	public String getWorkflowModuleIdentifier() {
		return null;
	}

	@Override
	public void setParent(T parent) {
		this.parent = parent;
	}

	@Override
	public T getParent() {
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

	@Override
	public Type getType() {
		return type;
	}

	@Override
	public boolean isType(Type type) {
		// Reference comparison is enough because Type values are enum constants.
		return this.type == type;
	}

	@Override
	public boolean isInbound() {
		return type == Type.INBOUND;
	}

	@Override
	public boolean isOutbound() {
		return type == Type.OUTBOUND;
	}

}
