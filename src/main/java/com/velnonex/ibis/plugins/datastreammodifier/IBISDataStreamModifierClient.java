package com.velnonex.ibis.plugins.datastreammodifier;

import com.velnonex.ibis.configuration.module.plugins.AbstractModulePlugin;
import com.velnonex.ibis.configuration.module.plugins.I_ModulePlugin;
import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;

/**
 * Client registration for the stream modifier plugin. Its single wizard page is
 * DataStreamModifierPanel.
 */
public class IBISDataStreamModifierClient extends AbstractModulePlugin implements I_ModulePlugin {

  //-----------------------------------------------------------------------------------------------------------------------
  // static fields
  //-----------------------------------------------------------------------------------------------------------------------

  public static final String PLUGIN_NAME = "Data Stream Modifier";

  //-----------------------------------------------------------------------------------------------------------------------
  // public methods
  //-----------------------------------------------------------------------------------------------------------------------

  public IBISDataStreamModifierClient() {
    super();
  }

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
    // A new panel is returned on every call, so no panel state is shared between wizard sessions.
    return new DataStreamModifierPanel();
  }

  /**
   * @return The name of the component to be used in part names of messages, errors and so on
   */
  public String getComponentName() {
    return  "DataStreamModifierClient";
  }

  /**
   * @return If this module is shown in the Module Editor (No, this module is shown in the drop down menu with other client plugins)
   */
  public boolean isShowModuleEditorInWizard() {
    // False, so the plugin is offered in the client plugin drop-down instead of the Module Editor.
    return false;
  }
}
