/*
 * Opens a class edit dialog for a class element on a constraints diagram and picks one of two
 * editing paths by whether the surface has an XSD mapping. The plain path creates a UML class if
 * one is missing and may apply default metadata. It then snapshots the element for undo, runs
 * ClassEditDialog and writes the class and metadata back. The XSD path checks the element, runs
 * EditXsdUMLClassDialog and takes its undo edit from the dialog. Both paths then post the edit,
 * repaint, update the model, refresh the comment view and return whether the dialog was confirmed.
 */
package com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.actions;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.IconConstants;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.ConstraintsDiagramDrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.ConstraintsDiagramDrawSurface;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.dialogs.ClassEditDialog;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.dialogs.EditXsdUMLClassDialog;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.dialogs.TypesAggregator;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.schema.uml.BaseXsdUMLClass;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.shapes.ClassDrawElement;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.uml.UMLClass;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.designer.undoredo.UndoableCompoundEdit;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.MetadataManagerHelper;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.workflow.I_Workflow;

import java.awt.event.ActionEvent;
import java.util.Vector;

import javax.swing.undo.UndoableEdit;

public class EditClassAction extends AbstractToolsetAction
{

   private static final long serialVersionUID = 1L;
   
   private static final IBISTracer Tracer = IBISTracer.getTracer(EditClassAction.class);

   private ConstraintsDiagramDrawSurface drawSurface;
   private DrawElement drawElement;
   

   public EditClassAction(DrawSurface drawSurface, DrawElement drawElement)
   {
      // The cast means only a ConstraintsDiagramDrawSurface can be passed; any other surface type
      // throws ClassCastException here.
      this.drawSurface = (ConstraintsDiagramDrawSurface)drawSurface;
      this.drawElement = drawElement;
      this.setName(getLangString("BusinessWorkflowContextMenuEditModule"));
      
      this.setIcon(ImageServer.getInstance().getImageIcon(IconConstants.CONTEXT_MENU_EDIT));
   }

   @Override
   public void perform(ActionEvent event) throws VelnonexException
   {
      // A missing surface or element stops the action quietly; perform drops the boolean result of
      // either edit path.
      if (drawSurface == null || drawElement == null)
         return;
      
      if (drawSurface.hasXsdMapping())
      {
         editXsdClass();
      }
      else
      {
         editClass();
      }
   }
   
   /**
    * Opens the edit dialog for the given class element.
    * @param drawSurface the draw surface containing the element
    * @param drawElement the class element to edit
    * @return <code>true</code> if the class was edited and the dialog was confirmed; <code>false</code> otherwise
    */
   public static boolean editClass(ConstraintsDiagramDrawSurface drawSurface, DrawElement drawElement)
   {
      // A temporary action is built only to reuse the private edit paths. Unlike perform, this
      // entry point has no null check, so callers must pass a non-null surface and element.
      EditClassAction clearClassAction = new EditClassAction(drawSurface, drawElement);
      
      if (drawSurface.hasXsdMapping())
      {
         return clearClassAction.editXsdClass();
      }
      else
      {
         return clearClassAction.editClass();
      }
   }

   /**
    * Provides functionality for {@link #editClass(ConstraintsDiagramDrawSurface, DrawElement)}.
    * @return  <code>true</code> if the class was edited and the dialog was confirmed; <code>false</code> otherwise
    */
   private boolean editClass()
   {
      final ConstraintsDiagramDrawElementValue drawElementValue = (ConstraintsDiagramDrawElementValue)drawElement.getDrawElementValue();

      UMLClass resourceClass = (UMLClass)drawElementValue.getUMLElement();
      // A missing UML element is replaced by a new class built from the value and attached, just
      // as for associations.
      if (resourceClass == null)
      {
         resourceClass = new UMLClass(drawElementValue);
         drawElementValue.setUMLElement(resourceClass);
      }
      
      // The workflow comes from the current tree node when there is one; with no node, the
      // default-metadata step below is skipped.
      I_Workflow user = drawSurface.getCurrentWorkflowTreeNode() != null ? drawSurface.getCurrentWorkflowTreeNode().getWorkflow() : null;
      // The copy is taken before defaults are applied, so the dialog gets the metadata as it was
      // before this edit began.
      MapProperty originalMetadata = drawElementValue.getMetadata().copy();
      // Defaults are applied only when the workflow version is exactly "head"; any other version,
      // or a null version, skips them.
      if (user != null && "head".equals(user.getVersion()))
      {
         MetadataManagerHelper.applyDefaultMetadata(drawElement, drawElementValue, originalMetadata);
      }
      
      // The single settings edit is wrapped in a compound edit so it is posted as one undoable
      // unit.
      UndoableCompoundEdit undoableCompoundEdit = new UndoableCompoundEdit();
      UndoableConstraintsModuleSettingsEdit undoableEdit = new UndoableConstraintsModuleSettingsEdit(drawSurface);
      // The before-snapshot must come before the dialog, because the confirmed branch changes this
      // same value object.
      undoableEdit.keepOldDrawElementValues(new DrawElement[] {drawElement});


      // Aggregate all available stereotypes
      Vector<String> allStereotypes = TypesAggregator.getInstance().getAllStereotypes(drawSurface.getModel());
      
      ClassEditDialog dialog = new ClassEditDialog(drawSurface, resourceClass, allStereotypes, originalMetadata, drawElement, drawElementValue);
      dialog.pack();
      dialog.setLocationRelativeTo(dialog.getOwner());
      dialog.setVisible(true);
      
      if (!dialog.isCanceled())
      {
         resourceClass.setValuesTo(drawElementValue);
         
         // Clearing first means the stored metadata ends up holding only what the dialog returns,
         // so keys that are not in the dialog's result are not kept.
         drawElementValue.getMetadata().clear();
         drawElementValue.getMetadata().setProperties(dialog.getMetadata());
         
         drawElement.setDrawElementValue(drawElementValue);
         
         undoableEdit.keepNewDrawElementValues(new DrawElement[] {drawElement});
         
         undoableCompoundEdit.addEdit(undoableEdit);
         
         // The compound edit is ended before it is posted, so nothing else can be added to it
         // afterwards.
         undoableCompoundEdit.end();
         ObservationManager.notifySync("WORKFLOW_UNDOREDO_ADD", undoableCompoundEdit);

         drawSurface.repaintRegion(null);
         drawSurface.repaintDrawSurface();
         drawSurface.getModel().update(drawElement);
         
         ObservationManager.notifySync("commentview_set", drawElementValue.getComment().getText(drawSurface.getLanguage()));
         
         return true;
      }
      
      return false;
   }

   /**
    * Provides functionality for {@link #editClass(ConstraintsDiagramDrawSurface, DrawElement)}.
    * @return  <code>true</code> if the class was edited and the dialog was confirmed; <code>false</code> otherwise
    */
   private boolean editXsdClass()
   {
      final ConstraintsDiagramDrawElementValue drawElementValue = (ConstraintsDiagramDrawElementValue)drawElement.getDrawElementValue();
      
      // Unlike the plain path, a missing UML element is not created here; it is logged and the
      // method returns false.
      if (drawElementValue.getUMLElement() == null)
      {
         Tracer.error("class diagram element is null");
         return false;
      }
      // Only BaseXsdUMLClass elements can be edited in XSD mode; any other UML element type is
      // logged and rejected.
      if (!(drawElementValue.getUMLElement() instanceof BaseXsdUMLClass))
      {
         Tracer.error("class diagram element is not a BaseXsdUMLClass");
         return false;
      }
      
      final BaseXsdUMLClass xsdUMLClass = (BaseXsdUMLClass)drawElementValue.getUMLElement();
      // External classes are skipped: the method returns false without logging and without opening
      // a dialog.
      if (xsdUMLClass.isExternal())
      {
         return false;
      }

      // Open dialog
      final EditXsdUMLClassDialog dialog = new EditXsdUMLClassDialog(
            drawSurface,
            drawSurface.getUMLToXsdAdapterContext().getXsdDocument(),
            (ClassDrawElement)drawElement);
      dialog.pack();
      dialog.setLocationRelativeTo(dialog.getOwner());
      dialog.setVisible(true);
      
      // Save drawing
      if (dialog.isCanceled())
      {
         return false;
      }
      
      // In this path the dialog builds the undo edit itself when it saves, so no before or after
      // snapshots are taken here.
      final UndoableEdit undoableEdit = dialog.saveDrawElement();
      
      // Update GUI
      ObservationManager.notifySync("WORKFLOW_UNDOREDO_ADD", undoableEdit);
      drawSurface.repaintRegion(null);
      drawSurface.repaintDrawSurface();
      drawSurface.getModel().update(drawElement);
      // The comment is read from the value object fetched before the dialog opened.
      ObservationManager.notifySync("commentview_set", drawElementValue.getComment().getText(drawSurface.getLanguage()));

      return true;
   }
}
