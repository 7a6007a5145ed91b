/*
 * Registers the Assign plugin on the configuration side under plugin name "Assign" and component
 * "AssignClient". It inherits a properties panel without properties and supplies no first wizard
 * panel.
 */
package com.velnonex.ibis.plugins.assign;

import com.velnonex.ibis.configuration.module.plugins.I_ModulePlugin;
import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;
import com.velnonex.ibis.plugins.IBISNoPropertiesPanel;

public class IBISAssignClient extends IBISNoPropertiesPanel implements
                I_ModulePlugin
{

    @Override
    public String getPluginName()
    {
        return "Assign";
    }

    @Override
    public ModuleEditorWizardBasePanel getFirstWizardPanel()
    {
        return null;
    }

    @Override
    public String getComponentName()
    {
        return "AssignClient";
    }
  



}
