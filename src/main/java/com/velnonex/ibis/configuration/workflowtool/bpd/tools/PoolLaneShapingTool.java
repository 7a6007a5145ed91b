/*
 * Resizes a pool lane by dragging its south border when the pool is horizontal, or its east border
 * when it is vertical. A press on such a border captures the drag state in the tool's fields: the
 * lane's initial bounds, the union bounds of its children, the elements to shift with their
 * connection lines, and an undo edit holding the old values. Each drag step derives the new lane
 * size from the initial bounds and the snapped pointer, rejects sizes under the minimum, then
 * resizes the lane, shifts the elements and adjusts the lines. Release stores the new values,
 * publishes the undo edit and clears the state, so drag and release act only after a successful
 * press.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.tools;

import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.workflowtool.bpd.BPDEdit;
import com.velnonex.ibis.configuration.workflowtool.bpd.BPDUtil;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.Group;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.Pool;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.PoolLane;
import com.velnonex.ibis.configuration.workflowtool.bpd.undoredo.UndoablePoolLaneEdit;
import com.velnonex.ibis.configuration.workflowtool.designer.AbstractTool;
import com.velnonex.ibis.configuration.workflowtool.designer.CompoundDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.ConnectionDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.designer.ExtBounds;
import com.velnonex.ibis.configuration.workflowtool.designer.Snapper;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.BorderDetector;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.BorderQuadrant;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.DisplaceableDrawElementsHandler;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.DraggingTool;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.RectangularDrawElementShapingTool;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.swing.event.MouseInputAdapter;

/**
 * Tool to re-size a pool lane via dragging the south or east border of the pool lane.
 *
 */
public class PoolLaneShapingTool extends AbstractTool {
    /**
     * Handler for the mouse interaction
     */
    private MouseHandler mouseHandler = new MouseHandler();

    /**
     * Current point from which the dragging has started
     */
    private Point2D dragPoint;

    /**
     * Current draw surface
     */
    private BPDEdit drawSurface;

    /**
     * Initial bounds of the pool lane
     */
    private Rectangle2D initialPoolLaneBounds;

    /**
     * Bounds of all pool lane childs
     */
    private Rectangle poolLaneChildBounds = null;

    /**
     * Current pool lane to shape
     */
    private PoolLane poolLane = null;

    /**
     * Pool of the pool lane
     */
    private Pool pool = null;

    /**
     * Border quadrant that is dragged
     */
    private BorderQuadrant draggedBorderQuadrant = BorderQuadrant.NONE;

    /**
     * DrawElements to move
     */
    private ArrayList<DrawElement> childs2move;

    /**
     * ConnectionLines to adjust
     */
    private List<ConnectionDrawElement> poolRelatedConnectionLines = null;
    /**
     * Connection lines attached to childs2move; their junctures go into the undo edit and are
     * shifted by the same deltas as those elements.
     */
    private List<ConnectionLine> childs2moveRelatedConnectionLines = null;

    /**
     * Last point from which is dragged
     */
    private Point2D lastPoint;

    /**
     * Handler for displaceable draw elements
     */
    private DisplaceableDrawElementsHandler displaceableDrawElementsHandler = null;

    /**
     * Undoable edit to handle a group edit operation
     */
    protected UndoablePoolLaneEdit undoableBoundsEdit = null;

    /**
     * One handler serves as both mouse and motion listener, because press and release arrive as
     * mouse events and dragging as motion events.
     */
    @Override
    public void install(DrawSurface drawSurface) {
        drawSurface.addMouseListener(this.mouseHandler);
        drawSurface.addMouseMotionListener(this.mouseHandler);
    }

    /**
     * Also clears any half-finished drag, so a later install starts from a clean state.
     */
    @Override
    public void uninstall(DrawSurface drawSurface) {
        drawSurface.removeMouseListener(this.mouseHandler);
        drawSurface.removeMouseMotionListener(this.mouseHandler);
        reset();
    }

    /**
     * Clears the state of the current drag operation.
     */
    protected void reset() {
        this.draggedBorderQuadrant = BorderQuadrant.NONE;
        // A null dragPoint makes mouseDragged and mouseReleased ignore their events, so clearing
        // it ends the drag.
        this.dragPoint = null;
        this.drawSurface = null;
        this.poolLane = null;
        this.pool = null;
        this.undoableBoundsEdit = null;
        this.poolLaneChildBounds = null;
        this.childs2move = null;
        this.poolRelatedConnectionLines = null;
        this.childs2moveRelatedConnectionLines = null;
        this.lastPoint = null;
        this.displaceableDrawElementsHandler = null;
    }

    /**
     * MouseHandler
     *
     */
    protected class MouseHandler extends MouseInputAdapter {
        /*
         * Only unconsumed single left clicks without alt and popup trigger are handled.
         */
        private boolean shouldIgnore(MouseEvent me) {
            // getClickCount() above 1 rejects double clicks, and consumed events are skipped, so
            // an event already handled by another listener starts no resize.
            return (me.isConsumed() || me.isAltDown() || me.isPopupTrigger()
                    || !SwingUtilities.isLeftMouseButton(me) ||
                                !(me.getClickCount() <= 1));
        }

        /**
         * Starts a drag only when the press hits a pool lane on its allowed border; every other
         * case calls reset() and leaves the event unconsumed.
         */
        @Override
        public void mousePressed(MouseEvent e) {
            if (shouldIgnore(e)) {
                return;
            }

            // The event source is cast to BPDEdit, so the tool must be installed on a BPDEdit
            // surface or this cast throws.
            PoolLaneShapingTool.this.drawSurface = (BPDEdit) e.getSource();

            Point2D modelPoint = PoolLaneShapingTool.this.drawSurface.getScaler()
                    .fromScreen(e);

            PoolLaneShapingTool.this.poolLane =
                    (PoolLane) PoolLaneShapingTool.this.drawSurface
                            .getLayerHandler().findDrawElementByClass(
                                    modelPoint, PoolLane.class, true);
            // The press missed every pool lane, so no drag starts.
            if (PoolLaneShapingTool.this.poolLane == null) {
                reset();
                return;
            }

            PoolLaneShapingTool.this.pool = PoolLaneShapingTool.this.poolLane.getPool();

            PoolLaneShapingTool.this.draggedBorderQuadrant = BorderDetector.getBorderQuadrant(
                    PoolLaneShapingTool.this.poolLane, modelPoint);
            // A horizontal pool accepts only the south border and a vertical pool only the east
            // border. A pool that is neither passes this check with any quadrant; mouseDragged
            // then returns early unless the quadrant is south or east.
            if (PoolLaneShapingTool.this.pool.isHorizontal()) {
                if (!PoolLaneShapingTool.this.draggedBorderQuadrant.isSouthBorder()) {
                    reset();
                    return;
                }
            } else if (PoolLaneShapingTool.this.pool.isVertical()) {
                if (!PoolLaneShapingTool.this.draggedBorderQuadrant.isEastBorder()) {
                    reset();
                    return;
                }
            }
            // Consumed here, so listeners that check isConsumed, as shouldIgnore does, skip this
            // press.
            e.consume();

            // hide anchored children indicator during drag operation
            if (PoolLaneShapingTool.this.poolLane instanceof CompoundDrawElement) {
                PoolLaneShapingTool.this.poolLane
                        .getAnchoredChildren().setIndicatorsVisible(
                                PoolLaneShapingTool.this.drawSurface, false);
            }

            // lastPoint is the base for the incremental dx/dy of each drag step and moves forward
            // only when a step is applied.
            PoolLaneShapingTool.this.lastPoint = modelPoint;

            PoolLaneShapingTool.this.displaceableDrawElementsHandler = new DisplaceableDrawElementsHandler(e,
                    PoolLaneShapingTool.this.drawSurface, PoolLaneShapingTool.this.pool, PoolLaneShapingTool.this.draggedBorderQuadrant);

            PoolLaneShapingTool.this.poolRelatedConnectionLines = PoolLaneShapingTool.this.drawSurface
                    .getConnectedConnectionLines(PoolLaneShapingTool.this.pool);
            // Children are kept only if they are not Groups and intersect the lane. The loop runs
            // backwards so that removing index i does not shift elements that are still unchecked.
            ArrayList<DrawElement> poolLaneChilds = PoolLaneShapingTool.this.drawSurface.getLayerHandler()
                    .getAllChildsOfGroupedDrawElement(
                            PoolLaneShapingTool.this.poolLane, null);
            if (poolLaneChilds != null && !poolLaneChilds.isEmpty()) {
                for (int i = poolLaneChilds.size() - 1; i >= 0; i--) {
                    DrawElement cde = poolLaneChilds.get(i);
                    if (cde instanceof Group
                            || !cde.intersects(PoolLaneShapingTool.this.poolLane)) {
                        poolLaneChilds.remove(i);
                    }
                }
            }
            // Union bounds of the kept children set the smallest allowed lane extent; mouseDragged
            // treats a null value as no children and uses a fixed minimum of 100 instead.
            PoolLaneShapingTool.this.poolLaneChildBounds = PoolLaneShapingTool.this.drawSurface
                    .getDecoratedUnionBounds(poolLaneChilds,
                            PoolLaneShapingTool.this.poolLaneChildBounds);

            // Captured once per press; each drag step measures the new size from this fixed
            // origin, so the pointer's position sets the size directly and no error builds up
            // across steps.
            PoolLaneShapingTool.this.initialPoolLaneBounds = PoolLaneShapingTool.this.poolLane
                    .getBounds2D(PoolLaneShapingTool.this.initialPoolLaneBounds);

            PoolLaneShapingTool.this.dragPoint = modelPoint;

            PoolLaneShapingTool.this.childs2move = BPDUtil
                    .getChildsBelowPoolLaneButWithoutTheLanes(PoolLaneShapingTool.this.drawSurface,
                            PoolLaneShapingTool.this.poolLane, false);
            PoolLaneShapingTool.this.childs2moveRelatedConnectionLines = PoolLaneShapingTool.this.drawSurface
                    .getConnectedConnectionLines(PoolLaneShapingTool.this.childs2move);

            // Old values are stored before any drag step changes the geometry; storing them later
            // would make undo restore already changed bounds.
            PoolLaneShapingTool.this.undoableBoundsEdit = new UndoablePoolLaneEdit(
                    PoolLaneShapingTool.this.drawSurface, PoolLaneShapingTool.this.pool);
            PoolLaneShapingTool.this.undoableBoundsEdit.keepOldDrawElementValues(BPDUtil
                    .getPoolableHierarchy(PoolLaneShapingTool.this.poolLane));
            PoolLaneShapingTool.this.undoableBoundsEdit
                    .keepOldDrawElementValues(PoolLaneShapingTool.this.childs2move);
            PoolLaneShapingTool.this.undoableBoundsEdit
                    .keepOldJunctures(PoolLaneShapingTool.this.poolRelatedConnectionLines);
            PoolLaneShapingTool.this.undoableBoundsEdit
                    .keepOldJunctures(PoolLaneShapingTool.this.childs2moveRelatedConnectionLines);
            // The displacement handler adds its own elements' old bounds to the same edit, so one
            // undo step reverts everything.
            PoolLaneShapingTool.this.displaceableDrawElementsHandler.keepOldBounds(PoolLaneShapingTool.this.undoableBoundsEdit);
        }

        /**
         * Each step works on a copy of the initial lane bounds and changes only height (south) or
         * width (east).
         */
        @Override
        public void mouseDragged(MouseEvent e) {
            if (shouldIgnore(e) || PoolLaneShapingTool.this.dragPoint == null) {
                return;
            }
            e.consume();

            Point2D modelPoint = PoolLaneShapingTool.this.drawSurface.getScaler().fromScreen(e);
            // The point is snapped before both the size and delta calculations, so both use the
            // same point.
            Snapper.getInstance().snapToGrid(modelPoint);

            ExtBounds currentPoolBounds = PoolLaneShapingTool.this.pool.getExtBounds();
            ExtBounds oldPoolLaneBounds = PoolLaneShapingTool.this.poolLane.getExtBounds();

            double poolHeightOrWidthDelta = 0;

            double newPoolLaneBoundsX = PoolLaneShapingTool.this.initialPoolLaneBounds.getX();
            double newPoolLaneBoundsY = PoolLaneShapingTool.this.initialPoolLaneBounds.getY();
            double newPoolLaneBoundsWidth = PoolLaneShapingTool.this.initialPoolLaneBounds.getWidth();
            double newPoolLaneBoundsHeight = PoolLaneShapingTool.this.initialPoolLaneBounds.getHeight();

            if (PoolLaneShapingTool.this.draggedBorderQuadrant.isSouthBorder()) {
                // Example: initial y=200, pointer snapped to y=400, so the new height is 200. If
                // the lane is currently 150 high, the delta is -1*(150-200)=50 and the lane grows
                // by 50. The delta uses the current bounds, not the initial ones, so each applied
                // step adds only what changed since the last one.
                newPoolLaneBoundsHeight = modelPoint.getY() - newPoolLaneBoundsY;
                poolHeightOrWidthDelta = -1 * (oldPoolLaneBounds.height - newPoolLaneBoundsHeight);
            } else if (PoolLaneShapingTool.this.draggedBorderQuadrant.isEastBorder()) {
                newPoolLaneBoundsWidth = modelPoint.getX() - newPoolLaneBoundsX;
                poolHeightOrWidthDelta = -1 * (oldPoolLaneBounds.width - newPoolLaneBoundsWidth);
            }

            ExtBounds newPoolLaneBounds = new ExtBounds(newPoolLaneBoundsX, newPoolLaneBoundsY, newPoolLaneBoundsWidth, newPoolLaneBoundsHeight);

            // do nothing when no change
            if (oldPoolLaneBounds.equals(newPoolLaneBounds)) {
                // Repeated events at the same snapped point leave the bounds unchanged and are
                // dropped.
                return;
            }

            // respect minimum widths / heights
            if (PoolLaneShapingTool.this.pool.isHorizontal()) {
                // With no children the lane may not become lower than 100. Otherwise its bottom
                // edge may not rise above the children's: children ending at y=330 reject a lane
                // from y=200 with height 120, whose bottom is at 320.
                if (PoolLaneShapingTool.this.poolLaneChildBounds == null) {
                    if (newPoolLaneBounds.height < 100) {
                        return;
                    }
                } else {
                    if ((newPoolLaneBounds.y + newPoolLaneBounds.height) < (PoolLaneShapingTool.this.poolLaneChildBounds.y + PoolLaneShapingTool.this.poolLaneChildBounds.height)) {
                        return;
                    }
                }
            } else if (PoolLaneShapingTool.this.pool.isVertical()) {
                if (PoolLaneShapingTool.this.poolLaneChildBounds == null) {
                    if (newPoolLaneBounds.width < 100) {
                        return;
                    }
                } else {
                    // Same rule on the horizontal axis: the lane's right edge may not pass left of
                    // the children's right edge.
                    if ((newPoolLaneBounds.x + newPoolLaneBounds.width) < (PoolLaneShapingTool.this.poolLaneChildBounds.x + PoolLaneShapingTool.this.poolLaneChildBounds.width)) {
                        return;
                    }
                }
            }

            // reset displacement deltas
            double dx = 0;
            // Deltas are taken from lastPoint, the point of the last applied step, not from
            // dragPoint, so each step moves elements only by the new distance.
            double dy = 0;

            if (PoolLaneShapingTool.this.draggedBorderQuadrant.isSouthBorder()) {
                dy = modelPoint.getY() - PoolLaneShapingTool.this.lastPoint.getY();
            } else if (PoolLaneShapingTool.this.draggedBorderQuadrant.isEastBorder()) {
                dx = modelPoint.getX() - PoolLaneShapingTool.this.lastPoint.getX();
            } else {
                // Reached only for a pool that is neither horizontal nor vertical and a quadrant
                // that is neither south nor east.
                return;
            }

            // The step is applied only when move returns true. Otherwise lastPoint stays put, and
            // the next accepted step carries the whole distance since the last applied one.
            boolean isShrinking = PoolLaneShapingTool.this.displaceableDrawElementsHandler.move(dx, dy);

            if (isShrinking) {
                PoolLaneShapingTool.this.lastPoint = modelPoint;
                // The pool is marked damaged while it still has its old bounds; repaintDrawElement
                // at the end of the step runs after all bounds changes.
                PoolLaneShapingTool.this.drawSurface.damageDrawElement(PoolLaneShapingTool.this.pool);

                // resize pool lane(s) and children
                BPDUtil.adjustHeightOrWidth(PoolLaneShapingTool.this.poolLane, (int) poolHeightOrWidthDelta);
                // The anchored children are re-laid out after the lane size changes, so they
                // follow the new pool bounds.
                PoolLaneShapingTool.this.pool.getAnchoredChildren().arrange(PoolLaneShapingTool.this.pool);

                // adjust junctures
                RectangularDrawElementShapingTool.adjustManuallyModifiedConnectionLines(PoolLaneShapingTool.this.drawSurface, PoolLaneShapingTool.this.pool, PoolLaneShapingTool.this.poolRelatedConnectionLines, currentPoolBounds, PoolLaneShapingTool.this.pool.getExtBounds());
                // The (int) casts drop any fractional part of dx and dy; the same truncated values
                // are used for the elements and for their connection lines, so both stay aligned.
                PoolLaneShapingTool.this.drawSurface.moveDrawElements(PoolLaneShapingTool.this.childs2move, (int) dx, (int) dy);
                DraggingTool.adjustManuallyModifiedConnectionLines(PoolLaneShapingTool.this.drawSurface, PoolLaneShapingTool.this.childs2moveRelatedConnectionLines, PoolLaneShapingTool.this.childs2move, (int) dx, (int) dy);

                PoolLaneShapingTool.this.drawSurface.repaintDrawElement(PoolLaneShapingTool.this.pool);
            }
        }

        /**
         * Ends the drag started in mousePressed; without a preceding press, dragPoint is null and
         * the event is ignored.
         */
        @Override
        public void mouseReleased(MouseEvent e) {
            if (shouldIgnore(e) || PoolLaneShapingTool.this.dragPoint == null) {
                return;
            }
            e.consume();

            // New values are stored for the same element and line sets saved at press time, so the
            // edit pairs every old value with a new one.
            PoolLaneShapingTool.this.undoableBoundsEdit.keepNewDrawElementValues(BPDUtil.getPoolableHierarchy(PoolLaneShapingTool.this.poolLane));
            PoolLaneShapingTool.this.undoableBoundsEdit
                    .keepNewDrawElementValues(PoolLaneShapingTool.this.childs2move);
            PoolLaneShapingTool.this.undoableBoundsEdit
                    .keepNewJunctures(PoolLaneShapingTool.this.poolRelatedConnectionLines);
            PoolLaneShapingTool.this.undoableBoundsEdit
                    .keepNewJunctures(PoolLaneShapingTool.this.childs2moveRelatedConnectionLines);
            PoolLaneShapingTool.this.displaceableDrawElementsHandler.keepNewBounds(PoolLaneShapingTool.this.undoableBoundsEdit);
            // The finished edit is posted synchronously on the WORKFLOW_UNDOREDO_ADD topic, so
            // listeners get it before the model change and reset below.
            ObservationManager.notifySync(
                    "WORKFLOW_UNDOREDO_ADD",
                    PoolLaneShapingTool.this.undoableBoundsEdit);

            // show anchored children indicator after drag operation
            if (PoolLaneShapingTool.this.poolLane instanceof CompoundDrawElement) {
                PoolLaneShapingTool.this.poolLane
                        .getAnchoredChildren().setIndicatorsVisible(
                                PoolLaneShapingTool.this.drawSurface, true);
            }

            // The model is flagged as changed once per drag, at release, rather than on every
            // step; reset() then clears dragPoint, so a stray drag or release is ignored.
            PoolLaneShapingTool.this.drawSurface.getModel().changed();
            reset();
        }

    }// MouseHandler

}
