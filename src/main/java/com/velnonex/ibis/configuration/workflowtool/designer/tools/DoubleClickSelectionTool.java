package com.velnonex.ibis.configuration.workflowtool.designer.tools;

import com.velnonex.ibis.configuration.workflowtool.designer.AnchoredDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.designer.SelectionModel;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;

import javax.swing.SwingUtilities;

/**
 * Selection that reacts only to double clicks. Only a mouse listener is installed, no motion
 * listener.
 */
public class DoubleClickSelectionTool extends SelectionTool
{

  private MouseHandler mouseHandler = new MouseHandler();


  @Override
  public void install(DrawSurface drawSurface)
  {
    drawSurface.addMouseListener(mouseHandler);
  }

  @Override
  public void uninstall(DrawSurface drawSurface)
  {
    drawSurface.removeMouseListener(mouseHandler);
  }

  /**
   * Every selection path goes through isSelectable, so a subclass only has to override that method
   * to filter.
   */
  @Override
  protected void select(DrawSurface drawSurface, DrawElement drawElement)
  {
    if (isSelectable(drawElement))
    {
      super.select(drawSurface, drawElement);
    }
  }

  /**
   * Connection lines and anchored elements are excluded. Anything else passes, and so does null,
   * since null is no instance of either.
   */
  public boolean isSelectable(DrawElement drawElement)
  {
    if (drawElement instanceof ConnectionLine)
    {
      return false;
    }
    if (drawElement instanceof AnchoredDrawElement)
    {
      return false;
    }
    return true;
  }

  /**
   * Handle the mouse requests according to the prior assigned SelectionModel.
   * Only double clicks are processed. A double click on an element hands this
   * element to the SelectionModel. A double click on an element with control
   * key or shift key down (depending on isMultiSelectEnabled()) adds the
   * clicked elements to the SelectionModel.
   * 
   */
  protected class MouseHandler extends MouseAdapter
  {
    /**
     * When a mouse key has been pressed (double click only), the tool tests:
     * - if this was done with a modifier key pressed (control key or shift
     * key). In that case the tool assumes a user intention of multiple
     * selection and returns immediately. Handling will be done in
     * mouseClicked() - else, if the mousekey is pressed not on a selectable
     * element, all selected elements are deselected - else, if the mouse key
     * is pressed onto an already selected element, nothing happens - else, if
     * the mouse key is pressed onto an unselected element, possible selected
     * elements are deselected and the currently pressed element is handed to
     * deselectAll().
     */
    @Override
    public void mousePressed(MouseEvent e)
    {
      // The second press of a double click arrives with a count of 2. Single presses are left
      // alone.
      if (e.getClickCount() < 2)
      {
        return;
      }
      // Modifier double clicks are handled in mouseClicked only.
      if (e.isControlDown() || e.isShiftDown())
      {
        return;
      }
      DrawSurface drawSurface = (DrawSurface)e.getSource();

      Point2D modelPoint = drawSurface.getScaler().fromScreen(e);
      DrawElement drawElement = getSelectableDrawElement(drawSurface, modelPoint);
      SelectionModel selectionModel = drawSurface.getSelectionModel();

      // A double click on an element that is already selected leaves the selection unchanged.
      if (drawElement != null && !selectionModel.contains(drawElement))
      {
        deselectAll(drawSurface, selectionModel, drawElement);
      }
      else if (drawElement == null)
      {
        selectionModel.removeAll();
      }
    }

    /**
     * When a mouse key has been clicked (not single click), the tool decides
     * which action to perform. If it was clicked onto a selected element while
     * the control or shift key was pressed (see isMultiSelectEnabled), it is
     * removed from the selection, an unselected element is selected. If any of
     * these keys was pressed but not onto an element, nothing happens. default
     * case (no key presses involved): if clicked not onto an element (onto an
     * empty space), all selected elements are cleared.
     */
    @Override
    public void mouseClicked(MouseEvent e)
    {
      // Triple and higher clicks are treated like double clicks.
      if (e.getClickCount() == 1)
      {
        return;
      }
      if (e.isConsumed() || SwingUtilities.isMiddleMouseButton(e))
      {
        return;
      }
      // With multi-select disabled, a modifier double click does nothing at all.
      if (!isMultiSelectEnabled() && (e.isControlDown() || e.isShiftDown()))
      {
        return;
      }
      DrawSurface drawSurface = (DrawSurface)e.getSource();

      Point2D modelPoint = drawSurface.getScaler().fromScreen(e);
      DrawElement drawElement = getSelectableDrawElement(drawSurface, modelPoint);
      SelectionModel selectionModel = drawSurface.getSelectionModel();

      if (e.isControlDown() || e.isShiftDown())
      {
        // perform multi select
        if (drawElement != null)
        {
          if (selectionModel.contains(drawElement))
          {
            selectionModel.remove(drawElement);
          }
          else
          {
            select(drawSurface, drawElement);
          }
          drawSurface.repaintDrawElement(drawElement);
        }
      }
      else if (!e.isControlDown() && !e.isShiftDown())
      {
        // Clicking on empty space clears the selection here as well as in mousePressed.
        if (drawElement == null)
        {
          deselectAll(drawSurface, selectionModel, drawElement);
        }
      }

    }

  }

}
