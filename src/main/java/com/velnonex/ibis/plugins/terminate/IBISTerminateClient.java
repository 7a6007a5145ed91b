/*
 * Registers the Terminate step with the module editor under the plugin name "Terminate" and the
 * component name "TerminateClient", and returns null for the first wizard panel.
 */
package com.velnonex.ibis.plugins.terminate;

import com.velnonex.ibis.configuration.module.plugins.I_ModulePlugin;
import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;
import com.velnonex.ibis.plugins.IBISNoPropertiesPanel;

public class IBISTerminateClient extends IBISNoPropertiesPanel implements I_ModulePlugin {

    public String getPluginName() {
        return "Terminate";
    }

    public ModuleEditorWizardBasePanel getFirstWizardPanel() {
        return null;
    }

    public String getComponentName() {
        return "TerminateClient";
    }

}
