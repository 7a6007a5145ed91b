/*
 * Read-only variant of the error-scope edit dialog, built with the same arguments as its parent.
 * The constructor leaves module choice enabled and disables the conditions panel. The overrides
 * swap in view texts, make saving a no-op, report non-edit mode and replace the button row with
 * one confirm button that runs the cancel action.
 */
package com.velnonex.ibis.configuration.workflowtool.el.actions;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.dialog.DialogButtonsPanel;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.Scope;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.ScopeTransition;
import com.velnonex.ibis.configuration.workflowtool.twf.DrawPanelTechnicalWorkflowBase;
import com.velnonex.ibis.utils.IBISPropertyHandler;

import java.util.ArrayList;

import javax.swing.JComponent;

public class ErrorScopeConfigurationViewDialog extends ErrorScopeConfigurationEditDialog {

  public ErrorScopeConfigurationViewDialog(DrawPanelTechnicalWorkflowBase drawSurface,
      ConnectionLine correspondingConnectionLine,
      ArrayList<ScopeTransition> allConfigurableConnectionLines,
      Scope scope, IBISPropertyHandler propertyHandler) {
    super(drawSurface, correspondingConnectionLine, allConfigurableConnectionLines, scope, propertyHandler);


    // The module-choice panel stays usable while the conditions panel is disabled, so conditions
    // are shown but cannot be changed.
    setEnableComponents(chooseModulePanel, true);
    setEnableComponents(conditionsPanel, false);
  }

  @Override
  protected String getDialogTitle() {
    return getLangString("ErrorScopeConfigurationTitle");
  }

  @Override
  protected String getDialogDescription() {
    return getLangString("ErrorScopeConfigurationDescription.view");
  }

  @Override
  protected void saveProperties() {
    // do nothing, this is a view!
  }

  @Override
  protected boolean isEditMode() {
    return false;
  }

  @Override
  protected String getCancelButtonLabelKey() {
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
    cancelAction = new AbstractDialog.CancelAction();
    cancelButton = IBISComponentFactory.createButton(cancelAction).withName("Cancel");

    return new DialogButtonsPanel(cancelButton);
  }
}
