/*
 * Places a new element on a constraints diagram at the given model point by handing the request to
 * ConstraintsDiagramEdit.addDrawElement, while the base tool supplies the identifiers and the
 * triggering element.
 */
package com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.tools;

import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.ConstraintsDiagramEdit;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.AbstractDrawElementTool;

import java.awt.Point;

public class ConstraintsDrawElementTool extends AbstractDrawElementTool
{

  public ConstraintsDrawElementTool (final String drawElementIdentifier, final String drawElementSubIdentifier)
  {
    super (drawElementIdentifier, drawElementSubIdentifier);
  }

  @Override
  public void addDrawElementToDrawSurface (final DrawSurface drawSurface, final Point modelPoint, final String identifier, final String subIdentifier, final DrawElement initiatedOnDrawElement)
  {
    // The cast requires the surface to be a ConstraintsDiagramEdit. Only the point, the identifier
    // and the initiating element are passed on; subIdentifier is not forwarded to addDrawElement.
    ConstraintsDiagramEdit constraintsDiagramEdit = (ConstraintsDiagramEdit) drawSurface;
    constraintsDiagramEdit.addDrawElement (modelPoint, identifier, initiatedOnDrawElement);
  }

}
