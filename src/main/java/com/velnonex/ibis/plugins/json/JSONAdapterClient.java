/*
 * Registers the adapter in the module editor. The same name serves as plugin and component name,
 * and each call to getFirstWizardPanel builds a new JSONAdapterWizardPanel. The separate module
 * editor is not shown in the wizard.
 */
package com.velnonex.ibis.plugins.json;

import com.velnonex.ibis.configuration.module.plugins.AbstractModulePlugin;
import com.velnonex.ibis.configuration.module.plugins.I_ModulePlugin;
import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;
import com.velnonex.ibis.plugins.json.panels.JSONAdapterWizardPanel;

/**
 * The UI part of the JSON to XML and XML to JSON adapter plugin.
 *
 */
public class JSONAdapterClient extends AbstractModulePlugin implements I_ModulePlugin {

    /**
     * Returned both as the plugin name and as the component name.
     */
    public static final String JSON_PLUGIN_NAME = "JSON Adapter";

    @Override
    public String getPluginName() {
        return JSON_PLUGIN_NAME;
    }

    @Override
    public ModuleEditorWizardBasePanel getFirstWizardPanel() {
        return new JSONAdapterWizardPanel();
    }

    @Override
    public String getComponentName() {
        return JSON_PLUGIN_NAME;
    }

    @Override
    public boolean isShowModuleEditorInWizard() {
        return false;
    }
}
