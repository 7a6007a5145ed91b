/*
 * Builds a menu action that joins two diagram elements. The constructor stores the surface and
 * both endpoints and sets a localized name. perform later creates a single SDConnectionLine from
 * source to target and adds it to the surface.
 */
package com.velnonex.ibis.configuration.workflowtool.systemdiagram.actions;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.shapes.SDConnectionLine;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;

public class ConnectSDElementsAction extends AbstractToolsetAction {

   /**
    * These three references are set only in the constructor and read in perform; perform makes no
    * other use of the action's state.
    */
   private DrawSurface drawSurface = null;
   private DrawElement sourceDrawElement = null;
   private DrawElement targetDrawElement = null;

   /**
    * @param drawSurface
    * @param sourceDrawElement
    * @param targetDrawElement
    */
   public ConnectSDElementsAction(DrawSurface drawSurface, DrawElement sourceDrawElement, DrawElement targetDrawElement) {
      this.drawSurface = drawSurface;
      this.sourceDrawElement = sourceDrawElement;
      this.targetDrawElement = targetDrawElement;
      setName(getLangString("Connect"));
   }

   @Override
   public void perform(ActionEvent e) throws VelnonexException {
      SDConnectionLine sdConnectionLine = null;

      // If the surface or either endpoint is null, perform adds nothing and returns without an
      // error, so an incompletely built action is a silent no-op.
      if ((drawSurface != null) && (sourceDrawElement != null) && (targetDrawElement != null)) {
         //create a connection line for both source and target drawelements.
         sdConnectionLine = new SDConnectionLine(sourceDrawElement, targetDrawElement);
         //add it to the drawsurface.
         drawSurface.addDrawElement(sdConnectionLine, null, true);
      }
   }
}
