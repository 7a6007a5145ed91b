/*
 * Removes the partner management settings from a communication cloud once the user confirms.
 * perform first snapshots the cloud's current value into an undo edit and then asks a yes/no
 * question. On yes it strips the settings from that value, writes the value back and records the
 * new state. It then posts the edit synchronously to the undo history. Finally it detaches the
 * cloud's workflow link from both the cloud's anchored children and the surface model, repaints,
 * and updates the model with the cloud.
 */
package com.velnonex.ibis.configuration.workflowtool.systemdiagram.actions;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.designer.undoredo.UndoableModuleSettingsEdit;
import com.velnonex.ibis.configuration.workflowtool.links.shapes.WorkflowLink;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.SystemDiagramDrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.partnermanagement.model.PartnerManagementSettings;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.shapes.CommunicationCloud;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;
import javax.swing.JOptionPane;

/**
 * action for deleting the settings from the partnermanagement
 */
public class DeletePartnerManagementSettingsAction extends AbstractToolsetAction {

   private static IBISTracer Tracer = IBISTracer.getTracer(DeletePartnerManagementSettingsAction.class);

   private DrawSurface drawSurface = null;
   private CommunicationCloud communicationCloud = null;

   /**
    * @param drawSurface
    * @param partnerElement
    */
   public DeletePartnerManagementSettingsAction(DrawSurface drawSurface, CommunicationCloud partnerElement) {
      this.drawSurface = drawSurface;
      communicationCloud = partnerElement;

      setName(getLangString("SystemDiagram.partnermanagement.delete.menu"));
   }

   /* (non-Javadoc)
    * @see com.velnonex.ibis.configuration.ui.AbstractToolsetAction#perform(java.awt.event.ActionEvent)
    */
   @Override
   public void perform(ActionEvent e) throws VelnonexException {
      // The old value is captured before the question and before removeSettings runs, so the undo
      // edit holds the state that existed before anything changed.
      UndoableModuleSettingsEdit undoableEdit = new UndoableModuleSettingsEdit(drawSurface);
      undoableEdit.keepOldDrawElementValues(new DrawElement[] { communicationCloud });

      SystemDiagramDrawElementValue drawElementValue = (SystemDiagramDrawElementValue) communicationCloud.getDrawElementValue();

      int answer = IBISMessage.getInstance().showQuestion(drawSurface,
            getLangString("SystemDiagram.partnermanagement.delete.question"));
      // Only a yes answer goes ahead; any other answer leaves the settings, the link and the undo
      // history untouched.
      if (JOptionPane.YES_OPTION == answer) {
         PartnerManagementSettings.removeSettings(drawElementValue);

         // The same value object that removeSettings was given is set back on the cloud, and
         // keepNewDrawElementValues below records this as the redo state.
         communicationCloud.setDrawElementValue(drawElementValue);

         undoableEdit.keepNewDrawElementValues(new DrawElement[] { communicationCloud });
         // The edit was given only the cloud as its elements, and it is posted before the link
         // removal below takes place.
         ObservationManager.notifySync("WORKFLOW_UNDOREDO_ADD", undoableEdit);

         //remove existing link.
         WorkflowLink workflowLink = communicationCloud.getAnchoredChildren().getWorkflowLink();
         // The link is taken out of the cloud's anchored children and then out of the model, so
         // neither the parent nor the model keeps it.
         communicationCloud.getAnchoredChildren().removeChild(workflowLink);
         drawSurface.getModel().remove(workflowLink);

         //notify to change the drawsurface.
         drawSurface.repaintRegion(null);
         drawSurface.repaintDrawSurface();

         // The cloud is updated in the model last, after the link is gone and the surface has been
         // repainted.
         drawSurface.getModel().update(communicationCloud);
      }
   }
}
