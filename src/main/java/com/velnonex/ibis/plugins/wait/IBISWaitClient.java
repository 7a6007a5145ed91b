/*
 * Describes the wait module to the configuration client: fixed plugin and component names, no
 * first wizard panel, no module editor in the wizard, and a property panel inherited from the
 * no-properties base class.
 */
package com.velnonex.ibis.plugins.wait;

import com.velnonex.ibis.configuration.module.plugins.I_ModulePlugin;
import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;
import com.velnonex.ibis.plugins.IBISNoPropertiesPanel;

public class IBISWaitClient extends IBISNoPropertiesPanel implements I_ModulePlugin
{

  public IBISWaitClient()
  {
    super();
  }

  @Override
  public String getPluginName()
  {
    return "Wait";
  }


  @Override
  public ModuleEditorWizardBasePanel getFirstWizardPanel()
  {
    return null;
  }

  @Override
  public String getComponentName()
  {
    return "WaitClient";
  }

  @Override
  public boolean isShowModuleEditorInWizard()
  {
    return false;
  }

}
