/*
 * Base for the encoder wizard panels. Labels come from the encoder bundle, and group panes share
 * one lazily built content pane. Stored settings are loaded only when an existing module is
 * edited, not in new mode.
 */
package com.velnonex.ibis.plugins.encoder;

import com.velnonex.ibis.configuration.module.wizard.ConnectorWizardBasePanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.layout.RowLayout;

import javax.swing.JPanel;

/**
 * Abstract encoder wizard panel
 */
abstract class AbstractEncoderWizardPanel
  extends ConnectorWizardBasePanel
  implements EncoderStatics {

  private JPanel wizardContentPane;

  @Override
  public String getLangString(String i18nKey) {
    return RES.getString(i18nKey);
  }

  /**
   * The pane is built and added on the first group only, so later groups join the same pane in
   * call order.
   */
  protected void addGroupPane(DialogGroupPanel pane) {
    if (wizardContentPane == null) {
      wizardContentPane = new JPanel(new RowLayout());
      add(wizardContentPane);
    }
    wizardContentPane.add(pane);
  }

  public abstract void loadPanel();

  @Override
  protected void prepareComponents() {
    if (!isModeNew()) {
      loadPanel();
    }
  }
}
