/*
 * Registers the configuration module with the module editor under a display name and a component
 * name. It asks not to show the module editor in the wizard.
 */
package com.velnonex.ibis.plugins.configuration;

import com.velnonex.ibis.configuration.module.plugins.AbstractModulePlugin;
import com.velnonex.ibis.configuration.module.plugins.I_ModulePlugin;
import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;

public class IBISConfigurationClient extends AbstractModulePlugin implements I_ModulePlugin {

    @Override
    public String getPluginName() {
        return "velnonex IS Configuration";
    }

    @Override
    public ModuleEditorWizardBasePanel getFirstWizardPanel() {
        // A null return supplies no wizard panel.
        return null;
    }

    @Override
    public String getComponentName() {
        return "ISConfigurationClient";
    }

    @Override
    public boolean isShowModuleEditorInWizard() {
        return false;
    }
}
