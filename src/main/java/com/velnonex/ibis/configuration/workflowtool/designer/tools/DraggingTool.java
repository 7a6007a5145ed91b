package com.velnonex.ibis.configuration.workflowtool.designer.tools;

import com.velnonex.ibis.configuration.ui.ISCursor;
import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.workflowtool.designer.AbstractTool;
import com.velnonex.ibis.configuration.workflowtool.designer.AnchoredDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.BorderSnappingChildDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.CompoundDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.ConnectableWithOtherConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.designer.ConnectionLineSnappingDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.ConnectionLineSplitter;
import com.velnonex.ibis.configuration.workflowtool.designer.ConnectionLineSplitterSupport;
import com.velnonex.ibis.configuration.workflowtool.designer.DefaultLayerHandler;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElementRenderer;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElementUtil;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.designer.GroupedDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.SelectionModel;
import com.velnonex.ibis.configuration.workflowtool.designer.Snapper;
import com.velnonex.ibis.configuration.workflowtool.designer.baseshapes.ArrowHead;
import com.velnonex.ibis.configuration.workflowtool.designer.baseshapes.RectangularDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLineRenderer;
import com.velnonex.ibis.configuration.workflowtool.designer.undoredo.UndoableBoundsEdit;
import com.velnonex.ibis.configuration.workflowtool.designer.undoredo.UndoableDrawElementGroupingEdit;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.swing.event.MouseInputAdapter;

public class DraggingTool extends AbstractTool
{

	protected ArrayList<DrawElement> selectedDrawElements = null;
	private List<DrawElement> relatedDrawElements = null;
	protected ArrayList<DrawElement> moveableDrawElements = null;
	protected RelatedConnectionLines relatedConnectionLines = null;

	protected DrawSurface drawSurface;
	private Point2D dragPointPressed;
	private Point2D dragPoint;
	private MouseHandler mouseHandler = new MouseHandler();
	private KeyHandler keyHandler = new KeyHandler();
	protected DrawElement draggedItem;
	protected DrawElement givenDrawElementToDrag;
	protected Rectangle selectedUnionRectangle = null;
	protected UndoableBoundsEdit undoableBoundsEdit = null;
	protected UndoableDrawElementGroupingEdit undoableDrawElementGroupingEdit = null;

	public void install(DrawSurface drawSurface)
	{
		drawSurface.addMouseListener(mouseHandler);
		drawSurface.addMouseMotionListener(mouseHandler);
		drawSurface.addKeyListener(keyHandler);
	}

	public void uninstall(DrawSurface drawSurface)
	{
		drawSurface.removeMouseListener(mouseHandler);
		drawSurface.removeMouseMotionListener(mouseHandler);
		drawSurface.removeKeyListener(keyHandler);

		// Uninstalling in the middle of a drag discards its state without recording an edit.
		reset();
	}

	protected void reset()
	{
		if (drawSurface != null)
		{
			// The hover highlight must be cleared while drawSurface is still known.
			drawSurface.unsetHoveredDrawElement();
		}

		drawSurface = null;
		dragPointPressed = null;
		dragPoint = null;
		draggedItem = null;
		givenDrawElementToDrag = null;
		undoableBoundsEdit = null;
		undoableDrawElementGroupingEdit = null;
		selectedDrawElements = null;
		relatedDrawElements = null;
		moveableDrawElements = null;
		relatedConnectionLines = null;
	}

	/**
	 * @param givenDrawElementToDrag the draw element to drag
	 */
	public void setGivenDrawElementToDrag(DrawElement givenDrawElementToDrag)
	{
		this.givenDrawElementToDrag = givenDrawElementToDrag;
	}

	private boolean initialize(InputEvent e)
	{
		// Hold reference to draw surface.
		drawSurface = (DrawSurface) e.getSource();

		// Initialize selected draw elements.
		SelectionModel selectionModel = drawSurface.getSelectionModel();
		// With an empty or missing selection there is nothing to drag. Resetting leaves
		// drawSurface null, which mouseReleased uses to ignore the gesture.
		if (selectionModel == null || selectionModel.size() < 1)
		{
			reset();
			return false;
		}
		selectedDrawElements = selectionModel.getAll();

		// Initialize moveableDrawElements.
		moveableDrawElements = drawSurface.getLayerHandler().exploreMoveableDrawElements(selectedDrawElements);

		// Initialize related draw elements.
		relatedDrawElements = drawSurface.getRelatedDrawElements(selectedDrawElements);

		// Initialize related connectionLines.
		relatedConnectionLines = new RelatedConnectionLines(drawSurface, moveableDrawElements);

		// Current grouping information of all affected draw elements must be
		// kept.
		undoableDrawElementGroupingEdit = new UndoableDrawElementGroupingEdit(drawSurface);
		undoableDrawElementGroupingEdit.keepOldGrouping(moveableDrawElements);

		// Initialize bounds edit
		undoableBoundsEdit = new UndoableBoundsEdit(drawSurface);

		// Old bounds, junctures and grouping must be captured here, before any move, because the
		// edit stores before and after states. The grouping edit is attached to the bounds edit,
		// so one undo entry reverts both.
		undoableBoundsEdit.keepOldDrawElementValues(moveableDrawElements);
		undoableBoundsEdit.keepOldJunctures(relatedConnectionLines.getMoveableManuallyModifiedConnectionLines());
		undoableBoundsEdit.keepOldJunctures(relatedConnectionLines.getNonMoveableManuallyModifiedConnectionLines());
		undoableBoundsEdit.keepOldJunctures(relatedConnectionLines.getToConnectionLinesConnectedConnectionLines());
		undoableBoundsEdit.addOtherEdit(undoableDrawElementGroupingEdit);

		// Calculate union rectangle of selected draw elements which are element
		// of moveableObjects.
		selectedUnionRectangle = drawSurface.getDecoratedUnionBounds(moveableDrawElements, selectedUnionRectangle);

		// Without union bounds the clamping against the top and left edges cannot work, so the
		// gesture is abandoned.
		if (selectedUnionRectangle == null)
		{
			reset();
			return false;
		}

		return true;
	}

	protected boolean moveSelectedObjects(int dx, int dy, boolean ignoreSnapper)
	{
		// A zero move returns false, so callers neither update dragPoint nor record an edit.
		if (dx == 0 && dy == 0) { return false; }

		// Repaint all affected draw elements BEFORE moving.
		drawSurface.damageDrawElements(relatedDrawElements);

		// Move all draw elements of moveableObjects.
		boolean drawElementsMoved = false;
		// The grid-snapped delta is computed once, from the first non-anchored element, and then
		// reused for every later element. All moved elements therefore shift by the same amount
		// and keep their relative layout. The snapped dx and dy also become the values used for
		// connection lines and the union rectangle.
		boolean snappingDeltaAlreadyComputed = false;
		for (DrawElement drawElement : moveableDrawElements)
		{
			if (drawElement instanceof AnchoredDrawElement)
			{
				// AnchoredDrawElement will be moved automatically by the
				// GroupedDrawElement.
				continue;
			}

			if (!ignoreSnapper && !snappingDeltaAlreadyComputed && Snapper.getInstance().isSnapToGrid())
			{
				// Snap draw element to another destination by looking at
				// left, right, center of x and top, bottom, center of y,
				// depending on the side it has been moved, and move it there.
				Point snappedDelta = Snapper.getInstance().getSnappedDeltaMovement(drawElement, dx, dy);
				dx = snappedDelta.x;
				dy = snappedDelta.y;

				snappingDeltaAlreadyComputed = true;
			}

			// Snapping can reduce a non-zero delta to 0/0. In that case the element is not moved.
			if (dx == 0 && dy == 0)
			{
				// Snapper has no moves for 0-movement!
				continue;
			}

			drawSurface.moveDrawElement(drawElement, dx, dy);
			drawElementsMoved = true;
		}

		if (drawElementsMoved)
		{
			// Move all manually modified connection lines with source or
			// target lying in DrawElements of selectedDrawElements and
			// having both lying in DrawElements of moveableDrawElements.

			moveMoveableAndManuallyModifiedConnectionLines(drawSurface, relatedConnectionLines.getMoveableManuallyModifiedConnectionLines(), dx, dy);

			// Compute the new path of manually modified connection lines with
			// source or target lying in DrawElements of selectedDrawElements
			// and only either source or target lying in DrawElements of
			// moveableDrawElements.
			adjustManuallyModifiedConnectionLines(drawSurface, relatedConnectionLines.getNonMoveableManuallyModifiedConnectionLines(), moveableDrawElements, dx, dy);

			// Compute the new path of NOT manually modified connection lines.
			recomputeSegmentsOfNotManuallyModifiedConnectionLines(drawSurface, relatedConnectionLines.getRelatedNotManuallyModifiedConnectionLines());

			// Damage ConnectionLines connected to already moved
			// manuallyModifiedConnectionLines or to already recomputed
			// ordinaryConnectionLines
			// AFTER moving.
			drawSurface.damageDrawElements(relatedConnectionLines.getToConnectionLinesConnectedConnectionLines());

			// Change union rectangle for future moves, will be open at top
			// and left.
			selectedUnionRectangle.translate(dx, dy);
		}
		return drawElementsMoved;
	}

	public static void moveMoveableAndManuallyModifiedConnectionLines(DrawSurface drawSurface, ArrayList<ConnectionLine> connectionLines, int dx, int dy)
	{
		if (connectionLines != null && !connectionLines.isEmpty())
		{
			// Move these connectionLines together with the rest of
			// the moveableDrawElements.
			for (ConnectionLine connectionLine : connectionLines)
			{
				// The line is damaged both before and after translate so both its old and its new
				// area get repainted.
				drawSurface.damageDrawElement(connectionLine);
				connectionLine.translate(dx, dy);
				drawSurface.damageDrawElement(connectionLine);
			}
		}
	}

	public static void adjustManuallyModifiedConnectionLines(DrawSurface drawSurface, List<ConnectionLine> connectionLines, ArrayList<DrawElement> moveableDrawElements, int dx, int dy)
	{
		if (connectionLines != null && !connectionLines.isEmpty())
		{
			for (ConnectionLine connectionLine : connectionLines)
			{
				drawSurface.damageDrawElement(connectionLine);

				// Adjust source and target coordinates to expected new
				// attachment
				// coordinates.
				// Reset to not manually modified if direction has changed
				// compared to last event.
				if (connectionLine.isManuallyModified())
				{
					ArrowHead.Direction oldSourceLineDirection = connectionLine.getSourceArrowDirection();
					ArrowHead.Direction oldTargetLineDirection = connectionLine.getTargetArrowDirection();

					if (moveableDrawElements.contains(connectionLine.getSource()))
					{
						connectionLine.sourceElementMoved(dx, dy);
					}
					if (moveableDrawElements.contains(connectionLine.getTarget()))
					{
						connectionLine.targetElementMoved(dx, dy);
					}

					// Direction might have changed, reset to
					// not manually modified in that case.
					ArrowHead.Direction newSourceLineDirection = connectionLine.getSourceArrowDirection();
					ArrowHead.Direction newTargetLineDirection = connectionLine.getTargetArrowDirection();
					// If moving an end turns either arrow head, the stored manual path no longer
					// fits. The line falls back to automatic routing.
					if (oldSourceLineDirection != newSourceLineDirection || oldTargetLineDirection != newTargetLineDirection)
					{
						connectionLine.setManuallyModified(false);
					}

					drawSurface.damageDrawElement(connectionLine);
				}
			}
		}
	}

	public static void recomputeSegmentsOfNotManuallyModifiedConnectionLines(DrawSurface drawSurface, ArrayList<ConnectionLine> connectionLines)
	{
		if (connectionLines != null && !connectionLines.isEmpty())
		{
			for (ConnectionLine connectionLine : connectionLines)
			{
				DrawElementRenderer renderer = drawSurface.getDrawElementRenderer(connectionLine);
				// Lines with any other renderer keep their current segments.
				if (renderer instanceof ConnectionLineRenderer)
				{
					ConnectionLineRenderer connectionLineRenderer = (ConnectionLineRenderer) renderer;
					connectionLineRenderer.doRecomputeConnectionLineSegments(connectionLine);
				}
			}
		}
	}

	protected boolean draggingPossible(DrawElement draggedItem, Point2D modelPoint)
	{
		// Only selected elements that are neither connection lines nor anchored can be dragged.
		// Border-only draggable elements must also be grabbed inside their border area.
		return draggedItem != null && !(draggedItem instanceof ConnectionLine) && !(draggedItem instanceof AnchoredDrawElement) && drawSurface.getSelectionModel().contains(draggedItem)
				&& (!DrawElementUtil.isBorderOnlyDraggableDrawElement(draggedItem) || BorderDetector.isInDraggingArea(draggedItem, modelPoint));
	}

	protected class MouseHandler extends MouseInputAdapter
	{

		private boolean shouldIgnore(MouseEvent e)
		{
			// dragPoint being non-null means a drag is already running, so a second press is
			// ignored. Modifier keys, buttons other than the left one, and multi-clicks are left
			// to other handlers.
			return e.isConsumed() || e.isShiftDown() || e.isControlDown() || e.isAltDown() || !SwingUtilities.isLeftMouseButton(e) || e.getClickCount() > 1 || dragPoint != null;
		}

		public void mousePressed(MouseEvent e)
		{
			// A given element bypasses the modifier, button and click-count filter and is always
			// dragged from this press.
			if (givenDrawElementToDrag == null && shouldIgnore(e))
			{
				return;
			}

			if (!initialize(e)) { return; }

			// Assumption: Inherited DrawSurface does NOT change the
			// model after modifying DrawElements, meaning, even within
			// the scope of all iterations, the modelPoint and the
			// draggedItem are always equal.

			// Get the point from where the dragging operations start (or
			// were clicked).
			Point2D modelPoint = drawSurface.getScaler().fromScreen(e);

			// Get the item which has to be dragged.
			if (givenDrawElementToDrag == null)
			{
				draggedItem = drawSurface.getLayerHandler().findDrawElement(modelPoint);
			}
			else
			{
				// Set the cursor to dragging cursor for the given draw element.
				drawSurface.setCursor(ISCursor.DRAGGING_CURSOR);
				draggedItem = givenDrawElementToDrag;
			}

			if (!draggingPossible(draggedItem, modelPoint))
			{
				// Dragging is possible only for non-ConnectionLines.
				reset();
				return;
			}

			// Keep the point until mouse button is released.
			dragPoint = (Point2D) modelPoint.clone();
			dragPointPressed = (Point2D) modelPoint.clone();

			// The selection is raised for the duration of the drag. lowerDrawElements in
			// mouseReleased undoes this.
			drawSurface.getLayerHandler().raiseDrawElements(selectedDrawElements);

			// Consuming the press stops other handlers from reacting to it.
			e.consume();
		}

		public void mouseDragged(MouseEvent e)
		{
			// Drag events are handled only after a press that started a drag set dragPoint.
			if (e.isConsumed() || dragPoint == null) { return; }
			e.consume();

			// Anchored-child indicators are hidden while dragging and shown again on release.
			if (draggedItem instanceof CompoundDrawElement)
			{
				((CompoundDrawElement) draggedItem).getAnchoredChildren().setIndicatorsVisible(drawSurface, false);
			}

			// Get the appropriate point from the event.
			Point2D modelPoint = drawSurface.getScaler().fromScreen(e);
			Point2D snappedModelPointClone = Snapper.getInstance().snapToGrid((Point2D) modelPoint.clone());

			// The differences in the clickpoint and the dragged item's
			// center must be considered when changing the connection line.

			// If the currently dragged item is able to snap on a connection
			// line, we have another case to handle.
			if (draggedItem instanceof ConnectionLineSnappingDrawElement)
			{

				// To determine the initial drawelement which happened to be
				// above the dragged item at the mouse point, we must
				// temporarily move the dragged item to the current mouse
				// point (in model coordinates).
				Rectangle2D oldDraggedItemBounds = draggedItem.getBounds2D();
				Point2D center = draggedItem.getCenter(null);

				int odx = (int) Math.ceil(snappedModelPointClone.getX() - center.getX());
				int ody = (int) Math.ceil(snappedModelPointClone.getY() - center.getY());

				// The hit test needs the dragged item at its prospective position. The item is
				// translated only for the lookup, and setBounds below restores the exact original
				// bounds before anything else uses it.
				draggedItem.translate(odx, ody);

				ConnectionLine intersectedConnectionLine = drawSurface.getLayerHandler().findIntersectedConnectionLine(draggedItem);

				// Move back to correct position...
				draggedItem.setBounds(oldDraggedItemBounds.getX(), oldDraggedItemBounds.getY(), oldDraggedItemBounds.getWidth(), oldDraggedItemBounds.getHeight());

				final ConnectionLineSnappingDrawElement connectionLineSnappingChildDrawElement = (ConnectionLineSnappingDrawElement) draggedItem;

				// If a connection line was intersected (underneath the dragged
				// item) then assign that line to the dragged object...
				if (connectionLineSnappingChildDrawElement.canBePlacedOnConnectionLine(intersectedConnectionLine))
				{

					// ...for the decorator (i.e. DraggedConnectionLineMarker)
					Point2D useAsClosestConnectionLinePoint = intersectedConnectionLine.getClosestPointOnLine(modelPoint);
					// The hovered line is marked so the line marker decorator can draw it.
					drawSurface.setAsHoveredDrawElement(intersectedConnectionLine);

					drawSurface.damageDrawElement(connectionLineSnappingChildDrawElement);

					connectionLineSnappingChildDrawElement.setSnappedConnectionLine(null);

					Point2D draggedItemCenterPt = draggedItem.getCenter(null);

					connectionLineSnappingChildDrawElement.setSnappedConnectionLine(intersectedConnectionLine);

					// The position is stored as a percentage of the line from its source.
					double distanceFromSource = intersectedConnectionLine.getDistanceFromSourceInPercent(useAsClosestConnectionLinePoint);
					connectionLineSnappingChildDrawElement.setPercentFromSource(distanceFromSource);

					int dx = (int) Math.ceil(useAsClosestConnectionLinePoint.getX() - draggedItemCenterPt.getX());
					int dy = (int) Math.ceil(useAsClosestConnectionLinePoint.getY() - draggedItemCenterPt.getY());

					// Move onto the closest point of the intersected
					// connection line, ignoring the grid.
					if (moveSelectedObjects(dx, dy, true))
					{
						dragPoint = (Point2D) useAsClosestConnectionLinePoint.clone();

						drawSurface.damageDrawElements(relatedDrawElements);
						drawSurface.repaintDrawElement(draggedItem);
					}

					// Once snapped onto a line, the group hover and the ordinary grid move below
					// are skipped for this event.
					return;
				}
				else
				{
					connectionLineSnappingChildDrawElement.setSnappedConnectionLine(null);
					drawSurface.unsetHoveredDrawElement();
				}
			}

			// If the draggable item is placed on another item AND this target
			// item is a grouped one...
			if (draggedItem instanceof BorderSnappingChildDrawElement)
			{

				// To determine the initial drawelement which happened to
				// be above the dragged item at the mouse point, we must
				// temporarily move the dragged item to the current mouse
				// point (in model coordinates).
				Rectangle2D oldDraggedItemBounds = draggedItem.getBounds2D();
				Point2D center = draggedItem.getCenter(null);

				int odx = (int) Math.ceil(snappedModelPointClone.getX() - center.getX());
				int ody = (int) Math.ceil(snappedModelPointClone.getY() - center.getY());

				draggedItem.translate(odx, ody);

				DrawElement currentIntersectedGroupDrawElement = drawSurface.getLayerHandler().findIntersectedGroupedDrawElement(draggedItem, null);

				// Move back to correct position...
				draggedItem.setBounds(oldDraggedItemBounds.getX(), oldDraggedItemBounds.getY(), oldDraggedItemBounds.getWidth(), oldDraggedItemBounds.getHeight());

				if (currentIntersectedGroupDrawElement != null)
				{

					BorderSnappingChildDrawElement borderSnappingChildDrawElement = (BorderSnappingChildDrawElement) draggedItem;
					if (borderSnappingChildDrawElement.canBePlacedOnBorderOf(drawSurface, currentIntersectedGroupDrawElement))
					{

						Point2D useAsClosestBorderPoint;
						if (currentIntersectedGroupDrawElement.contains(modelPoint))
						{

							// This assumes every group element found by the intersection lookup is
							// a RectangularDrawElement. Any other type would throw a
							// ClassCastException here.
							useAsClosestBorderPoint = ((RectangularDrawElement) currentIntersectedGroupDrawElement).getBorderPointFromInsidePt(modelPoint);
							// If the child cannot be placed inside the group, the border point is
							// kept whatever its distance. A pointer anywhere inside the group then
							// always snaps the child to the border.
							if (borderSnappingChildDrawElement.canBePlacedInside(drawSurface, currentIntersectedGroupDrawElement))
							{
								// Only when the distance of the current modelPoint
								// and the inner border point is less than 18px, we
								// snap the child to the border, otherwise it stays inside...
								double distance = modelPoint.distance(useAsClosestBorderPoint);
								// A point counts as near the border only if it is closer than 18
								// model units. For example, a distance of 17.9 snaps, while 18.0
								// or more leaves the child where it is.
								if (distance >= 9f * 2f)
								{
									useAsClosestBorderPoint = null;
								}
							}
						}
						else
						{

							useAsClosestBorderPoint = currentIntersectedGroupDrawElement.getConnection(modelPoint, null);
							double distance = modelPoint.distance(useAsClosestBorderPoint);
							if (distance >= 9f * 2f)
							{
								useAsClosestBorderPoint = null;
							}
						}

						if (useAsClosestBorderPoint != null)
						{

							Point2D draggedItemCenterPt = draggedItem.getCenter(null);

							int dx = (int) Math.ceil(useAsClosestBorderPoint.getX() - draggedItemCenterPt.getX());
							int dy = (int) Math.ceil(useAsClosestBorderPoint.getY() - draggedItemCenterPt.getY());

							if (moveSelectedObjects(dx, dy, true))
							{
								dragPoint = (Point2D) useAsClosestBorderPoint.clone();

								drawSurface.damageDrawElements(relatedDrawElements);
								drawSurface.repaintDrawElement(draggedItem);
							}

							return;
						}
					}
				}
			}

			// If a ConnectionLine can be split or if a GroupedDrawElement is
			// affected, it must appear highlighted.

			// Check ConnectionLine first (which is above a possible
			// GroupedDrawElement).
			// Otherwise a GroupedDrawElement may be members of a Group, in which
			// case it is not clear to what Group to assign it.
			boolean foundDrawElement = false;
			// Splitting a connection line is only considered when exactly one element is being
			// moved.
			if (moveableDrawElements.size() == 1)
			{
				ConnectionLineSplitter connectionLineSplitter = getConnectionLineSplitter();
				if (connectionLineSplitter != null)
				{
					DrawElement hoverableDrawElement = connectionLineSplitter.findConnectionLineAtPoint(modelPoint);
					if (connectionLineSplitter.canSplitConnectionLineWithNewDrawElement(hoverableDrawElement, draggedItem))
					{
						foundDrawElement = true;
						drawSurface.setAsHoveredDrawElement(hoverableDrawElement);
					}
					else
					{
						drawSurface.unsetHoveredDrawElement();
					}
				}
			}

			if (!foundDrawElement)
			{
				// Check for DrawElement now.
				DrawElement currentPositionDrawElement = drawSurface.getLayerHandler().findGroupedDrawElement(modelPoint, Arrays.asList(draggedItem));
				if (drawSurface.getLayerHandler().isGroupable(draggedItem, currentPositionDrawElement, null))
				{
					drawSurface.setAsHoveredDrawElement(currentPositionDrawElement);
				}
				else
				{
					drawSurface.unsetHoveredDrawElement();
				}
			}

			// Math.ceil rounds toward positive infinity, so fractional deltas round unevenly by
			// sign. For example, 2.1 becomes 3 and -3.4 becomes -3.
			int dx = (int) Math.ceil(modelPoint.getX() - dragPoint.getX());
			int dy = (int) Math.ceil(modelPoint.getY() - dragPoint.getY());

			// Clamps the move so the union bounds never go left of or above zero. For example,
			// with x = 5 and dx = -8, dx becomes -5 and the left edge lands exactly on 0.
			if (selectedUnionRectangle.x + dx < 0)
			{
				dx = 0 - selectedUnionRectangle.x;
			}
			if (selectedUnionRectangle.y + dy < 0)
			{
				dy = 0 - selectedUnionRectangle.y;
			}

			if (moveSelectedObjects(dx, dy, false))
			{
				// The next delta is measured from the grid-snapped point, not the raw mouse point.
				// This keeps later deltas aligned to the grid instead of accumulating the sub-grid
				// remainder.
				dragPoint = snappedModelPointClone;

				drawSurface.damageDrawElements(relatedDrawElements);
				drawSurface.repaintDrawElement(draggedItem);
			}
		}

		public void mouseReleased(MouseEvent e)
		{
			// A null drawSurface means no drag was initialized, or it was already reset.
			if (e.isConsumed() || drawSurface == null) { return; }
			e.consume();

			// This matches the raiseDrawElements call in mousePressed.
			drawSurface.getLayerHandler().lowerDrawElements();

			Point2D dropPoint = drawSurface.getScaler().fromScreen(e);
			boolean connectionLineSplitted = false;
			if (moveableDrawElements.size() == 1)
			{
				final ConnectionLineSplitter connectionLineSplitter = getConnectionLineSplitter();
				if (connectionLineSplitter != null)
				{
					DrawElement hoverableDrawElement = connectionLineSplitter.findConnectionLineAtPoint(dropPoint);
					connectionLineSplitted = connectionLineSplitter.tryToSplitConnectionLineAndInsertDraggedDrawElement(hoverableDrawElement, dropPoint, draggedItem, undoableBoundsEdit);
				}
			}

			DefaultLayerHandler defaultLayerHandler = (DefaultLayerHandler) drawSurface.getLayerHandler();
			for (DrawElement drawElement : selectedDrawElements)
			{
				if (!(drawElement instanceof AnchoredDrawElement))
				{
					GroupedDrawElement currentlyAssigned = drawSurface.getModel().getParentDrawElement(drawElement);
					// An element whose parent group is also selected moves with that parent, so
					// its grouping is left unchanged.
					if (currentlyAssigned != null && selectedDrawElements.contains(currentlyAssigned)) { continue; }

					// Either assign the draw element to a group draw element if
					// groupable,
					// or release a group assignment.
					GroupedDrawElement groupableDrawElement = defaultLayerHandler.findIntersectedGroupedDrawElement(drawElement, moveableDrawElements);
					if (groupableDrawElement == null)
					{
						drawSurface.getModel().releaseGroupedDrawElement(drawElement);
					}
					else
					{
						if (drawSurface.getLayerHandler().isGroupable(drawElement, groupableDrawElement, null))
						{
							drawSurface.getModel().assignToGroupedDrawElement(drawElement, groupableDrawElement);
						}
						else
						{
							drawSurface.getModel().releaseGroupedDrawElement(drawElement);
						}
					}

					// Connection lines connected to the draw element may have
					// to be changed before the next event!
					ArrayList<ConnectionLine> connectionLines = new ArrayList<ConnectionLine>(drawSurface.getModel().getConnectionLines());
					for (ConnectionLine connectionLine : connectionLines)
					{
						if (connectionLine.getSource() == drawElement || connectionLine.getTarget() == drawElement)
						{
							changeTypeIfNecessary(connectionLine, undoableBoundsEdit);
						}
					}
				}
			}

			if (draggedItem instanceof CompoundDrawElement)
			{
				((CompoundDrawElement) draggedItem).getAnchoredChildren().setIndicatorsVisible(drawSurface, true);
			}

			// Layer levels are recomputed after any regrouping.
			defaultLayerHandler.updateLayerLevels();

			drawSurface.repaintDrawSurface();

			// The raw pressed point and drop point are compared exactly. Any release at the
			// identical model point resets without recording an undo edit or calling changed().
			if (dragPointPressed == null || dropPoint.equals(dragPointPressed))
			{
				// A release without movement is no modification.
				reset();
				return;
			}

			// After a split, the splitter has already used undoableBoundsEdit, so only the new
			// grouping is recorded here.
			if (!connectionLineSplitted)
			{
				// In case of connectionLineSplitted only changed grouping
				// needs to be kept.
				undoableBoundsEdit.keepNewDrawElementValues(moveableDrawElements);
				undoableBoundsEdit.keepNewJunctures(relatedConnectionLines.getMoveableManuallyModifiedConnectionLines());
				undoableBoundsEdit.keepNewJunctures(relatedConnectionLines.getNonMoveableManuallyModifiedConnectionLines());
				undoableBoundsEdit.keepNewJunctures(relatedConnectionLines.getToConnectionLinesConnectedConnectionLines());
			}
			undoableDrawElementGroupingEdit.keepNewGrouping(moveableDrawElements);

			// No undo notification when a given draw element was dragged.
			if (givenDrawElementToDrag == null)
			{
				// Dragging a given element still changes the model, but no undo entry is posted
				// for it.
				ObservationManager.notifySync("WORKFLOW_UNDOREDO_ADD", undoableBoundsEdit);
			}

			drawSurface.getModel().changed();

			reset();
			return;
		}

	}

	protected ConnectionLineSplitter getConnectionLineSplitter()
	{
		// Splitting is available only on surfaces implementing ConnectionLineSplitterSupport;
		// otherwise this returns null and splitting is skipped.
		if (drawSurface instanceof ConnectionLineSplitterSupport) { return ((ConnectionLineSplitterSupport) drawSurface).getConnectionLineSplitter(); }

		return null;
	}

	protected class KeyHandler extends KeyAdapter
	{

		/**
		 * Each arrow key press results in a single undoable move.
		 */
		@Override
		public void keyPressed(KeyEvent e)
		{
			int keyCode = e.getKeyCode();
			if (keyCode != KeyEvent.VK_LEFT && keyCode != KeyEvent.VK_RIGHT && keyCode != KeyEvent.VK_UP && keyCode != KeyEvent.VK_DOWN) { return; }

			// Each key press runs a full initialize and reset cycle, so every press becomes its
			// own undo step.
			if (!initialize(e)) { return; }

			if (!keyMovementPossible()) { return; }

			e.consume();
			int dx = keyCode == KeyEvent.VK_LEFT ? -1 : keyCode == KeyEvent.VK_RIGHT ? 1 : 0;
			int dy = keyCode == KeyEvent.VK_UP ? -1 : keyCode == KeyEvent.VK_DOWN ? 1 : 0;

			if (Snapper.getInstance().isSnapToGrid())
			{
				int snapToGridSize = Snapper.getInstance().getSnapToGridSize();
				// With snapping on, one press moves one grid cell. For example, a grid size of 10
				// makes VK_LEFT move by -10.
				dx *= snapToGridSize;
				dy *= snapToGridSize;
			}

			// With x = 3 and dx = -10, dx becomes -3, so the bounds stop exactly at 0.
			if (selectedUnionRectangle.x + dx < 0)
			{
				dx = 0 - selectedUnionRectangle.x;
			}
			if (selectedUnionRectangle.y + dy < 0)
			{
				dy = 0 - selectedUnionRectangle.y;
			}

			// If clamping left no movement, no edit is recorded.
			if (dx == 0 && dy == 0)
			{
				reset();
				return;
			}

			if (moveSelectedObjects(dx, dy, false))
			{
				undoableBoundsEdit.keepNewDrawElementValues(moveableDrawElements);
				undoableBoundsEdit.keepNewJunctures(relatedConnectionLines.getMoveableManuallyModifiedConnectionLines());
				undoableBoundsEdit.keepNewJunctures(relatedConnectionLines.getNonMoveableManuallyModifiedConnectionLines());
				undoableBoundsEdit.keepNewJunctures(relatedConnectionLines.getToConnectionLinesConnectedConnectionLines());

				undoableDrawElementGroupingEdit.keepNewGrouping(moveableDrawElements);

				ObservationManager.notifySync("WORKFLOW_UNDOREDO_ADD", undoableBoundsEdit);
				drawSurface.getModel().changed();
			}
			reset();
		}

	}

	/**
	 * Subclasses can veto keyboard moves. Returning false leaves the initialized state in place
	 * until the next reset.
	 */
	protected boolean keyMovementPossible()
	{
		return true;
	}

	public static class RelatedConnectionLines
	{

		protected ArrayList<ConnectionLine> relatedNotManuallyModifiedConnectionLines = null;
		protected ArrayList<ConnectionLine> moveableManuallyModifiedConnectionLines = null;
		protected ArrayList<ConnectionLine> nonMoveableManuallyModifiedConnectionLines = null;
		protected ArrayList<ConnectionLine> toConnectionLinesConnectedConnectionLines = null;

		/**
		 * Keeps the affected ConnectionLines of their types.
		 * 
		 * @param drawSurface
		 * @param moveableObjects
		 */
		public RelatedConnectionLines(DrawSurface drawSurface, ArrayList<DrawElement> moveableObjects)
		{
			ArrayList<DrawElement> relatedConnectionLineDrawElements = getRelatedConnectionLineDrawElements(moveableObjects);
			ArrayList<ConnectionLine> allConnectionLines = drawSurface.getModel().getConnectionLines();
			// When nothing relevant is found, every list stays null. All getters may therefore
			// return null, and callers must check for it.
			if (relatedConnectionLineDrawElements == null || relatedConnectionLineDrawElements.isEmpty() || allConnectionLines.isEmpty()) { return; }

			DrawElement source;
			DrawElement target;
			for (ConnectionLine connectionLine : allConnectionLines)
			{
				source = connectionLine.getSource();
				target = connectionLine.getTarget();

				if (connectionLine.isManuallyModified())
				{
					// Move manually modifiedConnectionLines with source or
					// target lying in DrawElements.
					if (containsBothDrawElements(relatedConnectionLineDrawElements, source, target))
					{
						if (moveableManuallyModifiedConnectionLines == null)
						{
							moveableManuallyModifiedConnectionLines = new ArrayList<ConnectionLine>();
						}
						moveableManuallyModifiedConnectionLines.add(connectionLine);
					}
					// Adjustment necessary in the case only source XOR target
					// are lying in DrawElements of moveableDrawElements
					else if (relatedConnectionLineDrawElements.contains(source) || relatedConnectionLineDrawElements.contains(target))
					{
						if (nonMoveableManuallyModifiedConnectionLines == null)
						{
							nonMoveableManuallyModifiedConnectionLines = new ArrayList<ConnectionLine>();
						}
						nonMoveableManuallyModifiedConnectionLines.add(connectionLine);
					}
				}
				else
				{
					// Find affected but non manually modified
					// ordinaryConnectionLines.
					if (relatedConnectionLineDrawElements.contains(source) || relatedConnectionLineDrawElements.contains(target))
					{
						// The paths of these ConnectionLines are recalculated
						// after each move.
						if (relatedNotManuallyModifiedConnectionLines == null)
						{
							relatedNotManuallyModifiedConnectionLines = new ArrayList<ConnectionLine>();
						}
						relatedNotManuallyModifiedConnectionLines.add(connectionLine);
					}
				}
			}

			// Find all ConnectionLines connected to the affected
			// ConnectionLines.
			// These ConnectionLines may be repaint before and after the whole
			// move procedure.
			for (ConnectionLine connectionLine : allConnectionLines)
			{
				// Lines attached to other lines are collected so they can be repainted after the
				// lines they attach to change.
				if (connectionLine instanceof ConnectableWithOtherConnectionLine)
				{
					toConnectionLinesConnectedConnectionLines = process(moveableManuallyModifiedConnectionLines, connectionLine, toConnectionLinesConnectedConnectionLines);
					toConnectionLinesConnectedConnectionLines = process(nonMoveableManuallyModifiedConnectionLines, connectionLine, toConnectionLinesConnectedConnectionLines);
					toConnectionLinesConnectedConnectionLines = process(relatedNotManuallyModifiedConnectionLines, connectionLine, toConnectionLinesConnectedConnectionLines);
				}
			}
		}

		public ArrayList<ConnectionLine> getRelatedNotManuallyModifiedConnectionLines()
		{
			return relatedNotManuallyModifiedConnectionLines;
		}

		public ArrayList<ConnectionLine> getMoveableManuallyModifiedConnectionLines()
		{
			return moveableManuallyModifiedConnectionLines;
		}

		public ArrayList<ConnectionLine> getNonMoveableManuallyModifiedConnectionLines()
		{
			return nonMoveableManuallyModifiedConnectionLines;
		}

		public ArrayList<ConnectionLine> getToConnectionLinesConnectedConnectionLines()
		{
			return toConnectionLinesConnectedConnectionLines;
		}

		/**
		 * Anchored children of compound elements are added because they move with their parent.
		 * Lines attached to them are then treated as moving too, and duplicate children are added
		 * only once.
		 */
		private static ArrayList<DrawElement> getRelatedConnectionLineDrawElements(ArrayList<DrawElement> drawElements)
		{
			ArrayList<DrawElement> result = null;

			if (drawElements != null && !drawElements.isEmpty())
			{
				result = new ArrayList<DrawElement>(drawElements);

				ArrayList<DrawElement> additionalAnchoredChildren = new ArrayList<DrawElement>();
				ArrayList<AnchoredDrawElement> anchoredChildren;

				for (DrawElement drawElement : drawElements)
				{
					if (drawElement instanceof CompoundDrawElement)
					{
						anchoredChildren = ((CompoundDrawElement) drawElement).getAnchoredChildren().getAllChildren();
						if (anchoredChildren != null)
						{
							for (DrawElement anchoredChild : anchoredChildren)
							{
								if (!additionalAnchoredChildren.contains(anchoredChild))
								{
									additionalAnchoredChildren.add(anchoredChild);
								}
							}
						}
					}
				}

				result.addAll(additionalAnchoredChildren);
			}

			return result;
		}

		/**
		 * This adds connectionLine to result when its source or target is one of the given lines,
		 * never adding the same line twice. It returns the possibly newly created result, which
		 * may still be null.
		 */
		public static ArrayList<ConnectionLine> process(List connectionLines, ConnectionLine connectionLine, ArrayList<ConnectionLine> result)
		{
			if (connectionLines != null)
			{
				if (connectionLine.getSource() instanceof ConnectionLine && connectionLines.contains(connectionLine.getSource()))
				{
					if (result == null)
					{
						result = new ArrayList<ConnectionLine>();
					}
					if (!result.contains(connectionLine))
					{
						result.add(connectionLine);
					}
				}
				else if (connectionLine.getTarget() instanceof ConnectionLine && connectionLines.contains(connectionLine.getTarget()))
				{
					if (result == null)
					{
						result = new ArrayList<ConnectionLine>();
					}
					if (!result.contains(connectionLine))
					{
						result.add(connectionLine);
					}
				}
			}

			return result;
		}

		/**
		 * Elements are matched by identity rather than equals. A null end always yields false.
		 */
		private static boolean containsBothDrawElements(ArrayList<DrawElement> drawElements, DrawElement drawElement1, DrawElement drawElement2)
		{
			boolean containsDrawElement1 = false;
			boolean containsDrawElement2 = false;

			if (drawElements != null && !drawElements.isEmpty() && drawElement1 != null && drawElement2 != null)
			{
				for (DrawElement drawElement : drawElements)
				{
					if (!containsDrawElement1 && drawElement == drawElement1)
					{
						containsDrawElement1 = true;
					}
					if (!containsDrawElement2 && drawElement == drawElement2)
					{
						containsDrawElement2 = true;
					}
					if (containsDrawElement1 && containsDrawElement2)
					{
						break;
					}
				}
			}
			return (containsDrawElement1 && containsDrawElement2);
		}

	}

	/**
	 * Called on release for each line attached to a dropped element, with the edit that is still
	 * open.
	 */
	protected void changeTypeIfNecessary(ConnectionLine connectionLine, UndoableBoundsEdit undoableEdit)
	{
		// Hook for subclasses, nothing to do at this level.
	}

}
