/*
 * Places the children of a PartnerManagement relative to the parent's bounds. The two-argument
 * arrange picks an overload by runtime type of the child: the connector circle, a WorkflowLink or
 * a CommentIndicator; any other type is left where it is.
 */
package com.velnonex.ibis.configuration.workflowtool.twf.shapes;

import com.velnonex.ibis.configuration.workflowtool.designer.AbstractAnchoredChildArranger;
import com.velnonex.ibis.configuration.workflowtool.designer.AnchoredChildArranger;
import com.velnonex.ibis.configuration.workflowtool.designer.AnchoredDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.links.shapes.WorkflowLink;

import java.awt.Rectangle;

/**
 * Arranger for arranging {@link PartnerManagementChild}s
 *
 */
public class PartnerManagementChildArranger extends AbstractAnchoredChildArranger {

    /**
     * The instance is looked up through the base class by this class, so callers share one
     * arranger instead of creating new ones.
     */
    public static AnchoredChildArranger getInstance() {
        return getInstance(PartnerManagementChildArranger.class);
    }

    /**
     * The order of the instanceof checks matters only if a type matches more than one branch; the
     * first match wins.
     */
    @Override
    public void arrange(DrawElement parentDrawElement, AnchoredDrawElement anchoredDrawElement) {
        if (anchoredDrawElement instanceof PartnerManagementChild) {
            arrange(parentDrawElement, (PartnerManagementChild)anchoredDrawElement);
        } else if (anchoredDrawElement instanceof WorkflowLink) {
            arrange(parentDrawElement, (WorkflowLink)anchoredDrawElement);
        } else if (anchoredDrawElement instanceof CommentIndicator) {
            arrange(parentDrawElement, (CommentIndicator)anchoredDrawElement);
        }
    }

    /**
     * Centers the circle on the parent's left edge. Example: parent x=100, y=50, height 30 and a
     * 16x16 circle give x=100-8=92 and y=50+15-8=57. height/2 is integer division, so a height of
     * 31 also gives 15.
     */
    public void arrange(DrawElement parentDrawElement, PartnerManagementChild child) {
        Rectangle parentBounds = parentDrawElement.getBounds();

        child.x = parentBounds.x - (child.width / 2.0);
        child.y = parentBounds.y + (parentBounds.height / 2) - (child.height / 2.0);
    }

    /**
     * A link child is moved to the parent's top-left corner.
     */
    public void arrange(DrawElement parentDrawElement, WorkflowLink child) {
        Rectangle parentBounds = parentDrawElement.getBounds();
        child.x = parentBounds.x;
        child.y = parentBounds.y;
    }

}
