package com.velnonex.ibis.configuration.workflowtool.designer.tools;

import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.workflowtool.designer.AbstractTool;
import com.velnonex.ibis.configuration.workflowtool.designer.CompoundDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.ConnectableAsSourceDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.ConnectableAsTargetDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.ConnectableWithOtherConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.designer.ConnectionDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.ConnectionLineValidator;
import com.velnonex.ibis.configuration.workflowtool.designer.DefaultLayerHandler;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.designer.baseshapes.CircleDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.designer.undoredo.UndoableConnectionLineSourceAndTargetEdit;

import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.swing.event.MouseInputAdapter;

/**
 * Tool that is capable to build ConnectionLines between DrawElements and to move the source or target
 * of an existing connection line to another DrawElement.
 */
public abstract class ConnectionLineTool extends AbstractTool {

	/**
	 * Which end of an existing line is being moved. No means a new line is being drawn, and only
	 * its target follows the mouse.
	 */
	private static enum LineReallocated {
		No, Source, Target
	};

	protected DrawSurface drawSurface;
	private DrawElement drawElementSource;
	private DrawElement drawElementTarget;
	// TODO use some kind of info value that tells us
	// source, target and no changes!
	private LineReallocated lineReallocated = LineReallocated.No;

	/**
	 * Shared by every instance of the tool. It stands in for the loose end that follows the
	 * cursor, and isAnchored treats it like null, so a line still ending on it is never added.
	 */
	public static CircleDrawElement virtualDrawElement = new CircleDrawElement(5.0);

	/** The current connection line object */
	protected ConnectionLine connectionLine;

	private ConnectionLineValidator connectionLineValidator = null;
	/** The mouse handler responsible for all mouse actions */
	private MouseHandler mouseHandler = new MouseHandler();

	protected UndoableConnectionLineSourceAndTargetEdit undoableReallocationEdit = null;
	/** the DrawElement that has been clicked */
	private DrawElement clickedDrawElement = null;
	/**
	 * When set, this element is used as the press target instead of hit testing at the click
	 * point.
	 */
	private DrawElement givenDrawElementToCreateConnectionLineFrom = null;
	private Point2D clickedModelPoint;
	// a secondary flag, marked TRUE only if we are in dragging mode
	private boolean dragInitialized = false;

	protected ArrayList<ConnectionLine> attachedConnectionLines;

	/**
	 * Default creator
	 */
	public ConnectionLineTool() {
		super();
	}

	public ConnectionLineTool(final ConnectionLineValidator connectionLineValidator) {
		super();
		this.connectionLineValidator = connectionLineValidator;
	}

	@Override
	public void install(final DrawSurface drawSurface) {
		// we need to listen to mouse movement, to move part of the connection
		// line and mouse clicks, to add new connection lines or turning in and out
		// of the dragging mode
		drawSurface.addMouseListener(this.mouseHandler);
		drawSurface.addMouseMotionListener(this.mouseHandler);
	}

	@Override
	public void uninstall(final DrawSurface drawSurface) {
		drawSurface.removeMouseListener(this.mouseHandler);
		drawSurface.removeMouseMotionListener(this.mouseHandler);
		this.reset();
	}

	/**
	 * Returns the tool to its idle state. Besides uninstall, every rejected press, failed drag
	 * start and release calls this.
	 */
	protected void reset() {
		this.drawSurface = null;
		this.connectionLine = null;
		this.attachedConnectionLines = null;
		this.drawElementTarget = null;
		this.drawElementSource = null;
		this.undoableReallocationEdit = null;
		this.clickedDrawElement = null;
		this.givenDrawElementToCreateConnectionLineFrom = null;
		this.clickedModelPoint = null;
		this.dragInitialized = false;
		this.lineReallocated = LineReallocated.No;
	}

	public void setDrawSurface(final DrawSurface drawSurface) {
		this.drawSurface = drawSurface;
	}

	public void setConnectionLine(final ConnectionLine connectionLine) {
		this.connectionLine = connectionLine;
	}

	public void setGivenDrawElementToCreateConnectionLineFrom(final DrawElement givenDrawElementToCreateConnectionLineFrom) {
		this.givenDrawElementToCreateConnectionLineFrom = givenDrawElementToCreateConnectionLineFrom;
	}

	/**
	 * Is responsible of handling all mouse actions like moving the mouse around or
	 * turning in and out of the dragging mode
	 *
	 */
	protected class MouseHandler extends MouseInputAdapter {

		private boolean shouldIgnore(MouseEvent e) {
			if (e.isConsumed()) {
				return true;
			} else if (!SwingUtilities.isLeftMouseButton(e) && !SwingUtilities.isMiddleMouseButton(e)) {
				return true;
			} else if (e.getClickCount() != 1) {
				return true;
			}
			return false;
		}

		/* (non-Javadoc)
		 * @see java.awt.event.MouseListener#mousePressed(java.awt.event.MouseEvent)
		 */
		@Override
		public void mousePressed(final MouseEvent e) {
			// A preset start element bypasses the consumed, button and click-count checks, so the
			// drag can start from any press.
			if (givenDrawElementToCreateConnectionLineFrom == null && shouldIgnore(e)) {
				return;
			}
			// The surface is taken from the event, so mouse handling works on whatever surface the
			// handler was installed on.
			drawSurface = (DrawSurface) e.getSource();
			clickedModelPoint = drawSurface.getScaler().fromScreen(e);

			if (givenDrawElementToCreateConnectionLineFrom == null) {
				clickedDrawElement = drawSurface.getLayerHandler().findDrawElement(clickedModelPoint);
			} else {
				clickedDrawElement = givenDrawElementToCreateConnectionLineFrom;
			}
			clickedDrawElement = replaceClickedDrawElement(clickedDrawElement);

			// Consuming the press keeps other handlers from acting on it. Otherwise reset sets
			// drawSurface to null, so the following drag and release events do nothing for this
			// tool.
			if (clickedDrawElement instanceof ConnectionLine || isConnectableAsSource(clickedDrawElement)) {
				e.consume();
			} else {
				reset();
			}
		}

		/* (non-Javadoc)
		 * @see javax.swing.event.MouseInputAdapter#mouseDragged(java.awt.event.MouseEvent)
		 */
		@Override
		public void mouseDragged(final MouseEvent e) {
			if (e.isConsumed() || drawSurface == null) {
				return;
			}
			// The flag is set before initializing, so initialization runs once per drag. If it
			// fails, reset clears drawSurface, and every later drag event returns early at the
			// null check.
			if (!dragInitialized) {
				dragInitialized = true;
				if (!initializeDragging(e)) {
					reset();
					return;
				}
			}
			e.consume();
			// Anchored-child indicators are hidden during the drag and shown again on release.
			if (clickedDrawElement instanceof CompoundDrawElement) {
				((CompoundDrawElement) clickedDrawElement).getAnchoredChildren().setIndicatorsVisible(drawSurface, false);
			}

			// get the new location for the cursor
			Point2D modelPoint = drawSurface.getScaler().fromScreen(e);
			this.updateConnectionLine(modelPoint);
		}

		private void updateConnectionLine(Point2D mouseLocation) {
			// Damage the old extent before the ends change so the previous position is repainted
			// too.
			drawSurface.damageDrawElement(connectionLine);
			drawSurface.damageDrawElements(attachedConnectionLines);
			// The dragged line is excluded from the hit test; otherwise the cursor would always be
			// found on the line's own loose end.
			DrawElement drawElementBeneathMouse = drawSurface.getLayerHandler().findDrawElement(mouseLocation, connectionLine);
			if (lineReallocated == LineReallocated.Source) {
				handleNewSource(mouseLocation, drawElementBeneathMouse);
			} else if (lineReallocated == LineReallocated.Target) {
				handleNewTarget(mouseLocation, drawElementBeneathMouse);
			} else if (lineReallocated == LineReallocated.No) {
				// TODO perform the implementation for the connection line that has been newly created...
				// we need to include this option
				// every new connection line will be anchored twice, after the first time it has been anchored
				// at the target, we have to go into the reallocation mode...
				// update the target, leave source the same (when created it has to be anchored)
				handleNewTarget(mouseLocation, drawElementBeneathMouse);
			}
			// if the targets change we have to adjust the layer level for the connection line
			((DefaultLayerHandler) drawSurface.getLayerHandler()).updateLayerLevelOfConnectionLine(connectionLine);
			drawSurface.repaintDrawElement(connectionLine);
		}

		/**
		 * Prepares dragging either of an end of an existing connection line or of a new connection line.
		 *
		 * @param e
		 * @return false, if nothing can be dragged from the clicked point
		 */
		private boolean initializeDragging(MouseEvent e) {
			if (clickedDrawElement instanceof ConnectionLine) {
				ConnectionLine cl = (ConnectionLine) clickedDrawElement;
				// The tolerance is 15 model units. When the click is near both ends, the source is
				// chosen because it is tested first.
				boolean clickNearSourceBoundary = cl.isPointNearSourceBoundary(clickedModelPoint, 15);
				boolean clickNearTargetBoundary = cl.isPointNearTargetBoundary(clickedModelPoint, 15);

				if ((clickNearSourceBoundary && isConnectionLineSourceDraggable(cl))
					|| (clickNearTargetBoundary && isConnectionLineTargetDraggable(cl))) {
					// Old source, target and junctures are captured before any end is detached;
					// the release handler restores from these values.
					undoableReallocationEdit = createUndoableConnectionLineSourceAndTargetEdit();
					undoableReallocationEdit.keepOldDrawElementValues(Arrays.asList(new ConnectionLine[]{cl}));
					virtualDrawElement.setLocation(clickedModelPoint);
					if (clickNearSourceBoundary) {
						lineReallocated = LineReallocated.Source;
						DrawElement oldDrawElementSource = cl.getSource();
						drawElementSource = virtualDrawElement;
						drawElementTarget = cl.getTarget();
						cl.setAsSource(virtualDrawElement);
						connectionLine = cl;
						// if the connection line has been manually connected before
						// that is no more of any relevance, as the user engages in
						// some drag mode...
						connectionLine.setManuallyModified(false);
						// we need to adjust attached connection line though, if the the moved element is the element to which the connection line
						// is anchored, we need to reflect a relocation of the children
						attachedConnectionLines = getAttachedConnectionLines(ConnectionLineTool.this.drawSurface, connectionLine);
						drawSurface.damageDrawElements(attachedConnectionLines);
						drawSurface.damageDrawElement(oldDrawElementSource);
					} else if (clickNearTargetBoundary) {
						lineReallocated = LineReallocated.Target;
						DrawElement oldDrawElementTarget = cl.getTarget();
						drawElementSource = cl.getSource();
						drawElementTarget = virtualDrawElement;
						cl.setAsTarget(virtualDrawElement);
						connectionLine = cl;
						// if the connection line has been manually connected before
						// that is no more of any relevance, as the user engages in
						// some drag mode...
						connectionLine.setManuallyModified(false);
						// we need to adjust attached connection line though, if the the moved element is the element to which the connection line
						// is anchored, we need to reflect a relocation of the children
						attachedConnectionLines = getAttachedConnectionLines(ConnectionLineTool.this.drawSurface, connectionLine);
						drawSurface.damageDrawElements(attachedConnectionLines);
						drawSurface.damageDrawElement(oldDrawElementTarget);
					}
				} else {
					return false;
				}
			} else if (isConnectableAsSource(clickedDrawElement)) {
				virtualDrawElement.setLocation(clickedModelPoint);
				lineReallocated = LineReallocated.No;
				drawElementSource = clickedDrawElement;
				drawElementTarget = virtualDrawElement;
				// A new line starts from the clicked element and ends at the virtual element under
				// the cursor. It is added to the model so it is painted while dragging.
				connectionLine = createConnectionLine(drawElementSource, virtualDrawElement);
				if (connectionLine != null) {
					if (!connectionLine.hasDrawElementValue()) {
						connectionLine.setDrawElementValue(createDrawElementValue(connectionLine));
					}
					drawSurface.getModel().add(connectionLine);
				}
			} else {
				return false;
			}
			return true;
		}

		/* (non-Javadoc)
		 * @see java.awt.event.MouseListener#mouseReleased(java.awt.event.MouseEvent)
		 */
		@Override
		public void mouseReleased(final MouseEvent e) {
			if (e.isConsumed()) {
				return;
			}

			try {
				if (dragInitialized) {
					e.consume();
					if (clickedDrawElement instanceof CompoundDrawElement) {
						((CompoundDrawElement) clickedDrawElement).getAnchoredChildren().setIndicatorsVisible(drawSurface, true);
					}
					drawSurface.damageDrawElement(connectionLine);
					// The line is taken out of the model before the duplicate check below, so
					// existsAlreadyConnectionLine cannot match the dragged line against itself. It
					// goes back only through addNewConnectionLine or the restore branch; a new
					// line that ends unanchored or duplicates another line stays removed.
					drawSurface.getModel().remove(connectionLine);
					// old values have already been stored in UndoableConnectionLineSourceAndTargetEdit;
					// if a reallocated end was released without a new anchor, the old one is restored
					if (lineReallocated != LineReallocated.No) {
						UndoableConnectionLineSourceAndTargetEdit.ConnectionLineSourceAndTarget oldValues = undoableReallocationEdit.getOldValues();
						// The reallocated end was released over no connectable element. It gets
						// back its old source and junctures, and the line is added again below as
						// a still-anchored line.
						if (lineReallocated == LineReallocated.Source && (drawElementSource == null || drawElementSource == virtualDrawElement)) {
							if ((oldValues.getConnectionLine() != connectionLine)) {
								connectionLine = (ConnectionLine) oldValues.getConnectionLine();
							}
							drawElementSource = oldValues.getSource();
							connectionLine.setAsSource(oldValues.getSource());
							connectionLine.setJunctures(oldValues.getJunctures());
						}
						if (lineReallocated == LineReallocated.Target && (drawElementTarget == null || drawElementTarget == virtualDrawElement)) {
							if ((oldValues.getConnectionLine() != connectionLine)) {
								connectionLine = (ConnectionLine) oldValues.getConnectionLine();
							}
							drawElementTarget = oldValues.getTarget();
							connectionLine.setAsTarget(oldValues.getTarget());
							connectionLine.setJunctures(oldValues.getJunctures());
						}
					}


					// check if we have a connection line that is anchored at both ends...
					if (isAnchored()) {
						// only add the connection line if no line with the same source and target exists yet
							// The default always returns true. If an override refuses, a
							// reallocated line is put back as it was, while a refused new line is
							// simply dropped.
							if (!existsAlreadyConnectionLine(connectionLine) && addNewConnectionLine(connectionLine)){
								drawSurface.repaintDrawElement(connectionLine);
								// This edit exists only when an existing end was dragged. New
								// lines get their undo entry from addNewConnectionLine instead,
								// because withUndoRedo is true exactly when this edit is null.
								if (undoableReallocationEdit != null) {
									undoableReallocationEdit.keepNewDrawElementValues(Arrays.asList(new ConnectionLine[]{connectionLine}));
									// An undo entry is published only when an end actually moved
									// to a different element; dropping an end back where it was
									// records nothing.
									if (undoableReallocationEdit.isNewSourceOrTarget()) {
										ObservationManager.notifySync("WORKFLOW_UNDOREDO_ADD", undoableReallocationEdit);
									}
								}
							} else if (lineReallocated != LineReallocated.No) {
								// we have to restore the old line, which we have just removed from the draw surface
								// when releasing the line, to return in the state it was before we started dragging...
								UndoableConnectionLineSourceAndTargetEdit.ConnectionLineSourceAndTarget oldValues = undoableReallocationEdit.getOldValues();
								if ((oldValues.getConnectionLine() != connectionLine)) {
									connectionLine = (ConnectionLine) oldValues.getConnectionLine();
								}
								if (lineReallocated == LineReallocated.Source) {
									connectionLine.setAsSource(oldValues.getSource());
								}
								if (lineReallocated == LineReallocated.Target) {
									connectionLine.setAsTarget(oldValues.getTarget());
								}
								connectionLine.setJunctures(oldValues.getJunctures());

								drawSurface.addDrawElement(connectionLine, null, true);
								drawSurface.repaintDrawElement(connectionLine);
							}
					}
				}
			} finally {
				// This runs in finally, so state is cleared and the tool chain is told it is
				// finished even if restoring throws. An already consumed release returns before
				// this block and does neither.
				reset();
				// notify tool chain that tool is finished...
				fireToolFinished();

			}
		}
	}

	/**
	 * Returns null, not an empty list, when the model has no connection lines or none relate to
	 * the given line. Callers pass the value on as it is.
	 */
	private ArrayList<ConnectionLine> getAttachedConnectionLines(DrawSurface drawSurface, ConnectionLine forConnectionLine) {
		ArrayList<ConnectionLine> result = null;

		ArrayList<ConnectionLine> allConnectionLines = drawSurface.getModel().getConnectionLines();
		if (!(allConnectionLines.isEmpty())) {
			// Wraps the single dragged line so it can use the list-based RelatedConnectionLines
			// helper.
			List<ConnectionLine> dummyList = Arrays.asList(new ConnectionLine[] { forConnectionLine });
			for (ConnectionLine connectionLine : allConnectionLines) {
				if (connectionLine instanceof ConnectableWithOtherConnectionLine) {
					result = DraggingTool.RelatedConnectionLines.process(dummyList, connectionLine, result);
				}
			}
		}
		return result;

	}

	protected UndoableConnectionLineSourceAndTargetEdit createUndoableConnectionLineSourceAndTargetEdit() {
		// this method should be overwritten
		return new UndoableConnectionLineSourceAndTargetEdit(drawSurface);
	}

	/**
	 * @param clickedDrawElement
	 */
	protected DrawElement replaceClickedDrawElement(DrawElement clickedDrawElement) {
		// possibility to for overwriting...
		// for example, if a compound draw element is dragged.
		return clickedDrawElement;
	}

	/**
	 * @param modelPoint
	 * @param drawElementBeneathMouse
	 * @return true, if the proposed source could be set
	 */
	protected boolean handleNewSource(Point2D modelPoint, DrawElement drawElementBeneathMouse) {
		// The candidate must differ from both current ends, so a line never gets the same element
		// as source and target. If the cursor stays over the current source, nothing changes.
		if (isConnectableAsSource(drawElementBeneathMouse) && drawElementBeneathMouse != drawElementSource
				&& drawElementBeneathMouse != drawElementTarget) {
			connectionLine.setAsSource(drawElementBeneathMouse);
			drawElementSource = drawElementBeneathMouse;
			return true;
		} else if (drawElementBeneathMouse != drawElementSource) {
			virtualDrawElement.setLocation(modelPoint);
			if (drawElementSource != virtualDrawElement) {
				connectionLine.setAsSource(virtualDrawElement);
				drawElementSource = virtualDrawElement;
			}
		}
		return false;
	}

	/**
	 *
	 * @param modelPoint
	 * @param drawElementBeneathMouse
	 * @return true, if the proposed target could be set
	 */
	protected boolean handleNewTarget(Point2D modelPoint, DrawElement drawElementBeneathMouse) {
		// Same rules as for the source: no element at both ends, and the end follows the cursor
		// when nothing valid is under it.
		if (isConnectableAsTarget(drawElementBeneathMouse)
				&& drawElementBeneathMouse != drawElementSource
				&& drawElementBeneathMouse != drawElementTarget) {
			connectionLine.setAsTarget(drawElementBeneathMouse);
			drawElementTarget = drawElementBeneathMouse;
			return true;
		} else if (drawElementBeneathMouse != drawElementTarget) {
			virtualDrawElement.setLocation(modelPoint);
			if (drawElementTarget != virtualDrawElement) {
				connectionLine.setAsTarget(virtualDrawElement);
				drawElementTarget = virtualDrawElement;
			}
		}
		return false;
	}

	/**
	 * @param modelPoint
	 * @param drawElementBeneathMouse
	 * @return true, if changes have been made otherwise returned false
	 */
	protected boolean postProcessConnectableWithOtherConnectionLineAsNewTarget(Point2D modelPoint, DrawElement drawElementBeneathMouse) {
		if (connectionLine instanceof ConnectableWithOtherConnectionLine) {
			ConnectableWithOtherConnectionLine connectableWithOtherConnectionLine =
				(ConnectableWithOtherConnectionLine) connectionLine;

			if (drawElementBeneathMouse instanceof ConnectionLine) {
				ConnectionLine connectionLineBeneathMouse = (ConnectionLine) drawElementBeneathMouse;
				Point2D closestPointOnLine = connectionLineBeneathMouse.getClosestPointOnLine(modelPoint);
				double percentFromSource = connectionLineBeneathMouse.getDistanceFromSourceInPercent(closestPointOnLine);

				connectableWithOtherConnectionLine.setPercentOnTargetConnectionLine(percentFromSource);
				return true;
			}
		}
		return false;
	}

	/**
	 * @return true, if both the source and target are set, false otherwise
	 */
	private boolean isAnchored() {
		// the source and target must not be null (not anchored)
		// and not the virtual draw element...
		return drawElementSource != null && drawElementSource != virtualDrawElement
				&& drawElementTarget != null && drawElementTarget != virtualDrawElement;
	}

	/**
	 * @param connectionLine
	 */
	protected boolean addNewConnectionLine(ConnectionLine connectionLine) {
		// we use with undo redo if the undoredo edit is not defined
		boolean withUndoRedo = undoableReallocationEdit == null;
		drawSurface.addDrawElement(connectionLine, null, withUndoRedo);
		return true;
	}

	/**
	 * Creates and returns the connection line between the given source and target.
	 *
	 * @param sourceDrawElement
	 * @param virtualDrawElement2
	 * @return an instance of ConnectionLine
	 */
	protected abstract ConnectionLine createConnectionLine(DrawElement sourceDrawElement, DrawElement virtualDrawElement2);

	protected DrawElementValue createDrawElementValue(ConnectionLine connectionLine) {
		return null;
	}

	/**
	 * A validator, when present, replaces the type check. It receives the current line, which is
	 * still null while a new line's source is being tested on press.
	 */
	public boolean isConnectableAsSource(DrawElement sourceDrawElement) {
		if (connectionLineValidator != null) {
			return connectionLineValidator.isConnectableAsSource(sourceDrawElement, connectionLine);
		}
		return sourceDrawElement instanceof ConnectableAsSourceDrawElement;
	}

	public boolean isConnectableAsTarget(DrawElement targetDrawElement) {
		if (connectionLineValidator != null) {
			return connectionLineValidator.isConnectableAsTarget(targetDrawElement, connectionLine);
		}
		return targetDrawElement instanceof ConnectableAsTargetDrawElement;
	}

	/**
	 * @param connectionLine
	 */
	protected boolean existsAlreadyConnectionLine(ConnectionDrawElement connectionLine) {
		DrawElement source = connectionLine.getSource();
		DrawElement target = connectionLine.getTarget();

		for (ConnectionLine testElement : drawSurface.getModel().getConnectionLines()) {
			// Only the same direction counts as a duplicate: a line from B to A does not block one
			// from A to B. Ends are compared with equals.
			if (testElement.getSource().equals(source) && testElement.getTarget().equals(target)) {
				return true;
			}
		}
		return false;
	}

	protected boolean isConnectionLineSourceDraggable(ConnectionLine connectionLine) {
		return true;
	}

	protected boolean isConnectionLineTargetDraggable(ConnectionLine connectionLine) {
		return true;
	}

}
