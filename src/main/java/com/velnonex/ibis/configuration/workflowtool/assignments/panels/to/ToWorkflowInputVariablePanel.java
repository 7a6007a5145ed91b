/*
 * Shows, without allowing edits, an assignment target that is an input variable of a linked
 * workflow: its name, its type and its comment. showData keeps the given ToWorkflowInputVariable,
 * and getCurrentToData returns that same object unchanged. The variable's name is looked up among
 * the parent's linked workflow variable definitions, and the definition found supplies the labels,
 * the schema base type and a sample XML document. When nothing is shown or the name matches no
 * definition, the base type falls back to xsd:anyType and no sample is given. setReadOnly does
 * nothing, and validation never reports an error.
 */
package com.velnonex.ibis.configuration.workflowtool.assignments.panels.to;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJTextArea;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.xsd.XsdBit;
import com.velnonex.ibis.configuration.utils.xsd.XsdConstants;
import com.velnonex.ibis.configuration.utils.xsd.impl.XsdHelper;
import com.velnonex.ibis.configuration.workflowtool.assignments.panels.AbstractAssignmentSourceOrTargetPanel;
import com.velnonex.ibis.configuration.workflowtool.assignments.panels.AbstractAssignmentVariablePanel;
import com.velnonex.ibis.configuration.workflowtool.assignments.panels.EditAssignmentPanel;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.workflow.assignments.I_SingleAssignment;
import com.velnonex.ibis.utils.workflow.assignments.to.ToWorkflowInputVariable;
import com.velnonex.ibis.utils.workflow.variable.VariableDefinition;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.xml.namespace.QName;

import org.dom4j.Document;

public class ToWorkflowInputVariablePanel extends AbstractAssignmentSourceOrTargetPanel
implements AssignmentTargetPanel {

  public static final IBISTracer Tracer = IBISTracer.getTracer(ToWorkflowInputVariablePanel.class);
  private static final long serialVersionUID = 1L;
  /**
   * Set by showData and cleared by clearData; every displayed value and schema answer is derived
   * from its name.
   */
  private ToWorkflowInputVariable toWFInVar;

  //---------------- variable type label related stuff ----------------
  protected JLabel variableNameLabel;
  protected JLabel variableTypeValueLabel;
  protected JLabel variableCommentValueLabel;
  protected IBISJTextArea commentField;
  protected JPanel commentPanel;
  protected JScrollPane scroll;



  public ToWorkflowInputVariablePanel(EditAssignmentPanel parent)
  {
    super(parent, I_SingleAssignment.To.Type.WORKFLOW_INPUT_VARIABLE,
        BasePanel.getLangString("ModuleDataAssignments.Edit.Dialog.Type.WorkflowInputVariable"));

    add(new JLabel(BasePanel.getLangString("ModuleDataAssignments.Edit.Dialog.Variable")));
    variableNameLabel = new JLabel();
    add(variableNameLabel);
    add(new JLabel(BasePanel.getLangString("ModuleDataAssignments.Edit.Dialog.Type")));
    variableTypeValueLabel = new JLabel();
    add(variableTypeValueLabel);

    variableCommentValueLabel = new JLabel(BasePanel.getLangString("ModuleDataAssignments.Edit.Dialog.Comment"));
    commentField = IBISComponentFactory.createTextArea().withName("VariableComment");
    commentField.setBorder(BorderFactory.createLineBorder(Color.gray));
    commentField.setLineWrap(true);
    commentField.setWrapStyleWord(true);

    commentField.setRows(5);
    commentField.setColumns(50);
    // The comment is only displayed; it wraps at word boundaries and scrolls vertically, never
    // horizontally.
    commentField.setEditable(false);
    commentPanel = new JPanel(new BorderLayout());

    scroll = new JScrollPane(
        JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
        JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

    scroll.setViewportView(commentField);

    add(variableCommentValueLabel, BorderLayout.WEST);
    add(scroll, BorderLayout.EAST);
  }


  @Override
  public void clearData()
  {
    this.toWFInVar = null;
    // Only the name and type labels are blanked; the comment area keeps its text and visibility
    // until the next showData.
    this.variableNameLabel.setText("");
    this.variableNameLabel.setIcon(null);
    this.variableTypeValueLabel.setText("");
    this.variableTypeValueLabel.setIcon(null);

  }

  @Override
  public I_SingleAssignment.To getCurrentToData()
  {
    // Called before showData or after clearData, this logs an error and still returns null.
    if( toWFInVar == null )
      Tracer.error("getCurrentToData: toWFInVar is null");
    return toWFInVar;
  }


  @Override
  public void showData(I_SingleAssignment.To toData)
  {
    this.toWFInVar = (ToWorkflowInputVariable) toData;

    // Null when no linked definition has the shown name; the name label then keeps its previous
    // text, while the type label is still updated with the null definition.
    VariableDefinition wfInVarDef = getWFInputVariableDefinition();
    if (null != wfInVarDef)
    {
      variableNameLabel.setText(wfInVarDef.getName());
    }
    AbstractAssignmentVariablePanel.updateVariableTypeLabel(wfInVarDef, this.variableTypeValueLabel);
    // hide the comment area when the variable has no comment
    if ( null != wfInVarDef && (wfInVarDef.getComment() == null || !StringUtil.isSet(wfInVarDef.getComment()))) {
      this.variableCommentValueLabel.setVisible(false);
      this.commentField.setVisible(false);
      this.scroll.setVisible(false);
    } else {
      this.variableCommentValueLabel.setVisible(true);
      this.commentField.setVisible(true);
      this.scroll.setVisible(true);
      if (null != wfInVarDef)
      {
        this.commentField.setText(wfInVarDef.getComment());
      }
    }

  }

  @Override
  public void setReadOnly()
  {

  }

  @Override
  public String getInvalidPanelDataErrorMsg()
  {
    return null;
  }

  @Override
  public QName getSchemaBaseType()
  {
    // A missing definition gives xsd:anyType instead of the variable type's base type.
    VariableDefinition var = getWFInputVariableDefinition();
    if(var != null)
    {
      return var.getVariableType().getBaseType();
    }
    return XsdConstants.QNAME_XSD_ANYTYPE;
  }


  @Override
  public Document getSampleXmlForContentType()
  {
    // The type is resolved against all schemas of the assignment parameters, and the sample uses
    // their namespaces; without a definition the result is null.
    XsdBit xsdBit = getXsdBit();
    if(xsdBit!=null)
      return XsdHelper.createSampleDocForType(xsdBit, getAssignmentParams().getNamespaces());
    return null;
  }


  private XsdBit getXsdBit()
  {
    VariableDefinition var = getWFInputVariableDefinition();
    if(var != null)
    {
      return var.getVariableType().getXsdBit(getAssignmentParams().getAllSchemas());
    }
    return null;
  }




  private VariableDefinition getWFInputVariableDefinition()
  {
    // Nothing to look up before showData or after clearData.
    if( toWFInVar == null)
      return null;
    return getParentPanel().getAssignmentParams().getWfcMappingParams().
    getLinkedWorkflowVariableDefinitions().getVariableDefinition(
        this.toWFInVar.getName());
  }

  @Override
  public EditAssignmentPanel getParentPanel()
  {
    // The constructor takes an EditAssignmentPanel as parent, and this narrowing cast depends on
    // that.
    return (EditAssignmentPanel) super.getParentPanel();
  }



}
