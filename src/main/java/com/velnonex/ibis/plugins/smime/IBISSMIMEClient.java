/*
 * Registers the S/MIME module plugin: creating a module starts at SMIMEPanel, where encrypt,
 * decrypt, sign or verify is chosen, and the module editor is not shown inside the wizard.
 */
package com.velnonex.ibis.plugins.smime;

import com.velnonex.ibis.configuration.module.plugins.AbstractModulePlugin;
import com.velnonex.ibis.configuration.module.plugins.I_ModulePlugin;
import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;

public class IBISSMIMEClient extends AbstractModulePlugin implements I_ModulePlugin {

    public IBISSMIMEClient() {
    }

    public String getPluginName() {
        return "SMIME";
    }

    public ModuleEditorWizardBasePanel getFirstWizardPanel() {
        return new SMIMEPanel();
    }

    public String getComponentName() {
        return "MIMEClient";
    }

    public boolean isShowModuleEditorInWizard() {
        return false;
    }
}
