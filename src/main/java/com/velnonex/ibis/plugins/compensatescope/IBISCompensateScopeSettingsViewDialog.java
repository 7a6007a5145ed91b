/*
 * Read-only variant of the compensate-scope settings dialog. It reuses the edit dialog's layout
 * and loading, disables the combo box, and replaces the button row with a single button labelled
 * Ok, shown with a submit icon, that runs the cancel action.
 */
package com.velnonex.ibis.plugins.compensatescope;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.dialog.DialogButtonsPanel;
import com.velnonex.ibis.configuration.workflowtool.twf.DrawPanelTechnicalWorkflowBase;
import com.velnonex.ibis.utils.property.type.MapProperty;

import java.util.List;

import javax.swing.JComponent;

public class IBISCompensateScopeSettingsViewDialog extends IBISCompensateScopeSettingsEditDialog
{
  public IBISCompensateScopeSettingsViewDialog(DrawPanelTechnicalWorkflowBase drawSurface, List<String> useableScopeNames, MapProperty compensateScopeSettings)
  {
    super(drawSurface, useableScopeNames, compensateScopeSettings);
    // Disabling happens after super has built and loaded the dialog, since compensateScopeCB is
    // created during the parent constructor.
    compensateScopeCB.setEnabled(false);
  }

  @Override
  protected String getDialogTitle()
  {
    return getLangString("el.compensatescope.settings.dialog.title");
  }

  @Override
  protected String getDialogDescription()
  {
    return getLangString("el.compensatescope.settings.dialog.view.description");
  }

  @Override
  protected String getCancelButtonLabelKey()
  {
    return "Ok";
  }

  @Override
  protected String getCancelButtonLabelMnemonicKey()
  {
    return "Ok_MNEMONIC";
  }

  @Override
  protected String getCancelButtonImageIconName()
  {
    return "16x16/colored/submit_16.png";
  }

  @Override
  protected JComponent createButtonPane()
  {
    // Only a cancel action and its button are created, so this dialog offers no confirming button.
    cancelAction = new AbstractDialog.CancelAction();
    cancelButton = IBISComponentFactory.createButton(cancelAction).withName("Cancel");
    return new DialogButtonsPanel(cancelButton);
  }

  @Override
  public String getComponentName()
  {
    return "ViewCompensateScopeSettings";
  }
}
