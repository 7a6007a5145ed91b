/*
 * Lets the user drag a connection line label along its line with the plain left mouse button.
 * mousePressed finds the label under the pointer, remembers its line and records the label's old
 * position in an undo edit. mouseDragged projects the pointer onto the line and stores the label's
 * position as a distance from the source in percent. mouseReleased records the new position and
 * publishes the edit only if the pointer ended somewhere other than where it was pressed. The
 * handler shares the drag state through the outer fields: a non-null dragPoint marks an active
 * drag, and reset clears that state.
 */
package com.velnonex.ibis.configuration.workflowtool.designer.tools;

import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.workflowtool.designer.AbstractTool;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.designer.Snapper;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLineLabel;
import com.velnonex.ibis.configuration.workflowtool.designer.undoredo.UndoableConnectionLineLabelPosEdit;

import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;

import javax.swing.SwingUtilities;
import javax.swing.event.MouseInputAdapter;

/**
 * <p>Tool to move connection line labels along their sourcing connection line.</p>
 *
 */
public class ConnectionLineLabelMoverTool extends AbstractTool
{
	private MouseHandler mouseHandler;
	
	//the current dragged point
	private Point2D dragPoint;
	 /** the position of the MousePress.*/
	private Point2D dragPointPressed;
	/** the label being dragged*/
	protected ConnectionLineLabel connectionLineLabel;
	/** the connectionLine where the label is drawn*/
	protected ConnectionLine connectionLine;
	/** the UndoableConnectionLineLabelPosEdit*/
	protected UndoableConnectionLineLabelPosEdit undoableEdit = null;
	
	
	public ConnectionLineLabelMoverTool()
	{
		this.mouseHandler = new MouseHandler();
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void install(DrawSurface drawSurface)
	{
		drawSurface.addMouseListener(mouseHandler);
		drawSurface.addMouseMotionListener(mouseHandler);
	}

	/**
	 * {@inheritDoc}
	 */
	public void uninstall(DrawSurface drawSurface)
	{
		drawSurface.removeMouseListener(mouseHandler);
		drawSurface.removeMouseMotionListener(mouseHandler);
	}
	
	/**
	 * <p>Adapter for mouse events catches mouseevents to drag ConnectionLineLable</p>
	 */
	protected class MouseHandler extends MouseInputAdapter
	{
		/**
		 * Determines whether the current Event should be ignored.
		 */
		private boolean shouldIgnore(MouseEvent e)
		{
			// A non-null dragPoint means a drag is still in progress, so a second press is ignored
			// and cannot overwrite the recorded state.
			return (e.isConsumed()
					|| e.isShiftDown()
					|| e.isControlDown()
					|| e.isAltDown()
					|| ! SwingUtilities.isLeftMouseButton(e)
					|| e.getClickCount() > 1
					|| dragPoint != null);
		}
		
		/**
		 * Get the ConnectionLineLable
		 */
		public void mousePressed(MouseEvent e)
		{
			if(shouldIgnore(e))
				return;
			
			DrawSurface drawSurface = (DrawSurface)e.getSource();
			
			Point2D drawPoint = drawSurface.getScaler().fromScreen(e);
			// Both points are cloned, so the drag point and the press point can change
			// independently of each other and of drawPoint.
			dragPoint = (Point2D)drawPoint.clone();

			dragPointPressed = (Point2D)drawPoint.clone();
			
			DrawElement clickedElement = drawSurface.getLayerHandler().findDrawElement(drawPoint);
			if(clickedElement instanceof ConnectionLineLabel)
			{
				// Consuming the press makes other listeners that check isConsumed, including this
				// tool's later handlers, leave the event alone.
				e.consume();
				connectionLineLabel = (ConnectionLineLabel)clickedElement;
				// The label's parent is cast to ConnectionLine, so every label is expected to hang
				// on a line.
				connectionLine = (ConnectionLine)connectionLineLabel.getParent();
				undoableEdit = new UndoableConnectionLineLabelPosEdit(drawSurface);
				undoableEdit.keepOldDrawElementValue(connectionLineLabel);
			}
			else
			{
				// When no label was hit, reset clears dragPoint again, so the following drag and
				// release events are ignored.
				reset();
			}
		}
		
		/**
		 * Drags a ConnectionLineLabel along the ConnectionLine
		 */
		public void mouseDragged(MouseEvent e)
		{
			if(e.isConsumed() || dragPoint == null)
				return;

			e.consume();
			DrawSurface drawSurface = (DrawSurface)e.getSource();
			Snapper snapper = Snapper.getInstance();
			Point2D drawPoint = drawSurface.getScaler().fromScreen(e);
			// The snapped point is stored as the next dragPoint, but the movement test below uses
			// the raw pointer position.
			Point2D newDrawPoint = snapper.snapToGrid((Point2D)drawPoint.clone());
			
			double deltaX = drawPoint.getX() - dragPoint.getX();
			double deltaY = drawPoint.getY() - dragPoint.getY();
			
			//update label to its new position
			if(!(deltaX == 0 && deltaY == 0))
			{
				// The label follows the nearest point on the line rather than the pointer, so it
				// cannot leave the line.
				Point2D point = connectionLine.getClosestPointOnLine(drawPoint);
				double percentValue = connectionLine.
					getDistanceFromSourceInPercent(point);
				if(percentValue != connectionLineLabel.getPercentFromSource()){
					// The element is damaged before and after the change, so both the old and the
					// new label areas are repainted.
					drawSurface.damageDrawElement(connectionLineLabel);
					//set the position
					connectionLineLabel.setPercentFromSource(percentValue);
					drawSurface.damageDrawElement(connectionLineLabel);
					dragPoint = newDrawPoint;
				}
			}
		}
		
		/**
		 * Drops a ConnectionLineLabel on a ConnectionLine and fills
		 * the undoredolist
		 */
		public void mouseReleased(MouseEvent e)
		{
			if(e.isConsumed() || dragPoint == null)
				return;
			
			e.consume();
			DrawSurface drawSurface = (DrawSurface)e.getSource();
			Point2D drawPoint = drawSurface.getScaler().fromScreen(e);
			// A press and release at the same point count as a click, and no undo entry is
			// created.
			if(dragPointPressed != null && !drawPoint.equals(dragPointPressed)) {
					undoableEdit.keepNewDrawElementValue(connectionLineLabel);
					// The edit is handed synchronously to the undo/redo list, and then the model
					// is marked as changed.
					ObservationManager.notifySync("WORKFLOW_UNDOREDO_ADD", undoableEdit);
					drawSurface.getModel().changed();
			}
			
			reset();
		}
	}
	
	/**
	 * undoableEdit is not cleared here; the next press on a label replaces it.
	 */
	protected void reset() {
		this.dragPointPressed = null;
		this.dragPoint = null;
		this.connectionLineLabel = null;
		this.connectionLine = null;
	}
}
