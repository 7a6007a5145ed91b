/*
 * A toolset action that joins a stored source and target element with a generalization line when
 * performed. It builds one GeneralizationConnectionLine and, depending on whether the surface has
 * an XSD mapping, either passes it to an XsdBitRelationshipCreator or adds it to the surface
 * directly.
 */
package com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.actions;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.ConstraintsDiagramDrawSurface;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.schema.relationships.XsdBitRelationshipCreator;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.shapes.GeneralizationConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;

public class CreateGeneralizationConnectionLineAction extends AbstractToolsetAction
{
   private ConstraintsDiagramDrawSurface drawSurface;
   private DrawElement sourceDrawElement;
   private DrawElement targetDrawElement;

   public CreateGeneralizationConnectionLineAction(ConstraintsDiagramDrawSurface drawSurface, DrawElement sourceDrawElement, DrawElement targetDrawElement)
   {
      this.drawSurface = drawSurface;
      this.sourceDrawElement = sourceDrawElement;
      this.targetDrawElement = targetDrawElement;
      setName(getLangString("ConnectAsGeneralization"));
   }

   @Override
   public void perform(ActionEvent e) throws VelnonexException
   {
      // If any of the three collaborators is missing, the action does nothing; no line is built
      // and no exception is thrown.
      if (drawSurface == null || sourceDrawElement == null || targetDrawElement == null)
      {
         return;
      }

      GeneralizationConnectionLine connectionLine = new GeneralizationConnectionLine(sourceDrawElement, targetDrawElement);
      // In XSD mode the line is not added here; the creator gets the surface, the line, the kind
      // "generalization" and a null last argument, and does the creation and adding itself.
      if (drawSurface.hasXsdMapping())
      {
         XsdBitRelationshipCreator relationshipCreator = XsdBitRelationshipCreator.createInstance(
               drawSurface,
               connectionLine,
               "generalization",
               null);
         relationshipCreator.createRelationshipAndAddConnectionLine();
      }
      else
      {
         // Without an XSD mapping, the new line goes straight onto the surface.
         drawSurface.addDrawElement(connectionLine, null, true);
      }
   }
}
