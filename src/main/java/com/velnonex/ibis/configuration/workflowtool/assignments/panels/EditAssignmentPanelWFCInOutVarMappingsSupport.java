/*
 * Adapts an EditAssignmentPanel's source and target type selectors to WFC in/out variable
 * mappings, depending on the assignment being shown. The panel calls
 * doBeforePanelChangeInShowAssignment, which undoes any earlier adjustment and then applies the
 * changes for a workflow input variable target, a workflow output variable source, or both. Two
 * flags record which adjustments are applied, so each revert runs only after its matching perform.
 * The four extra panels are built once; the same instances are added to and removed from the
 * shared selectors and are also returned as the panel's on-demand panels.
 */
package com.velnonex.ibis.configuration.workflowtool.assignments.panels;

import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.workflowtool.assignments.panels.from.AssignmentSourcePanel;
import com.velnonex.ibis.configuration.workflowtool.assignments.panels.from.FromWorkflowInputVariableDefaultValuePanel;
import com.velnonex.ibis.configuration.workflowtool.assignments.panels.from.FromWorkflowOutputVariablePanel;
import com.velnonex.ibis.configuration.workflowtool.assignments.panels.to.AssignmentTargetPanel;
import com.velnonex.ibis.configuration.workflowtool.assignments.panels.to.ToNothingPanel;
import com.velnonex.ibis.configuration.workflowtool.assignments.panels.to.ToVariablePanel;
import com.velnonex.ibis.configuration.workflowtool.assignments.panels.to.ToWorkflowInputVariablePanel;
import com.velnonex.ibis.configuration.workflowtool.assignments.tables.AssignmentsOverviewTableRow;
import com.velnonex.ibis.utils.workflow.assignments.I_SingleAssignment;
import com.velnonex.ibis.utils.workflow.assignments.to.ToWorkflowInputVariable;
import com.velnonex.ibis.utils.workflow.variable.VariableDefinition;
import com.velnonex.ibis.utils.workflow.variable.WorkflowVariableDefinition;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class EditAssignmentPanelWFCInOutVarMappingsSupport
{

   /**
    * Owner whose selectors, checkbox and current assignment this class changes; its WFC mapping
    * params are non-null, because the owner creates this object only in that case.
    */
   private final EditAssignmentPanel editAssignmentPanel;

   /**
    * Created once in the constructor; the instances matter because removeComboBoxEntry is given
    * these exact objects.
    */
   private final FromWorkflowOutputVariablePanel fromWorkflowOutputVariablePanel;
   private final FromWorkflowInputVariableDefaultValuePanel fromWorkflowInputVariableDefaultValuePanel;
   private final ToWorkflowInputVariablePanel toWorkflowInputVariablePanel;
   private final ToNothingPanel toNothingPanel;

   /**
    * True from performGUIChangesForTargetWFInputVariable until its revert; decides whether the
    * selectors must be restored before the next assignment is shown.
    */
   private boolean panelsForWFInputVariableAreSet = false;
   private boolean panelsForWFOutputVariableAreSet = false;


   public EditAssignmentPanelWFCInOutVarMappingsSupport(EditAssignmentPanel editAssignmentPanel){

      this.editAssignmentPanel = editAssignmentPanel;

      fromWorkflowOutputVariablePanel = new FromWorkflowOutputVariablePanel(editAssignmentPanel);
      fromWorkflowInputVariableDefaultValuePanel = new FromWorkflowInputVariableDefaultValuePanel(editAssignmentPanel);
      toWorkflowInputVariablePanel = new ToWorkflowInputVariablePanel(editAssignmentPanel);
      toNothingPanel = new ToNothingPanel(editAssignmentPanel);

   }


   /**
    * Builds a fresh list on each call, but it always holds the same two panel instances.
    */
   public Collection<AssignmentSourcePanel> createSrcPanelsShownOnDemand(){
      Collection<AssignmentSourcePanel> panels = new ArrayList<AssignmentSourcePanel>(2);
      panels.add(fromWorkflowOutputVariablePanel);
      panels.add(fromWorkflowInputVariableDefaultValuePanel);
      return panels;
   }

   public Collection<AssignmentTargetPanel> createTargetPanelsShownOnDemand(){
      Collection<AssignmentTargetPanel> panels = new ArrayList<AssignmentTargetPanel>(2);
      panels.add(toWorkflowInputVariablePanel);
      panels.add(toNothingPanel);
      return panels;
   }

   public void doBeforePanelChangeInShowAssignment(){
      // Runs before the panels switch to the newly selected assignment; that assignment's types
      // decide which adjustments apply.
      AssignmentsOverviewTableRow currentAssignment = editAssignmentPanel.getCurrentAssignment();
      boolean isTargetWFInputVariable = (currentAssignment.getToType() == I_SingleAssignment.To.Type.WORKFLOW_INPUT_VARIABLE);
      boolean isSourceWfOutputVariable = (currentAssignment.getFromType() == I_SingleAssignment.From.Type.WORKFLOW_OUTPUT_VARIABLE);
      // The update is skipped only when the source is a workflow output variable and those changes
      // are already applied, or when neither special type is involved and nothing is applied. A
      // workflow input variable target is always redone, because the default value source depends
      // on the target's variable name: moving between two such assignments reverts and reapplies,
      // rechecking the new variable's default value.
      boolean guiNeedsUpdateAfterAssignmentChange = !((isSourceWfOutputVariable && panelsForWFOutputVariableAreSet) ||
      (!isTargetWFInputVariable && !panelsForWFInputVariableAreSet
            && !isSourceWfOutputVariable && !panelsForWFOutputVariableAreSet));

      if (!guiNeedsUpdateAfterAssignmentChange){
         return;
      }
      // Reverting before performing returns both selectors to their default entries, so changes
      // from the previous assignment do not pile up under the new ones.
      if (panelsForWFInputVariableAreSet){
         revertGUIChangesForTargetWFInputVariable();
      }

      if (panelsForWFOutputVariableAreSet){
         revertGUIChangesForSourceWFOutputVariable();
      }

      if (isTargetWFInputVariable){
         //some of the source types are not valid for a workflow input variable as target
         performGUIChangesForTargetWFInputVariable(currentAssignment);
      }

      // Checked independently of the target, so one assignment can receive both adjustments.
      if (isSourceWfOutputVariable){
         performGUIChangesForSourceWFOutputVariable();
      }

   }


   private void performGUIChangesForSourceWFOutputVariable()
   {
      // 1. source panel
      editAssignmentPanel.srcTypeSelector.addComboBoxEntry(fromWorkflowOutputVariablePanel, true);
      // The source type stays fixed to the workflow output variable while this assignment is
      // shown.
      editAssignmentPanel.srcTypeSelector.setTypeSelectionEnabled(false);

      // 2. target panel
      ToVariablePanel toVariablePanel = (ToVariablePanel)editAssignmentPanel.getTargetPanelForType(I_SingleAssignment.To.Type.VARIABLE);
      // Target choices shrink to nothing and a variable, and the variable target's XPath field is
      // hidden.
      List<AssignmentTargetPanel> targetPanels = new ArrayList<AssignmentTargetPanel>(2);
      targetPanels.add(toNothingPanel);
      targetPanels.add(toVariablePanel);
      editAssignmentPanel.targetTypeSelector.setComboBoxEntries(targetPanels);
      toVariablePanel.setXPathFieldVisible(false);

      panelsForWFOutputVariableAreSet = true;
   }


   /**
    * Undoes performGUIChangesForSourceWFOutputVariable: source selection is re-enabled only for
    * editable panels, the output variable source is removed, the XPath field is shown again and
    * the default target entries are restored.
    */
   private void revertGUIChangesForSourceWFOutputVariable()
   {
      // 1. source panel
      editAssignmentPanel.srcTypeSelector.setTypeSelectionEnabled(!editAssignmentPanel.isReadOnly());
      editAssignmentPanel.srcTypeSelector.removeComboBoxEntry(fromWorkflowOutputVariablePanel);

      // 2. target panel
      ToVariablePanel toVariablePanel = (ToVariablePanel)editAssignmentPanel.getTargetPanelForType(I_SingleAssignment.To.Type.VARIABLE);
      toVariablePanel.setXPathFieldVisible(true);
      editAssignmentPanel.targetTypeSelector.restoreDefaultPanels();

      panelsForWFOutputVariableAreSet = false;
   }


   /**
    * The caller must make sure the target type is WORKFLOW_INPUT_VARIABLE, because getTo() is cast
    * to ToWorkflowInputVariable to read the variable name.
    */
   private void performGUIChangesForTargetWFInputVariable(I_SingleAssignment currentAssignment)
   {
      // 1. source panel
      boolean inputVariableHasDefaultValue =
         isLinkedWorkflowInputVariableHasDefaultValue(((ToWorkflowInputVariable)currentAssignment.getTo()).getName());
      // The "workflow input variable default value" source panel is offered if the linked workflow
      // input variable has a default value or if the current assignment already uses that source.
      if (inputVariableHasDefaultValue || currentAssignment.getFromType() == I_SingleAssignment.From.Type.WORKFLOW_INPUT_VARIABLE_DEFAULT_VALUE){
         editAssignmentPanel.srcTypeSelector.addComboBoxEntry(fromWorkflowInputVariableDefaultValuePanel, true);
      } else {
         editAssignmentPanel.srcTypeSelector.removeComboBoxEntry(fromWorkflowInputVariableDefaultValuePanel);
      }
      // Null value and output data stream sources are removed, matching the rule that
      // EditAssignmentPanel.getValidationError enforces for this target.
      editAssignmentPanel.srcTypeSelector.removeComboBoxEntry(editAssignmentPanel.getSrcPanelForType(I_SingleAssignment.From.Type.NULL_VALUE));
      editAssignmentPanel.srcTypeSelector.removeComboBoxEntry(editAssignmentPanel.getSrcPanelForType(I_SingleAssignment.From.Type.OUTPUT_DATASTREAM));
      // The checkbox is enabled only when the input variable has a default value, and it is
      // relabelled for this mapping.
      updateIgnoreMissingFromValueComboBoxForWFCInOutVarMapping(inputVariableHasDefaultValue);

      // 2. target panel
      editAssignmentPanel.targetTypeSelector.addComboBoxEntry(toWorkflowInputVariablePanel, true);
      // The target stays locked to the workflow input variable panel that was just added as the
      // selected entry.
      editAssignmentPanel.targetTypeSelector.setTypeSelectionEnabled(false);

      panelsForWFInputVariableAreSet = true;
   }


   /**
    * Restores the default source entries and checkbox state, then re-enables target selection only
    * for editable panels and removes the workflow input variable target.
    */
   private void revertGUIChangesForTargetWFInputVariable()
   {
      // 1. source panel
      editAssignmentPanel.srcTypeSelector.restoreDefaultPanels();
      restoreDefaultIgnoreMissingFromValueComboBoxState();

      // 2. target panel
      editAssignmentPanel.targetTypeSelector.setTypeSelectionEnabled(!editAssignmentPanel.isReadOnly());
      editAssignmentPanel.targetTypeSelector.removeComboBoxEntry(toWorkflowInputVariablePanel);

      panelsForWFInputVariableAreSet = false;
   }


   /**
    * Checks if the linked workflow input variable with the given name has a default value.
    *
    * @param inputVariableName the name of the workflow input variable in the linked workflow variable definitions
    *
    * @return  true if the workflow input variable has a default value; false otherwise (also
    * if no such variable definition is found).
    *
    */
   private boolean isLinkedWorkflowInputVariableHasDefaultValue(String inputVariableName)
   {
      // getWfcMappingParams is non-null here because this object exists only when it is. A missing
      // definition, or one that is not a WorkflowVariableDefinition, fails the instanceof check
      // and yields false.
      VariableDefinition wfInputVarDef = editAssignmentPanel.getAssignmentParams()
                                 .getWfcMappingParams().getLinkedWorkflowVariableDefinitions()
                                 .getVariableDefinition(inputVariableName);
      return (wfInputVarDef instanceof WorkflowVariableDefinition)
            && (((WorkflowVariableDefinition)wfInputVarDef).getDefaultValue() != null);
   }


   /**
    * Read-only panels keep the checkbox's current enabled state; only its text and tooltip change.
    */
   public void updateIgnoreMissingFromValueComboBoxForWFCInOutVarMapping(boolean wfInputVariableHasDefaultValue)
   {
      IBISJCheckBox ignoreMissingFromValueCB = editAssignmentPanel.getIgnoreMissingFromValueCB();
      if (!editAssignmentPanel.isReadOnly()){
         ignoreMissingFromValueCB.setEnabled(wfInputVariableHasDefaultValue);
      }
      ignoreMissingFromValueCB.setText(BasePanel.getLangString("ModuleDataAssignments.Edit.Dialog.IgnoreMissingFromData.TextForWFCInOutVarMapping"));
      ignoreMissingFromValueCB.setToolTipText(BasePanel.getLangString("ModuleDataAssignments.Edit.Dialog.IgnoreMissingFromData.TextForWFCInOutVarMapping.Tooltip"));
   }


   /**
    * Counterpart of the method above: the enabled state again follows read-only mode, and the
    * default text and tooltip return.
    */
   public void restoreDefaultIgnoreMissingFromValueComboBoxState()
   {
      IBISJCheckBox ignoreMissingFromValueCB = editAssignmentPanel.getIgnoreMissingFromValueCB();

      ignoreMissingFromValueCB.setEnabled(!editAssignmentPanel.isReadOnly());
      ignoreMissingFromValueCB.setText(BasePanel.getLangString("ModuleDataAssignments.Edit.Dialog.IgnoreMissingFromData"));
      ignoreMissingFromValueCB.setToolTipText(BasePanel.getLangString("ModuleDataAssignments.Edit.Dialog.IgnoreMissingFromData.Tooltip"));
   }

}
