/*
 * Gives the empty plugin its configuration-side identity, a fixed plugin name and component name,
 * and inherits its properties panel from IBISNoPropertiesPanel.
 */
package com.velnonex.ibis.plugins.empty;

import com.velnonex.ibis.configuration.module.plugins.I_ModulePlugin;
import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;
import com.velnonex.ibis.plugins.IBISNoPropertiesPanel;

/**
 * Client for configuring empty plugin.
 */
public class IBISEmptyClient 
  extends IBISNoPropertiesPanel
  implements I_ModulePlugin {

  @Override
  public String getPluginName() {
    return "Empty";
  }

  @Override
  public ModuleEditorWizardBasePanel getFirstWizardPanel() {
    // No wizard panel is supplied for this plugin.
    return null;
  }

  @Override
  public String getComponentName() {
    return "EmptyClient";
  }
}
