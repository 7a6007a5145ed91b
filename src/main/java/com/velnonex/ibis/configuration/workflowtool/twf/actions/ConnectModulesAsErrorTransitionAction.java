/*
 * Adds an error transition between two technical workflow modules on a draw surface when the
 * toolset action fires. The constructor captures the surface and both endpoints. perform adds the
 * transition only if the connection line validator accepts it.
 */
package com.velnonex.ibis.configuration.workflowtool.twf.actions;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.twf.TWFConnectionLineValidator;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.ErrorTransition;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.TechnicalWorkflowModule;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;

/**
 * Action for connecting two modules with an error transition in the technical workflow editor
 * 
 */
public class ConnectModulesAsErrorTransitionAction extends AbstractToolsetAction {

  private DrawSurface drawSurface;
  private TechnicalWorkflowModule from;
  private TechnicalWorkflowModule to;

  public ConnectModulesAsErrorTransitionAction(DrawSurface drawSurface, TechnicalWorkflowModule from, TechnicalWorkflowModule to) {
    super();
    this.drawSurface = drawSurface;
    this.from = from;
    this.to = to;
    setName(getLangString("ErrorConnect"));
  }

  @Override
  public void perform(ActionEvent e) throws VelnonexException {

    // If any of the three captured references is null, the action does nothing and no transition
    // is built.
    if (drawSurface != null && from != null && to != null) {

      ErrorTransition tran = new ErrorTransition(from, to);
      // A new validator is created for the current surface each time; a rejected transition is
      // dropped without being drawn.
      if (new TWFConnectionLineValidator(drawSurface).canAddConnectionLine(tran)) {
        drawSurface.addDrawElement(tran, null, true);
      }
    }

  }

}
