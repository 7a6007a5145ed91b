/*
 * Registers the ZUGFeRD plugin with the module editor under the plugin name ZUGFeRD and the
 * component name ZUGFeRD Plug-in, and starts its configuration wizard at a new
 * ZUGFeRDPluginWizardPanel.
 */
package com.velnonex.ibis.plugins.zugferd;

import com.velnonex.ibis.configuration.module.plugins.AbstractModulePlugin;
import com.velnonex.ibis.configuration.module.plugins.I_ModulePlugin;
import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;
import com.velnonex.ibis.plugins.zugferd.panels.ZUGFeRDPluginWizardPanel;

import java.util.Locale;

/**
 * Wizard client which enables the modeler to configure the plugin settings. The
 * {@link #isShowModuleEditorInWizard()} returns false.
 * 
 */
public class ZUGFeRDPluginClient extends AbstractModulePlugin implements I_ModulePlugin {

  /**
   * Resets the shared resource bundle to the JVM default locale each time a client is created.
   */
  public ZUGFeRDPluginClient() {
    ZUGFeRDPluginConstants.RES.setLocale(Locale.getDefault());
  }

  @Override
  public String getPluginName() {
    return "ZUGFeRD";
  }

  @Override
  public ModuleEditorWizardBasePanel getFirstWizardPanel() {
    return new ZUGFeRDPluginWizardPanel();
  }

  @Override
  public String getComponentName() {
    return "ZUGFeRD Plug-in";
  }

  @Override
  public boolean isShowModuleEditorInWizard() {
    return false;
  }
}
