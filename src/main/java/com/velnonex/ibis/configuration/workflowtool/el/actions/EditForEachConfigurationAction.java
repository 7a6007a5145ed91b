package com.velnonex.ibis.configuration.workflowtool.el.actions;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.designer.undoredo.UndoableModulePropertiesEdit;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.ForEach;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.ForEachChild;
import com.velnonex.ibis.configuration.workflowtool.twf.DrawPanelTechnicalWorkflowBase;
import com.velnonex.ibis.configuration.workflowtool.twf.TechnicalWorkflowDrawElementValue;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.variable.CombinedScopeVariableDefinitions;

import java.awt.event.ActionEvent;

/**
 * This action allows the user to edit the configuration of a
 * {@link ForEach}.
 */
public class EditForEachConfigurationAction extends AbstractToolsetAction {

   /** The tracer */
   private static IBISTracer Tracer = IBISTracer.getTracer(EditForEachConfigurationAction.class);
   /** keeps the drawsurface */
   private DrawPanelTechnicalWorkflowBase drawSurface;
   /** keeps the connection line */
   private ConnectionLine selectedConnectionLine;
   /** keeps the forEachChild */
   private ForEachChild forEachChild;

   /**
    * This constructor keeps a reference to the drawsurface and the
    * {@link ConnectionLine} whose source is the {@link ForEachChild} to edit.
    * 
    * @param drawSurface
    *           the drawsurface where the
    *           {@link EditForEachConfigurationAction} started
    * @param connectionLine
    *           the {@link ConnectionLine} starting at the {@link ForEachChild}
    */
   public EditForEachConfigurationAction(DrawPanelTechnicalWorkflowBase drawSurface, ConnectionLine connectionLine) {
      // The source is cast to ForEachChild, so the line must start at a for-each child. A null
      // connectionLine throws a NullPointerException.
      this.drawSurface = drawSurface;
      this.selectedConnectionLine = connectionLine;
      this.forEachChild = (ForEachChild) this.selectedConnectionLine.getSource();
      this.setName(getLangString("el.foreach.settings.menuentry.edit"));
   }

   /**
    * This constructor keeps a reference to the drawsurface and the
    * {@link ForEachChild} which should be edited.
    * 
    * @param drawSurface
    *           the drawsurface where the {@link EditForEachConfigurationAction}
    *           started
    * @param forEachChild
    *           the {@link ForEachChild} of the {@link ForEach} to edit
    */
   public EditForEachConfigurationAction(DrawPanelTechnicalWorkflowBase drawSurface, ForEachChild forEachChild) {
      // selectedConnectionLine stays null here; perform never reads it.
      this.drawSurface = drawSurface;
      this.forEachChild = forEachChild;
      this.setName(getLangString("el.foreach.settings.menuentry.edit"));
   }

   /*
    * (non-Javadoc)
    * 
    * @see
    * com.velnonex.ibis.configuration.ui.AbstractToolsetAction#perform(java.awt
    * .event.ActionEvent)
    */
   @Override
   public void perform(ActionEvent event) throws VelnonexException {
      // If either reference is null, no dialog opens and the call only logs and returns.
      if (this.drawSurface != null && this.forEachChild != null) {
         ForEach forEachDrawElement = this.forEachChild.getParent();
         TechnicalWorkflowDrawElementValue forEachDrawElementValue = (TechnicalWorkflowDrawElementValue) forEachDrawElement
               .getDrawElementValue();

         // The dialog edits a copy, so cancelling leaves the element's stored properties
         // unchanged.
         IBISPropertyHandler forEachPropertyHandler = new IBISPropertyHandler(forEachDrawElementValue.getProperties().copy());

         I_Workflow currentWorkflow = drawSurface.getCurrentWorkflowTreeNode().getWorkflow();
         // The variable definitions are scoped to the ForEach element for use in the dialog.
         CombinedScopeVariableDefinitions currentVariableDefinitions = new CombinedScopeVariableDefinitions(currentWorkflow, drawSurface, forEachDrawElement);
         ForEachConfigurationEditDialog dialog = new ForEachConfigurationEditDialog(this.drawSurface, forEachDrawElement, forEachDrawElementValue, forEachPropertyHandler, currentVariableDefinitions);
         /* Some settings for the ForEachConfigurationEditDialog */
         dialog.setSize(600, 395);
         dialog.setLocationRelativeTo(dialog.getOwner());
         // isCanceled is read next, so this call has to return only after the dialog is closed.
         dialog.saveAndShowFrame();
         /* Check if the dialog was canceled! */
         if (!dialog.isCanceled()) {

            // Old values are kept before the properties change, so the undo step can restore them.
            UndoableModulePropertiesEdit undoableEdit = new UndoableModulePropertiesEdit(this.drawSurface);
            undoableEdit.keepOldDrawElementValues(new DrawElement[] { forEachDrawElement });

            // Clearing first keeps keys removed in the dialog from surviving.
            forEachDrawElementValue.getProperties().clear();
            forEachDrawElementValue.getProperties().setProperties(dialog.getPropertyHandler().toMapProperty());
            drawSurface.getModel().update(forEachDrawElement);

            undoableEdit.keepNewDrawElementValues(new DrawElement[] { forEachDrawElement });
            ObservationManager.notifySync("WORKFLOW_UNDOREDO_ADD", undoableEdit);
            // The whole surface is repainted, not just the element.
            drawSurface.repaintDrawSurface();

            // The diagram is saved after every accepted edit. Cancelling neither saves nor records
            // an undo step.
            ObservationManager.notifySync("SAVE_CURRENT_DIAGRAM");

         }
      } else {
         Tracer.info("One of the following values is null. drawSurface=" + this.drawSurface + ", forEachChild =" + this.forEachChild);
         return;
      }

   }
}
