/*
 * Shows the name and type of the workflow output variable that an existing From refers to. The
 * From arrives through showData and is returned unchanged by getCurrentFromData, so this panel
 * edits nothing. The variable's definition is looked up by the From's name among the linked
 * workflow variable definitions, and its type also gives the schema base type, falling back to
 * anyType.
 */
package com.velnonex.ibis.configuration.workflowtool.assignments.panels.from;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.xsd.XsdConstants;
import com.velnonex.ibis.configuration.workflowtool.assignments.panels.AbstractAssignmentPanel;
import com.velnonex.ibis.configuration.workflowtool.assignments.panels.AbstractAssignmentSourceOrTargetPanel;
import com.velnonex.ibis.configuration.workflowtool.assignments.panels.AbstractAssignmentVariablePanel;
import com.velnonex.ibis.utils.workflow.assignments.I_SingleAssignment;
import com.velnonex.ibis.utils.workflow.assignments.from.FromWorkflowOutputVariable;
import com.velnonex.ibis.utils.workflow.variable.VariableDefinition;

import javax.swing.JLabel;
import javax.xml.namespace.QName;

/**
 * @see I_SingleAssignment.From.Type#WORKFLOW_OUTPUT_VARIABLE
 */
public class FromWorkflowOutputVariablePanel
                                            extends AbstractAssignmentSourceOrTargetPanel
                                            implements AssignmentSourcePanel
{
  private static final long serialVersionUID = 1L;

  /**
   * Only showData sets this and only clearData resets it; getCurrentFromData returns it as it is.
   */
  private FromWorkflowOutputVariable fromWfOutVar;

  protected JLabel variableNameLabel;
  protected JLabel variableTypeValueLabel;


  public FromWorkflowOutputVariablePanel(final AbstractAssignmentPanel parentPanel)
  {
    super(parentPanel, I_SingleAssignment.From.Type.WORKFLOW_OUTPUT_VARIABLE,
        BasePanel.getLangString("ModuleDataAssignments.Edit.Dialog.Type.WorkflowOutputVariable")); //$NON-NLS-1$

    // Each caption label is followed by the label that shows its value.
    add(new JLabel(BasePanel.getLangString("ModuleDataAssignments.Edit.Dialog.Variable"))); //$NON-NLS-1$
    variableNameLabel = new JLabel();
    add(variableNameLabel);

    add(new JLabel(BasePanel.getLangString("ModuleDataAssignments.Edit.Dialog.Type"))); //$NON-NLS-1$
    variableTypeValueLabel = new JLabel();
    add(variableTypeValueLabel);
  }


  @Override
  public void clearData()
  {
    // Both text and icon are reset, so no trace of the previous variable stays visible.
    fromWfOutVar = null;

    variableNameLabel.setText("");
    variableNameLabel.setIcon(null);

    variableTypeValueLabel.setText("");
    variableTypeValueLabel.setIcon(null);
  }

  @Override
  public I_SingleAssignment.From getCurrentFromData()
  {
    // The panel has no controls for choosing a variable, so no From can be built here; the error
    // is logged and null is returned.
    if (fromWfOutVar == null)
    {
      Tracer.error("getCurrentFromData: fromWfOutVar is null");
    }
    return fromWfOutVar;
  }

  @Override
  public void showData(final I_SingleAssignment.From from)
  {
    fromWfOutVar = (FromWorkflowOutputVariable) from;

    VariableDefinition outputVariableDefinition = getWFOutputVariableDefinition();
    // The name label is only written when a definition is found for the From's name.
    if (null != outputVariableDefinition)
    {
      variableNameLabel.setText(outputVariableDefinition.getName());
    }

    // The definition is passed even when it is null.
    AbstractAssignmentVariablePanel.updateVariableTypeLabel(outputVariableDefinition, variableTypeValueLabel);
  }


  @Override
  public void setReadOnly()
  {
  }


  @Override
  public QName getSchemaBaseType()
  {
    // Falls back to anyType when no From has been shown or no definition matches its name.
    VariableDefinition variableDefinition = getWFOutputVariableDefinition();
    if (variableDefinition != null)
    {
      return variableDefinition.getVariableType().getBaseType();
    }
    return XsdConstants.QNAME_XSD_ANYTYPE;
  }

  /**
   * Returns null before any From is shown, so showData and getSchemaBaseType never dereference a
   * missing From.
   */
  private VariableDefinition getWFOutputVariableDefinition()
  {
    if (fromWfOutVar == null)
    {
      return null;
    }
    return getParentPanel().getAssignmentParams().getWfcMappingParams().getLinkedWorkflowVariableDefinitions().getVariableDefinition(fromWfOutVar.getName());
  }

}
