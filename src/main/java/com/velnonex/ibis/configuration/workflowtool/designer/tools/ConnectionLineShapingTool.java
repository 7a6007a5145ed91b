/*
 * Lets the user drag one segment of a connection line between two diagram elements and re-routes
 * the line's ends around the source and target elements so that it stays made of vertical and
 * horizontal pieces. install hooks a single MouseHandler into the DrawSurface. mousePressed picks
 * the shapeable line under the cursor, normalizes its points, caches the extended bounds of both
 * end elements and records the undo snapshot. mouseDragged moves the grabbed segment perpendicular
 * to itself and hands over to the vertical or horizontal rule set, which inserts, deletes or
 * relocates points near the end elements and may change which segment is grabbed. mouseReleased
 * finishes the line, posts the undo entry and resets the shared gesture fields. The static
 * drawElementMoved and drawElementShaped keep a hand-shaped line attached when one of its end
 * elements is moved or resized.
 */
package com.velnonex.ibis.configuration.workflowtool.designer.tools;

import com.velnonex.ibis.configuration.ui.ISCursor;
import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.workflowtool.designer.AbstractTool;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.designer.ExtBounds;
import com.velnonex.ibis.configuration.workflowtool.designer.MathUtil;
import com.velnonex.ibis.configuration.workflowtool.designer.Snapper;
import com.velnonex.ibis.configuration.workflowtool.designer.baseshapes.ArrowHead;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.designer.undoredo.UndoableConnectionLineJunctorsEdit;

import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.swing.event.MouseInputAdapter;

/**
 * Gesture state lives in instance fields that are shared by the press, drag and release handlers,
 * so a drag or release only acts after a press on a shapeable line has filled them; reset clears
 * them between gestures.
 */
public class ConnectionLineShapingTool extends AbstractTool
{
	public static final double CLICK_TOLERANCE = 20;
	/**
	 * Distance in model units handed to segmentFor to decide which segment lies under the cursor,
	 * both for the hover cursor and for the segment grabbed on press.
	 */
	public static final double DRAG_TOLERANCE = 20;
	
	
	/**
	 * Taken from the event source in mousePressed; mouseDragged and mouseReleased use this stored
	 * surface and do not read it from their own events.
	 */
	private DrawSurface drawSurface;
	/**
	 * Null outside a gesture; mouseDragged and mouseReleased return early on null, so stray drags
	 * without a matching press do nothing.
	 */
	private ConnectionLine connectionLine;
	
	
	/**
	 * Snapshot of the source element's extended bounds taken at press time; the drag rules place
	 * points on its edges (x, right, y, bottom) and centers and measure the 13-unit margin from
	 * them.
	 */
	private ExtBounds extSourceBounds;
	private ExtBounds extTargetBounds;
	/**
	 * Lines connected to the shaped line; their regions are damaged on every drag step so they are
	 * redrawn together with it.
	 */
	private List<ConnectionLine> toShapedConnectionLineConnectedConnectionLines;
	
	
	/**
	 * Chooses which end of a line the static hooks adjust: SOURCE works on points 0 and 1, TARGET
	 * on the last and second-to-last point.
	 */
	public enum ConnectionLineSide
	{
		SOURCE,
		TARGET;
	}
	
	
	/**
	 * One handler instance, so uninstall removes exactly the listener that install added.
	 */
	private MouseHandler mouseHandler = new MouseHandler();
	/**
	 * Index of the dragged segment, where segment i runs from point i to point i+1; -1 means
	 * nothing is grabbed. The rule sets raise it to 1 when they insert a point in front of it and
	 * drop it to 0 when they delete the first point or rebuild a two-segment line.
	 */
	protected  int clickedSegment = -1;
	/**
	 * Created on press with the line's values before the gesture and completed on release with the
	 * values after it.
	 */
	private UndoableConnectionLineJunctorsEdit undoableEdit = null;
	private boolean debug = false;
	
	
	
	/**
	 * Throws when the surface has no selection model; otherwise the handler is registered for both
	 * button and motion events, since pressing and dragging arrive through different listener
	 * types.
	 */
	@Override
	public void install(DrawSurface diagram)
	{
		if (diagram.getSelectionModel() == null)
		{
			throw new RuntimeException ("ConnectionLineShaping requires SelectionModel support");
		}
		diagram.addMouseListener (mouseHandler);
		diagram.addMouseMotionListener (mouseHandler);
	}



	/**
	 * Calling reset after removing the listeners discards any gesture that was still in progress,
	 * so a reinstall starts clean.
	 */
	@Override
	public void uninstall (DrawSurface diagram)
	{
		diagram.removeMouseListener (mouseHandler);
		diagram.removeMouseMotionListener (mouseHandler);
		reset();
	}
	
	
	/**
	 * The cached element bounds are left as they are; the next press overwrites them before any
	 * drag reads them.
	 */
	protected  void reset()
    {
		this.drawSurface = null;
		this.connectionLine = null;
		this.clickedSegment = -1;
		this.undoableEdit = null;
		this.toShapedConnectionLineConnectedConnectionLines = null;
    }
	
	/**
	 * Translates mouse events into the shaping gesture; press, drag and release share the outer
	 * tool's fields.
	 */
	protected class MouseHandler extends MouseInputAdapter
	{
		/**
		 * An event is skipped when another listener has already consumed it, when Shift, Ctrl or
		 * Alt is held, when it is not the left button, or when its click count is above 1. For
		 * example, the second press of a double click has count 2 and is passed on untouched.
		 */
		private boolean shouldIgnore(MouseEvent e)
		{
			if (e.isConsumed())
				return true;
			if (e.isShiftDown() || e.isControlDown() || e.isAltDown())
				return true;
			if (!SwingUtilities.isLeftMouseButton(e) || e.getClickCount() > 1)
			{
				return true;
			}
			return false;
		}



		/**
		 * Gives hover feedback only and never changes the line; it does not go through
		 * shouldIgnore, so the cursor updates even with modifier keys held.
		 */
		@Override
		public void mouseMoved(MouseEvent e)
		{
			DrawSurface drawSurface = (DrawSurface)e.getSource();
			Point2D modelPoint = drawSurface.getScaler().fromScreen(e);
			DrawElement drawElement = drawSurface.getLayerHandler().findDrawElement(modelPoint);
			if (drawElement instanceof ConnectionLine)
			{
				ConnectionLine connectionLine = (ConnectionLine)drawElement;
				if (connectionLine.isShapeable())
				{
					// The returned index is used together with index + 1, so a segment index is
					// expected whenever the point lies on the line.
					int segment = connectionLine.segmentFor(modelPoint, DRAG_TOLERANCE);
					Point2D segPoint1 = connectionLine.getPN(segment);
					Point2D segPoint2 = connectionLine.getPN(segment + 1);
					
					// A segment that is neither vertical nor horizontal keeps the default cursor,
					// because the drag code below moves only axis-aligned segments.
					Cursor newCursor = ISCursor.DEFAULT_CURSOR;
					if (segPoint1.getX() == segPoint2.getX())
					{
						// vertical segment = N/S
						newCursor = ISCursor.E_SHAPING_CURSOR;
					}
					else if (segPoint1.getY() == segPoint2.getY())
					{
						// horizontal segment = E/W
						newCursor = ISCursor.N_SHAPING_CURSOR;
					}
					
					// Compares cursor references, so setCursor is only called when the shape of
					// the segment under the mouse actually changes.
					if (drawSurface.getCursor() != newCursor)
					{
						drawSurface.setCursor(newCursor);
					}
				}
			}
		}



		@Override
		public void mousePressed(MouseEvent e)
		{
			// A press that shouldIgnore rejects leaves the previous gesture fields untouched; any
			// other press either starts a new gesture or clears them through reset.
			if (shouldIgnore (e))
				return;

			drawSurface = (DrawSurface)e.getSource();
			Point2D modelPoint =   drawSurface.getScaler().fromScreen(e);
			DrawElement drawElement = drawSurface.getLayerHandler().findDrawElement(modelPoint);
			
			if (drawElement instanceof ConnectionLine && ((ConnectionLine)drawElement).isShapeable())
			{
				// Consuming the press makes other listeners that check isConsumed, such as this
				// handler's own shouldIgnore, skip the event.
				e.consume();
				connectionLine = (ConnectionLine)drawElement;
				// Collected before any point changes so that every drag step can damage these
				// lines' regions as well.
				toShapedConnectionLineConnectedConnectionLines = drawSurface.getConnectionLinesConnectingThisConnectionLine(connectionLine);
				// While this flag is set, drawElementMoved only clears the stored end directions
				// and does not re-route the line.
				connectionLine.setShapingRunning(true);
				
				// init ConnectionLine
				connectionLine.optimize();
				// Both normalizations run before clickedSegment is computed below, so the grabbed
				// index refers to the point list the drag rules will edit.
				connectionLine.extendToFourPoints();
				
				// init extDrawElementBounds
				DrawElement sourceDrawElement = connectionLine.getSource();
				DrawElement targetDrawElement = connectionLine.getTarget();
				// Taken once per gesture; dragging a segment never moves the end elements, so the
				// cached bounds stay valid until release.
				extSourceBounds = sourceDrawElement.getExtBounds();
				extTargetBounds = targetDrawElement.getExtBounds();
				
				clickedSegment = connectionLine.segmentFor(modelPoint, DRAG_TOLERANCE);
				
				// generate undoableEdit object
				undoableEdit = new UndoableConnectionLineJunctorsEdit(drawSurface);
				// The old values are captured before the first drag step so that undo restores the
				// shape the line had before the gesture.
				undoableEdit.keepOldDrawElementValues(new DrawElement[]{connectionLine});
			}
			else
			{
				reset();
			}
		}
		
		
		
		
		/**
		 * Each step damages the old regions, snaps the mouse point, moves the grabbed segment to
		 * it, lets the rule set repair the ends, and finally repaints.
		 */
		@Override
		public void mouseDragged(MouseEvent e)
		{
			if (shouldIgnore (e))
				return;
			// A press that did not hit a segment leaves clickedSegment at -1, and such drags are
			// ignored here.
			if (connectionLine == null || clickedSegment == -1)
				return;
			
			e.consume();
			
			// Damaging before any point moves makes sure the area the line covered before this
			// step gets repainted.
			drawSurface.damageDrawElement(connectionLine);
			drawSurface.damageDrawElements(toShapedConnectionLineConnectedConnectionLines);
			
			Point2D modelPoint =  drawSurface.getScaler().fromScreen(e);
			// The grid snapper receives modelPoint before any coordinate is taken from it below.
			Snapper.getInstance().snapToGrid(modelPoint);
			
			
	        // Marks the line as hand-shaped; only such lines are adjusted by drawElementMoved and
	        // drawElementShaped, and mouseReleased drops the mark again if the result is not
	        // right-angled.
	        connectionLine.setManuallyModified(true);
	        // The arrow directions are read before the segment moves, so the rule sets compare
	        // against the directions of the shape as it was when this step began.
	        ArrowHead.Direction currentSourceArrowDirection = connectionLine.getSourceArrowDirection();
	        ArrowHead.Direction currentTargetArrowDirection = connectionLine.getTargetArrowDirection();
	        
	        
	        Point2D segPoint1 = connectionLine.getPN(clickedSegment);
            Point2D segPoint2 = connectionLine.getPN(clickedSegment + 1);
			// A vertical segment only follows the mouse's X so it stays vertical; for example
			// (100,50)-(100,200) with the mouse at (140,120) becomes (140,50)-(140,200).
			if (segPoint1.getX() == segPoint2.getX())
			{
				// vertical segment = N/S
				segPoint1.setLocation(modelPoint.getX(), segPoint1.getY());
				segPoint2.setLocation(modelPoint.getX(), segPoint2.getY());
				
				
				// The rule set then repairs the first and last segments, which may no longer meet
				// the end elements correctly after the move.
				verticalSegmentMovement(modelPoint, currentSourceArrowDirection, currentTargetArrowDirection);
			}
			else if (segPoint1.getY() == segPoint2.getY())
			{
				// horizontal segment = E/W
				segPoint1.setLocation(segPoint1.getX(), modelPoint.getY());
				// A horizontal segment only follows the mouse's Y; for example (50,80)-(200,80)
				// with the mouse at y=30 becomes (50,30)-(200,30).
				segPoint2.setLocation(segPoint2.getX(), modelPoint.getY());
				
				
				horizontalSegmentMovement(modelPoint, currentSourceArrowDirection, currentTargetArrowDirection);
			}
			
			// Repainting comes after the rule set so the surface draws the final shape of this
			// step.
			drawSurface.repaintDrawElement(connectionLine);
		}
		
		
		
		/**
		 * Runs six rule blocks in a fixed order: first segment leaving the source sideways,
		 * two-segment line passing under or over the target, second segment reaching the source
		 * margin, last segment leaving the target sideways, two-segment line passing the source,
		 * and second-to-last segment reaching the target margin. Each block reads clickedSegment
		 * and the segment count as the blocks before it left them, so one drag step can pass
		 * through several blocks.
		 */
		private void verticalSegmentMovement(Point2D modelPoint, ArrowHead.Direction currentSourceArrowDirection, ArrowHead.Direction currentTargetArrowDirection)
		{
			// REAKTION AUF MOVE AM SOURCE?
			if (clickedSegment == 0)
			{
				// Arrow currently NORTH / SOUTH
				boolean was2Segments = (connectionLine.getSegmentCount() == 2);
				
				// The grabbed first segment is vertical, so the line leaves the source at its top
				// or bottom. Dragged past the source's right edge, the attachment moves to the
				// right side at the vertical center. Example: source x=0, right=100, centerY=50
				// and mouse x=130; in the else branch point 0 becomes (130,50) and (100,50) is
				// inserted before it.
				if (modelPoint.getX() > extSourceBounds.right)
				{
					// A two-segment line that is not right-angled is rebuilt in place: points 0 to
					// 2 are overwritten instead of a point being inserted.
					if (was2Segments && !connectionLine.isRightAngled())
					{
						// 2 segs to 3 segs -> move 2nd connPoint
						connectionLine.setPN(0, extSourceBounds.x, extSourceBounds.centerY);
						connectionLine.setPN(1, modelPoint.getX(), extSourceBounds.centerY);
						connectionLine.setPN(2, modelPoint.getX(), connectionLine.getPN(2).getY());
					}
					else
					{
						// 3 segs to 3segs || 4segs to 4 segs -> move 1st connPoint
						connectionLine.setPN(0, modelPoint.getX(), extSourceBounds.centerY);
						connectionLine.insert(0, extSourceBounds.right, extSourceBounds.centerY);
					}
					// Once the horizontal stub from the source exists, the dragged vertical
					// segment is the second one, so clickedSegment becomes 1 in both branches.
					clickedSegment = 1;
				}
				
				// Mirror case for dragging past the source's left edge; it cannot fire in the same
				// step as the right-edge case because that one needs x above right.
				if (modelPoint.getX() < extSourceBounds.x)
				{
					if (was2Segments && !connectionLine.isRightAngled())
					{
						// 2 segs to 3 segs -> move 2nd connPoint
						connectionLine.setPN(0, extSourceBounds.x, extSourceBounds.centerY);
						connectionLine.setPN(1, modelPoint.getX(), extSourceBounds.centerY);
						connectionLine.setPN(2, modelPoint.getX(), connectionLine.getPN(2).getY());
					}
					else
					{
						// 3 segs to 3segs || 4segs to 4 segs -> move 1st connPoint
						connectionLine.setPN(0, modelPoint.getX(), extSourceBounds.centerY);
						connectionLine.insert(0, extSourceBounds.x, extSourceBounds.centerY);
					}
					clickedSegment = 1;
				}
			}
			// *** 2SegmentConnectionLine && ModelPoint within Target -start ****************************************
			if (clickedSegment == 0 && connectionLine.getSegmentCount() == 2)
			{
				// Reached only by a two-segment line whose first segment is still grabbed, because
				// the source-side blocks above set clickedSegment to 1 when they fire. If the
				// mouse X lies within the target's width, point 2 is placed on the target's top or
				// bottom edge at the mouse X and point 1 halfway between the two elements.
				if (MathUtil.between(modelPoint.getX(), extTargetBounds.x, extTargetBounds.right))
				{
					// Comparing the Y of the first and last points decides whether the source lies
					// below or above the target.
					if (connectionLine.getFirstPt().getY() > connectionLine.getLastPt().getY())
					{
						// Source IS south of Target 
						int elementsMidHeight = (int)Math.ceil(Math.abs(extTargetBounds.bottom - extSourceBounds.y) / 2.0);
						// Example with the source below: target bottom=100 and source y=300 give
						// elementsMidHeight = ceil(200/2) = 100, so point 2 is (x,100) and point 1
						// is (x,200).
						connectionLine.setPN(2, modelPoint.getX(), extTargetBounds.bottom);
						connectionLine.setPN(1, modelPoint.getX(), extTargetBounds.bottom + elementsMidHeight);
					}
					else
					{
						// Source IS north of Target
						int elementsMidHeight = (int)Math.ceil(Math.abs( extSourceBounds.bottom - extTargetBounds.y) / 2.0);
						// Example with the source above: source bottom=100 and target y=200 give
						// ceil(100/2) = 50, so point 2 is (x,200) and point 1 is (x,150).
						connectionLine.setPN(2, modelPoint.getX(), extTargetBounds.y);
						connectionLine.setPN(1, modelPoint.getX(), extTargetBounds.y - elementsMidHeight);
					}
				}
				else
				{					
					// With the mouse left or right of the target, a target arrow that enters
					// vertically (NORTH or SOUTH) is switched to the target's left or right edge
					// at centerY, with point 1 level with it at the mouse X; other directions are
					// left alone.
					if (modelPoint.getX() < extTargetBounds.x)
					{
						if (currentTargetArrowDirection == ArrowHead.Direction.NORTH || currentTargetArrowDirection == ArrowHead.Direction.SOUTH)
						{
							connectionLine.setPN(2, extTargetBounds.x, extTargetBounds.centerY);
							connectionLine.setPN(1, modelPoint.getX(), extTargetBounds.centerY);
						}
					}
					else if (modelPoint.getX() > extTargetBounds.right)
					{
						if (currentTargetArrowDirection == ArrowHead.Direction.NORTH || currentTargetArrowDirection == ArrowHead.Direction.SOUTH)
						{
							connectionLine.setPN(2, extTargetBounds.right, extTargetBounds.centerY);
							connectionLine.setPN(1, modelPoint.getX(), extTargetBounds.centerY);
						}
					}
					
					
				}
			}
			// *** 2SegmentConnectionLine && ModelPoint within Target -end ****************************************
			
			
			
			
			// *** Source OR Target REAKTION AUF MOVE AM ATTACH-POINT FOR MIN 2ND SEGMENT AND SOURCE OR TARGET LARGER THAN MinCornerLength && fix down to the 4Point-line - start **********************************
			if (connectionLine.getSegmentCount() > 2 && clickedSegment == 1)
			{
				// For a line of more than two segments whose second segment is grabbed, this keeps
				// at least 13 units between that vertical segment and the source side the line
				// leaves from.
				Point2D segPoint1x = connectionLine.getPN(clickedSegment);
	            Point2D segPoint2x = connectionLine.getPN(clickedSegment + 1);
				Point2D firstPt = connectionLine.getFirstPt();
				// Applies when the line leaves the source's left edge and the mouse has come
				// within 13 units of it or past it. If both ends of the grabbed segment lie within
				// the source's height, the segment is held at x - 13; for example source x=200 and
				// mouse x=195 place the segment at x=187.
				if (firstPt.getX() == extSourceBounds.x && modelPoint.getX() > extSourceBounds.x - 13.0)
				{
					if (MathUtil.between(segPoint1x.getY(), extSourceBounds.y, extSourceBounds.bottom) && MathUtil.between(segPoint2x.getY(), extSourceBounds.y, extSourceBounds.bottom))
					{
						segPoint1x.setLocation(extSourceBounds.x - 13.0, segPoint1x.getY());
						segPoint2x.setLocation(extSourceBounds.x - 13.0, segPoint2x.getY());
					}
					else
					{
						// Otherwise the grabbed segment has left the source's height, so the first
						// point is deleted and the line leaves from the source's bottom or top
						// corner on this edge, depending on whether the segment's far end lies
						// below the first point.
						if (segPoint2x.getY() > firstPt.getY())
						{
							// delete 1st point
							connectionLine.delete(0);
							// segPoint2x was point 2 before the delete and is index 1 after it, so
							// the grabbed segment keeps its far end and now starts at the source
							// edge.
							connectionLine.setPN(1, extSourceBounds.x, segPoint2x.getY());
							connectionLine.setPN( 0, extSourceBounds.x, extSourceBounds.bottom);
							// After the delete the grabbed segment is the first one.
							clickedSegment = 0;
						}
						else
						{
							// delete 1st point
							connectionLine.delete(0);
							connectionLine.setPN(1, extSourceBounds.x, segPoint2x.getY());
							connectionLine.setPN( 0, extSourceBounds.x, extSourceBounds.y);
							clickedSegment = 0;
						}
						
					}
				}
				// Mirror of the left-edge rule for a line that leaves the source's right edge,
				// holding the segment at right + 13.
				if (firstPt.getX() == extSourceBounds.right && modelPoint.getX() < extSourceBounds.right + 13.0)
				{
					if (MathUtil.between(segPoint1x.getY(), extSourceBounds.y, extSourceBounds.bottom) && MathUtil.between(segPoint2x.getY(), extSourceBounds.y, extSourceBounds.bottom))
					{
						segPoint1x.setLocation(extSourceBounds.right + 13.0, segPoint1x.getY());
						segPoint2x.setLocation(extSourceBounds.right + 13.0, segPoint2x.getY());
					}
					else
					{
						if (segPoint2x.getY() > firstPt.getY())
						{
							// delete 1st point
							connectionLine.delete(0);
							connectionLine.setPN(1, extSourceBounds.right, segPoint2x.getY());
							connectionLine.setPN( 0, extSourceBounds.right, extSourceBounds.bottom);
							clickedSegment = 0;
						}
						else
						{
							// delete 1st point
							connectionLine.delete(0);
							connectionLine.setPN(1, extSourceBounds.right, segPoint2x.getY());
							connectionLine.setPN( 0, extSourceBounds.right, extSourceBounds.y);
							clickedSegment = 0;
						}
						
					}
				}
			}
			// *** Source OR Target REAKTION AUF MOVE AM ATTACH-POINT FOR MIN 2ND SEGMENT AND SOURCE OR TARGET LARGER THAN MinCornerLength && fix down to the 4Point-line - end ****************************
			
			
			
			
			
			// *** Target REAKTION AUF MOVE AM ZIEL-ELEMENT - start ****************************************
			boolean was2Segments = (connectionLine.getSegmentCount() == 2);
			// Runs when the grabbed segment is the last one; was2Segments is recomputed just above
			// because the earlier blocks may have changed the point count.
			if (clickedSegment + 1 == connectionLine.getSegmentCount())
			{
				// Dragged past the target's right edge, the target attachment moves to that edge
				// at centerY. In the else branch newPtCount is the count after the insert: with 4
				// points it is 5, point 3 becomes (mouse x, centerY) and (right, centerY) is
				// inserted at 4, so clickedSegment still names the same vertical segment.
				if (modelPoint.getX() > extTargetBounds.right)
				{
					// A non-right-angled two-segment line is rebuilt so that the vertical part
					// comes first, which is why clickedSegment becomes 0.
					if (was2Segments && !connectionLine.isRightAngled())
					{
						// 2 segs to 3 segs -> move 2nd connPoint
						connectionLine.setPN(0, modelPoint.getX(), connectionLine.getPN(0).getY());
						connectionLine.setPN(1, modelPoint.getX(), extTargetBounds.centerY);
						connectionLine.setPN(2, extTargetBounds.right, extTargetBounds.centerY);
						clickedSegment = 0;
					}
					else
					{
						// 3 segs to 3segs || 4segs to 4 segs -> move 1st connPoint
						int newPtCount = connectionLine.getPointCount() + 1;
						connectionLine.setPN(newPtCount - 2, modelPoint.getX(), extTargetBounds.centerY);
						connectionLine.insert(newPtCount - 1, extTargetBounds.right, extTargetBounds.centerY);
					}
				}
				// Mirror case for dragging past the target's left edge.
				if (modelPoint.getX() < extTargetBounds.x)
				{
					if (was2Segments && !connectionLine.isRightAngled())
					{
						// 2 segs to 3 segs -> move 2nd connPoint
						connectionLine.setPN(0, modelPoint.getX(), connectionLine.getPN(0).getY());
						connectionLine.setPN(1, modelPoint.getX(), extTargetBounds.centerY);
						connectionLine.setPN(2, extTargetBounds.x, extTargetBounds.centerY);
						clickedSegment = 0;
					}
					else
					{
						// 3 segs to 3segs || 4segs to 4 segs -> move 1st connPoint
						int newPtCount = connectionLine.getPointCount() + 1;
						connectionLine.setPN(newPtCount - 2, modelPoint.getX(), extTargetBounds.centerY);
						connectionLine.insert(newPtCount - 1, extTargetBounds.x, extTargetBounds.centerY);
					}
				}
			}
			// *** Target REAKTION AUF MOVE AM ZIEL-ELEMENT - end ****************************************
			
			
			
			// *** Target 2SegmentConnectionLine && ModelPoint within Source - start **********************************
			if (clickedSegment + 1 == connectionLine.getSegmentCount() && connectionLine.getSegmentCount() == 2)
			{
				// Mirror of the two-segment target rule with the roles swapped. Example with the
				// source below: source y=300 and target bottom=100 give ceil(200/2) = 100, so
				// point 1 is (x,200) and point 0 is (x,300).
				if (MathUtil.between(modelPoint.getX(), extSourceBounds.x, extSourceBounds.right))
				{
					if (connectionLine.getFirstPt().getY() > connectionLine.getLastPt().getY())
					{
						// Source IS south of Target 
						int elementsMidHeight = (int)Math.ceil(Math.abs(extSourceBounds.y - extTargetBounds.bottom) / 2.0);
						connectionLine.setPN(1, modelPoint.getX(), extSourceBounds.y - elementsMidHeight);
						connectionLine.setPN(0, modelPoint.getX(), extSourceBounds.y);
					}
					else
					{
						// Source IS north of Target
						int elementsMidHeight = (int)Math.ceil(Math.abs(extTargetBounds.y - extSourceBounds.bottom) / 2.0);
						// Source above: source bottom=100 and target y=200 give 50, so point 1 is
						// (x,150) and point 0 is (x,100).
						connectionLine.setPN(1, modelPoint.getX(), extSourceBounds.bottom + elementsMidHeight);
						connectionLine.setPN(0, modelPoint.getX(), extSourceBounds.bottom);
					}
				}
				else
				{
					// With the mouse left or right of the source, a vertical source arrow is
					// switched to the source's left or right edge at centerY.
					if (modelPoint.getX() < extSourceBounds.x)
					{
						if (currentSourceArrowDirection == ArrowHead.Direction.NORTH || currentSourceArrowDirection == ArrowHead.Direction.SOUTH)
						{
							connectionLine.setPN(1, modelPoint.getX(), extSourceBounds.centerY);
							connectionLine.setPN(0, extSourceBounds.x, extSourceBounds.centerY);
						}
					}
					else if (modelPoint.getX() > extSourceBounds.right)
					{
						if (currentSourceArrowDirection == ArrowHead.Direction.NORTH || currentSourceArrowDirection == ArrowHead.Direction.SOUTH)
						{
							connectionLine.setPN(1, modelPoint.getX(), extSourceBounds.centerY);
							connectionLine.setPN(0, extSourceBounds.right, extSourceBounds.centerY);
						}
					}
					
				}
			}
			// *** Target 2SegmentConnectionLine && ModelPoint within Source - end ****************************
			
			
			// *** Source OR Target REAKTION AUF MOVE AM ATTACH-POINT FOR MIN 2ND SEGMENT AND SOURCE OR TARGET LARGER THAN MinCornerLength && fix down to the 4Point-line - start **********************************
			if (connectionLine.getSegmentCount() > 2 && clickedSegment + 1 == connectionLine.getSegmentCount() - 1)
			{
				// For a line of more than two segments whose second-to-last segment is grabbed,
				// this keeps at least 13 units between that segment and the target side the line
				// enters on.
				Point2D segPoint1x = connectionLine.getPN(clickedSegment);
				Point2D segPoint2x = connectionLine.getPN(clickedSegment + 1);
				Point2D lastPt = connectionLine.getLastPt();
				if (lastPt.getX() == extTargetBounds.x && modelPoint.getX() > extTargetBounds.x - 13.0)
				{
					// If both ends of the grabbed segment lie within the target's height, the
					// segment is held at x - 13, mirroring the source margin rule.
					if (MathUtil.between(segPoint1x.getY(), extTargetBounds.y, extTargetBounds.bottom) && MathUtil.between(segPoint2x.getY(), extTargetBounds.y, extTargetBounds.bottom))
					{
						segPoint1x.setLocation(extTargetBounds.x - 13.0, segPoint1x.getY());
						segPoint2x.setLocation(extTargetBounds.x - 13.0, segPoint2x.getY());
					}
					else
					{
						// Otherwise the line loses its last point. With 5 points newPtCount is 4,
						// points 2 and 3 are rewritten and the old point 4 is cut off, so
						// clickedSegment, which is unchanged, now names the last segment.
						int newPtCount = connectionLine.getPointCount() - 1;
						// The grabbed segment's start lying below the last point means the line
						// enters at the target's bottom corner on this edge, otherwise at its top
						// corner.
						if (segPoint1x.getY() > lastPt.getY())
						{
							// Target IS north of Source 
							connectionLine.setPN(newPtCount - 2, extTargetBounds.x, segPoint1x.getY() );
							connectionLine.setPN(newPtCount - 1, extTargetBounds.x, extTargetBounds.bottom);
						}
						else
						{
							// Target IS south of Source 
							connectionLine.setPN(newPtCount - 2, extTargetBounds.x, segPoint1x.getY() );
							connectionLine.setPN(newPtCount - 1, extTargetBounds.x, extTargetBounds.y);
						}
						// The truncation comes after the two setPN calls, which only write indices
						// that stay inside the shortened line.
						connectionLine.setPointCount(newPtCount);
					}
				}
				// Mirror of the left-edge rule for a line that enters at the target's right edge,
				// holding the segment at right + 13.
				if (lastPt.getX() == extTargetBounds.right && modelPoint.getX() < extTargetBounds.right + 13.0)
				{
					if (MathUtil.between(segPoint1x.getY(), extTargetBounds.y, extTargetBounds.bottom) && MathUtil.between(segPoint2x.getY(), extTargetBounds.y, extTargetBounds.bottom))
					{
						segPoint1x.setLocation(extTargetBounds.right + 13.0, segPoint1x.getY());
						segPoint2x.setLocation(extTargetBounds.right + 13.0, segPoint2x.getY());
					}
					else
					{
						int newPtCount = connectionLine.getPointCount() - 1;
						if (segPoint1x.getY() > lastPt.getY())
						{
							// Target IS north of Source 
							connectionLine.setPN(newPtCount - 2, extTargetBounds.right, segPoint1x.getY());
							connectionLine.setPN(newPtCount - 1, extTargetBounds.right, extTargetBounds.bottom);
						}
						else
						{
							// Target IS south of Source 
							connectionLine.setPN(newPtCount - 2, extTargetBounds.right, segPoint1x.getY());
							connectionLine.setPN(newPtCount - 1, extTargetBounds.right, extTargetBounds.y);
						}
						connectionLine.setPointCount(newPtCount);
					}
				}
			}
			// *** Source OR Target REAKTION AUF MOVE AM ATTACH-POINT FOR MIN 2ND SEGMENT AND SOURCE OR TARGET LARGER THAN MinCornerLength && fix down to the 4Point-line - end ****************************
		}
		
		
		
		/**
		 * The same six rule blocks as verticalSegmentMovement, with the axes swapped: attachments
		 * move between the top and bottom edges at centerX, and the margins are measured in Y.
		 */
		private void horizontalSegmentMovement(Point2D modelPoint, ArrowHead.Direction currentSourceArrowDirection, ArrowHead.Direction currentTargetArrowDirection)
		{
			// REAKTION AUF MOVE AM SOURCE?
			if (clickedSegment == 0)
			{
				// Arrow currently EAST / WEST
				boolean was2Segments = (connectionLine.getSegmentCount() == 2);
				
				// The grabbed first segment is horizontal, so it leaves the source on a side.
				// Dragged above the source, the attachment moves to the top edge at centerX.
				// Example: source y=100, centerX=50 and mouse y=60; in the else branch point 0
				// becomes (50,60), (50,100) is inserted before it, and clickedSegment becomes 1.
				if (modelPoint.getY() < extSourceBounds.y)
				{
					if (was2Segments && !connectionLine.isRightAngled())
					{
						// 2 segs to 3 segs -> move 2nd connPoint
						connectionLine.setPN( 0, extSourceBounds.centerX, extSourceBounds.y);
						connectionLine.setPN( 1, extSourceBounds.centerX, modelPoint.getY());
						connectionLine.setPN( 2, connectionLine.getPN(2).getX(), modelPoint.getY());
					}
					else
					{
						// 3 segs to 3 segs || 4segs to 4 segs -> move 1st connPoint
						connectionLine.setPN( 0, extSourceBounds.centerX, modelPoint.getY());
						connectionLine.insert( 0, extSourceBounds.centerX, extSourceBounds.y);
					}
					clickedSegment = 1;
				}
				
				// Mirror case for dragging below the source's bottom edge.
				if (modelPoint.getY() > extSourceBounds.bottom)
				{
					if (was2Segments && !connectionLine.isRightAngled())
					{
						// 2 segs to 3 segs -> move 2nd connPoint
						connectionLine.setPN( 0, extSourceBounds.centerX, extSourceBounds.bottom);
						connectionLine.setPN( 1, extSourceBounds.centerX, modelPoint.getY());
						connectionLine.setPN( 2, connectionLine.getPN(2).getX(), modelPoint.getY());
					}
					else
					{
						// 3 segs to 3 segs || 4segs to 4 segs -> move 1st connPoint
						connectionLine.setPN( 0, extSourceBounds.centerX, modelPoint.getY());
						connectionLine.insert( 0, extSourceBounds.centerX, extSourceBounds.bottom);
					}
					clickedSegment = 1;
				}
			}
			// *** REAKTION AUF MOVE AM SOURCE? - end ****************************************
			
			
			// *** 2SegmentConnectionLine && ModelPoint within Target -start **********************************
			if (clickedSegment == 0 && connectionLine.getSegmentCount() == 2)
			{
				// For a two-segment line, if the mouse Y lies within the target's height, point 2
				// is placed on the target's left or right edge and point 1 halfway between the
				// elements horizontally. Example with the source to the west: source right=100 and
				// target x=300 give ceil(200/2) = 100, so point 2 is (300,y) and point 1 is
				// (200,y).
				if (MathUtil.between(modelPoint.getY(), extTargetBounds.y, extTargetBounds.bottom))
				{
					if (connectionLine.getFirstPt().getX() > connectionLine.getLastPt().getX())
					{
						// Source IS east of Target 
						int elementsMidHeight = (int)Math.ceil( Math.abs( extTargetBounds.right - extSourceBounds.x) / 2.0);
						connectionLine.setPN(2, extTargetBounds.right, modelPoint.getY());
						connectionLine.setPN(1, extTargetBounds.right + elementsMidHeight, modelPoint.getY());
					}
					else
					{
						// Source IS west of Target
						int elementsMidHeight = (int)Math.ceil( Math.abs( extSourceBounds.right - extTargetBounds.x) / 2.0);
						connectionLine.setPN(2, extTargetBounds.x, modelPoint.getY());
						connectionLine.setPN(1, extTargetBounds.x - elementsMidHeight, modelPoint.getY());
					}
				}
				else
				{
					
					// With the mouse above or below the target, a target arrow that enters
					// horizontally (WEST or EAST) is switched to the target's top or bottom edge
					// at centerX.
					if (modelPoint.getY() < extTargetBounds.y)
					{
						if (currentTargetArrowDirection == ArrowHead.Direction.WEST || currentTargetArrowDirection == ArrowHead.Direction.EAST)
						{
							connectionLine.setPN(2, extTargetBounds.centerX, extTargetBounds.y);
							connectionLine.setPN(1, extTargetBounds.centerX, modelPoint.getY());
						}
					}
					else if (modelPoint.getY() > extTargetBounds.bottom)
					{
						if (currentTargetArrowDirection == ArrowHead.Direction.WEST || currentTargetArrowDirection == ArrowHead.Direction.EAST)
						{
							connectionLine.setPN(2, extTargetBounds.centerX, extTargetBounds.bottom);
							connectionLine.setPN(1, extTargetBounds.centerX, modelPoint.getY());
						}
					}
					
					
				}
			}
			// *** 2SegmentConnectionLine && ModelPoint within Target -end ****************************************
			
			
			// *** Source OR Target REAKTION AUF MOVE AM ATTACH-POINT FOR MIN 2ND SEGMENT AND SOURCE OR TARGET BOTTOM MIN_CORNER_LENGTH && fix down to the 4Point-line - start **********************************
			if (connectionLine.getSegmentCount() > 2 && clickedSegment == 1)
			{
				// For the grabbed second segment, this keeps at least 13 units between it and the
				// source's top or bottom edge.
				Point2D segPoint1x = connectionLine.getPN(clickedSegment);
				Point2D segPoint2x = connectionLine.getPN(clickedSegment + 1);
				Point2D firstPt = connectionLine.getFirstPt();
				// Example: source bottom=200 and mouse y=205 with both segment ends within the
				// source's width hold the segment at y=213.
				if (firstPt.getY() == extSourceBounds.bottom && modelPoint.getY() < extSourceBounds.bottom + 13.0)
				{
					if (MathUtil.between(segPoint1x.getX(), extSourceBounds.x, extSourceBounds.right) && MathUtil.between(segPoint2x.getX(), extSourceBounds.x, extSourceBounds.right))
					{
						segPoint1x.setLocation( segPoint1x.getX(), extSourceBounds.bottom + 13.0);
						segPoint2x.setLocation( segPoint2x.getX(), extSourceBounds.bottom + 13.0);
					}
					else
					{
						// Otherwise the first point is deleted and the line leaves from the
						// source's right or left corner on this edge, depending on which side of
						// the first point the segment's far end lies; clickedSegment becomes 0.
						if (segPoint2x.getX() > firstPt.getX())
						{
							// source IS West of target -> delete 1st point
							connectionLine.delete(0);
							connectionLine.setPN(1, segPoint2x.getX(), extSourceBounds.bottom);
							connectionLine.setPN( 0, extSourceBounds.right, extSourceBounds.bottom);
							clickedSegment = 0;
						}
						else
						{
							// source IS East of target -> delete 1st point
							connectionLine.delete(0);
							connectionLine.setPN(1, segPoint2x.getX(), extSourceBounds.bottom);
							connectionLine.setPN( 0, extSourceBounds.x, extSourceBounds.bottom);
							clickedSegment = 0;
						}
						
					}
				}
				// Mirror of the bottom-edge rule for a line that leaves the source's top edge,
				// holding the segment at y - 13.
				if (firstPt.getY() == extSourceBounds.y && modelPoint.getY() > extSourceBounds.y - 13.0)
				{
					if (MathUtil.between(segPoint1x.getX(), extSourceBounds.x, extSourceBounds.right) && MathUtil.between(segPoint2x.getX(), extSourceBounds.x, extSourceBounds.right))
					{
						segPoint1x.setLocation( segPoint1x.getX(), extSourceBounds.y - 13.0);
						segPoint2x.setLocation( segPoint2x.getX(), extSourceBounds.y - 13.0);
					}
					else
					{
						if (segPoint2x.getX() > firstPt.getX())
						{
							// source IS West of target -> delete 1st point
							connectionLine.delete(0);
							connectionLine.setPN(1, segPoint2x.getX(), extSourceBounds.y);
							connectionLine.setPN( 0, extSourceBounds.right, extSourceBounds.y);
							clickedSegment = 0;
						}
						else
						{
							// source IS East of target -> delete 1st point
							connectionLine.delete(0);
							connectionLine.setPN(1, segPoint2x.getX(), extSourceBounds.y);
							connectionLine.setPN( 0, extSourceBounds.x, extSourceBounds.y);
							clickedSegment = 0;
						}
						
					}
				}
			}
			// *** Source OR Target REAKTION AUF MOVE AM ATTACH-POINT FOR MIN 2ND SEGMENT AND SOURCE OR TARGET BOTTOM MIN_CORNER_LENGTH && fix down to the 4Point-line - end ****************************
			
			
			
			// *** Target REAKTION AUF MOVE AM ZIEL-ELEMENT - start **********************************
			
			boolean was2Segments = (connectionLine.getSegmentCount() == 2);
			// The grabbed segment is the last one and horizontal. Dragged above or below the
			// target, the target attachment moves to the top or bottom edge at centerX, by
			// rebuilding a non-right-angled two-segment line or by appending a point.
			if (clickedSegment + 1 == connectionLine.getSegmentCount())
			{
				// Example for the else branch: 4 points give newPtCount 5, point 3 becomes
				// (centerX, mouse y) and (centerX, target y) is inserted at 4.
				if (modelPoint.getY() < extTargetBounds.y)
				{
					if (was2Segments && !connectionLine.isRightAngled())
					{
						// 2 segs to 3 segs -> move 2nd connPoint
						connectionLine.setPN( 0, connectionLine.getPN(0).getX(), modelPoint.getY());
						connectionLine.setPN( 1, extTargetBounds.centerX, modelPoint.getY());
						connectionLine.setPN( 2, extTargetBounds.centerX, extTargetBounds.y);
						clickedSegment = 0;
					}
					else
					{
						// 3 segs to 3segs || 4segs to 4 segs -> move 1st connPoint
						int newPtCount = connectionLine.getPointCount() + 1;
						connectionLine.setPN( newPtCount - 2, extTargetBounds.centerX, modelPoint.getY());
						connectionLine.insert( newPtCount - 1, extTargetBounds.centerX, extTargetBounds.y);
					}
				}
				if (modelPoint.getY() > extTargetBounds.bottom)
				{
					if (was2Segments && !connectionLine.isRightAngled())
					{
						// 2 segs to 3 segs -> move 2nd connPoint
						connectionLine.setPN( 0, connectionLine.getPN(0).getX(), modelPoint.getY());
						connectionLine.setPN( 1, extTargetBounds.centerX, modelPoint.getY());
						connectionLine.setPN( 2, extTargetBounds.centerX, extTargetBounds.bottom);
						clickedSegment = 0;
					}
					else
					{
						// 3 segs to 3 segs || 4 segs to 4 segs -> move 1st connPoint
						int newPtCount = connectionLine.getPointCount() + 1;
						connectionLine.setPN( newPtCount - 2, extTargetBounds.centerX, modelPoint.getY());
						connectionLine.insert( newPtCount - 1, extTargetBounds.centerX, extTargetBounds.bottom);
					}
				}
			}
			// *** Target REAKTION AUF MOVE AM ZIEL-ELEMENT - end ****************************************
			
			
			
			// *** Target 2SegmentConnectionLine && ModelPoint within Source - start *****************************
			if (clickedSegment + 1 == connectionLine.getSegmentCount() && connectionLine.getSegmentCount() == 2)
			{
				// Mirror of the two-segment target rule. Example with the source to the east:
				// source x=400 and target right=200 give 100, so point 1 is (300,y) and point 0 is
				// (400,y).
				if (MathUtil.between(modelPoint.getY(), extSourceBounds.y, extSourceBounds.bottom))
				{
					if (connectionLine.getFirstPt().getX() > connectionLine.getLastPt().getX())
					{
						// Source IS east of Target 
						int elementsMidHeight = (int)Math.ceil( Math.abs( extSourceBounds.x - extTargetBounds.right) / 2.0);
						connectionLine.setPN(1, extSourceBounds.x - elementsMidHeight, modelPoint.getY());
						connectionLine.setPN(0, extSourceBounds.x, modelPoint.getY());
					}
					else
					{
						// Source IS west of Target
						int elementsMidHeight = (int)Math.ceil( Math.abs( extTargetBounds.x - extSourceBounds.right) / 2.0);
						connectionLine.setPN(1, extSourceBounds.right + elementsMidHeight, modelPoint.getY());
						connectionLine.setPN(0, extSourceBounds.right, modelPoint.getY());
					}
				}
				else
				{
					// With the mouse above or below the source, a horizontal source arrow is
					// switched to the source's top or bottom edge at centerX.
					if (modelPoint.getY() < extSourceBounds.y)
					{
						if (currentSourceArrowDirection == ArrowHead.Direction.WEST || currentSourceArrowDirection == ArrowHead.Direction.EAST)
						{
							connectionLine.setPN(1, extSourceBounds.centerX, modelPoint.getY());
							connectionLine.setPN(0, extSourceBounds.centerX, extSourceBounds.y);
						}
					}
					else if (modelPoint.getY() > extSourceBounds.bottom)
					{
						if (currentSourceArrowDirection == ArrowHead.Direction.WEST || currentSourceArrowDirection == ArrowHead.Direction.EAST)
						{
							connectionLine.setPN(1, extSourceBounds.centerX, modelPoint.getY());
							connectionLine.setPN(0, extSourceBounds.centerX, extSourceBounds.bottom);
						}
					}
				}
			}
			// *** Target 2SegmentConnectionLine && ModelPoint within Source - end *****************************
			
			// *** Source OR Target REAKTION AUF MOVE AM ATTACH-POINT FOR MIN 2ND SEGMENT AND SOURCE OR TARGET BOTTOM MIN_CORNER_LENGTH && fix down to the 4Point-line - start **********************************
			if (connectionLine.getSegmentCount() > 2 && clickedSegment + 1 == connectionLine.getSegmentCount() - 1)
			{
				// For the grabbed second-to-last segment, this keeps at least 13 units between it
				// and the target's top or bottom edge, or else drops the last point as in the
				// vertical case.
				Point2D segPoint1x = connectionLine.getPN(clickedSegment);
				Point2D segPoint2x = connectionLine.getPN(clickedSegment + 1);
				Point2D lastPt = connectionLine.getLastPt();
				if (lastPt.getY() == extTargetBounds.bottom && modelPoint.getY() < extTargetBounds.bottom + 13.0)
				{
					if (MathUtil.between(segPoint1x.getX(), extTargetBounds.x, extTargetBounds.right) && MathUtil.between(segPoint2x.getX(), extTargetBounds.x, extTargetBounds.right))
					{
						segPoint1x.setLocation( segPoint1x.getX(), extTargetBounds.bottom + 13.0);
						segPoint2x.setLocation( segPoint2x.getX(), extTargetBounds.bottom + 13.0);
					}
					else
					{
						int newPtCount = connectionLine.getPointCount() - 1;
						// The grabbed segment's start lying right of the last point means the line
						// enters at the target's right corner on this edge, otherwise at its left
						// corner.
						if (segPoint1x.getX() > lastPt.getX())
						{
							// Target IS West of Source
							connectionLine.setPN(newPtCount - 2, segPoint1x.getX(), extTargetBounds.bottom);
							connectionLine.setPN(newPtCount - 1, extTargetBounds.right, extTargetBounds.bottom);
						}
						else
						{
							// Target IS East of Source
							connectionLine.setPN(newPtCount - 2, segPoint1x.getX(), extTargetBounds.bottom);
							connectionLine.setPN(newPtCount - 1, extTargetBounds.x, extTargetBounds.bottom);
						}
						connectionLine.setPointCount(newPtCount);
					}
				}
				// Mirror of the bottom-edge rule for a line that enters at the target's top edge,
				// holding the segment at y - 13.
				if (lastPt.getY() == extTargetBounds.y && modelPoint.getY() > extTargetBounds.y - 13.0)
				{
					if (MathUtil.between(segPoint1x.getX(), extTargetBounds.x, extTargetBounds.right) && MathUtil.between(segPoint2x.getX(), extTargetBounds.x, extTargetBounds.right))
					{
						segPoint1x.setLocation( segPoint1x.getX(), extTargetBounds.y - 13.0);
						segPoint2x.setLocation( segPoint2x.getX(), extTargetBounds.y - 13.0);
					}
					else
					{
						int newPtCount = connectionLine.getPointCount() - 1;
						if (segPoint1x.getX() > lastPt.getX())
						{
							// Target IS West of Source
							connectionLine.setPN(newPtCount - 2, segPoint1x.getX(), extTargetBounds.y);
							connectionLine.setPN(newPtCount - 1, extTargetBounds.right, extTargetBounds.y);
						}
						else
						{
							// Target IS East of Source
							connectionLine.setPN(newPtCount - 2, segPoint1x.getX(), extTargetBounds.y);
							connectionLine.setPN(newPtCount - 1, extTargetBounds.x, extTargetBounds.y);
						}
						connectionLine.setPointCount(newPtCount);
					}
				}
			}
			// *** Source OR Target REAKTION AUF MOVE AM ATTACH-POINT FOR MIN 2ND SEGMENT AND SOURCE OR TARGET BOTTOM MIN_CORNER_LENGTH && fix down to the 4Point-line - end ****************************
		}
		



		/**
		 * Ends the gesture; unlike mouseDragged it does not require a grabbed segment, so a press
		 * on a line followed by a release is also finished and recorded.
		 */
		@Override
		public void mouseReleased(MouseEvent e)
		{
			if (shouldIgnore (e))
				return;
			if (connectionLine == null)
				return;
			
			e.consume();
			
			// cleanup connectionLine
			if (!connectionLine.isRightAngled())
			{
				connectionLine.setManuallyModified(false);
				connectionLine.setShapingRunning(false);
				drawSurface.repaintDrawElement(connectionLine);
			}
			else
			{
				connectionLine.optimize();
				connectionLine.setShapingRunning(false);
			}
			
			// create undoableEdit
			if (undoableEdit != null)
			{
	            // The new values are taken after the cleanup above, so redo reproduces the
	            // finished shape; the edit is handed on synchronously under the workflow undo/redo
	            // key.
	            undoableEdit.keepNewDrawElementValues(new DrawElement[]{connectionLine});
	            ObservationManager.notifySync("WORKFLOW_UNDOREDO_ADD", undoableEdit);
			}
			
			
			// model changed
			drawSurface.getModel().changed();
			reset();
		}
	}
	
	
	
	
	
	/**
	 * Keeps a hand-shaped line attached when its source or target element moves by dx, dy; other
	 * lines are not touched. While shaping runs, only the stored end directions are cleared.
	 * Otherwise the line is normalized and the end point and its neighbour on the moved side are
	 * shifted together. If the stored direction no longer matches the current arrow direction, or
	 * the end segment turns, the manual shape is given up.
	 */
	public static void drawElementMoved(ConnectionLine connectionLine, ConnectionLineSide side, int dx, int dy)
    {
		if (connectionLine.isManuallyModified())
	    {
			if (connectionLine.isShapingRunning())
			{
				// if source moves
				// delete manualDirection settings
				connectionLine.setCurrentSourceDirection(null);
				connectionLine.setCurrentTargetDirection(null);
			}
			else
			{
				// Normalizing first makes sure indices 0/1 and the last two indices point at the
				// end point and its neighbour that the shifts below expect.
				connectionLine.optimize();
				connectionLine.extendToFourPoints();
				
				// just respond to moves AFTER ConnectionLineShaping
				
				// determine lastPt, beforeLastPt and the directions of the moved side
				Point2D lastPt;
				Point2D beforeLastPt;
				ArrowHead.Direction currentLineDirection;
				ArrowHead.Direction newLineDirection;
				if (side == ConnectionLineSide.SOURCE)
				{
					lastPt = connectionLine.getPN(0);
					beforeLastPt = connectionLine.getPN(1);
					currentLineDirection = connectionLine.getCurrentSourceDirection();
					newLineDirection = connectionLine.getSourceArrowDirection();
				}
				else
				{
					lastPt = connectionLine.getPN(connectionLine.getPointCount() - 1);
					beforeLastPt = connectionLine.getPN(connectionLine.getPointCount() - 2);
					currentLineDirection = connectionLine.getCurrentTargetDirection();
					newLineDirection = connectionLine.getTargetArrowDirection();
				}
				// Right after a gesture the stored direction is null, so the first move takes the
				// else branch and stores the current direction.
				if (currentLineDirection != null && currentLineDirection != newLineDirection)
				{
	        		// if new attachPoint
	        		// drop manual modification and manualDirection settings
	        		connectionLine.setManuallyModified(false);
	        		connectionLine.setCurrentSourceDirection(null);
	        		connectionLine.setCurrentTargetDirection(null);
				}
				else
				{
		        	// keep the direction and move lastPt && beforeLastPt along with the element
					if (side == ConnectionLineSide.SOURCE)
					{
						connectionLine.setCurrentSourceDirection(newLineDirection);
					}
					else
					{
						connectionLine.setCurrentTargetDirection(newLineDirection);
					}
					
					// A vertical end segment moves its neighbour only by dx, so the segment stays
					// vertical. Example: end (100,200), neighbour (100,150), dx=10, dy=5 give
					// (110,205) and (110,150).
					if (newLineDirection == ArrowHead.Direction.SOUTH)
					{
		        		lastPt.setLocation(lastPt.getX() + dx, lastPt.getY() + dy);
		        		beforeLastPt.setLocation(beforeLastPt.getX() + dx, beforeLastPt.getY());
		        	}
					else if (newLineDirection == ArrowHead.Direction.NORTH)
					{
		        		lastPt.setLocation(lastPt.getX() + dx, lastPt.getY() + dy);
		        		beforeLastPt.setLocation(beforeLastPt.getX() + dx, beforeLastPt.getY());
					}
					else if (newLineDirection == ArrowHead.Direction.EAST)
			        {
						// A horizontal end segment moves its neighbour only by dy. Example: end
						// (200,100), neighbour (150,100), dx=10, dy=5 give (210,105) and
						// (150,105).
						lastPt.setLocation(lastPt.getX() + dx, lastPt.getY() + dy);
						beforeLastPt.setLocation(beforeLastPt.getX(), beforeLastPt.getY() + dy);
			        }
					else if (newLineDirection == ArrowHead.Direction.WEST)
			        {
						lastPt.setLocation(lastPt.getX() + dx, lastPt.getY() + dy);
						beforeLastPt.setLocation(beforeLastPt.getX(), beforeLastPt.getY() + dy);
			        }
				}
				// if direction has changed
				//   drop manual modification and manualDirection settings
				if (currentLineDirection != null && currentLineDirection != ArrowHead.getArrowDirection(beforeLastPt, lastPt))
				{
					// Reached when the direction from the neighbour to the end point, recomputed
					// after the shift, differs from the stored direction, for example when the end
					// point has been pushed past its neighbour.
					connectionLine.setManuallyModified(false);
			    	connectionLine.setCurrentSourceDirection(null);
			    	connectionLine.setCurrentTargetDirection(null);
				}
			}
	    }
    }
	
	
	/**
	 * Turns a resize of an end element into a move of the attachment. It picks the bound edge that
	 * the attachment depends on for the current arrow direction, passes the change to
	 * drawElementMoved, and then keeps the end point within the new bounds.
	 */
	public static void drawElementShaped(ConnectionLine connectionLine, ConnectionLineSide side, ExtBounds oldExtBounds, ExtBounds newExtBounds)
    {
		if (connectionLine.isManuallyModified())
	    {
			ArrowHead.Direction currentArrowDirection = connectionLine.getArrowDirection(side); 
			int dx = 0;
			int dy = 0;
			
			if (currentArrowDirection == ArrowHead.Direction.SOUTH)
			{
				// dx = (old.x - new.x) * -1, which equals new.x - old.x; for example old x=100 and
				// new x=120 give dx=20. The cast truncates before the sign flip.
				dx = (int)(oldExtBounds.x - newExtBounds.x) * -1;
				dy = (int)(oldExtBounds.y - newExtBounds.y) * -1;
			}
			else if (currentArrowDirection == ArrowHead.Direction.NORTH)
			{
				dx = (int)(oldExtBounds.x - newExtBounds.x) * -1;
				// For NORTH the vertical shift follows the bottom edge: old bottom=200 and new
				// bottom=230 give dy=30.
				dy = (int)(oldExtBounds.bottom - newExtBounds.bottom) * -1;
			}
			else if (currentArrowDirection == ArrowHead.Direction.WEST)
	        {
				// For WEST the horizontal shift follows the right edge instead of the left one.
				dx = (int)(oldExtBounds.right - newExtBounds.right) * -1;
				dy = (int)(oldExtBounds.y - newExtBounds.y) * -1;
	        }
			else if (currentArrowDirection == ArrowHead.Direction.EAST)
	        {
				dx = (int)(oldExtBounds.x - newExtBounds.x) * -1;
				dy = (int)(oldExtBounds.y - newExtBounds.y) * -1;
	        }
			// When the relevant edges did not move there is nothing to shift, and only the
			// clamping below runs.
			if (dx != 0 || dy != 0)
			{
				drawElementMoved(connectionLine, side, dx, dy);
			}
			
			// Checked again because drawElementMoved may have dropped the manual mark.
			if (connectionLine.isManuallyModified())
			{
				// keep the attach point within the new bounds, drop modification if no longer right angled
				
				connectionLine.extendToFourPoints();
				Point2D lastPt;
				Point2D beforeLastPt;
				if (side == ConnectionLineSide.SOURCE)
				{
					lastPt = connectionLine.getPN(0);
					beforeLastPt = connectionLine.getPN(1);
				}
				else
				{
					lastPt = connectionLine.getPN(connectionLine.getPointCount() - 1);
					beforeLastPt = connectionLine.getPN(connectionLine.getPointCount() - 2);
				}
				
				if (currentArrowDirection == ArrowHead.Direction.SOUTH)
				{
					// if Lastpt is larger than Bounds
					if (lastPt.getX() > newExtBounds.right)
					{
						lastPt.setLocation(newExtBounds.right, lastPt.getY());
						beforeLastPt.setLocation(newExtBounds.right, beforeLastPt.getY());
					}
				}
				else if (currentArrowDirection == ArrowHead.Direction.NORTH)
				{
					// if Lastpt is larger than Bounds
					if (lastPt.getX() > newExtBounds.right)
					{
						lastPt.setLocation(newExtBounds.right, lastPt.getY());
						beforeLastPt.setLocation(newExtBounds.right, beforeLastPt.getY());
					}
				}
				else if (currentArrowDirection == ArrowHead.Direction.WEST)
		        {
					// if Lastpt is larger than Bounds
					if (lastPt.getY() > newExtBounds.bottom)
					{
						// For a horizontal attachment, an end point below the new bottom edge is
						// raised together with its neighbour, so the segment stays horizontal.
						lastPt.setLocation(lastPt.getX(), newExtBounds.bottom);
						beforeLastPt.setLocation(beforeLastPt.getX(), newExtBounds.bottom);
					}
		        }
				else if (currentArrowDirection == ArrowHead.Direction.EAST)
		        {
					// if Lastpt is larger than Bounds
					if (lastPt.getY() > newExtBounds.bottom)
					{
						lastPt.setLocation(lastPt.getX(), newExtBounds.bottom);
						beforeLastPt.setLocation(beforeLastPt.getX(), newExtBounds.bottom);
					}
		        }
				// If clamping left the line not right-angled, the manual shape and the stored
				// directions are dropped.
				if (!connectionLine.isRightAngled())
				{
					connectionLine.setManuallyModified(false);
					connectionLine.setCurrentSourceDirection(null);
					connectionLine.setCurrentTargetDirection(null);
				}
			}
	    }
    }

}
