/*
 * Turns the edit dialog for validate settings into a view-only one. The constructor hides the
 * panel for adding variables and disables the variables pane. The title and description come from
 * view-specific resource keys. The button bar is reduced to a single button, labelled Ok with a
 * submit icon, that runs the dialog's cancel action.
 */
package com.velnonex.ibis.plugins.validate;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.dialog.DialogButtonsPanel;
import com.velnonex.ibis.configuration.workflowtool.twf.DrawPanelTechnicalWorkflowBase;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.workflow.variable.VariableDefinition;

import java.util.List;

import javax.swing.JComponent;

/**
 * Dialog class used when the user wants to view the settings
 * for a IBISValidate element on the canvas. Uses parent class
 * and disables adding variables.
 */
public class IBISValidateSettingsViewDialog extends IBISValidateSettingsEditDialog {

  private static final long serialVersionUID = 1L;

  public IBISValidateSettingsViewDialog(DrawPanelTechnicalWorkflowBase drawSurface,
                                        List<VariableDefinition> variableDefinitions,
                                        MapProperty validateSettings)
  {
    // The parent constructor builds every panel first; only after it returns can these inherited
    // fields be hidden and disabled.
    super (drawSurface, variableDefinitions, validateSettings);

    // disable adding properties
    this.addVariablesPanel.setVisible(false);
    this.variablesPane.setEnabled(false);
  }

  @Override
  protected String getDialogTitle() {
    return getLangString ("el.validate.settings.dialog.title");
  }

  @Override
  protected String getDialogDescription() {
    return getLangString ("el.validate.settings.dialog.view.description");
  }

  @Override
  protected String getCancelButtonLabelKey() {
    // These three overrides restyle the inherited cancel button as an Ok button with a submit
    // icon, since closing is the only action this dialog offers.
    return "Ok";
  }

  @Override
  protected String getCancelButtonLabelMnemonicKey() {
    return "Ok_MNEMONIC";
  }

  @Override
  protected String getCancelButtonImageIconName() {
    return "16x16/colored/submit_16.png";
  }

  @Override
  protected JComponent createButtonPane() {
    // Only one button is created, wired to CancelAction, so the view dialog has no button that
    // stores the settings; its component name stays "Cancel" even though its label reads Ok.
    this.cancelAction = new AbstractDialog.CancelAction();
    this.cancelButton = IBISComponentFactory.createButton(this.cancelAction).withName("Cancel");

    return new DialogButtonsPanel(this.cancelButton);
  }
}
