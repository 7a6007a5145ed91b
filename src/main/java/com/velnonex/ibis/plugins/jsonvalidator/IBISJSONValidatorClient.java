/*
 * Registers the JSON validator as a module plugin, supplying its display name, its component name
 * and the panel the configuration wizard starts with.
 */
package com.velnonex.ibis.plugins.jsonvalidator;

import com.velnonex.ibis.configuration.module.plugins.AbstractModulePlugin;
import com.velnonex.ibis.configuration.module.plugins.I_ModulePlugin;
import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;
import com.velnonex.ibis.plugins.jsonvalidator.ui.JSONValidatorPanel;

/**
 * Base Module info for JSON Schema Validator.
 */
public class IBISJSONValidatorClient extends AbstractModulePlugin implements I_ModulePlugin {

    @Override
    public String getPluginName() {
        return "JSON Validator";
    }

    @Override
    public ModuleEditorWizardBasePanel getFirstWizardPanel() {
        // Each call creates a new panel instance, so no panel state is shared between wizard runs.
        return new JSONValidatorPanel();
    }

    @Override
    public String getComponentName() {
        return "JSONValidatorClient";
    }

    @Override
    public boolean isShowModuleEditorInWizard() {
        return false;
    }


}
