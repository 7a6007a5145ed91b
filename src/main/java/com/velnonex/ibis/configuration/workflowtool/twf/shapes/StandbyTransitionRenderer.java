/*
 * Routes a connection line as orthogonal segments from a diagonal stub at the source's top-right
 * corner to the left center of the target, draws a semicircle icon at the start and picks the line
 * color from selection and hover state. The route has two layouts: five points when the target
 * lies more than 20 to the right of the start, six points otherwise. A manually moved line keeps
 * its dragged segment only if its point count matches the current layout; the dragged coordinates
 * are then clamped.
 */
package com.velnonex.ibis.configuration.workflowtool.twf.shapes;

import com.velnonex.ibis.configuration.ui.SvgPainter;
import com.velnonex.ibis.configuration.utils.Colors;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.ExtBounds;
import com.velnonex.ibis.configuration.workflowtool.designer.MathUtil;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.designer.ui.SvgUtil;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;

public class StandbyTransitionRenderer extends BaseTransitionRenderer {

    /**
     * Static painters and colors are shared by all renderers of this type.
     */
    private final static SvgPainter SEMICIRCLE_RENDERER = SvgUtil.createSvgPainterWithWarning("7x7/colored/semicircle_blue_7.svg");

    private final static Color lineColor = new Color(0x666699);

    /**
     * Offsets that shift the semicircle icon left by 5.5 and up by 1.5 from the line's first
     * point.
     */
    private static final double X_GAP = 5.5;
    private static final double Y_GAP = 1.5;

    @Override
    protected void recomputeConnectionLineSegments(ConnectionLine connectionLine) {
        DrawElement sourceDrawElement = connectionLine.getSource();
        DrawElement targetDrawElement = connectionLine.getTarget();

        ExtBounds extSourceBounds = sourceDrawElement.getExtBounds();
        ExtBounds extTargetBounds = targetDrawElement.getExtBounds();

        // The stub runs 12 right and 12 up from the start, so the line leaves the source
        // diagonally.
        double halfArrowStubLen = 12.0;
        // The start is at the source's right edge, 2 below its top; the end is at the target's
        // left edge, at its vertical center.
        double x1 = extSourceBounds.right;
        double y1 = extSourceBounds.y + 2;
        double x2 = extTargetBounds.x;
        double y2 = extTargetBounds.centerY;
        double newSegment3X;
        double newSegment4X;
        double newSegment3Y;

        // Forward case: the target's left edge is more than 20 to the right of the start.
        if (x1 < (x2 - 20.0)) {
            // A five-point layout cannot reuse points from a six-point line, so the manual flag is
            // dropped and the default route is used.
            if (connectionLine.isManuallyModified() && (connectionLine.getPointCount() != 5)) {
                // The point count does not match this layout. Just switch back to default mode.
                connectionLine.setManuallyModified(false);
            }
            newSegment3X = MathUtil.computeMid(x1, x2);
            if (connectionLine.isManuallyModified()) {
                // The dragged vertical segment is kept but clamped between 14 right of the start
                // and 20 left of the target; for example with x1=100 and x2=200 a dragged x of 105
                // becomes 114 and 190 becomes 180.
                newSegment3X = connectionLine.getPN(2).getX();
                double sourceRightBorder = x1 + 2 + halfArrowStubLen;
                double targetLeftBorder = x2 - 20.0;
                if (newSegment3X < sourceRightBorder) {
                    newSegment3X = sourceRightBorder;
                } else if (newSegment3X > targetLeftBorder) {
                    newSegment3X = targetLeftBorder;
                }
            }
            connectionLine.allocate(5);
            connectionLine.setPN(0, x1, y1); // Start
            connectionLine.setPN(1, x1 + halfArrowStubLen, y1 - halfArrowStubLen); // Extra point
            // getPN(1) is read after it was set, so this segment runs horizontally at y1-12.
            connectionLine.setPN(2, newSegment3X, connectionLine.getPN(1).getY()); // New connection point
            connectionLine.setPN(3, newSegment3X, y2); // Point on the same height as the end point
            connectionLine.setPN(4, x2, y2); // End
        } else {
            // Backward case: the target is not far enough to the right, so the line goes up or
            // down to a horizontal segment, then to a vertical segment 20 left of the target, then
            // into the target.
            if (connectionLine.isManuallyModified() && (connectionLine.getPointCount() != 6)) {
                // The point count does not match this layout. Just switch back to default mode.
                connectionLine.setManuallyModified(false);
            }
            newSegment3Y = MathUtil.computeMid(y1, y2);
            newSegment4X = x2 - 20.0;
            if (connectionLine.isManuallyModified()) {
                newSegment3Y = connectionLine.getPN(2).getY();
                newSegment4X = connectionLine.getPN(3).getX();
                // Dragged coordinates are kept within non-negative values; the x check against
                // zero runs last, so if x2-20 is negative the segment ends at x=0.
                if (newSegment3Y < 0.0) {
                    newSegment3Y = 0.0;
                }
                double targetLeftBorder = x2 - 20.0;
                if (newSegment4X > targetLeftBorder) {
                    newSegment4X = targetLeftBorder;
                }
                if (newSegment4X < 0.0) {
                    newSegment4X = 0.0;
                }
            }
            connectionLine.allocate(6);
            connectionLine.setPN(0, x1, y1); // Start
            connectionLine.setPN(1, x1 + halfArrowStubLen, y1 - halfArrowStubLen); // Extra point
            // Point 2 has the same x as the stub end, so the segment from the stub is vertical.
            connectionLine.setPN(2, connectionLine.getPN(1).getX(), newSegment3Y); // Point on the horizontal middle segment
            connectionLine.setPN(3, newSegment4X, newSegment3Y); // Point on the horizontal middle segment, left of the target
            connectionLine.setPN(4, newSegment4X, y2);
            connectionLine.setPN(5, x2, y2);
        }
    }

    @Override
    protected void drawSourceArrow(Graphics2D g, double dx, double dy, ConnectionLine connectionLine) {
        Point2D p;
        double tx, ty;
        p = connectionLine.getFirstPt();

        tx = p.getX() - dx - X_GAP;
        ty = p.getY() - dy - Y_GAP;

        g.translate(tx, ty);
        SEMICIRCLE_RENDERER.paint(g, SEMICIRCLE_RENDERER.getWidth(), SEMICIRCLE_RENDERER.getHeight());
        g.translate(-tx, -ty);
    }

    @Override
    protected Color getPaintColor(ConnectionLine connectionLine) {
        Color paintColor;
        if (getRenderingHint() == 1) {
            paintColor = Colors.workflowSelectionColor;
        } else if (connectionLine.isHovered()) {
            paintColor = Colors.workflowSelectionColor.darker();
        } else {
            paintColor = lineColor;
        }
        return paintColor;
    }

}
