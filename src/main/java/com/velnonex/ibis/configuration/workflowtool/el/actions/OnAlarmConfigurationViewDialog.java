/*
 * Read-only view dialog for an OnAlarm element built on the wait-settings view dialog; it forwards
 * all constructor arguments unchanged and only supplies OnAlarm title and description texts.
 */
package com.velnonex.ibis.configuration.workflowtool.el.actions;

import com.velnonex.ibis.plugins.wait.IBISWaitSettingsViewDialog;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.schema.WorkflowSchemas;
import com.velnonex.ibis.utils.workflow.variable.VariableDefinitions;

import java.awt.Component;

public class OnAlarmConfigurationViewDialog extends IBISWaitSettingsViewDialog {
   public OnAlarmConfigurationViewDialog(Component parent,
                              MapProperty settings,
                              I_Workflow workflow,
                              VariableDefinitions variableDefinitions,
                              WorkflowSchemas workflowSchemas) {
      super(parent, settings, workflow, variableDefinitions, workflowSchemas);
   }

   @Override
   protected String getDialogTitle() {
      return getLangString("el.onAlarm.settings.dialog.title");
   }

   @Override
   protected String getDialogDescription() {
      // Uses the view-specific description key, while the title key is the one the edit dialog
      // uses too.
      return getLangString("el.onAlarm.settings.dialog.view.description");
   }
}
