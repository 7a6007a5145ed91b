/*
 * Checks one assignment's source part and then its target part, and returns the first localized
 * error message, or null when both pass. Variable names are rejected when still set to the
 * dialog's placeholder choice. Otherwise they must resolve in the variable definitions held by the
 * AssignmentParams given at construction. Metadata property sources are rejected only for the
 * placeholder, and source or target types other than these pass unchecked.
 */
package com.velnonex.ibis.configuration.workflowtool.assignments;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.workflowtool.assignments.dialogs.AbstractAssignmentsDialog;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.workflow.assignments.I_SingleAssignment;
import com.velnonex.ibis.utils.workflow.assignments.from.FromMetaDataProperty;
import com.velnonex.ibis.utils.workflow.assignments.from.FromVariable;
import com.velnonex.ibis.utils.workflow.assignments.to.ToVariable;

public class BasicAssignmentValidator
{
  private final AssignmentParams assignmentParams;

  public BasicAssignmentValidator(AssignmentParams assignmentParams)
  {
    this.assignmentParams = assignmentParams;
  }

  /**
   * Short-circuits, so the target part is checked only once the source part passes; a null result
   * means the whole assignment is valid.
   */
  public String getValidationError(I_SingleAssignment assignment)
  {
    String validationError = getValidationErrorForFromPart(assignment);
    if (validationError != null)
    {
      return validationError;
    }
    else
    {
      return getValidationErrorForToPart(assignment);
    }
  }

  public String getValidationErrorForFromPart(I_SingleAssignment assignment)
  {
    String validationError = null;
    // The casts below rely on getFromType() agreeing with the concrete class that getFrom()
    // returns.
    if (assignment.getFromType() == I_SingleAssignment.From.Type.VARIABLE)
    {
      String srcVariableName = ((FromVariable) assignment.getFrom()).getName();
      // An unset source name gets its own message before the placeholder and definition checks
      // run.
      if (StringUtil.isNotSet(srcVariableName))
      {
        validationError = BasePanel.getLangString("ModuleDataAssignments.Edit.Dialog.Error.SourceVarNotConfigured");
      }
      else if (AbstractAssignmentsDialog.getPleaseChooseString().equals(srcVariableName))
      {
        validationError = BasePanel.getLangString("ModuleDataAssignments.Edit.Dialog.Error.ChooseSrcVar");
      }
      else
      {
        // Only a name that is set and is not the placeholder reaches the definition lookup.
        validationError = getValidationErrorIfVariableUndefined(srcVariableName);
      }
    }
    else if (assignment.getFromType() == I_SingleAssignment.From.Type.METADATA_PROPERTY)
    {
      String srcPropertyName = ((FromMetaDataProperty) assignment.getFrom()).getName();
      // only check if some value is set
      if (AbstractAssignmentsDialog.getPleaseChooseString().equals(srcPropertyName))
      {
        validationError = BasePanel.getLangString("ModuleDataAssignments.Edit.Dialog.Error.ChooseSourceMetaDataProperty");
      }
    }
    return validationError;
  }

  public String getValidationErrorForToPart(I_SingleAssignment assignment)
  {
    String validationError = null;
    // Only variable targets are checked, and unlike the source side there is no separate
    // unset-name message here.
    if (assignment.getToType() == I_SingleAssignment.To.Type.VARIABLE)
    {
      String targetVariableName = ((ToVariable) assignment.getTo()).getName();
      if (AbstractAssignmentsDialog.getPleaseChooseString().equals(targetVariableName))
      {
        validationError = BasePanel.getLangString("ModuleDataAssignments.Edit.Dialog.Error.ChooseTargetVar");
      }
      else
      {
        validationError = getValidationErrorIfVariableUndefined(targetVariableName);
      }
    }
    return validationError;
  }

  /**
   * Looks the name up in the variable definitions from assignmentParams; for an unknown name such
   * as "total", the VarUndef message is returned with "total" filled in.
   */
  private String getValidationErrorIfVariableUndefined(String variableName)
  {
    if (assignmentParams.getVariables().getVariableDefinition(variableName) == null)
    {
      return BasePanel.getLangString("ModuleDataAssignments.Edit.Dialog.Error.VarUndef", variableName);
    }
    else
    {
      return null;
    }
  }
}
