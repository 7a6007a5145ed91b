/*
 * Shows a workflow's data assignments as an editable table. Rows that are WFC in/out variable
 * mapping assignments are treated as a block after all other rows. They are excluded from delete,
 * copy, paste and swap, cannot be dragged or moved, and new rows and drops are placed before them.
 * Copying bundles the namespaces, variable definitions, schemas and WSDLs used by the selected
 * rows into a serializable object. Pasting merges in the parts the target lacks, and adds schemas
 * and WSDLs only when the source workflow has a different name.
 */
package com.velnonex.ibis.configuration.workflowtool.assignments.tables;

import com.velnonex.ibis.configuration.ui.table.BaseTable;
import com.velnonex.ibis.configuration.ui.table.actions.DeleteRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.MoveRowDownAction;
import com.velnonex.ibis.configuration.ui.table.actions.MoveRowUpAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.workflowtool.assignments.AssignmentParams;
import com.velnonex.ibis.configuration.workflowtool.assignments.WFCInOutVariableMappingsSupport;
import com.velnonex.ibis.configuration.workflowtool.assignments.dialogs.AbstractAssignmentsDialog;
import com.velnonex.ibis.utils.DeepCopy;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.workflow.assignments.I_SingleAssignment;
import com.velnonex.ibis.utils.workflow.assignments.SingleAssignmentFactory;
import com.velnonex.ibis.utils.workflow.assignments.from.FromInputDataStream;
import com.velnonex.ibis.utils.workflow.assignments.from.FromVariable;
import com.velnonex.ibis.utils.workflow.assignments.to.ToInputDataStream;
import com.velnonex.ibis.utils.workflow.assignments.to.ToVariable;
import com.velnonex.ibis.utils.workflow.schema.WorkflowSchema;
import com.velnonex.ibis.utils.workflow.variable.CombinedScopeVariableDefinitions;
import com.velnonex.ibis.utils.workflow.variable.VariableDefinition;
import com.velnonex.ibis.utils.workflow.variable.VariableUtil;
import com.velnonex.ibis.utils.workflow.variable.WorkflowVariableDefinition;
import com.velnonex.ibis.utils.workflow.variable.type.MessagePartType;
import com.velnonex.ibis.utils.workflow.wsdl.WorkflowWSDL;

import java.awt.Component;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.swing.JOptionPane;

import org.apache.commons.lang3.ArrayUtils;

public class AssignmentsOverviewTable extends AbstractAssignmentsOverviewTable {

  private static final long serialVersionUID = 1L;

  private static final IBISTracer TRACER = IBISTracer.getTracer(AssignmentsOverviewTable.class);

  /**
   * Created on first request in getDeleteSelectedRowsAction, so every caller receives the same
   * action instance.
   */
  private DeleteSelectedAction deleteSelectedAction;

  public AssignmentsOverviewTable (Component parentComponent, AssignmentParams assignmentParams) {
    // The public constructor always enables both row movement and row/column swapping.
    this(parentComponent,assignmentParams, true, true);
  }

  protected AssignmentsOverviewTable (Component parentComponent, AssignmentParams assignmentParams, boolean rowMovementEnabled, boolean swapRowColumnEnabled) {
    super(parentComponent,assignmentParams, rowMovementEnabled, swapRowColumnEnabled);
  }

  /**
   * Indices are collected first and deleted in one call, so positions do not shift while the loop
   * is still reading rows. The removed rows are returned in table order; for example, mapping rows
   * at 3 and 5 give [row3, row5].
   */
  public List<AssignmentsOverviewTableRow> deleteWFCInOutVarMappingAssignmentRows() {
    List<AssignmentsOverviewTableRow> deletedRowObjects = new ArrayList<>();
    List<Integer> wfcVarMappingRowIndicesList = new ArrayList<>();
    for(int i = 0; i < getTM().getRowCount(); i++) {
      AssignmentsOverviewTableRow row = getTM().getRow(i);
      if (WFCInOutVariableMappingsSupport.isWFCInOutVarMappingAssignment(row)) {
        wfcVarMappingRowIndicesList.add(i);
        deletedRowObjects.add(row);
      }
    }
    // An empty index list becomes an empty array, so deleteRows is still called but removes
    // nothing.
    int[] wfcVarMappingRowIndicesListArray = ArrayUtils.toPrimitive(wfcVarMappingRowIndicesList.toArray(new Integer[0]));
    getTM().deleteRows(wfcVarMappingRowIndicesListArray);
    return deletedRowObjects;
  }

  /**
   * An empty selection returns false, so moves and drags are then left to the base checks.
   */
  private boolean isRowWithWFCInOutVarMappingSelected() {
    for (int rowIndex : getSelectedRows()) {
      AssignmentsOverviewTableRow row = getTM().getRow(rowIndex);
      if (WFCInOutVariableMappingsSupport.isWFCInOutVarMappingAssignment(row)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns the index just before the first mapping row. With five rows and the first mapping row
   * at 3 it returns 2, and with no mapping rows it returns rowCount - 1. It returns -1 both for an
   * empty table and when row 0 is a mapping row.
   */
  private int getIndexOfLastNonWFCVarAssignment() {
    for(int i = 0; i < getRowCount(); i++) {
      AssignmentsOverviewTableRow row = getTM().getRow(i);
      if (WFCInOutVariableMappingsSupport.isWFCInOutVarMappingAssignment(row)) {
        return i-1;
      }
    }
    return getRowCount() -1;
  }

  @Override
  public DeleteRowsAction getDeleteSelectedRowsAction() {
    if (deleteSelectedAction == null) {
      deleteSelectedAction = new DeleteSelectedAction();
    }
    return deleteSelectedAction;
  }

  private class DeleteSelectedAction extends DeleteRowsAction {
    @Override
    @SuppressWarnings("synthetic-access")
    public void actionPerformed(ActionEvent e) {
      // If the selection yields no rows, nothing is asked and nothing is deleted.
      int[] selectedRows = getSelectedRowsWithoutToBeIgnoredRows();
      if (selectedRows.length == 0) {
        return;
      }

      // A singular or plural question text is chosen from the number of rows to delete.
      String question = selectedRows.length == 1 ? BasePanel.getLangString("ModuleDataAssignments.Edit.Dialog.Table.deleteSingleQuestion")
                                                : BasePanel.getLangString("ModuleDataAssignments.Edit.Dialog.Table.deleteMultipleQuestion");
      // Rows are deleted only on a YES answer; any other answer leaves the table unchanged.
      if (IBISMessage.getInstance().showQuestion(parentComponent, question) == JOptionPane.YES_OPTION) {
        getTM().deleteRows(selectedRows);

        if (getRowCount() > 0) {
          // After deleting, the first row is selected if any rows remain; an empty table is left
          // with no selection.
          setRowSelectionInterval(0, 0);
        }
      }
    }

    @Override
    protected BaseTable getTable() {
      // Binds the action to the enclosing table instance.
      return AssignmentsOverviewTable.this;
    }
  }

  @Override
  protected boolean isAssignmentToBeIgnoredOnCopyCutePasteAndDelete(AssignmentsOverviewTableRow pastedRow) {
    // Mapping rows are excluded from copy, cut, paste and delete in addition to whatever the base
    // class already excludes.
    return super.isAssignmentToBeIgnoredOnCopyCutePasteAndDelete(pastedRow) || WFCInOutVariableMappingsSupport.isWFCInOutVarMappingAssignment(pastedRow);
  }

  /**
   * Compared against name() of the assignment's from and to types to recognise variable endpoints.
   */
  private static final String VARIABLE_TYPE_CONST = "VARIABLE";

  @Override
  protected boolean isAssignmentToBeIgnoredOnSwap(AssignmentsOverviewTableRow swapRowColumn) {
    TRACER.debug("Start of isAssignmentToBeIgnoredOnSwap() ");
    // Used only to require a non-empty source string before the global-constant check is applied.
    String fromVariableName = swapRowColumn.getFrom().getStringForSearch();
    // Swap is refused when the base rule refuses it, for a mapping row, when either side is a
    // workflow input/output variable, or when the source is a global fixed-value variable. The
    // checks short-circuit in this order.
    return super.isAssignmentToBeIgnoredOnSwap(swapRowColumn) ||
        WFCInOutVariableMappingsSupport.isWFCInOutVarMappingAssignment(swapRowColumn) ||
        isWFInputOutputVariable(swapRowColumn) ||
        (StringUtil.isSet(fromVariableName) && isGlobalConstVariable(swapRowColumn));
  }

  @Override
  protected boolean isWFInputOutputVariable(AssignmentsOverviewTableRow swapRowColumn) {
    // Each flag stays false unless its side names a workflow variable defined as input or output.
    boolean fromVarDef = false;
    boolean toVarDef = false;

    //Check if from is workflow variable
    if (VARIABLE_TYPE_CONST.equals(swapRowColumn.getAssignment().getFrom().getType().name())) {
      // A source still showing the "please choose" placeholder returns true at once, without
      // checking the target side.
      if (AbstractAssignmentsDialog.getPleaseChooseString().equals(((FromVariable)swapRowColumn.getFrom()).getName())) {
        return true;
      }

      // An unknown name or a definition that is not a WorkflowVariableDefinition leaves fromVarDef
      // false.
      VariableDefinition fromVariableDefinition = assignmentParams.getVariables().getVariableDefinition(((FromVariable)swapRowColumn.getFrom()).getName());
      if (fromVariableDefinition instanceof WorkflowVariableDefinition) {
        WorkflowVariableDefinition fromWorkFlowVariableDef = (WorkflowVariableDefinition) fromVariableDefinition;
        fromVarDef = fromWorkFlowVariableDef.isInputVariable() || fromWorkFlowVariableDef.isOutputVariable();
      }
    }
    //Check if to is workflow variable
    if (VARIABLE_TYPE_CONST.equals(swapRowColumn.getAssignment().getTo().getType().name())) {
      if (AbstractAssignmentsDialog.getPleaseChooseString().equals(((ToVariable)swapRowColumn.getTo()).getName())) {
        return true;
      }

      VariableDefinition toVariableDefinition = assignmentParams.getVariables().getVariableDefinition(((ToVariable)swapRowColumn.getTo()).getName());
      if (toVariableDefinition instanceof WorkflowVariableDefinition) {
        WorkflowVariableDefinition toWorkFlowVariableDef = (WorkflowVariableDefinition) toVariableDefinition;
        toVarDef = toWorkFlowVariableDef.isInputVariable() || toWorkFlowVariableDef.isOutputVariable();
      }
    }
    TRACER.info("returning is workflow source/target variable is input/output");
    return fromVarDef || toVarDef;
  }

  @Override
  protected boolean isGlobalConstVariable(AssignmentsOverviewTableRow swapRowColumn) {
    // Only variable sources are checked; the placeholder text counts as constant and returns true.
    if (VARIABLE_TYPE_CONST.equals(swapRowColumn.getAssignment().getFrom().getType().name())) {
      if (AbstractAssignmentsDialog.getPleaseChooseString().equals(((FromVariable)swapRowColumn.getFrom()).getName())) {
        return true;
      }

      VariableDefinition fromVariableDefinition = assignmentParams.getVariables().getVariableDefinition(((FromVariable)swapRowColumn.getFrom()).getName());
      // Requires a known definition that is both global and fixed-valued; for example, a global
      // variable without a fixed value returns false.
      return fromVariableDefinition != null && fromVariableDefinition.isGlobalVariable() && fromVariableDefinition.isFixedValue();
    }
    // A source of any non-variable type never counts as a global constant.
    return false;
  }

  @Override
  protected void adaptCellBackground (Component c, AssignmentsOverviewTableRow assignment) {
    if (WFCInOutVariableMappingsSupport.isWFCInOutVarMappingAssignment(assignment)) {
      // The mapping-row colour is derived from the cell's current background rather than being set
      // to a fixed colour.
      c.setBackground(WFCInOutVariableMappingsSupport.getWFCInOutVarMappingRowsColor(c.getBackground()));
    }
    else {
      super.adaptCellBackground(c, assignment);
    }
  }

  @Override
  public void dragGestureRecognized(DragGestureEvent dge) {
    // A drag starts only when the table is enabled, row movement is on and no mapping row is
    // selected.
    if (isEnabled() && isRowMovementEnabled() && !isRowWithWFCInOutVarMappingSelected()) {
      super.dragGestureRecognized(dge);
    }
  }

  @Override
  public void drop(DropTargetDropEvent dtde) {
    // Clamps the drop position so rows cannot land inside the mapping block. With normal rows 0–2
    // and mapping rows 3–4 the limit is 3, so a drop aimed at 5 becomes 3.
    int indexOfLastNonWFCVarAssignment = getIndexOfLastNonWFCVarAssignment();
    if (dropOperationTargetRowIndex > indexOfLastNonWFCVarAssignment + 1) {
      dropOperationTargetRowIndex = indexOfLastNonWFCVarAssignment + 1;
    }
    super.drop(dtde);
  }

  @Override
  public int getIndexForNewAssignment() {
    // Inserts new rows directly before the mapping block; with no mapping rows this is rowCount,
    // i.e. the end of the table.
    return getIndexOfLastNonWFCVarAssignment() + 1;
  }

  @Override
  protected MoveRowDownAction createNewMoveRowDownAction() {
    return new MoveRowDownAction(this) {
      @Override
      public boolean canPerform() {
        // Moving down is refused when a mapping row is selected or when the selected row is the
        // last normal row, since moving it would enter the mapping block.
        if (isRowWithWFCInOutVarMappingSelected()) {
          return false;
        }
        if (getSelectedRow() == getIndexOfLastNonWFCVarAssignment()) {
          return false;
        }
        return super.canPerform();
      }
    };
  }

  @Override
  protected MoveRowUpAction createNewMoveRowUpAction() {
    return new MoveRowUpAction(this) {
      @Override
      public boolean canPerform() {
        // Moving up only needs the mapping-row check, because normal rows all lie above the block.
        if (isRowWithWFCInOutVarMappingSelected()) {
          return false;
        }
        return super.canPerform();
      }
    };
  }

  @Override
  public I_SingleAssignment createNewAssignment() {
    // A new row maps an input data stream, built from an empty string and "text/xml", to an input
    // data stream target.
    return SingleAssignmentFactory.newInstance(new FromInputDataStream("", "text/xml"), new ToInputDataStream());
  }

  @Override
  public Object getCopyActionAdditionalData(int[] selectedRows) {
    // Gathers every variable name used by the selected rows; the set removes duplicates.
    List<AssignmentsOverviewTableRow> rows = getTM().getRows(selectedRows);
    Set<String> usedVariableNames = new HashSet<>();
    for (AssignmentsOverviewTableRow assignmentsOverviewTableRow : rows) {
      usedVariableNames.addAll(assignmentsOverviewTableRow.getUsedVariableNames());
    }

    // iterate over a copy, the message variables of part variables are added to the set
    for (String variableName : new ArrayList<>(usedVariableNames)) {
      VariableDefinition varDef = assignmentParams.getVariables().getVariableDefinition(variableName);
      if (varDef != null && varDef.getVariableType() instanceof MessagePartType) {
        // Adds the message variable that owns each part variable, so the whole message definition
        // travels with the copied rows.
        usedVariableNames.add(VariableUtil.getMessageVariableNameForPartVariable(varDef));
      }
    }
    List<VariableDefinition> usedVarDefs = new ArrayList<>();
    for (String variableName : usedVariableNames) {
      VariableDefinition varDef = assignmentParams.getVariables().getVariableDefinition(variableName);
      // Names with no definition, and definitions carrying the transient attribute, are left out
      // of the copied data.
      if (varDef != null && !varDef.hasAttribute(WorkflowVariableDefinition.TransientAttribute.class)) {
        usedVarDefs.add(varDef);
      }
    }
    // Schemas and WSDLs are taken only for the definitions kept above.
    List<WorkflowSchema> usedSchemas = VariableUtil.getSchemasForVariables(usedVarDefs, assignmentParams.getWorkflowSchemas());
    List<WorkflowWSDL> usedWSDLs = VariableUtil.getWSDLsForVariables(usedVarDefs, assignmentParams.getWorkflow().getWsdls());

    // The source workflow name is included so that pasting can tell whether the target is the same
    // workflow.
    return new AssignmentCopyActionAdditionalData(assignmentParams.getWorkflow().getName(), usedVarDefs, usedSchemas, usedWSDLs, assignmentParams.getNamespaces());
  }

  @Override
  public void pasteAdditionalData(Object additionalData) {
    // Any other clipboard object is ignored.
    if (additionalData instanceof AssignmentCopyActionAdditionalData) {
      AssignmentCopyActionAdditionalData additionalDataValueObject = (AssignmentCopyActionAdditionalData) additionalData;
      pasteNamespaces(additionalDataValueObject.getNamespaces());
      pasteVariableDefinitions(additionalDataValueObject.getVariableDefinitions());
      // When the workflow names match, schemas and WSDLs are not added. Otherwise the target
      // receives what DeepCopy.copy returns, not the clipboard lists themselves.
      if (!assignmentParams.getWorkflow().getName().equals(additionalDataValueObject.getWorkflowName())) {
        if (!additionalDataValueObject.getWorkflowSchemas().isEmpty()) {
          assignmentParams.getWorkflow().getSchemas().addAll(DeepCopy.copy(additionalDataValueObject.getWorkflowSchemas()));
        }
        if (!additionalDataValueObject.getWorkflowWSDLs().isEmpty()) {
          assignmentParams.getWorkflow().getWsdls().addAll(DeepCopy.copy(additionalDataValueObject.getWorkflowWSDLs()));
        }
      }
    }
  }

  /**
   * Only unbound prefixes are added. A prefix already bound to a different URI keeps its existing
   * binding and only logs a warning. The change event fires once, and only if something was added.
   */
  private void pasteNamespaces(Map<String, String> namespacesFromClipboard) {
    boolean namespacesChanged = false;
    for (Map.Entry<String, String> entry : namespacesFromClipboard.entrySet()) {
      String pastedPrefix = entry.getKey();
      if (!assignmentParams.getNamespaces().containsKey(pastedPrefix)) {
        assignmentParams.getNamespaces().put(pastedPrefix, entry.getValue());
        namespacesChanged = true;
      } else {
        if (!assignmentParams.getNamespaces().get(pastedPrefix).equals(namespacesFromClipboard.get(pastedPrefix))) {
          TRACER.warn("pasteAdditionalData(): pasted prefix " + pastedPrefix + " already bound to another URI");
        }
      }
    }
    if (namespacesChanged) {
      fireNamespacesChanged();
    }
  }

  /**
   * Unknown names are added as copies. Existing names are kept: one whose type name differs is
   * reported in a single warning, and one with a matching type is skipped silently. The change
   * event fires once, and only if something was added.
   */
  private void pasteVariableDefinitions(List<VariableDefinition> variableDefinitions) {
    boolean variablesChanged = false;
    List<String> incompatiblePastedVarDefs = new ArrayList<>();
    for (VariableDefinition pastedVarDef : variableDefinitions) {
      VariableDefinition existingVar = assignmentParams.getVariables().getVariableDefinition(pastedVarDef.getName());
      if (existingVar == null) {
        // With combined scopes, pasted variables go into the workflow-level definitions.
        if (assignmentParams.getVariables() instanceof CombinedScopeVariableDefinitions) {
          ((CombinedScopeVariableDefinitions) assignmentParams.getVariables()).getWorkflowVariableDefinitions().put(pastedVarDef.copy());
        } else {
          assignmentParams.getVariables().put(pastedVarDef.copy());
        }
        variablesChanged = true;
      } else {
        if (!existingVar.getVariableType().getTypeName().equals(pastedVarDef.getVariableType().getTypeName())) {
          incompatiblePastedVarDefs.add(existingVar.getDisplayName());
        }
      }
    }
    if (!incompatiblePastedVarDefs.isEmpty()) {
      // For example, two conflicting variables select the plural message key, with their display
      // names joined by ", ".
      String warningKey = incompatiblePastedVarDefs.size() == 1 ? "ModuleDataAssignments.Edit.Dialog.Error.PastedVarIncompatible"
                                                                : "ModuleDataAssignments.Edit.Dialog.Error.PastedVarsIncompatible";
      String warningParams = StringUtil.implode(", ", incompatiblePastedVarDefs);
      IBISMessage.getInstance().showWarning(parentComponent, BasePanel.getLangString(warningKey, warningParams));
    }
    if (variablesChanged) {
      fireVariablesChanged();
    }
  }

  @Override
  public String getComponentName() {
    // Fixed name used to identify this component.
    return "AssignmentsOverview";
  }

  /**
   * Custom value object used to transport additional data which is
   * required for pasting single assignments via copy&paste
   *
   */
  public static class AssignmentCopyActionAdditionalData implements Serializable {
    /**
     * Fields are final and are set only by the constructor; the getters replace null with empty
     * collections so paste code can iterate without null checks.
     */
    private static final long serialVersionUID = 1L;

    private final String workflowName;
    private final List<VariableDefinition> variableDefinitions;
    private final Map<String, String> namespaces;
    private final List<WorkflowSchema> workflowSchemas;
    private final List<WorkflowWSDL> workflowWSDLs;

    /**
     * Note that the constructor takes schemas and WSDLs before namespaces, which differs from the
     * field order.
     */
    public AssignmentCopyActionAdditionalData(String workflowName,
                                              List<VariableDefinition> variableDefinitions,
                                              List<WorkflowSchema> workflowSchemas,
                                              List<WorkflowWSDL> workflowWSDLs,
                                              Map<String, String> namespaces) {
      this.workflowName = workflowName;
      this.variableDefinitions = variableDefinitions;
      this.workflowSchemas = workflowSchemas;
      this.workflowWSDLs = workflowWSDLs;
      this.namespaces = namespaces;
    }

    public String getWorkflowName() {
      return workflowName;
    }

    public List<VariableDefinition> getVariableDefinitions() {
      return Objects.requireNonNullElse(variableDefinitions, Collections.emptyList());
    }

    public List<WorkflowSchema> getWorkflowSchemas() {
      return Objects.requireNonNullElse(workflowSchemas, Collections.emptyList());
    }

    public List<WorkflowWSDL> getWorkflowWSDLs() {
      return Objects.requireNonNullElse(workflowWSDLs, Collections.emptyList());
    }

    public Map<String, String> getNamespaces() {
      return Objects.requireNonNullElse(namespaces, Collections.emptyMap());
    }

    @Override
    public String toString() {
      // Prints the raw fields, so a missing list appears as null here even though its getter
      // returns an empty one.
      return "[workflowName: " + workflowName +
          "; variableDefinitions: " + variableDefinitions +
          "; workflowSchemas: " + workflowSchemas +
          "; workflowWSDLs: " + workflowWSDLs +
          "; namespaces: " + namespaces + "]";
    }
  }

}
