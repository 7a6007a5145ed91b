/*
 * Base class for connection lines in the constraints diagram. Each line owns a collection of
 * anchored children that the arranger above places. Moving the line moves the children by the same
 * offset, and resizing it makes the children be arranged again. The line's label is found among
 * these children, and cloning gives the copy a collection of its own.
 */
package com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.shapes;

import com.velnonex.ibis.configuration.workflowtool.designer.AnchoredChildren;
import com.velnonex.ibis.configuration.workflowtool.designer.CompoundDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.LabeledConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLineLabel;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.CommentIndicator;

public abstract class ConstraintsDiagramConnectionLine extends ConnectionLine implements CompoundDrawElement, LabeledConnectionLine {

	
	/**
	 * Each line has its own collection, built with the shared arranger instance, so every line
	 * places its children by the same rules.
	 */
	private AnchoredChildren anchoredChildren = new AnchoredChildren(ConstraintsDiagramChildArranger.getInstance());
	
	protected ConstraintsDiagramConnectionLine(DrawElement source, DrawElement target) {
		super(source, target);
		// The indicator is created with this line as its argument and the reference is not kept
		// here. Any link from the line to the indicator has to come from that constructor.
		new CommentIndicator(this);
	}

	@Override
	public AnchoredChildren getAnchoredChildren() {
		return anchoredChildren;
	}
	
	@Override
	public void translate(double x, double y) {
		super.translate(x, y);
		// Children are shifted by the same delta rather than arranged again, so their offsets from
		// the line stay the same during a drag.
		anchoredChildren.translate(x, y);
	}

	@Override
	public void setBounds(double x, double y, double w, double h) {
		super.setBounds(x, y, w, h);
		// A new size can move the bounds' corner, so the children are arranged again against the
		// updated bounds.
		anchoredChildren.arrange(this);
	}
	
	@Override
	public ConnectionLineLabel getConnectionLineLabel() {
		// The label is the first anchored child of the label class, so the result is null when the
		// line has no label child.
		return (ConnectionLineLabel) anchoredChildren.getFirstChildOfClass(ConnectionLineLabel.class);
	}
	
	@Override
	public Object clone() {
		ConstraintsDiagramConnectionLine clone = (ConstraintsDiagramConnectionLine)super.clone();
		// super.clone would leave the copy sharing this collection, so the copy gets its own
		// collection bound to the clone as parent.
		clone.anchoredChildren = (AnchoredChildren)anchoredChildren.clone(clone);
		return clone;
	}

}
