/*
 * Registers the Rethrow module plugin by name. It has no wizard pages, since getFirstWizardPanel
 * returns null, and no properties panel, which it gets from IBISNoPropertiesPanel.
 */
package com.velnonex.ibis.plugins.rethrower;

import com.velnonex.ibis.configuration.module.plugins.I_ModulePlugin;
import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;
import com.velnonex.ibis.plugins.IBISNoPropertiesPanel;

public class IBISRethrowClient extends IBISNoPropertiesPanel implements I_ModulePlugin  {

    @Override
    public String getPluginName()  {
        return "Rethrow";
    }

    @Override
    public ModuleEditorWizardBasePanel getFirstWizardPanel() {
        return null;
    }

    @Override
    public String getComponentName() {
        return "ReThrowClient";
    }

}
