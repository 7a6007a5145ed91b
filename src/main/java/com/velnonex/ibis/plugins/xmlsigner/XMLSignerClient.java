/*
 * Registers the XML signer as a connector plugin. It gives its display and component names,
 * supplies XMLSignerPluginWizardPanel as the first wizard page, and keeps the module editor out of
 * the wizard.
 */
package com.velnonex.ibis.plugins.xmlsigner;

import com.velnonex.ibis.configuration.module.plugins.AbstractConnectorPlugin;
import com.velnonex.ibis.configuration.module.plugins.I_ModulePlugin;
import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;

public class XMLSignerClient extends AbstractConnectorPlugin implements I_ModulePlugin {

  public static final String PLUGIN_NAME = "XML Signer";

  @Override
  public String getPluginName() {
    return PLUGIN_NAME;
  }

  @Override
  public ModuleEditorWizardBasePanel getFirstWizardPanel() {
    // Each call creates a new panel.
    return new XMLSignerPluginWizardPanel();
  }

  @Override
  public String getComponentName() {
    return "XMLSignerClient";
  }

  @Override
  public boolean isShowModuleEditorInWizard() {
    return false;
  }
}
