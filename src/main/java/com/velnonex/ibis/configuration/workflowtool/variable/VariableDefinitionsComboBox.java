/*
 * Drop-down of variable names built once, at construction, from a VariableDefinitions set.
 * Definitions are sorted case-insensitively and message-kind types are left out. Each remaining
 * definition is wrapped in a VariableDefinitionsComboBoxItem and drawn by
 * VariableDefinitionsListCellRenderer. setSelectedVariable and getSelectedVariableName work with
 * plain names, so callers can also select or read a name that has no matching item.
 */
package com.velnonex.ibis.configuration.workflowtool.variable;

import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.utils.workflow.variable.CombinedScopeVariableDefinitions;
import com.velnonex.ibis.utils.workflow.variable.VariableDefinition;
import com.velnonex.ibis.utils.workflow.variable.VariableDefinitions;

import java.util.Collections;
import java.util.List;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JTextField;

public class VariableDefinitionsComboBox extends IBISJComboBox {

  private static final long serialVersionUID = 1L;
  
  private final VariableDefinitions variableDefinitions;

  public VariableDefinitionsComboBox(VariableDefinitions variableDefinitions) {
    this.variableDefinitions = variableDefinitions;
    
    setModel(new DefaultComboBoxModel<Object>(getVariableComboBoxItems()));
    setRenderer(new VariableDefinitionsListCellRenderer());
    setToolTipText(BasePanel.getLangString("VariableDefinitionsComboBox.Tooltip"));
  }
  
  @Override
  public DefaultComboBoxModel getModel() {
    return (DefaultComboBoxModel) super.getModel();
  }

  private Vector<Object> getVariableComboBoxItems() {
    Vector<Object> variableItems = new Vector<Object>();
    
    // A null set yields an empty model rather than an error.
    if (variableDefinitions == null) {
      return variableItems;
    }
    
    List<? extends VariableDefinition> varDefList = null;
    if (variableDefinitions instanceof CombinedScopeVariableDefinitions) {
      CombinedScopeVariableDefinitions scopeVarDefs = (CombinedScopeVariableDefinitions)variableDefinitions;
      varDefList = scopeVarDefs.getVariableDefinitionsList();
    }
    else {
      varDefList = variableDefinitions.getVariableDefinitionsList();
    }
        
    // Sorts the list returned by the definitions in place before filtering it.
    Collections.sort(varDefList, VariableDefinition.CASE_INSENSITIVE_ORDER);
    for (VariableDefinition varDef : varDefList) {
      if (!varDef.getVariableType().isOfMessageKind()) {
        variableItems.add(new VariableDefinitionsComboBoxItem(varDef));
      }
    }

    return variableItems;
  }

  /**
   * Selects the first item whose definition name, or whose own value for non-item entries, equals
   * the given name exactly.
   */
  public void setSelectedVariable(String variableName) {
    boolean itemSelected = false;
    for (int idx = 0; idx < getItemCount(); idx++) {
      Object cbItem = getItemAt(idx);
      if (cbItem instanceof VariableDefinitionsComboBoxItem) {
        VariableDefinition variableDefinition = ((VariableDefinitionsComboBoxItem)cbItem).getVariableDefinition();
        if (variableDefinition.getName().equals(variableName)) {
          setSelectedItem(cbItem);
          itemSelected = true;
          break;
        }
      }
      else if (cbItem != null && cbItem.equals(variableName)) {
        setSelectedItem(cbItem);
        itemSelected = true;
        break;
      }
    }
    
    // An unknown name is still shown. A non-editable JComboBox ignores values that are not in its
    // model, so editing is switched on briefly to let the free value in and then switched off
    // again.
    if (!itemSelected) {
      if (!isEditable()) {
        setEditable(true);
        setSelectedItem(variableName);
        setEditable(false);
      }
      else {
        setSelectedItem(variableName);
      }
    }
  }
  
  public String getSelectedVariableName() {
    // While editable, the editor text is read directly, so text typed but not yet committed is
    // returned; this assumes the editor component is a JTextField.
    if (isEditable()) {
      return ((JTextField)getEditor().getEditorComponent()).getText();
    }
    
    Object selectedItem = getSelectedItem();
    if (selectedItem instanceof VariableDefinitionsComboBoxItem) {
      return ((VariableDefinitionsComboBoxItem)selectedItem).getVariableDefinition().getName();
    }
    else {
      // Free values set by setSelectedVariable come back through toString, and no selection gives
      // an empty string.
      return (selectedItem != null ? selectedItem.toString() : "");
    }
  }
  
  @Override
  public String getComponentName() {
    return "VariableDefinitions";
  }
}
