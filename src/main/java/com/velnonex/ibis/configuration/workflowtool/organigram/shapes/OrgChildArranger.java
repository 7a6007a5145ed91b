/*
 * Places anchored children around a parent shape's bounds, choosing a rule by the child's type.
 * Comment indicators sit over the top-right corner, while workflow and resource links are centered
 * on the bottom-right corner. A resource link moves 20 pixels left when the parent also has a
 * workflow link, so the two do not overlap. Children of other types are left where they are.
 */
package com.velnonex.ibis.configuration.workflowtool.organigram.shapes;

import com.velnonex.ibis.configuration.workflowtool.designer.AbstractAnchoredChildArranger;
import com.velnonex.ibis.configuration.workflowtool.designer.AnchoredChildArranger;
import com.velnonex.ibis.configuration.workflowtool.designer.AnchoredChildren;
import com.velnonex.ibis.configuration.workflowtool.designer.AnchoredDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.CompoundDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.links.shapes.WorkflowLink;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.shapes.ResourceLink;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.CommentIndicator;

import java.awt.Rectangle;

public class OrgChildArranger extends AbstractAnchoredChildArranger {

    public static AnchoredChildArranger getInstance() {
        // Gets the shared arranger through the base-class lookup keyed by this class.
        return getInstance(OrgChildArranger.class);
    }

    @Override
    public void arrange(final DrawElement parentDrawElement, final AnchoredDrawElement anchoredDrawElement) {
        // ResourceLink is tested first, so an element matching both link types gets the
        // resource-link placement.
        if (anchoredDrawElement instanceof ResourceLink) {
            arrange(parentDrawElement, (ResourceLink) anchoredDrawElement);
        } else if (anchoredDrawElement instanceof WorkflowLink) {
            arrange(parentDrawElement, (WorkflowLink) anchoredDrawElement);
        } else if (anchoredDrawElement instanceof CommentIndicator) {
            arrange(parentDrawElement, (CommentIndicator) anchoredDrawElement);
        }
    }

    @Override
    public void arrange(final DrawElement parentDrawElement, final CommentIndicator child) {
        Rectangle parentBounds = parentDrawElement.getBounds();
        // With parent bounds (100, 50, 108, 30) the indicator lands at (202, 45).
        child.x = parentBounds.x + parentBounds.width - 6;
        child.y = parentBounds.y - 5;
    }

    public void arrange(final DrawElement parentDrawElement, final ResourceLink child) {
        boolean existsWorkflowLink = false;
        // Only compound parents can hold a workflow link; for any other parent the offset stays
        // zero.
        if (parentDrawElement instanceof CompoundDrawElement) {
            AnchoredChildren anchoredChildren = ((CompoundDrawElement) parentDrawElement).getAnchoredChildren();
            if (anchoredChildren.getWorkflowLink() != null) {
                existsWorkflowLink = true;
            }
        }
        Rectangle parentBounds = parentDrawElement.getBounds();
        // With parent bounds (100, 50, 108, 30), a 16 by 16 link and a workflow link present, x =
        // 208 - 8 - 20 = 180 and y = 80 - 8 = 72.
        child.x = parentBounds.x + parentBounds.width - child.width / 2.0 - (existsWorkflowLink ? 20 : 0);
        child.y = parentBounds.y + parentBounds.height - child.height / 2.0;
    }

    public void arrange(final DrawElement parentDrawElement, final WorkflowLink child) {
        Rectangle parentBounds = parentDrawElement.getBounds();
        child.x = parentBounds.x + parentBounds.width - child.width / 2.0;
        child.y = parentBounds.y + parentBounds.height - child.height / 2.0;
    }

}
