/*
 * Shows, read-only, the default value of the workflow input variable that the current assignment
 * targets, and uses it as the assignment's source. showData requires the target to be a workflow
 * input variable and looks that variable up by name among the linked workflow variable
 * definitions. An XML default value is shown as a document and makes the schema base type
 * any-element, while any other value is shown as text and gives anyType.
 * getInvalidPanelDataErrorMsg reports an error when that variable has no default value.
 */
package com.velnonex.ibis.configuration.workflowtool.assignments.panels.from;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.xmltree.XmlPanel;
import com.velnonex.ibis.configuration.utils.xsd.XsdConstants;
import com.velnonex.ibis.configuration.workflowtool.assignments.panels.AbstractAssignmentPanel;
import com.velnonex.ibis.configuration.workflowtool.assignments.panels.AbstractAssignmentSourceOrTargetPanel;
import com.velnonex.ibis.configuration.workflowtool.assignments.tables.AssignmentsOverviewTableRow;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.XMLDocumentProperty;
import com.velnonex.ibis.utils.workflow.assignments.I_SingleAssignment;
import com.velnonex.ibis.utils.workflow.assignments.from.FromWorkflowInputVariableDefaultValue;
import com.velnonex.ibis.utils.workflow.assignments.to.ToWorkflowInputVariable;
import com.velnonex.ibis.utils.workflow.variable.VariableDefinition;
import com.velnonex.ibis.utils.workflow.variable.WorkflowVariableDefinition;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.xml.namespace.QName;

import org.dom4j.Document;

/**
 * @see I_SingleAssignment.From.Type#WORKFLOW_INPUT_VARIABLE_DEFAULT_VALUE
 */
public class FromWorkflowInputVariableDefaultValuePanel
                                                       extends AbstractAssignmentSourceOrTargetPanel
                                                       implements AssignmentSourcePanel
{
  private static final long                           serialVersionUID = 1L;


  /**
   * Set by showData and reset by clearData; getCurrentFromData creates an empty one when it is
   * null. No method here fills its fields, because the shown value is always read from the target
   * variable's definition.
   */
  private            FromWorkflowInputVariableDefaultValue fromWfInVarDefValue;

  /**
   * Only displays the value; it is disabled in the constructor and never enabled again.
   */
  private final XmlPanel               defaultValueXmlPanel;


  /**
   * true if the shown default value of the input variable is an XML document;
   * determines the schema base type of this source
   */
  private            boolean schemaBaseTypeIsAnyElement =false;
  


  public FromWorkflowInputVariableDefaultValuePanel(final AbstractAssignmentPanel parentPanel)
  {
    super(parentPanel, I_SingleAssignment.From.Type.WORKFLOW_INPUT_VARIABLE_DEFAULT_VALUE,
        BasePanel.getLangString("ModuleDataAssignments.Edit.Dialog.Type.WorkflowInputVariableDefaultValue")); //$NON-NLS-1$

    this.setLayout(new BorderLayout());

    defaultValueXmlPanel = new XmlPanel(BasePanel.getLangString("VariableDialog.DefaultValue"));
    defaultValueXmlPanel.setEnabled(false);//the default value panel is always un-editable here
    // The height of 107 pixels is what matters; the zero width leaves the width to the space the
    // centre region gets.
    defaultValueXmlPanel.setPreferredSize(new Dimension(0,107));
    this.add(defaultValueXmlPanel, BorderLayout.CENTER);
  }


  @Override
  public void clearData()
  {
    // Resetting the From to null makes the next getCurrentFromData call create a fresh one.
    fromWfInVarDefValue = null;
    schemaBaseTypeIsAnyElement = false;
  }

  @Override
  public I_SingleAssignment.From getCurrentFromData()
  {
    // Callers never get null here; with nothing shown they get a new, empty From.
    if (fromWfInVarDefValue == null)
    {
      fromWfInVarDefValue = new FromWorkflowInputVariableDefaultValue();
    }
    return fromWfInVarDefValue;
  }

  @Override
  public void showData(final I_SingleAssignment.From from)
  {
    // A From of any other type fails this cast with a ClassCastException.
    fromWfInVarDefValue = (FromWorkflowInputVariableDefaultValue)from;

    AssignmentsOverviewTableRow currentAssignment = getParentPanel().getCurrentAssignment();
    // The default value is read from the target variable, so any other target type is rejected.
    // The From has already been stored at this point, but the display is left unchanged.
    if(currentAssignment.getToType() != I_SingleAssignment.To.Type.WORKFLOW_INPUT_VARIABLE){
      throw new IllegalStateException("Cannot set data on DefaultValuePanel - target type must be WORKFLOW_INPUT_VARIABLE");
    }
    ToWorkflowInputVariable toWFInputVariable = ((ToWorkflowInputVariable) (currentAssignment.getTo()));
    IBISProperty defaultValue = getToLinkedWorkflowInputVariableDefaultValue(toWFInputVariable.getName());
    if (defaultValue != null)
    {
      if (defaultValue instanceof XMLDocumentProperty xmlProperty)
      {
        // The panel gets a clone, not the definition's own document.
        defaultValueXmlPanel.setDocument((Document)xmlProperty.documentValue().clone());
        
        schemaBaseTypeIsAnyElement = true;
      } else {
        defaultValueXmlPanel.setText(defaultValue.getStringValue());
        schemaBaseTypeIsAnyElement = false;
      }
        
    }
    else
    {
      // With no default value the panel is emptied and the flag reset; getInvalidPanelDataErrorMsg
      // then reports the missing value.
      defaultValueXmlPanel.clear();
      schemaBaseTypeIsAnyElement = false;
    }
    
  }


  /**
   * Nothing to do, because the value panel is already disabled for good.
   */
  @Override
  public void setReadOnly()
  {
  }


  @Override
  public QName getSchemaBaseType()
  {
    if (this.schemaBaseTypeIsAnyElement)
    {
      return XsdConstants.QNAME_IS_ANYELEMENT; 
    } else {
      return XsdConstants.QNAME_XSD_ANYTYPE;
    }
  }


  @Override
  public String getInvalidPanelDataErrorMsg()
  {
    // This cast assumes a workflow input variable target, which showData checks but this method
    // does not.
    String inputVariableName = ((ToWorkflowInputVariable)getParentPanel().getCurrentAssignment().getTo()).getName();
    // A missing default value is this panel's own error and takes precedence over the checks of
    // the superclass.
    if (null == getToLinkedWorkflowInputVariableDefaultValue(inputVariableName))
    {
      return BasePanel.getLangString("ModuleDataAssignments.Edit.Dialog.Error.SrcTypeWFInputVarDefaultValueNull");
    }
    else
    {
      return super.getInvalidPanelDataErrorMsg();
    }
  }

  /**
   * Returns null when the lookup does not give a WorkflowVariableDefinition (a null result
   * included) or when that definition has no default value.
   */
  private IBISProperty getToLinkedWorkflowInputVariableDefaultValue(final String wfInputVariableName)
  {
    VariableDefinition wfInputVarDef = getParentPanel().getAssignmentParams().getWfcMappingParams().getLinkedWorkflowVariableDefinitions().getVariableDefinition(wfInputVariableName);
    IBISProperty v = null;
    if (wfInputVarDef instanceof WorkflowVariableDefinition)
    {
      v = ((WorkflowVariableDefinition) wfInputVarDef).getDefaultValue();
    }
    return v;
  }

}
