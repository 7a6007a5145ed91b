/*
 * Identifies the Compensate Scope module to the module editor through its display name and
 * component name. No wizard is offered, because getFirstWizardPanel returns null.
 */
package com.velnonex.ibis.plugins.compensatescope;

import com.velnonex.ibis.configuration.module.plugins.I_ModulePlugin;
import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;
import com.velnonex.ibis.plugins.IBISNoPropertiesPanel;

/**
 * Client side of the Compensate Scope module
 *
 */
public class IBISCompensateScopeClient extends IBISNoPropertiesPanel implements I_ModulePlugin
{

  public String getPluginName()
  {
    return "Compensate Scope";
  }

  public ModuleEditorWizardBasePanel getFirstWizardPanel()
  {
    return null;
  }

  public String getComponentName()
  {
    return "CompensateScopeClient";
  }

}
