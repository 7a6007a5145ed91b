/*
 * Base class for BPD connection lines that carry anchored child elements, including their label,
 * laid out by the shared BPD child arranger. Changes to the line's position reach the children:
 * translate shifts them by the same offset, and setBounds re-arranges them against the new bounds.
 * Each line constructs a CommentIndicator for itself, and a clone gets its own copy of the
 * children.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.shapes;

import com.velnonex.ibis.configuration.workflowtool.designer.AnchoredChildren;
import com.velnonex.ibis.configuration.workflowtool.designer.CompoundDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.LabeledConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLineLabel;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.CommentIndicator;

public abstract class BaseBPDConnectionLine extends ConnectionLine 
	implements CompoundDrawElement, LabeledConnectionLine  {
	
	
	private AnchoredChildren anchoredChildren =
		new AnchoredChildren(BPDChildArranger.getInstance());
	
	public BaseBPDConnectionLine(DrawElement source, DrawElement target) {
		super(source, target);
		new CommentIndicator(this);
	}
	
	@Override
	public AnchoredChildren getAnchoredChildren() {
		return anchoredChildren;
	}
	
	@Override
	public void translate(double x, double y){
		super.translate(x, y);
		anchoredChildren.translate(x, y);
	}
	
	@Override
	public void setBounds(double x, double y, double w, double h) {
		super.setBounds(x, y, w, h);
		anchoredChildren.arrange(this);
	}

	@Override
	public ConnectionLineLabel getConnectionLineLabel() {
		return (ConnectionLineLabel) anchoredChildren.getFirstChildOfClass(
				ConnectionLineLabel.class);
	}
	
	/**
	 * Also clones the anchored children for the cloned line.
	 */
	@Override
	public Object clone(){
		BaseBPDConnectionLine clone = (BaseBPDConnectionLine) super.clone();
		// The children are cloned against the new line, so they are arranged around the clone and
		// not around the original.
		clone.anchoredChildren = (AnchoredChildren)anchoredChildren.clone(clone);
		return clone;
	}

}
