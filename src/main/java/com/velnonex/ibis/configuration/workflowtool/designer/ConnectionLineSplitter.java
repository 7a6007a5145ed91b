package com.velnonex.ibis.configuration.workflowtool.designer;

import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.workflowtool.bpd.tools.BPDConnectionLineTool;
import com.velnonex.ibis.configuration.workflowtool.designer.animation.DrawSurfaceAnimation;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.ConnectionLineTool;
import com.velnonex.ibis.configuration.workflowtool.designer.undoredo.UndoableAddDrawElementEdit;
import com.velnonex.ibis.configuration.workflowtool.designer.undoredo.UndoableBoundsEdit;
import com.velnonex.ibis.configuration.workflowtool.designer.undoredo.UndoableDeleteDrawElementEdit;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.util.List;

/**
 * Basic implementation, which allows users to manually split
 * existing connection lines by dropping a draw element onto
 * those lines.
 * 
 * You can customize the behavior for example by providing the
 * corresponding {@link ConnectionLineTool} or overriding some reusable
 * methods.
 */
public abstract class ConnectionLineSplitter {

	/**
	 * Surface that receives every model change, undo edit and repaint of a split; subclasses can
	 * reach it.
	 */
	protected DrawSurface drawSurface;
	
	private ToolButtonDragAndDropSupporter toolButtonDragAndDropSupporter;
	
	/**
	 * Create a new splitter instance and use the given
	 * <code>drawSurface</code> and the given
	 * ToolButtonDragAndDropSupporter during execution.
	 * 
	 * @param drawSurface drawing surface of the diagram, which is used
	 * to perform all necessary actions (like removing a connection line
	 * from the diagram)
	 * 
	 * @param toolButtonDragAndDropSupporter provides the draw element, which is
	 * currently to be dropped, if any
	 */
	public ConnectionLineSplitter(DrawSurface drawSurface, ToolButtonDragAndDropSupporter toolButtonDragAndDropSupporter) {
		this.drawSurface = drawSurface;
		this.toolButtonDragAndDropSupporter = toolButtonDragAndDropSupporter;
	}
	
	/**
	 * @return return the used connection line tool in this case.
	 */
	public abstract ConnectionLineTool getConnectionLineTool();
	
	/**
	 * Is able to find and return a connection line at the given
	 * <code>pt</code> on this instance's draw surface. If no connection
	 * line is present, then null is returned.
	 * 
	 * @param pt
	 * 
	 * @return connection line instance found on
	 * this instance's draw surface, or null
	 */
	public ConnectionLine findConnectionLineAtPoint(Point2D pt) {
		DrawElement foundDrawElement = this.drawSurface.getLayerHandler().findDrawElementByClass(pt, ConnectionLine.class, true);
		// The instanceof test also turns a null hit into a null result, so callers only need a
		// null check.
		if ((foundDrawElement instanceof ConnectionLine)) {
			return (ConnectionLine) foundDrawElement;
		}
		return null;
	}
	
	/**
	 * <p>
	 * Checks, if the given <code>connectionLineDrawElement</code>
	 * can be split with the given new <code>withDrawElement</code>.<br /><br />
	 * 
	 * If this is the case, they are put into the ConnectionLineTool,
	 * it is checked, if the element is valid as source and target
	 * and the corresponding result (true or false) is returned.
	 * 
	 *  @param connectionLineDrawElement
	 *  @param withDrawElement
	 *  
	 * @return true, if the given connector line can be splitted
	 */
	public boolean canSplitConnectionLineWithNewDrawElement(DrawElement connectionLineDrawElement, DrawElement withDrawElement) {
		// A null or non-line element fails this test, so a drop with no line under it yields false
		// and no change.
		if (connectionLineDrawElement instanceof ConnectionLine) {
			
			if (withDrawElement != null) {
				ConnectionLine connectionLine = (ConnectionLine) connectionLineDrawElement;
				
				// abort, if the element is already connected
				List<ConnectionDrawElement> alreadyConnectedConnectionLines = this.drawSurface.getConnectedConnectionLines(withDrawElement);
				
				// An element that already has connections never splits a line; a null list counts
				// as no connections.
				if (alreadyConnectedConnectionLines == null || alreadyConnectedConnectionLines.isEmpty()) {
												
					ConnectionLineTool connectionLineTool = getConnectionLineTool();
					if (connectionLineTool != null) {
						
						// The relaxation is a static flag on BPDConnectionLineTool, so it affects
						// every instance until it is reset.
						if (connectionLineTool instanceof BPDConnectionLineTool) {
							BPDConnectionLineTool.setIgnoreSomeValidationChecks(true);
						}
						
						try {
							
							// The tool is reconfigured on each check and keeps this surface and
							// line after the call returns.
							connectionLineTool.setDrawSurface(drawSurface);
							connectionLineTool.setConnectionLine(connectionLine);

							// check, if we can be source and target on that connection
							return
								connectionLineTool.isConnectableAsTarget(withDrawElement) &&
								connectionLineTool.isConnectableAsSource(withDrawElement);
							
						}
						finally {
							// The finally block runs after both connectability checks are
							// evaluated, so they run relaxed; it also resets the flag if a check
							// throws.
							if (connectionLineTool instanceof BPDConnectionLineTool) {
								BPDConnectionLineTool.setIgnoreSomeValidationChecks(false);
							}
						}
						
					}
				}
			}
		}
		
		// Reached for a null element, a non-line, an already connected element, or a missing tool.
		return false;
	}
	
	/**
	 * 
	 * Try to split the connection line at this instance's drawSurface by adding a new
	 * {@link DrawElement} with the specified <code>dndIdentifier</code> and <code>dndSubIdentifier</code>.
	 * 
	 * @param modelPoint absolute model point, where the new element will be added
	 * @param initiatedOnConnectionLine the connection line, which should be spliced, if any
	 * @param dndIdentifier the drawElementIdentifier, which is used for creating a new drawElement
	 * @param dndSubIdentifier if class has multiple different sub identifiers (especially for the same class)
	 * @param groupableDrawElement grouping draw element, which contains/accommodates the new drawElement (possibly null)
	 * 
	 * @return the added draw element, or null, if not added
	 */
	public DrawElement tryToSplitConnectionLineAndInsertNewDrawElement(
		Point modelPoint, ConnectionLine initiatedOnConnectionLine,
		String dndIdentifier, String dndSubIdentifier,
		DrawElement groupableDrawElement) {
		
		return tryToSplitConnectionLineAndInsertNewDrawElement(
				modelPoint, initiatedOnConnectionLine,
				dndIdentifier, dndSubIdentifier,
				groupableDrawElement, null, true);
	}
	
	/**
	 * 
	 * Try to split the connection line at this instance's drawSurface by adding a new
	 * {@link DrawElement} with the specified <code>dndIdentifier</code> and <code>dndSubIdentifier</code>.
	 * 
	 * @param modelPoint absolute model point, where the new element will be added
	 * @param initiatedOnConnectionLine the connection line, which should be spliced, if any
	 * @param dndIdentifier the drawElementIdentifier, which is used for creating a new drawElement
	 * @param dndSubIdentifier if class has multiple different sub identifiers (especially for the same class)
	 * @param groupableDrawElement grouping draw element, which contains/accommodates the new drawElement (possibly null)
	 * @param undoableAddDrawElementEdit possibly already created undoable edit
	 * @param finalizeUndoRedo if true, all changes will be finalized by executing notify_sync event, otherwise not
	 * 
	 * @return the added draw element, or null, if not added
	 */
	public DrawElement tryToSplitConnectionLineAndInsertNewDrawElement(
		Point modelPoint, ConnectionLine initiatedOnConnectionLine,
		String dndIdentifier, String dndSubIdentifier,
		DrawElement groupableDrawElement,
		UndoableAddDrawElementEdit undoableAddDrawElementEdit, boolean finalizeUndoRedo) {
		
		ConnectionLine connectionLineToSplit;
		// An explicitly given line takes precedence over the hit test at modelPoint.
		if (initiatedOnConnectionLine != null) {
			connectionLineToSplit = initiatedOnConnectionLine;
		}
		else {
			connectionLineToSplit = findConnectionLineAtPoint(modelPoint);
		}
		
		// The element being dragged is preferred. Otherwise one is created only for the split
		// check; the element actually inserted is built separately by addDrawElement below.
		DrawElement droppedDrawElement = this.toolButtonDragAndDropSupporter.getDrawElementToBeDropped();
		if (droppedDrawElement == null) {
			droppedDrawElement = this.drawSurface.createDrawElement(
					dndIdentifier, dndSubIdentifier, modelPoint);
		}
		
		// Nothing has been changed yet, so a passed-in undo edit is left untouched.
		if (!canSplitConnectionLineWithNewDrawElement(connectionLineToSplit, droppedDrawElement)) {
			return null;
		}
		
		// Captured before any change so the bounds edit and the animation start from the pre-split
		// layout.
		List<DrawElement> moveableDrawElements = DrawSurfaceAnimation.exploreDrawElements(this.drawSurface);
		DrawSurfaceAnimation animation = new DrawSurfaceAnimation(this.drawSurface, moveableDrawElements);
		
		// Reusing the caller's edit makes the whole split part of that single undo step.
		UndoableAddDrawElementEdit undoableAddDrawElementEditToUse = (undoableAddDrawElementEdit != null)
			? undoableAddDrawElementEdit : new UndoableAddDrawElementEdit(this.drawSurface); 
		
		// Old junctures and bounds must be recorded before the line is removed and before
		// free-space handling moves anything.
		UndoableBoundsEdit undoableBoundsEdit = new UndoableBoundsEdit(this.drawSurface);
		undoableBoundsEdit.keepOldJunctures(this.drawSurface.getModel().getConnectionLines());
		undoableBoundsEdit.keepOldBoundsOfDrawElements(moveableDrawElements);
		
		// Registered before the model removal and nested in the add edit, so undoing the add
		// brings the line back.
		UndoableDeleteDrawElementEdit undoableDeleteConnectionLineEdit = new UndoableDeleteDrawElementEdit(this.drawSurface);
		undoableDeleteConnectionLineEdit.addDrawElement(connectionLineToSplit);
		
		this.drawSurface.getModel().remove(connectionLineToSplit);
				
		undoableAddDrawElementEditToUse.addOtherEdit(undoableDeleteConnectionLineEdit);
			
		// insert the modelPoint of the corresponding drop coordinate
		DrawElement newDrawElement =
			this.drawSurface.addDrawElement(
				modelPoint, true,
				dndIdentifier, dndSubIdentifier, (GroupedDrawElement) groupableDrawElement,
				false, undoableAddDrawElementEditToUse, false);
		
		// On failure the delete edit is detached from the add edit and undone to restore the line.
		// The bounds edit was never attached, so nothing else needs rolling back.
		if (newDrawElement == null) {
			undoableAddDrawElementEditToUse.removeOtherEdit(undoableDeleteConnectionLineEdit);
			undoableDeleteConnectionLineEdit.undo();
			return null;
		}		
		
		// The clone copies the removed line's settings; the manual-modification flag is cleared on
		// both halves. The left half runs from the original source to the new element.
		ConnectionLine newLeftConnectionLine = (ConnectionLine) connectionLineToSplit.clone();
		newLeftConnectionLine.setManuallyModified(false);
		newLeftConnectionLine.setAsSource(connectionLineToSplit.getSource());
		newLeftConnectionLine.setAsTarget(newDrawElement);
		this.drawSurface.addDrawElement(newLeftConnectionLine, undoableAddDrawElementEditToUse, false);
		
		// The right half runs from the new element to the original target. The removed line still
		// supplies both ends.
		ConnectionLine newRightConnectionLine = (ConnectionLine) connectionLineToSplit.clone();
		newRightConnectionLine.setManuallyModified(false);
		newRightConnectionLine.setAsSource(newDrawElement);
		newRightConnectionLine.setAsTarget(connectionLineToSplit.getTarget());
		this.drawSurface.addDrawElement(newRightConnectionLine, undoableAddDrawElementEditToUse, false);
		
		// The hook runs after both halves are on the surface and can add its own edits to the same
		// undo step.
		adjustProperties(connectionLineToSplit, newLeftConnectionLine, newRightConnectionLine, undoableAddDrawElementEditToUse);
		
		Rectangle sourceElementBounds = connectionLineToSplit.getSource().getBounds();
		Rectangle targetElementBounds = connectionLineToSplit.getTarget().getBounds();
		
		Rectangle drawElementBounds = newDrawElement.getBounds();
		// grow(20, 20) widens each side by 20. For example, 100x40 at (200,100) becomes 140x80 at
		// (180,80), so an element within 20 px of the source or target triggers free-space
		// handling.
		drawElementBounds.grow(20, 20);
		
		if ((drawElementBounds.intersects(sourceElementBounds)) ||
			(drawElementBounds.intersects(targetElementBounds))) {
			// put further elements away from drawElement, if necessary
			freeSpaceHandlingForInsertedDrawElement(connectionLineToSplit, newDrawElement);
		}
		
		// The new state is recorded after free-space handling, so undo and redo also cover
		// elements it moved.
		undoableBoundsEdit.keepNewJunctures(this.drawSurface.getModel().getConnectionLines());
		undoableBoundsEdit.keepNewBoundsOfDrawElements(moveableDrawElements);			
		undoableAddDrawElementEditToUse.addOtherEdit(undoableBoundsEdit);
				
		// When false, the caller must publish the edit; otherwise the split never reaches
		// undo/redo.
		if (finalizeUndoRedo) {
			ObservationManager.notifySync("WORKFLOW_UNDOREDO_ADD", undoableAddDrawElementEditToUse);
		}
		
		// If no animation plays, the surface is repainted explicitly so the split becomes visible.
		boolean animationEnabled = animation.playWhenEnabled();
		if (!animationEnabled) {
			this.drawSurface.repaintDrawSurface();
		}
				
		return newDrawElement;
	}
	
	/**
	 * Splits the line with an element already on the surface. It returns false without changes if
	 * the split check fails. With addAdditionalUndoableEditsTo set, the edit is nested there
	 * instead of being published.
	 */
	public boolean tryToSplitConnectionLineAndInsertDraggedDrawElement(DrawElement connectionLineDrawElement, Point2D modelPoint, DrawElement draggedDrawElement, UndoableBoundsEdit addAdditionalUndoableEditsTo) {
		if (!canSplitConnectionLineWithNewDrawElement(connectionLineDrawElement, draggedDrawElement)) {
			return false;
		}
		
		List<DrawElement> moveableDrawElements = DrawSurfaceAnimation.exploreDrawElements(this.drawSurface);
		DrawSurfaceAnimation animation = new DrawSurfaceAnimation(this.drawSurface, moveableDrawElements);
		// The dragged element is left out of this bounds edit; the caller's edit records its new
		// value instead.
		moveableDrawElements.remove(draggedDrawElement);
		
		ConnectionLine connectionLineToSplit = (ConnectionLine) connectionLineDrawElement;
		Rectangle sourceElementBounds = connectionLineToSplit.getSource().getBounds();
		Rectangle targetElementBounds = connectionLineToSplit.getTarget().getBounds();
		
		Rectangle draggedDrawElementBounds = draggedDrawElement.getBounds();
		
		UndoableAddDrawElementEdit undoableAddDrawElementEdit = new UndoableAddDrawElementEdit(this.drawSurface);
		
		UndoableBoundsEdit undoableBoundsEdit = new UndoableBoundsEdit(this.drawSurface);
		undoableBoundsEdit.keepOldJunctures(this.drawSurface.getModel().getConnectionLines());
		undoableBoundsEdit.keepOldBoundsOfDrawElements(moveableDrawElements);
		
		UndoableDeleteDrawElementEdit undoableDeleteConnectionLineEdit = new UndoableDeleteDrawElementEdit(this.drawSurface);
		undoableDeleteConnectionLineEdit.addDrawElement(connectionLineToSplit);
		
		this.drawSurface.getModel().remove(connectionLineToSplit);
		
		undoableAddDrawElementEdit.addOtherEdit(undoableDeleteConnectionLineEdit);
		
		ConnectionLine newLeftConnectionLine = (ConnectionLine) connectionLineToSplit.clone();
		newLeftConnectionLine.setManuallyModified(false);
		newLeftConnectionLine.setAsSource(connectionLineToSplit.getSource());
		newLeftConnectionLine.setAsTarget(draggedDrawElement);
		this.drawSurface.addDrawElement(newLeftConnectionLine, undoableAddDrawElementEdit, false);
		
		ConnectionLine newRightConnectionLine = (ConnectionLine) connectionLineToSplit.clone();
		newRightConnectionLine.setManuallyModified(false);
		newRightConnectionLine.setAsSource(draggedDrawElement);
		newRightConnectionLine.setAsTarget(connectionLineToSplit.getTarget());
		this.drawSurface.addDrawElement(newRightConnectionLine, undoableAddDrawElementEdit, false);
		
		adjustProperties(connectionLineToSplit, newLeftConnectionLine, newRightConnectionLine, undoableAddDrawElementEdit);
		
		draggedDrawElementBounds.grow(20, 20);
		
		if ((draggedDrawElementBounds.intersects(sourceElementBounds)) ||
			(draggedDrawElementBounds.intersects(targetElementBounds))) {
			// put further elements away from drawElement, if necessary
			freeSpaceHandlingForInsertedDrawElement(connectionLineToSplit, draggedDrawElement);
		}
		
		undoableBoundsEdit.keepNewJunctures(this.drawSurface.getModel().getConnectionLines());
		undoableBoundsEdit.keepNewBoundsOfDrawElements(moveableDrawElements);			
		undoableAddDrawElementEdit.addOtherEdit(undoableBoundsEdit);
		
		// Nesting into the caller's edit merges the split into the caller's drag undo step.
		if (addAdditionalUndoableEditsTo != null) {
			addAdditionalUndoableEditsTo.keepNewDrawElementValue(draggedDrawElement);
			addAdditionalUndoableEditsTo.addOtherEdit(undoableAddDrawElementEdit);
		}
		else {
			ObservationManager.notifySync("WORKFLOW_UNDOREDO_ADD", undoableAddDrawElementEdit);
		}
		
		boolean animationEnabled = animation.playWhenEnabled();
		if (!animationEnabled) {
			this.drawSurface.repaintDrawSurface();
		}
		
		return true;
	}
	
	/**
	 * Override and do necessary post processing operations for example
	 * on the retrieved <code>newLeftConnectionLine</code> and/or the 
	 * <code>newRightConnectionLine</code> (e.g. consider draw values,
	 * which depend on the <code>connectionLineToSplit</code>. adjust 
	 * the undoableAddDrawElementEdit, if necessary.
	 * 
	 * @param connectionLineToSplit
	 * @param newLeftConnectionLine
	 * @param newRightConnectionLine
	 * @param undoableAddDrawElementEdit
	 */
	public void adjustProperties(
		ConnectionLine connectionLineToSplit, 
		ConnectionLine newLeftConnectionLine, ConnectionLine newRightConnectionLine,
		UndoableAddDrawElementEdit undoableAddDrawElementEdit) {
		// nothing to do in this case
	}

	/**
	 * Override and do necessary post processing operations to modify the
	 * <code>drawElement</code>'s position as well as the positions of the
	 * given <code>connectionLineToSplit</code>'s source and target positions
	 * (if necessary) in order to achieve and keep nice positions nearby the
	 * initially given <code>connectionLineToSplit</code>.
	 * 
	 * @param connectionLineToSplit
	 * @param drawElement
	 */
	public void freeSpaceHandlingForInsertedDrawElement(ConnectionLine connectionLineToSplit, DrawElement drawElement) {
		// nothing to do in this case
	}
	
}
