/*
 * Base for context-menu arrangement actions. perform() wraps the subclass's arrange() step in an
 * undoable bounds edit, recording element values and connection-line junctures before and after
 * it, then registers the edit, marks the model changed and either animates or repaints. Subclasses
 * reposition elements through move(), which shifts an element's moveable group and drags its
 * connection lines along, and through snapToGrid(), which snaps non-anchored elements while
 * picking, per axis, the snap direction that lines up more connected lines. The selection list
 * given at construction is shared state that arrange() works on.
 */
package com.velnonex.ibis.configuration.workflowtool.designer.arrange;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.workflowtool.designer.AnchoredDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.ConnectionDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.designer.Snapper;
import com.velnonex.ibis.configuration.workflowtool.designer.animation.DrawSurfaceAnimation;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.DraggingTool;
import com.velnonex.ibis.configuration.workflowtool.designer.undoredo.UndoableBoundsEdit;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Subclasses implement only arrange(); perform() already handles undo recording, change
 * notification and repainting around it.
 */
public abstract class BaseArrangementAction extends AbstractToolsetAction {

  /**
   * Current DrawSurface
   */
  protected DrawSurface drawSurface;

  /**
   * DrawElements that have been selected when this action has been invoked
   */
  protected ArrayList<DrawElement> selectedDrawElements = null;

  /**
   * DrawElement for that the context menu has been opened and this Action has been invoked
   */
  protected DrawElement initiatedOnDrawElement = null;

  /**
   * The selection list is stored by reference, so perform() and arrange() see the caller's list as
   * it is when the action runs.
   */
  public BaseArrangementAction(DrawSurface drawSurface, ArrayList<DrawElement> selectedDrawElements, DrawElement initiatedOnDrawElement) {
    this.drawSurface = drawSurface;
    this.initiatedOnDrawElement = initiatedOnDrawElement;
    this.selectedDrawElements = selectedDrawElements;
  }

  /**
   * @see com.velnonex.ibis.configuration.ui.AbstractToolsetAction#perform(java.awt.event.ActionEvent)
   */
  @Override
  public void perform(ActionEvent ev) throws VelnonexException {
    // The layer handler expands the selection to the elements that actually move with it; this
    // expanded set, not the bare selection, is what the undo edit snapshots.
    ArrayList<DrawElement> moveableDrawElements = drawSurface.getLayerHandler().exploreMoveableDrawElements(selectedDrawElements);
    DraggingTool.RelatedConnectionLines relatedConnectionLines = new DraggingTool.RelatedConnectionLines(drawSurface, moveableDrawElements);

    // Constructed before arrange(), while the selected elements are still at their starting
    // positions.
    DrawSurfaceAnimation animation = new DrawSurfaceAnimation(drawSurface, selectedDrawElements);

    // Old values must be taken before arrange() and new ones after it; the same three groups of
    // connection lines are recorded on both sides so each juncture can be restored on undo.
    UndoableBoundsEdit undoableBoundsEdit = new UndoableBoundsEdit(drawSurface);
    undoableBoundsEdit.keepOldDrawElementValues(moveableDrawElements);
    undoableBoundsEdit.keepOldBoundsOfDrawElements(selectedDrawElements);
    undoableBoundsEdit.keepOldJunctures(relatedConnectionLines.getMoveableManuallyModifiedConnectionLines());
    undoableBoundsEdit.keepOldJunctures(relatedConnectionLines.getNonMoveableManuallyModifiedConnectionLines());
    undoableBoundsEdit.keepOldJunctures(relatedConnectionLines.getToConnectionLinesConnectedConnectionLines());

    // Subclass hook that changes the elements in place; every step after this reads the resulting
    // positions.
    arrange();

    undoableBoundsEdit.keepNewDrawElementValues(moveableDrawElements);
    undoableBoundsEdit.keepNewJunctures(relatedConnectionLines.getMoveableManuallyModifiedConnectionLines());
    undoableBoundsEdit.keepNewJunctures(relatedConnectionLines.getNonMoveableManuallyModifiedConnectionLines());
    undoableBoundsEdit.keepNewJunctures(relatedConnectionLines.getToConnectionLinesConnectedConnectionLines());

    // register the edit for undo/redo
    ObservationManager.notifySync("WORKFLOW_UNDOREDO_ADD", undoableBoundsEdit);

    // notify that there have been changes in the Model
    drawSurface.getModel().changed();

    // When this returns false, the surface is repainted directly instead.
    boolean animationEnabled = animation.playWhenEnabled();

    if (!animationEnabled) {
      drawSurface.repaintDrawSurface();
    }
  }

  /**
   * Do your arrangement: This method is called when this action is being performed.
   */
  protected abstract void arrange();

  /**
   * Move a DrawElement
   *
   * @param delta
   *          Distance by which the DrawElement gets moved
   */
  protected void move(DrawElement drawElement, Point delta) {
    // One element may carry others with it, so each element of its moveable group is translated by
    // the same delta.
    ArrayList<DrawElement> drawElementsMoveableDrawElements = drawSurface.getLayerHandler()
        .exploreMoveableDrawElements(Arrays.asList(drawElement));

    // double-check if moveable DrawElements were found
    if (drawElementsMoveableDrawElements != null && !drawElementsMoveableDrawElements.isEmpty()) {
      for (DrawElement moveableDrawElement : drawElementsMoveableDrawElements) {
        moveableDrawElement.translate(delta.x, delta.y);
        // Lines are adjusted right after each translation so they follow that element's new
        // position.
        adjustRelatedConnectionLines(moveableDrawElement, delta);
      }
    }
  }

  /**
   * Snap the given DrawElements to Grid if necessary
   */
  protected void snapToGrid(ArrayList<DrawElement> moveableDrawElements) {
    for (DrawElement drawElement : moveableDrawElements) {
      // Damaged before any translation, and for every element, anchored or not.
      drawSurface.damageDrawElement(drawElement);
      
      // Only snap DrawElements if they are not anchored
      if(!(drawElement instanceof AnchoredDrawElement)) {
        // A null delta means the element needs no snap.
        Point snappingDelta = Snapper.getInstance().getSnapToGridDelta(drawElement);
        if (snappingDelta != null) {
          // The delta may be flipped per axis, and the connected lines are then moved by the delta
          // actually applied, not the raw one.
          Point optimizedSnappingDelta = getOptimizedSnappingDelta(drawElement, snappingDelta);
          drawElement.translate(optimizedSnappingDelta.x, optimizedSnappingDelta.y);
          adjustRelatedConnectionLines(drawElement, optimizedSnappingDelta);
        }
      }
    }
  }

  /**
   * Recalculate segments of related ConnectionLines
   */
  protected void adjustRelatedConnectionLines(DrawElement drawElement, Point delta) {
    // Wrapped in a one-element mutable list because the DraggingTool helpers take lists.
    ArrayList<DrawElement> drawElementInList = new ArrayList<DrawElement>(Arrays.asList(drawElement));
    DraggingTool.RelatedConnectionLines relatedConnectionLines = new DraggingTool.RelatedConnectionLines(drawSurface, drawElementInList);

    // Move moveable and manually modified ConnectionLines
    DraggingTool.moveMoveableAndManuallyModifiedConnectionLines(drawSurface, relatedConnectionLines.getMoveableManuallyModifiedConnectionLines(), delta.x, delta.y);

    // Adjust non-moveable, but manually modified ConnectionLines
    DraggingTool.adjustManuallyModifiedConnectionLines(drawSurface, relatedConnectionLines.getNonMoveableManuallyModifiedConnectionLines(), drawElementInList, delta.x, delta.y);

    // Recompute the segments of the related, not manually modified ConnectionLines
    DraggingTool.recomputeSegmentsOfNotManuallyModifiedConnectionLines(drawSurface, relatedConnectionLines.getRelatedNotManuallyModifiedConnectionLines());
  }

  /**
   * Chooses, per axis, the snapping direction in which more connected ConnectionLines become aligned
   */
  protected Point getOptimizedSnappingDelta(DrawElement drawElement, Point snappingDelta) {
    // A null list means there are no lines to weigh; a new Point with the raw delta is returned,
    // so the caller never holds the Snapper's instance.
    List<ConnectionDrawElement> connectedConnectionLines = drawSurface.getConnectedConnectionLines(drawElement);
    if (connectedConnectionLines == null) {
      return new Point(snappingDelta.x, snappingDelta.y);
    }

    // Each counter tallies lines whose two end points would line up on an axis if the element
    // moved by +delta (downs, rights) or by -delta (ups, lefts).
    int ups = 0;
    int downs = 0;
    int lefts = 0;
    int rights = 0;

    for (ConnectionDrawElement connectionDrawElement : connectedConnectionLines) {
      // Every connected line is cast to ConnectionLine; any other ConnectionDrawElement type would
      // throw ClassCastException.
      ConnectionLine connectionLine = (ConnectionLine) connectionDrawElement;

      Point2D firstPt = connectionLine.getFirstPt();
      Point2D lastPt = connectionLine.getLastPt();

      // As source the element owns firstPt. Example: firstPt.y 100, lastPt.y 105 and delta.y 5
      // give 100+5 == 105, one down; with lastPt.y 95, 100-5 == 95 gives one up. Lines where the
      // element is neither source nor target are not counted.
      if (connectionLine.isSource(drawElement)) {
        // ConnectionLine flows from drawElement to another DrawElement
        if (snappingDelta.y != 0) {
          if (firstPt.getY() + snappingDelta.getY() == lastPt.getY()) {
            downs++;
          }
          else if (firstPt.getY() + snappingDelta.getY() * -1 == lastPt.getY()) {
            ups++;
          }
        }
        if (snappingDelta.x != 0) {
          if (firstPt.getX() + snappingDelta.getX() == lastPt.getX()) {
            rights++;
          }
          else if (firstPt.getX() + snappingDelta.getX() * -1 == lastPt.getX()) {
            lefts++;
          }
        }
      }
      else if(connectionLine.isTarget(drawElement)) {
        // ConnectionLine flows from another DrawElement to drawElement
        if (snappingDelta.y != 0) {
          // As target the roles swap: the element's end is lastPt, compared against firstPt.
          if (lastPt.getY() + snappingDelta.getY() == firstPt.getY()) {
            downs++;
          }
          else if (lastPt.getY() + snappingDelta.getY() * -1 == firstPt.getY()) {
            ups++;
          }
        }
        if (snappingDelta.x != 0) {
          if (lastPt.getX() + snappingDelta.getX() == firstPt.getX()) {
            rights++;
          }
          else if (lastPt.getX() + snappingDelta.getX() * -1 == firstPt.getX()) {
            lefts++;
          }
        }
      }
    }

    // A direction flips only when the opposite sign wins outright; ties keep the Snapper's sign.
    // Example: delta.y 5, ups 2, downs 1 gives dy -5.
    int dx = lefts > rights ? snappingDelta.x * -1 : snappingDelta.x;
    int dy = ups > downs ? snappingDelta.y * -1 : snappingDelta.y;

    if (dx == 0 && dy == 0) {
      dx = snappingDelta.x;
      dy = snappingDelta.y;
    }

    return new Point(dx, dy);
  }
}
