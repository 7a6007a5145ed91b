/*
 * Renders variable definitions as their display name plus an icon that reflects the variable's
 * kind, and gives new variables their own colour. getListCellRendererComponent lets the standard
 * renderer run first and then applies updateVariableNameLabel. The static updateVariableNameLabel
 * and getVariableIcon can also be used on any JLabel. The two boolean fields guard setForeground,
 * so a special colour chosen during rendering survives foreground changes made after the method
 * returns.
 */
package com.velnonex.ibis.configuration.workflowtool.variable;

import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.options.WorkbenchTreeColors;
import com.velnonex.ibis.utils.workflow.variable.VariableDefinition;
import com.velnonex.ibis.utils.workflow.variable.WorkflowVariableDefinition;

import java.awt.Color;
import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.UIManager;

public class VariableDefinitionsListCellRenderer extends DefaultListCellRenderer {

  private static final long serialVersionUID = 1L;

  public static final Icon VARIABLE_ICON = ImageServer.getInstance().getImageIcon("14x14/colored/variable_14.png");
  public static final Icon INPUT_VARIABLE_ICON = ImageServer.getInstance().getImageIcon("14x14/colored/variable_input_14.png");
  public static final Icon OUTPUT_VARIABLE_ICON = ImageServer.getInstance().getImageIcon("14x14/colored/variable_output_14.png");
  public static final Icon INOUTPUT_VARIABLE_ICON = ImageServer.getInstance().getImageIcon("14x14/colored/variable_input-output_14.png");
  public static final Icon SYSTEM_VARIABLE_ICON = ImageServer.getInstance().getImageIcon("14x14/colored/system-variable_14.png");
  public static final Icon MODULE_VARIABLE_ICON = ImageServer.getInstance().getImageIcon("14x14/colored/module-variable_14.png");
  public static final Icon INPUT_MODULE_VARIABLE_ICON = ImageServer.getInstance().getImageIcon("14x14/colored/module-variable_input_14.png");
  public static final Icon OUTPUT_MODULE_VARIABLE_ICON = ImageServer.getInstance().getImageIcon("14x14/colored/module-variable_output_14.png");
  public static final Icon INOUTPUT_MODULE_VARIABLE_ICON = ImageServer.getInstance().getImageIcon("14x14/colored/module-variable_input-output_14.png");
  public static final Icon GLOBAL_VARIABLE_ICON = ImageServer.getInstance().getImageIcon("14x14/colored/module-variable_global_14.png");
  public static final Icon CONSTANT_VALUE_GLOBAL_VARIABLE_ICON = ImageServer.getInstance().getImageIcon("14x14/colored/module-variable_global-constant_value_14.png");

  /**
   * Unlocked only while getListCellRendererComponent runs. While locked, setForeground takes
   * effect only if the last render kept the standard colour.
   */
  private boolean foregroundColorLocked = true;
  /**
   * Starts true, so setForeground works before the first render.
   */
  private boolean usesStandardForegroundColor = true;

  @Override
  public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {    
    // Unlock so the colours set by super and by updateVariableNameLabel take effect.
    foregroundColorLocked = false;
    
    super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
    
    // The colour super chose for this selection state, used as the reference for what counts as
    // standard.
    Color defaultForegroundColor = getForeground();
    if (value instanceof VariableDefinitionsComboBoxItem) {
      updateVariableNameLabel(((VariableDefinitionsComboBoxItem)value).getVariableDefinition(), isSelected);
    }
    else if (value instanceof VariableDefinition) {
      updateVariableNameLabel((VariableDefinition)value, isSelected);
    }
    else {
      // Other values, such as free text selected in the combo box, are shown as text with no icon.
      setText(value != null ? value.toString() : "");
      setIcon(null);
    }
    
    // remember whether our current selected foreground color is the "standard" foreground color
    usesStandardForegroundColor = defaultForegroundColor.equals(getForeground());

    foregroundColorLocked = true;
    
    return this;
  }
  
  @Override
  public void setForeground(Color fg) {
    // Example: a new variable drawn in the new-item colour leaves usesStandardForegroundColor
    // false, so a later call made while locked is ignored and the new-item colour stays.
    if (!foregroundColorLocked || usesStandardForegroundColor) {
      super.setForeground(fg);
    }
  }

  protected void updateVariableNameLabel(VariableDefinition varDef, boolean isSelected) {
    updateVariableNameLabel(this, varDef, isSelected);
  }

  /**
   * Updates any label. A null definition leaves the label unchanged. Otherwise the colour depends
   * on NewAttribute and the selection state: it comes from the workspace settings for new items
   * and from the UIManager list keys for all others.
   */
  public static void updateVariableNameLabel(JLabel label, VariableDefinition varDef, boolean isSelected) {
    if (varDef == null) {
      return;
    }

    // determine foreground color
    if (varDef.hasAttribute(WorkflowVariableDefinition.NewAttribute.class)) {
      label.setForeground(WorkSpace.getColorProperty(isSelected ? 
                                                     WorkbenchTreeColors.NewItemSelectedForeground :
                                                     WorkbenchTreeColors.NewItemForeground));
    }
    else {
      label.setForeground(UIManager.getColor(isSelected ? "List.selectionForeground" : "List.foreground"));
    }

    // set variable name
    label.setText(varDef.getDisplayName());

    // determine icon
    label.setIcon(getVariableIcon(varDef));
  }

  /**
   * Checks in a fixed order. The system attribute comes before everything else. A definition that
   * is not a WorkflowVariableDefinition and has no system attribute gets a null icon. After that
   * come the module attribute, then the global attribute, then the plain input/output flags.
   * Within each group, both flags together are tested before each flag alone; for example, a
   * module variable that is both input and output gets INOUTPUT_MODULE_VARIABLE_ICON.
   */
  public static Icon getVariableIcon(VariableDefinition varDefToUse) {
    Icon icon = null;
    
    if (varDefToUse.hasAttribute(WorkflowVariableDefinition.SystemVariableAttribute.class)) {
      icon = SYSTEM_VARIABLE_ICON;
    }
    else {
      if (varDefToUse instanceof WorkflowVariableDefinition) {
        WorkflowVariableDefinition wfVarDefToUse = (WorkflowVariableDefinition)varDefToUse;
        if (varDefToUse.hasAttribute(WorkflowVariableDefinition.ModuleVariableAttribute.class)) {
          if (wfVarDefToUse.isInputVariable() && wfVarDefToUse.isOutputVariable()) {
            icon = INOUTPUT_MODULE_VARIABLE_ICON;
          }
          else if (wfVarDefToUse.isInputVariable()) {
            icon = INPUT_MODULE_VARIABLE_ICON;
          }
          else if (wfVarDefToUse.isOutputVariable()) {
            icon = OUTPUT_MODULE_VARIABLE_ICON;
          }
          else {
            icon = MODULE_VARIABLE_ICON;
          }
        }
        else if (varDefToUse.hasAttribute(WorkflowVariableDefinition.GlobalVariableAttribute.class)) {
          // For global variables only the fixed-value flag matters; their input/output flags do
          // not change the icon.
          if (wfVarDefToUse.isFixedValue()) {
            icon = CONSTANT_VALUE_GLOBAL_VARIABLE_ICON;
          }
          else {
            icon = GLOBAL_VARIABLE_ICON;
          }
        }
        else if (wfVarDefToUse.isInputVariable() && wfVarDefToUse.isOutputVariable()) {
          icon = INOUTPUT_VARIABLE_ICON;
        }
        else if (wfVarDefToUse.isInputVariable()) {
          icon = INPUT_VARIABLE_ICON;
        }
        else if (wfVarDefToUse.isOutputVariable()) {
          icon = OUTPUT_VARIABLE_ICON;
        }
        else {
          icon = VARIABLE_ICON;
        }
      }
    }
    
    return icon;
  }
}
