/*
 * Removes a connection line between two modules from a technical workflow diagram as one undoable
 * step. perform creates the delete edit and attaches to it the edit returned by clearing
 * special-module properties. It then removes the line from the model and marks its area for
 * repainting. Finally it sends the edit to the undo handling and requests a save through
 * ObservationManager.
 */
package com.velnonex.ibis.configuration.workflowtool.twf.actions;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.designer.undoredo.UndoableDeleteDrawElementEdit;
import com.velnonex.ibis.configuration.workflowtool.twf.DrawPanel;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;

/**
 * Action for disconnecting two modules in the technical workflow editor
 * 
 */
public class DisconnectModulesAction extends AbstractToolsetAction {

  private DrawPanel drawSurface;
  private ConnectionLine connectionLine;
  private static IBISTracer Tracer = IBISTracer.getTracer(DisconnectModulesAction.class);

  public DisconnectModulesAction(DrawPanel drawPanel, ConnectionLine connectionLine) {
    super();
    this.drawSurface = drawPanel;
    this.connectionLine = connectionLine;
    setName(getLangString("Disconnect"));
  }

  @Override
  public void perform(ActionEvent e) throws VelnonexException {
    // The edit is created while the line is still in the model, so it refers to the line as it was
    // before removal.
    UndoableDeleteDrawElementEdit undoableDeleteDrawElementEdit = new UndoableDeleteDrawElementEdit(drawSurface, connectionLine);

    // clear configuration of special modules
    undoableDeleteDrawElementEdit.addOtherEdit(ModulePropertiesHelper.clearPropertiesOfSpecialModules(drawSurface, connectionLine));

    // remove transition
    drawSurface.getModel().remove(connectionLine);

    // The line is already gone from the model; damaging it marks the area it covered for
    // repainting.
    drawSurface.damageDrawElement(connectionLine);
    // The undo entry is published before the save request, and both notifications are synchronous.
    ObservationManager.notifySync("WORKFLOW_UNDOREDO_ADD", undoableDeleteDrawElementEdit);
    ObservationManager.notifySync("SAVE_CURRENT_DIAGRAM");
  }

}
