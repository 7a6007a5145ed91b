/*
 * Opens a dialog to edit a communication cloud's partner management settings and applies the
 * result with undo support. perform first asks observers to save the current diagram and captures
 * the cloud's old value in an undo edit. It then builds a PartnerManagementSettings from that
 * value for the dialog. The result is read right after setVisible, so the code relies on the
 * dialog blocking until it closes. Unless the dialog was canceled, the settings are saved into the
 * value, the edit is posted, a workflow link is added if the cloud has none, and the model is
 * updated.
 */
package com.velnonex.ibis.configuration.workflowtool.systemdiagram.actions;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.designer.undoredo.UndoableModuleSettingsEdit;
import com.velnonex.ibis.configuration.workflowtool.links.shapes.WorkflowLink;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.SystemDiagramDrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.converter.SystemDiagramToDrawModelConverter;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.partnermanagement.EditPartnerManagementSettingsDialog;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.partnermanagement.model.PartnerManagementSettings;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.shapes.CommunicationCloud;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.Dimension;
import java.awt.event.ActionEvent;

/**
 * action for editing the settings from the partnermanagement
 */
public class EditPartnerManagementSettingsAction extends AbstractToolsetAction {

   private DrawSurface drawSurface = null;
   private CommunicationCloud communicationCloud = null;

   /**
    * @param drawSurface
    * @param partnerElement
    */
   public EditPartnerManagementSettingsAction(DrawSurface drawSurface, CommunicationCloud partnerElement) {
      this.drawSurface = drawSurface;
      communicationCloud = partnerElement;

      setName(getLangString("SystemDiagram.partnermanagement.edit.menu"));
   }

   @Override
   public void perform(ActionEvent e) throws VelnonexException {
      // The notification is synchronous, so observers of this event finish before the old value is
      // captured below.
      ObservationManager.notifySync("SAVE_CURRENT_DIAGRAM");

      UndoableModuleSettingsEdit undoableEdit = new UndoableModuleSettingsEdit(drawSurface);
      undoableEdit.keepOldDrawElementValues(new DrawElement[] { communicationCloud });

      SystemDiagramDrawElementValue drawElementValue = (SystemDiagramDrawElementValue) communicationCloud.getDrawElementValue();
      // Changes made in the dialog reach the cloud's value only through saveTo below, which runs
      // only when the dialog was not canceled.
      PartnerManagementSettings partnerManagementSettings = new PartnerManagementSettings(drawElementValue);
      EditPartnerManagementSettingsDialog dialog = new EditPartnerManagementSettingsDialog(drawSurface, partnerManagementSettings);
      // The dialog gets a fixed size of 850 by 750 and is placed relative to its owner, the draw
      // surface passed in.
      dialog.setSize(new Dimension(850, 750));
      dialog.setLocationRelativeToOwner();
      dialog.setVisible(true);

      if (!dialog.isCanceled()) {
         partnerManagementSettings.saveTo(drawElementValue);

         undoableEdit.keepNewDrawElementValues(new DrawElement[] { communicationCloud });
         ObservationManager.notifySync("WORKFLOW_UNDOREDO_ADD", undoableEdit);

         // A link is built from the saved value only when the cloud has none yet, so editing an
         // already linked cloud does not add a second link.
         if (communicationCloud.getAnchoredChildren().getWorkflowLink() == null) {
            WorkflowLink addWorkflowLink = SystemDiagramToDrawModelConverter.addTWFWorkflowLink(drawSurface.getModel(),
                  communicationCloud, drawElementValue);
            drawSurface.getModel().update(addWorkflowLink);
         }

         // The cloud is updated last, after any new link already exists in the model.
         drawSurface.getModel().update(communicationCloud);
      }
   }
}
