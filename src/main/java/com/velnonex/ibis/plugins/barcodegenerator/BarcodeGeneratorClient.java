/*
 * Declares the barcode generator to the module configuration. It supplies the plugin's display
 * name, the component name "BarcodeClient" and a BarcodeGeneratorWizardPanel as the wizard's first
 * page, and keeps the module editor out of the wizard.
 */
package com.velnonex.ibis.plugins.barcodegenerator;

import com.velnonex.ibis.configuration.module.plugins.AbstractConnectorPlugin;
import com.velnonex.ibis.configuration.module.plugins.I_ModulePlugin;
import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;
import com.velnonex.ibis.utils.IBISTracer;

public class BarcodeGeneratorClient extends AbstractConnectorPlugin implements I_ModulePlugin
{
  static IBISTracer Tracer = IBISTracer.getTracer(BarcodeGeneratorClient.class);

  public BarcodeGeneratorClient()
  {
    super();
  }

  public String getPluginName()
  {
    return "Barcode Generator";
  }

  @Override
  public ModuleEditorWizardBasePanel getFirstWizardPanel() {
    return new BarcodeGeneratorWizardPanel();
  }
  @Override
  public String getComponentName() {
    // This name is what identifies the component, while getPluginName gives the text shown to
    // users.
    return "BarcodeClient";
  }

  @Override
  public boolean isShowModuleEditorInWizard(){
    return false;
  }
}
