package com.velnonex.ibis.plugins.datastreamanalyzer;

import com.velnonex.ibis.configuration.module.plugins.AbstractModulePlugin;
import com.velnonex.ibis.configuration.module.plugins.I_ModulePlugin;
import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;

/**
 * Client registration for the analyzer plugin. It has no configuration page.
 */
public class DataStreamAnalyzerClient extends AbstractModulePlugin implements I_ModulePlugin {

  public static final String PLUGIN_NAME = "Data Stream Analyzer";

  //-----------------------------------------------------------------------------------------------------------------------
  // public methods
  //-----------------------------------------------------------------------------------------------------------------------

  /**
   *
   * @return String the plugin name.
   */
  public String getPluginName() {
    return PLUGIN_NAME;
  }

  /**
   *
   * @return ModuleEditorWizardBasePanel the first of the plugin wizard.
   */
  public ModuleEditorWizardBasePanel getFirstWizardPanel() {
    // Returns null because the analyzer has no wizard page to configure.
    return null;
  }

  /**
   * @return The name of the component to be used in part names of messages, errors and so on
   */
  public String getComponentName() {
    return "DataStreamAnalyzerClient";
  }

  /**
   * @return If this module is shown in the Module Editor (No, this module is shown in the drop down menu with other client plugins)
   */
  public boolean isShowModuleEditorInWizard() {
    // False, so the plugin is offered in the client plugin drop-down instead of the Module Editor.
    return false;
  }

}
