/*
 * Lets the user edit the UML association behind an association connection line in a dialog, and
 * records the change for undo. perform snapshots the line's value before the dialog opens and
 * again after a confirmed edit, then posts that pair as one undo step. After that it repaints,
 * updates the model and pushes the comment to the comment view. Surfaces with an XSD mapping are
 * ignored, and a canceled dialog leaves the value and the undo history unchanged.
 */
package com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.actions;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.ConstraintsDiagramDrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.ConstraintsDiagramDrawSurface;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.dialogs.AssociationEditDialog;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.shapes.AssociationConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.uml.UMLAssociation;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;

public class EditAssociationAction extends AbstractToolsetAction
{

   private final ConstraintsDiagramDrawSurface drawSurface;
   private final AssociationConnectionLine associationConnectionLine;

   public EditAssociationAction(DrawSurface drawSurface, AssociationConnectionLine associationConnectionLine)
   {
      // The cast makes the constructor throw ClassCastException for any other DrawSurface type; a
      // null surface passes the cast and is caught later in perform.
      this.drawSurface = (ConstraintsDiagramDrawSurface)drawSurface;
      this.associationConnectionLine = associationConnectionLine;
      this.setName(getLangString("BusinessWorkflowContextMenuEditModule"));
   }

   @Override
   public void perform(ActionEvent event) throws VelnonexException
   {
      if (drawSurface == null || associationConnectionLine == null)
         return;

      if (drawSurface.hasXsdMapping())
      {
         // not supported in XSD mode
         return;
      }

      final ConstraintsDiagramDrawElementValue drawElementValue = (ConstraintsDiagramDrawElementValue)associationConnectionLine.getDrawElementValue();
      UMLAssociation association = (UMLAssociation)drawElementValue.getUMLElement();
      // A line with no UML element yet gets a new association built from its value and attached to
      // it, so the dialog always has an association to edit.
      if (association == null)
      {
         association = new UMLAssociation(drawElementValue);
         drawElementValue.setUMLElement(association);
      }

      final UndoableConstraintsModuleSettingsEdit undoableEdit = new UndoableConstraintsModuleSettingsEdit(drawSurface);
      // The old values must be captured before the dialog runs, because the confirmed branch
      // writes the association back into this same value object.
      undoableEdit.keepOldDrawElementValues(new DrawElement[] {associationConnectionLine});

      AssociationEditDialog dialog = new AssociationEditDialog(drawSurface, association);
      dialog.pack();
      dialog.setLocationRelativeTo(dialog.getOwner());
      dialog.setVisible(true);

      if (!dialog.isCanceled())
      {
         // The edited association is copied into the value and reassigned to the line before the
         // after-snapshot is taken, so that snapshot holds the confirmed state.
         association.setValuesTo(drawElementValue);
         associationConnectionLine.setDrawElementValue(drawElementValue);
         
         // Undo and redo switch between this snapshot and the one taken before the dialog.
         undoableEdit.keepNewDrawElementValues(new DrawElement[] {associationConnectionLine});
         
         ObservationManager.notifySync("WORKFLOW_UNDOREDO_ADD", undoableEdit);

         drawSurface.repaintRegion(null);
         drawSurface.repaintDrawSurface();
         drawSurface.getModel().update(associationConnectionLine);
         
         // Refreshes the comment view with the element's comment in the surface's current
         // language.
         ObservationManager.notifySync("commentview_set", drawElementValue.getComment().getText(drawSurface.getLanguage()));
      }
   }

}
