/*
 * Registers the plugin with the module configuration user interface by supplying its display name,
 * its component name and the wizard panel it opens with.
 */
package com.velnonex.ibis.plugins.qrcode;

import com.velnonex.ibis.configuration.module.plugins.AbstractModulePlugin;
import com.velnonex.ibis.configuration.module.plugins.I_ModulePlugin;
import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;

public class QRCodePluginClient extends AbstractModulePlugin implements I_ModulePlugin {

  @Override
  public String getPluginName() {
    return "QR Code Generator";
  }

  @Override
  public ModuleEditorWizardBasePanel getFirstWizardPanel() {
    return new QRCodePluginWizardPanel();
  }

  @Override
  public String getComponentName() {
    return "QRCodeGeneratorPlugin";
  }

  @Override
  public boolean isShowModuleEditorInWizard() {
    // Returning false tells the wizard not to show the module editor.
    return false;
  }
}
