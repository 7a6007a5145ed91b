/*
 * A read-only variant of the caller settings dialog. It reuses the edit dialog's construction but
 * supplies a view panel through the factory override and gives no initial focus component. The
 * button row is replaced with a single cancel action that carries the "Ok" label, mnemonic and a
 * submit icon, so closing the dialog is the only action offered.
 */
package com.velnonex.ibis.plugins.webservice.workflow;

import com.velnonex.ibis.configuration.module.ModuleData;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.dialog.DialogButtonsPanel;
import com.velnonex.ibis.configuration.workflowtool.twf.DrawPanelTechnicalWorkflowBase;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.TechnicalWorkflowModule;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.workflow.I_Workflow;

import javax.swing.JComponent;

public class CallerWebServiceSettingsViewDialog extends CallerWebServiceSettingsEditDialog
{
   private static final long serialVersionUID = 1L;

   public CallerWebServiceSettingsViewDialog(DrawPanelTechnicalWorkflowBase drawSurface,
                                             I_Workflow workflow,
                                             MapProperty webServiceSettings,
                                             IBISPropertyHandler moduleProperties,
                                             ModuleData moduleData,
                                             TechnicalWorkflowModule wfModule)
   {
      super(drawSurface, workflow, webServiceSettings, moduleProperties, moduleData, wfModule);
   }

   @Override
   protected CallerWebServiceSettingsViewPanel createSettingsPanel(DrawPanelTechnicalWorkflowBase drawSurface,
                                                                   I_Workflow workflow,
                                                                   MapProperty webServiceSettings,
                                                                   IBISPropertyHandler moduleProperties,
                                                                   ModuleData moduleData,
                                                                   TechnicalWorkflowModule wfModule)
   {
      // The superclass constructor calls this, so the view panel is what settingsPanel holds for
      // every inherited delegate, such as title, description and validation.
      return new CallerWebServiceSettingsViewPanel(drawSurface, workflow, webServiceSettings, moduleProperties, moduleData, wfModule);
   }

   @Override
   protected JComponent getFirstFocusComponent()
   {
      // No field takes focus, since the view panel disables its inputs.
      return null;
   }

   @Override
   protected String getCancelButtonLabelKey()
   {
      // The cancel button's label, mnemonic and icon keys are switched to the "Ok" ones, so the
      // only button reads as a confirmation while it still runs the cancel action.
      return "Ok";
   }

   @Override
   protected String getCancelButtonLabelMnemonicKey()
   {
      return "Ok_MNEMONIC";
   }

   @Override
   protected String getCancelButtonImageIconName()
   {
      return "16x16/colored/submit_16.png";
   }

   @Override
   protected JComponent createButtonPane()
   {
      // Only the inherited cancel action and button fields are assigned here, and the panel holds
      // that one button.
      cancelAction = new AbstractDialog.CancelAction();
      cancelButton = IBISComponentFactory.createButton(cancelAction).withName("Cancel");
      return new DialogButtonsPanel(cancelButton);
   }

   @Override
   public String getComponentName()
   {
      return "ViewCallerWebServiceSettingsDialog";
   }
}
