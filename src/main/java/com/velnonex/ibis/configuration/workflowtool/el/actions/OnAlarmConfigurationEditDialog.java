/*
 * Edit dialog for an OnAlarm element that reuses the wait-settings edit dialog, passing every
 * constructor argument straight through and replacing only the title and description texts with
 * OnAlarm language strings.
 */
package com.velnonex.ibis.configuration.workflowtool.el.actions;

import com.velnonex.ibis.plugins.wait.IBISWaitSettingsEditDialog;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.schema.WorkflowSchemas;
import com.velnonex.ibis.utils.workflow.variable.VariableDefinitions;

import java.awt.Component;

public class OnAlarmConfigurationEditDialog extends IBISWaitSettingsEditDialog {

   public OnAlarmConfigurationEditDialog(Component parent, MapProperty settings, I_Workflow workflow,
                              VariableDefinitions variableDefinitions,
                              WorkflowSchemas workflowSchemas) {
      super(parent, settings, workflow, variableDefinitions, workflowSchemas);
   }

   @Override
   protected String getDialogTitle() {
      // Same title key as the OnAlarm view dialog; only the description keys differ.
      return getLangString("el.onAlarm.settings.dialog.title");
   }

   @Override
   protected String getDialogDescription() {
      return getLangString("el.onAlarm.settings.dialog.edit.description");
   }
}
