package com.velnonex.ibis.configuration.workflowtool.designer.tools;

import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.workflowtool.designer.AbstractTool;
import com.velnonex.ibis.configuration.workflowtool.designer.BorderSnappingChildDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.CompoundDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.ConnectionDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.ConsiderBoundsOfGroupedChildsDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.designer.ExtBounds;
import com.velnonex.ibis.configuration.workflowtool.designer.GroupedDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.Snapper;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.elements.ChangeableSizeElement;
import com.velnonex.ibis.configuration.workflowtool.designer.undoredo.UndoableBoundsEdit;

import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;
import javax.swing.event.MouseInputAdapter;

/**
 * This tool shapes rectangular drawelements implementing
 * the interface ChangeableSizeElement.
 * 
 * The Implementation uses the following classes to handle
 * different cases of DrawElement objects or cursor positons:
 *   
 * 1. BorderSnappingChildDrawElements
 * When resizing a drawelement the border snapping childs
 * lying at the dragged border are moved along with that
 * border (eg. when making the size bigger with the dragged
 * border at the lower edge the south side childs are moved
 * down the same height the parents size has changed).
 * 
 *    
 * 2. BorderDetector
 * The informations about which border of a drawelement is
 * dragged are obtained by the BorderDetector class.
 * It can identify the Border where a point lies in.
 * 
 * 3. DisplaceableDrawElementsHandler
 * All moves of the displaceable drawelements are performed
 * through a single instance, so that an invalid move can be
 * rejected before the size is changed.
 * 
 * 
 * 4. MouseHandler
 * The core functions of a drawelement changing its size.
 * This class gets the informations about the dragged border 
 * in a pressed event and updates the bounds of the drawelement in
 * changeSize(..). This includes an adjustment of the border
 * snapping childs and the related connection lines.
 * 
 * Also an undoable edit is created by storing the drawelement and its
 * related connection lines old and new properties. A mousePressed
 * event creates the oldValues and mouseReleased the newValues and 
 * the undoable edit will be passed to the ObservationManager.
 */
public class RectangularDrawElementShapingTool extends AbstractTool {

	/**
	 * Shared empty list for border snapping children without connection lines; the adjustment of
	 * connection lines returns at once for it.
	 */
	private static ArrayList<ConnectionDrawElement> NO_RELATED_CONNECTIONLINES = new ArrayList<ConnectionDrawElement>();

    /**
     * One handler serves as both mouse and motion listener, so install and uninstall must add and
     * remove it for both.
     */
    private MouseHandler mouseHandler = new MouseHandler();

    /** the selected drawelement to be shapen */
    private DrawElement initiatedOnDrawElement;

    /** the related connection lines of the above. (they will be adjusted like the drawelement) */
    private List<ConnectionDrawElement> relatedConnectionLinesOfInitiatedOnDrawElement = null;

    /** the bounds of the initiatedOnDrawElement at the event 'MouseWasPressed' */
    private Rectangle2D initialBoundsOfInitiatedOnDrawElement;

    /** bounds of the grouped childs of the selected drawelement */
    private ExtBounds groupedChildBoundsOfInitiatedOnDrawElement = null;

    /** shapeable drawelements which are selected besides the dragged one */
    private ArrayList<DrawElement> otherChangeableSizeDrawElements = null;

    /** Table ChangeableSizeDrawElement to the list of the ConnectionLine of otherChangeableSizeDrawElements */
    private Hashtable<DrawElement, List<ConnectionDrawElement>> relatedConnectionLinesOfTheOtherChangeableSizeDrawElements = null;

    /** Table ChangeableSizeDrawElement to the bounds of the grouped childs of otherChangeableSizeDrawElements */
    private Hashtable<DrawElement, ExtBounds> groupedChildBoundsOfOtherChangeableSizeDrawElements = null;

    /** the DrawElements related to the shaped drawelements */
    private List<DrawElement> relatedDrawElements = null;

    /** the last mouse point, used to compute the movement deltas while dragging */
    private Point2D lastMousePoint;

    /** this handler is used to restrict the drawelement movement to be valid */
    private DisplaceableDrawElementsHandler displaceableDrawElementsHandler = null;

    /** the border quadrant of the dragged draw element */
    protected BorderQuadrant draggedBorderQuadrant = BorderQuadrant.NONE;

    /** the edit done by all dragged drawelements and connectionlines */
    protected UndoableBoundsEdit undoableBoundsEdit = null;

    public void install(DrawSurface diagram) {
        diagram.addMouseListener(mouseHandler);
        diagram.addMouseMotionListener(mouseHandler);
    }

    public void uninstall(DrawSurface diagram) {
        diagram.removeMouseListener(mouseHandler);
        diagram.removeMouseMotionListener(mouseHandler);
        // Clearing the state here leaves no half finished drag behind when the tool is removed
        // during a drag.
        reset();
    }

    protected void reset() {
        initiatedOnDrawElement = null;
        relatedConnectionLinesOfInitiatedOnDrawElement = null;
        initialBoundsOfInitiatedOnDrawElement = null;
        groupedChildBoundsOfInitiatedOnDrawElement = null;
        otherChangeableSizeDrawElements = null;
        relatedConnectionLinesOfTheOtherChangeableSizeDrawElements = null;
        groupedChildBoundsOfOtherChangeableSizeDrawElements = null;
        relatedDrawElements = null;
        lastMousePoint = null;
        displaceableDrawElementsHandler = null;
        draggedBorderQuadrant = BorderQuadrant.NONE;
        undoableBoundsEdit = null;
    }

    protected class MouseHandler extends MouseInputAdapter {

        /**
         * The same filter guards press, drag and release, so a drag started with Alt, a non-left
         * button, a popup trigger or a double click never starts or ends a shaping.
         */
        private boolean shouldIgnore(MouseEvent e) {
            //e.isAltDown() to suppress shaping the dg while panning
            if (e.isConsumed() || e.isAltDown() || e.isPopupTrigger() ||
                    !SwingUtilities.isLeftMouseButton(e) || e.getClickCount() > 1) {
                return true;
            } else {
                return false;
            }
        }

        public void mousePressed(MouseEvent e) {

            if (shouldIgnore(e)) {
                return;
            }

            DrawSurface drawSurface = (DrawSurface) e.getSource();
            Point2D mousePoint = drawSurface.getScaler().fromScreen(e);

            // find the topmost DrawElement being a shapeable DrawElement (the initiatedOnDrawElement)
            boolean diggDeeper = false;
            // Only the topmost shapeable element at the point is taken, without searching nested
            // elements.
            initiatedOnDrawElement = drawSurface.getLayerHandler().findDrawElementByClass(mousePoint,
                    ChangeableSizeElement.class, diggDeeper);

            // Also rejects null, when no shapeable element lies under the mouse point.
            if (!(initiatedOnDrawElement instanceof ChangeableSizeElement)) {
                reset();
                return;
            }
            // find the border of the topmost DrawElement being dragged
            draggedBorderQuadrant = BorderDetector.getBorderQuadrant(initiatedOnDrawElement, mousePoint);
            // A press inside the element but not on a border returns before the event is consumed,
            // so other tools can still handle it.
            if (draggedBorderQuadrant.isNoBorder()) {
                reset();
                return;
            }
            // find the other selected shapeable DrawElements besides the initiatedOnDrawElement
            otherChangeableSizeDrawElements = new ArrayList<DrawElement>();
            for (DrawElement selectedDrawElement : drawSurface.getSelectionModel().getAll()) {
                if (selectedDrawElement instanceof ChangeableSizeElement && selectedDrawElement != initiatedOnDrawElement) {
                    otherChangeableSizeDrawElements.add(selectedDrawElement);
                }
            }
            // The event is consumed only once a shapeable element and a border were found.
            e.consume();

            // hide the indicators of the anchored children
            if (initiatedOnDrawElement instanceof CompoundDrawElement) {
                ((CompoundDrawElement) initiatedOnDrawElement).getAnchoredChildren().setIndicatorsVisible(drawSurface,
                        false);
            }
            // The initial bounds are fixed at press time and used as the snapping reference for
            // the whole drag.
            initialBoundsOfInitiatedOnDrawElement = initiatedOnDrawElement.getBounds2D(initialBoundsOfInitiatedOnDrawElement);
            // The start point is snapped the same way as later drag points, so the first delta is
            // measured between two grid positions.
            lastMousePoint = Snapper.getInstance().snapToGrid(initialBoundsOfInitiatedOnDrawElement, mousePoint);

            displaceableDrawElementsHandler = new DisplaceableDrawElementsHandler(e, drawSurface,
                    initiatedOnDrawElement, draggedBorderQuadrant);
            // Displaceable elements are only moved when a single element is shaped; with further
            // selected shapeable elements the handler stays disabled and changeSize skips it.
            displaceableDrawElementsHandler.setEnabled(otherChangeableSizeDrawElements.isEmpty());

            // Collect for all shapeable DrawElements the related connection lines
            relatedConnectionLinesOfInitiatedOnDrawElement = drawSurface.getConnectedConnectionLines(initiatedOnDrawElement);
            relatedConnectionLinesOfTheOtherChangeableSizeDrawElements = new Hashtable<DrawElement, List<ConnectionDrawElement>>();
            List<ConnectionDrawElement> connectedConnectionLines;
            for (DrawElement otherChangeableSizeDrawElement : otherChangeableSizeDrawElements) {
                connectedConnectionLines = drawSurface.getConnectedConnectionLines(otherChangeableSizeDrawElement);
                // Elements without connection lines get no entry; the lookup during dragging then
                // yields null, which adjustManuallyModifiedConnectionLines accepts.
                if (connectedConnectionLines != null) {
                    relatedConnectionLinesOfTheOtherChangeableSizeDrawElements.put(otherChangeableSizeDrawElement,
                            connectedConnectionLines);
                }
            }

            // configure the undoable edit event
            undoableBoundsEdit = new UndoableBoundsEdit(drawSurface);
            // Old values are captured before any drag changes bounds; mouseReleased records the
            // new values of exactly the same elements and lines.
            undoableBoundsEdit.keepOldDrawElementValue(initiatedOnDrawElement);
            undoableBoundsEdit.keepOldJunctures(relatedConnectionLinesOfInitiatedOnDrawElement);
            undoableBoundsEdit.keepOldDrawElementValues(otherChangeableSizeDrawElements);
            for (DrawElement relatedConnectionLine : relatedConnectionLinesOfTheOtherChangeableSizeDrawElements.keySet()) {
                undoableBoundsEdit.keepOldJunctures(relatedConnectionLinesOfTheOtherChangeableSizeDrawElements.get(relatedConnectionLine));
            }
            // keep the old bounds of the displaceable drawelements
            displaceableDrawElementsHandler.keepOldBounds(undoableBoundsEdit);

            relatedDrawElements = drawSurface.getRelatedDrawElements(initiatedOnDrawElement);
            List<DrawElement> relatedDrawElementsOfTheOtherChangeableSizeDrawElements = drawSurface.getRelatedDrawElements(otherChangeableSizeDrawElements);
            // Either list may be null; the result stays null only if both are.
            if (relatedDrawElementsOfTheOtherChangeableSizeDrawElements != null) {
                if (relatedDrawElements == null) {
                    relatedDrawElements = relatedDrawElementsOfTheOtherChangeableSizeDrawElements;
                } else {
                    relatedDrawElements.addAll(relatedDrawElementsOfTheOtherChangeableSizeDrawElements);
                }
            }
            groupedChildBoundsOfInitiatedOnDrawElement = evalBoundsOfGroupedChildsWithoutBorderSnappingDrawElements(
                    drawSurface, initiatedOnDrawElement);

            groupedChildBoundsOfOtherChangeableSizeDrawElements = new Hashtable<DrawElement, ExtBounds>();
            ExtBounds childBounds;
            for (DrawElement otherChangeableSizeDrawElement : otherChangeableSizeDrawElements) {
                childBounds = RectangularDrawElementShapingTool.evalBoundsOfGroupedChildsWithoutBorderSnappingDrawElements(
                        drawSurface, otherChangeableSizeDrawElement);
                // Elements without relevant grouped children get no entry, so the lookup yields
                // null and changeSize applies no child constraint.
                if (childBounds != null) {
                    groupedChildBoundsOfOtherChangeableSizeDrawElements.put(otherChangeableSizeDrawElement,
                            childBounds);
                }
            }

        }

        public void mouseDragged(MouseEvent e) {

            // The element is null after reset, so drags that did not start on a border of a
            // shapeable element are ignored.
            if (shouldIgnore(e) || initiatedOnDrawElement == null || !(initiatedOnDrawElement instanceof ChangeableSizeElement)) {
                return;
            }

            e.consume();

            DrawSurface drawSurface = (DrawSurface) e.getSource();
            Point2D mousePoint = drawSurface.getScaler().fromScreen(e);
            Snapper.getInstance().snapToGrid(initialBoundsOfInitiatedOnDrawElement, mousePoint);

            // damage the drawelements (to avoid 'hanging draw elements')
            drawSurface.damageDrawElements(relatedDrawElements);
            drawSurface.damageDrawElement(initiatedOnDrawElement);
            drawSurface.damageDrawElements(otherChangeableSizeDrawElements);

            // Deltas are rounded up to whole units, e.g. a move from 10.0 to 12.3 gives dx = 3,
            // while a move from 10.0 to 9.6 gives dx = 0, so movements below one unit to the left
            // or up are dropped.
            int dx = (int) Math.ceil(mousePoint.getX() - lastMousePoint.getX());
            int dy = (int) Math.ceil(mousePoint.getY() - lastMousePoint.getY());
            boolean changed = changeSize(drawSurface, initiatedOnDrawElement,
                    groupedChildBoundsOfInitiatedOnDrawElement, relatedConnectionLinesOfInitiatedOnDrawElement, dx,
                    dy, mousePoint);

            // The other selected elements follow only when the dragged element changed, and they
            // are sized by dx and dy rather than by the mouse point, so each keeps its own
            // position.
            if (changed) {
                ExtBounds groupChildBounds;
                List<ConnectionDrawElement> relatedConnectionLines;
                for (DrawElement otherChangeableSizeDrawElement : otherChangeableSizeDrawElements) {
                    groupChildBounds = groupedChildBoundsOfOtherChangeableSizeDrawElements.get(otherChangeableSizeDrawElement);
                    relatedConnectionLines = relatedConnectionLinesOfTheOtherChangeableSizeDrawElements.get(otherChangeableSizeDrawElement);
                    changeSize(drawSurface, otherChangeableSizeDrawElement, groupChildBounds,
                            relatedConnectionLines, dx, dy, null);
                }
                // The last point only advances when the size actually changed, so a rejected or
                // clamped movement is measured again from the last accepted point on the next drag
                // event.
                lastMousePoint = mousePoint;
            }

            drawSurface.damageDrawElements(relatedDrawElements);
            drawSurface.damageDrawElements(otherChangeableSizeDrawElements);
            drawSurface.repaintDrawElement(initiatedOnDrawElement);

        }

        public void mouseReleased(MouseEvent e) {

            // A release without an accepted press does nothing, because reset left the element
            // null.
            if (shouldIgnore(e) || initiatedOnDrawElement == null) {
                return;
            }

            DrawSurface drawSurface = (DrawSurface) e.getSource();
            e.consume();

            undoableBoundsEdit.keepNewDrawElementValue(initiatedOnDrawElement);
            undoableBoundsEdit.keepNewJunctures(relatedConnectionLinesOfInitiatedOnDrawElement);
            undoableBoundsEdit.keepNewDrawElementValues(otherChangeableSizeDrawElements);
            for (DrawElement de : relatedConnectionLinesOfTheOtherChangeableSizeDrawElements.keySet()) {
                undoableBoundsEdit.keepNewJunctures(relatedConnectionLinesOfTheOtherChangeableSizeDrawElements.get(de));
            }
            // keep the new bounds of the displaceable drawelements
            displaceableDrawElementsHandler.keepNewBounds(undoableBoundsEdit);

            //commit the undoability
            ObservationManager.notifySync("WORKFLOW_UNDOREDO_ADD",
                    undoableBoundsEdit);

            // check the consistency of the childs of the initiatedOnDrawElement
            if (initiatedOnDrawElement instanceof GroupedDrawElement) {
                // After the final size is set, children that no longer intersect the element are
                // regrouped.
                checkGroupedDrawElements(drawSurface, (GroupedDrawElement) initiatedOnDrawElement);
            }
            if (initiatedOnDrawElement instanceof CompoundDrawElement) {
                ((CompoundDrawElement) initiatedOnDrawElement).getAnchoredChildren().setIndicatorsVisible(drawSurface,
                        true);
            }

            // Layer levels and the model are updated after the grouping may have changed.
            drawSurface.getLayerHandler().updateLayerLevels();
            drawSurface.getModel().update(initiatedOnDrawElement);

            reset();
        }

    }

    /**
     * Evaluates the union bounds of the grouped childs of the given drawelement,
     * ignoring the BorderSnappingChildDrawElements.
     * 
     * @param drawSurface the model
     * @param drawElement the drawelement whose grouped childs are evaluated
     * @return the bounds of the grouped childs, or null if there are none
     */
    private static ExtBounds evalBoundsOfGroupedChildsWithoutBorderSnappingDrawElements(DrawSurface drawSurface,
            DrawElement drawElement) {
        // Only elements of this type are limited by their grouped children; all others yield null.
        if (drawElement instanceof ConsiderBoundsOfGroupedChildsDrawElement) {
            ConsiderBoundsOfGroupedChildsDrawElement considerBoundsOfGroupedChildsDrawElement = (ConsiderBoundsOfGroupedChildsDrawElement) drawElement;

            ArrayList<DrawElement> groupedChilds = drawSurface.getLayerHandler().getAllChildsOfGroupedDrawElement(
                    considerBoundsOfGroupedChildsDrawElement, null);
            if (groupedChilds != null) {
                DrawElement child;
                // Iterating backwards keeps the remaining indices valid while children are
                // removed.
                for (int i = groupedChilds.size() - 1; i >= 0; i--) {
                    child = groupedChilds.get(i);
                    if (child instanceof BorderSnappingChildDrawElement) {
                        groupedChilds.remove(child);
                    }
                }
                // An empty remainder yields null, meaning no child constraint, instead of empty
                // bounds.
                return groupedChilds.isEmpty() ?
                        null :
                        new ExtBounds(drawSurface.getDecoratedUnionBounds(groupedChilds, null));

            }
        }
        return null;
    }

    /**
     * This implementation changes the size and prevents negative X and Y coordinates.
     * 
     * @param drawElement
     * @param groupedChildBoundsOfDrawElement the bounds of the grouped childs of the DrawElement, or null
     * @param relatedConnectionLinesOfDrawElement
     * @param dx
     * @param dy
     * @param mousePoint the new mouse point, or null to change the size by dx and dy
     * @return true if the size has been changed
     */
    private boolean changeSize(DrawSurface drawSurface, DrawElement drawElement,
            ExtBounds groupedChildBoundsOfDrawElement, List<ConnectionDrawElement> relatedConnectionLinesOfDrawElement,
            int dx, int dy, Point2D mousePoint) {

        // Callers pass only ChangeableSizeElement instances; any other element would fail this
        // cast.
        ChangeableSizeElement changeableSizeDrawElementElement = (ChangeableSizeElement) drawElement;
        ExtBounds oldBounds = drawElement.getExtBounds();
        ExtBounds newBounds;
        // The dragged element follows the absolute mouse point, the others are changed by the
        // deltas.
        if (mousePoint != null) {
            //set the size based on the new mouse position;
            newBounds = newDrawElementBounds(changeableSizeDrawElementElement, oldBounds, mousePoint,
                    draggedBorderQuadrant);
        } else {
            newBounds = newDrawElementBounds(changeableSizeDrawElementElement, oldBounds, dx, dy,
                    draggedBorderQuadrant);
        }
        // The child constraint is applied after the minimum size, so children stay covered even
        // when the mouse is further inside.
        if (groupedChildBoundsOfDrawElement != null) {
            newBounds = adjustSizeForGroupedChildBounds(changeableSizeDrawElementElement, oldBounds, newBounds,
                    groupedChildBoundsOfDrawElement, draggedBorderQuadrant);
        }

        // No change means nothing is moved or stored, and the caller keeps its last mouse point.
        if (oldBounds.equals(newBounds)) {
            return false;
        }

        // A disabled handler lets the resize proceed without moving anything; an enabled handler
        // that rejects the move cancels the whole change for this event, before any child or
        // bounds are touched.
        if (!displaceableDrawElementsHandler.isEnabled()) {
            // nothing to do
        } else if (!displaceableDrawElementsHandler.move(dx, dy)) {
            return false;
        }

        // move the border snapping childs along with the dragged border
        moveTheBorderSnappingChildDrawElements(drawSurface, drawElement, oldBounds, newBounds, draggedBorderQuadrant);

        // finally change the size of the drawElement
        drawElement.setBounds(newBounds);
        // Connection lines are adjusted after setBounds and receive both the old and the new
        // bounds.
        adjustManuallyModifiedConnectionLines(drawSurface, drawElement, relatedConnectionLinesOfDrawElement, oldBounds,
                newBounds);

        return true;
    }

    /**
     * Computes the new bounds based on the mouse point.
     * It ensures that no negative X and Y coordinates will be set.
     * 
     * @param changeableSizeDrawElementElement the drawelement
     * @param initialBounds the initial bounds of the object
     * @param mousePoint the new mouse point
     * @param draggedBorderQuadrant - the direction where the component is to be changed
     * @return the new Bounds
     */
    private static ExtBounds newDrawElementBounds(ChangeableSizeElement changeableSizeDrawElementElement,
            ExtBounds initialBounds, Point2D mousePoint, BorderQuadrant draggedBorderQuadrant) {
        double newBoundsX = initialBounds.x;
        double newBoundsY = initialBounds.y;
        double newBoundsWidth = initialBounds.width;
        double newBoundsHeight = initialBounds.height;
        int minWidth = changeableSizeDrawElementElement.getChangeableSizeDefaultValues().getMinWidth();
        int minHeight = changeableSizeDrawElementElement.getChangeableSizeDefaultValues().getMinHeight();

        // X and Width are adjusted (if needed and possible) if West side border is dragged
        if (draggedBorderQuadrant.isAnyWestSideBorder()) {
            // The width grows by how far the mouse lies left of the old left edge, e.g. x = 100
            // and width = 50 with the mouse at 130 gives width 20 and x = 130.
            newBoundsWidth = newBoundsWidth + (newBoundsX - mousePoint.getX());
            newBoundsX = mousePoint.getX();
            // Below the minimum width the right edge is kept: with right = 150 and minWidth = 40
            // the result is x = 110, width 40.
            if (newBoundsWidth < minWidth) {
                newBoundsWidth = minWidth;
                newBoundsX = initialBounds.right - minWidth;
            }
            // This clamp runs last, so a left edge at 0 takes priority over the minimum width; the
            // right edge still stays fixed.
            if (newBoundsX < 0) {
                newBoundsWidth += newBoundsX;
                newBoundsX = 0;
            }
        }

        // Width only is adjusted (if needed) if East side border is dragged
        if (draggedBorderQuadrant.isAnyEastSideBorder()) {
            // Uses the left edge as updated above; there is no upper limit, e.g. x = 100 with the
            // mouse at 180 gives width 80.
            newBoundsWidth = mousePoint.getX() - newBoundsX;
            if (newBoundsWidth < minWidth) {
                newBoundsWidth = minWidth;
            }
        }

        // Y and Height are adjusted (if needed and possible) if North side border is dragged
        if (draggedBorderQuadrant.isAnyNorthSideBorder()) {
            newBoundsHeight = newBoundsHeight + (newBoundsY - mousePoint.getY());
            newBoundsY = mousePoint.getY();
            if (newBoundsHeight < minHeight) {
                newBoundsHeight = minHeight;
                // Below the minimum height the bottom edge is kept, mirroring the west side.
                newBoundsY = initialBounds.bottom - minHeight;
            }
            if (newBoundsY < 0) {
                newBoundsHeight += newBoundsY;
                newBoundsY = 0;
            }
        }

        // Height only is adjusted (if needed) if South side border is dragged
        if (draggedBorderQuadrant.isAnySouthSideBorder()) {
            newBoundsHeight = mousePoint.getY() - newBoundsY;
            if (newBoundsHeight < minHeight) {
                newBoundsHeight = minHeight;
            }
        }

        return new ExtBounds(newBoundsX, newBoundsY, newBoundsWidth, newBoundsHeight);
    }

    /**
     * Computes the new bounds based on the movement deltas.
     * It ensures that no negative X and Y coordinates will be set.
     * 
     * @param changeableSizeDrawElementElement the drawelement
     * @param initialBounds the initial bounds of the object
     * @param dx the horizontal movement
     * @param dy the vertical movement
     * @param draggedBorderQuadrant - the direction where the component is to be changed
     * @return the new Bounds
     */
    private static ExtBounds newDrawElementBounds(ChangeableSizeElement changeableSizeDrawElementElement,
            ExtBounds initialBounds, int dx, int dy, BorderQuadrant draggedBorderQuadrant) {
        double newBoundsX = initialBounds.x;
        double newBoundsY = initialBounds.y;
        double newBoundsWidth = initialBounds.width;
        double newBoundsHeight = initialBounds.height;
        int minWidth = changeableSizeDrawElementElement.getChangeableSizeDefaultValues().getMinWidth();
        int minHeight = changeableSizeDrawElementElement.getChangeableSizeDefaultValues().getMinHeight();

        // X and Width are adjusted (if needed and possible) if West side border is dragged
        if (draggedBorderQuadrant.isAnyWestSideBorder()) {
            // Dragging the west border by dx moves the left edge and changes the width oppositely,
            // e.g. dx = -10 turns x = 100, width 50 into x = 90, width 60.
            newBoundsWidth = newBoundsWidth + (dx * -1);
            newBoundsX += dx;
            if (newBoundsWidth < minWidth) {
                newBoundsWidth = minWidth;
                // The right edge is kept when the minimum width is reached, as in the mouse point
                // variant.
                newBoundsX = initialBounds.right - minWidth;
            }
            if (newBoundsX < 0) {
                newBoundsWidth += newBoundsX;
                newBoundsX = 0;
            }
        }

        // Width only is adjusted (if needed) if East side border is dragged
        if (draggedBorderQuadrant.isAnyEastSideBorder()) {
            newBoundsWidth += dx;
            if (newBoundsWidth < minWidth) {
                newBoundsWidth = minWidth;
            }
        }

        // Y and Height are adjusted (if needed and possible) if North side border is dragged
        if (draggedBorderQuadrant.isAnyNorthSideBorder()) {
            // Dragging the north border by dy moves the top edge and changes the height
            // oppositely.
            newBoundsHeight = newBoundsHeight + (dy * -1);
            newBoundsY += dy;
            if (newBoundsHeight < minHeight) {
                newBoundsHeight = minHeight;
                newBoundsY = initialBounds.bottom - minHeight;
            }
            if (newBoundsY < 0) {
                newBoundsHeight += newBoundsY;
                newBoundsY = 0;
            }
        }

        // Height only is adjusted (if needed) if South side border is dragged
        if (draggedBorderQuadrant.isAnySouthSideBorder()) {
            newBoundsHeight += dy;
            if (newBoundsHeight < minHeight) {
                newBoundsHeight = minHeight;
            }
        }

        return new ExtBounds(newBoundsX, newBoundsY, newBoundsWidth, newBoundsHeight);
    }

    /**
     * This method adjusts the size for the grouped child bounds, so that the
     * drawelement can not be shapen over the bounds of the childs.
     *  
     * @param changeableSizeDrawElement the drawelement to be dragged
     * @param oldBoundsOfDrawElement the bounds of the drawelement before this change
     * @param newBoundsOfDrawElement the bounds computed for the current move
     * @param boundsOfGroupedChilds the covering bounds of the grouped child drawelements
     * @param draggedBorderQuadrant the border-quadrant where the mouse is pressed on
     * 
     * @return newBoundsOfDrawElement if it still covers boundsOfGroupedChilds at the dragged border,
     *         else the adjusted bounds are returned.
     */
    protected ExtBounds adjustSizeForGroupedChildBounds(ChangeableSizeElement changeableSizeDrawElement,
            ExtBounds oldBoundsOfDrawElement, ExtBounds newBoundsOfDrawElement, ExtBounds boundsOfGroupedChilds,
            BorderQuadrant draggedBorderQuadrant) {

        // Floating point bounds values of the new size
        double newBoundsX = newBoundsOfDrawElement.x;
        double newBoundsY = newBoundsOfDrawElement.y;
        double newBoundsWidth = newBoundsOfDrawElement.width;
        double newBoundsHeight = newBoundsOfDrawElement.height;

        // Flag for an overlapping
        boolean modified = false;

        // Adjust the bounds so that the grouped childs stay covered
        if (draggedBorderQuadrant.isAnyWestSideBorder()) {
            // The west border may not pass the left edge of the children: with children at x = 120
            // and new bounds x = 130, right = 200 the result is x = 120, width 80.
            if (newBoundsOfDrawElement.x > boundsOfGroupedChilds.x) {
                modified = true;
                newBoundsX = boundsOfGroupedChilds.x;
                newBoundsWidth = newBoundsOfDrawElement.right - boundsOfGroupedChilds.x;
            }
        }
        if (draggedBorderQuadrant.isAnyEastSideBorder()) {
            // The east border is pushed back out to the right edge of the children, keeping the
            // left edge.
            if (newBoundsOfDrawElement.right < boundsOfGroupedChilds.right) {
                modified = true;
                newBoundsWidth = boundsOfGroupedChilds.right - newBoundsOfDrawElement.x;
            }
        }
        if (draggedBorderQuadrant.isAnyNorthSideBorder()) {
            // The north border may not pass the top edge of the children; the bottom edge is kept.
            if (newBoundsOfDrawElement.y > boundsOfGroupedChilds.y) {
                modified = true;
                newBoundsY = boundsOfGroupedChilds.y;
                newBoundsHeight = newBoundsOfDrawElement.bottom - boundsOfGroupedChilds.y;
            }
        }

        if (draggedBorderQuadrant.isAnySouthSideBorder()) {
            if (newBoundsOfDrawElement.bottom < boundsOfGroupedChilds.bottom) {
                modified = true;
                newBoundsHeight = boundsOfGroupedChilds.bottom - newBoundsOfDrawElement.y;
            }
        }
        // Unchanged bounds return the same object that was passed in.
        if (modified) {
            return new ExtBounds(newBoundsX, newBoundsY, newBoundsWidth, newBoundsHeight);
        } else {
            return newBoundsOfDrawElement;
        }
    }

    /**
     * Moves the border snapping childs lying at the dragged border along with it
     * and adjusts their manually modified connection lines.
     * 
     * @param drawSurface the model
     * @param drawElement the element resized
     * @param oldBounds the old bounds
     * @param newBounds the new bounds
     * 
     * @param draggedBorderQuadrant - the direction where the component is to be changed
     */
    private static void moveTheBorderSnappingChildDrawElements(DrawSurface drawSurface, DrawElement drawElement,
            ExtBounds oldBounds, ExtBounds newBounds, BorderQuadrant draggedBorderQuadrant) {

        Map<BorderSnappingChildDrawElement, List<ConnectionDrawElement>> borderSnappingChildDrawElements = getBorderSnappingChildDrawElements(
                drawSurface, drawElement);
        if (borderSnappingChildDrawElements != null) {
            ExtBounds oldSnappingChildBounds, newSnappingChildBounds;
            int deltaX, deltaWidth, deltaHeight;
            BorderQuadrant BorderSnappingChildDrawElementBorderQuadrant;
            for (BorderSnappingChildDrawElement borderSnappingChildDrawElement : borderSnappingChildDrawElements.keySet()) {

                oldSnappingChildBounds = borderSnappingChildDrawElement.getExtBounds();
                BorderSnappingChildDrawElementBorderQuadrant = BorderDetector.getBorderQuadrant(drawElement,
                        borderSnappingChildDrawElement.getCenter(null));

                // South children move down by the height change, e.g. height 80 to 100 moves them
                // 20 down.
                if (draggedBorderQuadrant.isAnySouthSideBorder() && BorderSnappingChildDrawElementBorderQuadrant.isAnySouthSideBorder()) {
                    deltaHeight = (int) Math.ceil(newBounds.height - oldBounds.height);
                    borderSnappingChildDrawElement.translate(0, deltaHeight);
                }

                // North children move by old minus new height, e.g. height 80 to 100 moves them 20
                // up, following the top edge.
                if (draggedBorderQuadrant.isAnyNorthSideBorder() && BorderSnappingChildDrawElementBorderQuadrant.isAnyNorthSideBorder()) {
                    deltaHeight = (int) Math.ceil(oldBounds.height - newBounds.height);
                    borderSnappingChildDrawElement.translate(0, deltaHeight);
                }

                if (draggedBorderQuadrant.isAnyWestSideBorder() && BorderSnappingChildDrawElementBorderQuadrant.isAnyWestSideBorder()) {
                    // West children follow the change of the left edge.
                    deltaX = (int) Math.ceil(newBounds.x - oldBounds.x);
                    borderSnappingChildDrawElement.translate(deltaX, 0);
                }

                if (draggedBorderQuadrant.isAnyEastSideBorder() && BorderSnappingChildDrawElementBorderQuadrant.isAnyEastSideBorder()) {
                    // East children move by the width change, following the right edge.
                    deltaWidth = (int) Math.ceil(newBounds.width - oldBounds.width);
                    borderSnappingChildDrawElement.translate(deltaWidth, 0);
                }

                // adjust the manually modified connection lines
                newSnappingChildBounds = borderSnappingChildDrawElement.getExtBounds();
                // Only children that actually moved have their connection lines adjusted.
                if (!oldSnappingChildBounds.equals(newSnappingChildBounds)) {
                    RectangularDrawElementShapingTool.adjustManuallyModifiedConnectionLines(drawSurface,
                            borderSnappingChildDrawElement,
                            borderSnappingChildDrawElements.get(borderSnappingChildDrawElement),
                            oldSnappingChildBounds, newSnappingChildBounds);
                }
            }
        }
    }

    /**
     * @param drawSurface the model
     * @param drawElement the element resized
     * 
     * @return the BorderSnappingChildDrawElements related to that drawElement, mapped to their
     *         connection lines, or null if there are none
     */
    private static Map<BorderSnappingChildDrawElement, List<ConnectionDrawElement>> getBorderSnappingChildDrawElements(
            DrawSurface drawSurface, DrawElement drawElement) {

        Map<BorderSnappingChildDrawElement, List<ConnectionDrawElement>> result = null;
        List<ConnectionDrawElement> borderSnappingChildRelatedConnectionLines;

        List<DrawElement> relatedElements = drawSurface.getRelatedDrawElements(drawElement);
        if (relatedElements != null) {
            for (DrawElement relatedDrawElement : relatedElements) {
                if (relatedDrawElement instanceof BorderSnappingChildDrawElement) {

                    BorderSnappingChildDrawElement borderSnappingChildDrawElement = (BorderSnappingChildDrawElement) relatedDrawElement;
                    // The map is created lazily, so null is returned when there is no border
                    // snapping child.
                    if (result == null) {
                        result = new HashMap<BorderSnappingChildDrawElement, List<ConnectionDrawElement>>();
                    }

                    borderSnappingChildRelatedConnectionLines = drawSurface.getConnectedConnectionLines(borderSnappingChildDrawElement);
                    result.put(
                            borderSnappingChildDrawElement,
                            borderSnappingChildRelatedConnectionLines == null ?
                                    NO_RELATED_CONNECTIONLINES :
                                    borderSnappingChildRelatedConnectionLines);
                }
            }
        }
        return result;

    }

    /**
     * Releases the children which no longer intersect the given GroupedDrawElement and
     * assigns them to an intersected GroupedDrawElement below, if there is one.
     * 
     * @param drawSurface        the model
     * @param groupedDrawElement the composite
     */
    private static void checkGroupedDrawElements(DrawSurface drawSurface, GroupedDrawElement groupedDrawElement) {

        List<DrawElement> children = drawSurface.getModel().getChildDrawElements(groupedDrawElement);

        if (!children.isEmpty()) {
            ArrayList<DrawElement> drawElementsToRelease = null;
            int numberOfChildren = children.size();
            DrawElement child;

            // Children to release are collected first and regrouped afterwards, so the child list
            // is not changed while it is traversed.
            for (int i = 0; i < numberOfChildren; i++) {
                child = children.get(i);
                // Intersection is tested against the bounds after the resize.
                if (!child.intersects(groupedDrawElement.getBounds())) {
                    if (drawElementsToRelease == null) {
                        drawElementsToRelease = new ArrayList<DrawElement>();
                    }
                    drawElementsToRelease.add(child);
                }
            }

            if (drawElementsToRelease != null && !drawElementsToRelease.isEmpty()) {
                GroupedDrawElement newGroupedDrawElement;
                for (DrawElement drawElementToRelease : drawElementsToRelease) {
                    newGroupedDrawElement = drawSurface.getLayerHandler().findIntersectedGroupedDrawElementBelow(
                            drawElementToRelease);
                    // A released child goes to an intersected grouped element below if one exists,
                    // otherwise it leaves grouping entirely.
                    if (newGroupedDrawElement != null) {
                        drawSurface.getModel().assignToGroupedDrawElement(drawElementToRelease, newGroupedDrawElement);
                    } else {
                        drawSurface.getModel().releaseGroupedDrawElement(drawElementToRelease);
                    }
                }
            }
        }

    }

    /**
     * Adjusts the manually modified connection lines of a shaped drawelement.
     * Each connection line is damaged; a manually modified one is notified that its
     * source and/or target element has been shaped.
     * 
     * @param drawSurface <CODE>DrawSurface</CODE> representing the model
     * @param drawElement the drawelement to be shapen
     * @param relatedConnectionLines the connection lines of the drawelement
     * @param oldExtBounds the old bounds of the drawelement
     * @param newExtBounds the new bounds of the drawelement
     */
    public static void adjustManuallyModifiedConnectionLines(DrawSurface drawSurface, DrawElement drawElement,
            List<ConnectionDrawElement> relatedConnectionLines, ExtBounds oldExtBounds, ExtBounds newExtBounds) {

        if (relatedConnectionLines != null && !relatedConnectionLines.isEmpty()) {
            int numberOf = relatedConnectionLines.size();
            ConnectionLine connectionLine;
            for (int i = 0; i < numberOf; i++) {
                // Every element of the list must be a ConnectionLine, otherwise this cast fails.
                connectionLine = (ConnectionLine) relatedConnectionLines.get(i);
                // Damaging before and after the change repaints both the old and the new course of
                // a manually modified line.
                drawSurface.damageDrawElement(connectionLine);
                if (connectionLine.isManuallyModified()) {
                    // A line whose source and target are both this element receives both
                    // notifications.
                    if (drawElement == connectionLine.getSource()) {
                        connectionLine.sourceElementShaped(oldExtBounds, newExtBounds);
                    }
                    if (drawElement == connectionLine.getTarget()) {
                        connectionLine.targetElementShaped(oldExtBounds, newExtBounds);
                    }
                    drawSurface.damageDrawElement(connectionLine);
                }
            }
        }

    }
}
