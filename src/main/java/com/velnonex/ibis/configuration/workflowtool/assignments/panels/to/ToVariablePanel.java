/*
 * Edits the target of an assignment that names a variable and an XPath into it.
 * refreshVariableList fills the name combo box from getVariableComboBoxItems, which keeps only
 * variables whose type is not a message part, with fixed-value variables dropped as well.
 * getCurrentToData reads the selection and XPath field back into one cached ToVariable; showData
 * replaces that cache and clearData resets it. When the variable type changes while this panel is
 * the parent's active target, the parent is told that the target category changed.
 */
package com.velnonex.ibis.configuration.workflowtool.assignments.panels.to;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.workflowtool.assignments.panels.AbstractAssignmentPanel;
import com.velnonex.ibis.configuration.workflowtool.assignments.panels.AbstractAssignmentVariablePanel;
import com.velnonex.ibis.utils.workflow.assignments.I_SingleAssignment;
import com.velnonex.ibis.utils.workflow.assignments.to.ToVariable;
import com.velnonex.ibis.utils.workflow.variable.VariableDefinition;
import com.velnonex.ibis.utils.workflow.variable.type.MessagePartType;

import java.util.Collections;
import java.util.List;
import java.util.Vector;

/**
 * A panel to edit the 'to' part of an assignment that defines a variable name
 * and a xpath to a node inside that variable.
 */
public class ToVariablePanel
  extends AbstractAssignmentVariablePanel
  implements AssignmentTargetPanel
{
  private static final long serialVersionUID = 1L;

  /**
   * Holds the object given to showData, or the one built by the first getCurrentToData call; it
   * stays null again after clearData.
   */
  private ToVariable toVar; //cache the selected variable


  /**
   * Constructor.
   * @param parent The parent assignment panel.
   */
  public ToVariablePanel(AbstractAssignmentPanel parent)
  {
    super(parent, I_SingleAssignment.To.Type.VARIABLE);
  }


  @Override
  public void clearData()
  {
    this.toVar = null;
    super.clearData();
  }


  @Override
  protected void typeUpdated(VariableDefinition varDef)
  {
    super.typeUpdated(varDef);
    if (getParentPanel().getActiveTargetPanel() == this)
    {
      getParentPanel().targetPropertyCategoryChanged();
    }
  }


  @Override
  public I_SingleAssignment.To getCurrentToData()
  {
    VariableDefinition varDef = getSelectedVariableDefinition();
    String varName;
    String varComment;
    if (varDef != null)
    {
      varName = varDef.getName();
      varComment = varDef.getComment();
    }
    else
    {
      // With no definition selected, the combo's selected item is taken as the name, and the cast
      // requires it to be a String.
      varName = (String) variableNameSelector.getSelectedItem();
      varComment = "";
    }

    // An existing cached object is updated in place, so repeated calls return the same instance; a
    // new one is built only when nothing is cached.
    if (toVar != null)
    {
      toVar.setName(varName);
      toVar.setXPath(variableXPath.getText());
      toVar.setComment(varComment);
    }
    else toVar = new ToVariable(varName, variableXPath.getText(), varComment);
    return toVar;
  }


  @Override
  public void showData(I_SingleAssignment.To to)
  {
    toVar = (ToVariable) to;
    showData(toVar.getName(), toVar.getXPath(), toVar.getComment());
  }

  @Override
  public String getInvalidPanelDataErrorMsg()
  {
    String errorMsg = null;
    if (pleaseChooseString.equals(variableNameSelector.getSelectedItem()))
    {
      errorMsg = BasePanel.getLangString(
          "ModuleDataAssignments.Edit.Dialog.Error.ChooseTargetVar");
    }
    return errorMsg;
  }


  @Override
  public void refreshVariableList()
  {
    // The placeholder state and the selection are saved before the list is cleared, so both can be
    // restored after rebuilding.
    boolean varYetUndef = pleaseChooseString.equals(
        variableNameSelector.getSelectedItem());
    Object selectedItem = variableNameSelector.getSelectedItem();
    // Blocks the item listener so that removing and re-adding entries is not handled as a user
    // selection; it is reset once rebuilding is done.
    disableVariableItemListener = true;
    variableNameSelector.removeAllItems();

    // With "from", fixed values pass the filter in getVariableComboBoxItems, so the check below
    // removes them, which gives the same entries as "to".
    for (VariableDefinition varDef : getVariableComboBoxItems("from"))
    {
      if (!varDef.isFixedValue())
      {
        variableNameSelector.addItem(varDef);
      }
    }

    if (varYetUndef) variableNameSelector.insertItemAt(pleaseChooseString, 0);
    variableNameSelector.setSelectedItem(selectedItem);
    disableVariableItemListener = false;
  }


  @Override
  public Vector<VariableDefinition> getVariableComboBoxItems(
      final String assignmentType)
  {
    Vector<VariableDefinition> variableItems = new Vector<VariableDefinition>();

    List<VariableDefinition> varDefList = getAssignmentParams().getVariables().getVariableDefinitionsList();
    // Sorts the returned list in place, so entries appear alphabetically regardless of case, for
    // example "alpha" before "Beta".
    Collections.sort(varDefList, VariableDefinition.CASE_INSENSITIVE_ORDER);

    for (VariableDefinition scopedVarDef : varDefList)
    {
      // "to" leaves out both message-part and fixed-value variables; any other argument leaves out
      // only message-part variables.
      if("to".equals(assignmentType))
      {
        if( !(scopedVarDef.getVariableType() instanceof MessagePartType) &&
           !scopedVarDef.isFixedValue())
        {
          variableItems.add(scopedVarDef);
        }
      }
      else
      {
        if( !(scopedVarDef.getVariableType() instanceof MessagePartType))
        {
          variableItems.add(scopedVarDef);
        }
      }
    }
    return variableItems;
  }
}
