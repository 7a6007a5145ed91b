/*
 * Registers the TIFF splitter in the module configuration UI. It supplies the display and
 * component names, opens a TiffToolboxWizardPanel as the first wizard step, and turns off the
 * module editor inside the wizard.
 */
package com.velnonex.ibis.plugins.tifftoolbox;

import com.velnonex.ibis.configuration.module.plugins.AbstractModulePlugin;
import com.velnonex.ibis.configuration.module.plugins.I_ModulePlugin;
import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;

public class TiffToolboxClient extends AbstractModulePlugin implements I_ModulePlugin {

  /**
   * @see com.velnonex.ibis.configuration.module.plugins.AbstractModulePlugin#getPluginName()
   */
  public String getPluginName() {
    return "TIFF Toolbox";
  }

  /**
   * @see com.velnonex.ibis.configuration.module.plugins.AbstractModulePlugin#getFirstWizardPanel()
   */
  public ModuleEditorWizardBasePanel getFirstWizardPanel() {
    // A new panel is built on every call, so no field values carry over between wizard runs.
    return new TiffToolboxWizardPanel();
  }

  /**
   * @see com.velnonex.ibis.configuration.module.plugins.AbstractModulePlugin#getComponentName()
   */
  public String getComponentName() {
    return "TiffToolboxClient";
  }

  /**
   * @see com.velnonex.ibis.configuration.module.plugins.AbstractModulePlugin#isShowModuleEditorInWizard()
   */
  public boolean isShowModuleEditorInWizard() {
    return false;
  }
  
}
