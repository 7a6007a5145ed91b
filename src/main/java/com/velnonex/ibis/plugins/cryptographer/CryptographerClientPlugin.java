/*
 * Client side of the cryptographer module: it names the plugin "Cryptographer" and its component
 * "CryptographerClient", and starts the wizard on a CryptographerWizardPanel, where the
 * cryptography handler type is chosen.
 */
package com.velnonex.ibis.plugins.cryptographer;

import com.velnonex.ibis.configuration.module.plugins.AbstractConnectorPlugin;
import com.velnonex.ibis.configuration.module.plugins.I_ModulePlugin;
import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;

/**
 * Provides the cryptographer wizard, where the specific cryptography handler can be chosen.
 */
public class CryptographerClientPlugin extends AbstractConnectorPlugin implements I_ModulePlugin {
  public static final String PLUGIN_NAME = "Cryptographer";

  @Override
  public String getPluginName() {
    return PLUGIN_NAME;
  }

  @Override
  public ModuleEditorWizardBasePanel getFirstWizardPanel() {
    // A new panel is built on each call, so every wizard run reads the registered handlers and the
    // default handler afresh.
    return new CryptographerWizardPanel();
  }

  @Override
  public String getComponentName() {
    return "CryptographerClient";
  }

  @Override
  public boolean isShowModuleEditorInWizard() {
    return false;
  }
}
