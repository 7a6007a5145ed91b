package com.velnonex.ibis.configuration.workflowtool.designer.tools;

import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.workflowtool.designer.AbstractTool;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ElementLabel;
import com.velnonex.ibis.configuration.workflowtool.designer.undoredo.UndoableElementLabelDeltaEdit;

import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;

import javax.swing.SwingUtilities;
import javax.swing.event.MouseInputAdapter;

/**
 * Drags an ElementLabel relative to its parent and posts an undo edit when the drop point differs
 * from the press point.
 */
public class ElementLabelMoverTool extends AbstractTool
{
  private MouseHandler mouseHandler = new MouseHandler();

  private Point2D dragPointPressed;

  /**
   * Set by every unignored press and cleared by reset. While it is set, shouldIgnore rejects
   * further presses.
   */
  private Point2D dragPoint;

  protected ElementLabel elementLabel;

  protected DrawElement labeledDrawElement;

  protected UndoableElementLabelDeltaEdit undoableEdit = null;  

  /**
   * {@inheritDoc}
   */
  @Override
  public void install(DrawSurface drawSurface)
  {
    drawSurface.addMouseListener(mouseHandler);
    drawSurface.addMouseMotionListener(mouseHandler);
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public void uninstall(DrawSurface drawSurface)
  {
    drawSurface.removeMouseListener(mouseHandler);
    drawSurface.removeMouseMotionListener(mouseHandler);
  }
  
  /**
   * resets the complete internal state of this Tool.
   */
  protected void reset()
  {
    dragPointPressed = null;
    dragPoint = null;
    elementLabel = null;
    labeledDrawElement = null;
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
     * a possible drag operation is currently not active.<br>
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

      // Any modifier key leaves the event to other tools.
      if (e.isShiftDown() || e.isControlDown() || e.isAltDown())
      {
        return true;
      }

      if (SwingUtilities.isLeftMouseButton(e)
          && e.getClickCount() <= 1
          && dragPoint == null)
      {
        return false;
      }
      else
      {
        return true;
      }
    }

    /**
     * A mouse button has been pressed. If an ElementLabel was hit, it is
     * prepared for being dragged and its old value is kept for undo.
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
      Point2D modelPoint = drawSurface.getScaler().fromScreen(e);

      // Separate copies, so the press point stays fixed while dragPoint advances.
      dragPoint = (Point2D)modelPoint.clone();
      dragPointPressed = (Point2D)modelPoint.clone();

      DrawElement clickedDrawElement = drawSurface.getLayerHandler()
          .findDrawElement(modelPoint);

      // if a element has been found
      if (clickedDrawElement instanceof ElementLabel)
      {
        e.consume();

        elementLabel = (ElementLabel)clickedDrawElement;
        labeledDrawElement = elementLabel.getParent();
        
        undoableEdit = new UndoableElementLabelDeltaEdit(drawSurface);
        undoableEdit.keepOldDrawElementValue(elementLabel);
      }
      else
      {
        // No label was hit. Clearing dragPoint makes the following drag and release do nothing.
        reset();
      }
    }

    /**
     * Currently a DrawElement is being dragged about. stores the current
     * MousePosition and updates the location of the point of interest.
     * 
     * @param e
     *          the MouseEvent with the new position.
     */
    @Override
    public void mouseDragged(MouseEvent e)
    {
      // This check does not call shouldIgnore, so pressing a modifier key in the middle of a drag
      // does not stop it.
      if (e.isConsumed() || dragPoint == null)
      {
        return;
      }
      e.consume();

      DrawSurface drawSurface = (DrawSurface)e.getSource();
      Point2D modelPoint = drawSurface.getScaler().fromScreen(e);
      Point2D snappedModelPointClone = (Point2D)modelPoint.clone();

      double dx = modelPoint.getX() - dragPoint.getX();
      double dy = modelPoint.getY() - dragPoint.getY();
      // dragPoint advances only after a move, so a zero delta triggers no repaint and is not lost.
      if (dx != 0 || dy != 0)
      {
        // Damaging before and after the move repaints both the old and the new label area.
        drawSurface.damageDrawElement(elementLabel);
        
        elementLabel.moveDeltaFromParent(dx, dy);
        
        drawSurface.damageDrawElement(elementLabel);
        //update last dragPoint
        dragPoint = snappedModelPointClone;
      }
    }

    /**
     * A mouse button has been released.
     * 
     * @param e
     *          the MouseEvent with the new position.
     */
    @Override
    public void mouseReleased(MouseEvent e)
    {
      if (e.isConsumed() || dragPoint == null)
      {
        return;
      }

      e.consume();

      DrawSurface drawSurface = (DrawSurface)e.getSource();
      
      Point2D dropPoint = drawSurface.getScaler().fromScreen(e);
      
      // A release at the exact press point records no edit, even if the label was dragged away and
      // back.
      if(dragPointPressed != null && !dropPoint.equals(dragPointPressed))
      {
        undoableEdit.keepNewDrawElementValue(elementLabel);
        ObservationManager.notifySync("WORKFLOW_UNDOREDO_ADD", undoableEdit);
        
        drawSurface.getModel().changed();
      }
      
      // undoableEdit is kept here and replaced on the next press on a label.
      reset();
    }

  }
}
