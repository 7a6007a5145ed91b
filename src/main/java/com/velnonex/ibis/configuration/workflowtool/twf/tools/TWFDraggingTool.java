/*
 * Restricts when elements may be dragged or moved by keys in a technical workflow. A drag is
 * refused for null items, connection lines, Procezz shapes, anchored elements and unselected
 * items, and whenever any Procezz is in the selection. Border-only shapes may be dragged only when
 * the press falls inside their dragging area as found by BorderDetector.
 */
package com.velnonex.ibis.configuration.workflowtool.twf.tools;

import com.velnonex.ibis.configuration.workflowtool.designer.AnchoredDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElementUtil;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.BorderDetector;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.DraggingTool;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.Procezz;

import java.awt.geom.Point2D;

public class TWFDraggingTool extends DraggingTool {

  @Override
  protected boolean draggingPossible(DrawElement draggedItem, Point2D modelPoint) {
    if (draggedItem == null) {
      return false;
    }
    if (draggedItem instanceof ConnectionLine) {
      return false;
    }
    if (draggedItem instanceof Procezz) {
      return false;
    }
    // The selection is checked by type, so having a Procezz selected alongside other shapes blocks
    // dragging all of them.
    if (drawSurface.getSelectionModel().contains(Procezz.class)) {
      return false;
    }
    if (!drawSurface.getSelectionModel().contains(draggedItem)) {
      return false;
    }
    if (draggedItem instanceof AnchoredDrawElement) {
      return false;
    }

    // For border-only shapes a press in the interior is refused; elsewhere the press point is not
    // examined.
    if (DrawElementUtil.isBorderOnlyDraggableDrawElement(draggedItem)) {
      if (!BorderDetector.isInDraggingArea(draggedItem, modelPoint)) {
        return false;
      }
    }
    return true;
  }
  
  /**
   * @inheritDoc
   */
  @Override
  protected boolean keyMovementPossible() {
    // no key movement while a process is selected
    if (drawSurface.getSelectionModel().contains(Procezz.class)) {
      return false;
    }
    return true;
  }
  
}
