/*
 * Registers the Throw step with the module editor as "Throw" and "ThrowClient". It returns null
 * for the first wizard panel and keeps the module editor out of the wizard.
 */
package com.velnonex.ibis.plugins.thrower;

import com.velnonex.ibis.configuration.module.plugins.I_ModulePlugin;
import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;
import com.velnonex.ibis.plugins.IBISNoPropertiesPanel;

public class IBISThrowClient extends IBISNoPropertiesPanel implements I_ModulePlugin {

    public String getPluginName() {
        return "Throw";
    }

    public ModuleEditorWizardBasePanel getFirstWizardPanel() {
        return null;
    }

    public String getComponentName() {
        return "ThrowClient";
    }

    /**
     * @return false, the module editor is not shown in the wizard
     */
    @Override
    public boolean isShowModuleEditorInWizard() {
    	return false;
    }
}
