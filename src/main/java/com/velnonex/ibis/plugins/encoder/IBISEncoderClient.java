/*
 * Supplies the configuration side of the Encoder plugin: its plugin and component names, and
 * EncoderWizardPanel as the first wizard page. It also asks not to show the module editor inside
 * the wizard.
 */
package com.velnonex.ibis.plugins.encoder;

import com.velnonex.ibis.configuration.module.plugins.AbstractModulePlugin;
import com.velnonex.ibis.configuration.module.plugins.I_ModulePlugin;
import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;

import java.util.Locale;

public class IBISEncoderClient extends AbstractModulePlugin implements
I_ModulePlugin, EncoderStatics
{

  public IBISEncoderClient()
  {
    // Sets the resource locale to the JVM default when the client is built, before any panel is
    // requested.
    RES.setLocale(Locale.getDefault());
  }

  @Override
  public String getPluginName()
  {
    return "Encoder";
  }

  @Override
  public ModuleEditorWizardBasePanel getFirstWizardPanel()
  {
    return new EncoderWizardPanel();
  }

  @Override
  public String getComponentName()
  {
    return "EncoderClient";
  }

  @Override
  public boolean isShowModuleEditorInWizard()
  {
    return false;
  }
}
