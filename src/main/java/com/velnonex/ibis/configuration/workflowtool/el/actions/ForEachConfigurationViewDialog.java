package com.velnonex.ibis.configuration.workflowtool.el.actions;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.dialog.DialogButtonsPanel;
import com.velnonex.ibis.configuration.ui.frame.AbstractFrame;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.twf.DrawPanelTechnicalWorkflowBase;
import com.velnonex.ibis.configuration.workflowtool.twf.TechnicalWorkflowDrawElementValue;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.workflow.variable.VariableDefinitions;

import javax.swing.JComponent;

/**
 * Read-only variant of the edit dialog. It has the same fields and loaded values, but all inputs
 * are disabled and there is a single button.
 */
public class ForEachConfigurationViewDialog extends ForEachConfigurationEditDialog {

   /**
    * Creates a new instance of a ForEachConfigurationViewDialog
    *
    * @param drawSurface a reference to the draw surface this action belongs to.
    * @param selectedElement the drawelement on which the action is performed.
    * @param drawElementValue the value of the drawelement on which the action is performed.
    * @param forEachPropertyHandler contains all properties that are set for the ForEach and which
    * are described in the xml.
    * @param variableDefinitions Contains all variables the ForEach has access to.
    */
   public ForEachConfigurationViewDialog(DrawPanelTechnicalWorkflowBase drawSurface,
                     DrawElement selectedElement,
                     TechnicalWorkflowDrawElementValue drawElementValue,
                     IBISPropertyHandler forEachPropertyHandler,
                     VariableDefinitions variableDefinitions) {
      super(drawSurface, selectedElement, drawElementValue, forEachPropertyHandler, variableDefinitions);

      // Disable all inputs, because this is an info dialog
      setEnableComponents(getInputPane(), false);
   }

   @Override
   protected String getDialogTitle() {
      return getLangString("el.foreach.settings.dialog.view.title");
   }

   @Override
   protected String getDialogDescription() {
      return null;
   }

   /**
    * The cancel button is relabelled Ok and given a submit icon below.
    */
   @Override
   protected String getCancelButtonLabelKey() {
      return "Ok";
   }

   @Override
   protected String getCancelButtonLabelMnemonicKey() {
      return "Ok_MNEMONIC";
   }

   @Override
   protected String getCancelButtonImageIconName() {
      return "16x16/colored/submit_16.png";
   }

   @Override
   protected JComponent createButtonPane() {
      // Only a cancel action is created. The label, mnemonic and icon overrides above make it look
      // like an Ok button.
      cancelAction = new AbstractFrame.CancelAction();

      cancelButton = IBISComponentFactory.createButton(cancelAction).withName("Cancel");

      return new DialogButtonsPanel(cancelButton);
   }
}
