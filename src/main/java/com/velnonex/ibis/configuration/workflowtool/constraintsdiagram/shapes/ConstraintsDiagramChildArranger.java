/*
 * Positions the children anchored to a constraints-diagram element, such as a connection line. The
 * single arrange entry point checks the child's runtime type and hands it to the matching
 * overload, so each kind of child can get its own placement rule. getInstance returns the arranger
 * through the base class's per-class lookup.
 */
package com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.shapes;

import com.velnonex.ibis.configuration.workflowtool.designer.AbstractAnchoredChildArranger;
import com.velnonex.ibis.configuration.workflowtool.designer.AnchoredChildArranger;
import com.velnonex.ibis.configuration.workflowtool.designer.AnchoredDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.links.shapes.WorkflowLink;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.CommentIndicator;

import java.awt.Rectangle;

public class ConstraintsDiagramChildArranger extends AbstractAnchoredChildArranger {

	public static AnchoredChildArranger getInstance() {
		return getInstance(ConstraintsDiagramChildArranger.class);
	}

	@Override
	public void arrange(DrawElement parentDrawElement, AnchoredDrawElement anchoredDrawElement) {
		// The two checks are separate ifs rather than else-if, so a child matching both types
		// would be arranged twice. A child matching neither is left where it is.
		if (anchoredDrawElement instanceof WorkflowLink) {
			arrange(parentDrawElement, (WorkflowLink)anchoredDrawElement);
		}
		if (anchoredDrawElement instanceof CommentIndicator) {
			arrange(parentDrawElement, (CommentIndicator)anchoredDrawElement);
		}
	}

	public void arrange(DrawElement parentDrawElement, WorkflowLink child) {
		Rectangle parentBounds = parentDrawElement.getBounds();
		// Centres the link on the parent's bottom-right corner. For example, a parent at x=100
		// with width 50 and a link 20 wide gives 150 - 10 = 140, and the same rule applies to y.
		child.x = parentBounds.x + parentBounds.width - child.width / 2.0;
		child.y = parentBounds.y + parentBounds.height - child.height / 2.0;
	}

}
