/*
 * A dialog for editing a workflow module's caller web service settings that hands all of its
 * content to a settings panel. The constructor creates the panel through the overridable
 * createSettingsPanel and only then builds the dialog. Title, description, first focus component,
 * input pane and validation all come from that panel. A subclass swaps in a different panel by
 * overriding the factory method.
 */
package com.velnonex.ibis.plugins.webservice.workflow;

import com.velnonex.ibis.configuration.module.ModuleData;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.workflowtool.twf.DrawPanelTechnicalWorkflowBase;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.TechnicalWorkflowModule;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.workflow.I_Workflow;

import javax.swing.JComponent;

public class CallerWebServiceSettingsEditDialog extends AbstractDialog
{
   private static final long serialVersionUID = 1L;

   /**
    * Assigned once in the constructor; every delegating override below reads it.
    */
   protected final CallerWebServiceSettingsEditPanel settingsPanel;

   public CallerWebServiceSettingsEditDialog(DrawPanelTechnicalWorkflowBase drawSurface,
                                             I_Workflow workflow,
                                             MapProperty webServiceSettings,
                                             IBISPropertyHandler moduleProperties,
                                             ModuleData moduleData,
                                             TechnicalWorkflowModule wfModule)
   {
      super(drawSurface);
      // This runs inside the constructor, so a subclass override runs before that subclass's own
      // fields are initialized and should rely only on its arguments.
      settingsPanel = createSettingsPanel(drawSurface, workflow, webServiceSettings, moduleProperties, moduleData, wfModule);
      // This comes after the panel is assigned, so the delegating overrides find settingsPanel set
      // while the dialog is built.
      buildDialog();
   }

   protected CallerWebServiceSettingsEditPanel createSettingsPanel(DrawPanelTechnicalWorkflowBase drawSurface,
                                                                   I_Workflow workflow,
                                                                   MapProperty webServiceSettings,
                                                                   IBISPropertyHandler moduleProperties,
                                                                   ModuleData moduleData,
                                                                   TechnicalWorkflowModule wfModule)
   {
      // The six arguments are passed through unchanged, so the panel edits the given settings map
      // and module properties.
      return new CallerWebServiceSettingsEditPanel(drawSurface, workflow, webServiceSettings, moduleProperties, moduleData, wfModule);
   }

   @Override
   protected JComponent getFirstFocusComponent()
   {
      return settingsPanel.getFirstFocusComponent();
   }

   @Override
   protected String getDialogTitle()
   {
      return settingsPanel.getTitle();
   }

   @Override
   protected String getDialogDescription()
   {
      return settingsPanel.getDescription();
   }

   @Override
   protected JComponent createInputPane()
   {
      return settingsPanel;
   }

   @Override
   protected boolean validateDialog()
   {
      // Validation is left entirely to the panel.
      return settingsPanel.validatePanel();
   }

   @Override
   public String getComponentName()
   {
      return "EditCallerWebServiceSettingsDialog";
   }
}
