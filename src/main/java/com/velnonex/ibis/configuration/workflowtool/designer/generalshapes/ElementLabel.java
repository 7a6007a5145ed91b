/*
 * A movable label draw element tied to a labeled parent element. When it is created it starts at
 * the parent's top-left corner with a 100x20 size, adds itself to the parent's anchored children
 * and has them arranged at once. Its placement comes from the parent's label location until the
 * user moves it. After that it comes from a fixed offset between the two centers, kept in
 * deltaFromParent. clone copies that offset but shares the parent.
 */
package com.velnonex.ibis.configuration.workflowtool.designer.generalshapes;

import com.velnonex.ibis.configuration.workflowtool.designer.AnchoredDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.LabeledDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.baseshapes.RectangularDrawElement;

import java.awt.Point;
import java.awt.geom.Point2D;

public class ElementLabel extends RectangularDrawElement implements AnchoredDrawElement<DrawElement> {

	protected DrawElement parent;
	/**
	 * if this is null, the location of this is determined based on the labelLocation attribute of the
	 * parent element
	 */
	protected Point deltaFromParent = null;
	

	public ElementLabel(LabeledDrawElement parent) {
		this(parent, null);
	}

	public ElementLabel(LabeledDrawElement parent, Point deltaFromParent) {
		// Only a starting size; ElementLabelRenderer.getDecoratedBounds later replaces these
		// bounds with ones sized to the text.
		super(parent.getBounds().x, parent.getBounds().y, 100.0, 20.0);
		this.parent = parent;
		this.deltaFromParent = deltaFromParent;
		// Registration comes before arrange so the arranger already includes this label when it
		// lays out the parent's children.
		parent.getAnchoredChildren().addChild(this);
		parent.getAnchoredChildren().arrange(parent);
	}

	@Override
	public String getWorkflowModuleIdentifier() {
		return null;
	}

	@Override
	public DrawElement getParent() {
		return this.parent;
	}

	@Override
	public void setParent(DrawElement parentDrawElement) {
		this.parent = parentDrawElement;
	}

	@Override
	public boolean drawWithParent() {
		return false;
	}

	@Override
	public boolean isCloneable() {
		return true;
	}

	public Point getDeltaFromParent() {
		return this.deltaFromParent;
	}

	public void setDeltaFromParent(Point deltaFromParent) {
		this.deltaFromParent = deltaFromParent;
	}
	
	/**
	 * On the first move the offset is only captured from the current centers and this call's
	 * deltaX and deltaY are ignored. Example: parent center (100, 100) and label center (100.4,
	 * 70) give ceil(0.4) = 1 and ceil(-30) = -30, so the offset is (1, -30).
	 */
	public void moveDeltaFromParent(double deltaX, double deltaY) {
		// if there is no location yet, set it to the current location
		if(this.deltaFromParent == null) {
			Point2D parentCenter = this.parent.getCenter(null);
			Point2D thisCenter = this.getCenter(null);
			this.deltaFromParent = new Point(
					(int) Math.ceil(thisCenter.getX() - parentCenter.getX()),
					(int) Math.ceil(thisCenter.getY() - parentCenter.getY()));
		}
		else {
			// Point.setLocation(double, double) rounds to the nearest integer. From (10, 5), a
			// move of (0.6, -0.4) gives (11, 5), so moves of less than half a pixel are lost each
			// time.
			this.deltaFromParent.setLocation(this.deltaFromParent.getX() + deltaX, this.deltaFromParent.getY() + deltaY);
		}
	}

	@Override
	public boolean drawWithDropShadow() {
		return false;
	}
	
	@Override
	public Object clone() {
		ElementLabel clone = (ElementLabel) super.clone();
		clone.parent = this.parent;
		// The clone gets its own Point so moving its label does not shift the original's label;
		// both still refer to the same parent.
		clone.deltaFromParent = this.deltaFromParent == null ? null : new Point(this.deltaFromParent);
		return clone;
	}

}
