/*
 * Base for arrangers that place small anchored child shapes relative to their parent draw element.
 * Arranger subclasses are created once per class through getInstance and cached in a static table,
 * so one instance serves every parent. The indicator overloads compute child positions from the
 * parent's bounds, and arrange with AnchoredChildren passes each child to arrange(parent, child),
 * then re-centers non-label children of a connection line on the line's midpoint.
 */
package com.velnonex.ibis.configuration.workflowtool.designer;

import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLineLabel;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.AdditionalSettingsIndicator;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.CommentIndicator;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.SchedulerIndicator;

import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.util.Hashtable;

public abstract class AbstractAnchoredChildArranger implements AnchoredChildArranger {

    /**
     * Holds one arranger per arranger class, shared by all callers for the life of the class
     * loader.
     */
    private static final Hashtable<Class, AnchoredChildArranger> arrangerInstances = new Hashtable<Class, AnchoredChildArranger>();

    protected AbstractAnchoredChildArranger() {
    }

    /**
     * On the first request for a class it is built with its no-argument constructor and cached;
     * later requests return the cached instance. Construction failures are rethrown as a
     * RuntimeException holding only the exception's text.
     */
    protected static AnchoredChildArranger getInstance(Class<? extends AnchoredChildArranger> arrangerClass) {
        AnchoredChildArranger anchoredChildArranger = arrangerInstances.get(arrangerClass);
        if(anchoredChildArranger == null) {
            try {
                anchoredChildArranger = arrangerClass.newInstance();
                arrangerInstances.put(arrangerClass, anchoredChildArranger);
            } 
            catch (InstantiationException | IllegalAccessException ex) {
                throw new RuntimeException(ex.toString());
            }
        }
        return anchoredChildArranger;
    }

    public void arrange(DrawElement parentDrawElement, CommentIndicator child) {
        final Rectangle parentBounds = parentDrawElement.getBounds();
        // Worked example: parent at x=100, y=50, width 40 places the child at (134, 45).
        child.x = parentBounds.x + parentBounds.width - 6;
        child.y = parentBounds.y - 5;
    }

    public void arrange(DrawElement parentDrawElement,
            CommentIndicator commentIndicatorChild,
            AdditionalSettingsIndicator additionalSettingsIndicatorChild) {
        final Rectangle parentBounds = parentDrawElement.getBounds();
        final int cy = parentBounds.y;

        if (additionalSettingsIndicatorChild != null) {
            // Both indicators sit on the parent's top edge; the comment indicator is flush with
            // the right edge and the settings indicator two of its own widths left of it. With
            // parent x=100, width 80 and widths of 10, the comment lands at x=170 and settings at
            // x=160. Either child may be null and is then skipped.
            additionalSettingsIndicatorChild.x = (parentBounds.x + parentBounds.width - 2.0 * additionalSettingsIndicatorChild.width);
            additionalSettingsIndicatorChild.y = cy;
        }

        if (commentIndicatorChild != null) {
            commentIndicatorChild.x = (parentBounds.x + parentBounds.width - commentIndicatorChild.width);
            commentIndicatorChild.y = cy;
        }
    }

    public void arrange(DrawElement parentDrawElement,
            SchedulerIndicator schedulerIndicatorChild) {
        final Rectangle parentBounds = parentDrawElement.getBounds();
        // Places the scheduler indicator at the parent's top-left corner.
        final int cx = parentBounds.x;
        if (schedulerIndicatorChild != null) {
            schedulerIndicatorChild.x = cx;
            schedulerIndicatorChild.y = parentBounds.y;
        }
    }


    @Override
    public void arrange(DrawElement parentDrawElement, AnchoredChildren anchoredChildren) {
        // Nothing is arranged when there is no parent or no children.
        if (parentDrawElement == null || !anchoredChildren.existChildren()) return;

        for (AnchoredDrawElement anchoredChild : anchoredChildren.getAllChildren()) {
            arrange(parentDrawElement, anchoredChild);
            // For a connection-line parent, every child except a line label is moved again after
            // the general arrange, overriding that position. With the 50% point at (200, 120) and
            // a 20 by 10 child, the new bounds start at (190, 115).
            if (parentDrawElement instanceof ConnectionLine && !(anchoredChild instanceof ConnectionLineLabel)) {
                final ConnectionLine connectionLine = (ConnectionLine)parentDrawElement;
                final Point2D pointsPt = connectionLine.getPointOnLineFromSourceInPercent(50.0);

                int heightIncrement = 0;
                Rectangle anchoredBounds = anchoredChild.getBounds();
                final int x = (int)pointsPt.getX() - (anchoredBounds.width / 2);
                final int y = heightIncrement + ((int)pointsPt.getY() - (anchoredBounds.height / 2));

                anchoredChild.setBounds(x, y, anchoredBounds.width, anchoredBounds.height);
                heightIncrement += 2 + anchoredBounds.height;
            }
        }
    }
}
