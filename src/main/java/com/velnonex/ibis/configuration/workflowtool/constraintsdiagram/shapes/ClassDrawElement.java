/*
 * A rectangular class shape for the constraints diagram that links can start or end at, that holds
 * anchored child elements, and whose size is resizable within the shared ChangeableSizeDefaults.
 * Every constructor ends in the (Point, double, double) one, which passes the requested width and
 * height through getCheckedDefaultSize. The anchored children follow the shape: translate moves
 * them by the same offset, and setBounds re-arranges them after the new bounds are applied. clone
 * gives each copy its own AnchoredChildren instead of sharing the original's.
 */
package com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.shapes;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.workflowtool.designer.AnchoredChildren;
import com.velnonex.ibis.configuration.workflowtool.designer.ConnectableAsSourceDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.ConnectableAsTargetDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.TooltipCaptionSupport;
import com.velnonex.ibis.configuration.workflowtool.designer.baseshapes.RectangularDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.data.ChangeableSizeDefaults;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.elements.ChangeableSizeElement;
import com.velnonex.ibis.configuration.workflowtool.links.WorkflowLinkParentDrawElement;
import com.velnonex.ibis.utils.workflow.StyleSheet;

import java.awt.Dimension;
import java.awt.Point;

public class ClassDrawElement extends RectangularDrawElement implements ConnectableAsSourceDrawElement, ConnectableAsTargetDrawElement, ChangeableSizeElement, WorkflowLinkParentDrawElement, TooltipCaptionSupport {

	/**
	 * Static, so every instance shares one set of size defaults; getChangeableSizeDefaultValues
	 * hands out this same object.
	 */
	private static final ChangeableSizeDefaults changeableSizeDefaultValues =
		new ChangeableSizeDefaults(60, 50, 120, 100);
	
	/**
	 * Per-instance state that translate, setBounds and clone all act on; clone swaps it for a copy
	 * so that moving a clone does not move the original's children.
	 */
	private AnchoredChildren anchoredChildren = new AnchoredChildren(ConstraintsDiagramChildArranger.getInstance());
	
	/**
	 * 
	 * @param position the position on the DrawSurface.
	 */
	public ClassDrawElement(Point position) {
		// Without an explicit size, the element starts at the default size from the shared
		// defaults.
		this(position, changeableSizeDefaultValues.getDefaultSize());
	}
	
	public ClassDrawElement(StyleSheet styleSheet) {
		this(styleSheet.getPosition(), styleSheet.getDimension());
	}
	
	public ClassDrawElement(Point position, Dimension dimension) {
		this(position, dimension.width, dimension.height);
	}
	
	public ClassDrawElement(Point position, double w, double h) {
		// All other constructors end here, so every requested size goes through
		// getCheckedDefaultSize before it reaches the rectangle.
		super(position, changeableSizeDefaultValues.getCheckedDefaultSize(w, h));
	}

	public String getWorkflowModuleIdentifier() {
		return "cdClass";
	}
	
	public String getTooltipCaption() {
		return BasePanel.getLangString("ConstraintsDiagramClass");
	}

	public ChangeableSizeDefaults getChangeableSizeDefaultValues() {
		return changeableSizeDefaultValues;
	}
	
	public AnchoredChildren getAnchoredChildren() {
		return anchoredChildren;
	}
	
	/**
	 * translate also all children
	 */
	public void translate(double x, double y) {
		super.translate(x, y);
		// The children are shifted by the same x and y as the shape, so their position relative to
		// the shape stays unchanged.
		anchoredChildren.translate(x, y);
	}

	/**
	 * Ensures that all children are anchored inside the new bounds
	 */
	public void setBounds(double x, double y, double w, double h) {
		super.setBounds(x, y, w, h);
		// arrange runs after super.setBounds so the arranger works with the new bounds, not the
		// old ones.
		anchoredChildren.arrange(this);
	}
	
	public Object clone() {
		ClassDrawElement clone = (ClassDrawElement) super.clone();
		// 'super.clone()' uses the 'anchoredChildren'-object from the original. Replace it with a clone:
		clone.anchoredChildren = (AnchoredChildren) anchoredChildren.clone(clone);
		return clone;
	}
	
}
