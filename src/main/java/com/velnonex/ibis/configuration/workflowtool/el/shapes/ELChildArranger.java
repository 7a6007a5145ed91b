/*
 * Places the anchored children of an EL shape relative to the parent's bounds. When the whole
 * collection is arranged, the comment and additional-settings indicators are positioned first and
 * then the superclass arranges the rest. For a single child, an ELChild is centred vertically on
 * the left edge (inbound) or the right edge (outbound), and a scope handler child goes in a slot
 * along the bottom-left corner.
 */
package com.velnonex.ibis.configuration.workflowtool.el.shapes;

import com.velnonex.ibis.configuration.workflowtool.designer.AbstractAnchoredChildArranger;
import com.velnonex.ibis.configuration.workflowtool.designer.AnchoredChildArranger;
import com.velnonex.ibis.configuration.workflowtool.designer.AnchoredChildren;
import com.velnonex.ibis.configuration.workflowtool.designer.AnchoredDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.AdditionalSettingsIndicator;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.CommentIndicator;

import java.awt.Rectangle;

/**
 * Translates the source and/or the target connection points to the boundary of
 * the source/target shape
 */
public class ELChildArranger extends AbstractAnchoredChildArranger {

	/**
	 * Returns the instance kept for this class by the inherited getInstance.
	 */
	public static AnchoredChildArranger getInstance() {
		return getInstance(ELChildArranger.class);
	}

	@Override
	public void arrange(DrawElement parentDrawElement, AnchoredChildren anchoredChildren) {
		CommentIndicator commentIndicator = (CommentIndicator) anchoredChildren.getFirstChildOfClass(CommentIndicator.class);
		AdditionalSettingsIndicator additionalSettingsIndicator = (AdditionalSettingsIndicator) anchoredChildren.getFirstChildOfClass(AdditionalSettingsIndicator.class);
		arrange(parentDrawElement, commentIndicator, additionalSettingsIndicator);
		super.arrange(parentDrawElement, anchoredChildren);
	}

	@Override
	public void arrange(DrawElement parentDrawElement, AnchoredDrawElement anchoredDrawElement) {
		// Anchored elements of any other type are left where they are.
		if (anchoredDrawElement instanceof ELChild<?>) {
			arrange(parentDrawElement, (ELChild<?>) anchoredDrawElement);
		} else if (anchoredDrawElement instanceof ScopeHandlerChild) {
			arrange(parentDrawElement, (ScopeHandlerChild) anchoredDrawElement);
		}
	}

	public void arrange(DrawElement parentDrawElement, ScopeHandlerChild child) {
		Rectangle parentBounds = parentDrawElement.getBounds();
		int childPos = 0;
		// Fault and on-alarm handlers share slot 0, the compensation handler uses slot 1, and any
		// other handler falls back to slot 0.
		if (child.isFaultHandler()) {
			childPos = 0;
		} else if (child.isCompensationHandler()) {
			childPos = 1;
		} else if (child.isOnAlarmHandler()) {
			childPos = 0;
		}
		// Leaves a 4-pixel gap before each slot: for a child 16 wide, slot 0 is at parent.x+4 and
		// slot 1 at parent.x+16+8 = parent.x+24.
		child.x = parentBounds.x + (childPos * child.width) + (childPos + 1) * 4;
		child.y = parentBounds.y + parentBounds.height - child.height - 4;
	}

	public void arrange(DrawElement parentDrawElement, ELChild<?> child) {
		Rectangle parentBounds = parentDrawElement.getBounds();
		// Centres the point on the edge: with parent x=100 and width 200 and a child 10 wide,
		// inbound gets x=95 and outbound gets x=295.
		child.x = child.isInbound() ? (parentBounds.x - (child.width / 2.0)) : (parentBounds.x + parentBounds.width
				- (child.width / 2.0));
		// Rectangle fields are ints, so height / 2 rounds down: y=50, height 41, child height 10
		// gives 50+20-5 = 65.
		child.y = parentBounds.y + parentBounds.height / 2 - (child.height / 2.0);
	}
}
