/*
 * Window listener that acts once, when the adopt-variables dialog is closed. It detaches itself
 * and does nothing if the dialog was canceled. Otherwise it adds the selected input and output
 * variables to the assignment parameters' variable definitions and then resynchronizes the
 * workflow connector mappings. The synchronization runs last so that it sees the added variables.
 */
package com.velnonex.ibis.configuration.workflowtool.assignments.dialogs;

import com.velnonex.ibis.configuration.workflowtool.assignments.WFCInOutVariableMappingsSupport;
import com.velnonex.ibis.utils.workflow.variable.VariableDefinitions;
import com.velnonex.ibis.utils.workflow.variable.WorkflowVariableDefinition;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

/**
 * When the dialog for adopting the variables of a linked workflow is closed with OK, the selected
 * input and output variables that the workflow does not define yet are added to its variables,
 * and the workflow connector's variable mappings are brought in line with them.
 */
class AdoptLinkedWorkflowVariablesDialogCloseListener extends WindowAdapter {

  private final AdoptLinkedWorkflowVariablesDialog dialog;
  private final WFCInOutVariableMappingsSupport wfcInOutVariableMappingsSupport;
  private final EditAssignmentsDialog editAssignmentsDialog;

  AdoptLinkedWorkflowVariablesDialogCloseListener(AdoptLinkedWorkflowVariablesDialog dialog,
      WFCInOutVariableMappingsSupport wfcInOutVariableMappingsSupport, EditAssignmentsDialog editAssignmentsDialog) {
    this.dialog = dialog;
    this.wfcInOutVariableMappingsSupport = wfcInOutVariableMappingsSupport;
    this.editAssignmentsDialog = editAssignmentsDialog;
  }

  @Override
  public void windowClosed(WindowEvent e) {
    // Because the listener removes itself first, a later close of the same dialog no longer
    // reaches it, whether or not that close was canceled.
    dialog.removeWindowListener(this);
    if (dialog.isCanceled()) {
      return;
    }
    VariableDefinitions variables = editAssignmentsDialog.getAssignmentsParams().getVariables();
    List<WorkflowVariableDefinition> selected = new ArrayList<WorkflowVariableDefinition>(dialog.getSelectedInputVariables());
    selected.addAll(dialog.getSelectedOutputVariables());
    for (WorkflowVariableDefinition variable : selected) {
      // A name that is already defined is skipped. An existing definition is therefore never
      // overwritten, and a variable selected both as input and as output is added only once.
      if (!variables.containsVariableDefinition(variable.getName())) {
        // The definition stored is the one returned by copy(), not the dialog's own object.
        variables.put(variable.copy());
      }
    }
    wfcInOutVariableMappingsSupport.synchronizeAssignmentsForWFCInputOutputVariables();
  }
}
