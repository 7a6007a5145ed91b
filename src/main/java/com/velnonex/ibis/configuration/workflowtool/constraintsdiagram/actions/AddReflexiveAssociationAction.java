package com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.actions;

import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.ConstraintsDiagramDrawSurface;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.shapes.ClassDrawElement;

/**
 * Adds/Creates an association between a shape and itself.
 */
public class AddReflexiveAssociationAction extends CreateAssociationConnectionLineAction {

  private static final long serialVersionUID = 1L;

  /**
   * @param drawSurface diagram
   * @param classDrawElement class
   * @param umlAssociationType type of association
   */
  public AddReflexiveAssociationAction(
      ConstraintsDiagramDrawSurface drawSurface,
      ClassDrawElement classDrawElement,
      String umlAssociationType) {
    // The same class element is passed as both source and target, so the association starts and
    // ends on it.
    super(drawSurface, umlAssociationType, classDrawElement, classDrawElement);
  }

}
