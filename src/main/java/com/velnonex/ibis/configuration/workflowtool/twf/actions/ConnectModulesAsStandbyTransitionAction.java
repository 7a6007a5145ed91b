/*
 * Adds a standby transition between two technical workflow modules on a draw surface when the
 * toolset action fires. It uses the same checks as the error transition action: all three
 * references must be set, and the connection line validator must accept the line.
 */
package com.velnonex.ibis.configuration.workflowtool.twf.actions;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.twf.TWFConnectionLineValidator;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.StandbyTransition;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.TechnicalWorkflowModule;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;

public class ConnectModulesAsStandbyTransitionAction extends AbstractToolsetAction {

  private DrawSurface drawSurface;
  private TechnicalWorkflowModule from;
  private TechnicalWorkflowModule to;

  public ConnectModulesAsStandbyTransitionAction(DrawSurface drawSurface, TechnicalWorkflowModule from, TechnicalWorkflowModule to) {
    super();
    this.drawSurface = drawSurface;
    this.from = from;
    this.to = to;
    setName(getLangString("StandbyConnect"));
  }

  @Override
  public void perform(ActionEvent e) throws VelnonexException {
    // A null surface, source or target makes perform do nothing.
    if (drawSurface != null && from != null && to != null) {

      StandbyTransition tran = new StandbyTransition(from, to);
      // The transition is drawn only after the validator for this surface accepts it; otherwise it
      // is discarded.
      if (new TWFConnectionLineValidator(drawSurface).canAddConnectionLine(tran)) {
        drawSurface.addDrawElement(tran, null, true);
      }
    }

  }
}
