/*
 * Registers the message logger as a module plugin under one fixed name, used for both its
 * component name and its plugin name. Its wizard starts at MessageLoggerUtilityPanel, and the
 * module editor is not shown in the wizard.
 */
package com.velnonex.ibis.plugins.messagelogger;

import com.velnonex.ibis.configuration.module.plugins.AbstractModulePlugin;
import com.velnonex.ibis.configuration.module.plugins.I_ModulePlugin;
import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;
import com.velnonex.ibis.plugins.messagelogger.panels.MessageLoggerUtilityPanel;

/**
 * Client class for the Message Logger Utility module plugin.
 */
public class IBISMessageLoggerUtilityClient extends AbstractModulePlugin
    implements I_ModulePlugin {
  public static final String PLUGIN_NAME = "Message Logger Utility";

  public IBISMessageLoggerUtilityClient() {
    super();
  }

  @Override
  public ModuleEditorWizardBasePanel getFirstWizardPanel() {
    // A new panel is built on each call.
    return new MessageLoggerUtilityPanel();
  }

  @Override
  public String getComponentName() {
    return PLUGIN_NAME;
  }

  @Override
  public String getPluginName() {
    return PLUGIN_NAME;
  }

  @Override
  public boolean isShowModuleEditorInWizard() {
    return false;
  }

}
