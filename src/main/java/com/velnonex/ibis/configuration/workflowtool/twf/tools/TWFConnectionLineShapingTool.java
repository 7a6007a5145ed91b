/*
 * Lets the user drag inner segments of shapeable connection lines on a draw surface. A vertical
 * segment moves sideways and a horizontal one moves up or down, with the pointer snapped to the
 * grid. One mouse handler is registered for clicks and motion on install; mouseMoved only changes
 * the cursor. Press, drag and release share the surface, line, clicked segment and undo edit
 * fields. A press picks the line and segment, and the first drag records the line's old values.
 * Each drag moves the segment's two end points, and release records the new values, posts the undo
 * edit and clears the state.
 */
package com.velnonex.ibis.configuration.workflowtool.twf.tools;

import com.velnonex.ibis.configuration.ui.ISCursor;
import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.workflowtool.designer.AbstractTool;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.designer.Snapper;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.designer.undoredo.UndoableConnectionLineJunctorsEdit;

import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;

import javax.swing.SwingUtilities;
import javax.swing.event.MouseInputAdapter;

/**
 * Tool for a manual shaping of ConnectionLine elements.
 *
 */
public class TWFConnectionLineShapingTool extends AbstractTool {

	/**
	 * Max distance from a segment at which a click selects that segment.
	 */
	public static final double CLICK_TOLERANCE = 20.0;
	/**
	 * Max distance from a segment from 
	 * which a certain line can be dragged. 
	 * 
	 */
	public static final double DRAG_TOLERANCE = 20.0;

	private DrawSurface drawSurface;

	private ConnectionLine connectionLine;

	private MouseHandler mouseHandler = new MouseHandler();

	/**
	 * -1 means no press has chosen a segment; drags are ignored in that state.
	 */
	protected int clickedSegment = -1;

    
	/**
	 * Created only on the first drag of a gesture, so a press and release without movement adds no
	 * undo step.
	 */
	private UndoableConnectionLineJunctorsEdit undoableEdit = null;
	

	@Override
	public void install(DrawSurface diagram) {
		// Installing on a surface without a selection model fails immediately.
		if (diagram.getSelectionModel() == null) {
			throw new RuntimeException(
					"ConnectionLineShaping requires SelectionModel support");
		}
		diagram.addMouseListener(mouseHandler);
		diagram.addMouseMotionListener(mouseHandler);
	}

	@Override
	public void uninstall(DrawSurface diagram) {
		diagram.removeMouseListener(mouseHandler);
		diagram.removeMouseMotionListener(mouseHandler);
		// Resetting drops any gesture still in progress when the tool is removed.
		reset();
	}

	protected void reset() {
		drawSurface = null;
		connectionLine = null;
		clickedSegment = -1;
		undoableEdit = null;
	
	}

	protected class MouseHandler extends MouseInputAdapter {
		// Only unconsumed single left clicks without modifier keys are handled.
		private boolean shouldIgnore(MouseEvent e) {
			return e.isConsumed() || e.isShiftDown() || e.isControlDown()
					|| e.isAltDown()
					|| !SwingUtilities.isLeftMouseButton(e) || e
							.getClickCount() > 1;
		}

		@Override
		public void mouseMoved(MouseEvent e) {
			// if element under the mouse is a connection line
			DrawSurface drawSurface = (DrawSurface) e.getSource();
			// Hit testing works in model coordinates, so the screen position is converted first.
			Point2D modelPoint = drawSurface.getScaler().fromScreen(e);
			DrawElement drawElement = drawSurface.getLayerHandler()
					.findDrawElement(modelPoint);
			if (drawElement instanceof ConnectionLine) {
				ConnectionLine connectionLine = (ConnectionLine) drawElement;
				if (connectionLine.isShapeable()) {
					Cursor newCursor = ISCursor.DEFAULT_CURSOR;
					int segment = connectionLine.segmentFor(modelPoint,TWFConnectionLineShapingTool.DRAG_TOLERANCE);
					// Only inner segments get a shaping cursor; with 5 segments, indices 1 to 3
					// qualify, matching the range mouseDragged accepts.
					if (segment > 0
							&& segment < (connectionLine.getSegmentCount() - 1)) {
						Point2D segPoint1 = connectionLine.getPN(segment);
						Point2D segPoint2 = connectionLine.getPN(segment + 1);
						// Equal X means a vertical segment that moves east-west; equal Y means a
						// horizontal one that moves north-south; a sloped segment keeps the
						// default cursor.
						if (segPoint1.getX() == segPoint2.getX()) {
							newCursor = ISCursor.E_SHAPING_CURSOR;
						} else if (segPoint1.getY() == segPoint2.getY()) {
							newCursor = ISCursor.N_SHAPING_CURSOR;
						}	
					}
					if (drawSurface.getCursor() != newCursor) {
						drawSurface.setCursor(newCursor);
					}
				}
			}
		}

		

		@Override
		public void mousePressed(MouseEvent e) {
			if (shouldIgnore(e)) {
				return;
			}
			// The surface is stored here because mouseDragged and mouseReleased use the field, not
			// their event source.
			drawSurface = (DrawSurface) e.getSource();
			
			Point2D modelPoint = drawSurface.getScaler().fromScreen(e);
			DrawElement drawElement = drawSurface.getLayerHandler()
					.findDrawElement(modelPoint);
			// A press beside any line, or on a line that is not shapeable, clears the state, so the
			// following drag does nothing.
			if (!(drawElement instanceof ConnectionLine)
					|| !((ConnectionLine) drawElement).isShapeable()) {
				reset();
				return;
			}
			// Consuming the press keeps other listeners from treating it as their own click.
			e.consume();
			connectionLine = (ConnectionLine) drawElement;
			// The index is not range-checked here; mouseDragged rejects the first, last and
			// unmatched segments.
			clickedSegment = connectionLine.segmentFor(modelPoint, TWFConnectionLineShapingTool.CLICK_TOLERANCE );

		}

		@Override
		public void mouseDragged(MouseEvent e) {
			if (shouldIgnore(e) || connectionLine == null
					|| clickedSegment == -1) {
				return;
			}
			
			// Only inner segments can be shaped; the first and last segment stay as they are.
			if((clickedSegment  <= 0) || clickedSegment >= connectionLine.getSegmentCount() -1 )
			{
			   return;
			}
			
			
			// Old values are captured once, before the first change to the points, so undo
			// restores the shape from before the whole drag.
			if(undoableEdit == null)
			{
			undoableEdit = new UndoableConnectionLineJunctorsEdit(drawSurface);
			undoableEdit.keepOldDrawElementValues(new DrawElement[] {connectionLine});
			}
			
			e.consume();

			// Called before the points change, with a repaint once they have moved.
			drawSurface.damageDrawElement(connectionLine);

			Point2D modelPoint = drawSurface.getScaler().fromScreen(e);
			// The snapped position is written back into modelPoint, since the return value is not
			// used.
			Snapper.getInstance().snapToGrid(modelPoint);

			connectionLine.setManuallyModified(true);
			
			// The points returned by getPN are changed in place with setLocation. For example, a
			// vertical segment from (100,40) to (100,90) dragged to x=130 becomes (130,40) to
			// (130,90).
			Point2D segPoint1 = connectionLine.getPN(clickedSegment);
			Point2D segPoint2 = connectionLine.getPN(clickedSegment + 1);

			// Vertical Line move
			if (segPoint1.getX() == segPoint2.getX()) {
				segPoint1.setLocation(modelPoint.getX(), segPoint1.getY());
				segPoint2.setLocation(modelPoint.getX(), segPoint2.getY());
				
			}

			// horizontal line move
			else if (segPoint1.getY() == segPoint2.getY()) {
				segPoint1.setLocation(segPoint1.getX(), modelPoint.getY());
				segPoint2.setLocation(segPoint2.getX(), modelPoint.getY());
			
			}		
			drawSurface.repaintDrawElement(connectionLine);
		}
		
		

		@Override
		public void mouseReleased(MouseEvent e) {
			if (shouldIgnore(e) || connectionLine == null) {
				return;
			}
			e.consume();

			// After a press with no drag the edit is still null, so only the model change notice
			// below is sent.
			if(undoableEdit != null)
			{
			undoableEdit.keepNewDrawElementValues(new DrawElement[] {connectionLine});
			ObservationManager.notifySync("WORKFLOW_UNDOREDO_ADD", 
			        undoableEdit);	
			}
			// The model is marked changed on every handled release, then all gesture state is
			// cleared for the next press.
			drawSurface.getModel().changed();
			reset();
		}
	}
}
