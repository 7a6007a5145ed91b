/*
 * Disconnects one connection line. It marks the line's area for repaint, removes the line from the
 * surface's model, and then publishes an undoable delete edit synchronously on the
 * "WORKFLOW_UNDOREDO_ADD" channel so that the removal can be undone.
 */
package com.velnonex.ibis.configuration.workflowtool.designer.actions;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.workflowtool.designer.ConnectionDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.designer.undoredo.UndoableDeleteDrawElementEdit;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;

public class RemoveConnectionLineAction extends AbstractToolsetAction {

  private DrawSurface drawSurface;

  private ConnectionDrawElement connectionDrawElement;

  public RemoveConnectionLineAction(DrawSurface drawSurface, ConnectionDrawElement myConnectionDrawElement) {
    this.drawSurface = drawSurface;
    this.connectionDrawElement = myConnectionDrawElement;
    setName(getLangString("Disconnect"));
  }

  @Override
  public void perform(ActionEvent e) throws VelnonexException {
    // The line is damaged while it is still in the model, so the area it covered gets repainted
    // after the removal.
    drawSurface.damageDrawElement(connectionDrawElement);
    drawSurface.getModel().remove(connectionDrawElement);
    // The edit is built after the removal and takes the surface and the removed line.
    ObservationManager.notifySync("WORKFLOW_UNDOREDO_ADD", new UndoableDeleteDrawElementEdit(drawSurface,
        connectionDrawElement));
  }

}
