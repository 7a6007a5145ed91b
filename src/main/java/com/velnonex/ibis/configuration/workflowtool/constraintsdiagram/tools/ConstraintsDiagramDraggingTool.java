/*
 * Dragging tool for constraints diagrams; the constructor only calls DraggingTool's default
 * constructor and adds no behaviour.
 */
package com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.tools;

import com.velnonex.ibis.configuration.workflowtool.designer.tools.DraggingTool;

public class ConstraintsDiagramDraggingTool extends DraggingTool
{

  public ConstraintsDiagramDraggingTool ()
  {
    super ();
  }

}
