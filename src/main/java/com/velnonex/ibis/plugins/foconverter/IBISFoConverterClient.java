/*
 * Registers the FO converter as a module plugin named "FO Converter", opening its wizard on a new
 * FOConverterPanel and keeping the module editor out of the wizard.
 */
package com.velnonex.ibis.plugins.foconverter;

import com.velnonex.ibis.configuration.module.plugins.AbstractModulePlugin;
import com.velnonex.ibis.configuration.module.plugins.I_ModulePlugin;
import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;

public class IBISFoConverterClient extends AbstractModulePlugin implements I_ModulePlugin {

    @Override
    public String getPluginName() {
        return "FO Converter";
    }

    @Override
    public ModuleEditorWizardBasePanel getFirstWizardPanel() {
        return new FOConverterPanel();
    }

    @Override
    public String getComponentName() {
        return "FoClient";
    }

    @Override
    public boolean isShowModuleEditorInWizard() {
        return false;
    }
}
