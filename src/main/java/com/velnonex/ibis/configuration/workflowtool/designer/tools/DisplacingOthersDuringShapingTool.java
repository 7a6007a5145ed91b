/*
 * Resizes a displacing element by dragging one of its borders while other elements are shifted
 * along with the moving edge. mousePressed finds the element and the grabbed border quadrant under
 * the pointer, and gathers the connection lines, children's bounds and related elements that later
 * steps use. It also opens an undo edit with the old values. Each mouseDragged recomputes the
 * bounds from the press-time bounds and passes the pointer delta to the displace handler.
 * mouseReleased stores the new values, posts the undo edit, updates the model and clears all
 * fields through reset.
 */
package com.velnonex.ibis.configuration.workflowtool.designer.tools;

import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.workflowtool.designer.AbstractTool;
import com.velnonex.ibis.configuration.workflowtool.designer.ConnectionDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DisplacingOthersDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.designer.ExtBounds;
import com.velnonex.ibis.configuration.workflowtool.designer.GroupedDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.Snapper;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.elements.ChangeableSizeElement;
import com.velnonex.ibis.configuration.workflowtool.designer.undoredo.UndoableBoundsEdit;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.Procezz;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.swing.event.MouseInputAdapter;

public class DisplacingOthersDuringShapingTool extends AbstractTool
{
  /**
   * Set by mousePressed and null whenever no resize is active; mouseDragged and mouseReleased
   * return early while it is null.
   */
  private DisplacingOthersDrawElement displacingOthersDrawElement;

  private List<DrawElement> relatedDrawElements = null;

  private List<ConnectionDrawElement> relatedConnectionLines = null;

  /**
   * Selects which of the four edge branches in mouseDragged apply; a corner quadrant can trigger
   * two of them.
   */
  private BorderQuadrant draggedBorderQuadrant = BorderQuadrant.NONE;

  /**
   * Captured once at press time; every drag event computes new bounds from these rather than from
   * the bounds applied by the previous event.
   */
  private Rectangle2D initialDisplacingOthersDrawElementBounds;

  /**
   * Union of the children's decorated bounds for a grouped element, which the dragged edges may
   * not cross; stays null for other elements.
   */
  private Rectangle displacingOthersDrawElementChildBounds = null;

  private MouseHandler mouseHandler = new MouseHandler();

  /**
   * Model point of the last drag step the displace handler accepted; deltas handed to it are
   * measured from here.
   */
  private Point2D lastPoint;

  private DisplaceableDrawElementsHandler displaceableDrawElementsHandler = null;

  /**
   * Receives the old values at press time and the new values at release, then is posted for undo.
   */
  protected UndoableBoundsEdit undoableBoundsEdit = null;

  /**
   * {@inheritDoc}
   */
  @Override
  public void install(DrawSurface diagram)
  {
    // Both listeners are needed: presses and releases arrive as mouse events, drags as motion
    // events.
    diagram.addMouseListener(mouseHandler);
    diagram.addMouseMotionListener(mouseHandler);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void uninstall(DrawSurface diagram)
  {
    diagram.removeMouseListener(mouseHandler);
    diagram.removeMouseMotionListener(mouseHandler);
    // Clears any drag in progress so no state from it survives after uninstall.
    reset();
  }

  /**
   * resets the complete internal state of this Tool.
   */
  protected void reset()
  {
    displacingOthersDrawElement = null;
    draggedBorderQuadrant = BorderQuadrant.NONE;
    undoableBoundsEdit = null;
    initialDisplacingOthersDrawElementBounds = null;
    displacingOthersDrawElementChildBounds = null;
    relatedDrawElements = null;
    relatedConnectionLines = null;
    lastPoint = null;
    displaceableDrawElementsHandler = null;
  }

  /**
   * Handles Mouse Events on the active DrawElementLayer.
   * 
   */
  protected class MouseHandler extends MouseInputAdapter
  {

    /**
     * This tool's mouse event handling is primarily concerned with mouse events
     * when the left mouse button is involved.<br>
     * Only MouseEvents are processed where the left mousebutton was pressed and
     * the ALT-Key is NOT active.<br>
     * 
     * @param e
     *          the current MouseEvent.
     * 
     * @return <b>false</b> MouseEvents fulfilling the above conditions return
     *         false,<br>
     *         any other MouseEvent returns true.
     */
    private boolean shouldIgnore(MouseEvent e)
    {
      if (e.isConsumed())
      {
        return true;
      }

      if (e.isAltDown() || e.isPopupTrigger())
      {
        // when the ALT-Key is pressed, this Tool should become inactive.
        // It then acts as if not at all installed.
        return true;
      }

      // Only single-click left-button presses start a resize; double clicks and other buttons are
      // left to other tools.
      if (SwingUtilities.isLeftMouseButton(e)
          && e.getClickCount() <= 1)
      {
        return false;
      }
      else
      {
        return true;
      }
    }

    /**
     * A mouse button has been pressed. Stores the last known MousePosition and
     * updates the location of the point of interest.
     * 
     * @param e
     *          the MouseEvent with the new position.
     */
    @Override
    public void mousePressed(MouseEvent e)
    {
      if (shouldIgnore(e))
      {
        return;
      }

      DrawSurface drawSurface = (DrawSurface)e.getSource();
      // All bounds arithmetic below works in model coordinates, not screen pixels.
      Point2D modelPoint = drawSurface.getScaler().fromScreen(e);

      // find DisplacingOthersDrawElement
      displacingOthersDrawElement = (DisplacingOthersDrawElement)drawSurface.getLayerHandler()
          .findDrawElementByClass(modelPoint, DisplacingOthersDrawElement.class, true);

      if (displacingOthersDrawElement == null)
      {
        reset();
        return;
      }

      // Yields NONE when the point is on the element but not near a border, and the press is then
      // dropped.
      draggedBorderQuadrant = BorderDetector.getBorderQuadrant(displacingOthersDrawElement,
          modelPoint);

      if (draggedBorderQuadrant.isNoBorder())
      {
        // no border quadrant found
        reset();
        return;
      }

      // Consuming the event makes other listeners that test isConsumed skip this press.
      e.consume();
      lastPoint = modelPoint;

      // find elements which should be displaced
      displaceableDrawElementsHandler = new DisplaceableDrawElementsHandler(e, drawSurface,
          displacingOthersDrawElement, draggedBorderQuadrant);

      // These lines' junctures are saved for undo and moved on each accepted drag step.
      relatedConnectionLines = drawSurface
          .getConnectedConnectionLines(displacingOthersDrawElement);

      // Store the maximum outer bounds of all 'GroupedDrawElement' children
      // to prevent to resize the element smaller than it's children.
      if (displacingOthersDrawElement instanceof GroupedDrawElement)
      {
        ArrayList<DrawElement> displacingOthersDrawElementChilds = drawSurface
            .getLayerHandler().getAllChildsOfGroupedDrawElement(
                (GroupedDrawElement)displacingOthersDrawElement, null);
        displacingOthersDrawElementChildBounds = drawSurface.getDecoratedUnionBounds(
            displacingOthersDrawElementChilds, displacingOthersDrawElementChildBounds);
        // For a Procezz the union's height grows by 24, so its south edge must stay 24 model units
        // below the lowest child.
        if (displacingOthersDrawElementChildBounds != null
            && displacingOthersDrawElement instanceof Procezz)
          displacingOthersDrawElementChildBounds.height += 24;
      }

      // Old values must be kept here, before any drag changes the bounds, or undo would restore
      // the resized state.
      undoableBoundsEdit = new UndoableBoundsEdit(drawSurface);
      undoableBoundsEdit.keepOldDrawElementValue(displacingOthersDrawElement);
      undoableBoundsEdit.keepOldJunctures(relatedConnectionLines);
      displaceableDrawElementsHandler.keepOldBounds(undoableBoundsEdit);

      // Damaged before and after each bounds change so both their old and new areas repaint.
      relatedDrawElements = drawSurface.getRelatedDrawElements(displacingOthersDrawElement);
      initialDisplacingOthersDrawElementBounds = displacingOthersDrawElement
          .getBounds2D(initialDisplacingOthersDrawElementBounds);
    }

    /**
     * An element on the current LayerHandler is being dragged around. stores
     * the current MousePosition and updates the point of interest.
     * 
     * @param e
     *          the MouseEvent with the new position.
     */
    @Override
    public void mouseDragged(MouseEvent e)
    {
      // Elements that are not ChangeableSizeElement are never resized, though the press may have
      // selected them.
      if (shouldIgnore(e) || displacingOthersDrawElement == null
          || displacingOthersDrawElement instanceof ChangeableSizeElement == false)
      {
        return;
      }
      e.consume();

      DrawSurface drawSurface = (DrawSurface)e.getSource();
      Point2D modelPoint = drawSurface.getScaler().fromScreen(e);

      // The return value is not used, so snapping takes effect through modelPoint itself before
      // any edge is computed.
      Snapper.getInstance().snapToGrid(initialDisplacingOthersDrawElementBounds, modelPoint);

      ExtBounds oldDisplacingOthersDrawElementBounds = displacingOthersDrawElement.getExtBounds();
      ExtBounds extChildsBounds = (displacingOthersDrawElementChildBounds == null) ? null
          : new ExtBounds(displacingOthersDrawElementChildBounds);

      double mpX = modelPoint.getX();
      double mpY = modelPoint.getY();
      double newBoundsX = initialDisplacingOthersDrawElementBounds.getX();
      double newBoundsY = initialDisplacingOthersDrawElementBounds.getY();
      double newBoundsWidth = initialDisplacingOthersDrawElementBounds.getWidth();
      double newBoundsHeight = initialDisplacingOthersDrawElementBounds.getHeight();

      // The east edge stays fixed: with x 100 and width 200, a pointer at 80 gives width 220 and x
      // 80; a child left edge at 120 with the pointer at 150 clamps to width 180 and x 120.
      if (draggedBorderQuadrant.isAnyWestSideBorder())
      {
        mpX = extChildsBounds != null && mpX > extChildsBounds.x ? extChildsBounds.x : mpX;
        newBoundsWidth += newBoundsX - mpX;
        newBoundsX = mpX;
      }
      if (draggedBorderQuadrant.isAnyNorthSideBorder())
      {
        mpY = extChildsBounds != null && mpY > extChildsBounds.y ? extChildsBounds.y : mpY;
        newBoundsHeight += newBoundsY - mpY;
        newBoundsY = mpY;
      }
      // Height is measured from the current top: with y 50 and the pointer at 200 the height is
      // 150; a child bottom at 220 forces height 170.
      if (draggedBorderQuadrant.isAnySouthSideBorder())
      {
        mpY = extChildsBounds != null && mpY < extChildsBounds.bottom ? extChildsBounds.bottom
            : mpY;
        newBoundsHeight = mpY - newBoundsY;
      }
      // Clamped to the children's right edge, so width never drops below the span the children
      // need.
      if (draggedBorderQuadrant.isAnyEastSideBorder())
      {
        mpX = extChildsBounds != null && mpX < extChildsBounds.right ? extChildsBounds.right : mpX;
        newBoundsWidth = mpX - newBoundsX;
      }

      ExtBounds newDisplacingOthersDrawElementBounds = new ExtBounds(newBoundsX, newBoundsY,
          newBoundsWidth, newBoundsHeight);

      // return if new bounds are:
      // - smaller than minimum width/height
      // - located in negative quadrant
      if ((newDisplacingOthersDrawElementBounds.width < displacingOthersDrawElement
          .getChangeableSizeDefaultValues().getMinWidth())
          || (newDisplacingOthersDrawElementBounds.height < displacingOthersDrawElement
              .getChangeableSizeDefaultValues().getMinHeight())
          || (newDisplacingOthersDrawElementBounds.x <= 0.0 || newDisplacingOthersDrawElementBounds.y <= 0.0))
      {
        return;
      }

      // Unchanged bounds need no displacement or repaint.
      if (oldDisplacingOthersDrawElementBounds.equals(newDisplacingOthersDrawElementBounds))
      {
        return;
      }

      // Taken from the snapped modelPoint, so displaced elements move in grid steps like the
      // dragged edge.
      double dx = modelPoint.getX() - lastPoint.getX();
      double dy = modelPoint.getY() - lastPoint.getY();
      // If the handler refuses the move, the bounds, lines and lastPoint all stay as they were.
      if (displaceableDrawElementsHandler.move(dx, dy) == true)
      {
        lastPoint = modelPoint;

        drawSurface.damageDrawElements(relatedDrawElements);
        drawSurface.damageDrawElement(displacingOthersDrawElement);

        displacingOthersDrawElement.setBounds(newDisplacingOthersDrawElementBounds);
        // Gets both the old and the new bounds so attached connection lines can follow the moved
        // edge.
        RectangularDrawElementShapingTool.adjustManuallyModifiedConnectionLines(drawSurface,
            displacingOthersDrawElement, relatedConnectionLines,
            oldDisplacingOthersDrawElementBounds, newDisplacingOthersDrawElementBounds);

        drawSurface.damageDrawElements(relatedDrawElements);
        drawSurface.repaintDrawElement(displacingOthersDrawElement);
      }
    }

    /**
     * This is the end of a mouse drag operation.
     * 
     * @param e
     *          the MouseEvent with the new position.
     */
    @Override
    public void mouseReleased(MouseEvent e)
    {
      // Nothing to commit when the press found no element with a grabbed border.
      if (shouldIgnore(e) || displacingOthersDrawElement == null)
      {
        return;
      }

      DrawSurface drawSurface = (DrawSurface)e.getSource();

      e.consume();

      // New values are captured before the edit is posted, so it holds both states.
      undoableBoundsEdit.keepNewDrawElementValue(displacingOthersDrawElement);
      undoableBoundsEdit.keepNewJunctures(relatedConnectionLines);
      displaceableDrawElementsHandler.keepNewBounds(undoableBoundsEdit);

      ObservationManager.notifySync("WORKFLOW_UNDOREDO_ADD",
          undoableBoundsEdit);

      // The model is told about the element only once per drag, at release.
      drawSurface.getModel().update(displacingOthersDrawElement);

      // Clears the fields so the next press starts without leftover state.
      reset();
    }

  }

}
