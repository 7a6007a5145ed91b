/*
 * Places a newly dropped element on an organigram surface. If the drop began on a connection line,
 * the tool first asks the surface's connection line splitter to cut that line and insert the
 * element there. Otherwise, or when the split returns null, it adds the element at the model point
 * instead.
 */
package com.velnonex.ibis.configuration.workflowtool.organigram.tools;

import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.AbstractDrawElementTool;
import com.velnonex.ibis.configuration.workflowtool.organigram.OrganigramEdit;

import java.awt.Point;

public class OrganigramDrawElementTool extends AbstractDrawElementTool
{

   /**
    * The two identifiers are handed to the base tool unchanged.
    */
   public OrganigramDrawElementTool(String drawElementIdentifier, String drawElementSubIdentifier)
   {
      super(drawElementIdentifier, drawElementSubIdentifier);
   }

   @Override
   public void addDrawElementToDrawSurface(DrawSurface drawSurface, Point modelPoint,
      String identifier, String subIdentifier, DrawElement initiatedOnDrawElement)
   {
      // The surface must be an OrganigramEdit, or this cast throws ClassCastException.
      OrganigramEdit organigramEdit = ((OrganigramEdit)drawSurface);

      boolean dropAccepted = false;

      // dropAccepted starts false, so only the ConnectionLine test decides here; a non-null result
      // from the splitter counts as success.
      if (!dropAccepted
         && initiatedOnDrawElement instanceof ConnectionLine)
      {
         dropAccepted = (organigramEdit.getConnectionLineSplitter().tryToSplitConnectionLineAndInsertNewDrawElement(modelPoint, (ConnectionLine)initiatedOnDrawElement, identifier, subIdentifier, null) != null);
      }

      // Reached when no split was tried, or when the split returned null; a non-null result from
      // addDrawElement marks the drop as accepted.
      if (!dropAccepted)
         dropAccepted = (organigramEdit.addDrawElement(modelPoint, false, identifier, subIdentifier, null, true, null, true) != null);
   }

}
