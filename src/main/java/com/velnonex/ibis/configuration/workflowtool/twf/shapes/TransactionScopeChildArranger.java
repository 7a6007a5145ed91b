/*
 * Places the anchored children of a transaction scope from the scope's integer bounds. Ports sit
 * centered on the left or right edge, the rollback handler sits in the bottom-left corner, and
 * comment indicators go to their own overload. Anchored elements of any other type are left where
 * they are.
 */
package com.velnonex.ibis.configuration.workflowtool.twf.shapes;

import com.velnonex.ibis.configuration.workflowtool.designer.AbstractAnchoredChildArranger;
import com.velnonex.ibis.configuration.workflowtool.designer.AnchoredChildArranger;
import com.velnonex.ibis.configuration.workflowtool.designer.AnchoredDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;

import java.awt.Rectangle;

public class TransactionScopeChildArranger extends AbstractAnchoredChildArranger {

    public static AnchoredChildArranger getInstance() {
        return getInstance(TransactionScopeChildArranger.class);
    }

    @Override
    public void arrange(DrawElement parentDrawElement , AnchoredDrawElement anchoredDrawElement) {
        if (anchoredDrawElement instanceof TransactionScopeChild) {
            arrange(parentDrawElement , (TransactionScopeChild) anchoredDrawElement);
        } else if (anchoredDrawElement instanceof TransactionScopeHandlerChild) {
            arrange(parentDrawElement , (TransactionScopeHandlerChild) anchoredDrawElement);
        } else if (anchoredDrawElement instanceof CommentIndicator) {
           arrange(parentDrawElement , (CommentIndicator) anchoredDrawElement);
        }
    }

    public void arrange(DrawElement parentDrawElement , TransactionScopeHandlerChild child) {
        Rectangle parentBounds = parentDrawElement.getBounds();
        int childPos = 0;
        if (child.isRollbackHandler()) {
            childPos = 0;
        }
        // childPos stays 0 for the only handler type, so x is the parent's x plus 4 and y is 4
        // above the bottom edge. For example, a 15x15 handler in a scope at (100,50) sized 300x150
        // lands at (104,181).
        child.x = parentBounds.x + (childPos * child.width) + (childPos + 1) * 4;
        child.y = parentBounds.y + parentBounds.height - child.height - 4.0;
    }

    public void arrange(DrawElement parentDrawElement , TransactionScopeChild child) {
        Rectangle parentBounds = parentDrawElement.getBounds();
        // Half of each port hangs outside the edge. In that same scope a 22-wide inbound port gets
        // x = 100-11 = 89, an outbound one gets x = 100+300-11 = 389, and both get y = 50+75-11 =
        // 114. parentBounds.height / 2 is integer division, so an odd height rounds down.
        child.x = child.isInbound() ? parentBounds.x - (child.width / 2.0) : parentBounds.x + parentBounds.width - child.width / 2.0;
        child.y = parentBounds.y + parentBounds.height / 2 - child.height / 2.0;
    }
}
