/*
 * Wraps one variable definition for a combo box; toString returns the definition's name, so the
 * editor and any plain renderer show just the name.
 */
package com.velnonex.ibis.configuration.workflowtool.variable;

import com.velnonex.ibis.utils.workflow.variable.VariableDefinition;

public class VariableDefinitionsComboBoxItem {

  private final VariableDefinition variableDefinition;

  public VariableDefinitionsComboBoxItem(VariableDefinition variableDefinition) {
    super();
    this.variableDefinition = variableDefinition;
  }

  public VariableDefinition getVariableDefinition() {
    return variableDefinition;
  }
  
  @Override
  public String toString() {
    return getVariableDefinition().getName();
  }
}
