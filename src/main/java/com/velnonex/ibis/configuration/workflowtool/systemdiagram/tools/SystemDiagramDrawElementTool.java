/*
 * Places a newly chosen element on a system diagram in edit mode. When the gesture started on a
 * connection line, it first tries to split that line and insert the element there. If that is not
 * the case, or the split returns null, the element is added at the model point instead.
 */
package com.velnonex.ibis.configuration.workflowtool.systemdiagram.tools;

import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.AbstractDrawElementTool;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.SystemDiagramEdit;

import java.awt.Point;

public class SystemDiagramDrawElementTool extends AbstractDrawElementTool
{

  /**
   * The element identifier and sub-identifier are passed on to the base tool unchanged.
   */
  public SystemDiagramDrawElementTool(String drawElementIdentifier, String drawElementSubIdentifier)
  {
    super(drawElementIdentifier, drawElementSubIdentifier);
  }

  @Override
  public void addDrawElementToDrawSurface(final DrawSurface drawSurface, Point modelPoint, String identifier, String subIdentifier, DrawElement initiatedOnDrawElement)
  {
    // The surface must be a SystemDiagramEdit, or this cast throws ClassCastException.
    SystemDiagramEdit systemDiagramEdit = (SystemDiagramEdit)drawSurface;
    
    boolean dropAccepted = false;
    if (!dropAccepted && initiatedOnDrawElement instanceof ConnectionLine)
    {
      // A non-null result from the splitter means the element was inserted into the line, so the
      // free placement below is skipped.
      dropAccepted = systemDiagramEdit.getConnectionLineSplitter().tryToSplitConnectionLineAndInsertNewDrawElement(modelPoint, (ConnectionLine)initiatedOnDrawElement, identifier, subIdentifier, null) != null;
    }
  
    if (!dropAccepted)
    {
      // The fallback for drops that are not on a line or whose split failed.
      dropAccepted = systemDiagramEdit.addDrawElement(modelPoint, false, identifier, subIdentifier, null, true, null, true) != null;
    }
  }

}
